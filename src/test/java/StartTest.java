/*
 * Runs the whole game twice in the emulator, once from empty storage and once after it, driving it
 * by key presses and waiting on the canvas's static state. The first run picks the second
 * language, answers the sound question, starts a new game, ends the level with typed key codes and
 * leaves on level select. The second run must skip the language menu and show the stored language,
 * sound flag, progress and a Continue button, then quits through the exit question. The two runs
 * share static fields, so the test resets the ones it checks between them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Jobs 1, 8, 10, 12 and 14: the first start, a level finished by cheat code, what a restart finds, and the exit. */
public class StartTest
{
	@Test
	public void firstRunThenRestartKeepsLanguageSoundAndProgress() throws Exception
	{
		Emulator.STORE.deleteStores();
		// Wiping the stores and the settings makes the first run a first start, which is what
		// shows the language menu.
		GameScreen.resetSettings();
		GameCanvas.soundFlags = 0x04;
		GMIDlet midlet = Emulator.start();
		final GameCanvas canvas = GameCanvas.instance;
		final Set<Integer> states = new HashSet<Integer>();
		// States are collected on each check while waiting, so the intro screens must have been
		// seen before the language menu appears.
		Emulator.waitFor("the language menu", () -> {
			states.add(GameCanvas.state);
			return canvas.languageMenu != null && GameCanvas.currentMenu == canvas.languageMenu;
		}, 20000);
		assertTrue("intro picture, logo, loading bar, intro text: " + states, states.containsAll(java.util.Arrays.asList(-3, -2, -1, 0)));

		Emulator.press("DOWN");
		Emulator.press("SELECT");
		Emulator.waitFor("the sound question", () -> GameCanvas.currentMenu == canvas.optionsMenu, 3000);
		assertEquals(1, GameCanvas.languageIndex);
		assertEquals("Русский", GameCanvas.localStrings[12]);
		assertEquals("/font__ru", FontRenderer.resourcePath);
		// SOFT1 answers the sound question with yes, which flag bit 3 shows afterwards.
		Emulator.press("SOFT1");
		Emulator.waitFor("the main menu", () -> GameCanvas.currentMenu == canvas.mainMenu, 3000);
		assertEquals("sound on", 1, GameCanvas.flagBit(3));
		assertEquals("New game", 40, canvas.startLevelButton.stringIds[0]);

		Emulator.settle();
		Emulator.press("SELECT");
		Emulator.waitFor("the level", () -> GameCanvas.state == 1 && GameCanvas.game != null && GameCanvas.game.transitionDone, 10000);
		// '#' switches the emulator's input mode, so the codes go to the canvas as the host hands keys over
		String codes = "#56*#11*";
		for (int i = 0; i < codes.length(); i++)
			canvas.keyPressed(codes.charAt(i));
		Emulator.waitFor("level select after the level", () -> canvas.levelMenu != null && GameCanvas.currentMenu == canvas.levelMenu, 5000);
		assertEquals(1, GameScreen.tickLimit);
		Emulator.stop(midlet);

		// Cleared in memory so that what the second run shows can only come from what the first
		// run stored.
		GameCanvas.soundFlags = 0;
		GameScreen.tickLimit = 0;
		midlet = Emulator.start();
		final GameCanvas second = GameCanvas.instance;
		Emulator.waitFor("the sound question, with no language menu", () -> second.optionsMenu != null && GameCanvas.currentMenu == second.optionsMenu, 20000);
		assertEquals(1, GameCanvas.languageIndex);
		assertEquals(1, GameCanvas.flagBit(3));
		assertEquals(1, GameScreen.tickLimit);
		Emulator.press("SOFT1");
		Emulator.waitFor("the main menu", () -> GameCanvas.currentMenu == second.mainMenu, 3000);
		assertEquals("Continue", 6, second.startLevelButton.stringIds[0]);

		Emulator.settle();
		Emulator.focus(4);
		Emulator.press("SELECT");
		Emulator.waitFor("the exit question", () -> GameCanvas.currentMenu.leftCommand != null && GameCanvas.currentMenu.leftCommand.actionId == 24, 3000);
		Emulator.press("SOFT1");
		// The game thread must end by itself after the exit is confirmed, and the canvas mode
		// reads -1 once it has.
		GameCanvas.gameThread.join(3000);
		assertTrue("the game ended", !GameCanvas.gameThread.isAlive() && second.canvasMode == -1);
	}
}
