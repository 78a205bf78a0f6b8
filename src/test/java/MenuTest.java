/*
 * Drives the menus with the emulated device's keys while the game's own thread runs. The game
 * starts once from an empty store; SELECT picks the focused language and SOFT1 answers the sound
 * question. After that, every test begins at the settled main menu and must finish there. open
 * focuses an item by action id, selects it, waits for what it shows and settles. back presses
 * SOFT2 and waits for the named menu, and page joins the shown items' content for text checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** Jobs 2 to 7, 11 and 14 from the main menu, with the device's keys. */
public class MenuTest
{
	private static GMIDlet midlet;
	private static GameCanvas canvas;
	/**
	 * Title and text of each message the host shows; only portalLinkIsHandedToTheHost reads it.
	 */
	private static final List<String> hostMessages = new ArrayList<String>();

	@BeforeClass
	public static void startAtTheMainMenu() throws Exception
	{
		// The listener is added before start, so every message of the run is kept.
		Message.addListener((level, title, text, e) -> hostMessages.add(title + " " + text));
		midlet = Emulator.startFresh();
		canvas = GameCanvas.instance;
		Emulator.press("SELECT");
		Emulator.waitFor("the sound question", () -> GameCanvas.currentMenu == canvas.optionsMenu, 3000);
		Emulator.press("SOFT1");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		Emulator.stop(midlet);
	}

	@Before
	public void atTheMainMenu() throws Exception
	{
		// The wait and settle make sure no slide or pop-up is running when a test sends its first
		// key.
		Emulator.waitFor("the main menu", () -> GameCanvas.currentMenu == canvas.mainMenu, 5000);
		Emulator.settle();
	}

	private static void open(int action, String what, java.util.function.BooleanSupplier shown) throws Exception
	{
		// focus presses RIGHT at most 10 times, so the wanted item must be within 10 steps of the
		// current one.
		Emulator.focus(action);
		Emulator.press("SELECT");
		Emulator.waitFor(what, shown, 3000);
		Emulator.settle();
	}

	private static String page()
	{
		StringBuilder text = new StringBuilder();
		for (Object item : GameCanvas.currentMenu.items)
			text.append(((MenuItem) item).content).append(' ');
		return text.toString();
	}

	private static void back(MenuScreen to) throws Exception
	{
		Emulator.press("SOFT2");
		Emulator.waitFor("going back", () -> GameCanvas.currentMenu == to, 3000);
		Emulator.settle();
	}

	@Test
	public void optionsSwitchSoundAndLanguageResetProgressAndSave() throws Exception
	{
		open(7, "options", () -> GameCanvas.currentMenu.items.contains(canvas.optionSelector));
		// The first SELECT on the options page switches sound off, which flagBit(3) shows as 0.
		Emulator.press("SELECT");
		assertEquals("sound off", 0, GameCanvas.flagBit(3));
		// RIGHT reaches the language item. Each SELECT switches language, so two presses go to
		// Russian and back, checked through string 12 and the font path.
		Emulator.press("RIGHT");
		Emulator.settle();
		Emulator.press("SELECT");
		Emulator.waitFor("Russian texts", () -> "Русский".equals(GameCanvas.localStrings[12]), 3000);
		assertEquals("/font__ru", FontRenderer.resourcePath);
		Emulator.press("SELECT");
		Emulator.waitFor("English again", () -> "English".equals(GameCanvas.localStrings[12]), 3000);
		assertEquals("/font", FontRenderer.resourcePath);
		back(canvas.mainMenu);
		// Leaving options writes record 1 of the Turok_op store: byte 0 holds the sound flags and
		// byte 1 the language index.
		byte[] record = RecordStore.openRecordStore("Turok_op", false).getRecord(1);
		assertEquals("saved sound flags", GameCanvas.soundFlags, record[0]);
		assertEquals("saved language", 0, record[1]);

		// tickLimit is set to 1 so there is progress to reset. Two RIGHTs reach the reset item,
		// whose question puts action 23 on the left soft key; SOFT1 confirms it.
		GameScreen.tickLimit = 1;
		open(7, "options", () -> GameCanvas.currentMenu.items.contains(canvas.optionSelector));
		Emulator.press("RIGHT");
		Emulator.settle();
		Emulator.press("RIGHT");
		Emulator.settle();
		Emulator.press("SELECT");
		Emulator.waitFor("the reset question", () -> GameCanvas.currentMenu.leftCommand != null && GameCanvas.currentMenu.leftCommand.actionId == 23, 3000);
		Emulator.press("SOFT1");
		Emulator.waitFor("the main menu", () -> GameCanvas.currentMenu == canvas.mainMenu, 3000);
		assertEquals("progress reset", 0, GameScreen.tickLimit);
		assertEquals(0, GameCanvas.savedState[1]);
	}

	@Test
	public void helpHasTwoPagesAndAboutShowsTheVersion() throws Exception
	{
		// Action 13 opens the help choice on confirmMenu. Actions 29 and 30 there open pages that
		// begin with text groups 1 and 2, and action 14 opens About with group 3.
		open(13, "the help pages", () -> GameCanvas.currentMenu == canvas.confirmMenu);
		open(29, "help page 1", () -> page().contains(GameCanvas.getText(1, 0)));
		back(canvas.confirmMenu);
		open(30, "help page 2", () -> page().contains(GameCanvas.getText(2, 0)));
		back(canvas.confirmMenu);
		back(canvas.mainMenu);
		open(14, "about", () -> page().contains(GameCanvas.getText(3, 0)));
		// The version line is localStrings[25], then ": ", then the MIDlet-Version that Emulator
		// writes into the JAD.
		assertTrue(page(), page().contains(GameCanvas.localStrings[25] + ": " + Emulator.VERSION));
		back(canvas.mainMenu);
	}

	@Test
	public void textKeepsTheLinesAfterABlankLine() throws Exception
	{
		MenuScreen menu = new MenuScreen(false, -1);
		// The blank line becomes an item of its own, which is why three items result and "two"
		// sits at index 2.
		menu.appendItem(2, "one\n\ntwo");
		assertEquals(3, menu.items.size());
		assertEquals("two", ((MenuItem) menu.items.elementAt(2)).content);
	}

	@Test
	public void focusWrappingToTheOtherEndRelabelsTheLeftSoftKey() throws Exception
	{
		// Runs once with flags 0 and once with bit 0x200 set, to show both give the same labels.
		for (int flags : new int[] { 0, 0x200 })
		{
			MenuScreen menu = new MenuScreen(false, -1);
			menu.flags = flags;
			menu.addItem(new MenuItem(0, 3));
			MenuItem toggle = new MenuItem(0, new int[] { 22, 21 }, null);
			toggle.labelId = 18;
			menu.addItem(toggle);
			menu.layout();
			// Up (-1) from the first item wraps focus to the toggle, and the left label becomes
			// localStrings[16]. Down (-2) from there wraps back to the first item and gives
			// localStrings[15].
			menu.handleKey(-1);
			assertEquals("up from the first item, flags " + flags, GameCanvas.localStrings[16], Emulator.field(menu, "leftLabel"));
			menu.handleKey(-2);
			assertEquals("down from the last item, flags " + flags, GameCanvas.localStrings[15], Emulator.field(menu, "leftLabel"));
		}
	}

	@Test
	public void portalLinkIsHandedToTheHost() throws Exception
	{
		// Action 18 asks about the portal, found by string 42 on the page. SOFT1 accepts, and the
		// game hands portalUrl to the host, which shows up in hostMessages.
		open(18, "the portal question", () -> page().contains(GameCanvas.localStrings[42]));
		Emulator.press("SOFT1");
		Emulator.waitFor("the host asked to open the portal", () -> hostMessages.toString().contains(GameCanvas.portalUrl), 3000);
		Emulator.waitFor("the main menu", () -> GameCanvas.currentMenu == canvas.mainMenu, 3000);
	}

	@Test
	public void unlockedLevelsAreSelectableAndALevelPausesResumesAndQuits() throws Exception
	{
		// The codes are typed as characters straight into keyPressed. Afterwards tickLimit is the
		// last level index, which is 1 for two levels.
		String codes = "#56*#22*";
		for (int i = 0; i < codes.length(); i++)
			canvas.keyPressed(codes.charAt(i));
		assertEquals("every level unlocked", GameCanvas.levelData.length - 1, GameScreen.tickLimit);
		// Level select lists both levels. Action 150 starts the first one, so lastTick is 0 once
		// it shows.
		open(25, "level select", () -> GameCanvas.currentMenu == canvas.levelMenu);
		assertEquals(2, canvas.levelMenu.items.size());
		Emulator.focus(150);
		Emulator.press("SELECT");
		// State 3 comes first, then state 1 once the game's transition is done.
		Emulator.waitFor("the level intro screen", () -> GameCanvas.state == 3, 3000);
		Emulator.waitFor("level 1", () -> GameCanvas.state == 1 && GameCanvas.game != null && GameCanvas.game.transitionDone, 10000);
		assertEquals(0, GameScreen.lastTick);

		codes = "#33*#88*#99*";
		for (int i = 0; i < codes.length(); i++)
			canvas.keyPressed(codes.charAt(i));
		assertTrue(GameScreen.godMode && GameScreen.noDecor && GameScreen.noShadows);
		// Typing the same three codes again turns all three flags back off, so each code toggles
		// its flag.
		for (int i = 0; i < codes.length(); i++)
			canvas.keyPressed(codes.charAt(i));
		assertTrue(!GameScreen.godMode && !GameScreen.noDecor && !GameScreen.noShadows);

		// SOFT1 pauses into gameMenu with state 2, and SELECT resumes play in state 1.
		Emulator.press("SOFT1");
		Emulator.waitFor("the pause menu", () -> GameCanvas.currentMenu == canvas.gameMenu && GameCanvas.state == 2, 3000);
		Emulator.press("SELECT");
		Emulator.waitFor("play resumed", () -> GameCanvas.state == 1, 3000);
		// Hiding and showing the canvas must bring back the pause menu.
		canvas.hideNotify();
		canvas.showNotify();
		Emulator.waitFor("the pause menu after the game was hidden", () -> GameCanvas.currentMenu == canvas.gameMenu && GameCanvas.state == 2, 3000);
		// Three DOWNs reach the quit item (action 5). Its question puts backButton on the left
		// soft key, and SOFT1 confirms leaving the level.
		for (int i = 0; i < 3; i++)
			Emulator.press("DOWN");
		assertEquals("quit", 5, canvas.gameMenu.currentItem.actionId);
		Emulator.press("SELECT");
		Emulator.waitFor("the quit question", () -> GameCanvas.currentMenu.leftCommand == canvas.backButton, 3000);
		Emulator.press("SOFT1");
		Emulator.waitFor("the main menu, the level left", () -> GameCanvas.currentMenu == canvas.mainMenu && GameCanvas.game == null, 3000);
	}
}
