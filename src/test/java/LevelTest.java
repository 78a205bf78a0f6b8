/*
 * Plays level 1 headlessly by calling GameScreen directly. Before each test a fresh GameScreen is
 * built on levelData[0] and its welcome message is closed. Keys then go in through onKeyPressed
 * and onKeyReleased, and the test itself calls update() once a frame. until is the one stepping
 * loop: it ORs each update result into levelDone and records every player actionType, so a test
 * can check which moves happened. placePlayer puts the player straight onto a tile instead of
 * walking there, and private fields are read by reflection through Emulator.field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: level 1 played through GameScreen as GameCanvas drives it: keys in, one update() a frame. */
public class LevelTest
{
	/**
	 * Key codes handed straight to onKeyPressed. In these tests FIRE closes messages, throws, and
	 * wins the grab struggle.
	 */
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	private static GMIDlet midlet;
	private GameScreen game;
	private boolean levelDone;
	/**
	 * Holds every actionType the player shows after any frame of one test. JUnit 4 builds a new
	 * instance for each test, so each test starts with an empty set.
	 */
	private final Set<Integer> actions = new HashSet<Integer>();

	@BeforeClass
	public static void startHost() throws Exception
	{
		midlet = Emulator.startFresh();
	}

	@AfterClass
	public static void stopHost() throws Exception
	{
		Emulator.stop(midlet);
	}

	@Before
	public void loadLevel() throws Exception
	{
		// These statics are shared with other test classes in the same JVM; MenuTest, for
		// instance, toggles godMode. Clearing godMode here makes enemy hits count.
		GameScreen.godMode = false;
		GameScreen.lastTick = 0;
		GameScreen.currentLevel = GameCanvas.levelData[0];
		game = new GameScreen(GameCanvas.instance);
		GameCanvas.game = game;
		game.loadLevel();
		// Allows up to 10 frames for the opening transition to finish and the welcome message to
		// show; one frame of FIRE must then close it.
		assertTrue(until(() -> game.transitionDone && message() != null, 10));
		press(FIRE, 1);
		assertNull("the welcome message closes", message());
	}

	@After
	public void unloadLevel()
	{
		// Sets state back to 2 and game to null before unloadLevel, as DataFilesTest does after
		// each level.
		GameCanvas.state = 2;
		GameCanvas.game = null;
		game.unloadLevel();
	}

	private String[] message()
	{
		// messageLines is null while no message shows; otherwise its length is the number of
		// message lines.
		return (String[]) Emulator.field(game, "messageLines");
	}

	private Sprite[] group(String name)
	{
		return (Sprite[]) Emulator.field(game, name);
	}

	/** Steps frames until the condition holds; false if it never does within max frames. */
	private boolean until(BooleanSupplier condition, int max)
	{
		// The condition is checked before each frame, so one that already holds steps no frames.
		// The return value checks it once more after the last frame.
		for (int i = 0; i < max && !condition.getAsBoolean(); i++)
		{
			levelDone |= game.update();
			// Only a present player's action is recorded, since player can be null.
			if (GameScreen.player != null)
				actions.add(GameScreen.player.actionType);
		}
		return condition.getAsBoolean();
	}

	private void press(int key, int frames)
	{
		game.onKeyPressed(key);
		// A condition that is never true makes until step exactly frames frames while the key is
		// held.
		until(() -> false, frames);
		game.onKeyReleased(key);
	}

	private boolean holdUntil(int key, BooleanSupplier condition, int max)
	{
		game.onKeyPressed(key);
		// The key is released whether or not the condition was reached, so a failed wait leaves no
		// key held.
		boolean reached = until(condition, max);
		game.onKeyReleased(key);
		return reached;
	}

	private boolean at(int x, int y)
	{
		// tileX and tileY come from place(), which shifts posX and posY right by
		// TileMap.tileShift.
		return GameScreen.player.tileX == x && GameScreen.player.tileY == y;
	}

	/** Lets the running move end, presses a key for a frame, then lets the move it starts run to its end. */
	private void move(int key)
	{
		// First waits up to 40 frames for the player to be free: no action, the looping action 0,
		// or action 19, which the messages below call hanging and from which a further key climbs
		// or drops. After the key it waits for the started move to end.
		until(() -> GameScreen.player.animId == -1 || GameScreen.player.animId == 0 || GameScreen.player.actionType == 19, 40);
		press(key, 1);
		until(() -> GameScreen.player.animId == -1 || GameScreen.player.animId == 0, 40);
	}

	private void placePlayer(int x, int y, int facing)
	{
		Sprite p = GameScreen.player;
		// Puts the feet on tile (x, y) as setPosition does, but leaves home unchanged. The single
		// advanceFrame runs place(), so tileX, tileY and bottom follow the new position; it also
		// steps any running action by one tick.
		p.posX = TileMap.tileCenter(x);
		p.posY = TileMap.tileOrigin(y);
		p.facing = facing;
		p.advanceFrame();
	}

	@Test
	public void walksReadsClimbsStepsJumpsHangsAndDrops() throws Exception
	{
		assertTrue("walks into the message", holdUntil(RIGHT, () -> message() != null, 40));
		assertTrue("the message runs past three lines", message().length > 3);
		// One DOWN moves scrollIndex to 3, a step of three lines, which is why the message must be
		// longer than three lines.
		press(DOWN, 1);
		assertEquals(3, Emulator.field(game, "scrollIndex"));
		// Each try presses FIRE for one frame; up to 6 tries are allowed to page through the
		// message and close it.
		assertTrue("fire pages on and closes it", until(() -> {
			press(FIRE, 1);
			return message() == null;
		}, 6));

		assertTrue("stops at the step", holdUntil(RIGHT, () -> at(7, 18), 40));
		// Five more frames with no key confirm that the player stays at (7, 18) and does not pass
		// the step.
		until(() -> false, 5);
		assertTrue(at(7, 18));
		move(UP);
		assertTrue("hangs on the step", until(() -> GameScreen.player.actionType == 19, 10));
		move(UP);
		assertTrue("climbs onto it", until(() -> at(8, 16), 20));

		assertTrue("turns and climbs down the far side", holdUntil(RIGHT, () -> at(12, 18), 60));
		assertTrue(holdUntil(RIGHT, () -> at(14, 18), 40));
		move(UP);
		assertTrue("jumps to the high ledge", until(() -> GameScreen.player.actionType == 19 && GameScreen.player.tileY == 16, 15));
		move(UP);
		assertTrue(until(() -> at(15, 14), 20));
		assertTrue("lowers over the edge and hangs", holdUntil(RIGHT, () -> GameScreen.player.actionType == 19 && GameScreen.player.tileX == 18, 60));
		move(DOWN);
		assertTrue("drops to the ground", until(() -> at(18, 18), 20));
		// The set gathered over the whole walk must hold each of these actions; it is printed if
		// the check fails.
		assertTrue(actions.toString(), actions.containsAll(java.util.Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 17, 19)));
	}

	@Test
	public void climbsTheLadderUpAndDownAndMakesTheJumps() throws Exception
	{
		// The first enemy is switched off so it plays no part in the ladder or jump checks.
		group("enemies")[0].active = false;
		placePlayer(22, 18, 1);
		move(UP);
		assertTrue("onto the ladder", GameScreen.player.actionType == 31 && at(22, 17));
		move(UP);
		move(UP);
		assertTrue("off its top onto the plateau", until(() -> at(23, 12), 30));
		assertTrue("lowers over the edge", holdUntil(LEFT, () -> GameScreen.player.actionType == 19, 40));
		move(DOWN);
		assertTrue("hangs onto the ladder", GameScreen.player.actionType == 34 && at(22, 15));
		move(DOWN);
		move(DOWN);
		assertTrue("steps off at the bottom", until(() -> at(22, 18), 20));

		// The jumps start from their take-off tiles. From 27 to 31 clears tiles 28 to 30, three in
		// all; from 33 to 38 clears 34 to 37, four.
		placePlayer(27, 12, 1);
		move(UP);
		assertTrue("jumps a three-tile pit", at(31, 12));
		group("enemies")[1].active = false;
		placePlayer(33, 12, 1);
		move(UP);
		assertTrue("jumps a four-tile pit", at(38, 12));
		placePlayer(41, 12, 1);
		move(UP);
		assertTrue("leaps down to the lower ground", until(() -> at(45, 16), 40));
		assertTrue(actions.toString(), actions.containsAll(java.util.Arrays.asList(13, 14, 16, 18, 28, 29, 32, 33)));
	}

	@Test
	public void enemiesAttackAreFoughtAndDieAndTheGrabStruggleIsWon() throws Exception
	{
		Sprite enemy = group("enemies")[0];
		placePlayer(18, 18, 1);
		int health = GameScreen.player.health;
		// Health is taken before the wait, so any drop within 150 frames shows the enemy saw the
		// player and hit.
		assertTrue("the enemy sees and hurts the player", until(() -> GameScreen.player.health < health, 150));
		assertTrue("throws bring it down", until(() -> {
			press(FIRE, 1);
			return !enemy.active;
		}, 80));

		Sprite beast = group("enemies")[1];
		// At tile 41 the player faces left (3), and the first FIRE move there must start the grab,
		// shown by currentAction being set.
		placePlayer(41, 12, 3);
		move(FIRE);
		assertTrue("grabbed from behind", Emulator.field(game, "currentAction") != null);
		// Up to 40 presses of one frame each; the struggle must end with the beast inactive.
		for (int i = 0; i < 40 && beast.active; i++)
			press(FIRE, 1);
		assertFalse("won by pressing fire fast", beast.active);
	}

	@Test
	public void diesInThePitAndComesBackAtTheCheckpoint() throws Exception
	{
		group("enemies")[1].active = false;
		// This command is checked only through the message it shows and the later return to (25,
		// 12).
		GameScreen.sendCommand(2, 0, 0);
		assertTrue(until(() -> message() != null, 5));
		press(FIRE, 1);
		placePlayer(27, 12, 1);
		assertTrue(holdUntil(RIGHT, () -> GameScreen.player.actionType == 19, 40));
		move(DOWN);
		assertTrue("dies on the spikes", until(() -> GameScreen.player.health == 0, 60));
		// The return counts once exitCountdown is back to 0 with the player on (25, 12); health
		// must then be full.
		assertTrue("back at the checkpoint with full health", until(() -> game.exitCountdown == 0 && at(25, 12), 60));
		assertEquals(GameScreen.player.maxHealth, GameScreen.player.health);
	}

	@Test
	public void mapObjectsStartTracksThatMoveTheCameraBridgeTheGapShowAnActorAndEndTheLevel() throws Exception
	{
		// Before the track runs, the actor is hidden and the gap tile is not solid, so the later
		// checks show the track changed both.
		Sprite actor = group("staticActors")[1];
		assertFalse(actor.active);
		assertFalse(game.tileMap.isSolid(51, 16));
		placePlayer(45, 16, 1);
		// Forty idle frames come first, so the camera baseline is not read while it is still
		// moving.
		until(() -> false, 40);
		final int camera = (Integer) Emulator.field(game, "camX");
		move(RIGHT);
		// A pan counts only once camX is more than 32 pixels past the baseline.
		assertTrue("the camera pans to the gap", until(() -> (Integer) Emulator.field(game, "camX") > camera + 32, 30));
		assertTrue("the bridge is laid", until(() -> game.tileMap.isSolid(51, 16) && game.tileMap.isSolid(52, 16), 60));
		assertTrue(actor.active);
		assertTrue("the actor walks off and is moved", until(() -> actor.tileX == 54, 120));

		// With tickLimit at 0, reaching the end must raise it to 1 and leave a saved state.
		GameScreen.tickLimit = 0;
		placePlayer(56, 16, 1);
		assertTrue("the level ends", holdUntil(RIGHT, () -> levelDone, 40));
		assertEquals("progress kept", 1, GameScreen.tickLimit);
		assertTrue(GameCanvas.savedState != null);
	}
}
