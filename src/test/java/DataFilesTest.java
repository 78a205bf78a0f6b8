/*
 * Starts the game once from an empty record store and checks that what it read at start-up came
 * through whole and in range: the main file, frames, definitions, sounds, texts and font. It then
 * checks what a language switch, the loose picture files and each level load read. The pictures
 * are copied right after start, because a level load replaces picture 2. All tests share one
 * running game through static fields of GMIDlet, Sprite, SoundPlayer, GameCanvas, FontRenderer and
 * GameScreen, so each test puts back the language, canvas picture or game state it changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each shipped data file, read through the game's own reader. */
public class DataFilesTest
{
	/**
	 * Kept only so stopGame can end the same MIDlet.
	 */
	private static GMIDlet midlet;

	/** The pictures as the start left them (a level load replaces picture 2). */
	private static Image[] images;

	/**
	 * startFresh returns once the language menu shows, so by then start-up reading is done. The
	 * clone is shallow: it keeps the same Image objects, but not a later replacement of slot 2.
	 */
	@BeforeClass
	public static void startGame() throws Exception
	{
		midlet = Emulator.startFresh();
		images = GMIDlet.images.clone();
	}

	@AfterClass
	public static void stopGame() throws Exception
	{
		Emulator.stop(midlet);
	}

	@Test
	public void startReadsMainFileFramesAndDefinitions() throws Exception
	{
		// Two level files, numbered 0 and 1; levelsLoadTheirMapTilesAndTracks loads each one
		// through this array.
		assertArrayEquals("level files", new byte[] { 0, 1 }, GameCanvas.levelData);
		assertEquals(16, images.length);
		for (int i = 0; i < images.length; i++)
		{
			assertNotNull("picture " + i, images[i]);
		}
		// pictures the code cuts into cells: index, columns, rows
		int[][] cut = { { 1, 2, 2 }, { 4, 1, 5 }, { 6, 1, 2 }, { 8, 2, 1 }, { 9, 3, 1 } };
		// drawImageTile cuts cells of width / cols and height / rows, rounded down. For example, a
		// width of 50 over 3 columns gives 16-pixel cells and leaves 2 pixels unused, so each size
		// must divide exactly.
		for (int[] c : cut)
		{
			assertEquals("picture " + c[0] + " width", 0, images[c[0]].getWidth() % c[1]);
			assertEquals("picture " + c[0] + " height", 0, images[c[0]].getHeight() % c[2]);
		}
		// every frame's region (picture, x, y, w, h, ...) lies inside its picture
		short[] frames = (short[]) Emulator.field(Sprite.sprites[0], "frames");
		for (int f = 0; f < frames.length; f += 9)
		{
			Image sheet = images[frames[f]];
			assertTrue("frame " + f / 9, frames[f + 1] + frames[f + 3] <= sheet.getWidth() && frames[f + 2] + frames[f + 4] <= sheet.getHeight());
		}
		assertArrayEquals(new short[] { 72, 150, 60 }, (short[]) SoundPlayer.sounds[0]);
		assertArrayEquals(new short[] { 84, 60, 60 }, (short[]) SoundPlayer.sounds[5]);
		assertEquals(8, Sprite.sprites.length);
		// Sprite.read sets both maxHealth and health from the same short, so maxHealth shows the
		// value in the /spr record.
		assertEquals("the beast: type", 3, Sprite.sprites[2].type);
		assertEquals("the beast: health", 30, Sprite.sprites[2].maxHealth);
	}

	@Test
	public void startReadsLanguagesTextsAndLatinFont()
	{
		// languageIndex indexes this array: 0 is en and 1 is ru, which
		// languageSwitchReadsRussianTextsAndFont uses.
		assertArrayEquals(new String[] { "en", "ru" }, GameCanvas.languageCodes);
		assertNotNull(GameCanvas.portalUrl);
		assertEquals(45, GameCanvas.localStrings.length);
		for (int i = 0; i < 45; i++)
		{
			assertNotNull("string " + i, GameCanvas.localStrings[i]);
		}
		assertEquals(5, GameCanvas.stringTable.length);
		assertNotNull(FontRenderer.fontImages[0]);
		assertTrue(FontRenderer.stringWidth(0, "Abc") > 0);
	}

	@Test
	public void languageSwitchReadsRussianTextsAndFont()
	{
		// languageIndex is global, so the test sets it back to 0 and reloads. Later tests then see
		// English texts and /font again.
		GameCanvas.languageIndex = 1;
		GameCanvas.loadTexts();
		assertEquals("/font__ru", FontRenderer.resourcePath);
		assertEquals("Русский", GameCanvas.localStrings[12]);
		// the Latin font draws every Cyrillic letter as its first glyph, so only /font__ru tells these apart
		assertTrue(FontRenderer.stringWidth(0, "Ж") > FontRenderer.stringWidth(0, "г"));
		GameCanvas.languageIndex = 0;
		GameCanvas.loadTexts();
		assertEquals("/font", FontRenderer.resourcePath);
	}

	@Test
	public void pictureFilesReadAsTheirRecords() throws Exception
	{
		GameCanvas canvas = GameCanvas.instance;
		// Cleared first so the assertion proves loadIntroImage read the picture, and cleared again
		// afterwards so the canvas is left as it was.
		canvas.introImage = null;
		canvas.loadIntroImage();
		assertNotNull("/br0", canvas.introImage);
		canvas.introImage = null;
		String[] files = { "/title", "/lp__en", "/lp__ru", "/lpok", "/lm" };
		for (String file : files)
		{
			// Each file is read as bare picture records through readImage with index -1, which
			// returns the picture without storing it in GMIDlet.images.
			DataInputStream ds = new DataInputStream(getClass().getResourceAsStream(file));
			// /lm holds the splash picture and the tile framing it
			for (int k = file.equals("/lm") ? 2 : 1; k > 0; k--)
			{
				assertTrue(file, GMIDlet.readImage(ds, -1).getWidth() > 0);
			}
			// read() returns -1 only at end of stream, which proves no bytes follow the last
			// record.
			assertEquals(file + " ends after its pictures", -1, ds.read());
		}
	}

	@Test
	public void levelsLoadTheirMapTilesAndTracks()
	{
		for (int n = 0; n < 2; n++)
		{
			// Sets lastTick and currentLevel as a level start does, before the screen is built and
			// loadLevel runs.
			GameScreen.lastTick = n;
			GameScreen.currentLevel = GameCanvas.levelData[n];
			GameScreen s = new GameScreen(GameCanvas.instance);
			GameCanvas.game = s;
			s.loadLevel();
			String level = "level " + n + ": ";
			assertNotNull(level + "map", s.tileMap);
			assertTrue(level + "map size", s.tileMap.mapWidth > 0 && s.tileMap.mapHeight > 0);
			assertNotNull(level + "tiles", TileMap.tileImage);
			assertTrue(level + "player stands on a solid tile", s.tileMap.hasFloor(GameScreen.player));
			assertEquals(level + "tracks", 5, GameScreen.trackScripts.length);
			// Unloading, then setting game to null and state to 2, leaves the canvas ready for the
			// next level round and for later tests.
			s.unloadLevel();
			GameCanvas.game = null;
			GameCanvas.state = 2;
		}
	}
}
