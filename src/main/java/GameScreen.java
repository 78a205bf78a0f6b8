/*
 * Runs one level of a side-scrolling game on MIDP graphics. loadLevel reads the level file, tile
 * layers and sprites from resources. Each call to update then does one frame: it consumes the
 * latched input bits, runs the script tracks, updates the enemies, the player and the camera,
 * repaints, and paces the frame to about 70 ms. update returns true once advanceScene has marked
 * the level done. The key callbacks fill the inputMask and inputMaskPrev bit sets, and render
 * draws what update left behind. Short-array tracks (runTrack) and byte scripts (runScript) drive
 * camera moves, messages, forced walking and actor behaviour through shared fields such as
 * trackId, exitMode and inputLocked.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

	/**
	 * Sound id passed to SoundPlayer.play when the level's opening transition ends.
	 */
	private int levelMusic = 0;
	/**
	 * Frames left before the level resets to the last checkpoint after a death or a fall off the
	 * map; update treats any value other than zero as "no control".
	 */
	public int exitCountdown;
	/**
	 * Set during a frame when any enemy is in state 4; update then routes the player through
	 * stepPlayer instead of updatePlayer.
	 */
	private boolean attackPending;
	private boolean enemyAdjacent;
	private boolean facingEnemy;
	/**
	 * Index of the enemy found adjacent to the player this frame, or -1; cleared at the start of
	 * each frame's enemy pass.
	 */
	private int targetIndex;
	/**
	 * When 1, the player's chosen actions and actionAnim use the first of two animation sets, and
	 * a fire press without an adjacent enemy triggers attackNearest.
	 */
	private int difficulty = 1;

	public static int attackDamage;
	public static int rangedDamage;
	public static int pickRange;

	/**
	 * Per-enemy-type tile reach used by setReach in mode 0; indexed by Sprite.type, so types must
	 * stay below 6.
	 */
	public static byte[] noticeReach = new byte[6];
	/**
	 * Per-type reach used by setReach in mode 1; reaching the player with this range moves an
	 * enemy straight to state 4.
	 */
	public static byte[] attackReach = new byte[6];
	/**
	 * Per-type frame count an enemy stays in state 1 before it engages; render also uses it as the
	 * maximum of the cooldown bar.
	 */
	public static byte[] cooldownTicks = new byte[6];
	/**
	 * Per-type base for the pause between attack bursts in updateEnemy's state 4; a random term
	 * from -7 to 7 is added to it.
	 */
	public static byte[] alertDelay = new byte[6];
	public static byte[] rearmDelay = new byte[6];
	/**
	 * Three bytes per enemy type, read by startAction: the progress needed to win, the amount one
	 * fire press adds, and the milliseconds per drained point.
	 */
	public static byte[] actionTable = new byte[12];

	/**
	 * Percentage of actionEnd above which draining switches from durationTicks to durationScale
	 * milliseconds per point.
	 */
	public static int stepLimitPercent;
	public static int durationScalePercent;

	private boolean dodging;

	/**
	 * Added to player.health on each frame in which the player is alive, not dodging and not
	 * engaged; health is in 1/256 units.
	 */
	public static int healthRegen;

	/**
	 * Two marker sprites that layoutPanel places above an actor; slot 0 marks enemies in states 1
	 * to 3, slot 1 marks state 4.
	 */
	private Sprite[] panelSlots = new Sprite[2];
	private Sprite targetActor;
	private int markerSlot;
	private int markerOffset;
	/**
	 * 0 is normal play; 2 and 3 are a timed press contest run by startAction and endAction; 1
	 * plays the closing animation of a won state-2 contest until it finishes.
	 */
	private int state;

	private Sprite currentAction;
	private Sprite attackAction;
	private Sprite moveAction;

	/**
	 * Contest meter: starts at half of actionEnd, rises by pressStep for each fire press and
	 * drains over time; reaching actionEnd wins, falling to 0 loses.
	 */
	private int actionProgress;
	private int actionEnd;
	private int stepLimit;
	private int pressStep;
	private int durationTicks;
	private int durationScale;
	private Sprite activeActor;
	private int actionTimer;

	public static Graphics graphics;

	private GameCanvas canvas;

	private boolean paused;
	private boolean inputLocked;

	/**
	 * Incremented once per update; it timestamps checkpoints and actor visits and gates the
	 * transition at startup.
	 */
	public static int frameCount;
	public static int topOffset;
	public static int viewWidth;
	public static int viewHeight;
	public static int halfViewWidth;
	public static int halfViewHeight;
	/**
	 * Vertical distance the camera centre sits above the player, so the player is drawn below the
	 * middle of the view.
	 */
	public static int cameraOffsetY;

	public static GameScreen instance;

	private long lastFrameMillis;
	private int frameDelta;

	/**
	 * Bits of keys currently held; onKeyReleased clears them.
	 */
	public int inputMask;
	/**
	 * Bits of keys pressed since the previous frame. onKeyReleased leaves it alone, so a press
	 * shorter than one frame is still seen once by update.
	 */
	public int inputMaskPrev;
	private int keyMask;

	public boolean transitionDone;
	private boolean done = false;

	/**
	 * Indexed by keypad digit in keyToMask; a true entry makes that key map to 0.
	 */
	private boolean[] keyDisabled = new boolean[9];

	public static Random random = new Random();

	/**
	 * One short array per track. Slot 0 is the read position (0 when stopped), slot 1 the wait
	 * counter, slot 2 the repeat count, slots 3 and 4 the variant and priority. Slots 5 and 6 are
	 * the first two data words, and commands start at 7.
	 */
	public static short[][] trackScripts;

	private boolean autoCloseMessage = false;
	public boolean loop;
	/**
	 * A track whose index equals trackId is skipped by runTrack; commands 46, 70, 76 and 78 set it
	 * to pause the issuing track until the awaited key, exit or pending action completes.
	 */
	public int trackId = -1;

	private static int startTrack = -1;
	private static int bossTrack = -1;
	private static int endTrack = -1;
	private static int backgroundId = -1;
	private static int backgroundStyle = -1;
	private static int defaultSpeed = 5;
	/**
	 * Pixels per frame the camera moves toward its target; doubled when the target is more than a
	 * third of the view away.
	 */
	private static int cameraSpeed;

	private boolean cameraFollow;
	private int targetCamX;
	private int targetCamY;
	private int camX;
	private int camY;
	private int minCamX;
	private int minCamY;
	private int maxCamX;
	private int maxCamY;
	private int layerCount;

	private TileMap[] layers;

	private Sprite[] staticActors;
	private int[] actorVisits;
	public Sprite[] props;
	private Sprite[] decor;
	private Sprite[] enemies;
	private byte[][] enemyScripts;
	/**
	 * Per-enemy countdown used in state 3 before the enemy switches to state 5.
	 */
	private int[] enemyTimers;
	private int[] enemyStates;
	private int[] enemyCounters;
	private int[] enemyCooldowns;
	/**
	 * Per-enemy signed counter in state 4. For types below 3, a positive value counts attack
	 * frames and a negative value counts rest frames; for other types it is a delay before the
	 * next attack animation.
	 */
	private int[] enemyAlert;
	/**
	 * Set by alertNeighbors; an enemy in state 0 with this flag notices the player even without
	 * its own reach check.
	 */
	private boolean[] enemyTargeted;

	public TileMap tileMap;

	private int mapIndex;

	private int exitX;
	private int exitY;
	private int exitMode;
	private int exitSide;
	/**
	 * Action forced onto the player by track command 78; updatePlayer uses it once, then resets it
	 * to -1 and releases the track.
	 */
	private int pendingAction;
	private int leftLimit;
	private int rightLimit;
	private boolean limitFollow;
	/**
	 * Key mask that a track waits for via command 46; -1 when nothing is awaited.
	 */
	private int awaitedKey = -1;

	/**
	 * Current height of the black bars at the top and bottom of the view; update moves it 2 pixels
	 * per frame toward barTarget.
	 */
	private int barHeight;
	private int barTarget;
	private boolean frozen;

	public static Sprite player;

	public static int currentLevel;
	public static int lastTick;
	public static int tickLimit;

	public static boolean noShadows;
	public static boolean noDecor;
	public static boolean godMode;
	public static boolean locked;

	private int shakeCount;
	/**
	 * Pairs of x and y jitter offsets; render walks them from the last pair down while shakeCount
	 * is above 0.
	 */
	public static byte[] shakeTable;

	public static int offsetX;
	public static int offsetY;

	private int cooldown;

	private boolean wasAttackPending;
	private boolean upPressed;
	private boolean downPressed;
	private boolean leftPressed;
	private boolean rightPressed;
	public boolean fireHeld;
	private boolean forwardPressed;
	private boolean backPressed;

	/**
	 * Number of hits absorbed while dodging; stepPlayer ends the dodge and deals 1 unit of damage
	 * once it passes 2.
	 */
	private int hitStreak;
	private boolean falling;
	private boolean fallingFromJump;
	private int fallTicks;
	private boolean jumpQueued;
	private boolean dropQueued;
	private boolean autoWalk;

	private int rangeMin;
	private int rangeMax;
	private boolean hangingAbove;

	private int savedTileX;

	private static int messageIcon;
	private static int messageMargin;
	private static int iconHeight;
	private static int lineHeight;
	private static int bannerFullHeight;
	private static int padding;

	private int scrollIndex;
	private String[] messageLines;
	private int bannerTextHeight = -1;
	private int bannerHeightNow;

	private int checkpointX;
	private int checkpointY;
	private int checkpointFrame;
	/**
	 * Copy of tileMap.objects taken at the checkpoint; it is allocated once, with the length of
	 * the objects array at the first checkpoint.
	 */
	private int[] entitySnapshot;

	public byte[][] scripts;

	public static int fadeMode;
	public static int fadeStep;

	/**
	 * Snaps the camera to the player with no easing and clamps it to the map bounds set in
	 * loadLevel; camY is offset upward by cameraOffsetY so the player sits below centre.
	 */
	private void resetCamera() {
		camX = targetCamX = player.posX;
		camY = targetCamY = player.posY - cameraOffsetY;
		if (camX < minCamX)
			camX = minCamX;
		else if (camX > maxCamX)
			camX = maxCamX;
		if (camY < minCamY)
			camY = minCamY;
		else if (camY > maxCamY)
			camY = maxCamY;
		cameraFollow = true;
	}

	public GameScreen(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public final void resetLevel() {
		// Stops every track by clearing its read position, wait counter and repeat count.
		for (int i = 0; i < trackScripts.length; i++) {
			short[] running = trackScripts[i];
			(running)[0] = 0;
			running[1] = 0;
			running[2] = 0;
		}

		paused = true;
		lastFrameMillis = System.currentTimeMillis();
		// padding is 0 only before the first call, so the banner metrics are computed once. For
		// example, lineHeight 12 and padding 4 give bannerFullHeight 12*3+4+8 = 44.
		if (padding == 0) {
			padding = GMIDlet.imageHeight(4) / 5;
			lineHeight = FontRenderer.getAdvance(1);
			bannerFullHeight = lineHeight * 3 + padding + 6 + 2;
			messageMargin = GMIDlet.imageWidth(9) / 3;
			iconHeight = GMIDlet.imageHeight(9);
		}

		cameraFollow = true;
		dodging = false;
		targetActor = null;

		// Returns every enemy to state 0 with cleared counters before the level restarts.
		for (int i = 0; i < enemies.length; i++) {
			resetActor(i);
		}

		for (int i = 0; i < trackScripts.length; i++) {
			trackScripts[i][0] = 0;
		}

		pendingAction = -1;
		exitMode = -1;

		rightLimit = -1;
		leftLimit = -1;
		limitFollow = false;

		frozen = false;
		fallingFromJump = false;
		falling = false;
	}

	/**
	 * Raises tickLimit to lastTick+1 only if it is not already above lastTick (demo mode caps it
	 * at 0), saves state, and sets done so the next update returns true.
	 */
	public final void advanceScene() {
		if (tickLimit <= lastTick) {
			tickLimit = lastTick + 1;
			if (GameCanvas.demoMode && tickLimit > 0) {
				tickLimit = 0;
			}
			canvas.persistState();
		}

		done = true;
	}

	/**
	 * Starts or resumes gameplay.
	 */
	public final void startPlay() {
		// Resetting lastFrameMillis keeps the paused time out of the next frameDelta, and clearing
		// both masks drops keys pressed during the pause; mode 1 starts a fade-in.
		lastFrameMillis = System.currentTimeMillis();
		inputMaskPrev = 0;
		inputMask = 0;
		paused = false;
		setMode(1);
	}

	public final void pauseGame() {
		inputMaskPrev = 0;
		inputMask = 0;
		paused = true;
		setMode(2);
	}

	/**
	 * Maps the key, lets a waiting track resume, then latches the press into both masks unless
	 * input is blocked.
	 */
	public final void onKeyPressed(int key) {
		keyMask = keyToMask(key);
		// A press matching the key a track waits for (command 46) releases that track; if the
		// awaited key is fire, the press is swallowed so it does not also attack.
		if (awaitedKey == keyMask) {
			if (keyMask == 0x80) {
				keyMask = 0;
			}

			trackId = -1;
			awaitedKey = -1;
		}

		// Input is dropped while paused, and while a script has locked input unless a message is
		// showing, so message paging still works during cutscenes.
		if (paused || inputLocked && messageLines == null) {
			keyMask = 0;
			return;
		}

		// During a press contest each fire press adds pressStep to the meter directly, independent
		// of update's frame rate.
		if (keyMask == 0x80
				&& (state == 3 || state == 2))
			actionProgress += pressStep;

		inputMask |= keyMask;
		inputMaskPrev |= keyMask;
	}

	public final void onKeyReleased(int key) {
		if (paused || inputLocked) {
			return;
		}

		int mask = keyToMask(key);
		// Only the held mask is cleared; inputMaskPrev keeps the press until update has read it.
		inputMask &= ~mask;
	}

	public final void render() {
		// camX and camY are the view centre, so the top-left world pixel is half a view to the
		// left and up.
		int left = camX - (viewWidth >> 1);
		int top = camY - (viewHeight >> 1);

		// The offsets are stored before shake is applied, so layoutPanel and drawBar draw without
		// jitter while sprites drawn with -left and -top do shake.
		offsetX = -left;
		offsetY = -top;

		graphics.translate((-graphics.getTranslateX()), (-graphics
				.getTranslateY())
				+ ((topOffset)));

		// Each frame uses the next lower pair of shakeTable, with x at index 2n and y at 2n+1.
		if (shakeCount > 0) {
			shakeCount--;
			left += shakeTable[(shakeCount) + (shakeCount)];
			top += shakeTable[((shakeCount + shakeCount) + 1)];
		}

		// During a press contest the background is blacked out and only the contest sprite and the
		// overlays are drawn.
		if (state != 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, viewWidth,
					viewHeight);
		} else {
			// Layers up to mapIndex are drawn back to front; originX and originY act as scroll
			// factors in tenths, so a value of 5 moves a layer at half the camera speed.
			for (int layer = 0; layer <= mapIndex; layer++) {
				int worldX = left * layers[layer].originX / 10
						- layers[layer].spacingX;
				int worldY = top * layers[layer].originY / 10
						- layers[layer].spacingY;
				layers[layer].draw(worldX, worldY);
			}
		}

		graphics.setClip(0, 0, viewWidth, viewHeight);

		if (state == 0 && !noShadows) {
			Sprite.drawGroup(props, -left, -top, 2);
		}

		// During a contest the contest sprite replaces the player, and its meter is drawn 45
		// pixels above it.
		Sprite mainSprite = (currentAction != null ? currentAction : player);
		mainSprite.draw(-left, -top);

		if (currentAction != null) {
			drawBar(currentAction.posX, currentAction.posY - 45,
					actionProgress, actionEnd, 0);
		}

		if (state == 0) {
			if (!noDecor) {
				Sprite.drawGroup(enemies, -left, -top, 3);
			}

			// Health bars for living enemies, 30 pixels above type 3 and 45 above others; an enemy
			// in state 1 also gets its cooldown bar 4 pixels higher.
			for (int i = 0; i < enemies.length; i++) {
				Sprite enemy;
				if ((enemy = enemies[i]).active && enemyStates[i] != 6) {
					int barOffset = enemy.type == 3 ? 30 : 45;

					drawBar(enemy.posX,
							enemy.posY - barOffset, enemy.health,
							enemy.maxHealth, 1);

					if (enemyStates[i] == 1) {
						drawBar(enemy.posX,
								enemy.posY - barOffset - 4,
								enemyCooldowns[i],
								cooldownTicks[enemy.type], 0);
					}
				}
			}

			// Marker panels: slot 0 for states 1, 2 and 3 and slot 1 for state 4, placed 40 or 54
			// pixels above the enemy.
			for (int i = 0; i < enemies.length; i++) {
				int enemyState = enemyStates[i];

				Sprite enemy;
				if ((enemy = enemies[i]).active
						&& (enemyState == 1
								|| enemyState == 4
								|| enemyState == 3 || enemyState == 2)) {
					layoutPanel(
							enemy,
							(enemyState != 1 && enemyState != 3 && enemyState != 2)
									? 1 : 0,
							enemy.type == 3
									? 40 : 54);
				}
			}

			graphics.setClip(0, 0, viewWidth, viewHeight);

			if (!noShadows) {
				Sprite.drawGroup(staticActors, -left, -top, 2);
			}

			Sprite.drawGroup(decor, -left, -top, 0);

			if (targetActor != null) {
				layoutPanel(targetActor, markerSlot, markerOffset);
			}
		}

		drawHealthBar();

		graphics.translate(((-graphics.getTranslateX())),
				(-graphics.getTranslateY())
						+ ((topOffset)));
		graphics.setClip(0, 0, viewWidth, viewHeight);

		// Letterbox bars cover barHeight pixels at the top and bottom, each edged with a grey
		// line.
		if (barHeight != 0) {
			graphics.setColor(0);

			graphics.fillRect(0, 0, viewWidth, barHeight);
			graphics.fillRect(0, viewHeight - barHeight,
					viewWidth, barHeight);

			graphics.setColor(0xA0A0A0);

			graphics.drawLine(0, barHeight, viewWidth, barHeight);
			graphics.drawLine(0, viewHeight - barHeight, viewWidth,
					viewHeight - barHeight);
		}

		GMIDlet.drawImage(3, 2, viewHeight - 2, 36);

		// Shows up to three lines from scrollIndex, only once the banner has reached full height.
		if (messageLines != null) {
			graphics.translate(((-graphics.getTranslateX())),
					(-graphics.getTranslateY())
							+ ((topOffset)));
			// bannerTextHeight is computed lazily here and reset to -1 by update whenever the page
			// changes.
			int count = Math.min(messageLines.length - scrollIndex, 3);
			if (bannerTextHeight < 0) {
				bannerTextHeight = lineHeight * count;
				bannerTextHeight += padding;
			}

			drawBanner();

			GMIDlet.graphics.setClip(0, 0, viewWidth, bannerFullHeight);
			if (bannerHeightNow >= bannerFullHeight) {
				int textY = 4;
				int bannerY = 0
						+ (((bannerFullHeight) - (iconHeight)) / 2);
				GMIDlet.drawImageCell(9, 2, bannerY, 3, 1, messageIcon, 0);

				for (int index = scrollIndex; index < scrollIndex + count; index++) {
					FontRenderer.drawString(1,
							messageLines[index], messageMargin + 2 + 2,
							textY, 0x14);
					textY += lineHeight;
				}

				// Paging arrows sit side by side when both apply and are centred when alone. Frame
				// 0 shows that earlier lines exist, frame 1 that more follow, and frame 2 at the
				// right marks the last page of a message that needs a key to close.
				int screenCenterX = (viewWidth >> 1);
				int arrowWidth = GMIDlet.imageWidth(4);
				int iconY = bannerFullHeight - padding - 4;
				if (scrollIndex > 0) {
					GMIDlet.drawImageCell(4, (screenCenterX)
							+ (scrollIndex < messageLines.length - 3
									? (-arrowWidth)
									: (-(arrowWidth >> 1))),
							iconY, 1, 5, 0,
							0);
				}
				if (scrollIndex < messageLines.length - 3) {
					GMIDlet.drawImageCell(4,
							(screenCenterX) + (scrollIndex > 0 ? 0
									: (-(arrowWidth >> 1))),
							iconY, 1, 5, 0, 1);
				}
				if (!autoCloseMessage && scrollIndex + 3 >= messageLines.length) {
					GMIDlet.drawImageCell(4, (viewWidth
							- arrowWidth - 3), iconY,
							1, 5, 0, 2);
				}
			}
		}

		// While paused, a dimming overlay is drawn and the fade is frozen, because tickFade is not
		// reached.
		if (paused) {
			GameCanvas.drawGradientBar(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight, 8);
			return;
		}

		tickFade();
	}

	/**
	 * Moves the shared marker sprite to the actor and draws it with the unshaken offsets from
	 * render, so one slot can serve several actors in one frame.
	 */
	private void layoutPanel(Sprite s, int index, int offset) {
		Sprite slot = panelSlots[index];
		slot.posX = s.posX;
		slot.posY = s.posY - offset;
		slot.draw(offsetX, offsetY);
	}

	/**
	 * Reads "/l"+currentLevel, then the tile file, then the background image, reporting progress
	 * in six steps. It resets and starts play and sets camera bounds. Any exception is printed and
	 * loading continues to the panel setup and the first update.
	 */
	public final void loadLevel() {
		try {
			SoundPlayer.stop();
			instance = this;

			canvas.serviceRepaints();

			// Level header: background file, background variant and the index of the playable
			// layer, then tagged options of which only tag 0 (start track) carries a value.
			DataInputStream con = new DataInputStream(this.getClass()
					.getResourceAsStream("/l" + currentLevel));
			canvas.setProgress(0, 6);

			byte backgroundFile = con.readByte();
			byte backgroundVariant = con.readByte();
			mapIndex = con.readByte();
			int optionCount = con.readShort();
			for (--optionCount; optionCount >= 0; optionCount--) {
				switch (con.readByte()) {
					case 0: {
						startTrack = con.readByte();
						break;
					}
				}
			}

			canvas.setProgress(1, 6);

			// Each enemy record is a unit type byte, unsigned tile x and y, a length-prefixed byte
			// script and tagged options: tag 0 sets mirroring, tag 1 sets facing (0 gives 3,
			// anything else gives 1).
			short enemyCount = con.readShort();
			enemies = new Sprite[enemyCount];
			enemyScripts = new byte[enemyCount][];
			enemyTimers = new int[enemyCount];
			enemyStates = new int[enemyCount];
			enemyCounters = new int[enemyCount];
			enemyCooldowns = new int[enemyCount];
			enemyAlert = new int[enemyCount];
			enemyTargeted = new boolean[enemyCount];

			for (int i = 0; i < enemyCount; i++) {
				Sprite unit = GameCanvas.createUnit(con
						.readByte());
				unit.setPosition(con.readByte() & 0xFF,
						con.readByte() & 0xFF);

				enemyScripts[i] = new byte[con.readShort()];
				con.readFully(enemyScripts[i]);

				// Facing 3 is the default when no tag 1 option is present; it is also stored as
				// defaultFacing, which state 5 restores after returning home.
				int facing = 3;
				int count = con.readShort();
				for (--count; count >= 0; count--) {
					switch (con.readByte()) {
						case 0: {
							unit.mirrored = con
									.readBoolean();
							break;
						}
						case 1: {
							facing
									= con.readByte()
											== 0 ? 3 : 1;
							break;
						}
					}
				}

				unit.defaultFacing = facing;
				unit.facing = facing;
				enemies[i] = unit;
			}

			// Static actors are stored as serialized sprites read by Sprite.load.
			short actorCount = con.readShort();
			staticActors = new Sprite[actorCount];
			actorVisits = new int[actorCount];

			for (int i = 0; i < staticActors.length; i++) {
				Sprite sp;
				(sp = new Sprite()).load(con);
				sp.reinit();
				staticActors[i] = sp;
			}

			canvas.setProgress(2, 6);

			// A short before the player record is read and discarded.
			con.readShort();

			player = new Sprite();
			player.load(con);
			player.startIndex = 0;
			player.reset();
			player.setup();
			player.setFrame(-1);
			// Health is fixed-point with 8 fractional bits, so a playerHealth of 10 gives 2560,
			// and damage(1, true) removes 256.
			player.health = (player.maxHealth = GameCanvas.playerHealth << 8);

			canvas.setProgress(3, 6);

			readLevelData(con);

			con.close();

			canvas.setProgress(4, 6);

			viewWidth = GameCanvas.screenWidth;
			viewHeight = GameCanvas.screenHeight - topOffset;
			halfViewWidth = (viewWidth >> 1);
			halfViewHeight = (viewHeight >> 1);

			// The tile file starts with a layer count; mapIndex selects which loaded layer becomes
			// tileMap for collision and objects.
			DataInputStream tileStream = new DataInputStream(this.getClass()
					.getResourceAsStream("/b" + backgroundFile));
			layerCount = tileStream.readByte();

			layers = new TileMap[layerCount];
			// Places the player 2*tileSize-2 pixels above the bottom edge of the view; with
			// viewHeight 160 and tileSize 16 the offset is 80-32+2 = 50.
			cameraOffsetY = (halfViewHeight - 2 * TileMap.tileSize + 2);

			for (int i = 0; i < layerCount; i++) {
				layers[i] = new TileMap(viewWidth, viewHeight);
				layers[i].load(tileStream);
				layers[i].ensureBuffer(viewWidth, viewHeight);
				layers[i].setViewport(0, 0, 1, 1);
			}

			tileMap = layers[mapIndex];
			tileStream.close();

			canvas.setProgress(5, 6);

			// The background image is chosen by the first layer's type and the header's variant,
			// then sliced into tiles of tileSize width.
			backgroundId = layers[0].type;
			backgroundStyle = backgroundVariant;

			GMIDlet.images[2] = null;
			DataInputStream bgLoader;
			GMIDlet.readImages(
					bgLoader = new DataInputStream(this.getClass()
							.getResourceAsStream("/bg" + backgroundId)),
					GMIDlet.images, GMIDlet.imageData, 2, backgroundStyle, false);
			bgLoader.close();

			TileMap.tileImage = GMIDlet.images[2];
			TileMap.count = TileMap.tileImage.getWidth() / TileMap.tileSize;

			canvas.setProgress(6, 6);
			for (int i = 0; i < staticActors.length; i++) {
				Sprite sp;
				(sp = staticActors[i]).reset();
				sp.setFrame(-1);
				sp.reinit();
			}

			// Static actors were reset above; resetLevel then resets enemies and tracks, and
			// startPlay begins the fade-in before the camera bounds are known.
			resetLevel();
			startPlay();

			canvas.repaint();
			frameCount = 0;

			transitionDone = false;
			inputLocked = true;
			// Camera bounds keep one tile column hidden at each side; with tileSize 16 and
			// viewWidth 176, minCamX is 16+88 = 104. A level with no layers leaves the camera
			// fixed.
			if (layerCount != 0) {
				minCamX = TileMap.tileSize + halfViewWidth;
				maxCamX = (tileMap.mapWidth - 1)
						* TileMap.tileSize - halfViewWidth;
				minCamY = (viewHeight >> 1);
				maxCamY = layers[mapIndex].pixelHeight
						- (viewHeight >> 1);

				// The first checkpoint is the player's loaded position, which snapshots the
				// enemies, static actors and tile objects for later restores.
				setCheckpoint(player.x, player.y);

				player.reset();
				player.reinit();
				resetCamera();
			} else {
				cameraFollow = false;
			}
		} catch (Exception e) {
			// The stack trace is the only report of a failed load; the method keeps going with
			// whatever was loaded.
			e.printStackTrace();
		}

		// Marker and contest sprites are created after the try block, so they exist even if
		// loading failed part way.
		for (int slot = 0; slot < panelSlots.length; slot++) {
			panelSlots[slot] = new Sprite(GameCanvas.panelSprite);
			panelSlots[slot].setAction(slot, false);
		}
		attackAction = new Sprite(GameCanvas.attackSprite);
		moveAction = new Sprite(GameCanvas.moveSprite);
		update();
	}

	/**
	 * Reads byte scripts, props, decor and tracks in that order; the order must match the level
	 * file.
	 */
	private void readLevelData(DataInputStream con) throws IOException {
		scripts = readScripts(con);

		props = new Sprite[con.readShort()];
		for (int i = 0; i < props.length; i++) {
			Sprite prop;
			(prop = new Sprite()).load(con);
			props[i] = prop;
			prop.reset();
			prop.setFrame(-1);
			prop.reinit();
		}

		decor = new Sprite[con.readShort()];
		for (int i = 0; i < decor.length; i++) {
			Sprite item;
			(item = new Sprite()).load(con);
			item.reset();
			item.setFrame(-1);
			item.reinit();
			decor[i] = item;
		}

		// Each track's length word counts bytes, so it is halved to a count of shorts. For
		// example, a length of 20 gives 10 data shorts stored from index 5, in an array of 15.
		trackScripts = new short[con.readShort()][];
		for (int j = 0; j < trackScripts.length; j++) {
			// the first five slots hold the track's runtime state
			short[] track = new short[con.readShort()
					/ 2 + 5];
			for (int i = 5; i < track.length; i++) {
				track[i] = con.readShort();
			}
			trackScripts[j] = track;
		}
	}

	/**
	 * Releases the level's sprites and images and clears instance and player, which static code
	 * reads; calling update or render afterwards would dereference nulls.
	 */
	public final void unloadLevel() {
		instance = null;

		player.release();
		player = null;

		releaseAll(staticActors);
		staticActors = null;

		releaseAll(props);
		props = null;

		releaseAll(decor);
		decor = null;

		attackAction.release();
		moveAction.release();

		layers = null;

		TileMap.tileImage = null;
		GMIDlet.images[2] = null;
		releaseAll(panelSlots);
		panelSlots = null;

		System.gc();
	}

	/**
	 * Releases and nulls each non-null entry, leaving the array itself allocated.
	 */
	private void releaseAll(Sprite[] sprites) {
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				sprites[i].release();
				sprites[i] = null;
			}
		}
	}

	/**
	 * One frame: finish the startup transition, measure frameDelta, then, unless paused, run the
	 * banner, tracks, enemies, player, actors and camera, and repaint. The frame is then padded to
	 * 70 ms.
	 */
	public final boolean update() {
		// Input stays locked and music waits until the second update after loading, then the menu
		// is hidden, the music starts and the start track is launched.
		if (!transitionDone && frameCount > 1) {
			transitionDone = true;

			inputLocked = false;
			canvas.showMenu(null);
			canvas.serviceRepaints();
			SoundPlayer.play(levelMusic);
			if (startTrack >= 0) {
				sendCommand(startTrack, 0, 0);
			}
		}

		// frameDelta is the real time since the last frame in milliseconds; the press contest
		// drains its meter by it.
		long now = System.currentTimeMillis();
		frameDelta = (int) (now - lastFrameMillis);
		lastFrameMillis = now;
		frameCount++;

		if (!paused) {
			if (messageLines != null) {
				bannerHeightNow += 10;
				if (bannerHeightNow > bannerFullHeight) {
					bannerHeightNow = bannerFullHeight;
				}
			}

			// Bars move 2 pixels per frame toward the height set by track command 77.
			if (barTarget != barHeight) {
				barHeight += (barTarget > barHeight) ? 2 : -2;
			}

			if (cooldown > 0) {
				cooldown--;
			}

			// Message paging acts only once the banner is fully open: bit 0x20 goes back three
			// lines, 0x10 goes forward, and 0x40 or 0x80 goes forward or closes the banner on the
			// last page.
			if (messageLines != null) {
				boolean shouldDismiss = false;
				if (inputMask != 0
						&& bannerHeightNow >= bannerFullHeight) {
					if ((inputMask & 0x20) != 0) {
						if ((scrollIndex -= 3) < 0) {
							scrollIndex = 0;
						}
					} else if ((inputMask & 0x10) != 0) {
						if (scrollIndex + 3 < messageLines.length) {
							scrollIndex += 3;
						}
					} else {
						if ((inputMask & (0x40)) != 0
								|| (inputMask & (0x80)) != 0) {
							if (scrollIndex
									+ 3 < messageLines.length) {
								scrollIndex += 3;
							} else {
								shouldDismiss = true;
							}
						}
					}

					// All masks are cleared after any key, so one press turns at most one page and
					// does not leak into gameplay.
					bannerTextHeight = -1;
					inputMask = 0;
					keyMask = 0;
					inputMaskPrev = 0;
				}
				if (shouldDismiss) {
					messageLines = null;
					scrollIndex = 0;
					bannerTextHeight = -1;
					bannerHeightNow = 0;
				}
			}

			// Tracks are suspended while a message waits for the player, unless the message was
			// opened with auto-close.
			if (messageLines == null || autoCloseMessage) {
				for (int t = 0; t < trackScripts.length; t++) {
					runTrack(t);
				}
			}

			// Standing on a tile with flag 2 costs 1 unit of health on each frame.
			if (tileMap.hasFlags(player.tileX,
					player.tileY, 2)) {
				damage(1, true);
			}

			// Gameplay runs only without a message and when not frozen by track command 5; the
			// per-frame enemy flags are rebuilt from scratch here.
			if (messageLines == null && !frozen) {
				wasAttackPending = attackPending;
				attackPending = false;
				enemyAdjacent = false;
				facingEnemy = false;
				targetIndex = -1;

				if (state == 0) {
					// Enemies update before the player, so targetIndex, enemyAdjacent and
					// attackPending are current when the player acts this frame.
					for (int i = 0; i < enemies.length; i++) {
						Sprite enm;
						if ((enm = enemies[i]).active) {
							if (enemyStates[i] == 6) {
								enm.advanceFrame();
								// A dying enemy (state 6) finishes its animation, then counts its
								// timer down from 45 before it is deactivated.
								if (enm.animId == -1 && --enm.timer < 0) {
									enm.active = false;
								}
							} else {
								updateEnemy(i);
								if (enm.health <= 0) {
									// On death the enemy gets animation 4 and state 6; health is
									// forced to -9999 unless it was in state 4.
									if ((enemyStates[i] != 4)) {
										enm.health = (-9999);
									}

									enm.setAction(4, false);
									enm.timer = (45);
									enemyStates[i] = (6);
								}
							}
						}
					}
				}

				// When the last engaged enemy stops engaging, cooldown restarts at 20 frames.
				if (wasAttackPending && !attackPending) {
					cooldown = (20);
				}

				if (!dodging && !attackPending) {
					if (player.health > 0) {
						player.health += healthRegen;
					}

					if (player.health > player.maxHealth) {
						player.health = (player.maxHealth);
					}
				}

				// Presses are read from the latch, so a tap released within the frame still
				// counts; the latch is then reloaded with the keys still held.
				upPressed = (inputMaskPrev & 4) != 0;
				downPressed = (inputMaskPrev & 8) != 0;
				leftPressed = (inputMaskPrev & 2) != 0;
				rightPressed = (inputMaskPrev & 1) != 0;
				fireHeld = (inputMaskPrev & 0x80) != 0;

				inputMaskPrev = inputMask;

				// Forward and back are relative to facing: facing 1 maps forward to right, facing
				// 3 maps it to left.
				forwardPressed = player.facing == 1
						? rightPressed : leftPressed;
				backPressed = player.facing == 1 ? leftPressed
						: rightPressed;

				// During the exit countdown only the player's animation advances; a contest
				// sprite, when present, takes precedence over player movement.
				if (exitCountdown == 0) {
					if (currentAction != null) {
						currentAction.advanceFrame();
						switch (state) {
							case 1: {
								if (currentAction.animId == -1) {
									currentAction = null;
									state = 0;
								}
								break;
							}
							case 2:
							case 3: {
								// Drains one point per elapsed stepTime milliseconds and keeps the
								// remainder. For example, with 100 ms per point and 70 ms frames,
								// the meter drops 1 on the second frame and the timer carries 40
								// ms.
								actionTimer += frameDelta;

								int stepTime;
								if (actionProgress >= stepLimit) {
									stepTime = durationScale;
								} else {
									stepTime = durationTicks;
								}

								int steps = actionTimer / stepTime;
								actionProgress -= steps;
								actionTimer -= stepTime * steps;
								if (actionProgress >= actionEnd) {
									endAction(true);
									break;
								}
								if (actionProgress <= 0) {
									endAction(false);
								}
								break;
							}
						}
					} else {
						// Engagement control is suspended while falling or during animations 14, 9
						// and 19, so these finish under updatePlayer.
						if (fallingFromJump || falling
								|| player.animId == 14
								|| player.animId == 9
								|| player.animId == 19) {
							attackPending = false;
						}

						// A scripted exit walk (exitMode set) always goes through updatePlayer,
						// even when an enemy is engaged.
						if (attackPending && exitMode == -1) {
							stepPlayer(player);
						} else {
							updatePlayer(player);
						}
					}

				} else {
					player.advanceFrame();
				}

				// Dropping more than two rows below the map starts the 30-frame reset, the same as
				// death.
				if (player.tileY > tileMap.mapHeight + 2 &&
						exitCountdown == 0) {
					exitCountdown = 30;
				}

				downPressed = false;
				upPressed = false;
				rightPressed = false;
				leftPressed = false;

				// Decor sprites are attached to the player; their own x and y act as offsets from
				// the player's position.
				for (int i = 0; i < decor.length; i++) {
					Sprite item;
					(item = decor[i]).advanceFrame();
					item.posX = player.posX + item.x;
					item.posY = player.posY + item.y;
				}

				// Lets the playable layer's objects react to the player; layers[mapIndex] is the
				// same object as tileMap.
				layers[mapIndex].updateObjects(player, this);

				// Limits are in pixels; the player is kept at least half a tile inside each active
				// limit. For example, leftLimit 64 with tileSize 16 pushes a posX of 60 to 72.
				if (leftLimit != -1) {
					int adjust = leftLimit + TileMap.tileSize / 2
							- player.posX;
					if (adjust > 0) {
						player.posX += adjust;
					}
				}

				if (rightLimit != -1) {
					int adjust = player.posX
							- rightLimit + TileMap.tileSize / 2;
					if (adjust > 0) {
						player.posX -= adjust;
					}
				}

			}

			updateActors(staticActors);
			updateActors(panelSlots);
			updateActors(props);
			// When following, the camera looks a quarter view ahead in the facing direction and
			// keeps its height during animation 13.
			if (cameraFollow) {
				cameraSpeed = defaultSpeed;
				targetCamX = player.facing == 1
						? player.posX + viewWidth / 4
						: player.posX - viewWidth / 4;

				if (player.animId != 13) {
					targetCamY = player.posY - cameraOffsetY;
				}
			}

			// With limitFollow, the target is clamped so the view's edge stops at the limit
			// instead of showing beyond it.
			if (limitFollow) {
				if (leftLimit != -1) {
					int t;
					if ((t = leftLimit + halfViewWidth) > targetCamX) {
						targetCamX = t;
					}
				}

				if (rightLimit != -1) {
					int t;
					if ((t = rightLimit - halfViewWidth) < targetCamX) {
						targetCamX = t;
					}
				}
			}

			int cameraDeltaX;
			if ((cameraDeltaX = targetCamX - camX) != 0) {
				int distance = Math.abs(cameraDeltaX);
				// With viewWidth 176 the threshold is 58: a target 100 pixels away at speed 5
				// moves 10 pixels this frame. A speed of Integer.MAX_VALUE from a track snaps the
				// camera at once.
				int step = distance > viewWidth / 3 ? 2 * cameraSpeed : cameraSpeed;

				if (distance < step) {
					camX = targetCamX;
				} else if (cameraDeltaX > 0) {
					camX += step;
				} else {
					camX -= step;
				}

				if (camX < minCamX) {
					camX = minCamX;
				} else if (camX > maxCamX) {
					camX = maxCamX;
				}
			}

			int cameraDeltaY;
			if ((cameraDeltaY = targetCamY - camY) != 0) {
				int distance = Math.abs(cameraDeltaY);
				int step = distance > viewHeight / 3 ? 2 * cameraSpeed : cameraSpeed;

				if (distance < step) {
					camY = targetCamY;
				} else if (cameraDeltaY > 0) {
					camY += step;
				} else {
					camY -= step;
				}

				// If easing leaves the player below the bottom of the view, the camera is pulled
				// down to keep the player on screen before clamping.
				if (cameraFollow
						&& player.posY
								> camY + halfViewHeight) {
					camY = player.posY - halfViewHeight;
				}

				if (camY < minCamY) {
					camY = minCamY;
				}

				if (camY > maxCamY) {
					camY = maxCamY;
				}
			}

			// Every layer scrolls by the camera's top-left corner scaled by its tenths factor,
			// matching the parallax used in render.
			for (int i = 0; i < layerCount; i++) {
				int adjX = layers[i].originX
						* (camX - viewWidth / 2) / 10;
				int adjY = layers[i].originY
						* (camY - viewHeight / 2) / 10;
				layers[i].scrollTo(adjX, adjY);
			}

			// At 16 frames left a fade-out starts, so its 16 steps end as the countdown reaches 0.
			// The level then resets, the player returns to the checkpoint and a fade-in begins.
			if (exitCountdown > 0) {
				if (exitCountdown == 16) {
					GameScreen.setMode(2);
				}
				state = 0;
				currentAction = null;
				if (--exitCountdown <= 0) {
					trackId = -1;
					resetLevel();

					paused = false;
					restoreCheckpoint();
					resetCamera();
					GameScreen.setMode(1);
				}
			}

			canvas.repaint();
			canvas.serviceRepaints();
		}

		// Waits out the rest of a 70 ms frame on this object's monitor; an overrun only yields, so
		// the pace is at most about 14 frames per second.
		long remaining;
		if ((remaining = now + 70L - System.currentTimeMillis()) > 0L) {
			synchronized (this) {
				try {
					wait(remaining);
				} catch (InterruptedException ex) {
				}
			}
		} else {
			Thread.yield();
		}

		return done;

	}

	/**
	 * Aligns the sprite horizontally to the centre of a tile column and records that column.
	 */
	private void placeActor(Sprite sprite, int tile) {
		sprite.tileX = tile;
		sprite.posX = TileMap.tileCenter(tile);
	}

	// Player control while an enemy is engaging.
	private void stepPlayer(Sprite sprite) {
		// Decisions are made only when advanceFrame returns true, so inputs during an animation
		// are ignored.
		if (!sprite.advanceFrame()) {
			return;
		}

		int action = -1;
		// A player animation of type 15 lands its hit when it completes, on the enemy found
		// adjacent this frame; type 3 enemies are also knocked one tile away in the player's
		// facing direction.
		if (sprite.actionType == 15 && targetIndex != -1) {
			Sprite target = enemies[targetIndex];
			target.health -= attackDamage;

			if (target.type == 3) {
				if (sprite.facing == 1) {
					target.posX += TileMap.tileSize;
				} else {
					target.posX -= TileMap.tileSize;
				}

				target.tileX = target.posX / TileMap.tileSize;
			}
		}

		// While dodging, only up, left, right or fire end the dodge; three or more absorbed hits
		// end it with 1 unit of damage.
		if (dodging) {
			if (hitStreak > 2) {
				damage(1, true);
				dodging = false;
			}

			if (upPressed || leftPressed || rightPressed || fireHeld) {
				dodging = false;
				sprite.setAction(actionAnim(), false);
				sprite.advanceFrame();
			}

			return;
		}

		// Left and right turn the player and step only when the next tile can be entered and no
		// enemy occupies or is moving into it.
		if (rightPressed) {
			sprite.facing = 1;
			if (tileMap.canEnter(player)
					&& !isBlocked(player, false)) {
				if (difficulty == 1) {
					action = 22;
				} else {
					action = 36;
				}
			}
		} else if (leftPressed) {
			sprite.facing = 3;
			if (tileMap.canEnter(player)
					&& !isBlocked(player, false)) {
				if (difficulty == 1) {
					action = 22;
				} else {
					action = 36;
				}
			}
		} else if (downPressed) {
			// Down starts a dodge and resets the hit streak; the animation depends on whether an
			// enemy is adjacent.
			if (enemyAdjacent) {
				action = 27;
			} else {
				action = 26;
			}

			dodging = true;
			hitStreak = 0;
		} else if (fireHeld) {
			if (enemyAdjacent) {
				action = 15;
			} else if (difficulty == 1) {
				action = 21;
				attackNearest();
			}
		}

		// With no other choice, the player returns to the engagement stance animation.
		if (action == -1) {
			action = actionAnim();
		}

		sprite.setAction(action, false);
		sprite.advanceFrame();
	}

	private int actionAnim() {
		if (difficulty == 1) {
			return 30;
		}
		return 37;
	}

	/**
	 * True when another active enemy with timer 0 is on the same row and stands on, or is heading
	 * to, the tile ahead; attackingOnly limits the check to enemies in state 4.
	 */
	private boolean isBlocked(Sprite sprite, boolean attackingOnly) {
		int nextX = sprite.facing == 1
				? sprite.tileX + 1 : sprite.tileX - 1;
		int row = sprite.tileY;

		for (int i = 0; i < enemies.length; i++) {
			Sprite other;
			if ((!attackingOnly || enemyStates[i] == 4)
					&& (other = enemies[i]) != sprite && other.active
					&& other.tileY == row
					&& (other.tileX == nextX
							|| other.nextTile == nextX)
					&& other.timer == 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Picks the closest living enemy on the player's row within pickRange tiles ahead, deals
	 * rangedDamage and forces it into state 4.
	 */
	private void attackNearest() {
		int range = pickRange;
		int minTile;
		int maxTile;

		if (player.facing == 1) {
			minTile = player.tileX;
			maxTile = player.tileX + range;
		} else {
			minTile = player.tileX - range;
			maxTile = player.tileX;
		}

		int selected = -1;
		int score = 999;
		// The scan runs from the last index with a strict comparison, so when two enemies are
		// equally close the one with the higher index is chosen.
		for (int i = enemies.length - 1; i >= 0; i--) {
			Sprite e;
			if ((e = enemies[i]).active && enemyStates[i] != 6
					&& e.tileY == player.tileY) {
				int tile = e.tileX;
				int diff = Math.abs(tile - player.tileX);
				if (tile >= minTile && tile <= maxTile && diff < score) {
					score = diff;
					selected = i;
				}
			}
		}

		if (selected != -1) {
			enemies[selected].health -= rangedDamage;
			enemyStates[selected] = 4;
		}
	}

	// Regular player movement, falling, ladders and scripted walking.
	private void updatePlayer(Sprite sprite) {
		// A plain fall moves one tile per frame until there is floor. A fall after a jump moves
		// until a landing floor appears, and may catch a ledge one row below, placing the player 5
		// pixels above that row's bottom edge.
		if (falling) {
			fallTicks++;
			sprite.posY += TileMap.tileSize;
			sprite.tileY = sprite.posY >> TileMap.tileShift;
			if (!tileMap.hasFloor(sprite)) {
				return;
			}
		} else if (fallingFromJump) {
			fallTicks++;
			if (!tileMap.hasLandingFloor(sprite)) {
				sprite.posY += TileMap.tileSize;
				sprite.tileY = sprite.posY >> TileMap.tileShift;
				if (tileMap.canCatchLedge(sprite)) {
					fallingFromJump = false;
					sprite.posY = (sprite.tileY + 1) * TileMap.tileSize - 5;
					sprite.posX += sprite.facing == 1 ? 2 : -2;
					sprite.setAction(19, false);
					sprite.advanceFrame();
				}
				return;
			}
		}

		// Apart from the idle animation 0, the player only chooses a new action once the current
		// animation finishes.
		int previousAnim = sprite.animId;
		boolean finished;
		if (!(finished = sprite.advanceFrame()) && previousAnim != 0) {
			return;
		}

		// A script-driven walk synthesizes presses toward exitX and exitY (a zero value leaves
		// that axis unchecked) and toward exitSide. When reached, it releases the script's track
		// and clears the held keys.
		if (exitMode != -1) {
			boolean reached = false;
			int tileX = sprite.posX >> TileMap.tileShift;
			int tileY = sprite.posY >> TileMap.tileShift;
			// In mode 6 the player presses right while facing 3, and in mode 4 presses left while
			// facing 1, so these modes also turn the player even at the target column.
			if (exitX != 0) {
				int dx;
				if ((dx = exitX - tileX) <= 0 && (exitMode != 6 || sprite.facing != 3)) {
					if (dx >= 0 && (exitMode != 4 || sprite.facing != 1)) {
						reached = true;
					} else {
						leftPressed = true;
					}
				} else {
					rightPressed = true;
				}
			}
			if (exitY != 0) {
				int dy;
				if ((dy = exitY - tileY) > 0) {
					downPressed = true;
				} else if (dy < 0) {
					upPressed = true;
				} else {
					reached = true;
				}
			}
			if (exitSide != 0) {
				if (sprite.facing == exitSide) {
					reached = true;
				} else if (exitSide == 3) {
					leftPressed = true;
				} else if (exitSide == 1) {
					rightPressed = true;
				}
			}
			// Modes 2 and 8 press up or down once and count as reached on the same frame.
			if (exitMode == 2) {
				upPressed = true;
				reached = true;
			}
			if (exitMode == 8) {
				downPressed = true;
				reached = true;
			}
			if (reached) {
				exitMode = -1;
				trackId = -1;
				inputMask = 0;
			}
		}

		// After an up press started walking (autoWalk), up alone keeps the player moving forward.
		if (autoWalk && upPressed) {
			if (sprite.facing == 1) {
				rightPressed = true;
			} else {
				leftPressed = true;
			}
		}

		int direction;
		if (leftPressed) {
			direction = 3;
		} else if (rightPressed) {
			direction = 1;
		} else {
			direction = 0;
		}

		// The branch follows the type of the animation that just ended; action stays -1 when
		// nothing new should start.
		int action = -1;
		switch (sprite.actionType) {
			// Type 1 turns around: facing flips and animation 2 plays.
			case 1:
				action = 2;
				sprite.facing = sprite.facing == 1 ? 3 : 1;
				break;
			// After animation type 2, a jump or drop queued before the turn plays now; otherwise
			// control falls through to the default choice.
			case 2:
				if (jumpQueued) {
					action = 8;
					jumpQueued = false;
					break;
				}
				if (dropQueued) {
					action = 17;
					dropQueued = false;
					break;
				}
			default:
				// Without a horizontal press, up tries door, ledge climb, high jump, long jump,
				// ladder, jump up and step in that priority order; down starts a dodge; fire
				// attacks.
				if (!rightPressed && !leftPressed) {
					if (upPressed) {
						if (tileMap.canUseDoor(sprite)) {
							action = 16;
							inputMask = 0;
						} else if (tileMap.canClimbLedge(sprite)) {
							action = 5;
						} else if (tileMap.canHighJump(sprite)) {
							action = 9;
						} else if (tileMap.canLongJump(sprite)) {
							action = 14;
						} else if (tileMap.canEnterLadder(sprite)) {
							action = 31;
						} else if (tileMap.canJumpUp(sprite)) {
							action = 13;
						} else if (tileMap.canEnter(sprite)) {
							action = 3;
							autoWalk = true;
						}
					} else if (downPressed) {
						action = 10;
						dodging = true;
						hitStreak = 0;
					} else if (fireHeld) {
						// Facing the same way as an adjacent enemy means being behind it, which
						// starts a press contest in state 2 and remembers the enemy's column for
						// endAction.
						if (enemyAdjacent) {
							if (facingEnemy) {
								savedTileX = enemies[targetIndex].tileX;
								startAction(targetIndex, 2);
							} else {
								action = 15;
							}
						} else if (difficulty == 1) {
							action = 21;
							attackNearest();
						}
					}
				} else if (sprite.facing == direction) {
					if (tileMap.canEnter(sprite) && !isBlocked(player, false)) {
						action = 3;
					} else if (tileMap.canJumpAcross(sprite, true)) {
						action = 1;
						jumpQueued = true;
					} else if (tileMap.canDropDown(sprite, true)) {
						action = 1;
						dropQueued = true;
					}
				} else {
					action = 1;
				}
				break;
			// Walking alternates animations 3 and 4 while the same direction stays held and the
			// path is free.
			case 3:
			case 4:
				if (!rightPressed && !leftPressed || sprite.facing != direction
						|| !tileMap.canEnter(sprite) || isBlocked(player, false)) {
					// Keeps only the up bit so autoWalk's trigger survives; the other held keys
					// are cleared.
					inputMask &= 4;
					autoWalk = false;
					break;
				}
				action = previousAnim == 3 ? 4 : 3;
				break;
			// After climbing or jumping, with no solid tile one column ahead and two rows up, the
			// player lands if there is floor or starts falling; otherwise the player hangs (19).
			case 5:
			case 8:
			case 9:
			case 33:
				if (!tileMap.hasSolidAt(sprite, 1, -2)) {
					if (tileMap.hasFloor(sprite)) {
						action = 6;
						break;
					}
					falling = true;
					fallTicks = 0;
					break;
				}
				action = 19;
				break;
			// The dodge pose holds until up, left, right or fire is pressed.
			case 10:
				if (!upPressed && !leftPressed && !rightPressed && !fireHeld) {
					return;
				}
				action = 11;
				dodging = false;
				break;
			// A fall that lasted 6 or more frames before landing kills the player and starts the
			// reset countdown.
			case 14:
				if (tileMap.hasLandingFloor(sprite)) {
					fallingFromJump = false;
					if (fallTicks >= 6) {
						player.health = 0;
						action = 20;
						exitCountdown = 30;
						break;
					}
					action = 18;
					break;
				}
				sprite.posY += TileMap.tileSize;
				fallingFromJump = true;
				fallTicks = 0;
				return;
			// A finished close attack costs the adjacent enemy 6 health and puts it in state 4.
			case 15:
				if (targetIndex != -1) {
					enemies[targetIndex].health -= 6;
					enemyStates[targetIndex] = 4;
				}
				action = 0;
				break;
			// When hanging: up or forward climbs (7); down or back lets go, landing if there is
			// floor, dropping if allowed, otherwise falling.
			case 19:
				if (falling) {
					falling = false;
					if (fallTicks >= 6) {
						player.health = 0;
						sprite.posY += TileMap.tileSize + 6;
						exitCountdown = 30;
						action = 20;
						break;
					}
					action = 6;
					break;
				}
				if (!downPressed && !backPressed) {
					if (!upPressed && !forwardPressed) {
						action = 19;
						break;
					}
					action = 7;
					inputMask = 0;
					break;
				}
				if (tileMap.hasFloor(sprite)) {
					action = 6;
					inputMask = 0;
					break;
				}
				if (tileMap.canHangDrop(sprite)) {
					action = 34;
					break;
				}
				falling = true;
				fallTicks = 0;
				inputMask = 0;
				return;
			case 20:
				break;
			// On a ladder, up climbs or steps off at a solid tile three rows up with free space
			// above it, down descends until a solid tile is below, and no vertical input keeps the
			// current animation.
			case 28:
			case 29:
			case 31:
			case 34:
				if (upPressed) {
					if (tileMap.hasSolidAt(sprite, 1, -3) && !tileMap.hasSolidAt(sprite, 1, -4)) {
						action = 33;
						break;
					}
					if (tileMap.canClimbLadder(sprite)) {
						action = 28;
					}
					break;
				}
				if (downPressed) {
					if (tileMap.hasSolidAt(sprite, 0, 1)) {
						action = 32;
						break;
					}
					action = 29;
					break;
				}
				return;
		}

		// A scripted pending action overrides any choice above and releases the track waiting on
		// it.
		if (pendingAction != -1) {
			action = pendingAction;
			pendingAction = -1;
			trackId = -1;
		}

		// When an animation ended with no new action, the player goes idle and is re-centred on
		// its tile column.
		if (action == -1 && finished) {
			action = 0;
			placeActor(player, player.tileX);
		}

		if (action != -1) {
			sprite.setAction(action, false);
			sprite.advanceFrame();
		}
	}

	/**
	 * Starts a press contest against an enemy: the enemy is put in state 4, and the meter
	 * parameters come from the enemy type's three actionTable bytes.
	 */
	private void startAction(int enemyIndex, int newState) {
		Sprite enemy = enemies[enemyIndex];
		enemyStates[enemyIndex] = 4;
		activeActor = enemy;
		int type = enemy.type;
		state = newState;

		// For example, bytes 20, 3 and 100 give a meter of 20 starting at 10, with each press
		// adding 3 and one point draining every 100 ms.
		actionEnd = actionTable[3 * type];
		pressStep = actionTable[3 * type + 1];
		durationTicks = actionTable[3 * type + 2];
		actionProgress = actionEnd / 2;

		// Percentages are applied with integer division; with stepLimitPercent 75 and actionEnd
		// 20, stepLimit is 15.
		stepLimit = stepLimitPercent * actionEnd / 0x64;
		durationScale = durationScalePercent * durationTicks / 0x64;
		actionTimer = 0;

		// Type 3 enemies use the attack contest sprite, all other types the move sprite; it is
		// placed on the player's tile and faces the same way.
		switch (type) {
			case 3: {
				currentAction = attackAction;
				break;
			}
			default: {
				currentAction = moveAction;
				break;
			}
		}

		currentAction.setAction(0, false);
		currentAction.setPosition(player.tileX, player.tileY);
		currentAction.facing = player.facing;
	}

	/**
	 * Ends a contest. Winning state 2 removes the enemy and plays the finishing animation in state
	 * 1. Winning state 3 costs the enemy 80 health. Losing costs the player 3 units. In the last
	 * two cases the enemy returns to savedTileX.
	 */
	private void endAction(boolean success) {
		if (success) {
			if ((state == 2)) {
				state = 1;
				currentAction.setAction(1, false);
				activeActor.active = false;
				activeActor.health = (-9999);
				return;
			}
			if (state == 3) {
				activeActor.health -= 80;
			}
		} else {
			// damage may kill the player, which also clears state and currentAction, before the
			// enemy is repositioned below.
			damage(3, true);
		}

		activeActor.tileX = savedTileX;
		activeActor.posX = TileMap.tileCenter(savedTileX);
		activeActor.setAction(0, false);

		currentAction = (null);
		state = 0;
	}

	// Calculates the attack range bounds of the given sprite.
	// mode 0 uses noticeReach, mode 1 uses attackReach.
	private void setReach(Sprite sprite, int mode) {
		byte reach = 0;
		switch (mode) {
			case 0: {
				reach = noticeReach[sprite.type];
				break;
			}
			case 1: {
				reach = attackReach[sprite.type];
				break;
			}
		}

		if (sprite.facing == 1) {
			rangeMin = sprite.tileX;
			rangeMax = sprite.tileX + reach;
			return;
		}
		rangeMin = sprite.tileX - reach;
		rangeMax = sprite.tileX;
	}

	// Checks whether the player is within the given entity's range.
	// The player must be on the same row (or hanging two rows above),
	// bounds come from setReach and solid tiles in between block the view.
	private boolean canHit(Sprite sprite, int mode) {
		// Animation 19 two rows above the enemy counts as hanging above; update then forces a down
		// press instead of engaging.
		hangingAbove = player.animId == 0x13
				&& player.tileY == sprite.tileY - 2;
		if (!(player.tileY == sprite.tileY || hangingAbove)) {
			return false;
		}

		setReach(sprite, mode);
		if (player.tileX < rangeMin || player.tileX > rangeMax) {
			return false;
		}

		int low;
		int high;
		if (sprite.tileX < player.tileX) {
			low = sprite.tileX;
			high = player.tileX;
		} else {
			high = sprite.tileX;
			low = player.tileX;
		}

		// Only tiles strictly between the two columns are checked, on the row two above the
		// player's; adjacent or shared tiles are never blocked.
		for (int i = low + 1; i <= high - 1; i++) {
			if (tileMap.isSolid(i,
					player.tileY - 2)) {
				return false;
			}
		}

		return true;
	}

	// Marks enemies on the same row whose idle reach covers the given sprite.
	private void alertNeighbors(Sprite source) {
		// Each enemy's own notice reach and facing decide whether it covers the source's column,
		// so an enemy facing away from the source is not alerted.
		for (int i = 0; i < enemies.length; i++) {
			Sprite other;
			if (!(other = enemies[i]).active || other.tileY != source.tileY) {
				continue;
			}
			setReach(other, 0);

			if (source.tileX >= rangeMin && source.tileX <= rangeMax) {
				enemyTargeted[i] = true;
			}
		}
	}

	/**
	 * Advances one enemy's state machine: 0 runs its script, 1 waits before engaging, 2
	 * approaches, 3 waits, 4 fights, 5 walks home. It also records adjacency and contact damage
	 * for this frame.
	 */
	private void updateEnemy(int enemyIndex) {
		Sprite sprite = enemies[enemyIndex];
		// After the state-1 cooldown, the enemy engages (4) when the player shares its row and is
		// not dodging, or was engaged last frame; otherwise it approaches (2).
		if (enemyStates[enemyIndex] == 1) {
			if (enemyCooldowns[enemyIndex] > 0) {
				enemyCooldowns[enemyIndex]--;
			} else if (!dodging || wasAttackPending) {
				if (player.tileY == sprite.tileY) {
					enemyStates[enemyIndex] = 4;
				} else {
					enemyStates[enemyIndex] = 2;
				}
			} else {
				enemyStates[enemyIndex] = 2;
			}
		}

		// Any non-engaged enemy whose attack reach covers the player switches to state 4, unless
		// the player is dodging with no engagement last frame.
		if (enemyStates[enemyIndex] != 4) {
			if (!dodging || wasAttackPending) {
				if (canHit(sprite, 1)) {
					if (hangingAbove) {
						inputMaskPrev |= 8;
					} else {
						enemyStates[enemyIndex] = 4;
					}
				}
			}
		}

		// Idle animation 0 counts as finished, so idle enemies can pick a new move on any frame.
		boolean finished = sprite.advanceFrame();
		if (sprite.animId == 0) {
			finished = true;
		}

		// Types 3 and up also hurt on contact when ready: 2 units, or one more absorbed hit while
		// dodging.
		if (sprite.type >= 3 && sprite.isReady()) {
			if (player.touches(sprite)) {
				if (!dodging) {
					damage(2, true);
				} else {
					hitStreak++;
				}
			}
		}

		// Adjacent means the same tile or one tile ahead of the player in its facing direction;
		// the last matching enemy in index order becomes targetIndex.
		if (player.tileY == sprite.tileY) {
			if (player.tileX == sprite.tileX
					|| (player.tileX == sprite.tileX - 1
							&& player.facing == 1)
					|| (player.tileX == sprite.tileX + 1
							&& player.facing == 3)) {
				enemyAdjacent = true;
				targetIndex = enemyIndex;

				if (player.facing == sprite.facing) {
					facingEnemy = true;
				}
			}
		}

		if (enemyStates[enemyIndex] == 4) {
			attackPending = true;
		}

		// A state-1 enemy only counts down; it neither moves nor runs its script.
		if (enemyStates[enemyIndex] == 1) {
			return;
		}

		// Noticing the player by notice reach, or being alerted by a neighbour, turns the enemy
		// toward the player and starts the type's state-1 cooldown.
		if (enemyStates[enemyIndex] == 0) {
			if ((!dodging || wasAttackPending) && canHit(sprite, 0) || enemyTargeted[enemyIndex]) {
				enemyTargeted[enemyIndex] = false;
				enemyStates[enemyIndex] = 1;
				sprite.facing = player.tileX > sprite.tileX ? 1 : 3;
				enemyCooldowns[enemyIndex] = cooldownTicks[sprite.type];
			}
		}

		if (enemyStates[enemyIndex] == 3) {
			if (enemyTimers[enemyIndex] > 0) {
				enemyTimers[enemyIndex]--;
			} else {
				enemyStates[enemyIndex] = 5;
			}
		}

		// Movement decisions wait for the current animation, except the idle one.
		if (!finished) {
			if (sprite.animId != 0) {
				return;
			}
		}

		// When a type 3 lunge (9 or 6) ends, there is a 50-in-256 chance, about 20%, of starting a
		// state-3 contest; the action type is cleared so it is handled once.
		if (sprite.actionType == 9 || sprite.actionType == 6) {
			sprite.actionType = -1;
			if ((random.nextInt() & 0xff) < 50) {
				startAction(enemyIndex, 3);
			}
			return;
		}

		// Re-centres the enemy on its current column before choosing a move.
		sprite.posX = TileMap.tileCenter(sprite.posX >> TileMap.tileShift);
		int desiredAnimation = -1;
		switch (enemyStates[enemyIndex]) {
			case 2: {
				if (finished) {
					boolean idle = false;
					// An approaching enemy walks toward the player while more than 3 columns away
					// and the path is open; otherwise it waits 30 frames in state 3, then returns
					// home.
					if (Math.abs(player.tileX - sprite.tileX) > 3) {
						sprite.facing = player.tileX > sprite.tileX ? 1 : 3;
						if (tileMap.canEnter(sprite)) {
							desiredAnimation = 2;
							sprite.nextTile = sprite.facing == 1
									? sprite.tileX + 1 : sprite.tileX - 1;
						} else {
							idle = true;
						}
					} else {
						idle = true;
					}

					if (idle) {
						enemyStates[enemyIndex] = 3;
						enemyTimers[enemyIndex] = 30;
					}
				}
				break;
			}
			case 3: {
				break;
			}
			// A fighting enemy returns home if the player leaves its row; otherwise it turns
			// toward the player and picks a move by distance in columns.
			case 4: {
				if (finished) {
					if (player.tileY != sprite.tileY) {
						enemyStates[enemyIndex] = 5;
						return;
					}

					int diff;
					int distance = Math.abs(diff = sprite.tileX - player.tileX);
					sprite.facing = diff >= 0 ? 3 : 1;
					// Type 3 lunges from 3 or 2 columns away, remembering its column for
					// endAction, and walks closer when farther unless blocked.
					if (sprite.type == 3) {
						if (distance == 3) {
							desiredAnimation = 9;
							savedTileX = sprite.tileX;
						} else if (distance == 2) {
							desiredAnimation = 6;
							savedTileX = sprite.tileX;
						} else if (distance > 1) {
							if (tileMap.canEnter(sprite) && !isBlocked(sprite, true)) {
								desiredAnimation = 2;
								sprite.nextTile = sprite.facing == 1 ? sprite.tileX
										+ 1 : sprite.tileX - 1;
							} else {
								enemyStates[enemyIndex] = 5;
							}
						}
					} else if (distance > 6) {
						// Other types close in from beyond 6 columns; an attacking enemy in the
						// way makes it hold position.
						if (tileMap.canEnter(sprite)) {
							if (!isBlocked(sprite, true)) {
								desiredAnimation = 2;
								sprite.nextTile = sprite.facing == 1 ? sprite.tileX
										+ 1 : sprite.tileX - 1;
							}
						} else {
							enemyStates[enemyIndex] = 5;
						}
					} else if (distance < 4 && tileMap.canStepBack(sprite)) {
						// Too close (under 4 columns) with room behind: it backs off on two frames
						// out of three, and on the third sets a 5-frame delay.
						if (frameCount % 3 != 0) {
							desiredAnimation = 3;
							sprite.nextTile = sprite.facing == 1 ? sprite.tileX
									- 1 : sprite.tileX + 1;
						} else {
							enemyAlert[enemyIndex] = 5;
						}
					}

					// When no move was chosen, the enemy attacks using its enemyAlert counter.
					if (desiredAnimation == -1) {
						// Types 3 and up wait out the delay, then play attack animation 1, reset
						// the delay to alertDelay plus -7 to 7, and alert neighbours in reach.
						if (sprite.type >= 3) {
							if (enemyAlert[enemyIndex] > 0) {
								enemyAlert[enemyIndex]--;
								break;
							}
							sprite.facing = player.tileX > sprite.tileX ? 1 : 3;
							desiredAnimation = 1;
							enemyAlert[enemyIndex] = alertDelay[sprite.type] + random.nextInt() % 8;
							alertNeighbors(sprite);
							break;
						}
						int counter;
						// Example for the other types: a counter of 3 plays three attack frames,
						// each costing 1 unit unless dodging. At 0 it turns negative, for example
						// -10+2 = -8, and rests 8 decisions. On reaching 0 it rearms to rearmDelay
						// plus -3 to 3.
						if ((counter = enemyAlert[enemyIndex]) > 0) {
							counter--;
							desiredAnimation = 1;
							if (!dodging) {
								damage(1, true);
							} else if (counter == 0) {
								hitStreak++;
							}

							if (counter == 0) {
								counter = -alertDelay[sprite.type] + random.nextInt() % 8;
							}
						} else if (++counter >= 0) {
							counter = rearmDelay[sprite.type] + random.nextInt() % 4;
							alertNeighbors(sprite);
						}
						enemyAlert[enemyIndex] = counter;
					}
				}
				break;
			}

			// Walks one column per finished animation toward homeTileX, then restores the default
			// facing and restarts its script from the beginning in state 0.
			case 5: {
				if (finished) {
					if (sprite.tileX > sprite.homeTileX) {
						sprite.facing = 3;
						desiredAnimation = 2;
						sprite.nextTile = sprite.facing == 1 ? sprite.tileX + 1 : sprite.tileX - 1;
						break;
					}
					if (sprite.tileX < sprite.homeTileX) {
						sprite.facing = 1;
						desiredAnimation = 2;
						sprite.nextTile = sprite.facing == 1 ? sprite.tileX + 1 : sprite.tileX - 1;
						break;
					}
					sprite.facing = sprite.defaultFacing;
					enemyStates[enemyIndex] = 0;
					enemyCounters[enemyIndex] = 0;
					sprite.scriptPos = 0;
					sprite.repeatCount = 0;
				}
				break;
			}
			// States 0 and 3 reach here; the enemy runs its own byte script, which restarts from
			// the beginning whenever it ends.
			default: {
				runScript(sprite,
						enemyScripts[enemyIndex], finished);
				if (sprite.scriptPos == -1) {
					sprite.scriptPos = 0;
				}
				return;
			}
		}

		if (desiredAnimation != -1) {
			sprite.setAction(desiredAnimation, false);
			sprite.advanceFrame();
		}

	}

	/**
	 * Executes at most one step of a byte script per call: a pending wait, then a pending repeat,
	 * then the next opcode. Repeats and opcodes run only when the animation has finished, and
	 * scriptPos -1 tells the caller the script ended.
	 */
	public static final void runScript(Sprite sprite, byte[] script, boolean finished) {
		// On the final wait tick the sprite's effect and animation are cleared; on earlier ticks a
		// sprite with no animation is set back to idle.
		if (sprite.waitTicks > 0) {
			sprite.waitTicks--;

			if (sprite.waitTicks == 0) {
				sprite.effect = null;
				sprite.animId = -1;
				return;
			}

			if (sprite.animId == -1) {
				sprite.setAction(0, false);
			}
			return;
		}

		if (!finished) {
			return;
		}

		// Each repeat sets nextTile one column ahead and replays repeatAction; opcode 3 uses this
		// to walk N tiles.
		if (sprite.repeatCount > 0) {
			sprite.nextTile = sprite.facing == 1 ? sprite.tileX + 1 : sprite.tileX - 1;
			sprite.repeatCount--;
			sprite.setAction(sprite.repeatAction, false);
			sprite.advanceFrame();
			return;
		}

		if (sprite.scriptPos >= script.length) {
			sprite.scriptPos = -1;
			return;
		}

		runScriptOp(sprite, script);
	}

	/**
	 * Opcodes read their operands as signed bytes that follow them: 1 and 2 set facing, 3 walks N
	 * tiles, 4 waits N ticks, 5 plays an action, 6 repeats an action N times, 7 restarts, and 8
	 * sets tile position and facing. Other values consume only the opcode byte.
	 */
	public static final void runScriptOp(Sprite sprite, byte[] script) {
		switch (script[sprite.scriptPos++]) {
			case 1: {
				sprite.facing = 3;
				return;
			}
			case 2: {
				sprite.facing = 1;
				return;
			}
			case 3: {
				sprite.nextTile = sprite.facing == 1 ? sprite.tileX + 1 : sprite.tileX - 1;
				sprite.repeatAction = 2;
				sprite.repeatCount = script[sprite.scriptPos++];
				return;
			}
			case 4: {
				sprite.waitTicks = script[sprite.scriptPos++];
				return;
			}
			case 5: {
				sprite.setAction(script[sprite.scriptPos++], false);
				sprite.advanceFrame();
				return;
			}
			case 6: {
				sprite.repeatAction = script[sprite.scriptPos++];
				sprite.repeatCount = script[sprite.scriptPos++];
				return;
			}
			case 7: {
				sprite.scriptPos = 0;
				return;
			}
			case 8: {
				// Java evaluates arguments left to right, so x is read before y, and the facing
				// byte third.
				sprite.setPosition(script[sprite.scriptPos++], script[sprite.scriptPos++]);
				sprite.facing = script[sprite.scriptPos++] == 0 ? 3 : 1;
				break;
			}
		}
	}

	/**
	 * Returns the input bit for a key code; digit codes 48 to 56 are the MIDP keypad numbers, and
	 * each is paired with a negative device code.
	 */
	public final int keyToMask(int key) {
		// While a message is showing, keys map to paging bits, and the keyDisabled flags do not
		// apply.
		if (messageLines != null) {
			switch (key) {
				case -1:
				case 50: {
					return 32;
				}

				case -2:
				case 56: {
					return 16;
				}

				case -7:
				case -5:
				case -10:
				case 53: {
					return 64;
				}

				case -4:
				case 54: {
					return 128;
				}
			}

			return 0;
		}

		// Bits 1, 2, 4 and 8 are right, left, up and down, and 0x80 is fire. The keyDisabled index
		// equals the keypad digit, so disabling 5 turns off fire from both of its codes.
		switch (key) {
			case -7: {
				return 256;
			}
			case -5:
			case 53: {
				if (keyDisabled[5]) {
					return 0;
				}
				return 0x80;
			}
			case -4:
			case 54: {
				if (keyDisabled[6]) {
					return 0;
				}
				return 0x1;
			}
			case -3:
			case 52: {
				if (keyDisabled[4]) {
					return 0;
				}
				return 0x2;
			}
			case -2:
			case 56: {
				if (keyDisabled[8]) {
					return 0;
				}
				return 0x8;
			}
			case -1:
			case 50: {
				if (keyDisabled[2]) {
					return 0;
				}
				return 0x4;
			}
			case 48: {
				return 512;
			}
			case 49: {
				if (keyDisabled[1]) {
					return 0;
				}
				return 16;
			}
			case 51: {
				if (keyDisabled[3]) {
					return 0;
				}
				return 32;
			}
		}

		return 0;
	}

	/**
	 * Starts the given script track if it is not already running.
	 */
	public static final short sendCommand(int track, int variant, int priority) {
		// Boss and end tracks start a different sound before the track itself is started.
		if (track >= 0) {
			if (track == bossTrack) {
				SoundPlayer.play(2);
			} else if (track == endTrack) {
				SoundPlayer.play(3);
			}

			if (!isActive(trackScripts[track])) {
				short[] script;
				// Reads the track's second data word before restarting; it is returned when it is
				// 1 or less, else 0. -1 means the track is invalid or already running.
				short out = (script = trackScripts[track])[6];
				(script)[0] = 7;
				script[2] = 0;
				script[1] = 0;
				script[3] = (short) variant;
				script[4] = (short) priority;

				if (out <= 1) {
					return out;
				}
				return 0;
			}
		}

		return -1;
	}

	public static final boolean isActive(short[] track) {
		if (track != null && track[0] > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Resolves a script's actor reference by group: 0 is the player, then enemies, static actors,
	 * props and decor. Any other group gives null.
	 */
	private Sprite getActor(int group, int index) {
		switch (group) {
			case 0:
				return player;
			case 1:
				return enemies[index];
			case 2:
				// Recording the visit frame lets restoreCheckpoint re-initialise only static
				// actors a track touched since the checkpoint.
				actorVisits[index] = frameCount;
				return staticActors[index];
			case 3:
				return props[index];
			case 4:
				return decor[index];
		}
		return null;
	}

	/**
	 * Runs one track's commands until one sets a non-zero wait. Reaching the end repeats the track
	 * until its repeat limit in data word 5 is met; a limit of 0 or less repeats forever.
	 */
	public void runTrack(int track) {
		if (track == this.trackId) {
			return;
		}
		boolean stepped = false;
		short[] running;
		// A stopped track has read position 0, so it returns at once.
		if ((running = trackScripts[track]) == null ||
				running[0] <= 0) {
			return;
		}
		// A wait of 3 becomes 2 right away and reaches -1 on the third following call, when the
		// next command runs; a wait of 0 runs the next command in the same call.
		while (--running[1] == -1) {
			stepped = true;
			if (autoCloseMessage) {
				messageLines = null;
				autoCloseMessage = false;
			}

			// Replay counts in slot 2; a boss or end track finishing clears both ids and completes
			// the scene.
			if (running[0] == running.length) {
				if (++(running)[2] >= running[5] &&
						(running)[5] > 0) {
					running[0] = 0;

					if (track == bossTrack
							|| track == endTrack) {
						bossTrack = -1;
						endTrack = -1;
						advanceScene();
					}
					return;
				}

				running[0] = 0x7;
				running[1] = 0;
			}

			// Every command is its id followed by its wait, then its operands; each case must
			// consume exactly its operands or the next read is misaligned.
			short cmd = running[running[0]++];
			running[1] = running[running[0]++];
			switch (cmd) {
				case 0: {
					cameraFollow = false;
					targetCamX = running[running[0]++];
					targetCamY = running[running[0]++];
					cameraSpeed = running[running[0]++];
					// A non-positive speed becomes Integer.MAX_VALUE, which makes update snap the
					// camera to the target.
					if (cameraSpeed <= 0) {
						cameraSpeed = Integer.MAX_VALUE;
					}
					break;
				}

				case 1: {
					cameraFollow = true;
					cameraSpeed = running[running[0]++];
					if (cameraSpeed <= 0) {
						cameraSpeed = Integer.MAX_VALUE;
					}
					break;
				}

				case 2: {
					inputLocked = true;
					inputMask = 0;
					break;
				}

				case 3: {
					inputLocked = false;
					break;
				}

				case 5: {
					frozen = running[running[0]++] != 0;
					break;
				}

				case 6: {
					int column = running[running[0]++];
					int row = running[running[0]++];
					layers[mapIndex].setTile(column, row, (byte) 0);
					break;
				}

				case 18: {
					// Starts the shake from the last pair of the table, so it lasts one frame per
					// pair.
					shakeCount = shakeTable.length >> 1;
					break;
				}

				case 19: {
					// Assigns a 1-based byte script to an actor (see updateActors) and restarts it
					// with no pending wait or repeat.
					Sprite sprite = getActor(
							running[running[0]++],
							running[running[0]++]);
					sprite.scriptIndex = running[running[0]++];
					sprite.scriptPos = 0;
					sprite.waitTicks = 0;
					sprite.repeatCount = 0;
					sprite.animId = -1;
					sprite.active = true;
					break;
				}

				case 39: {
					for (int k = 0; k < keyDisabled.length; k++) {
						keyDisabled[k] = false;
					}

					inputMask = 0;
					break;
				}

				case 40: {
					for (int k = 0; k < keyDisabled.length; k++) {
						keyDisabled[k] = true;
					}

					inputMask = 0;
					break;
				}

				case 41: {
					short key = running[running[0]++];
					keyDisabled[key] = false;
					break;
				}

				case 42: {
					getActor(running[running[0]++], running[running[0]++]).active = true;
					break;
				}

				case 43: {
					getActor(running[running[0]++], running[running[0]++]).active = false;
					break;
				}

				case 44: {
					short column = running[running[0]++];
					short row = running[running[0]++];
					// The track stores tile ids 3 lower than the values written into the layer.
					int tile = running[running[0]++] + 3;
					layers[mapIndex].setTile(column,
							row, (byte) tile);
					break;
				}

				case 45: {
					setLimits(
							running[running[0]++],
							running[running[0]++],
							running[running[0]++] != 0);
					break;
				}

				case 46: {
					// Pauses this track until onKeyPressed sees the key mask given here.
					awaitedKey = running[running[0]++];
					trackId = track;
					break;
				}

				case 48: {
					advanceScene();
					break;
				}

				case 50: {
					Sprite sp = getActor(running[running[0]++], running[running[0]++]);
					short next = running[running[0]++];
					sp.reset();
					sp.active = true;
					sp.setAction(next, false);
					break;
				}

				case 54: {
					short target = running[running[0]++];
					short variant = running[running[0]++];
					short priority = running[running[0]++];
					// The fourth operand is skipped.
					running[0]++;
					sendCommand(target, variant, priority);
					break;
				}

				case 56: {
					Sprite sp;
					(sp = getActor(running[running[0]++], running[running[0]++]))
							.setAction(running[running[0]++], false);
					sp.active = true;
					break;
				}

				case 70: {
					// Starts a scripted walk to tile column and row with the given mode; the track
					// stays paused and input locked until updatePlayer reports it reached.
					exitX = running[running[0]++];
					exitY = running[running[0]++];
					exitSide = 0;
					exitMode = running[running[0]++];
					trackId = track;
					inputLocked = true;
					inputMask = 0;
					break;
				}

				case 76: {
					short side = running[running[0]++];
					trackId = track;
					// Side 0 turns the player to face 3 with mode 4; any other side faces 1 with
					// mode 6.
					exitMode = side == 0 ? 4 : 6;
					exitX = 0;
					exitY = 0;
					exitSide = side == 0 ? 3 : 1;
					inputLocked = true;
					inputMask = 0;
					break;
				}

				case 77: {
					barTarget = running[running[0]++];
					break;
				}

				case 78: {
					inputLocked = true;
					pendingAction = running[running[0]++];
					trackId = track;
					break;
				}

				case 81: {
					setCheckpoint(running[running[0]++], running[running[0]++]);
					break;
				}

				case 83: {
					tileMap.setObjectHidden(running[running[0]++], running[running[0]++],
							running[running[0]++] == 0);
					break;
				}

				case 84: {
					short group = running[running[0]++];
					short textId = running[running[0]++];
					// Close mode 1 lets tracks keep running and closes the message at the next
					// track step; 0 waits for the player; other values keep the previous setting.
					switch (running[running[0]++]) {
						case 0: {
							autoCloseMessage = false;
							break;
						}
						case 1: {
							autoCloseMessage = true;
							break;
						}
					}

					showMessage(GameCanvas.getText(group, textId), running[running[0]++]);
					break;
				}

				case 85: {
					// Shows a marker panel above any actor; slot and pixel offset are passed
					// straight to layoutPanel.
					targetActor = getActor(running[running[0]++], running[running[0]++]);
					markerSlot = running[running[0]++];
					markerOffset = running[running[0]++];
					break;
				}

				case 86: {
					targetActor = null;
					break;
				}
			}

			// With loop set, waits are zeroed, so commands run back to back within one call.
			if (loop) {
				running[1] = 0;
			}
		}

		if (loop && !stepped) {
			running[1] = 0;
		}
	}

	/**
	 * Takes limits in tile columns, with -1 meaning none, and stores them in pixels.
	 */
	private void setLimits(int left, int right, boolean follow)
	{
		leftLimit = left;
		rightLimit = right;
		limitFollow = follow;

		if (leftLimit != -1) {
			leftLimit *= TileMap.tileSize;
		}
		if (rightLimit != -1) {
			rightLimit *= TileMap.tileSize;
		}
	}

	/**
	 * A null stream means no saved data and starts at level 0; otherwise the byte order must match
	 * writeSettings.
	 */
	public static final void readSettings(DataInputStream dis) throws IOException {
		if (dis == null) {
			currentLevel = 0;
			return;
		}
		currentLevel = dis.readByte();
		tickLimit = dis.readByte();
	}

	public static final void writeSettings(DataOutputStream dos) throws IOException {
		dos.writeByte(currentLevel);
		dos.writeByte(tickLimit);
	}

	/**
	 * Draws frame image 5 centred at the top and blacks out the empty part of the bar. For
	 * example, a 40-pixel frame gives a 34-pixel bar, and half health covers the right 17 pixels.
	 */
	private void drawHealthBar() {
		graphics.translate(-graphics.getTranslateX(),
				-graphics.getTranslateY() + (topOffset));
		graphics.setClip(0, 0, viewWidth,
				viewHeight + topOffset);
		int frameWidth = GMIDlet.imageWidth(5);
		int x = viewWidth - frameWidth >> 1;
		GMIDlet.drawImage(5, x, 0, 0x14);
		int barWidth = frameWidth - 6;
		int filled = (barWidth * player.health)
				/ player.maxHealth;

		graphics.setColor(0);
		graphics.fillRect(((x + 3)
				+ (filled)), 2, ((barWidth)
						- (filled)),
				3);
	}

	/**
	 * Draws a small meter centred on x with the unshaken view offsets. stage picks the frame cell,
	 * negative values show as empty, and a max of 0 or less draws nothing.
	 */
	public static final void drawBar(int x, int y, int cur, int max, int stage) {
		if (max > 0) {
			if (cur < 0) {
				cur = 0;
			}

			int frameWidth = GMIDlet.imageWidth(6);
			int barWidth = frameWidth - 2;
			int left = x + (offsetX
					- (frameWidth / 2));
			int top = y + offsetY;
			GMIDlet.drawImageCell(6, left, top, 1, 2, 0, stage);
			// For example, an 18-pixel frame gives a 16-pixel bar, and cur 5 of max 20 fills 4
			// pixels and blacks out 12.
			int filled = (barWidth * cur) / max;

			graphics.setColor(0);
			graphics.fillRect(((left + 1)
					+ (filled)), ((top)
							+ ((1))), ((barWidth)
									- (filled)),
					2);
		}
	}

	/**
	 * Damage is in 1/256 health units unless wholeUnits is set, in which case it is shifted by 8,
	 * so damage(3, true) removes 768. Dead players and godMode take none.
	 */
	public final void damage(int dmg, boolean wholeUnits) {
		if (godMode) {
			return;
		}

		if (wholeUnits) {
			dmg <<= 8;
		}

		// Reaching zero plays the death animation, starts the 30-frame reset and cancels any
		// contest.
		if (player.health > 0) {
			player.health -= dmg;

			if (player.health <= 0) {
				player.health = 0;
				player.setAction(20, false);
				exitCountdown = 30;

				state = 0;
				currentAction = null;
			}
		}
	}

	public static final void resetSettings() {
		tickLimit = 0;
		currentLevel = 0;
	}

	/**
	 * Wraps the text to the width left of the icon and opens the banner at full height at once;
	 * clearing inputMask keeps the key that triggered it from paging.
	 */
	public final void showMessage(String sText, int icon) {
		messageIcon = icon;
		inputMask = 0;
		messageLines = MenuScreen.wrapText(sText, viewWidth
				- messageMargin - 6, 1);
		bannerHeightNow = bannerFullHeight;
	}

	/**
	 * Fills the banner area and draws three green lines along its lower edge.
	 */
	public final void drawBanner() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, viewWidth, bannerHeightNow);
		int bottom = bannerHeightNow;

		graphics.setColor(0x57B949);
		graphics.drawLine(0, bottom, viewWidth, bottom);

		graphics.setColor(0x4C710B);
		graphics.drawLine(0, bottom - 1, viewWidth,
				bottom - 1);

		graphics.setColor(0x32520D);
		graphics.drawLine(0, bottom - 2, viewWidth,
				bottom - 2);
	}

	/**
	 * Snapshots tile objects and each enemy and static actor so restoreCheckpoint can roll them
	 * back.
	 */
	private void saveEntitySnapshot() {
		int[] objects = tileMap.objects;
		if (entitySnapshot == null) {
			entitySnapshot = new int[objects.length];
		}

		System.arraycopy(objects, 0, entitySnapshot, 0, objects.length);

		for (int i = 0; i < enemies.length; i++) {
			enemies[i].snapshot();
		}

		for (int i = 0; i < staticActors.length; i++) {
			staticActors[i].snapshot();
		}
	}

	/**
	 * Stores the checkpoint position and frame; actors visited by tracks after this frame are
	 * re-initialised on restore.
	 */
	private void setCheckpoint(int x, int y) {
		checkpointX = x;
		checkpointY = y;
		checkpointFrame = frameCount;

		saveEntitySnapshot();
	}

	/**
	 * Puts the player back at the checkpoint, restores the enemies and tile objects, and
	 * re-initialises static actors visited since the checkpoint.
	 */
	private void restoreCheckpoint() {
		player.x = checkpointX;
		player.y = checkpointY;

		player.reset();
		player.reinit();

		player.advanceFrame();
		for (int i = 0; i < enemies.length; i++)
			enemies[i].restore();

		for (int i = 0; i < staticActors.length; i++)
			if (actorVisits[i] >= checkpointFrame)
				staticActors[i].reinit();

		System.arraycopy(entitySnapshot, 0, tileMap.objects, 0, entitySnapshot.length);
	}

	/**
	 * An actor with a non-zero scriptIndex runs that 1-based script; when it ends, scriptIndex
	 * returns to 0, so unlike enemy scripts it plays once.
	 */
	public final void updateActors(Sprite[] actors) {
		for (int i = 0; i < actors.length; i++) {
			Sprite a;
			if ((a = actors[i]).scriptIndex != 0) {

				boolean finished = a.advanceFrame();
				if (a.animId == 0) {
					finished = true;
				}

				runScript(a, scripts[a.scriptIndex - 1], finished);
				if (a.scriptPos == -1) {
					a.scriptIndex = 0;
				}
			} else {
				a.advanceFrame();
			}
		}
	}

	/**
	 * Mode 1 fades in, from step 15 down; mode 2 fades out, from step 0 up; other modes keep the
	 * current step.
	 */
	public static final void setMode(int mode) {
		fadeMode = mode;
		if (mode == 1) {
			fadeStep = 15;
		}
		if (mode == 2) {
			fadeStep = 0;
		}
	}

	/**
	 * Draws one overlay step per call. Fade-in draws steps 15 to 0 and fade-out draws 0 to 15, 16
	 * frames each, and then the mode returns to 0.
	 */
	public static final void tickFade() {
		switch (fadeMode) {
			case 1: {
				GameCanvas.drawGradientBar(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, fadeStep);
				fadeStep--;
				if (fadeStep == -1) {
					fadeMode = 0;
					return;
				}
				break;
			}
			case 2: {
				GameCanvas.drawGradientBar(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, fadeStep);
				fadeStep++;
				if (fadeStep == 16) {
					fadeMode = 0;
				}
				break;
			}
		}
	}

	/**
	 * Puts an enemy back in idle animation and state 0 and clears all of its counters and its
	 * alert flag.
	 */
	private void resetActor(int index) {
		Sprite enemy;
		(enemy = enemies[index]).reinit();
		enemy.setAction(0, false);
		enemy.advanceFrame();

		enemyStates[index] = 0;
		enemyTargeted[index] = false;

		enemyAlert[index] = 0;
		enemyCooldowns[index] = 0;
		enemyCounters[index] = 0;
		enemyTimers[index] = 0;
	}

	/**
	 * Each script is a length-prefixed byte block followed by a short that is read and discarded.
	 */
	public static final byte[][] readScripts(DataInputStream dis) throws IOException {
		byte[][] scripts = new byte[dis.readShort()][];
		for (int i = 0; i < scripts.length; i++) {
			scripts[i] = new byte[dis.readShort()];
			dis.readFully(scripts[i]);
			dis.readShort();
		}
		return scripts;
	}
}
