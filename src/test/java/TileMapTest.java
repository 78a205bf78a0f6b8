/*
 * Builds small tile maps from character rows and asks the map which moves an actor standing in
 * them may make, each layout checked facing right and again reversed facing left. Map bytes are
 * written in the layout TileMap.load reads, with flags set per tile type, and the actor is placed
 * from the 'P' in the rows. Further tests check flags and bounds, a buffered map redrawing a
 * single cell, and map objects starting their tracks when they overlap the player. The object test
 * shares static sprite definitions and GameScreen.trackScripts, which it sets itself before use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.function.BiPredicate;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** TileMap: tile flags, the moves the map allows (each asserted facing right and, on the mirrored map, left), and map objects. */
public class TileMapTest
{
	/** Tile of each character: 1 sky, 2 the actor's body (sky too), 3 ground, 4 spikes, 5 ladder. */
	private static final String TILES = " .P#^H";

	/**
	 * Map of rows joined by '/'. The default flags are solid, which tiles 1 and 2 must not take; spikes are
	 * solid and harmful, ladders solid and marked. objects: pairs of object word and offsets.
	 */
	private static TileMap map(String rows, int... objects) throws IOException
	{
		return map(false, rows, objects);
	}

	/** As above; a buffered map draws into its own back buffer, as the bottom layer of a level may. */
	private static TileMap map(boolean buffered, String rows, int... objects) throws IOException
	{
		String[] row = rows.split("/");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Three leading bytes, width and height in tiles from the first row and the row count,
		// then buffered flag, two scroll tenths and an int of zero before the tile bytes.
		out.write(new byte[] { 0, 0, 0 });
		out.writeShort(row[0].length());
		out.writeShort(row.length);
		out.write(new byte[] { (byte) (buffered ? 1 : 0), 10, 10 });
		out.writeInt(0);
		for (String r : row)
			for (int x = 0; x < r.length(); x++)
				out.writeByte(TILES.indexOf(r.charAt(x)));
		// The byte 1 is the flag set most tiles get; the pairs give spikes 3 (1 solid, 2 harmful)
		// and ladders 17 (1 solid, 16 marked), which hasFlags and isMarked read back.
		out.write(new byte[] { 0, 2, 1 });
		out.writeShort(2);
		out.write(new byte[] { 4, 3, 5, 17 });
		out.writeShort(0);
		out.writeByte(0);
		out.writeShort(objects.length / 2);
		for (int i = 0; i < objects.length; i += 2)
		{
			out.writeInt(objects[i]);
			out.writeByte(objects[i + 1]);
		}
		TileMap map = new TileMap(176, 176);
		map.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// The buffer and the viewport are set before returning, so a buffered map can draw as soon
		// as it scrolls.
		map.ensureBuffer(176, 176);
		map.setViewport(0, 0, 1, 1);
		return map;
	}

	private static String mirror(String rows)
	{
		String[] row = rows.split("/");
		for (int y = 0; y < row.length; y++)
			row[y] = new StringBuilder(row[y]).reverse().toString();
		return String.join("/", row);
	}

	/** The actor whose body is at 'P', standing on the tile below it. */
	private static Sprite actor(String rows, int facing)
	{
		// width counts the '/' after each row, so ".../.P./.##" gives at 5, width 4, tile (1, 2),
		// the ground under the body; rows need at least one '/', since width 0 would make the
		// modulo throw.
		int at = rows.indexOf('P'), width = rows.indexOf('/') + 1;
		Sprite sp = new Sprite();
		sp.tileX = at % width;
		sp.tileY = at / width + 1;
		sp.facing = facing;
		return sp;
	}

	private static void assertMove(String rows, boolean expected, BiPredicate<TileMap, Sprite> move) throws IOException
	{
		assertEquals(rows + " facing right", expected, move.test(map(rows), actor(rows, 1)));
		// Reversing every row and facing left must give the same answer, so each move is checked
		// in the direction the actor faces, not in map x.
		String mirrored = mirror(rows);
		assertEquals(mirrored + " facing left", expected, move.test(map(mirrored), actor(mirrored, 3)));
	}

	@Test
	public void walkingStepsAndLedgesTwoRowsUp() throws IOException
	{
		// In each layout the body sits on row 1 or 2 and ahead of it lies floor (flat), a hole
		// (edge), a block in the body row with open rows above (step) or a solid column to the top
		// (wall).
		String flat = ".../.P./.##", edge = ".../.P./##.", step = ".../..#/.P#/###", wall = "..#/..#/.P#/###";
		assertMove(flat, true, TileMap::canEnter);
		assertMove(edge, false, TileMap::canEnter);
		assertMove(step, false, TileMap::canEnter);
		assertMove(flat, false, TileMap::canStepBack);
		assertMove(edge, true, TileMap::canStepBack);
		// Offsets follow facing: on flat, (1, 0) is the ground tile ahead, solid, and (-1, 0) the
		// empty tile behind.
		assertMove(flat, true, (m, s) -> m.hasSolidAt(s, 1, 0));
		assertMove(flat, false, (m, s) -> m.hasSolidAt(s, -1, 0));
		assertMove(step, true, TileMap::canClimbLedge);
		assertMove(flat, false, TileMap::canClimbLedge);
		assertMove(wall, false, TileMap::canClimbLedge);
	}

	@Test
	public void jumpsUpAndAcross() throws IOException
	{
		// The column ahead is solid for four rows above the ground with open sky over it; a block
		// over the actor's head or a column reaching the top row stops the jump.
		String high = ".../..#/..#/..#/.P#/###";
		assertMove(high, true, TileMap::canHighJump);
		assertMove(".../.##/..#/..#/.P#/###", false, TileMap::canHighJump);
		assertMove("..#/..#/..#/..#/.P#/###", false, TileMap::canHighJump);

		// four lands on ground four tiles ahead, five on ground five ahead, drop has no ground
		// ahead; canJumpUp takes only four, canUseDoor only five, canLongJump only drop, and a
		// block over the path stops each.
		String four = "....../.P..../##...#", five = "......./.P...../##....#", drop = "....../.P..../##....";
		assertMove(four, true, TileMap::canJumpUp);
		assertMove(five, false, TileMap::canJumpUp);
		assertMove("...#../.P..../##...#", false, TileMap::canJumpUp);
		assertMove(five, true, TileMap::canUseDoor);
		assertMove(four, false, TileMap::canUseDoor);
		assertMove(drop, false, TileMap::canUseDoor);
		assertMove("...#.../.P...../##....#", false, TileMap::canUseDoor);
		assertMove("......./.P....#/##....#", false, TileMap::canUseDoor);
		assertMove(drop, true, TileMap::canLongJump);
		assertMove(four, false, TileMap::canLongJump);
		assertMove("...#../.P..../##....", false, TileMap::canLongJump);
	}

	@Test
	public void ladders() throws IOException
	{
		// A ladder column ahead of the body lets the actor step on; the same column of ground does
		// not, since ladders differ from ground only by the marked flag.
		String foot = "..H/..H/.PH/###", on = "..H/..H/..H/.PH/##H", top = ".../..#/..H/.PH/##H";
		assertMove(foot, true, TileMap::canEnterLadder);
		assertMove("..#/..#/.P#/###", false, TileMap::canEnterLadder);
		assertMove(on, true, TileMap::canClimbLadder);
		assertMove(top, false, TileMap::canClimbLadder);
		assertMove("..H/.#H/..H/.PH/##H", false, TileMap::canClimbLadder);
		// From the feet on row 4, (1, -3) is the ground tile on row 1 that caps the ladder and (1,
		// -4) the open row above it.
		assertMove(top, true, (m, s) -> m.hasSolidAt(s, 1, -3) && !m.hasSolidAt(s, 1, -4));
		// The ladder lies one tile ahead and one row down, beside the empty tile under the body.
		assertMove(".../.P./#.H", true, TileMap::canHangDrop);
		assertMove(".../.P./#.#", false, TileMap::canHangDrop);
	}

	@Test
	public void fallingDroppingAndCatchingLedges() throws IOException
	{
		// falling has nothing under the body but ground three rows below, standing has ground
		// right under it and nothing further down.
		String falling = ".P./.../.../###", standing = ".P./.#./.../...";
		assertMove(falling, false, TileMap::hasFloor);
		assertMove(falling, true, TileMap::hasLandingFloor);
		assertMove(standing, true, TileMap::hasFloor);
		assertMove(standing, false, TileMap::hasLandingFloor);
		assertMove(".../..#/.P#/..#", true, TileMap::canCatchLedge);
		assertMove("..#/..#/.P#/..#", false, TileMap::canCatchLedge);

		String deep = ".P./##./##./##./##./###", stepDown = ".P./##./##./###";
		// The boolean picks the side: true looks at the column ahead, false at the column behind,
		// which is why mirrored layouts pass with false; deep has a pit of four rows, stepDown of
		// two.
		assertMove(deep, true, (m, s) -> m.canJumpAcross(s, true));
		assertMove(stepDown, false, (m, s) -> m.canJumpAcross(s, true));
		assertMove(".P./###/.../...", false, (m, s) -> m.canJumpAcross(s, true));
		assertMove(stepDown, true, (m, s) -> m.canDropDown(s, true));
		assertMove(deep, false, (m, s) -> m.canDropDown(s, true));
		assertMove(mirror(deep), true, (m, s) -> m.canJumpAcross(s, false));
		assertMove(mirror(stepDown), true, (m, s) -> m.canDropDown(s, false));
	}

	@Test
	public void flagsComeFromTheTileTypeAndNothingOutsideTheMapIsSet() throws IOException
	{
		TileMap m = map(".P#^H/#####");
		assertFalse(m.isSolid(0, 0) || m.isSolid(1, 0));
		assertTrue(m.isSolid(2, 0) && m.isSolid(3, 0) && m.isSolid(4, 0));
		assertTrue(m.hasFlags(3, 0, 2));
		assertFalse(m.hasFlags(2, 0, 2) || m.hasFlags(4, 0, 2));
		assertTrue(m.isMarked(4, 0));
		assertFalse(m.isMarked(2, 0) || m.isMarked(3, 0));
		// Cells outside the map on any side report no flags.
		assertFalse(m.isSolid(-1, 1) || m.isSolid(5, 1) || m.isSolid(2, 2) || m.isSolid(2, -1));
	}

	@Test
	public void bufferedMapClearsACellSetEmpty() throws Exception
	{
		GMIDlet midlet = Emulator.startFresh();
		try
		{
			// Three red cells of 16 x 16 make every ground tile red, so any pixel not redrawn
			// stays red.
			TileMap.tileImage = Image.createImage(48, 16);
			Graphics g = TileMap.tileImage.getGraphics();
			g.setColor(0xFF0000);
			g.fillRect(0, 0, 48, 16);
			TileMap.count = 3;
			TileMap m = map(true, "###/###");
			m.scrollTo(0, 0);
			m.setTile(1, 1, (byte) 0);
			Image buffer = (Image) Emulator.field(m, "backBuffer");
			int[] px = new int[2];
			// With 16-pixel tiles, (8, 24) lies in tile (0, 1), untouched ground, and (24, 24) in
			// tile (1, 1), the one set to 0.
			buffer.getRGB(px, 0, 1, 8, 24, 1, 1);
			buffer.getRGB(px, 1, 1, 24, 24, 1, 1);
			assertEquals("a ground tile", 0xFF0000, px[0] & 0xFFFFFF);
			assertEquals("the cell set empty", 0, px[1] & 0xFFFFFF);
		}
		finally
		{
			// Static tile picture is cleared so later tests do not draw with it.
			TileMap.tileImage = null;
			Emulator.stop(midlet);
		}
	}

	private static int object(int x, int y, int track, boolean repeatable)
	{
		// x takes bits 0-8, y bits 9-17, track bits 18-24 and repeatable bit 25; object(2, 1, 1,
		// false) is 2 + 512 + 262144 = 262658.
		return x | y << 9 | track << 18 | (repeatable ? 1 << 25 : 0);
	}

	@Test
	public void objectsOverlappingThePlayerStartTheirTrackOnceUnlessRepeatable() throws IOException
	{
		Sprite.allocateSprites(1);
		Sprite.sprites[0] = new Sprite();
		// Definition 0: type 0, health 1, box -8, -32, 8, 0, no actions; at (2, 3) the box spans x
		// 32..48 and y 16..48.
		Sprite.sprites[0].read(new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 0, 1, -8, -32, 8, 0, 0 })));
		Sprite player = new Sprite(0);
		player.setup();
		player.setPosition(2, 3);
		// its box covers exactly column 2, rows 1 and 2: objects on the tiles around it stay silent
		int spent = object(2, 1, 1, false), repeatable = object(2, 1, 2, true), hidden = object(2, 2, 4, false);
		// Offsets 0x12 make an object 1 wide and 2 high, 0x11 1 x 1; tracks 1 and 2 sit on the
		// player's tiles, track 3 objects on each side, below and above, track 4 is hidden.
		TileMap m = map("...../...../...../#####", spent, 0x12, repeatable, 0x12, object(3, 1, 3, false), 0x12,
				object(1, 1, 3, false), 0x12, object(2, 3, 3, false), 0x12, object(2, 0, 3, false), 0x11, hidden, 0x11);
		m.setObjectHidden(2, 2, true);
		GameScreen.trackScripts = new short[5][7];

		m.updateObjects(player, null);
		short[] started = GameScreen.trackScripts[1];
		assertTrue(GameScreen.isActive(started) && GameScreen.isActive(GameScreen.trackScripts[2]));
		assertEquals("object x, y handed to the track", 2, started[3]);
		assertEquals(1, started[4]);
		assertFalse("neighbours and hidden objects", GameScreen.isActive(GameScreen.trackScripts[3])
				|| GameScreen.isActive(GameScreen.trackScripts[4]));
		// A spent one-time object's word becomes -1 so it cannot fire again, while the repeatable
		// and hidden words stay.
		assertEquals(-1, m.objects[0]);
		assertEquals(repeatable, m.objects[1]);
		assertEquals(hidden, m.objects[6]);

		// Fresh track scripts, so any track active after this call was started by this second
		// pass.
		GameScreen.trackScripts = new short[5][7];
		m.updateObjects(player, null);
		assertFalse(GameScreen.isActive(GameScreen.trackScripts[1]));
		assertTrue(GameScreen.isActive(GameScreen.trackScripts[2]));
	}
}
