/*
 * Drives a MIDP game from one Canvas. run() loops over canvasMode: it makes the canvas current and
 * re-enters itself on a new thread, then loads all resources, runs menu frames, loads a level and
 * runs gameplay, and destroys the MIDlet at mode -1. paint dispatches on the static state through
 * the intro image, splash, loading screen, intro text, menus and game. Key events go straight to
 * GameScreen during play or are queued in pendingKey for the loop thread. Menus are MenuScreen
 * objects built here with numeric action ids that handleButton and handleExtraButton map to
 * navigation, settings, level starts and exit. Settings, the language choice and GameScreen's
 * serialized progress share one RMS record, and texts, font and title image are reloaded on each
 * language change.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Set by the constructor so static methods such as loadTexts and loadTitleImage can reach the
     * canvas for resource loading and applyLanguage.
     */
    public static GameCanvas instance = null;
    /**
     * Time at which the menu loop plays sound cue 0; Long.MAX_VALUE means no cue is pending.
     * syncAfterHide arms it one second after a return to the foreground in the menus, and the loop
     * and hideNotify disarm it.
     */
    public long idleDeadline = Long.MAX_VALUE;

    public static GMIDlet midlet;
    public final Display display;
    public static Graphics graphics;
    public Image introImage;

    /**
     * Values for state: the negative ones are the startup screens (intro image -3, splash -2,
     * loading -1), 0 is the intro text, STATE_GAME is live play, STATE_MENU is the menus and
     * STATE_LOADING_GAME the level loading screen; advanceIntro walks from -3 up to STATE_MENU.
     */
    private static final int STATE_LOGO = -2;
    private static final int STATE_INTRO = -3;
    private static final int STATE_BEFORE_MENU = -1;
    private static final int STATE_MENU = 2;
    private static final int STATE_GAME = 1;
    private static final int STATE_LOADING_GAME = 3;

    /** Состояния программы */
    public static int state = STATE_LOGO;
    /**
     * Step of the run() state machine: 1 show canvas and spawn thread, 2 load resources, 3 menu
     * loop, 4 load level, 5 gameplay, -1 quit. Changes made by key handlers and menu actions take
     * effect when the loop next tests it.
     */
    public int canvasMode = 1;

	/**
	 * Screen size
	 */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Collects the keys typed after '#' while collectingCode is true; it is compared once it holds
     * three characters.
     */
    private StringBuffer keyBuffer = new StringBuffer(3);
    private boolean cheatEnabled;
    private boolean collectingCode;
    public static GameScreen game;
    /**
     * Absolute time in milliseconds after which advanceIntro moves to the next startup screen.
     */
    private long stateDeadline;
    public static Thread gameThread;
    /**
     * Latest key handed from the event thread to the loop thread; 0 means none, and a newer key
     * overwrites one not yet consumed. In gameplay, -6 opens the pause menu.
     */
    public int pendingKey;
    /**
     * lastShowTime is 0 while hidden and set by showNotify; hideTime is set by hideNotify and
     * cleared by syncAfterHide, which waits until lastShowTime is positive again.
     */
    public long lastShowTime;
    public long hideTime;
    public int menuTop;

    /**
     * Объект для синхронизации процессов анимации в отдельном потоке и отрисовки изображения.
     */
    private static final Object paintLock = new Object();
    /**
     * Used only for timed waits on the loop thread, so frame pacing and the background wait never
     * hold paintLock.
     */
    private final Object sleepLock = new Object();

    public static MenuScreen currentMenu;
    public MenuScreen mainMenu;
    public MenuScreen gameMenu;
    public MenuScreen languageMenu;
    public MenuScreen levelMenu;
    public MenuScreen confirmMenu;
    public MenuScreen optionsMenu;
    public MenuItem okButton, cancelButton, backButton, optionSelector, languageSelector;
    public MenuItem resetButton, saveButton;
    public MenuItem startLevelButton, exitButton;
    public MenuItem resumeButton;

    /**
     * Settings byte saved first in the record; the low two bits (mask 3) hold the sound choice
     * read by flagBit(3) and changed through setFlag.
     */
    public static byte soundFlags = 0x04;

    /**
     * True, когда пользователь применит или отменит настройки.
     */
    public static boolean optionsChanged;

    /**
     * First string array of the current language's text file; menus index it by fixed positions.
     */
    public static String [] localStrings;

    /**
     * Таблица строк.
     */
    public static String [][] stringTable;

    /**
     * Количество локализаций
     */
    public static byte languageCount;

    /**
     * Выбранная локализация
     */
    public static byte languageIndex;

    /**
     * Суффиксы файлов для каждой локализации.
     */
    public static String[] languageCodes;

    /**
     * Суффикс текущей локализации.
     */
    public static String langSuffix;

    public static String portalUrl;
    /**
     * GameScreen's settings as produced by GameScreen.writeSettings, or null when none are stored;
     * readSaveRecord restores it and writeSaveRecord stores it after the two settings bytes.
     */
    public static byte[] savedState;

    public static String[] introLines;

    // Значение bloodColor задается в файле lang
    public static int bloodColor = 0;

    private Image splashImage, tileImage;
    /**
     * Progress bar fraction and its distance from the bottom edge; progressMax must be nonzero
     * whenever drawProgressBar runs, since it divides by it.
     */
    public static int progressValue, progressMax, progressBarY = 20;
    public MenuItem urlButton;
    public static String demoUrl, demoMessage;
    public static boolean demoMode;
    /**
     * One byte per level read from "/l"; its length is the level count used by the level menu, and
     * startLevel copies entry n into GameScreen.currentLevel.
     */
    public static byte[] levelData;

    public GameCanvas(GMIDlet midlet)
    {
        GameCanvas.midlet = midlet;
        display = Display.getDisplay(midlet);

        instance = this;
        MenuScreen.display = this;
        // -1 marks that no language is chosen; readSaveRecord may overwrite it, and
        // loadLanguageList picks from the device locale only while it is still negative.
        languageIndex = -1;
    }

    public final void start()
    {
        // Runs the loop on the caller's thread; with canvasMode 1 that only shows the canvas and
        // starts gameThread, which does the rest.
        run();
    }

    /** Перерисовка экрана */
    public final void paint(Graphics g)
    {
        // Size is re-read on each paint so the static fields used elsewhere match the current
        // screen.
        screenWidth = getWidth();
        screenHeight = getHeight();

		// This frame's Graphics is published through static fields so the other drawing code
		// paints with it.
		graphics = g;
		GMIDlet.graphics = g;
        GameScreen.graphics = g;
        FontRenderer.graphics = g;

        // One screen per state; any state not listed here falls through to the current menu, which
        // covers STATE_MENU and STATE_LOADING_GAME.
        if(state == STATE_GAME)
        {
            game.render();
        }
        else
        if(state == STATE_LOGO)
        {
            drawSplash();
        }
        else
        if(state == STATE_INTRO)
        {
            drawIntro();
        }
        else
        if(state == STATE_BEFORE_MENU)
        {
            drawLoadingScreen();
        }
        else
        if(state == 0)
        {
            // Текст вступления
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            int y, h = FontRenderer.getAdvance(0);

            // Centres the wrapped intro lines plus two lines from string group 4; a 320 px screen,
            // 4 lines and a 20 px advance give y = (320 - 6 * 20) / 2 = 100.
            y = (screenHeight - (introLines.length + 2) * h) / 2;

            for(int i = 0; i < introLines.length; i ++)
            {
            	FontRenderer.drawString(0, introLines[i], screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                y += h;
            }
            FontRenderer.drawString(0, getText(4, 2), screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            FontRenderer.drawString(0, getText(4, 3), screenWidth / 2, y + h, Graphics.TOP | Graphics.HCENTER);
        }
        else
        if(currentMenu != null)
        {
            // The pause menu is drawn over the game scene, framed by 18 px black bands and green
            // lines at top and bottom.
            if(currentMenu == gameMenu)
            {
                game.render();

                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, 18);
                g.fillRect(0, screenHeight - 18, screenWidth, 18);

                g.setColor(0xff00);
                g.drawLine(0, 18, screenWidth, 18);
                g.drawLine(0, screenHeight - 18, screenWidth, screenHeight - 18);

                g.setColor(0xbb00);
                g.drawLine(0, 19, screenWidth, 19);
                g.drawLine(0, screenHeight - 18 - 1, screenWidth, screenHeight - 18 - 1);

                currentMenu.paint(g);
            }
            else
            {
                // Other menus get a black background, with the centred icon unless flag bit 0x4000
                // is set.
                drawBlackScreen((currentMenu.flags & 0x4000) == 0);

                // With flag bit 0x2000 the menu paints under paintLock, which loadTexts holds
                // while it swaps strings, title image and font, so such a menu is never drawn
                // halfway through a language change.
                if((currentMenu.flags & 0x2000) != 0)
                {
                    synchronized (paintLock)
                    {
                        currentMenu.paint(GMIDlet.graphics);
                    }
                }
                else
                {
                    currentMenu.paint(g);
                }
            }
        }

        // The level loading screen from createInfoMenu(5) gets its bar 30 px above the bottom
        // instead of the default 20.
        if(state == STATE_LOADING_GAME)
        {
        	progressBarY = 30;
        	drawProgressBar();
        }

        // Cheat indicator: a green 'C' once cheats are on, followed by the keys typed so far while
        // a code is being entered.
        if(cheatEnabled)
        {
            int x = 0;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xff00);
            g.drawChar('C', x, 0, 0);
            x += Font.getDefaultFont().charWidth('C');
            if(collectingCode)
            {
                g.drawString(keyBuffer.toString(), x, 0, 0);
            }
        }
	}

    private void loadSplashImages()
    {
        // "/lm" holds two images in sequence, the centred splash and the strip tiled along the
        // edges; if reading fails the fields stay null and drawSplash draws nothing.
        InputStream s = getClass().getResourceAsStream("/lm");

        try
        {
            DataInputStream ds = new DataInputStream(s);

            splashImage = GMIDlet.readImage(ds, -1);
            tileImage = GMIDlet.readImage(ds, -1);
        }
        catch (Exception ignored){}
        finally
        {
            try {
                s.close();
            } catch (Exception ignored) {}
        }
    }

    private void releaseSplashImages()
    {
        splashImage = null;
        tileImage = null;
    }

    private void drawSplash()
    {
        // Nothing is drawn before loadSplashImages or after releaseSplashImages.
        if(splashImage == null)
        {
            return;
        }

        Graphics g = GMIDlet.graphics;

        g.setColor(0xffffff);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);

        GMIDlet.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

        // Tiles the strip across the full width once along the top and once flush with the bottom;
        // the last tile may extend past the right edge.
        int tw = tileImage.getWidth();
        int th = tileImage.getHeight();
        int y = 0;
        for (int x = 0; x < screenWidth; x += tw)
            g.drawImage(tileImage, x, y, 0);

        y = screenHeight - th;
        for (int x = 0; x < screenWidth; x += tw)
            g.drawImage(tileImage, x, y, 0);
    }

    /**
     * Draw intro
     */
    public final void drawIntro()
    {
        int sh = getHeight();

        // Loaded lazily because advanceIntro clears introImage when the intro state ends.
        if(introImage == null)
        {
            // Intro image
            loadIntroImage();
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), sh);
        graphics.drawImage(introImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void drawBlackScreen(boolean drawIcon)
    {
        int sw = getWidth();
        int sh = getHeight();

        // Background black
        graphics.setColor(0);
        graphics.fillRect(0, 0, sw, sh);

        if(drawIcon)
        {
            GMIDlet.drawImage(7, sw >> 1, sh >> 1, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    public final void drawLoadingScreen()
    {
        drawBlackScreen(true);
        drawProgressBar();
    }

    /**
     * Set progress bar data & repaint screen
     */
    public final void setProgress(int value, int max)
    {
        // Plain repaint is asynchronous, so the caller is not blocked as it would be with
        // repaintNow.
        progressValue = value;
        progressMax = max;

        repaint();
    }

    public final void drawProgressBar()
    {
        graphics.setColor(0x133040);

        // Subtraction binds tighter than the shift, so this is (screenWidth - 80) / 2; a 240 px
        // screen gives x = 80, centring the 80 px bar.
        int x = screenWidth - 80 >> 1;
        int y = screenHeight - progressBarY;

        graphics.fillRect(x, y, 80, 3);

        graphics.setColor(0xFBB023);
        // Filled width scales with progress: value 5 of max 20 gives 80 * 5 / 20 = 20 px;
        // multiplying first keeps small fractions from rounding to zero.
        graphics.fillRect(x, y, 80 * progressValue / progressMax, 3);

        graphics.setColor(0);
        graphics.drawRect(x, y, 80, 3);
    }

    public final void loadIntroImage()
    {
        try
        {
            // "/br0" holds one image; on failure introImage stays null.
            DataInputStream ds = new DataInputStream(getClass().getResourceAsStream("/br0"));
            introImage = GMIDlet.readImage(ds, -1);
            ds.close();
        }
        catch (Exception e) {}
    }

    /**
     * Moves the startup sequence one step once stateDeadline has passed: intro image, then splash
     * for 2 s, loading screen for 2 s, intro text for 3 s, then STATE_MENU. loadGame polls it
     * between resource reads, so the screens change while loading goes on. Returns true only in
     * the intro-text state after its deadline, and that state becomes STATE_MENU only once
     * mainMenu exists.
     */
    public final boolean advanceIntro()
    {
        long t = System.currentTimeMillis();
        if(t > stateDeadline)
        {
            if (state == STATE_INTRO)
            {
                // The splash images live only while the splash is shown; the next step releases
                // them.
                loadSplashImages();
                stateDeadline = System.currentTimeMillis() + 2000;
                state = STATE_LOGO;
                introImage = null;
                repaintNow();
            }
            else
            if (state == STATE_LOGO)
            {
                stateDeadline = System.currentTimeMillis() + 2000;
                state = STATE_BEFORE_MENU;
                releaseSplashImages();
                repaintNow();
            }
            else
            if (state == STATE_BEFORE_MENU)
            {
                stateDeadline = System.currentTimeMillis() + 3000;
                state = 0;
                repaintNow();
            }
            else
            if (state == 0)
            {
            	// Stays on the intro text until createInfoMenu(4) has built mainMenu, which
            	// loadGame does after all resources are read.
            	if(mainMenu != null)
                {
            		state = STATE_MENU;
                }
            	return true;
            }
        }

        return false;
    }

    /**
     * Marks the canvas visible again; syncAfterHide waits for this value to become positive.
     */
    public final void showNotify()
    {
        this.lastShowTime = System.currentTimeMillis();
    }

    /**
     * Stops sound, cancels the idle cue and pauses any game; the loop thread sees hideTime and
     * blocks in syncAfterHide until showNotify runs.
     */
    public final void hideNotify()
    {
        this.hideTime = System.currentTimeMillis();
        this.lastShowTime = 0;
        idleDeadline = Long.MAX_VALUE;
        SoundPlayer.stop();

        if(game != null)
        {
        	game.pauseGame();
        }
    }

    /**
     * Перерисовать экран
     */
    public final void repaintNow()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * run
     */
    public final void run()
    {
        long t;

        screenWidth = getWidth();
        screenHeight = getHeight();

        main_loop:
        for(;;)
        {
            // Each case sets the next mode and breaks to re-enter the switch; modes 3 and 5 stay
            // in inner loops until canvasMode is changed by a key or menu action.
            switch(canvasMode)
            {
                // Switch display
                case 1:

                    // Case 1 runs on the thread that called start(); it returns after spawning
                    // gameThread, which re-enters run() with canvasMode 2 and does all later work.
                    if(display.getCurrent() != this)
                    {
                        display.setCurrent(this);
                    }

                    canvasMode = 2;

                    // Create game & menu thread
                    gameThread = new Thread(this);
                    gameThread.start();
                    return;

                // load local database
                case 2:
                    // Loads resources and waits out the startup screens; if loading throws,
                    // loadGame returns quietly and the menu loop starts anyway.
                    loadGame();
                    canvasMode = 3;
                    break;

                // menus
                case 3:

                    do
                    {
                        // Blocks here while the application is in the background.
                        syncAfterHide();


                        // t holds this frame's start time; it is reused below to measure how long
                        // the frame took.
                        if((t = System.currentTimeMillis()) > idleDeadline)
                        {
                            // Playing idle cue
                            idleDeadline = Long.MAX_VALUE;
                            SoundPlayer.play(0);
                        }

                        {
                            // The queued key is read and cleared before forwarding, so each key is
                            // handled once; a key arriving meanwhile waits for the next frame.
                            int key = pendingKey;
                            pendingKey = 0;
                            if(key != 0)
                            {
                                forwardKey(key);
                            }
                        }

                        repaintNow();

                        // Frame duration so far; for example 30 ms of work leads to a 40 ms wait,
                        // so each frame lasts at least 70 ms.
                        t = System.currentTimeMillis() - t;

                        Thread.yield();

                        // Кадр не короче 70 мс
                        if(t < 70L)
                        {
                            // Waits the rest of the 70 ms frame on sleepLock.
                            synchronized (sleepLock)
                            {
                                try
                                {
                                    sleepLock.wait(70L - t);
                                }
                                catch (InterruptedException ignored){}
                            }
                        }
                    }
                    while(canvasMode == 3);

                    break;

                // Start game
                case 4:

                    // Builds the level on the loop thread while the loading screen set up by
                    // startLevel is shown, then switches to gameplay.
                    game.loadLevel();
                    canvasMode = 5;
                    break;

                // Game play
                case 5:
                    while(canvasMode == 5)
                    {
                        // Sync
                        boolean resumed = syncAfterHide();

                        // If user has not pressed menu key
                        if(!resumed && pendingKey != -6)
                        {
                            // Renders & returns result
                            if (game.update())
                            {
                                // Level completed
                                game.unloadLevel();

                                // Выходить в меню
                                state = STATE_MENU;
                                // game.update() returning true ends the level: it is unloaded, the
                                // game dropped, and the loop returns to menu mode.
                                canvasMode = 3;
                                game = null;

                                // GameScreen.lastTick holds the index of the level just played
                                // (set by startLevel): after level 0 the demo build shows its demo
                                // menu, after the last level the main menu opens expanded,
                                // otherwise the level list is shown.
                                if(GameScreen.lastTick == 0)
                                {
                                    if(demoMode)
                                    {
                                        showDemoMenu();
                                    }
                                    else
                                    {
                                        showLevelSelect();
                                    }
                                }
                                else
                                if(GameScreen.lastTick >= levelData.length - 1)
                                {
                                    // Last level completed
                                    mainMenu.setExpanded(true);

                                    // Show main menu
                                    showMenu(mainMenu);
                                }
                                else
                                {
                                    // Show level selection
                                    showLevelSelect();
                                }

                                break;
                            }
                            // Keeps updating while the level goes on; a return from the background
                            // or key -6 skips to the pause path below.
                            continue;
                        }

                        // Menu key pressed or returned from background
                        pendingKey = 0;
                        // Pause path: the key is consumed and the loop goes back to menu mode
                        // after this pass.
                        canvasMode = 3;

                        // Pause
                        game.pauseGame();

                        gameMenu.layout();

                        // Setting STATE_GAME first makes showMenu switch the state to STATE_MENU,
                        // its path for leaving play.
                        state = STATE_GAME;

                        // Main game menu
                        showMenu(gameMenu);

                        // After a return from the background hideNotify has already stopped sound,
                        // so it is stopped here only for a key-triggered pause.
                        if(!resumed)
                        {
                            SoundPlayer.stop();
                        }
                        break;
                    }
                    break;

                // Leaves the outer loop so the MIDlet is destroyed.
                case -1:
                    break main_loop;
            }
        }
        midlet.notifyDestroyed();
    }

    /*
     * Key pressed
     *
     * @param key code
     */
    public final void keyPressed(int key)
    {
        // While a code is entered every key is captured here and none reaches the menus or the
        // game. At three characters "56*" turns cheats on; with cheats on, the other codes call
        // into GameScreen or flip its flags, and the buffer is cleared.
        if(collectingCode)
        {
            keyBuffer.append((char) key);
            System.out.println(keyBuffer);

            if(keyBuffer.length() == 3)
            {
                String s = keyBuffer.toString();

                if (s.equals("56*"))
                {
                    cheatEnabled = true;
                    keyBuffer.setLength(0);
                    collectingCode = false;
                    return;
                }

                if (cheatEnabled)
                {
                    if (s.equals("57*"))
                    {

                    }
                    else
                    if (s.equals("11*")) // next stage
                    {
                        if(game != null)
                        {
                            game.advanceScene();
                        }
                    }
                    else
                    if (s.equals("22*"))
                    {
                        // Raises GameScreen.tickLimit to one below the level count;
                        // showLevelSelect and showMenu read it as the number of unlocked levels.
                        GameScreen.tickLimit = levelData.length - 1;
                    }
                    else
                    if (s.equals("33*")) // God's mode
                    {
                        GameScreen.godMode = !GameScreen.godMode;
                    }
                    else
                    if (s.equals("88*"))
                    {
                        GameScreen.noDecor = !GameScreen.noDecor;
                    }
                    else
                    if (s.equals("99*"))
                    {
                        GameScreen.noShadows = !GameScreen.noShadows;
                    }
                    else
                    if (s.equals("81*"))
                    {

                    }
                    else
                    if (s.equals("82*"))
                    {

                    }
                    else
                    if (s.equals("83*"))
                    {

                    }

                    keyBuffer.setLength(0);
                    collectingCode = false;
                }
            }

        	// Digits keep the code going; any other key, or a fourth character, ends entry and
        	// clears the buffer. With cheats off, '#','1','2','*' compares "12*", finds no match,
        	// and '*' then ends entry.
        	if(keyBuffer.length() != 4 && key >= '0' && key <= '9')
        	{
            	return;
        	}

            keyBuffer.setLength(0);
            collectingCode = false;
            return;
        }

        // '#' is never passed on; it only starts code entry.
        if(key == '#')
        {
            collectingCode = true;
            return;
        }

        // During play keys go to the game directly on the event thread, except -6, which is queued
        // so the loop thread opens the pause menu.
        if(state == STATE_GAME && key != -6)
        {
            game.onKeyPressed(key);
            return;
        }

        pendingKey = key;
    }

    /*
     * Key released
     *
     * @param key code
     */
    public final void keyReleased(int key)
    {
    	// Releases reach the game only during play; in menus they are ignored.
    	if(state == STATE_GAME)
    	{
    		game.onKeyReleased(key);
    	}

    }

    /** Загрузка таблицы строк */
	public static final synchronized void loadStringTables(DataInputStream ds) throws IOException
	{
        // Five string arrays follow localStrings in the text file and become getText groups 0-4;
        // introLines is then wrapped to screenWidth, so the width must already be known.
        stringTable = new String[5][];
        for(int i = 0; i < 5; i ++)
        {
            stringTable[i] = readStringArray(ds);
        }

		// Разбиение текста на "вступительный текст"
        introLines = MenuScreen.wrapText(getText(4, 1), screenWidth, 0);
	}

    /**
     * Сохранить локальные данные в RecordStore
     */
    public final void saveState()
    {
        try
        {
            // Record layout: soundFlags byte, languageIndex byte, then savedState as written by
            // writeSaveRecord; 150 is only the initial buffer size.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(150);
            DataOutputStream ds = new DataOutputStream(baos);

            ds.writeByte(soundFlags);

            ds.writeByte(languageIndex);

            writeSaveRecord(ds, baos, true);
        }
        catch (Exception ignored) {}
    }

    /**
     * Проверяет бит с маской mask в переменной soundFlags
     * @param mask битовая маска
     * @return 1, если хотя бы один из битов маски установлен, иначе 0.
     */
    public static final int flagBit(int mask)
    {
        // Returns 1 when any bit of mask is set, a 0/1 index suited to two-choice selectors such
        // as optionSelector.
        return (mask & soundFlags) > 0 ? 1 : 0;
    }

    /**
     * Устанавливает биты mask в soundFlags
     * @param mask битовая маска
     * @param value новое значение битов
     */
    public static final void setFlag(int mask, int value)
    {
        // Needs a non-null currentMenu; with its flag bit 0x8000 set, the focused item's marquee
        // is restarted with the value 80.
        if((currentMenu.flags & 0x8000) != 0)
        {
            currentMenu.initMarquee((MenuItem) currentMenu.items.elementAt(currentMenu.focusIndex), 80);
        }

        // For masks other than 3 any nonzero value becomes all ones, so every bit of the mask is
        // set; mask 3 takes value as a two-bit field.
        if(mask != 3 && value != 0)
        {
            value = -1;
        }

        // Replaces only the mask bits: soundFlags 0x04 with setFlag(3, 2) gives (0x04 & ~3) | (3 &
        // 2) = 0x06, keeping bit 2.
        soundFlags = (byte) (~mask & soundFlags | mask & value);

        // For the sound field 0 stops playback; a nonzero value restarts cue 0 only when no game
        // exists, while in a game resume (action 16) plays it.
        if(mask == 3)
        {
            if(value == 0)
            {
                // Stop music
                SoundPlayer.stop();
                return;
            }

            // Menu screen
            if(game == null)
            {
                SoundPlayer.stop();
                SoundPlayer.play(0);
            }
        }
    }

    /**
     * Shows the language picker only when asked and more than one language has a text file,
     * otherwise the options menu.
     */
    public final void showLanguageMenu(boolean chooseLanguage)
    {
        if(chooseLanguage && languageCount > 1)
        {
            languageMenu = new MenuScreen(true, -1);
            languageMenu.flags = 0x2007;

            languageMenu.itemAnchor = 17;
            languageMenu.insetX = mainMenu.width >> 1;

            MenuItem m = null;

            // Картинки пунктов меню языка
            for(int i = 0; i < languageCount; i ++)
            {
                try
                {
                    // Each "/lp__<code>" is a short byte length followed by encoded image data; a
                    // missing or broken file just leaves that language out.
                    DataInputStream is = new DataInputStream(getClass().getResourceAsStream(
                    "/lp__" + languageCodes[i]));
                    byte[] data = new byte[is.readShort()];
                    is.readFully(data);
                    is.close();
                    Image image = Image.createImage(data, 0, data.length);
                    m = languageMenu.appendItem(0, image);
                    // Items carry action 50 + i, which handleButton turns back into languageIndex
                    // when the parent menu is languageMenu.
                    m.actionId = 50 + i;
                }
                catch (Exception ignored){}
            }

            try
            {
                DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/lpok"));
                byte[] data = new byte[is.readShort()];
                is.readFully(data);
                is.close();
                Image image = Image.createImage(data, 0, data.length);
                // The confirm image becomes the left command owned by mainMenu; if "/lpok" fails,
                // m is still the last language item loaded, or null when none loaded.
                m = new MenuItem(4, null, image);
                m.owner = mainMenu;
            }
            catch (Exception ignored){}

            languageMenu.leftCommand = m;
            languageMenu.layout();
            languageMenu.listener = this;
            showMenu(languageMenu);
        }
        else
        {
            showMenu(optionsMenu);
        }
    }

    /**
     * Builds menu id 4 (main, plus the options and pause menus), 6 (pause), 3 (options), 7
     * (language), 2 (leave-level prompt) or 8 (portal prompt); any other id returns null so
     * createInfoMenu can handle it.
     */
    public final MenuScreen createMenu(int id, MenuScreen prevMenu)
    {
        MenuScreen menu = null;

        switch(id)
        {
            default:
                break;

            // Главное меню
            case 4:
            {
                // Main menu actions: 25 start, 18 portal prompt (only when portalUrl is set), 7
                // options, 13 confirmMenu, 14 text page 4, 4 a message whose left command has
                // action 24, save and exit.
                mainMenu = new MenuScreen(true, -1);

                mainMenu.flags = 0x200 | 1;
                mainMenu.slideMode = true;
                mainMenu.leftIcon = 0;

                startLevelButton = new MenuItem(0, 40);	startLevelButton.selected = true;	mainMenu.addItemWithAction(startLevelButton, 25);
                new MenuItem(0, 10)							;
                if(portalUrl != null)
                {
                    MenuItem button = new MenuItem(0, 41);					mainMenu.addItemWithAction(button, 18);
                }
                MenuItem b;
                b = new MenuItem(0, 3);					b.selected = true;	mainMenu.addItemWithAction(b, 7);
                b = new MenuItem(0, 7);									mainMenu.addItemWithAction(b, 13);
                b = new MenuItem(0, 8)							;		mainMenu.addItemWithAction(b, 14);
                b = new MenuItem(0, 1)							;		mainMenu.addItemWithAction(b, 4);

                mainMenu.layout();
                mainMenu.listener = this;

                // Переключатель звука
                optionSelector = new MenuItem(0, new int[]
                        { 22, 21}, null);					optionSelector.labelId = 18;	optionSelector.actionId = 8;


                // Меню настроек
                optionsMenu = new MenuScreen(true, -1);
                // optionsMenu is built once here and reused by showLanguageMenu and handleButton.
                optionsMenu.paused = true;
                optionsMenu.listener = this;
                optionsMenu.itemAnchor = 17;
                optionsMenu.insetX = optionsMenu.width >> 1;
                optionsMenu.insetY = 10;
                optionsMenu.appendItem(1, "");
                optionsMenu.appendItem(2, localStrings[9]);
                okButton = new MenuItem(0, 23);
                cancelButton = new MenuItem(0, 24);
                optionsMenu.leftCommand = okButton;
                optionsMenu.rightCommand = cancelButton;
                optionsMenu.layout();

                // One label per language, all string id 12; the selector index is the language
                // index and action 10 reloads texts.
                if(languageCount > 1)
                {
                    int[] lang = new int[languageCount];
                    for(int i = 0; i < languageCount; i ++)
                    {
                        lang[i] = 12;
                    }
                    languageSelector = new MenuItem(0, lang, null);
                    languageSelector.labelId = 11;
                    languageSelector.actionId = 10;
                }

                resumeButton = new MenuItem(0, 17);
                new MenuItem(0, 5);

                exitButton = new MenuItem(0, 13);

                // Builds the pause menu now; it needs resumeButton and exitButton from just above.
                createInfoMenu(6, null);

                menu = mainMenu;
                break;
            }

            // Меню паузы
            case 6:
            {

                // Pause menu actions: 16 resume, 7 options, 13 confirmMenu, 5 leave-level prompt.
                gameMenu = new MenuScreen(false, -1);
                gameMenu.insetY = 22;
                gameMenu.flags |= 1;

                MenuItem b;
                b = resumeButton;											gameMenu.addItemWithAction(b, 16);
                b = new MenuItem(0, 3);							gameMenu.addItemWithAction(b, 7);
                b = new MenuItem(0, 7);						gameMenu.addItemWithAction(b, 13);
                b = exitButton;												gameMenu.addItemWithAction(b, 5);


                gameMenu.layout();
                gameMenu.listener = this;
                gameMenu.leftIcon = 0;
                menu = gameMenu;

                break;
            }

            // Options
            case 3:
            {
                // Built fresh on each visit; game == null means it was opened outside play, which
                // adds the language selector, the reset button (action 22) and the sliding style.
                menu = new MenuScreen(true, -1);
                menu.insetY = menuTop + 6;
                menu.flags = 40960;

                if(game == null)
                {
                    menu.slideMode = true;
                    menu.leftIcon = 0;
                    menu.rightIcon = 1;
                }

                // The selector starts at 1 when the sound bits are set, 0 otherwise.
                optionSelector.index = flagBit(3);
                menu.addItemWithAction(optionSelector, optionSelector.actionId);

                if(game == null && languageCount > 1)
                {
                    languageSelector.index = languageIndex;
                    menu.addItemWithAction(languageSelector, languageSelector.actionId);
                    languageSelector.labelId = game == null ? -1 : 11;
                    menu.flags |= 0x2000;
                }

                if(game == null)
                {
                    resetButton = new MenuItem(0, 38);
                    menu.addItemWithAction(resetButton, 22);
                }

                // The right command returns to prevMenu with action 11, which saves the settings.
                saveButton = new MenuItem(3, 14, prevMenu);
                saveButton.actionId = 11;
                saveButton.selected = true;
                menu.rightCommand = saveButton;
                menu.listener = this;
                menu.layout();

                break;
            }

            // Language selection
            case 7:
            {
                // Language-only screen reusing languageSelector; its right command saves (action
                // 11) and returns to optionsMenu.
                menu = new MenuScreen(true, -1);

                languageSelector.index = languageIndex;
                languageSelector.left = menu.availHeight >> 2;
                menu.addItem(languageSelector);

                saveButton = new MenuItem(3, 0, optionsMenu);
                saveButton.actionId = 11;
                menu.rightCommand = saveButton;
                menu.layout();
                menu.listener = this;

                break;
            }

            // 2. Level Selection
            case 2:
            {
                // Opened by action 5 from the pause menu: the left command (action 6) ends the
                // level and shows the main menu, the right command goes back to gameMenu.
                menu = new MenuScreen(true, -1);

                menu.itemAnchor = 17;
                menu.insetX = menu.width >> 1;

                menu.appendItem(2, localStrings[35]);
                // backButton is kept between visits and cleared by action 6.
                if(backButton == null)
                {
                    backButton = new MenuItem(0, 23, mainMenu);
                    backButton.actionId = 6;
                }
                menu.leftCommand = backButton;
                menu.rightCommand = new MenuItem(3, 24, gameMenu);
                menu.listener = this;
                menu.layout();
                break;
            }

            // Переход на портал
            case 8:
            {
                // The left command (action 19) saves and opens portalUrl; the right one returns to
                // the main menu.
                menu = new MenuScreen(true, -1);

                menu.itemAnchor = 17;
                menu.insetX = mainMenu.width >> 1;

                menu.appendItem(2, localStrings[42]);

                menu.leftCommand = new MenuItem(0, 6, mainMenu);
                menu.leftCommand.actionId = 19;

                menu.rightCommand = new MenuItem(3, 14, mainMenu);
                menu.layout();
                menu.listener = this;

                break;
            }
        }

        return menu;
    }

	/**
	 * Dispatches first on actionId, then on the identity of language items, the OK/cancel buttons
	 * and urlButton; several of these can run for one button because only some cases return early.
	 */
	public final void handleButton(MenuItem button, MenuScreen parentMenu)
	{
		if(button == null)
		{
			return;
		}

		switch(button.actionId)
		{
		    // Shows a message whose left command carries action 24, which handleExtraButton turns
		    // into save and exit.
		    case 4:
			showMessage(24, -1, null);
			return;

            case 5:
			showMenu(createInfoMenu(2, parentMenu));
			break;

            // Ends the current level, so game must be non-null; backButton is dropped so
            // createMenu(2) builds a new one next time.
            case 6:
			backButton = null;
			// MAIN MENU
			mainMenu.setExpanded(true);
			showMenu(mainMenu);
            game.unloadLevel();
            game = null;
            break;

            case 7:
			MenuScreen m = createInfoMenu(3, parentMenu);
			m.setExpanded(false);
			showMenu(m);
			break;

            // Applies the sound selector at once.
            case 8:
			setFlag(3, optionSelector.index);
			break;

            // Reloads all texts for the chosen language and relabels the visible menu without
            // saving; action 11 saves.
            case 10:
			if(languageCount > 1)
			{
				languageIndex = (byte) languageSelector.index;
				loadTexts();
				currentMenu.updateLabels();
				currentMenu.initMarquee((MenuItem) currentMenu.items.elementAt(currentMenu.focusIndex), 80);
			}
			break;

            // A new saveButton is made with each options or language menu, so the used one is
            // dropped.
            case 11:
			saveButton = null;
			saveState();
			break;

            case 13:
			showExitConfirm();
			confirmMenu.setExpanded(true);
			break;

            case 14:
			showTextPage(4, parentMenu);
			break;

            // showMenu(null) restarts play, and canvasMode 5 makes the loop leave menu mode for
            // the game loop.
            case 16:
			showMenu(null);
			GameScreen.fadeStep = 8;
			canvasMode = 5;
			SoundPlayer.play(0);
			break;

            case 18:
			MenuScreen portal = createInfoMenu(8, parentMenu);
            portal.flags = 16640;

			showMenu(portal);
			break;

            // Saves first, then asks the platform to open portalUrl; errors are ignored and the
            // main menu is shown either way.
            case 19:
			try
			{
                saveState();
			    midlet.platformRequest(portalUrl);
			}
			catch(Exception ignored){}

			showMenu(mainMenu);

			return;

			// 2, 3 and 4 pages
            case 29:
            // Actions 29-31 map to text pages 2-4; for example 30 shows page 3.
            case 30:
            case 31:
			showTextPage(button.actionId - 29 + 2, parentMenu);
			break;
		}

		// Item actions 50 + i give the language index, so 52 selects languageCodes[2]; the choice
		// is loaded and saved at once, optionsMenu is refilled in the new language and
		// languageMenu is dropped.
		if(parentMenu == languageMenu)
		{
			if(languageCodes.length > 1)
            {
                languageIndex = (byte) (button.actionId - 50);
                // сохраняем выбор языка
                loadTexts();
				saveState();
            }

			optionsMenu.items.removeAllElements();
			optionsMenu.appendItem(1, localStrings[9]);
			showMenu(optionsMenu);
			languageMenu = null;
		}

		// OK on the options menu: an unset sound field becomes 2, a set one is rewritten as 1
		// since flagBit returns 0 or 1; cancel clears the field and stops sound.
		if(button == okButton)
		{
			optionsChanged = true;
			if(flagBit(3) == 0)
			{
				setFlag(3, 2);
			}
			else
			{
				setFlag(3, flagBit(3));
			}
			showMenu(mainMenu);
		}
		else if(button == cancelButton)
		{
			optionsChanged = true;
			setFlag(3, 0);
			showMenu(mainMenu);
		}

		// urlButton from the demo screen opens demoUrl, then returns to the collapsed main menu.
		if(button == urlButton)
		{
			try
			{
				midlet.platformRequest(demoUrl);
			}
			catch(Exception ex){}
			mainMenu.setExpanded(false);
			showMenu(mainMenu);
			return;
		}
	}

	/**
	 * softButton1 is the left action; softButton2 is the right action, or -1 for a plain back to
	 * the menu current at call time.
	 */
	public final void showMessage(int softButton1, int softButton2, String message)
	{
		MenuScreen menu = new MenuScreen(true, -1);
		menu.flags = 0x4000;
		menu.insetX = (menu.width >> 1);
		menu.listener = this;
		menu.leftCommand = new MenuItem(0, 23);
		menu.leftCommand.actionId = softButton1;

		if(softButton2 != -1)
		{
			menu.rightCommand = new MenuItem(0, 24);
			menu.rightCommand.actionId = softButton2;
		}
		else
		{
			menu.rightCommand = new MenuItem(3, 24, currentMenu);
		}
		// A null message shows localStrings[36].
		menu.appendItem(2, message != null ? message : localStrings[36]);
		menu.itemAnchor = 17;
		menu.paused = true;
		showMenu(menu);
	}

    /**
     * Загружает установки, сохраненные в savedState
     */
    public final void loadSavedSettings()
    {
        // Feeds the stored bytes back through GameScreen.readSettings; read errors are ignored.
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(savedState));
        try
        {
            GameScreen.readSettings(dis);
        }
        catch (Exception ignored)
        {
        }
        finally
        {
            try
            {
                dis.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    /**
     * Сохраняет настройки игры сразу на диск.
     */
    public final void persistState()
    {
        // Serializes the current GameScreen settings into savedState, then saveState writes them
        // to the record with the sound and language bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            GameScreen.writeSettings(dos);

            savedState = baos.toByteArray();
        }
        catch (IOException ignored) {}
        finally
        {
            try
            {
                dos.close();
            }
            catch (IOException ignored){}
        }
        saveState();
    }

    /**
     * A non-null menu becomes current; the loading screen moves to STATE_MENU only for the main or
     * language menu, and play moves there for any menu. A null menu starts or resumes play through
     * game.startPlay, so game must exist.
     */
    public final void showMenu(MenuScreen menu)
    {
        if(menu != null)
        {
            currentMenu = menu;

            if(state == STATE_BEFORE_MENU && (menu == mainMenu || menu == languageMenu)
                    || state == STATE_GAME)
            {
                state = STATE_MENU;
            }
            currentMenu.updateLabels();
            if(menu == mainMenu)
            {
                // Start label id by progress: 40 with no level unlocked, 34 when tickLimit equals
                // the level count, 6 otherwise.
                startLevelButton.stringIds[0] = GameScreen.tickLimit > 0 ? GameScreen.tickLimit == levelData.length ? 34 : 6 : 40;
                if(languageSelector != null)
                {
                    languageSelector.left = 1;
                }
                SoundPlayer.play(0);
            }

            // пункт можно выбрать, но он задисайблен
            if(menu.currentItem != null && !menu.currentItem.enabled)
            {
                // When the focused item is disabled the menu is only laid out again.
                menu.layout();
                return;
            }
        }
        else
        {
            // Start game
            MenuScreen.animThread = null;
            state = STATE_GAME;
            GameCanvas.game.startPlay();
        }
    }

    /** Пауза ожидания возвращения в игру */
    public final boolean syncAfterHide()
    {
        // Runs on the loop thread: after a hide it polls every 100 ms until showNotify sets
        // lastShowTime, then in the menus with no game arms the idle cue one second later. Returns
        // true only after such a wait.
        if(hideTime > 0)
        {
            hideTime = 0;
            // Пауза ожидания возвращения в игру
            while(lastShowTime <= 0)
            {
                synchronized(sleepLock)
                {
                    try
                    {
                        sleepLock.wait(100);
                    }
                    catch (InterruptedException ignored){}
                }
            }
            if(state == STATE_MENU && game == null)
            {
                idleDeadline = lastShowTime + 1000;
            }
            return true;
        }
        return false;
    }

    /**
     * Format: a signed short count followed by that many modified-UTF strings; a truncated stream
     * throws.
     */
    public static final String[] readStringArray(DataInputStream is) throws IOException
    {
        short count = is.readShort();
        String[] strings = new String[count];
        for(int i = 0; i < count; i ++)
        {
            strings[i] = is.readUTF();
        }
        return strings;
    }

    /** Обновить суффикс локализации */
    private final boolean setLanguageSuffix(String lang)
    {
        // Returns false whenever it sets langSuffix, which makes applyLanguage reload the font;
        // other codes reset it to "" once, and later calls with an empty or short suffix return
        // true and skip the reload. After "ru" ("__ru", length 4), switching to "en" gives "" and
        // a reload.
        if(lang.equals("ru"))
        {
            langSuffix = "__ru";
            return false;
        }
        if(lang.equals("el"))
        {
            langSuffix = "__el";
            return false;
        }
        if(langSuffix == null || langSuffix.length() > 3)
        {
            langSuffix = "";
            return false;
        }

        return true;
    }

    /** Загрузка шрифта при смене локализации */
    private final synchronized void applyLanguage()
    {
        // Font load errors are ignored.
        if(!setLanguageSuffix(languageCodes[languageIndex]))
        {
            try
            {
                FontRenderer.loadFont(instance.getClass());
            }
            catch (Exception ignored){}
        }
    }

    /** Загрузка текстов, картинок и шрифта */
	public static final synchronized void loadTexts()
	{
        // Holds paintLock so menus with flag 0x2000 are not painted while strings, title image and
        // font are replaced.
        synchronized(paintLock)
        {
            loadTitleImage();

            instance.applyLanguage();

            try
            {
                // Text file layout: localStrings, then the five stringTable groups; showTextPage
                // reads the same file by block number.
                DataInputStream ds = new DataInputStream(instance.getClass().getResourceAsStream("/text__" + languageCodes[languageIndex] + ".txt"));

                // Убираем старую локализацию
                localStrings = null;

                localStrings = readStringArray(ds);

                loadStringTables(ds);

                ds.close();
            }
            catch(Exception ex)
            {
                // Falls back to language 0 once; the recursion stops because the index is then
                // already 0.
                if(languageIndex != 0)
                {
                    languageIndex = 0;
                    loadTexts();
                }
            }
        }
	}

    /**
     * INITIALISATION
     */
    public final boolean loadLanguageList()
    {
        // "/lang" holds the code array followed by key/value string pairs. Returns true only when
        // no language was set before, meaning the picker should be shown.
        DataInputStream ds = new DataInputStream(getClass().getResourceAsStream("/lang"));

        // LANGUAGE SUPPORT
        try
        {
            languageCodes = readStringArray(ds);
            languageCount = 0;

            // Определить, какая из локализаций имеет файл с текстом.
            for(int i = 0; i < languageCodes.length; i ++)
            {
                // getResourceAsStream gives null for a missing file, and closing a DataInputStream
                // over null throws, which drops that code.
                try
                {
                    DataInputStream ds2 = new DataInputStream(getClass().getResourceAsStream("/text__" + languageCodes[i] + ".txt"));
                    ds2.close();
                    System.gc();
                }
                catch (Exception e)
                {
                    languageCodes[i] = null;
                    continue;
                }
                // Kept codes are compacted to the front while the array keeps its length, so
                // languageCount is the valid length: [en, xx, ru] with xx missing becomes [en, ru,
                // ru] and count 2.
                languageCodes[languageCount ++] = languageCodes[i];
            }

            // Ссылки на портал
            while(true)
            {
                // Pairs are read until readUTF throws at end of stream, so the catch below is the
                // normal exit; "demo" is a key with no value read after it.
                String s = ds.readUTF();

                if("portalURL".equals(s))
                {
                    portalUrl = resolvePortalUrl(ds.readUTF());
                }

                if("demo".equals(s))
                {
                    demoMode = true;
                }

                if("data-bloodURL".equals(s))
                {
                    try
                    {
                        s = ds.readUTF();
                        // The last match wins, so a value containing both "red" and "green" gives
                        // 2; a read error gives 1.
                        if(s.indexOf("red") != -1)
                        {
                            bloodColor = 0;
                        }
                        if(s.indexOf("white") != -1)
                        {
                            bloodColor = 1;
                        }
                        if(s.indexOf("green") != -1)
                        {
                            bloodColor = 2;
                        }
                    }
                    catch (Exception ignored)
                    {
                        bloodColor = 1;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Изначально язык не выбран.
            if(languageIndex < 0)
            {
                // Get language from the phone
                String str = System.getProperty("microedition.locale");
                // Takes the first code that prefixes the device locale, so "ru-RU" matches "ru";
                // no match or no locale gives index 0.
                if(str != null)
                {
                    languageIndex = 0;
                    while(languageIndex < languageCount)
                    {
                        if (str.startsWith(languageCodes[languageIndex]))
                        {
                            break;
                        }
                        languageIndex++;
                    }
                    if(languageIndex >= languageCount)
                    {
                        languageIndex = 0;
                    }
                }
                else
                {
                    languageIndex = 0;
                }
                return true;
            }
            // A language came from the save record, so no picker is needed.
            return false;
        }
        finally
        {
            try
            {
                ds.close();
            }
            catch (Exception ignored){}
        }
    }

    /**
     * Values without the "jad:" prefix are returned as they are. "jad:K" or "jad:K|" returns
     * application property K; "jad:K|T" returns T + "&url=" + the encoded value of K, or that bare
     * value when the result would exceed 128 characters, and null when K is undefined.
     */
    private static String resolvePortalUrl(String s) throws IOException
    {
        if(!s.startsWith("jad:"))
        {
            return s;
        }

        s = s.substring(4);

        String u = null;

        // Only the last '|' splits key from template, so a key may itself contain '|'.
        int pipe = s.lastIndexOf('|');

        if (pipe == -1 || s.substring(pipe + 1).trim().length() == 0)
        {
            if(pipe == -1)
            {
                u = s;
            }
            else
            {
                u = s.substring(0, pipe);
            }
            u = ((MIDlet) midlet).getAppProperty(u);
        }
        else
        {
            String from = s.substring(0, pipe);
            String to = s.substring(pipe + 1);

            // Подставить значение
            u = ((MIDlet) midlet).getAppProperty(from);
            if(u == null)
            {
                return null;
            }

            String res = to + "&url=" + urlEncode(u);
            if(res.length() <= 128)
                u = res;
        }
        return u;
    }

    /**
     * Percent-encodes for a query string: letters, digits, '-', '_' and '.' pass through, space
     * becomes '+', and anything else becomes its UTF-8 bytes as %XX.
     */
    private static String urlEncode(String s) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < s.length(); i ++)
        {
            char c = s.charAt(i);
            if(c == ' ')
            {
                sb.append("+");
            }
            else
            if((c >= '0' && c <= '9')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= 'a' && c <= 'z'))
            {
                sb.append(c);
            }
            else
            if(c == '-' || c == '_' || c == '.')
            {
                sb.append(c);
            }
            else
            {
                byte[] bytes = String.valueOf(c).getBytes("UTF-8");
                for(int b = 0; b < bytes.length; b ++)
                {
                    sb.append("%");
                    // OR-ing with 0x100 gives three hex digits, so dropping the first keeps a
                    // leading zero: byte 0x0A gives "10a", then "0A"; 'é' becomes "%C3%A9".
                    sb.append(Integer.toHexString(0x100 | (bytes[b] & 0xFF)).substring(1).toUpperCase());
                }
            }
        }

        return sb.toString();
    }

	/** Show Text menu.
	 * @param page номер блока строк в текстовом файле
	 */
	private final void showTextPage(int page, MenuScreen prevMenu)
	{
		try
		{
			// Skips `page` blocks of the text file, each a short count followed by strings stored
			// as a short byte length plus bytes, so skipBytes(readShort()) passes one string; page
			// 4 is therefore stringTable group 3. Any failure leaves the current menu unchanged.
			DataInputStream ds = new DataInputStream(getClass().getResourceAsStream("/text__" + languageCodes[languageIndex] + ".txt"));
			MenuScreen menu = new MenuScreen(true, -1);
			menu.flags = 16640;
			menu.itemAnchor = 20;
			menu.insetX = 0;
			for(int p = 0; p < page; p++)
			{
				for(int i = ds.readShort(); i > 0; i--)
				{
					ds.skipBytes(ds.readShort());
				}
			}
			int count = ds.readShort();

	        if(demoMode && page == 4)
	        {
                menu.appendItem(1, "DEMO");
	        }

			for(int i = 0; i < count; i++)
			{
				menu.appendItem(2, ds.readUTF());
			}

			ds.close();

			// Page 4 ends with a blank line and a version line built from the MIDlet-Version
			// property.
			if(page == 4)
			{
				menu.appendItem(1, "");
				menu.appendItem(1, localStrings[25] + ": " + ((MIDlet) midlet).getAppProperty("MIDlet-Version"));
			}

			menu.rightCommand = new MenuItem(3, 14, prevMenu);
			menu.layout();
			showMenu(menu);
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Write save settings into stream
	 * @param ds
	 * @param baos
	 * @throws Exception
	 */
	public static final void writeSaveRecord(DataOutputStream ds, ByteArrayOutputStream baos, boolean close) throws Exception
	{
        // Writes savedState as a short length and its bytes in reverse order; readSaveRecord reads
        // them back reversed, restoring the order, so {1,2,3} is stored as 3,2,1.
        byte[] saved = savedState;
        if(saved != null)
        {
            ds.writeShort(saved.length);
            for(int i = saved.length - 1; i >= 0; i--)
            {
                ds.writeByte(saved[i]);
            }
        }
        else
        {
            ds.writeShort(0);
        }

		// Closing flushes the DataOutputStream, so every byte is in baos before toByteArray.
		if(close)
		{
			baos.close();

			ds.close();
		}

		byte[] data = baos.toByteArray();
		RecordStore rs = null;
		try
		{
			// Creates the store when needed; the first save adds the record, later saves overwrite
			// record id 1, and any error is silently dropped.
			rs = RecordStore.openRecordStore("Turok_op", true);
			if(rs.getNumRecords() == 0)
			{
				// Add new record
				rs.addRecord(data, 0, data.length);
			}
			else
			{
				// Change data
				rs.setRecord(1, data, 0, data.length);
			}
		}
		catch(java.lang.Exception e)
		{
		}
		finally
		{
			try
			{
				if(rs != null)
				{
					rs.closeRecordStore();
				}
			}
			catch(RecordStoreException e)
			{
			}
		}
	}

	/** Check savings */
	public final void readSaveRecord()
	{
		RecordStore rs = null;
		boolean resetRecord = false;

		DataInputStream ds = null;
		try
		{
			// Open data store
			rs = RecordStore.openRecordStore("Turok_op", false);
			// Opens without creating; a missing store or record lands in the catch and the store
			// is deleted so the next save starts fresh.
			ds = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		}
		catch(Exception e)
		{
			// No record found
			resetRecord = true;
		}
		finally
		{
			try
			{
				if(rs != null)
				{
					rs.closeRecordStore();
					rs = null;
				}
			}
			catch(RecordStoreException e)
			{
			}

			if(resetRecord)
			{
				try
				{
					RecordStore.deleteRecordStore("Turok_op");
				}
				catch(RecordStoreException ex)
				{
				}
			}
		}

		// Установки
		try
		{
			// If nothing was opened or the record is short the read fails, keeping whatever was
			// read before; a zero length stores null in savedState.
			soundFlags = ds.readByte();
            languageIndex = ds.readByte();

            byte[] data = null;
            int length = ds.readShort();
            if(length > 0)
            {
                data = new byte[length];
                for(int i = data.length - 1; i >= 0; i --)
                {
                    data[i] = ds.readByte();
                }
            }
            savedState = data;
		}
		catch(Exception ex)
		{
		}
		finally
		{
			try
			{
				if(ds != null)
				{
					ds.close();
					ds = null;
				}
			}
			catch(IOException ex)
			{
			}
		}

	}

    /**
     * Shows demoMessage with urlButton as left command when a URL exists for the language; the
     * right command returns to mainMenu.
     */
    public final void showDemoMenu()
    {
        MenuScreen m = new MenuScreen(true, -1);
        m.flags = 256;
        m.itemAnchor = 17;
        m.insetX = screenWidth >> 1;

        loadDemoStrings();

        m.appendItem(2, demoMessage);
        if(demoUrl != null)
        {
            if(urlButton == null)
            {
                urlButton = new MenuItem(0, 6);
            }
            m.leftCommand = urlButton;
        }

        m.rightCommand = new MenuItem(3, 14, mainMenu);//back

        m.listener = this;
        m.layout();
        showMenu(m);
    }

    /**
     * Загрузить строки для сообщений демо-версии для выбранного языка.
     */
    private void loadDemoStrings()
    {
        // Re-reads "/lang", skips the code array and scans the pairs for "demoMsg__" and
        // "demoURL__" plus the lower-cased current code until end of stream; both values stay null
        // when absent.
        InputStream is = getClass().getResourceAsStream("/lang");
        try
        {
            DataInputStream ds = new DataInputStream(is);
            readStringArray(ds);
            String messageId = "demoMsg__" + languageCodes[languageIndex].toLowerCase();
            String urlId = "demoURL__" + languageCodes[languageIndex].toLowerCase();

            demoMessage = null;
            demoUrl = null;

            while(true)
            {
                String s = ds.readUTF();
                if(messageId.equals(s))
                {
                    demoMessage = ds.readUTF();
                }
                if(urlId.equals(s))
                {
                    demoUrl = resolvePortalUrl(ds.readUTF());
                }
            }
        }
        catch (Exception e)
        {}
        finally
        {
            try
            {
                if(is != null)
                    is.close();
            }
            catch (Exception e)
            {}
        }
    }

    /**
     * Загрузка ресурсов игры
     */
    public final void loadGame()
    {
        // Создаем поверхность с градиентом.
        buildGradient();
        // The intro state is entered and drawn before the long reads so a screen shows during
        // loading, and advanceIntro is called throughout to run the startup sequence.
        loadIntroImage();

        stateDeadline = System.currentTimeMillis() + 2000;
        state = STATE_INTRO;
        advanceIntro();
        repaintNow();
        DataInputStream ds;

        try
        {
            // "/l" layout: level count and bytes, player health, six tuning bytes, six tables
            // sized by the existing GameScreen arrays, panel sprite, shake table, move and attack
            // sprites, a skipped short, unit records, then images and sound.
            ds = new DataInputStream(getClass().getResourceAsStream("/l"));
            levelData = new byte[ds.readShort()];
            ds.readFully(levelData);
            playerHealth = ds.readByte();

            GameScreen.rangedDamage = ds.readByte();
            GameScreen.stepLimitPercent = ds.readByte();
            GameScreen.durationScalePercent = ds.readByte();
            // & 0xFF reads these bytes as unsigned 0-255.
            GameScreen.healthRegen = ds.readByte() & 0xFF;
            GameScreen.attackDamage = ds.readByte() & 0xFF;
            GameScreen.pickRange = ds.readByte();

            ds.readFully(GameScreen.noticeReach);
            ds.readFully(GameScreen.attackReach);
            ds.readFully(GameScreen.cooldownTicks);
            ds.readFully(GameScreen.alertDelay);
            ds.readFully(GameScreen.rearmDelay);
            ds.readFully(GameScreen.actionTable);

            panelSprite = ds.readByte();
            GameScreen.shakeTable = new byte[ds.readShort()];
            ds.readFully(GameScreen.shakeTable);

            moveSprite = ds.readByte();
            attackSprite = ds.readByte();
            ds.readShort();

            // Данные юнитов
            int unitCount = ds.readShort();
            unitTypes = new int[unitCount];
            unitStates = new int[unitCount];
            unitSpeeds = new int[unitCount];

            for(int i = 0; i < unitCount; i ++)
            {
                unitTypes[i] = ds.readByte();
                unitStates[i] = ds.readByte();
                // Each unit record is type, state, an unsigned speed byte times 10 and a skipped
                // short; a speed byte of 0xC8 gives 2000.
                unitSpeeds[i] = (ds.readByte() & 0xFF) * 10;
                ds.readShort();
            }

            byte imageCount = ds.readByte();
            byte frameCount = ds.readByte();

            GMIDlet.allocateImages(imageCount);

            // The first two images are read directly and counted in i, so the loop continues from
            // index 2.
            int i = 0;
            i++;
            GMIDlet.readImage(ds, 0);
            i++;
            GMIDlet.readImage(ds, 1);

            // progressMax is twice the image count, so images fill the first half of the bar and
            // the sprite loop, using twice spriteCount, fills the second; 40 images reach at most
            // 39/80.
            progressMax = imageCount + imageCount;

            while(i < imageCount)
            {
                advanceIntro();
                repaintNow();
                progressValue = i;
                GMIDlet.readImages(ds, GMIDlet.images, GMIDlet.imageTable, i++, -1, false);
            }
            ds.readByte();

            SoundPlayer.load(ds);

            ds.close();

            // Defaults are set first so the saved settings are applied over them.
            GameScreen.resetSettings();

            // ищем сохраненное состояние
            readSaveRecord();
            // readSaveRecord runs before loadLanguageList, so a saved languageIndex suppresses the
            // locale pick and the language picker.
            if(savedState != null)
            {
                loadSavedSettings();
            }

            // Определить, какие из языков имеют файлы локализации
            boolean chooseLanguage = loadLanguageList();

            // Frame storage is sized from the count in "/l" before "/fr" is read.
            Sprite.allocateFrames(frameCount);

            ds = new DataInputStream(getClass().getResourceAsStream("/fr"));
            Sprite.loadFrames(ds);
            ds.close();

            ds = new DataInputStream(getClass().getResourceAsStream("/spr"));
            short spriteCount = ds.readShort();
            Sprite.allocateSprites(spriteCount);
            progressMax = spriteCount + spriteCount;
            for(int index = 0; index < spriteCount; index++)
            {
                Sprite sp = new Sprite();
                sp.read(ds);
                sp.index = index;
                Sprite.sprites[index] = sp;

                advanceIntro();
                progressValue = spriteCount + index;
                repaint();
            }
            ds.close();

            // Needs languageIndex, which comes from the save record or loadLanguageList.
            loadTexts();

            // создаем главное меню
            createInfoMenu(4, null);

            // mainMenu now exists, so polling advanceIntro every 20 ms eventually reaches
            // STATE_MENU.
            while(state != STATE_MENU)
            {
                advanceIntro();
                try
                {
                    Thread.sleep(20);
                }
                catch(Exception ignored){}
            }

            // Language picker on first start, otherwise the options menu.
            showLanguageMenu(chooseLanguage);

            return;
        }
        catch(Exception ex)
        {
        }
    }


    /**
     * Подготовка инфо-экрана
     */
    public final MenuScreen createInfoMenu(int id, MenuScreen prevMenu)
    {
        // Ids known to createMenu are built there; id 5 builds the level loading screen here, and
        // any other id returns null.
        MenuScreen menu = createMenu(id, prevMenu);

        if(menu != null)
        {
            return menu;
        }

        switch (id)
        {
            // Экран перед запуском уровня
            case 5:
                // A 0/1 progress lets the bar draw before loadLevel reports anything; the item
                // shows localStrings[39] and the one-based level number.
                state = STATE_LOADING_GAME;
                progressValue = 0;
                progressMax = 1;
                menu = new MenuScreen(true, -1);
                menu.flags |= 1;
                menu.itemAnchor = 17;
                menu.insetX = (mainMenu.width >> 1);
                MenuItem b;
                b = menu.appendItem(1, localStrings[39] + ": " + (GameScreen.lastTick + 1));
                b.labelId = 28;

                menu.layout();
                break;
        }


        return menu;
    }

    /**
     * Runs handleButton first, then the actions it leaves out: level items, reset, exit and game
     * start.
     */
    public final void handleExtraButton(MenuItem button, MenuScreen parentMenu)
    {

        handleButton(button, parentMenu);

        if(button == null)
        {
            return;
        }

        // Level items carry 150 + level index, so action 152 starts level 2; only items of kind 0
        // start a level.
        if(parentMenu == levelMenu)
        {
            if(button.kind == 0)
            {
                startLevel(button.actionId - 150);
            }
        }

        switch(button.actionId)
        {
            case 17:
                return;

            case 21:

                showLevelSelect();
                levelMenu.setExpanded(true);

                return;

            case 22:
                showMessage(23, -1, null);
                return;

            // Action 23, the left command of the message from action 22, resets the GameScreen
            // settings, saves them and returns to the collapsed main menu.
            case 23:
                GameScreen.resetSettings();
                persistState();

                mainMenu.setExpanded(false);
                showMenu(mainMenu);
                return;

            // Saves, then exits through the MIDlet.
            case 24:
                saveState();
                midlet.exit();
                return;

            // START GAME
            case 25:

                // Меню доступности уровней.
                if(GameScreen.tickLimit > 0)
                {
                    // With any level unlocked the level list is shown; otherwise play starts at
                    // level 0.
                    showLevelSelect();
                    return;
                }
                startLevel(0);
                return;

            // Resets progress, saves it and starts level 0.
            case 26:
                GameScreen.resetSettings();
                persistState();
                startLevel(0);
                return;

            // Starts the level held in GameScreen.lastTick again.
            case 40:
                startLevel(GameScreen.lastTick);
                break;

            case 41:
                showMenu(mainMenu);
                return;
        }
    }

    /**
     * Builds unit i from the tables read in loadGame; speed and baseSpeed start equal.
     */
    public static final Sprite createUnit(int i)
    {
        Sprite sp = new Sprite(unitTypes[i]);
        sp.state = unitStates[i];
        sp.speed = sp.baseSpeed = unitSpeeds[i];
        sp.reset();
        sp.advanceFrame();
        return sp;
    }

    /**
     * levelMenu is built once and refilled on each call: first the next unplayed level
     * (localStrings[43], action 150 + tickLimit), then every earlier level; with 5 levels and
     * tickLimit 2 that is the new level (152), level 1 (150), level 2 (151).
     */
    private void showLevelSelect()
    {
        if(levelMenu == null)
        {
            levelMenu = new MenuScreen(true, -1);
            levelMenu.flags &= ~0x4000;
            levelMenu.listener = this;
            levelMenu.slideMode = true;
            levelMenu.leftIcon = 0;
            levelMenu.rightIcon = 1;
            levelMenu.rightCommand = new MenuItem(3, 14, mainMenu);
            levelMenu.rightCommand.selected = true;
        }
        levelMenu.setExpanded(false);
        levelMenu.items.removeAllElements();

        // Пункты меню: новый уровень и все пройденные
        int count = GameScreen.tickLimit;
        MenuItem b;
        if(count < levelData.length)
        {
            b = new MenuItem(0, -1, localStrings[43]);
            levelMenu.addItemWithAction(b, 150 + GameScreen.tickLimit);
        }
        else
        {
            // When every level is unlocked the first item is the last level itself: with 5 levels
            // and tickLimit 5 the items are level 5 (154) then levels 1-4, and focus moves to item
            // 1.
            count--;
            b = new MenuItem(0, -1, localStrings[39] + " " + (count + 1));
            levelMenu.addItemWithAction(b, 150 + count);
        }
        for(int i = 0; i < count; i++)
        {
            b = new MenuItem(0, -1, localStrings[39] + " " + (i + 1));
            levelMenu.addItemWithAction(b, 150 + i);
        }
        levelMenu.layout();
        if(GameScreen.tickLimit >= levelData.length)
        {
            levelMenu.currentItem = (MenuItem) levelMenu.items.elementAt(1);
            levelMenu.focusIndex = 1;
            levelMenu.initMarquee(levelMenu.currentItem, 80);
        }
        showMenu(levelMenu);
    }

    /**
     * confirmMenu is reused; its back command targets the menu current at call time, and its items
     * carry actions 29 and 30, text pages 2 and 3.
     */
    public final void showExitConfirm()
    {
        if(confirmMenu == null)
        {
            confirmMenu = new MenuScreen(true, -1);
            confirmMenu.flags = 513;
            confirmMenu.slideMode = true;
            confirmMenu.leftIcon = 0;
            confirmMenu.rightIcon = 1;
            confirmMenu.listener = this;
            confirmMenu.setExpanded(false);
        }
        confirmMenu.items.removeAllElements();
        confirmMenu.rightCommand = new MenuItem(3, 14, currentMenu);
        confirmMenu.rightCommand.selected = true;
        MenuItem b = new MenuItem(0, -1, getText(4, 0));
        confirmMenu.addItemWithAction(b, 29);
        b = new MenuItem(0, 44, (String) null);
        confirmMenu.addItemWithAction(b, 30);
        confirmMenu.layout();
        showMenu(confirmMenu);
    }

    /**
     * level must be a valid levelData index; canvasMode 4 makes the loop thread load the level
     * while the loading screen shows.
     */
    public final void startLevel(int level)
    {
        GameScreen.lastTick = level;
        GameScreen.currentLevel = levelData[level];

        game = new GameScreen(this);

        showMenu(createInfoMenu(5, null));
        canvasMode = 4;
    }

	/**
	 * An out-of-range group or index returns a visible marker with group, table count and index
	 * instead of throwing; stringTable must already be loaded.
	 */
	public static final String getText(int group, int index)
	{
        if(group < 0 || group >= stringTable.length || index < 0 || index >= stringTable[group].length)
        {
        	return "!TXT(" + group + "/" + stringTable.length + " :" + index + ") ";
        }
		return stringTable[group][index];
	}

    /**
     * Runs on the loop thread; with no current menu the key is dropped.
     */
    public final void forwardKey(int key)
    {
        if(currentMenu != null)
        {
            currentMenu.handleKey(key);
        }
    }

    /**
     * Built once by buildGradient and drawn by drawGradientBar.
     */
    private static Image gradientImage;

    /**
     * Создает изображение для отрисовки градиента
     */
    public static final void buildGradient()
    {
        if(gradientImage != null)
        {
            return;
        }

        // 16 identical rows of 256 pixels, each row sixteen 16 px cells of black whose alpha rises
        // cell by cell.
        int levels = 16;
        int[] data = new int[levels * levels * levels];
        int pos = 0;

        for(int i = 0; i < levels; i++)
        {
            for(int x = 0; x < levels * levels; x++)
            {
                int band = x / levels;
                // Band 0 gives 255 / 16 = 15 and band 15 gives 255.
                int alpha = (band + 1) * 255 / levels;
                data[pos++] = alpha << 24;
            }
        }

        gradientImage = Image.createRGBImage(data, levels * levels, levels, true);
    }

    /**
     * level selects cell 0-15, tiled over the area; higher levels are more opaque.
     */
    public static final void drawGradientBar(int x, int y, int w, int h, int level)
    {
        drawTiledArea(x, y, w, h, gradientImage, level * 16, 0, 16, 16);
    }

    /**
     * Отрисовка изображения source, начиная с sx, sy, размером sw, sh.
     * Изображение тайлится по всему (x, y, w, h)
     */
    public static final void drawTiledArea(int x, int y, int w, int h, Image source, int sx, int sy, int sw, int sh)
    {
        drawTiledRegion(x, y, x, y, w, h, source, sx, sy, sw, sh);
    }

    /**
     * Отрисовка изображения source, начиная с sx, sy, размером sw, sh.
     * Изображение тайлится по всему (x, y, w, h) начиная с (startX, startY)
     */
    public static final void drawTiledRegion(int startX, int startY, int x, int y, int w, int h, Image source, int sx, int sy, int sw, int sh)
    {
        // The clip trims the last partial tile to the area and stays set afterwards; a start point
        // before x or y shifts the tile grid.
        graphics.setClip(x, y, w, h);

        int dx = x + w;
        int dy = y + h;

        // Tiles are laid from the start point in steps of the source size until they pass the
        // right and bottom edges.
        for (int j = startY; j < dy; j += sh)
        {
            for (int i = startX; i < dx; i += sw)
            {
                graphics.drawRegion(source, sx, sy, sw, sh, 0, i, j, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * "/title__<code>" is preferred over "/title"; slot 0 is cleared first, so a failure leaves it
     * null.
     */
    private static final void loadTitleImage()
    {
        try
        {
        	GMIDlet.images[0] = null;

          	InputStream is = instance.getClass().getResourceAsStream("/title" + "__" + languageCodes[languageIndex]);
            if(is == null)
            	is = instance.getClass().getResourceAsStream("/title");
            DataInputStream ds = new DataInputStream(is);
            byte[] data = new byte[ds.readShort()];
            ds.readFully(data);
            ds.close();

            GMIDlet.images[0] = Image.createImage(data, 0, data.length);
        }
        catch (Exception ignored){}
	}

    /**
     * Read from "/l" by loadGame.
     */
    public static int playerHealth;
    public static int moveSprite;
    public static int attackSprite;
    public static int panelSprite;
    /**
     * Parallel per-unit tables indexed by unit number, filled in loadGame and read by createUnit.
     */
    private static int[] unitTypes;
    private static int[] unitStates;
    private static int[] unitSpeeds;
}
