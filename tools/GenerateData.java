import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources, in the formats their readers fix
 * (GameCanvas.loadGame, GameScreen.loadLevel, TileMap.load, FontRenderer.readFontData, GMIDlet, Sprite).
 * Run from the project root: java -Djava.awt.headless=true tools/GenerateData.java
 * Every picture is a flat single-colour placeholder; the font glyphs are drawn from DejaVu Sans.
 */
public class GenerateData
{
	static final String OUT = "src/main/resources/";

	// tiles: 1 sky, 2 cave, 3 ground (solid), 4 spikes (solid, harmful), 5 ladder, 6 bridge (solid)
	static final int[] TILE_COLOURS = { 0x8CC8F0, 0x404860, 0x8A5A2B, 0xD02020, 0xE8D040, 0x909090 };
	static final String TILE_CHARS = ".-#^H=";

	/** The level map (one layer), 62 x 22 tiles, FLOOR the ground row. */
	static char[][] buildMap()
	{
		char[][] map = new char[22][62];
		fill(map, 0, 61, 0, 21, '.');
		fill(map, 0, 0, 0, 21, '#');           // left wall
		fill(map, 1, 61, FLOOR, 21, '#');       // ground
		fill(map, 8, 11, 16, 17, '#');          // a step two rows up
		fill(map, 15, 17, 14, 17, '#');         // a ledge four rows up
		fill(map, 23, 41, 12, 17, '#');         // the plateau,
		fill(map, 23, 23, 13, 17, 'H');         // its ladder,
		fill(map, 28, 30, 12, 17, '.');         // a pit for a four-tile jump,
		fill(map, 34, 37, 12, 17, '.');         // a pit for a five-tile jump,
		fill(map, 28, 37, FLOOR, FLOOR, '^');   // spikes at their bottom
		fill(map, 31, 33, FLOOR, FLOOR, '#');
		fill(map, 42, 60, 16, 17, '#');         // the lower ground, reached by a leap
		fill(map, 51, 52, 16, 17, '.');         // a gap a bridge closes
		fill(map, 51, 52, FLOOR, FLOOR, '^');
		fill(map, 61, 61, 11, 21, '#');         // right wall
		return map;
	}

	static void fill(char[][] map, int x0, int x1, int y0, int y1, char c)
	{
		for (int y = y0; y <= y1; y++)
			for (int x = x0; x <= x1; x++)
				map[y][x] = c;
	}

	public static void main(String[] args) throws IOException
	{
		new File(OUT).mkdirs();
		writeLang();
		writeTexts("en", EN, EN_TABLES);
		writeTexts("ru", RU, RU_TABLES);
		writeFontFile("font", false);
		writeFontFile("font__ru", true);
		writePicture("title", 120, 28, 0xF08020);
		writePicture("br0", 160, 120, 0x306030);
		writePicture("lp__en", 60, 20, 0x2050C0);
		writePicture("lp__ru", 60, 20, 0xC02020);
		writePicture("lpok", 16, 10, 0x20C020);
		DataOutputStream lm = open("lm");
		picture(lm, 120, 40, 0x303030);
		picture(lm, 16, 8, 0xF08020);
		lm.close();
		writeMain();
		writeLevel(0, 0);
		writeLevel(1, 3);
		writeMap();
		DataOutputStream bg = open("bg0");
		bg.writeShort(1);
		bg.writeByte(1);
		byte[] tiles = png(16 * TILE_COLOURS.length, 16, TILE_COLOURS);
		bg.writeShort(tiles.length);
		bg.write(tiles);
		bg.close();
	}

	// ---------------------------------------------------------------- pictures

	/** PNG of w x h cut into equal vertical strips, one flat colour each. */
	static byte[] png(int w, int h, int[] colours) throws IOException
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int strip = w / colours.length;
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				img.setRGB(x, y, colours[Math.min(x / strip, colours.length - 1)]);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bytes);
		return bytes.toByteArray();
	}

	/** Picture record (GMIDlet.readImage): short length, PNG. */
	static void picture(DataOutputStream out, int w, int h, int rgb) throws IOException
	{
		byte[] data = png(w, h, new int[] { rgb });
		out.writeShort(data.length);
		out.write(data);
	}

	/** Picture group (GMIDlet.readImages): short span, byte variants, picture records. */
	static void group(DataOutputStream out, int w, int h, int rgb) throws IOException
	{
		out.writeShort(1);
		out.writeByte(1);
		picture(out, w, h, rgb);
	}

	static void writePicture(String name, int w, int h, int rgb) throws IOException
	{
		DataOutputStream out = open(name);
		picture(out, w, h, rgb);
		out.close();
	}

	static void writeFontFile(String name, boolean cyrillic) throws IOException
	{
		DataOutputStream out = open(name);
		FontWriter.writeFont(out, cyrillic);
		out.close();
	}

	static DataOutputStream open(String name) throws IOException
	{
		return new DataOutputStream(new FileOutputStream(OUT + name));
	}

	// ---------------------------------------------------------------- texts

	static void writeLang() throws IOException
	{
		DataOutputStream out = open("lang");
		out.writeShort(2);
		out.writeUTF("en");
		out.writeUTF("ru");
		out.writeUTF("portalURL");
		out.writeUTF("http://localhost/games");
		out.close();
	}

	static void writeTexts(String lang, String[] strings, String[][] tables) throws IOException
	{
		DataOutputStream out = open("text__" + lang + ".txt");
		writeStrings(out, strings);
		for (int i = 0; i < tables.length; i++)
			writeStrings(out, tables[i]);
		out.close();
	}

	static void writeStrings(DataOutputStream out, String[] strings) throws IOException
	{
		out.writeShort(strings.length);
		for (int i = 0; i < strings.length; i++)
			out.writeUTF(strings[i]);
	}

	static final String[] EN = {
		"OK", "Exit", "Menu", "Options", "Pause", "Sound", "Continue", "Help", "About", "Enable sound?",
		"Music", "Language", "English", "Quit", "Back", "Select", "Change", "Resume", "Sound", "Level done",
		"Game over", "On", "Off", "Yes", "No", "Version", "Score", "Time", "Loading", "Health",
		"Enemy", "Checkpoint", "Bonus", "Item", "Select level", "Quit to main menu?", "Are you sure?", "Saved", "Reset progress", "Level",
		"New game", "More games", "Open the games portal in the browser?", "Next level", "Fighting" };

	static final String[][] EN_TABLES = {
		{ "Find the way to the end of the valley.",
		  "Arrows walk and turn. Up jumps, climbs, grabs a ledge or a ladder. Down ducks. Press toward a drop to climb down over the edge. Fire attacks, the left soft key pauses. Down scrolls this text, fire closes it.",
		  "Checkpoint reached.",
		  "Level 2: the way back." },
		{ "Arrows: walk and turn.", "Up: jump, climb, grab.", "Down: duck and block.", "Toward a drop: climb down.", "Fire: attack.", "Left soft key: pause." },
		{ "Enemies that see you attack.", "Duck to block their shots.", "Fire next to an enemy strikes it, from afar you throw.", "When a beast grabs you, press fire fast to break free." },
		{ "Turok", "A Java ME action game.", "Placeholder pictures." },
		{ "Controls", "The valley is full of enemies. Reach its end alive.", "Good luck,", "hunter!" } };

	static final String[] RU = {
		"ОК", "Выход", "Меню", "Настройки", "Пауза", "Звук", "Продолжить", "Помощь", "Об игре", "Включить звук?",
		"Музыка", "Язык", "Русский", "Выйти", "Назад", "Выбрать", "Изменить", "Продолжить", "Звук", "Уровень пройден",
		"Игра окончена", "Вкл", "Выкл", "Да", "Нет", "Версия", "Очки", "Время", "Загрузка", "Здоровье",
		"Враг", "Контрольная точка", "Бонус", "Предмет", "Выбор уровня", "Выйти в главное меню?", "Вы уверены?", "Сохранено", "Сбросить прогресс", "Уровень",
		"Новая игра", "Другие игры", "Открыть портал игр в браузере?", "Следующий уровень", "Бой" };

	static final String[][] RU_TABLES = {
		{ "Найди путь в конец долины.",
		  "Стрелки: идти и повернуться. Вверх: прыжок, подъем, схватиться за уступ или лестницу. Вниз: пригнуться. Стрелка к обрыву: спуститься с края. Огонь: атака, левая клавиша: пауза. Вниз листает текст, огонь закрывает.",
		  "Контрольная точка.",
		  "Уровень 2: обратный путь." },
		{ "Стрелки: идти и повернуться.", "Вверх: прыжок, подъем.", "Вниз: пригнуться, блок.", "К обрыву: спуститься.", "Огонь: атака.", "Левая клавиша: пауза." },
		{ "Враги, что видят тебя, нападают.", "Пригнись, чтобы закрыться.", "Огонь рядом с врагом бьет, издали бросает.", "Если зверь схватил, жми огонь быстро." },
		{ "Турок", "Игра для Java ME.", "Картинки-заглушки." },
		{ "Управление", "Долина полна врагов. Дойди до ее конца живым.", "Удачи,", "охотник!" } };

	// ---------------------------------------------------------------- frames and sprite definitions

	/** Pictures 10.. : sprite sheets, one flat colour each. */
	static final int PLAYER = 10, ENEMY = 11, BEAST = 12, MARKER = 13, GRAB = 14, ACTOR = 15;

	static final List<short[]> frames = new ArrayList<short[]>();

	/** Frame of a w x h region at the top left of picture img, standing on the feet, moving (mx, my). */
	static int frame(int img, int w, int h, int mx, int my)
	{
		short[] f = { (short) img, 0, 0, (short) w, (short) h, (short) (-w / 2), (short) -h, (short) mx, (short) my };
		for (int i = 0; i < frames.size(); i++)
			if (java.util.Arrays.equals(frames.get(i), f))
				return i;
		frames.add(f);
		return frames.size() - 1;
	}

	/** One action: steps of { frame, ticks, hurts }. */
	static int[][] act(int[]... steps)
	{
		return steps;
	}

	static int[] st(int frame, int ticks)
	{
		return new int[] { frame, ticks, 0 };
	}

	static int[] hurt(int frame, int ticks)
	{
		return new int[] { frame, ticks, 1 };
	}

	/** n steps of the same frame. */
	static int[][] repeat(int n, int frame, int ticks)
	{
		int[][] steps = new int[n][];
		for (int i = 0; i < n; i++)
			steps[i] = st(frame, ticks);
		return steps;
	}

	/** Steps each moving (mx, my[i]). */
	static int[][] path(int img, int w, int h, int mx, int... my)
	{
		int[][] steps = new int[my.length][];
		for (int i = 0; i < my.length; i++)
			steps[i] = st(frame(img, w, h, mx, my[i]), 1);
		return steps;
	}

	static void definition(DataOutputStream out, int type, int health, int[] box, int[][][] actions) throws IOException
	{
		out.writeByte(type);
		out.writeShort(health);
		for (int i = 0; i < 4; i++)
			out.writeByte(box[i]);
		out.writeByte(actions.length);
		for (int[][] action : actions)
		{
			out.writeByte(action.length);
			for (int[] step : action)
			{
				out.writeShort(step[0]);
				out.writeByte(step[1]);
				out.writeByte(step[2]);
			}
		}
	}

	/** Definitions: 0 player, 1 enemy (type 0), 2 beast (type 3), 3 HUD marker, 4 beast's grab, 5 grab, 6 actor, 7 prop. */
	static byte[] definitions() throws IOException
	{
		int stand = frame(PLAYER, 12, 28, 0, 0), duck = frame(PLAYER, 12, 16, 0, 0), hang = frame(PLAYER, 10, 32, 0, 0);
		int fight = frame(PLAYER, 16, 28, 0, 0), dead = frame(PLAYER, 28, 8, 0, 0), ladder = frame(PLAYER, 14, 30, 0, 0);
		int step = frame(PLAYER, 12, 28, 4, 0), fightStep = frame(PLAYER, 16, 28, 4, 0);
		int up = frame(PLAYER, 10, 32, 0, -16), down = frame(PLAYER, 10, 32, 0, 16);
		int ladderUp = frame(PLAYER, 14, 30, 0, -16), ladderDown = frame(PLAYER, 14, 30, 0, 16);
		int duckBack = frame(PLAYER, 12, 16, -8, 0), duckForward = frame(PLAYER, 12, 16, 8, 0), duckUp = frame(PLAYER, 12, 16, 0, -16);
		int[][][] player = {
			act(st(stand, 1)),                                        // 0 idle
			act(st(frame(PLAYER, 6, 28, 0, 0), 2)),                   // 1 turn
			act(st(stand, 2)),                                        // 2 turned
			repeat(4, step, 1),                                       // 3 walk a tile
			repeat(4, frame(PLAYER, 14, 28, 4, 0), 1),                // 4 walk, other foot
			act(st(hang, 2)),                                         // 5 reach a ledge two rows up
			act(st(duck, 2), st(stand, 1)),                           // 6 stand up
			act(st(up, 2), st(duckUp, 2), st(duckForward, 2), st(frame(PLAYER, 12, 28, 8, 0), 2)), // 7 climb onto the ledge
			act(st(duckBack, 2), st(duckBack, 2), st(down, 2), st(down, 2)), // 8 lower over the edge behind
			act(st(duck, 2), st(up, 1), st(up, 1)),                   // 9 high jump, two rows up
			act(st(duck, 2)),                                         // 10 duck
			act(st(stand, 2)),                                        // 11 rise
			act(st(stand, 1)),                                        // 12
			path(PLAYER, 12, 24, 8, -8, -8, -4, -4, 4, 4, 8, 8),      // 13 jump four tiles
			path(PLAYER, 12, 24, 8, -4, -4, -4, -4, -4, -4, -4, -4),  // 14 leap four tiles into a drop
			act(st(fight, 3), st(stand, 1)),                          // 15 strike
			path(PLAYER, 12, 24, 8, -8, -8, -8, -4, 0, 0, 4, 8, 8, 8), // 16 jump five tiles
			act(st(duckBack, 2), st(frame(PLAYER, 12, 16, -8, 16), 2), st(frame(PLAYER, 12, 28, 0, 16), 2)), // 17 climb down a step behind
			act(st(frame(PLAYER, 12, 16, 0, 16), 1), st(frame(PLAYER, 12, 16, 0, 16), 1), st(stand, 1)), // 18 land two rows down
			act(st(hang, 2)),                                         // 19 hang
			act(st(dead, 12)),                                        // 20 die
			act(st(fight, 2), st(stand, 2)),                          // 21 throw
			repeat(4, fightStep, 1),                                  // 22 step while fighting
			act(st(stand, 1)),                                        // 23
			act(st(stand, 1)),                                        // 24
			act(st(stand, 1)),                                        // 25
			act(st(duck, 2)),                                         // 26 block
			act(st(duck, 2)),                                         // 27 block next to an enemy
			act(st(ladderUp, 2), st(ladderUp, 2)),                    // 28 ladder up
			act(st(ladderDown, 2), st(ladderDown, 2)),                // 29 ladder down
			act(st(fight, 1)),                                        // 30 fighting stance
			act(st(ladderUp, 2)),                                     // 31 onto the ladder
			act(st(frame(PLAYER, 12, 28, 0, 16), 2)),                 // 32 off the ladder
			act(st(ladderUp, 2), st(duckUp, 2), st(duckUp, 2), st(frame(PLAYER, 12, 28, 16, 0), 2)), // 33 off the ladder top
			act(st(ladderDown, 2)),                                   // 34 from hanging onto the ladder
			act(st(stand, 1)),                                        // 35
			repeat(4, fightStep, 1),                                  // 36
			act(st(fight, 1)) };                                      // 37

		int[][][] enemy = foe(ENEMY, 12, 28);
		int[][][] beast = foe(BEAST, 24, 20);
		int[][][] marker = { act(st(frame(MARKER, 6, 6, 0, 0), 1)), act(st(frame(MARKER, 8, 8, 0, 0), 1)) };
		int[][][] grab = { act(st(frame(GRAB, 20, 28, 2, 0), 2), st(frame(GRAB, 20, 28, -2, 0), 2)), act(st(frame(GRAB, 24, 12, 0, 0), 6)) };
		int actor = frame(ACTOR, 14, 24, 0, 0);
		int[][][] actorActions = { act(st(actor, 1)), act(st(frame(ACTOR, 14, 30, 0, 0), 4), st(actor, 4)), repeat(4, frame(ACTOR, 14, 24, 4, 0), 2) };

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(8);
		definition(out, 0, 1, new int[] { -6, -28, 6, 0 }, player);
		definition(out, 0, 20, new int[] { -6, -28, 6, 0 }, enemy);
		definition(out, 3, 30, new int[] { -12, -20, 12, 0 }, beast);
		definition(out, 0, 1, new int[4], marker);
		definition(out, 0, 1, new int[4], grab);
		definition(out, 0, 1, new int[4], grab);
		definition(out, 0, 1, new int[] { -7, -24, 7, 0 }, actorActions);
		definition(out, 0, 1, new int[] { -7, -24, 7, 0 }, new int[][][] { act(st(frame(ACTOR, 10, 10, 0, 0), 1)) });
		return bytes.toByteArray();
	}

	/** Enemy actions: 0 idle, 1 attack, 2 walk a tile, 3 step back, 4 die, 5, 6 leap two tiles, 7, 8, 9 leap three tiles. */
	static int[][][] foe(int img, int w, int h)
	{
		int stand = frame(img, w, h, 0, 0), attack = frame(img, w + 6, h, 0, 0);
		return new int[][][] {
			act(st(stand, 1)),
			act(st(attack, 2), hurt(attack, 1), st(stand, 2)),
			repeat(4, frame(img, w, h, 4, 0), 1),
			repeat(4, frame(img, w, h, -4, 0), 1),
			act(st(frame(img, h, 8, 0, 0), 12)),
			act(st(stand, 1)),
			repeat(4, frame(img, w, h - 4, 8, 0), 1),
			act(st(stand, 1)),
			act(st(stand, 1)),
			repeat(6, frame(img, w, h - 4, 8, 0), 1) };
	}

	// ---------------------------------------------------------------- /l

	static void writeMain() throws IOException
	{
		byte[] defs = definitions();
		DataOutputStream out = open("l");
		out.writeShort(2);
		out.write(new byte[] { 0, 1 });           // level files /l0, /l1
		out.writeByte(12);                        // player health, << 8
		out.writeByte(5);                         // damage of a throw
		out.writeByte(50);                        // struggle: speed-up point, percent
		out.writeByte(50);                        // struggle: faster decay, percent
		out.writeByte(2);                         // health regained a tick
		out.writeByte(8);                         // damage of a strike while fighting
		out.writeByte(6);                         // throw range, tiles (enemies keep 4 to 6 away)
		out.write(new byte[] { 5, 5, 5, 4, 4, 4 });       // sight reach by enemy type
		out.write(new byte[] { 3, 3, 3, 3, 3, 3 });       // reach while alert
		out.write(new byte[] { 12, 12, 12, 12, 12, 12 }); // ticks before an alert enemy engages
		out.write(new byte[] { 30, 30, 30, 20, 20, 20 }); // rest between attacks
		out.write(new byte[] { 1, 1, 1, 1, 1, 1 });       // attacks in a burst
		out.write(new byte[] { 20, 3, 120, 20, 3, 120, 20, 3, 120, 20, 3, 120 }); // struggle: end, per press, ms a point
		out.writeByte(3);                         // HUD marker definition
		out.writeShort(8);
		out.write(new byte[] { 2, 0, -2, 0, 0, 2, 0, -2 }); // shake offsets
		out.writeByte(5);                         // grab picture definition
		out.writeByte(4);                         // beast's grab picture definition
		out.writeShort(0);
		out.writeShort(2);                        // units: definition, state, speed
		out.write(new byte[] { 1, 0, 1 });
		out.writeShort(0);
		out.write(new byte[] { 2, 0, 1 });
		out.writeShort(0);
		out.writeByte(16);                        // pictures
		out.writeByte(frames.size());
		picture(out, 120, 28, 0xF08020);          // 0 title
		picture(out, 8, 8, 0xFFFFFF);             // 1 menu arrows
		group(out, 16, 16, 0x8A5A2B);             // 2 tiles (each level loads its own)
		group(out, 12, 8, 0xC0C0C0);              // 3 pause key sign
		group(out, 8, 20, 0x60C060);              // 4 popup ends and message arrows, 1 x 5
		group(out, 60, 7, 0x30C030);              // 5 health bar
		group(out, 20, 8, 0xE04040);              // 6 enemy bars, 1 x 2
		group(out, 40, 40, 0x202840);             // 7 menu background sign
		group(out, 24, 10, 0xFFFFFF);             // 8 soft key signs, 2 x 1
		group(out, 48, 16, 0xE0A040);             // 9 message portraits, 3 x 1
		group(out, 32, 32, 0x3060FF);             // 10 player
		group(out, 32, 32, 0xE02020);             // 11 enemy
		group(out, 32, 32, 0xA020C0);             // 12 beast
		group(out, 8, 8, 0xFFFF00);               // 13 markers
		group(out, 24, 28, 0xFF8000);             // 14 grab pictures
		group(out, 16, 32, 0x20A040);             // 15 actors and props
		out.writeByte(0);
		out.writeShort(2);                        // sounds: tones (note, ms, volume) and the indices they serve
		tone(out, 72, 150, 60, 0);
		tone(out, 84, 60, 60, 5);
		out.close();

		out = open("fr");
		for (short[] f : frames)
			for (short v : f)
				out.writeShort(v);
		out.close();
		out = open("spr");
		out.write(defs);
		out.close();
	}

	static void tone(DataOutputStream out, int note, int ms, int volume, int index) throws IOException
	{
		out.writeByte(5);
		out.writeByte(note);
		out.writeShort(ms);
		out.writeByte(volume);
		out.writeShort(1);
		out.writeByte(index);
		out.writeShort(0);
	}

	// ---------------------------------------------------------------- levels

	static final int FLOOR = 18;

	/** Actor record (Sprite.load). */
	static void actor(DataOutputStream out, int def, int x, int y, int facing, boolean shown, int action, int script) throws IOException
	{
		out.writeShort(def);
		out.writeShort(x);
		out.writeShort(y);
		out.writeByte(facing);
		out.writeByte(shown ? 1 : 0);
		out.writeByte(action);
		out.writeByte(script);
	}

	static void enemy(DataOutputStream out, int unit, int x, int y, int facing, byte[] script) throws IOException
	{
		out.writeByte(unit);
		out.writeByte(x);
		out.writeByte(y);
		out.writeShort(script.length);
		out.write(script);
		out.writeShort(1);
		out.writeByte(1);
		out.writeByte(facing == 1 ? 1 : 0);
	}

	static void track(DataOutputStream out, int... words) throws IOException
	{
		out.writeShort(words.length * 2);
		for (int w : words)
			out.writeShort(w);
	}

	static int px(int tile)
	{
		return tile * 16 + 8;
	}

	static void writeLevel(int n, int welcome) throws IOException
	{
		DataOutputStream out = open("l" + n);
		out.writeByte(0);                         // map /b0
		out.writeByte(0);                         // tile picture variant
		out.writeByte(0);                         // the layer actors stand on
		out.writeShort(1);
		out.writeByte(0);                         // start track
		out.writeByte(0);

		out.writeShort(2);                        // enemies: unit, tile, script, facing
		// patrol: face right, walk 2, wait, face left, walk 2, wait, again
		enemy(out, 0, 20, FLOOR, 3, new byte[] { 2, 3, 2, 4, 10, 1, 3, 2, 4, 10, 7 });
		enemy(out, 1, 40, 12, 3, new byte[0]);

		out.writeShort(2);                        // static actors
		actor(out, 6, px(26), 12 * 16, 3, true, 0, 0);
		actor(out, 6, px(48), 16 * 16, 3, false, 0, 0);
		out.writeShort(0);
		actor(out, 0, px(2), FLOOR * 16, 1, true, 0, 0); // player

		out.writeShort(1);                        // scripts: wave, walk three tiles, move onto the bridge's far side
		byte[] script = { 5, 1, 4, 8, 2, 3, 3, 4, 8, 8, 54, 16, 1 };
		out.writeShort(script.length);
		out.write(script);
		out.writeShort(0);

		out.writeShort(1);                        // props
		actor(out, 7, px(6), FLOOR * 16, 1, true, 0, 0);
		out.writeShort(0);                        // decor

		out.writeShort(5);                        // tracks: repeat count, value, then command, wait, arguments...
		track(out, 1, 0, 84, 0, 0, welcome, 0, 0);                          // 0 start message
		track(out, 1, 0, 84, 0, 0, 1, 0, 1);                                // 1 long message
		track(out, 1, 0, 81, 0, px(25), 12 * 16, 84, 0, 0, 2, 0, 2);        // 2 checkpoint
		track(out, 1, 0, 2, 0, 0, 12, px(52), 16 * 16 - 40, 6,              // 3 camera to the gap,
			42, 6, 2, 1, 19, 4, 2, 1, 1, 44, 6, 51, 16, 3, 44, 10, 52, 16, 3, // show the actor, start its script, bridge the gap
			1, 0, 5, 3, 0);                                                 // camera back on the player
		track(out, 1, 0, 48, 0);                                            // 4 level end
		out.close();
	}

	/** Map object word (TileMap.updateObjects): tile x, y, track, repeatable; offsets: width, height. */
	static void object(DataOutputStream out, int x, int y, int track, int w, int h) throws IOException
	{
		out.writeInt(x | y << 9 | track << 18);
		out.writeByte(w << 4 | h);
	}

	static void writeMap() throws IOException
	{
		DataOutputStream out = open("b0");
		out.writeByte(1);                         // layers
		out.writeByte(0);                         // type: tile picture /bg0
		out.writeByte(0);
		out.writeByte(0);
		char[][] map = buildMap();
		out.writeShort(map[0].length);
		out.writeShort(map.length);
		out.writeByte(0);                         // drawn straight, not buffered
		out.writeByte(10);                        // scroll with the camera, tenths
		out.writeByte(10);
		out.writeShort(0);
		out.writeShort(0);
		for (char[] row : map)
			for (int x = 0; x < row.length; x++)
				out.writeByte(TILE_CHARS.indexOf(row[x]) + 1);
		out.writeByte(TILE_CHARS.length() - 2);   // tiles 3.. shown from picture cell tile - 1
		out.writeByte(TILE_CHARS.length() - 3);
		for (int t = 3; t <= TILE_CHARS.length(); t++)
		{
			out.writeShort(t);
			out.writeByte(t);
		}
		out.writeByte(0);                         // flags: 1 solid, 2 harmful, 16 ladder (ladders are solid too)
		out.writeShort(4);
		out.write(new byte[] { 3, 1, 4, 3, 5, 17, 6, 1 });
		out.writeShort(0);
		out.writeByte(0);
		out.writeShort(4);                        // objects starting tracks
		object(out, 5, FLOOR - 2, 1, 1, 2);
		object(out, 25, 10, 2, 1, 2);
		object(out, 46, 14, 3, 1, 2);
		object(out, 58, 14, 4, 1, 2);
		out.close();
	}
}

/** Build-time tool: renders DejaVu Sans into a PNG and writes the font file read by FontRenderer.readFontData. */
class FontWriter
{
	private static final String PUNCT = "0123456789.,:;!?'\"-+()/%&*#@_=<>[]";
	private static final float SIZE = 10f;
	private static final int PAGE_W = 256;

	static void writeFont(DataOutputStream out, boolean cyrillic) throws IOException
	{
		String extra = cyrillic ? PUNCT + "ABCDEFGHIJKLMNOPQRSTUVWXYZ" : PUNCT;
		String latin = range('A', 26) + range('a', 26), russian = range(1040, 64);
		String all = (cyrillic ? russian : latin) + extra; // glyphs in metrics order, without the 10 accents
		int n = all.length();

		Font font = loadFont();
		BufferedImage scratch = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		FontMetrics fm = setup(scratch.createGraphics(), font).getFontMetrics();

		// cell = advance minus the 1 px letterSpacing the reader adds back, widened so no ink is clipped
		int[] left = new int[n], right = new int[n];
		for (int k = 0; k < n; k++)
		{
			int[] ink = ink(scratch, font, all.charAt(k));
			left[k] = Math.min(0, ink[0]);
			right[k] = Math.max(fm.charWidth(all.charAt(k)) - 1, ink[1] + 1);
		}
		// one vertical frame for both languages (Latin, Cyrillic, extras), so line height never changes
		int top = 99, bottom = -99;
		for (char c : (latin + russian + PUNCT).toCharArray())
		{
			int[] ink = ink(scratch, font, c);
			top = Math.min(top, ink[2]);
			bottom = Math.max(bottom, ink[3]);
		}
		int h = bottom - top + 5; // full ink height plus four empty rows: menus draw soft key labels 4 px below the screen

		// pack the glyphs in rows into a picture at most 256 wide
		int[] cx = new int[n + 1], cy = new int[n + 1];
		int x = 0, y = 0;
		for (int k = 0; k <= n; k++)
		{
			int w = (k < n) ? right[k] - left[k] : 1; // k == n: the shared 1x1 transparent accent cell
			if (x + w > PAGE_W) { x = 0; y += h; }
			cx[k] = x; cy[k] = y;
			x += w;
		}
		if (y + h > 256) throw new IOException("font picture too tall");
		BufferedImage page = new BufferedImage(PAGE_W, y + h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = setup(page.createGraphics(), font);
		g.setColor(Color.WHITE);
		for (int k = 0; k < n; k++)
		{
			g.setClip(cx[k], cy[k], right[k] - left[k], h);
			g.drawString(String.valueOf(all.charAt(k)), cx[k] - left[k], cy[k] - top);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(page, "png", png);
		if (png.size() > 32767) throw new IOException("font picture too big: " + png.size());

		out.writeShort(2);                   // fontCount: fonts 0 and 1 share everything
		out.writeShort(2);                   // picture span
		out.writeByte(1);                    // variant count
		out.writeShort(png.size());
		png.writeTo(out);
		out.writeUTF("");                    // fromChars
		out.writeUTF("");                    // toChars
		out.writeShort(0);                   // mapAccents length
		out.writeShort(0);                   // unused
		out.writeShort(0);                   // unused
		out.writeUTF(extra);                 // glyphChars of font 0 (copied to font 1)
		out.writeShort(4);                   // field count
		out.writeByte(1);                    // glyph metrics
		out.writeShort((n + 10) * 5);
		for (int k = 0; k < n + 10; k++)
		{
			int c = Math.min(k, n);
			out.writeByte(cx[c]);
			out.writeByte(cy[c]);
			out.writeByte(k < n ? right[k] - left[k] : 1);
			out.writeByte(k < n ? h : 1);
			out.writeByte(0);                // yOffset
		}
		out.writeByte(2); out.writeByte(1);  // letterSpacing
		out.writeByte(3); out.writeByte(1);  // baseline = height of the last (accent) glyph
		out.writeByte(8); out.writeByte(Math.max(3, fm.charWidth(' ') - 1)); // space width
	}

	private static String range(int first, int count)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) sb.append((char) (first + i));
		return sb.toString();
	}

	private static Font loadFont()
	{
		try
		{
			return Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")).deriveFont(SIZE);
		}
		catch (Exception ex)
		{
			return new Font("DejaVu Sans", Font.PLAIN, (int) SIZE);
		}
	}

	private static Graphics2D setup(Graphics2D g, Font font)
	{
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		g.setFont(font);
		g.setColor(Color.WHITE);
		return g;
	}

	/** Ink bounds {x0, x1, y0, y1} of c relative to its pen origin (x1, y1 inclusive). */
	private static int[] ink(BufferedImage scratch, Font font, char c)
	{
		Graphics2D g = setup(scratch.createGraphics(), font);
		g.setComposite(java.awt.AlphaComposite.Clear);
		g.fillRect(0, 0, 64, 64);
		g.setComposite(java.awt.AlphaComposite.SrcOver);
		g.drawString(String.valueOf(c), 16, 40);
		g.dispose();
		int[] r = { 99, -99, 99, -99 };
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				if ((scratch.getRGB(x, y) >>> 24) != 0)
				{
					r[0] = Math.min(r[0], x - 16); r[1] = Math.max(r[1], x - 16);
					r[2] = Math.min(r[2], y - 40); r[3] = Math.max(r[3], y - 40);
				}
		return r;
	}
}
