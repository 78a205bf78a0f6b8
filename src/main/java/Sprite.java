import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** An actor (player, enemy, static actor, prop, decor, HUD marker, grab picture) and its animations. */
public final class Sprite
{
	/** Shorts a frame takes in the frame table. */
	private static final int FRAME_SIZE = 9;

	/** javax.microedition.lcdui.game.Sprite.TRANS_MIRROR */
	private static final int TRANS_MIRROR = 2;

	/**
	 * Frame table (/fr), FRAME_SIZE shorts a frame: picture index in GMIDlet.images, x, y, width, height of
	 * the region, its x, y offset from the actor's feet (facing right), and the x, y move the frame applies.
	 */
	private static short[] frames;

	/** Definitions by index (/spr). */
	public static Sprite[] sprites;

	public int index;
	public int type;
	public int state;
	public int speed;
	public int baseSpeed;
	public int health;
	public int maxHealth;

	/** Home position in pixels (decor: offset from the player). */
	public int x;
	public int y;

	/** World position of the feet, on the top of the floor tile. */
	public int posX;
	public int posY;
	public int tileX;
	public int tileY;
	public int nextTile;
	public int homeTileX;

	/** 1 right, 3 left. */
	public int facing = 1;
	public int defaultFacing = 1;
	public boolean mirrored;
	public boolean active;

	/** Running action, -1 when none runs. */
	public int animId = -1;

	/** Action last set, kept after it ends. */
	public int actionType = -1;
	public int timer;
	public int startIndex = -1;
	public int scriptIndex;
	public int scriptPos;
	public int repeatCount;
	public int repeatAction;
	public int waitTicks;
	public Object effect;
	public boolean hasTriggers;

	/** Bottom of the box in world pixels. */
	public int bottom;

	/** Each action: the frame of each step, its ticks, and whether it hurts what it touches. */
	private short[][] actionFrames;
	private byte[][] actionTicks;
	private boolean[][] actionHurts;

	/** Box from the feet, facing right. */
	private int boxLeft;
	private int boxTop;
	private int boxRight;
	private int boxBottom;

	private boolean startActive = true;
	private int startScript;
	private int frame = -1;
	private int step;
	private int ticksLeft;
	private boolean savedActive;
	private int savedHealth;

	public Sprite()
	{
	}

	/** An actor of definition def. */
	public Sprite(int def)
	{
		// The definition at sprites[def] must already be read. The action tables are shared with
		// it, not copied, so a change to one actor's tables shows in every actor of that
		// definition.
		define(def);
		active = true;
	}

	public static final void allocateFrames(int count)
	{
		// One level of FRAME_SIZE shorts per frame; loadFrames reads exactly this many shorts, so
		// this must run first.
		frames = new short[count * FRAME_SIZE];
	}

	public static final void loadFrames(DataInputStream ds) throws IOException
	{
		for (int i = 0; i < frames.length; i++)
		{
			frames[i] = ds.readShort();
		}
	}

	public static final void allocateSprites(int count)
	{
		sprites = new Sprite[count];
	}

	/** Draws each active actor of a group; layer names the group's place in the scene. */
	public static final void drawGroup(Sprite[] group, int ox, int oy, int layer)
	{
		for (int i = 0; i < group.length; i++)
		{
			if (group[i] != null && group[i].active)
			{
				group[i].draw(ox, oy);
			}
		}
	}

	/**
	 * Definition (/spr): byte type, short health, bytes box left, top, right, bottom from the feet,
	 * byte action count; each action: byte step count, then per step short frame, byte ticks, byte hurts (0/1).
	 */
	public final void read(DataInputStream ds) throws IOException
	{
		type = ds.readByte();
		// A fresh definition starts at full health.
		health = maxHealth = ds.readShort();
		boxLeft = ds.readByte();
		boxTop = ds.readByte();
		boxRight = ds.readByte();
		boxBottom = ds.readByte();
		// Counts are signed bytes, so actions and steps each range from 0 to 127.
		int count = ds.readByte();
		actionFrames = new short[count][];
		actionTicks = new byte[count][];
		actionHurts = new boolean[count][];
		for (int a = 0; a < count; a++)
		{
			int steps = ds.readByte();
			actionFrames[a] = new short[steps];
			actionTicks[a] = new byte[steps];
			actionHurts[a] = new boolean[steps];
			for (int s = 0; s < steps; s++)
			{
				actionFrames[a][s] = ds.readShort();
				actionTicks[a][s] = ds.readByte();
				actionHurts[a][s] = ds.readByte() != 0;
			}
		}
	}

	/**
	 * Actor record of a level file: short definition, short x, short y (home in pixels), byte facing,
	 * byte shown (0/1), byte first action (-1: none), byte script (0: none, else its index + 1).
	 */
	public final void load(DataInputStream ds) throws IOException
	{
		// define comes first because it resets health and the box; the fields after it are the
		// actor's own.
		define(ds.readShort());
		x = ds.readShort();
		y = ds.readShort();
		defaultFacing = ds.readByte();
		startActive = ds.readByte() != 0;
		startIndex = ds.readByte();
		startScript = ds.readByte();
	}

	private void define(int def)
	{
		Sprite d = sprites[def];
		index = def;
		type = d.type;
		health = maxHealth = d.maxHealth;
		boxLeft = d.boxLeft;
		boxTop = d.boxTop;
		boxRight = d.boxRight;
		boxBottom = d.boxBottom;
		actionFrames = d.actionFrames;
		actionTicks = d.actionTicks;
		actionHurts = d.actionHurts;
	}

	/** Stops the running action and script. */
	public final void reset()
	{
		animId = -1;
		actionType = -1;
		scriptPos = 0;
		waitTicks = 0;
		repeatCount = 0;
	}

	/** The player fires the map's objects. */
	public final void setup()
	{
		hasTriggers = true;
	}

	public final void setFrame(int f)
	{
		frame = f;
	}

	/** Back as the level starts it: home, facing, shown or hidden, health, first action and script. */
	public final void reinit()
	{
		posX = x;
		posY = y;
		facing = defaultFacing;
		active = startActive;
		health = maxHealth;
		scriptIndex = startScript;
		scriptPos = 0;
		animId = -1;
		// A start index of -1 leaves no action running.
		if (startIndex >= 0)
		{
			setAction(startIndex, false);
		}
		// Runs after the position is set so the tile and bottom match the home.
		place();
	}

	public final void release()
	{
		active = false;
	}

	/** Puts the actor on tile (tx, ty), feet on the top of it, and makes that its home. */
	public final void setPosition(int tx, int ty)
	{
		homeTileX = tx;
		// Home and current position are set together, so a later reinit brings the actor back
		// here.
		x = posX = TileMap.tileCenter(tx);
		y = posY = TileMap.tileOrigin(ty);
		place();
	}

	public final void setAction(int id, boolean flag)
	{
		animId = id;
		actionType = id;
		// Step -1 with no ticks left makes the next advanceFrame show step 0 at once.
		step = -1;
		ticksLeft = 0;
	}

	/**
	 * Steps the running action: when a step's ticks are over, shows the next frame and applies its move
	 * (mirrored when facing left). Returns true once the action has ended; action 0 (idle) loops and
	 * counts as ended at each round.
	 */
	public final boolean advanceFrame()
	{
		// With no action running, every call reports ended.
		boolean ended = animId < 0;
		if (!ended && --ticksLeft <= 0)
		{
			// Past the last step, action 0 wraps to step 0 and keeps going. Any other action stops
			// and keeps showing its last frame.
			if (++step == actionFrames[animId].length)
			{
				ended = true;
				step = 0;
				if (animId != 0)
				{
					animId = -1;
				}
			}
			if (animId >= 0)
			{
				frame = actionFrames[animId][step];
				// A step of 0 ticks lasts one call, the same as 1, since the countdown test is <=
				// 0.
				ticksLeft = actionTicks[animId][step];
				int f = frame * FRAME_SIZE;
				// The x move turns round when facing left. A move of 4 takes posX from 100 to 104
				// facing right, and to 96 facing left.
				posX += facing == 3 ? -frames[f + 7] : frames[f + 7];
				posY += frames[f + 8];
			}
		}
		// Runs even on calls where nothing steps, so a position set directly (as the tests do)
		// updates the tile and bottom.
		place();
		return ended;
	}

	/** Keeps the tile and the box bottom in step with the position. */
	private void place()
	{
		// Arithmetic shift, so negative positions round down to tile -1, not 0.
		tileX = posX >> TileMap.tileShift;
		tileY = posY >> TileMap.tileShift;
		bottom = posY + boxBottom;
	}

	/** True on the steps of an action that hurt. */
	public final boolean isReady()
	{
		// step stays -1 between setAction and the next advanceFrame, and no step hurts then.
		return animId >= 0 && step >= 0 && actionHurts[animId][step];
	}

	public final int getLeft()
	{
		// Facing left mirrors the box about posX. With boxLeft -6, boxRight 10 and posX 100, the
		// box spans 94..110 facing right and 90..106 facing left.
		return posX + (facing == 3 ? -boxRight : boxLeft);
	}

	public final int getRight()
	{
		return posX + (facing == 3 ? -boxLeft : boxRight);
	}

	public final int getTop()
	{
		return posY + boxTop;
	}

	/** Box overlap. */
	public final boolean touches(Sprite other)
	{
		// Strict comparisons, so boxes whose edges only meet do not touch. The bottoms are the
		// fields place last set.
		return getLeft() < other.getRight() && other.getLeft() < getRight()
				&& getTop() < other.bottom && other.getTop() < bottom;
	}

	/** Keeps what a checkpoint brings back. */
	public final void snapshot()
	{
		// Only shown state and health come back at a checkpoint; the position does not.
		savedActive = active;
		savedHealth = health;
	}

	public final void restore()
	{
		active = savedActive;
		health = savedHealth;
	}

	/** Draws the current frame at the actor's position plus (ox, oy). */
	public final void draw(int ox, int oy)
	{
		// frame is -1 until a frame is set or an action steps, and nothing is drawn then.
		if (frame < 0)
		{
			return;
		}
		int f = frame * FRAME_SIZE;
		int w = frames[f + 3];
		// Facing left and the mirrored flag each flip the picture, so both together draw it
		// unflipped.
		boolean flip = (facing == 3) != mirrored;
		// Flipped, the region is placed so it mirrors about posX. An offset of -4 and width 16
		// span -4..12 unflipped, and -12..4 flipped.
		int dx = flip ? -frames[f + 5] - w : frames[f + 5];
		GMIDlet.graphics.drawRegion(GMIDlet.images[frames[f]], frames[f + 1], frames[f + 2], w, frames[f + 4],
				flip ? TRANS_MIRROR : 0, posX + ox + dx, posY + oy + frames[f + 6], Graphics.TOP | Graphics.LEFT);
	}
}
