import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen and runtime: the game thread, keys, screens and loading, data files, text,
 * menus, timers, sound and save data, and the world state that Renderer works on.
 */
final class GameCanvas extends Canvas implements Runnable, FrameTable {
    /**
     * SAVE_SIZE is the byte size of saveData and of each party start count buffer.
     */
    static final int SAVE_SIZE = 256;
    static final int TEXT_TABLES = 32;
    static int panelTextHeight;
    static int activeSlot;
    static int[] actionIds;
    static boolean actionReady;
    static int[][][] actionSprites;
    static int[] actionState2;
    static byte[][] unitTable;
    static boolean active3;
    static boolean loadingBarShown;
    static int activeIndex;
    static boolean activeNow;
    static Sprite2 activeObject;
    static Sprite2 cameraTarget;
    static boolean allowSkip;
    static byte[][] inventoryIds;
    static byte[][] inventoryCounts;
    static int hintEntry;
    static int animPhase;
    static int messageBoxHeight;
    static int messageTextHeight;
    static int animStepC;
    static int slideValue;
    static int slideRate;
    static int slideTarget;
    static int animStepG;
    static int alertMode;
    static boolean autoPlay;
    static boolean autoSelect;
    static Graphics backBuffer;
    static Image background;
    static int barMax;
    static byte baseFontIndex;
    static boolean blinkEnabled;
    static boolean blinkOn;
    static boolean itemBlinkOn;
    /**
     * -1 means no timer handle is held (see resetTimers).
     */
    static int blinkTimer = -1;
    static boolean blinking;
    static int[] boundsBuf = new int[4];
    static int levelToLoad;
    static boolean busy;
    static boolean busy2;
    static int cachedCol;
    static byte textArgIndex;
    static int cachedRow;
    static byte textPalette;
    static int panOffsetY;
    static int cameraOffX;
    static int cameraOffY;
    static int panOffsetX;
    static int cameraState;
    static int cameraX;
    static int panelPace;
    static int cameraY;
    static int pageFrameCount;
    static boolean canPush;
    static boolean canvasReady;
    static byte[] stackLimits;
    static byte[][] cellData;
    static byte[] lineTallestFonts = new byte[8];
    static int cellLayer;
    static int[] activeSlotData;
    static int[][] actionSlots;
    static int[] lineWidthsPx = new int[8];
    static int cheatFlag;
    static boolean newGameStarted;
    static int coins;
    static int[][] graphUnitKeys;
    static boolean comboEnabled;
    static int comboLevel;
    static boolean confirmMode;
    static boolean confirmPending;
    /**
     * The count lives in a one-element array.
     */
    static int[] continues = new int[1];
    static byte[][] heldCounts;
    static int[] counters = new int[5];
    static int[] counts;
    static int currentCell;
    static int currentLevel;
    static Sprite currentMenu;
    static int cursorIndex;
    static int cameraMoveTime;
    static int currentRoom;
    static int cameraMoveElapsed;
    static Sprite[] cursors = new Sprite[11];
    static byte[] textRecords;
    static byte[] scriptCommands;
    static int[] commandCounts;
    static int[] dataE;
    static boolean dataLoaded;
    static boolean debugMode;
    static long delayStart;
    static boolean delayed;
    static int[] deltaBuf = new int[2];
    static boolean dialogOpen;
    static Sprite3[] fontSheets = new Sprite3[5];
    static int dialogText;
    static int dialogTheme;
    static int difficulty;
    static byte[] digitBuffer = new byte[11];
    static int tilePaletteIndex;
    static boolean gameSuspended;
    static int displayMode;
    /**
     * -1 means no display mode is saved.
     */
    static int pausedDisplayMode = -1;
    static boolean drawEnabled;
    static boolean onLastPage;
    static boolean[] scriptEnabled;
    static Sprite2[][][] entities;
    static boolean eventQueued;
    static boolean eventRequested;
    static boolean exitPending;
    /**
     * -1 means no game-over request is pending. Camera.reset(boolean, boolean) sets it back to -1.
     */
    static int exitRequest = -1;
    static boolean exitRequested;
    static int[][] exitTable;
    static boolean fadeActive;
    static boolean fastSlide;
    static boolean finished;
    static boolean firstFetch;
    static byte[][] flagMap;
    static boolean statusBarPending;
    static boolean flashDisabled;
    static int flashTimer;
    static boolean flashing;
    static Sprite2 focusObject;
    static Sprite3 focusSprite;
    static boolean forceEvent;
    static int layoutPage;
    static int layoutLine;
    static int[] pageWidths = new int[4];
    static int[] pageFirstLines = new int[4];
    static long frameStart;
    static long frameTime;
    static int gameMode;
    static int[][] mapObjectRows;
    static byte[] groupSizes;
    static boolean cameraTargetHeld;
    static short[] triggerScripts;
    static boolean hideHud;
    static boolean highlight;
    static int hintShown;
    static int historyDepth = 10;
    /**
     * Each entry packs a script position (see pushReturnState). The stack doubles when it is full.
     */
    static long[] returnStack = new long[8];
    static int historyIndex;
    static int openFileIndex = -1;
    static int panelTextEntry;
    static int[] hpValues;
    static byte[][][] hudTable;
    static int[] idleBuffers;
    static boolean inGame;
    static boolean inMenu;
    static boolean inMenuMode;
    static short[] screenHistory = new short[11];
    static boolean inputEnabled;
    static int inputMode;
    static int interactStep;
    static boolean introShown;
    static boolean isPaused;
    static int itemBlinkTimer = -1;
    static int groupCount;
    static int[] pageStarts = new int[4];
    static short[] sineTable;
    static byte[] pageFonts = new byte[4];
    static boolean keepParty;
    static byte[] pageArgIndices = new byte[4];
    static int keyState;
    static int[] layoutRect = new int[8];
    static int keysHeld;
    static String[] labels = new String[4];
    // A script queued to run when the running one ends (-1 none).
    static int queuedScript = -1;
    static int lastMode;
    static boolean lastActorsRunning;
    static int lastX;
    static int lastY;
    static Sprite2[][][] items;
    static Sprite2[][][] decals;
    static Sprite2[][][] blocks;
    static Sprite2[][][] triggers;
    static Sprite2[][][] layerE;
    static Sprite2[][][] doors;
    static Sprite2[][][] actors;
    static Sprite2[][][] mapObjects;
    static int[][][][] layerK;
    static int[][][][] layerL;
    static boolean layoutPending;
    static int[] itemTable;
    static int[] levelCosts;
    static byte[][][] levelData;
    static boolean levelDone;
    static int levelIndex;
    static int[] lineEnds = new int[8];
    static byte[] pagePalettes = new byte[4];
    static int lineSpacing;
    static int[] pageHeights = new int[4];
    static int lives;
    static int loadStep;
    static boolean loadingLevel;
    static boolean lockCamera;
    static byte[][][] lookupTable;
    static boolean healthSliding;
    static int[] mapCells;
    static Sprite[] mapRefs;
    static int currentMap;
    static byte[][] mapRows;
    static int[][] unitKeys;
    static Sprite[] markers = new Sprite[8];
    static int menuId;
    static int panelPage;
    static boolean playResumed;
    static boolean menuOpen2;
    static Sprite3 menuResource;
    static int menuScroll;
    static int menuSelection;
    static int menuState;
    /**
     * -1 means no start map was chosen yet.
     */
    static int startMap = -1;
    static int menuX2;
    /**
     * -1 means no start room was chosen yet.
     */
    static int startRoom = -1;
    static long messageEndTime;
    static int menuLayout;
    static boolean moveDone;
    static boolean musicEnabled;
    static boolean musicOn;
    // The message box of command 157 is closed (Renderer.handleInput); the music is musicTrack.
    static boolean messageBoxClosed;
    static boolean needsRedraw;
    static boolean bufferRedrawPending;
    static int newTier;
    static int nextScreenId;
    static short[] nodeData;
    static short[] nodeLinks;
    static int objectCount;
    static short[] objectCounts;
    static int[][] textOffsets = new int[TEXT_TABLES][];
    static short[] graphUnits;
    static short[] graphUnitStarts;
    static Sprite2[] objectList;
    static Sprite2[] sharedObjects;
    static int[][][] idTables;
    static byte[] timelineData;
    static short[] trackStarts;
    static short[] trackLengths;
    static int[] textRecordStarts;
    static int optionFlags;
    static Sprite3 panelIconSheet;
    static int[] bannerState = new int[4];
    static int pageCount;
    static int pageIndex;
    static byte[][] loaderScript;
    static boolean paintNeeded;
    static int pauseDelay;
    static boolean paused;
    static boolean pendingAction;
    static boolean pendingFlag;
    static boolean pendingLoad;
    static String pendingMessage;
    static int previousScreen;
    static boolean pendingSkip;
    static Sprite2 pendingSprite;
    static int pendingValue;
    static int lastSegment = -1;
    static int playCount;
    static int playMode;
    static boolean playPushAnim;
    static Sprite2 player;
    static boolean playing;
    static boolean positionChanged;
    static int pushDir;
    static int pushState;
    static int pushStep;
    static int pushTile;
    static int pushTileFlags;
    static int pushX;
    static int pushY;
    static Sprite2 pushedObject;
    static boolean reachedTarget;
    static boolean ready = true;
    static boolean redraw;
    static boolean redrawPending;
    static int panelFont;
    static boolean resetting;
    static boolean restartRequested;
    /**
     * -1 is the empty return stack.
     */
    static int returnIndex = -1;
    static int returnScreen;
    static byte[] trackTypes;
    static byte[] saveBuffer2;
    /**
     * Byte 0 is the saved flag, 1 the map, 2 the room, 3 the difficulty, and Renderer.syncBuffer's
     * data starts at 4.
     */
    static byte[] saveData = new byte[SAVE_SIZE];
    static boolean saveRequested;
    static Sprite3[] panelFonts;
    static int score;
    static Graphics screenGraphics;
    static int screenId;
    static String[] resourceNames;
    static boolean scriptControlsPlayer;
    static int scriptPos;
    static int scrollX;
    static int panelState;
    static int panelCountdown;
    static int scrollY;
    static int seed;
    static Sprite2 selected;
    static int playerIndex;
    static int panelTimer = -1;
    static int panelTextTable;
    static boolean showBanner;
    static boolean showBar;
    static boolean skipIntro;
    static boolean restoringSave;
    static boolean skipWait;
    static boolean sliding;
    static boolean[] slotActive;
    static int[] trackObjects;
    static int slotIndex;
    static int[] trackStepPos;
    static int[] slotSpeedX;
    static int[] slotSpeedY;
    static byte[] slotTable;
    static int[] trackClock;
    static int textBoxFlags;
    static boolean soundPending;
    static byte[][][] partyStartCounts;
    static int[] spriteIds;
    static Sprite3[] sprites = new Sprite3[33];
    static int[] stageIndices;
    static long startTime;
    static int commandPos;
    static int commandsLeft;
    static int scriptIndex;
    static int stepBase;
    static int subScreen;
    static int[] textArgs = new int[8];
    static short[] groupIds;
    static int tickCount;
    static byte[][] textTables = new byte[TEXT_TABLES][];
    static byte[][][] chunkFlags;
    static int drawnHeightPx;
    static int[][] characterInfo;
    static byte[][][] partyItemIds;
    static byte[][][] partyItemCounts;
    static byte[][] tileMapsTemp;
    static int[][] chunkOffsets;
    static int drawnWidthPx;
    static boolean timerActive;
    static boolean timerPending;
    static int timerSeconds;
    static short[] tokenData;
    static int trackCount;
    static int[] trackFlags;
    static boolean transitionActive;
    static int usedItemId;
    // The message box of command 157 waits for a key (Renderer.handleInput) unless this is off.
    static boolean waitForInput = true;

    // ---- Life cycle and the frame --------------------------------------------------------

    static final int FRAME_MS = 66;

    /**
     * The one live canvas. resetGameplay sets it to null, and keyBit then maps only digit and soft
     * keys.
     */
    static GameCanvas canvas;
    static Thread thread;
    static boolean running;
    static Image screenImage;
    static int pendingLoadMode = -1;
    static int keysDown;
    static int keysLatched;
    static long lastTick;

    GameCanvas() {
        // canvas is set before anything else, so keyBit can reach getGameAction.
        canvas = this;
        setFullScreenMode(true);
        // 128 by 160 is the screen size used throughout this class.
        screenImage = Image.createImage(128, 160);
        screenGraphics = screenImage.getGraphics();
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 128, 160);
        // The back buffer is larger than the 137 by 169 pixels drawScrolled covers (the screen
        // plus one 9 pixel cell each way).
        background = Image.createImage(144, 171);
        backBuffer = background.getGraphics();
        resourceNames = new String[33];
        for (int i = 0; i < resourceNames.length; i++) {
            // Resource names run m0 to m32, one for each of the 33 sheet slots.
            resourceNames[i] = "m" + i;
        }
        readSaveData();
        // Load mode 0 is the boot script. It starts on the first tick, not here.
        setLoadMode(0);
    }

    // Start, or resume after pauseApp: makes the canvas current and runs the game thread.
    void startOrResume() {
        GloftZOMM.display.setCurrent(this);
        // A resume while the thread still runs starts no second thread.
        if (thread == null) {
            running = true;
            // lastTick is set here, so the first frame's time is not measured from zero.
            lastTick = System.currentTimeMillis();
            thread = new Thread(this);
            thread.start();
        }
    }

    // pauseApp: the game waits in the paused state until a key resumes it.
    static void handlePauseApp() {
        // Only the game screen enters the paused state. Menus just lose their sound.
        if (screenId == 6) {
            paused = true;
        }
        stopPlayback();
    }

    // destroyApp: stops the game thread and drops the game's state.
    static void resetGameplay() {
        // running false ends the run loop after its current tick. thread is cleared so
        // startOrResume can make a new one.
        running = false;
        thread = null;
        stopPlayback();
        loaderScript = null;
        closeResource();
        sprites = new Sprite3[33];
        fontSheets = new Sprite3[5];
        markers = new Sprite[8];
        canvas = null;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // Example: a 20 ms tick sleeps 46 ms. Any tick over 61 ms still sleeps 5, so the loop
            // never sleeps less than that.
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    // One tick: keys, a pending load or the screen's own update.
    static void tick() {
        long now = System.currentTimeMillis();
        frameTime = now - lastTick;
        // A stall, such as a pause, counts as at most 200 ms for anything that steps by
        // getFrameTime.
        if (frameTime > 200) {
            frameTime = 200;
        }
        lastTick = now;
        tickCount++;
        Sprite.updatesPerTick = 1;
        // Presses latched since the last tick become this tick's keyState, and the latch is
        // emptied. A key pressed and released between ticks still counts once.
        keyState = keysLatched;
        keysLatched = 0;
        keysHeld = keysDown;
        if (pendingLoadMode >= 0) {
            // A requested load starts before this tick's update, so the update already sees the
            // new loader script.
            beginLoadMode(pendingLoadMode);
        }
        // While a loader script runs, it takes the tick instead of the screen's own update.
        if (loaderScript != null) {
            stepLoad();
        } else if (screenId == 3) {
            updateMenu();
        } else if (screenId == 103) {
            updatePage();
        } else {
            Renderer.updateFrame();
        }
        // With music on, the menus play track 0 and the game track 3, as Renderer.toggleMusic
        // picks them, and again once an effect has taken the sound output and ended; loads and
        // pauses start none.
        int track = screenId == 3 ? 0 : 3;
        // Music restarts only once any effect has ended, and only on the menu (3) or game (6)
        // screen.
        if ((musicTrack != track || effectSound >= 0) && isSoundReady() && loaderScript == null && !gameSuspended && !paused && (screenId == 3 || screenId == 6)) {
            playSound(track);
        }
        // Marker 1 animates only while a load runs.
        if (markers[1] != null && loaderScript != null) {
            markers[1].update();
        }
    }

    // setLoadMode(n) asks for load mode n; the next tick starts it.
    // The loader scripts, played by load mode or by Renderer.playScript; each entry is an opcode
    // and its operands, as Renderer.runScript reads them. 0 boots: text tables, the font, the
    // title, the loading bar and its marker, the sounds, then the sound prompt (menu 4). 3 follows
    // the prompt and shows the title with the main menu.
    static byte[][][] scripts = {
        {
            {0, GameCanvas.MENU_TABLE, 0}, {0, GameCanvas.PAGE_TABLE, 1}, {0, 16, 2}, {0, 17, 3},
            {2, 2, 0, 0, -1},
            {3, 3, 0, 1, -1}, {3, 3, 1, 9, -1},
            {4, 1, 9, 0, 0, -1},
            {5, 4, 0, 0}, {5, 4, 1, 3}, {5, 4, 2, 4}, {5, 4, 3, 15}, {5, 4, 4, 20}, {5, 4, 5, 21},
            {7, 4, 0},
        },
        // 1: a room of the level, entered through an exit (Sprite2.tick puts the room in): as in
        // 7, its tile map and flag map and the tiles its map uses; then its objects mark their
        // cells (17/7) and the view jumps to the player (17/11).
        {
            {11, 0, 0}, {12, 0}, {17, 13}, {17, 7}, {17, 11},
        },
        null,
        {
            {17, 8},
        },
        null,
        // 5: back to the title (menus 10 and 18).
        {
            {17, 8},
        },
        // 6: back to the game screen (resuming with no game screen in the history).
        {
            {6, 6, 0},
        },
        // 7: the level, after Renderer.loadLevel: the room's tile map and flag map (beginLoadMode
        // puts the room in), the message, item-name and speaker-name texts, the tile set and its
        // images, the sheets of people, things, item actions, the dialog frame and the HUD, the
        // action and speaker markers, then the view, the HUD and the room's objects, the item
        // counts, the timelines (/m26), and the game screen. Text table 9 holds the dialog speakers' names,
        // table 0 and sheet 12 the banner.
        {
            {11, 0, 0}, {12, 0},
            {0, 10, 4}, {0, 13, 5}, {0, 9, 6}, {0, 0, 7},
            {3, 5, 0, 6, -1}, {17, 13},
            {15, 5, 1, Sprite2.PEOPLE_SHEET, -1}, {15, 5, 2, Sprite2.THINGS_SHEET, -1}, {15, 5, 3, 8, -1}, {15, 5, 4, 5, -1}, {15, 5, 5, 10, -1}, {15, 5, 6, 12, -1},
            {4, 4, 8, 0, 0, -1}, {4, 7, 10, 0, 0, -1},
            {17, 12}, {17, 7}, {17, 14}, {17, 11}, {17, 4}, {17, 15},
            {13, 26, 0},
            {6, 6, 0},
        },
        null,
        null,
        null,
        // 11: game over or continue: the retry menu (18) over the game.
        {
            {7, 18, 2},
        },
        null,
        null,
        null,
        null,
        // 16: after the difficulty choice of a new game: the first level.
        {
            {6, 4, -1},
        },
    };

    static void setLoadMode(int mode) {
        // Only the request is stored. beginLoadMode runs on the next tick.
        pendingLoadMode = mode;
    }

    static void beginLoadMode(int mode) {
        // The request is cleared first, so a mode started from here can ask for another.
        pendingLoadMode = -1;
        // Mode 99 ends the application and loads nothing.
        if (mode == 99) {
            GloftZOMM.instance.destroyApp(true);
            return;
        }
        loadStep = 0;
        bufferRedrawPending = true;
        statusBarPending = true;
        if (mode == 4) {
            // The level: loadLevel opens /m9 on its first pass and reads it on the second, then
            // plays loader script 7.
            Renderer.loadLevel();
            Renderer.loadLevel();
            // Script 7 loads the tile map and flag map of the room the level starts in.
            scripts[7][0][1] = (byte) currentRoom;
            scripts[7][0][2] = (byte) currentMap;
            scripts[7][1][1] = (byte) (currentMap * 9 + currentRoom);
            // The file loadLevel read is closed, so openFileIndex is -1 when script 7 starts.
            closeResource();
            loadStep = 2;
        } else if (mode < scripts.length && scripts[mode] != null) {
            // The boot script loads the bar itself, so it runs without one.
            startPageLoad(scripts[mode], mode != 0, 0, 100);
        }
    }

    static void stepLoad() {
        // The script is kept before runScript runs, because loader ops 6 and 7 clear loaderScript
        // and the scripts[7] test needs it.
        byte[][] script = loaderScript;
        // Loader ops 6 and 7 end a script by dropping loaderScript: it has finished then too.
        if (Renderer.runScript() || loaderScript == null) {
            loaderScript = null;
            loadingBarShown = false;
            if (screenId == 6) {
                Renderer.refreshView();
                // The level's room is shown (script 7): its start script runs.
                if (script == scripts[7]) {
                    // The level start event fires only after script 7, not after the room-change
                    // script 1.
                    postEvent(LEVEL_START);
                }
            }
        }
    }

    static void startPageLoad(byte[][] script, boolean last, int base, int max) {
        loaderScript = script;
        // Every script runs from its first entry.
        scriptPos = 0;
        stepBase = base;
        barMax = max;
        loadingBarShown = last;
    }

    protected void paint(Graphics g) {
        Sprite3.setGraphics(g);
        // Each screen starts from the whole screen's clip (the host hands paint the same
        // Graphics each time, and the item's name of Renderer.paintAction leaves its clip set).
        Sprite3.setClip(g, 0, 0, 128, 160);
        // A running load takes the whole paint.
        if (loaderScript != null) {
            // A load with a bar (the level's and Renderer.playScript's) draws the back buffer,
            // dark since the boot or the clear before the load, with the status hint in it, and
            // the bar. The boot has no bar: Renderer.paint clears the back buffer and draws the
            // loading text, once the boot has loaded them; until then the screen is dark.
            if (loadingBarShown) {
                bufferRedrawPending = true;
                Renderer.drawLoadingBar(g, false);
            } else if (fontSheets[0] != null && textTables[16] != null && markers[1] != null) {
                Renderer.paint(g);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
            }
            return;
        }
        switch (screenId) {
            case 3:
                paintMenuScreen(g);
                break;
            case 103:
                g.drawImage(screenImage, 0, 0, 20);
                // drawTextPage returns true on the last page, so morePages is its inverse, and
                // updatePage reads it to allow DOWN. Anchor 20 is TOP | LEFT, and the 4 pixel
                // margins fit the box in 128 by 160.
                morePages = !Camera.drawTextPage(g, fontSheets, sprites[7], PAGE_TABLE, displayMode, 0, 4, 4, 120, 152, pageIndex, 20);
                break;
            default:
                paintGame(g);
                break;
        }
    }

    // The game screen: the map, the room's objects, the selection cursor, the HUD, the script
    // overlays, and the panel or item screen of an interaction.
    static void paintGame(Graphics g) {
        drawBuffer(g);
        Sprite3.setGraphics(g);
        for (int i = 0; i < objectCount; i++) {
            // The entities at the front are drawn from the draw list after them, except those
            // that a timeline made (no type).
            if (i >= entityCount || objectList[i].type < 0) {
                objectList[i].draw(g, true);
            }
        }
        // The selection cursor shows only in free mode (0).
        if (gameMode == 0 && selected != null && cursors[1] != null) {
            cursors[1].paint(g);
        }
        drawHud(g);
        if (scriptCommands != null && displayMode == 1) {
            // A script runs: the dialog panel, speaker marker or message box of its command.
            Renderer.drawOverlay(g, true);
            Renderer.drawOverlay(g, false);
        }
        if (activeSlotData != null && activeSlotData[0] != -1 && markers[4 + activeSlot] != null) {
            // The action marker moves along the path in activeSlotData[3], [4].
            markers[4 + activeSlot].posX = activeSlotData[3];
            markers[4 + activeSlot].posY = activeSlotData[4];
            markers[4 + activeSlot].paint(g);
        }
        // && binds tighter than ||: this is mode 3, or mode 2 at step 7.
        if (gameMode == 3 || gameMode == 2 && interactStep == 7) {
            Renderer.paintState(g);
        } else if (gameMode == 2 && (interactStep == 1 || interactStep == 3)) {
            Renderer.paintMarker(g);
            Renderer.paintPanel(g);
        } else if (gameMode == 2 && interactStep == 12) {
            Renderer.paintAction(g);
        }
        Renderer.paintTransition(g);
        if (exitPending) {
            // Game over with no continue left: Renderer.updateFrame waits for FIRE.
            Renderer.render(g, fontSheets, null, 10, 4, 0, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // ---- Keys -------------------------------------------------------------------------------

    static int keyBit(int keyCode) {
        // Digits 0 to 9 take bits 0 to 9. Example: key 5 gives 32.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        if (keyCode == -6) {
            // Key code -6 gives 32768, which the menus accept as picking.
            return 32768;
        }
        if (keyCode == -7) {
            // Key code -7 gives 65536, which the menus use for going back.
            return 65536;
        }
        // With no canvas there is no game action to ask for, so the key counts as none.
        if (canvas == null) {
            return 0;
        }
        // UP, DOWN, LEFT, RIGHT and FIRE take bits 10 to 14. Masks pair them with digits: 1028 is
        // UP or 2, 2304 DOWN or 8, 4112 LEFT or 4, 8256 RIGHT or 6, 16416 FIRE or 5.
        switch (canvas.getGameAction(keyCode)) {
            case UP:
                return 1024;
            case DOWN:
                return 2048;
            case LEFT:
                return 4096;
            case RIGHT:
                return 8192;
            case FIRE:
                return 16384;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        // A press sets both the held and the latched bit. A release clears only the held one, so a
        // short tap is not lost before the next tick.
        keysDown |= bit;
        keysLatched |= bit;
    }

    protected void keyReleased(int keyCode) {
        keysDown &= ~keyBit(keyCode);
    }

    // Whether a key of mask a0 was pressed this tick (65536, the right soft key, asks for
    // event 24).
    static boolean wasKeyPressed(int a0) {
        return (keyState & a0) != 0;
    }

    static void resetKeys(int mask) {
        // mask gives the bits to keep. Example: ~16416 drops FIRE and 5 and keeps the rest.
        keysDown &= mask;
        keysLatched &= mask;
        keyState &= mask;
    }

    // ---- Screens ----------------------------------------------------------------------------

    static void setNeedsRedraw() {
        needsRedraw = true;
    }

    static void clearScreen(int color) {
        backBuffer.setColor(color);
        backBuffer.fillRect(0, 0, background.getWidth(), background.getHeight());
        // The buffer origin goes back to 0, and lastX -1 marks the map layer's position as
        // unknown.
        bufferX = 0;
        bufferY = 0;
        lastX = -1;
    }

    static int bufferX, bufferY;

    // Copies the back buffer to g; the map wraps around in it, so it is drawn in up to four
    // pieces from the view's origin.
    static void drawBuffer(Graphics g) {
        int w = background.getWidth();
        int h = background.getHeight();
        // The buffer wraps, so the view's origin is taken modulo its size. Example: bufferX 150 in
        // a 144 wide buffer gives ox 6, drawn from x -6.
        int ox = bufferX % w;
        int oy = bufferY % h;
        // The loops stop once a piece starts past the screen, so at most two pieces are drawn on
        // each axis.
        for (int y = -oy; y < 160; y += h) {
            for (int x = -ox; x < 128; x += w) {
                g.drawImage(background, x, y, 20);
            }
        }
    }

    // The map layer: draws the tiles that came into view since the last call into the back
    // buffer.
    static void drawScrolled(byte[][] map, Sprite3 tiles, int x, int y, int wrapX, int wrapY) {
        if (map == null || tiles == null) {
            return;
        }
        // One cell beyond the screen on each axis lets a partly visible cell be drawn whole.
        drawnWidthPx = 128 + 9;
        drawnHeightPx = 160 + 9;
        Renderer.drawTileMap(map, tiles, x, y, x + drawnWidthPx, y + drawnHeightPx, wrapX, wrapY);
        // The last position is kept for the next call, and bufferX/bufferY place the buffer for
        // drawBuffer.
        lastX = x;
        lastY = y;
        bufferX = x;
        bufferY = y;
    }

    static void resetLastPos() {
        lastX = -1;
    }

    static void setClipToImage() {
        backBuffer.setClip(0, 0, background.getWidth(), background.getHeight());
    }

    static int drawFlags;

    static void setDrawFlags(int flags) {
        drawFlags = flags;
    }

    // ---- Data files -------------------------------------------------------------------------

    // A packed file: a 2-byte segment count, a 4-byte length for each segment, then the
    // segments in order, all big-endian.
    static java.io.DataInputStream resource;
    static int[] segmentLengths;
    static int nextSegment;

    static void loadResource(String name) {
        // Any file already open is closed first, since there is one stream.
        closeResource();
        java.io.InputStream in = GameCanvas.class.getResourceAsStream(name);
        // For a missing file, resource stays null and readSegment then gives null.
        if (in == null) {
            return;
        }
        try {
            resource = new java.io.DataInputStream(in);
            // The count is read unsigned, up to 65535 segments.
            segmentLengths = new int[resource.readUnsignedShort()];
            for (int i = 0; i < segmentLengths.length; i++) {
                segmentLengths[i] = resource.readInt();
            }
            nextSegment = 0;
        } catch (java.io.IOException e) {
            // A header that cannot be read leaves no file open.
            closeResource();
        }
    }

    // Segments are read forwards: earlier ones are skipped, and one already passed gives null.
    static byte[] readSegment(int index) {
        // Segments must be asked for in rising order. One already passed, or past the end, gives
        // null.
        if (resource == null || index < nextSegment || index >= segmentLengths.length) {
            return null;
        }
        try {
            while (nextSegment < index) {
                resource.skipBytes(segmentLengths[nextSegment++]);
            }
            byte[] data = new byte[segmentLengths[index]];
            resource.readFully(data);
            // After reading segment index, the stream stands at index + 1.
            nextSegment++;
            return data;
        } catch (java.io.IOException e) {
            return null;
        }
    }

    static void closeResource() {
        if (resource != null) {
            try {
                resource.close();
            } catch (java.io.IOException e) {
            }
        }
        resource = null;
        segmentLengths = null;
        // openFileIndex -1 means no file is open.
        openFileIndex = -1;
    }

    // ---- Text -------------------------------------------------------------------------------

    static final int PAGE_TABLE = 3;

    // A text table: a 2-byte entry count, a 2-byte start offset for each entry and one past
    // the last, then the text, one byte per character.
    static void loadTextTable(int table, byte[] data) {
        if (data == null) {
            return;
        }
        // Example: a count of 2 gives 3 offsets, and the text starts at byte 2 + 6 = 8.
        int count = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        int[] offsets = new int[count + 1];
        int base = 2 + 2 * (count + 1);
        for (int i = 0; i <= count; i++) {
            // Stored offsets are counted from the text's start, so the header size is added to
            // index data directly.
            offsets[i] = base + (((data[2 + 2 * i] & 0xFF) << 8) | (data[3 + 2 * i] & 0xFF));
        }
        textTables[table] = data;
        textOffsets[table] = new int[count];
        // Only the entries' starts are kept per entry. The one past the last becomes
        // textEnds[table].
        System.arraycopy(offsets, 0, textOffsets[table], 0, count);
        textEnds[table] = offsets[count];
    }

    static int[] textEnds = new int[TEXT_TABLES];

    static void clearTextTable(int table) {
        textTables[table] = null;
        textOffsets[table] = null;
    }

    static int textOffset(int table, int index) {
        return textOffsets[table][index];
    }

    static int textLength(int table, int index, int offset) {
        // The last entry ends at the table's end offset, not at a next entry.
        int end = index + 1 < textOffsets[table].length ? textOffsets[table][index + 1] : textEnds[table];
        return end - offset;
    }

    static int decodeChar(byte[] text, int pos) {
        return text[pos] & 0xFF;
    }

    // Extra bytes after the first one of the character at pos: the text is one byte a character.
    static int charByteLength(byte[] text, int pos) {
        return 0;
    }

    // A glyph's width plus its own spacing.
    static int charAdvance(Sprite3 font, int glyph) {
        int[] r = Renderer.getDataSlot(font, glyph);
        // Example: glyph bounds 2 to 7 with spacing 1 advance 6 pixels.
        return r[2] - r[0] + font.spacing[glyph];
    }

    static int getLineHeight(Sprite3 font) {
        // Only the first height byte is read, unsigned.
        return font.heights[0] & 0xFF;
    }

    // Writes value's digits into digitBuffer, padded with '0' to width, and returns their count.
    static int writeDigits(int value, int radix, int width) {
        int n = 0;
        boolean negative = value < 0;
        if (negative) {
            // Only the magnitude is written. The sign is added after the padding.
            value = -value;
        }
        byte[] tmp = new byte[11];
        do {
            tmp[n++] = (byte) ('0' + value % radix);
            value /= radix;
        } while (value > 0);
        // width counts digits only. Example: -42 with width 4 gives "-0042" and returns 5.
        while (n < width) {
            tmp[n++] = '0';
        }
        if (negative) {
            tmp[n++] = '-';
        }
        for (int i = 0; i < n; i++) {
            // Digits are produced lowest first, so they are copied back reversed.
            digitBuffer[i] = tmp[n - 1 - i];
        }
        return n;
    }

    static void setTabStop(int index, int value) {
        textArgs[index] = value;
    }

    static void resetCursor() {
        textArgIndex = 0;
    }

    static void growLineArrays() {
        layoutPage++;
        // The page arrays double once layoutPage reaches their length, which keeps them longer
        // than layoutPage. Example: 4 becomes 8.
        if (layoutPage >= pageStarts.length) {
            int n = pageStarts.length * 2;
            pageStarts = grow(pageStarts, n);
            pageFirstLines = grow(pageFirstLines, n);
            pageHeights = grow(pageHeights, n);
            pageWidths = grow(pageWidths, n);
            pageFonts = grow(pageFonts, n);
            pageArgIndices = grow(pageArgIndices, n);
            pagePalettes = grow(pagePalettes, n);
        }
    }

    static void growItemArrays() {
        layoutLine++;
        // The line arrays double the same way, so lineEnds[layoutLine] is always in range.
        if (layoutLine >= lineWidthsPx.length) {
            int n = lineWidthsPx.length * 2;
            lineWidthsPx = grow(lineWidthsPx, n);
            lineEnds = grow(lineEnds, n);
            lineTallestFonts = grow(lineTallestFonts, n);
        }
    }

    static int[] grow(int[] a, int n) {
        int[] b = new int[n];
        // The new length must be at least the old one.
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    static byte[] grow(byte[] a, int n) {
        byte[] b = new byte[n];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    // Lays out entry index of a text table in font, w wide and pages h high, and returns the
    // height of its first page.
    static int layoutText(Sprite3[] fonts, Sprite3 icons, int table, int index, int font, int w, int h, int lastLine) {
        startText(fonts, table, index, font);
        int off = textOffset(table, index);
        Renderer.layoutText(fonts, icons, textTables[table], off, textLength(table, index, off), w, h, lastLine);
        // Only the first page's height is returned, even if the text ran to more pages.
        return pageHeights[0];
    }

    static int countLines(Sprite3[] fonts, Sprite3 icons, int table, int index, int font, int w, int h) {
        layoutText(fonts, icons, table, index, font, w, h, 99);
        // layoutLine is the last line's index, so the count is one more.
        return layoutLine + 1;
    }

    static int textWidth(Sprite3 font, int table, int index) {
        Sprite3[] fonts = {font};
        // A 10000 pixel box neither wraps nor pages the text, so the first page's width is the
        // text's width.
        layoutText(fonts, null, table, index, 0, 10000, 10000, 99);
        return pageWidths[0];
    }

    static void startText(Sprite3[] fonts, int table, int index, int font) {
        layoutLine = 0;
        layoutPage = 0;
        textArgIndex = 0;
        textPalette = 0;
        baseFontIndex = (byte) font;
        cachedRow = table;
        cachedCol = index;
        // The gap between lines comes from the font's stage.
        lineSpacing = fonts[font].getStage();
    }

    // Draws text as lines laid out in the full width, placed by a Graphics anchor at (x, y).
    static void drawCursor(Graphics g, Sprite3[] fonts, Sprite3 icons, byte[] text, int off, int len, int x, int y, int anchor) {
        // Layout may change baseFontIndex, so the caller's font is kept and restored before
        // drawing.
        byte font = baseFontIndex;
        Renderer.layoutText(fonts, icons, text, off, len, 128, 10000, 99);
        int height = pageHeights[0];
        if ((anchor & Graphics.BOTTOM) != 0) {
            // height is the first page's height, so BOTTOM and VCENTER place text that fits one
            // page.
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }
        int lines = layoutLine + 1;
        baseFontIndex = font;
        textArgIndex = 0;
        Sprite3.setGraphics(g);
        int start = off;
        int lineH = getLineHeight(fonts[font]) + lineSpacing;
        for (int i = 0; i < lines; i++) {
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lx -= lineWidthsPx[i] >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx -= lineWidthsPx[i];
            }
            // The last line runs to the text's end. Every other line stops at lineEnds, and the
            // byte there is skipped.
            int end = i == lines - 1 ? off + len : lineEnds[i];
            Renderer.drawFormatted(fonts, icons, text, start, end - start, lx, y);
            start = end + 1;
            y += lineH;
        }
    }

    // ---- Menus ------------------------------------------------------------------------------

    static final int MENU_TABLE = 2;

    // menuItems[menu]: the text table, a title entry (-1 for none), the row entries (-1 a blank
    // line, -2 and below nothing), then the list's centre x and top y.
    static int[][] menuItems = {
        {MENU_TABLE, -1, 3, 4, 5, 6, 7, 110, 8, 64, 80},
        {MENU_TABLE, -1, 3, 4, 5, 6, 7, 8, 64, 80},
        {MENU_TABLE, 40, 25, 26, 64, 60},
        {MENU_TABLE, 41, 25, 26, 64, 60},
        {MENU_TABLE, 42, 25, 26, 64, 60},
        {MENU_TABLE, 46, 25, 26, 64, 60},
        {MENU_TABLE, 5, 30, -2, -2, -2, -2, 36, 74, 76, 64, 40},
        {MENU_TABLE, 43, 50, 51, 52, 53, 64, 50},
        {MENU_TABLE, 47, 26, 28, 64, 60},
        {MENU_TABLE, 44, 12, 5, 6, 4, 13, 8, 64, 40},
        {MENU_TABLE, 45, 25, 26, 64, 60},
        {MENU_TABLE, -1, 14, 5, 6, 8, 64, 60},
        {MENU_TABLE, 48, 98, 99, 64, 60},
        {MENU_TABLE, 49, 113, 114, 115, 116, 64, 50},
        {MENU_TABLE, 54, 25, 26, 64, 60},
        {MENU_TABLE, 55, 25, 26, 64, 60},
        {MENU_TABLE, 56, 25, 26, 64, 60},
        {MENU_TABLE, 57, 25, 26, 64, 60},
        {MENU_TABLE, 58, 25, 26, 64, 60},
    };

    // Per layout: the row font, unused, the highlighted row's font, unused, unused, the gap
    // between rows.
    static int[][] layoutTable = {
        {0, 0, 0, 0, 0, 3},
        {0, 0, 0, 0, 0, 3},
        {0, 0, 0, 0, 0, 2},
    };

    static int[][] menuPositions = {{0, 0}, {1, 0}};

    static int savedCursor;

    static boolean isRow(int menu, int i) {
        int[] rows = menuItems[menu];
        // Index 0 is the table, index 1 the title, and the last two are x and y, so rows lie from
        // 2 to length - 3. Blank (-1) and hidden (-2 and below) rows cannot be picked.
        return i >= 2 && i < rows.length - 2 && rows[i] >= 0;
    }

    // Puts the cursor on the n-th row that can be picked.
    static void setCursor(int n) {
        int[] rows = menuItems[menuId];
        for (int i = 2; i < rows.length - 2; i++) {
            // n counts down only on rows that can be picked. Example: n 1 in the options menu
            // skips the hidden rows after row 2.
            if (isRow(menuId, i) && n-- == 0) {
                cursorIndex = i;
                return;
            }
        }
        // With fewer pickable rows than asked for, the cursor goes to index 2.
        cursorIndex = 2;
    }

    static void stepCursor(int step) {
        int n = menuItems[menuId].length;
        int i = cursorIndex;
        do {
            i += step;
            // Stepping past either end wraps around. Example: the main menu (11 values) wraps
            // between 2 and 8.
            if (i < 2) {
                i = n - 3;
            } else if (i > n - 3) {
                i = 2;
            }
        } while (!isRow(menuId, i) && i != cursorIndex);
        cursorIndex = i;
        savedCursor = i;
        playSound(20);
    }

    static void restoreCursor() {
        // A cursor saved in another menu is used only if it falls on a row of this one.
        if (isRow(menuId, savedCursor)) {
            cursorIndex = savedCursor;
        }
    }

    static void initTable() {
        setCursor(0);
    }

    static void updateState2() {
    }

    static void updateMenuIcon() {
    }

    // The options menu shows each toggle's current state.
    static void resetMenu() {
        int[] rows = menuItems[6];
        // Each toggle's on text is followed by its off text. Example: entry 30 for music on, 31
        // for off.
        rows[2] = 30 + (musicEnabled ? 0 : 1);
        rows[7] = 36 + (Sprite2.showHints ? 0 : 1);
        rows[8] = 74 + ((optionFlags & 1) != 0 ? 0 : 1);
        rows[9] = 76 + ((optionFlags & 2) != 0 ? 0 : 1);
        setCursor(0);
    }

    static void restoreDefaults() {
        inputMode = 0;
    }

    static boolean isSpecialCursor() {
        return false;
    }

    static void toggleOption() {
    }

    // The menu screen: UP and DOWN move, FIRE, 5 and the left soft key pick, the right soft key
    // goes back.
    static void updateMenu() {
        // UP or 2 moves up, DOWN or 8 moves down, and FIRE, 5 or the left soft key picks. One
        // action at most is taken per tick.
        if ((keyState & 1028) != 0) {
            stepCursor(-1);
        } else if ((keyState & 2304) != 0) {
            stepCursor(1);
        } else if ((keyState & (16416 | 32768)) != 0) {
            Renderer.handleSelect(1);
        } else if ((keyState & 65536) != 0 && canGoBack()) {
            Renderer.handleSelect(0);
        }
        if (screenId == 3 && inputMode == 2) {
            int menu = menuId;
            // Menus 0, 1, 6 and 11 send 0. The others send the entry under the cursor.
            Renderer.handleKeyEvent(menu == 0 || menu == 1 || menu == 6 || menu == 11 ? 0 : menuItems[menu][cursorIndex]);
        }
    }

    // The main menu and the sound prompt have nothing to go back to.
    static boolean canGoBack() {
        return menuId != 0 && menuId != 4;
    }

    static void paintMenuScreen(Graphics g) {
        // Layout 2 draws over the game, and paintGame may leave a clip behind, so the clip is
        // reset before the list.
        if (menuLayout == 2) {
            paintGame(g);
            Sprite3.setClip(g, 0, 0, 128, 160);
        } else {
            g.drawImage(screenImage, 0, 0, 20);
        }
        int[] rows = menuItems[menuId];
        int[] layout = layoutTable[menuLayout];
        Sprite3 font = fontSheets[layout[0]];
        if (font == null || textTables[rows[0]] == null) {
            return;
        }
        int lineH = getLineHeight(font) + layout[5];
        int count = 0;
        for (int i = 1; i < rows.length - 2; i++) {
            // The title and blank rows count toward the box's height. Hidden rows do not.
            if (rows[i] >= -1) {
                count++;
            }
        }
        int x = rows[rows.length - 2];
        int y = rows[rows.length - 1];
        g.setColor(0);
        // Example: 5 rows of 11 pixels give a box 61 high, starting 4 above y.
        g.fillRect(8, y - 4, 112, count * lineH + 6);
        for (int i = 1; i < rows.length - 2; i++) {
            if (rows[i] < -1) {
                continue;
            }
            if (rows[i] >= 0) {
                if (i == cursorIndex) {
                    g.setColor(0x404080);
                    g.fillRect(10, y - 1, 108, lineH);
                }
                // The highlighted row takes layout[2]'s font. Other rows use layout[0]'s.
                Renderer.render(g, fontSheets, null, rows[0], rows[i], i == cursorIndex ? layout[2] : layout[0], x, y, Graphics.HCENTER | Graphics.TOP);
            }
            y += lineH;
        }
    }

    // Help (0) and about (1): a page of text table 3 over the title, paged by UP and DOWN.
    static void showPage(int page) {
        pageIndex = 0;
        Renderer.changeState(103, page);
    }

    static void updatePage() {
        // DOWN turns the page only while morePages holds, which paint sets from drawTextPage.
        if ((keyState & 2304) != 0 && morePages) {
            pageIndex++;
        } else if ((keyState & 1028) != 0 && pageIndex > 0) {
            pageIndex--;
        } else if ((keyState & (65536 | 16416 | 32768)) != 0) {
            Renderer.handleSelect(0);
        }
    }

    static boolean morePages;

    static void applyOption(int option) {
        // Bits 2 and 3 hold the option, and bits 0 and 1 (the toggles) are kept. Example: option 2
        // sets 8.
        optionFlags = (optionFlags & ~0xC) | (option << 2);
    }

    // True when the rectangle (left, top, right, bottom, in map pixels) meets the view.
    static boolean isRectVisible(int[] r) {
        int x = cameraX >> 14;
        int y = cameraY >> 14;
        // Example: a view at x 100 meets a rectangle from 200 to 230, since 200 < 228.
        return r[2] >= x && r[0] < x + 128 && r[3] >= y && r[1] < y + 160;
    }

    static boolean isVisible(Sprite s) {
        int[] r = Renderer.getBounds(s);
        // An object with no bounds counts as not visible.
        return r != null && isRectVisible(r);
    }

    // ---- Timers -----------------------------------------------------------------------------

    static long[] timerStarts = new long[16];
    static long[] timerPausedAt = new long[16];
    static boolean[] timerUsed = new boolean[16];

    static int allocTimer() {
        for (int i = 0; i < timerUsed.length; i++) {
            if (!timerUsed[i]) {
                timerUsed[i] = true;
                timerStarts[i] = System.currentTimeMillis();
                timerPausedAt[i] = 0;
                return i;
            }
        }
        // With all 16 timers in use, handle 0 is returned without a restart.
        return 0;
    }

    static void freeTimer(int h) {
        // A negative handle (none held) is ignored.
        if (h >= 0) {
            timerUsed[h] = false;
        }
    }

    static void restartTimer(int h) {
        timerStarts[h] = System.currentTimeMillis();
        timerPausedAt[h] = 0;
    }

    // True once ms have passed since the timer started; it then starts again.
    static boolean timerExpired(int h, int ms) {
        // A paused timer, or no handle (-1), never expires.
        if (h < 0 || timerPausedAt[h] != 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now - timerStarts[h] >= ms) {
            // The next period counts from now, not from the due time, so a late check does not
            // catch up.
            timerStarts[h] = now;
            return true;
        }
        return false;
    }

    static boolean isTimerPaused(int h) {
        return timerPausedAt[h] != 0;
    }

    // Pauses a running timer, or resumes a paused one from where it stopped.
    static void pauseTimer(int h) {
        long now = System.currentTimeMillis();
        if (timerPausedAt[h] == 0) {
            timerPausedAt[h] = now;
        } else {
            // Resuming moves the start by the time spent paused. Example: paused at 1000, resumed
            // at 1300, the start moves 300 ms later.
            timerStarts[h] += now - timerPausedAt[h];
            timerPausedAt[h] = 0;
        }
    }

    static void pauseAllTimers() {
        for (int i = 0; i < timerUsed.length; i++) {
            // Only timers already paused are passed on, so this resumes every paused timer.
            if (timerUsed[i] && timerPausedAt[i] != 0) {
                pauseTimer(i);
            }
        }
    }

    static void resetTimers(int first) {
        // Timers below first stay in use.
        for (int i = first; i < timerUsed.length; i++) {
            timerUsed[i] = false;
        }
        // The handles kept in fields go with them, so a new owner of the same timer is not
        // restarted by the old one (the item blink and the banner's hold).
        if (first == 0) {
            blinkTimer = -1;
            itemBlinkTimer = -1;
            panelTimer = -1;
        }
    }

    static int getFrameTime() {
        return (int) frameTime;
    }

    // ---- Sound ------------------------------------------------------------------------------

    static byte[][] sounds = new byte[32][];
    static int musicTrack = -1;
    static int effectSound = -1;
    static long effectEnd;

    static void storeSound(byte[] data, int index) {
        sounds[index] = data;
    }

    static void reloadSounds() {
        stopPlayback();
    }

    static void loadSoundSet(int set) {
        stopPlayback();
    }

    // Sounds 0 to 3 are music and loop; the others play once. Nothing plays with music off.
    static void playSound(int index) {
        // The checks come before any state changes, so a missing sound keeps the current music.
        if (!musicEnabled || index < 0 || index >= sounds.length || sounds[index] == null) {
            return;
        }
        if (index < 4) {
            musicTrack = index;
            effectSound = -1;
            // Starting music ends any effect, so isSoundReady holds again.
            SoundOutput.play(sounds[index], true);
        } else {
            effectSound = index;
            // The value play returns is taken as milliseconds, which makes effectEnd the time the
            // effect stops.
            effectEnd = System.currentTimeMillis() + SoundOutput.play(sounds[index], false);
        }
    }

    static void stopMusic() {
        if (musicTrack >= 0) {
            SoundOutput.stop();
        }
        // musicTrack -1 makes the tick start the screen's track again once sound may play.
        musicTrack = -1;
    }

    static void stopPlayback() {
        stopMusic();
        effectSound = -1;
        SoundOutput.stop();
    }

    static void stopAll() {
        stopPlayback();
    }

    static boolean isSoundReady() {
        // Ready with no effect, or once the effect's time has passed.
        return effectSound < 0 || System.currentTimeMillis() >= effectEnd;
    }

    // ---- Save data --------------------------------------------------------------------------

    static final String SAVE_STORE = "GloftZOMM";

    // saveData[0] is 1 once a game is saved; then the map and cell, then Renderer.syncBuffer's
    // counters and count table.
    static void saveGame() {
        saveData[0] = 1;
        // Map and room are stored as single bytes, so values above 127 come back negative.
        saveData[1] = (byte) currentMap;
        saveData[2] = (byte) currentRoom;
        saveData[3] = (byte) difficulty;
        if (heldCounts != null) {
            // The counters need heldCounts. Without it, only the first four bytes are current.
            Renderer.syncBuffer(saveData, 4, true);
        }
        writeSaveData();
    }

    static void loadSaveData() {
        readSaveData();
        if (saveData[0] != 0) {
            startMap = saveData[1];
            startRoom = saveData[2];
            difficulty = saveData[3];
            if (heldCounts != null) {
                Renderer.syncBuffer(saveData, 4, false);
            }
        }
    }

    static void readSaveData() {
        try {
            // true creates the store when it is missing, so a first run finds zero records.
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(SAVE_STORE, true);
            if (rs.getNumRecords() > 0) {
                // The game keeps a single record, id 1.
                byte[] data = rs.getRecord(1);
                // A shorter record leaves the rest of saveData as it was, and a longer one is cut
                // to SAVE_SIZE.
                System.arraycopy(data, 0, saveData, 0, Math.min(data.length, saveData.length));
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static void writeSaveData() {
        try {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(SAVE_STORE, true);
            if (rs.getNumRecords() > 0) {
                // The first save adds the record. Later ones overwrite record 1.
                rs.setRecord(1, saveData, 0, saveData.length);
            } else {
                rs.addRecord(saveData, 0, saveData.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // ---- Random -----------------------------------------------------------------------------

    static {
        // Seeded from the clock, so each run differs.
        seed = (int) System.currentTimeMillis();
    }

    // ---- World: the level and its rooms, objects, push, interactions, items, shop -----------

    // Flag map bits: a wall from the room's flag map; Renderer.markOccupied adds 4 for a cell an
    // object stands on (12 for a map object).
    static final int WALL = 1;

    // Set while the item screen (mode 3) runs for an item the player chose to use (key 0).
    static boolean usingItem;

    // A new game's party start, one entry per cell kind (Camera.cellKind), as loadLevel reads
    // them: the inventory (partyItemIds unit ids, partyItemCounts counts; loadLevel hands these arrays to
    // the player, so they keep the items from room to room), health, the selected item row and
    // the money and item counts that Renderer.syncBuffer reads.
    static void newGameTables() {
        partyItemIds = new byte[3][1][16];
        partyItemCounts = new byte[3][1][16];
        partyStartCounts = new byte[3][1][];
        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < 16; i++) {
                // -1 marks an empty inventory slot.
                partyItemIds[k][0][i] = -1;
            }
            partyStartCounts[k][0] = new byte[SAVE_SIZE];
            // Each kind starts with START_MONEY as a short at byte 0 of its counts.
            Renderer.writeShort(partyStartCounts[k][0], 0, (short) START_MONEY);
        }
        // Every cell kind starts at 200 health, the HUD bar's maximum.
        hpValues = new int[] {200, 200, 200};
        idleBuffers = new int[] {-1, -1, -1};
        // These are made only when missing, so a new game keeps what a previous one set.
        if (actionState2 == null) {
            actionState2 = new int[8];
        }
        if (characterInfo == null) {
            // Per character (and dialog theme): icon, title, pacing, -, -, -, the level of the
            // units it can use (Renderer.isUsableBy), the script when it cannot (-1 none).
            characterInfo = new int[13][8];
            for (int i = 0; i < characterInfo.length; i++) {
                // The dialog panel's title is name i of text table 9.
                characterInfo[i][1] = i;
                characterInfo[i][7] = -1;
            }
        }
    }

    static final int START_MONEY = 3000;

    // loadLevel, before it builds a level: the old level's objects and state go.
    static void clearState() {
        // The party tables are made once, on the first load.
        if (partyItemIds == null) {
            newGameTables();
        }
        stageIndices = new int[1];
        hudTable = new byte[8][10][3];
        objectList = new Sprite2[16];
        objectCount = 0;
        entityCount = 0;
        entitiesFixed = false;
        trackCount = 0;
        queuedScript = -1;
        groupCount = 0;
        player = null;
        selected = null;
        activeObject = null;
        pushedObject = null;
        focusObject = null;
        pendingSprite = null;
        cameraTarget = null;
        interactStep = 0;
        pushState = 0;
        usingItem = false;
        gameMode = 0;
        exitRequest = -1;
        exitPending = false;
        actionSlots = new int[1][9];
        // -1 leaves action slot 0 empty.
        actionSlots[0][0] = -1;
        Renderer.setActiveSlot(0);
    }

    // The level's script tables, sized from loadLevel's counts (Renderer.countOpcodes): script
    // starts and command counts, texts, the text bytes (textRecords; a text record holds at most 255
    // bytes and 5 more) and the commands (scriptCommands). The counts then start again at 0 as the write
    // positions of Renderer.readScript.
    static void allocScriptTables(int[] n, int maps) {
        counts = new int[n[0]];
        commandCounts = new int[n[0]];
        scriptEnabled = new boolean[n[0]];
        textRecordStarts = new int[n[1]];
        // Each text record gets room for its 255 bytes plus 5.
        textRecords = new byte[n[2] * 260];
        // Two bytes are added beyond the counted commands.
        scriptCommands = new byte[n[4] + 2];
        triggerScripts = new short[n[5]];
        dataE = new int[n[5]];
        // A trigger slot no script claims starts none.
        for (int i = 0; i < triggerScripts.length; i++) {
            triggerScripts[i] = -1;
        }
        commandPos = 0;
        commandsLeft = 0;
        returnIndex = -1;
        n[0] = 0;
        n[1] = 0;
        n[2] = 0;
        n[4] = 0;
        // Counts from 9 on also restart as write positions. 3 and 5 to 8 keep their values.
        for (int i = 9; i < n.length; i++) {
            n[i] = 0;
        }
    }

    // The graph of /m9 segment 4 is used as read.
    static void updateNodes() {
    }

    // Rows of the item table (/m9 segment 5, 28 values a row): column 12 the next row, 13 a
    // stage, 18 the unit, 21 the kind.
    static int levelRows() {
        // Example: 56 values give 2 rows. A partial last row is not counted.
        return itemTable == null ? 0 : itemTable.length / 28;
    }

    static int getLevelCell(int row, int col) {
        // Example: row 2, column 18 is value 74.
        return itemTable[row * 28 + col];
    }

    // Map-object types (/m9 segment 8): 15 values each; 6 and 7 are the size in cells.
    static int getMapCell(int index, int field) {
        // Example: the size in cells of type 3 is at 51 and 52.
        return mapCells[index * 15 + field];
    }

    // Cells are 9 pixels.
    static int cellIndex(int px) {
        // Example: pixel 20 is cell 2.
        return px / 9;
    }

    static int cellOffset(int cell) {
        return cell * 9;
    }

    static byte readShortAsByte(byte[] data, int pos) {
        return (byte) Renderer.readShort(data, pos);
    }

    // The item table row of a unit (by its index, or by its name key when isIndex is false), or
    // -1.
    static int findItemRow(int unit, boolean isIndex) {
        if (!isIndex) {
            // A key that is not in unitKeys becomes -1 and is searched for as a unit.
            unit = Camera.lookup(unitKeys, unit);
        }
        for (int r = 0; r < levelRows(); r++) {
            if (getLevelCell(r, 18) == unit) {
                return r;
            }
        }
        return -1;
    }

    // heldCounts[party member][item row]: how many of the row's unit each one holds. A level
    // that is restored (restart, continue) takes them from the save.
    static void initTileData(int parties) {
        int rows = levelRows();
        // The table is made again only when the party count or row count changed. The parties > 0
        // test guards heldCounts[0].
        if (heldCounts == null || heldCounts.length != parties || parties > 0 && heldCounts[0].length != rows) {
            heldCounts = new byte[parties][rows];
        }
        // Counts are restored only on a restart or continue with a save present. Otherwise they
        // are kept as they were.
        if ((restoringSave || exitRequested) && saveData[0] != 0) {
            Renderer.syncBuffer(saveData, 4, false);
        }
    }

    // Opcode 14: a trigger area, [9..12] its box.
    static Sprite2 createSprite(short flag, int x, int y, int[] args, int map, int chunk) {
        return new Sprite2(flag, 14, x, y, args);
    }

    // Opcode 16 values: the record's arguments, 41 at least (see Sprite2), unset ones -1.
    static int[] extendArray(int[] args) {
        // Example: 10 arguments give 41 values, and 10 to 40 are -1.
        int[] v = new int[args.length > 41 ? args.length : 41];
        System.arraycopy(args, 0, v, 0, args.length);
        for (int i = args.length; i < v.length; i++) {
            v[i] = -1;
        }
        return v;
    }

    // A room's tile map (loader op 11): the header segment is u8 width and u8 height in cells, the
    // tile segment a tile id (a frame of the tile set) for each cell, row by row. The map is
    // [column][row].
    static byte[][] parseTileMap(byte[] header, byte[] data) {
        int w = header[0] & 0xFF;
        int h = header[1] & 0xFF;
        byte[][] map = new byte[w][h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The data is row by row, and the map is column first. Example: width 20, cell (3,
                // 2) is byte 43.
                map[x][y] = data[y * w + x];
            }
        }
        return map;
    }

    // A room's flag map (loader op 12): one flag byte a cell, row by row (WALL blocks).
    static byte[][] buildFlagMap(byte[][] map, byte[] data) {
        int w = map.length;
        // The flag map takes the tile map's size. Its data must cover every cell.
        int h = map[0].length;
        byte[][] flags = new byte[w][h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                flags[x][y] = data[y * w + x];
            }
        }
        return flags;
    }

    // A cell is blocked by a wall, by an object standing on it, or by being off the map.
    static boolean isBlocked(int x, int y) {
        if (flagMap == null || x < 0 || y < 0 || x >= flagMap.length || y >= flagMap[x].length) {
            return true;
        }
        // 13 tests the wall bit and both occupancy bits (4 and 8).
        return (flagMap[x][y] & (WALL | 12)) != 0;
    }

    // The action (low 3 bits) and flags that Renderer.markBlocked wrote to a cell.
    static int getCellType(int x, int y) {
        if (cellData == null || x < 0 || y < 0 || x >= cellData.length || y >= cellData[x].length) {
            return 0;
        }
        // Example: a cell byte 43 is action 3.
        return cellData[x][y] & 7;
    }

    static int getCellValue(int x, int y) {
        if (cellData == null || x < 0 || y < 0 || x >= cellData.length || y >= cellData[x].length) {
            return 0;
        }
        // Example: a cell byte 43 has value 5.
        return (cellData[x][y] & 0xFF) >> 3;
    }

    // Occupancy of the cells o stands on: mode 0 marks them, 1 clears them (the boolean is true
    // at every call). The player is marked only while the others move (Renderer.updateFrame), so
    // it never blocks itself.
    static void setObjectState(Sprite2 o, int mode, boolean onMap) {
        if (o == null) {
            return;
        }
        if (mode == 0) {
            // mode 0 marks as not snapped (false).
            Renderer.markOccupied(o, false);
        } else {
            Renderer.clearOccupied(o);
        }
    }

    // Actors and containers (doors, signs, shops) can be turned to and used; blocks are pushed.
    static boolean canSelect(Sprite2 o) {
        // An object with no sheet yet cannot be selected.
        return o != null && o != player && (o.type == 3 || o.type == 16) && o.sprite.sheet != null;
    }

    static boolean isPushable(Sprite2 o) {
        return o != null && o.type == 11;
    }

    // Actors keep acting while the item screen runs.
    static boolean isFreeMode() {
        return gameMode == 3;
    }

    // Interaction step 6: an object gives its items once it is open.
    static boolean isObjectReady(Sprite2 o) {
        // data[20] 1 holds the object shut. Any other value gives its items.
        return o.data[20] != 1;
    }

    // The value index of slot s of the active object: the units it gives ([29..34]), or from
    // step 11 on the units it needs ([35..40]).
    static int slotField(int s) {
        // Example: slot 2 is value 31 before step 11 and value 37 from step 11 on.
        return (interactStep >= 11 ? 35 : 29) + s;
    }

    // Interaction step 7, after the item screen: the unit of the open slot goes to the player
    // when there is room for it.
    static boolean checkResult() {
        Renderer.startAction(-1);
        // distributeAmount's result below 0 means no room, and the object keeps its unit.
        boolean given = Renderer.distributeAmount(playerIndex, activeObject.data[slotField(slotIndex)], 1, true) >= 0;
        syncUnitRow(true);
        return given;
    }

    // Interaction step 11 found every unit the object needs: they are used up, the object is
    // unlocked and opens (step 2).
    static void finishInteraction() {
        for (int s = 0; s < 6; s++) {
            int unit = activeObject.data[slotField(s)];
            // Empty slots (-1) need nothing.
            if (unit >= 0) {
                Renderer.resolveAction(unit, 0, playerIndex, -1);
            }
        }
        Renderer.startAction(-1);
        // 0 in data[21] unlocks it, so processInput does not send it to step 11 again.
        activeObject.data[21] = 0;
        interactStep = 2;
    }

    // The item screen (mode 3) after its action: the item the player chose is used (its kind
    // acts in Renderer.resolveAction: 7 heals, 10 turns into another unit, 12 plays its action).
    // True when nothing more is to be shown.
    static boolean tryPendingAction() {
        if (!usingItem) {
            return false;
        }
        // The flag is cleared before the use, so a second call does nothing.
        usingItem = false;
        Renderer.resolveAction(usedItemId, 0, playerIndex, -1);
        Renderer.startAction(-1);
        return true;
    }

    // heldCounts follows the inventory: per item row, how many of its unit the player holds. At a
    // level's start (false) a restored level first gets its inventory back from the saved counts.
    // The selection moves on when its row has run out.
    static void syncUnitRow(boolean afterUse) {
        if (heldCounts == null || inventoryIds == null || player == null || levelRows() == 0) {
            return;
        }
        byte[] held = heldCounts[playerIndex];
        if (!afterUse && (restoringSave || exitRequested) && saveData[0] != 0) {
            // The inventory is emptied before the saved counts are given back, so nothing is
            // counted twice.
            for (int i = 0; i < inventoryIds[playerIndex].length; i++) {
                inventoryIds[playerIndex][i] = -1;
                inventoryCounts[playerIndex][i] = 0;
            }
            for (int r = 0; r < held.length; r++) {
                if (held[r] > 0) {
                    Renderer.distributeAmount(playerIndex, getLevelCell(r, 18), held[r], true);
                }
            }
        }
        for (int r = 0; r < held.length; r++) {
            int n = Renderer.sumAmountAt(getLevelCell(r, 18), playerIndex);
            // Counts are capped at 127, the largest a byte holds.
            held[r] = (byte) (n > 127 ? 127 : n);
        }
        // The selection moves on when no item is selected or its row has run out.
        if (counters[1] == -1 || held[counters[1]] == 0) {
            Renderer.resetSelection();
        }
    }

    static void tickBlink() {
    }

    static void tickCombo(int unit) {
    }

    // One frame of a push (Renderer.updateFrame found the block and the cell it goes to): the
    // block slides a cell in the push direction with the player behind it, and ends snapped to
    // its new cells, taking the grid values of its old one along. A block whose new cells are
    // taken stays.
    static void updatePush() {
        Sprite2 o = pushedObject;
        if (pushState == 1) {
            // The block's own cells are cleared first, so they do not count as blocked when
            // testing its new place.
            Renderer.clearOccupied(o);
            int x = o.sprite.posX;
            int y = o.sprite.posY;
            // The block is moved to its target for a moment, so markOccupied marks the target's
            // cells. It goes back below.
            o.sprite.posX = pushX;
            o.sprite.posY = pushY;
            boolean free = true;
            // A size of 0 or less counts as one cell.
            int w = o.data[2] > 0 ? o.data[2] : 1;
            int h = o.data[3] > 0 ? o.data[3] : 1;
            for (int i = 0; i < w; i++) {
                for (int j = 0; j < h; j++) {
                    // Pixel positions turn into cells: >> 14 gives pixels, and cellIndex divides
                    // by 9.
                    if (isBlocked(cellIndex(pushX >> 14) + i, cellIndex(pushY >> 14) + j)) {
                        free = false;
                    }
                }
            }
            // The cells it moves to are taken from the start.
            if (free) {
                Renderer.markOccupied(o, false);
            }
            o.sprite.posX = x;
            o.sprite.posY = y;
            if (!free) {
                // A blocked push marks the old cells again and ends with nothing moved.
                Renderer.markOccupied(o, false);
                pushedObject = null;
                pushState = 0;
                return;
            }
            Renderer.markBlocked(o, 0, 0, 0, 0, false);
            pushState = 2;
            pushStep = 0;
        }
        int step = Sprite2.step();
        int dx = pushX - o.sprite.posX;
        int dy = pushY - o.sprite.posY;
        // Each axis moves at most step a frame. Example: step 4 and a gap of 10 move 4, then 4,
        // then 2.
        dx = dx > step ? step : dx < -step ? -step : dx;
        dy = dy > step ? step : dy < -step ? -step : dy;
        o.sprite.posX += dx;
        o.sprite.posY += dy;
        // The player moves by the same amount, staying right behind the block.
        player.sprite.posX += dx;
        player.sprite.posY += dy;
        pushStep++;
        // The push ends only on an exact arrival, so the clamp must end on the target.
        if (o.sprite.posX == pushX && o.sprite.posY == pushY) {
            Renderer.markOccupied(o, true);
            Renderer.markBlocked(o, pushTile, pushTileFlags, 0, 0, true);
            // The high part holds the y pixel, the low byte the x pixel. Example: x 30, y 45 give
            // 45 * 256 + 30 = 11550.
            o.packedPos = ((o.sprite.posY >> 14) << 8) + (o.sprite.posX >> 14);
            pushedObject = null;
            pushState = 0;
        }
    }

    // Opens the shop of the object the player turned to in the game: menu 14 buys what it sells
    // ([22] 1), menu 15 sells it back ([22] 2).
    static void enterShop() {
        if (screenId == 6 && activeObject != null && activeObject.priceRow != null) {
            Renderer.enterState(activeObject.data[22] == 2 ? 15 : 14, 2, true);
        }
    }

    // Menu 14 "buy": n lots of the shop's units for Renderer.calcTotalCost each, paid from the
    // money (counters[4]) when it is enough.
    static void tryPurchase(int n) {
        Sprite2 shop = activeObject;
        // The shop lets go of the player even when nothing is bought.
        activeObject = null;
        if (shop == null || shop.priceRow == null) {
            return;
        }
        int price = Renderer.calcTotalCost(shop) * n;
        // Example: a cost of 50 for 3 lots needs 150. With less, sound 15 plays and nothing is
        // taken.
        if (counters[4] < price) {
            playSound(15);
            return;
        }
        counters[4] -= price;
        for (int s = 0; s < 6; s++) {
            if (shop.data[29 + s] >= 0) {
                Renderer.distributeAmount(playerIndex, shop.data[29 + s], n, true);
            }
        }
        syncUnitRow(true);
    }

    // Menu 15 "exchange": one of each unit the shop takes goes back for its price in money.
    static void exchangeCredits() {
        Sprite2 shop = activeObject;
        activeObject = null;
        if (shop == null || shop.priceRow == null) {
            return;
        }
        // Every unit is checked before any is taken, so a missing one takes nothing.
        for (int s = 0; s < 6; s++) {
            if (shop.data[29 + s] >= 0 && Renderer.indexOfSlot(playerIndex, shop.data[29 + s]) < 0) {
                playSound(15);
                return;
            }
        }
        for (int s = 0; s < 6; s++) {
            if (shop.data[29 + s] >= 0) {
                Renderer.takeFromSlot(playerIndex, Renderer.indexOfSlot(playerIndex, shop.data[29 + s]), 1);
            }
        }
        // One lot's cost comes back for the exchange.
        counters[4] += Renderer.calcTotalCost(shop);
        syncUnitRow(true);
    }

    // The camera target (Renderer.updateCamera follows cameraTarget): at once, or in a timed move
    // of time ms to where the view would show it.
    static void setTarget(Sprite2 o) {
        cameraTarget = o;
        // Following state makes the change take effect at once.
        setCameraState(1);
    }

    static void setTargetWithMode(Sprite2 o, int time) {
        cameraTarget = o;
        setCameraState(0);
        cameraMoveElapsed = 0;
        cameraMoveTime = time;
        // Where the view's origin would be with the object at the screen's centre (64, 80), in
        // fixed point.
        scrollX = o.sprite.posX - (64 << 14);
        scrollY = o.sprite.posY - (80 << 14);
    }

    static void setCameraOffset(int x, int y) {
        // Pixels become fixed point with 14 fraction bits. Example: 3 becomes 49152.
        cameraOffX = x << 14;
        cameraOffY = y << 14;
    }

    static void setCameraState(int state) {
        cameraState = state;
    }

    // Maps do not wrap: the view stays on the map on both axes.
    static int wrapModeX() {
        return 0;
    }

    static int wrapModeY() {
        return 0;
    }

    // After an object moved (the party, an actor, a scripted move): its animation steps on and
    // its packedPos follows.
    static void updateMovedObject(Sprite2 o, int list, int index) {
        o.sprite.update();
        // The packed position is kept in step with the new pixel position.
        o.packedPos = ((o.sprite.posY >> 14) << 8) + (o.sprite.posX >> 14);
    }

    // The draw list (objectList), rebuilt every third frame from the room's layers in their
    // drawing order; the push and selection scans look through it too.
    static void beginRefresh(boolean all) {
        // The first call after loader op 13 fixes entityCount. Later rebuilds keep those entities
        // and drop the rest.
        if (!entitiesFixed) {
            // The entities the timelines index (loader op 13) stay at the front of the list.
            entityCount = objectCount;
            entitiesFixed = true;
        }
        objectCount = entityCount;
    }

    static void refreshObjects(Sprite2[] list, int n) {
        for (int i = 0; i < n; i++) {
            addObject(list[i]);
        }
    }

    static void refreshActors(Sprite2[] list, int n, boolean all) {
        refreshObjects(list, n);
    }

    // An entity of type 22 keeps its linked object with it.
    static void refreshLinked(Sprite2 o) {
        Sprite2.placeSprite(o, currentMap, currentRoom);
    }

    // The objects listed so far (the ground layers) are drawn back to front by their y; blocks,
    // decals and the party come after them.
    static void sortGroundLayers() {
        sortObjects(entityCount, objectCount);
    }

    // The listed objects other than people step their animation (the draw list is rebuilt every
    // third frame, so they animate at that pace).
    static void updateObjects() {
        for (int i = entityCount; i < objectCount; i++) {
            // Types 0 and 3 are not stepped here.
            if (objectList[i].type != 0 && objectList[i].type != 3) {
                objectList[i].sprite.update();
            }
        }
    }

    static void sortObjects(int from, int to) {
        for (int i = from + 1; i < to; i++) {
            Sprite2 o = objectList[i];
            int j = i - 1;
            // This is an insertion sort: objects with equal y keep their order, and a list already
            // sorted takes one pass.
            while (j >= from && objectList[j].sprite.posY > o.sprite.posY) {
                objectList[j + 1] = objectList[j];
                j--;
            }
            objectList[j + 1] = o;
        }
    }

    static void addObject(Sprite2 o) {
        if (o == null) {
            return;
        }
        if (objectList == null) {
            objectList = new Sprite2[16];
        }
        // The list doubles when full. Example: 16 becomes 32.
        if (objectCount == objectList.length) {
            Sprite2[] l = new Sprite2[objectCount * 2];
            System.arraycopy(objectList, 0, l, 0, objectCount);
            objectList = l;
        }
        objectList[objectCount++] = o;
    }

    static void addObjects(Sprite2[] list) {
        for (int i = 0; i < list.length; i++) {
            addObject(list[i]);
        }
    }

    // Loader op 17/7, once the level's sheets are loaded: the HUD sprites (the selection cursor,
    // the finished and busy indicators) are made, and the room's objects get their sheets; those
    // that stand in the way mark their cells in the flag map, blocks and containers snapped to
    // them.
    static void prepareHudAndObjects() {
        cursors[1] = new Sprite(sprites[10], 0, 0, null);
        cursors[1].setSequence(0);
        cursors[6] = new Sprite(sprites[10], 120, 24, null);
        cursors[6].setSequence(2);
        cursors[10] = new Sprite(sprites[10], 120, 24, null);
        cursors[10].setSequence(3);
        for (int i = 0; i < sharedObjects.length; i++) {
            Sprite2.attach(sharedObjects[i]);
        }
        // Layers are visited in this order. A null object in a layer is skipped.
        Sprite2[][][][] layers = {actors, blocks, doors, mapObjects, items, triggers, decals};
        for (int l = 0; l < layers.length; l++) {
            Sprite2[] room = layers[l][currentMap][currentRoom];
            for (int i = 0; i < room.length; i++) {
                Sprite2 o = room[i];
                if (o == null) {
                    continue;
                }
                Sprite2.attach(o);
                // Actors (3) mark their cells as they stand. Blocks, containers and type 9 are
                // snapped.
                if (o.type == 3) {
                    Renderer.markOccupied(o, false);
                } else if (o.type == 9 || o.type == 11 || o.type == 16) {
                    Renderer.markOccupied(o, true);
                }
            }
        }
    }

    // Each game frame: when the player's health has run out (and stopped sliding, and a script
    // that took it has ended), a life goes and the level starts again, or with none left the
    // game-over request goes to Renderer.updateFrame (continue, or game over without continues).
    static void handlePlayerDeath() {
        // A death waits while health slides, outside free mode, while a request is pending, and
        // while a load is asked for, so it is handled once.
        if (player == null || player.data[7] > 0 || sliding || gameMode != 0 || exitRequest != -1 || pendingLoadMode >= 0) {
            return;
        }
        if (lives > 0) {
            lives--;
            // exitRequested makes the reload restore the saved counts (see initTileData).
            exitRequested = true;
            Renderer.resetLevel(1);
            return;
        }
        // 0 is the game-over request for Renderer.updateFrame.
        exitRequest = 0;
    }

    // Game frame input. gameMode follows the game screen's display mode, which Renderer.changeState
    // sets (0 free, 1 script, 2 interaction, 3 item screen); only free mode takes input (and the
    // key of event 24, Renderer.updateFrame). In free mode FIRE (or 5) acts on the selected
    // object (talk, open, unlock, shop), key 0 uses the selected item and key 1 selects the next
    // one held.
    static void processInput() {
        // gameMode is taken from the display mode every frame, so a mode set elsewhere lasts only
        // until the next call.
        gameMode = displayMode;
        inputEnabled = gameMode == 0;
        if (gameMode != 0 || player == null || pushedObject != null) {
            return;
        }
        // 16416 is FIRE or 5.
        if ((keyState & 16416) != 0 && selected != null) {
            Sprite2 o = selected;
            activeObject = o;
            slotIndex = 0;
            // The key is used up here, so the panel that may open does not take it too.
            resetKeys(~16416);
            if (o.priceRow != null) {
                enterShop();
                return;
            }
            // Checked in order: locked (data[21] 1) goes to step 11, shut (data[20] 1) to step 2,
            // data[25] set to step 4, otherwise step 0.
            interactStep = o.data[21] == 1 ? 11 : o.data[20] == 1 ? 2 : o.data[25] != -1 ? 4 : 0;
            Renderer.changeState(screenId, 2);
            gameMode = 2;
        } else if ((keyState & 1) != 0 && counters[1] != -1) {
            int unit = getLevelCell(counters[1], 18);
            if (unit >= 0 && Renderer.sumAmountAt(unit, playerIndex) > 0) {
                pendingSprite = null;
                Renderer.setActiveSlot(0);
                Renderer.useItem(unit, true);
                gameMode = displayMode;
                // The item screen is marked for tryPendingAction only when useItem opened it (mode
                // 3).
                usingItem = gameMode == 3;
            }
        } else if ((keyState & 2) != 0 && levelRows() > 0) {
            Renderer.selectIndex(Renderer.findNextIndex());
        }
    }

    // Menu 10 "quit to the title": the game is saved as it stands and the level lets go of the
    // player's turn.
    static void saveBeforeQuit(int a, int b, int level) {
        saveGame();
        activeObject = null;
        selected = null;
    }

    // Main menu "play" continues the saved game (a new game when there is none); the pause menu's
    // "play" starts the level again from where it was saved.
    static void prepareGame() {
        // The main menu without a save starts a new game.
        if (saveData[0] == 0 && !gameSuspended) {
            Sprite2.clear();
            openDifficultyMenu();
            return;
        }
        // gameSuspended marks the pause menu. There the level restarts without reading the save
        // again.
        boolean restart = gameSuspended;
        if (!restart) {
            loadSaveData();
        }
        gameSuspended = false;
        restoringSave = true;
        // resetLevel gets 1 for the pause menu's restart and 2 for a continued save.
        Renderer.resetLevel(restart ? 1 : 2);
    }

    // A new game, after the party's start (Sprite2.clear): the difficulty is chosen (menu 7),
    // which then loads the first level (script 16).
    static void openDifficultyMenu() {
        Renderer.enterState(7, 1, true);
    }

    // The pause menu's "play" drops the interaction or dialog that was running.
    static void resetStage() {
        activeObject = null;
        interactStep = 0;
        panelFonts = null;
    }

    // Pausing stops the live play (event 24 waits for it).
    static void setRunning(boolean run) {
        playing = run;
    }

    // The HUD: the health bar (red while it slides) and the selected item, blinking while none is
    // held.
    static void drawHud(Graphics g) {
        if (player == null) {
            return;
        }
        int[] r = Renderer.computeLayout(200, player.data[7], 4, 4, 52, 6, 1, 1, 0);
        g.setColor(0xFFFFFF);
        g.drawRect(4, 4, 51, 5);
        g.setColor(healthSliding ? 0xFF4040 : 0x40C040);
        g.fillRect(r[0], r[1], r[2], r[3]);
        if (counters[1] != -1 && itemBlinkOn) {
            g.setColor(0xFFC000);
            g.fillRect(116, 3, 8, 8);
        }
    }

    // ---- Scripts (Renderer.readScript, runCommands, executeCommand) -------------------------

    // A script runs in game mode 1: its first waiting command (150 and up) switches the game
    // screen to display mode 1 (Renderer.changeState(6, 1), which processInput copies into
    // gameMode), and its end goes back through Renderer.popHistory to the mode it started from.

    // The trigger slot of the script that runs when a level's room is shown (loader script 7).
    static final int LEVEL_START = 0;

    // Starts the script that claims trigger slot slot (a 101 entry with payload 1, slot, -, 1),
    // or queues it (queuedScript) while another script runs.
    static void postEvent(int slot) {
        // Each check comes before the next index, so an unclaimed or disabled slot starts nothing.
        if (triggerScripts == null || slot < 0 || slot >= triggerScripts.length || triggerScripts[slot] < 0 || !scriptEnabled[triggerScripts[slot]]) {
            return;
        }
        if (displayMode == 1) {
            // While a script runs (display mode 1), the new one is queued. A later post replaces
            // an earlier queued one.
            queuedScript = triggerScripts[slot];
        } else {
            Renderer.jumpToScript(triggerScripts[slot]);
        }
    }

    // Command 123 calls a script: the caller's position goes on the stack (the mirror of
    // Renderer.popReturnState).
    static void pushReturnState() {
        // The stack doubles before the push when it is full.
        if (returnIndex + 1 == returnStack.length) {
            long[] h = new long[returnStack.length * 2];
            System.arraycopy(returnStack, 0, h, 0, returnStack.length);
            returnStack = h;
        }
        // Bits 32 and up hold commandPos, 16 to 31 commandsLeft, 0 to 15 scriptIndex. Example:
        // 300, 5, 7 give (300 << 32) | (5 << 16) | 7.
        returnStack[++returnIndex] = ((long) commandPos << 32) | ((long) (commandsLeft & 0xFFFF) << 16) | (scriptIndex & 0xFFFF);
    }

    // Command 128: a value of the player (its data[stat]).
    static void setPlayerStat(short stat, short value) {
        if (player != null) {
            // stat must index player.data. value is stored as given.
            player.data[stat] = value;
        }
    }

    // Command 150 waits here: each frame the object's scripted move (Sprite2.move) takes a step;
    // true once it has arrived (or there is no such object).
    static boolean stepObjectMove(short type, short map, short chunk, short index, boolean snap) {
        Sprite2 o = Renderer.findObject(type, map, chunk, index);
        // A missing object counts as arrived, so the script does not wait forever.
        return o == null || Sprite2.stepMove(o);
    }

    // Command 152: a party member or room object by its record id.
    static Sprite2 findSpriteById(short id) {
        int i = findObjectById(id);
        return i < 0 ? null : objectList[i];
    }

    // Command 142: party member o goes to where entity e stands.
    static void moveToEntity(Sprite2 o, Sprite2 e) {
        if (o == null || e == null) {
            return;
        }
        // The player's cells are not marked in free play (see setObjectState), so only other
        // objects move their marks.
        if (o != player) {
            setObjectState(o, 1, true);
        }
        o.sprite.posX = e.sprite.posX;
        o.sprite.posY = e.sprite.posY;
        updateMovedObject(o, 1, 0);
        if (o != player) {
            setObjectState(o, 0, true);
        }
    }

    // Commands 158 and 159, the slides: 158 plays group group (looping with loop 1) and waits
    // until it has played through; 159 waits for it and then stops it.
    static int slideGroup = -1;

    static void startSlide(short group, short loop) {
        slideGroup = group;
        playGroup(group, loop, false);
    }

    static boolean isSlideDone() {
        // A looping group counts as done at once, so command 158 does not wait on it.
        return slideGroup < 0 || isGroupDone((short) slideGroup) || isLooping(slideGroup);
    }

    static boolean stopSlide() {
        if (slideGroup >= 0) {
            stopGroup((short) slideGroup);
            slideGroup = -1;
        }
        // Always true, so command 159 ends at once.
        return true;
    }

    // Command 163: menu menu opens over the game (the script goes on when it closes).
    static void openMenuOverGame(short menu, short a1, short a2) {
        // A negative menu opens nothing.
        if (menu >= 0) {
            Renderer.enterState(menu, 2, true);
        }
    }

    // Command 168 waits until nothing is being loaded.
    static boolean isLoadIdle() {
        return loaderScript == null && pendingLoadMode < 0;
    }

    // After a script has ended (Renderer.updateFrame): the panel lets go of its speaker and the
    // view goes back to the player.
    static void clearDialog() {
        focusObject = null;
    }

    static void resumeScript() {
        // The timed move back runs only when the view is on some other object.
        if (player != null && cameraTarget != null && cameraTarget != player) {
            setTargetWithMode(player, 500);
        }
    }

    // ---- The message box of command 157 -----------------------------------------------------

    // The box's answer: with the choice row (textBoxFlags bit 4) LEFT, RIGHT, UP or DOWN pick
    // the first (0) or second (1) answer, which goes to the player's data[CHOICE] for commands
    // 124/125 to branch on.
    static final int CHOICE = 5;
    static int choice;
    static int choiceCommandPos = -1;

    // Each script frame (Renderer.updateFrame, mode 1), after the command's own update.
    static void updateDialog() {
        // Outside a command 157 box, the stored position is cleared, so the next box starts on
        // answer 0.
        if (scriptCommands == null || (scriptCommands[commandPos] & 255) != 157 || displayMode != 1) {
            choiceCommandPos = -1;
            return;
        }
        // A new box starts on the first answer.
        if (choiceCommandPos != commandPos) {
            choiceCommandPos = commandPos;
            choice = 0;
        } else if ((textBoxFlags & 4) != 0 && (keyState & (1028 | 2304 | 4112 | 8256)) != 0) {
            // Any direction key or its digit switches between the two answers.
            choice ^= 1;
        }
        if (player != null) {
            // The answer is written every frame, so the branch reads the last one shown.
            player.data[CHOICE] = choice;
        }
    }

    // The box (Renderer.paintMenu): its frame, the page panelPage of text (table, entry) in
    // font font, and the answers YES and NO of the menu table under it when flags bit 4 is set.
    // onLastPage tells Renderer.handleInput whether the page is the last one.
    static void drawMessageBox(Graphics g, int font, int table, int entry, int x, int y, int w, int h, int fill, int border, int anchor, int flags) {
        // The answer row adds 12 pixels below the box's h.
        int rows = (flags & 4) != 0 ? 12 : 0;
        g.setColor(fill & 0xFFFFFF);
        g.fillRect(x, y, w, h + rows);
        g.setColor(border & 0xFFFFFF);
        g.drawRect(x, y, w - 1, h + rows - 1);
        // The text keeps a 4 pixel margin inside the box.
        onLastPage = Camera.drawTextPage(g, fontSheets, null, table, entry, font, x + 4, y + 4, w - 8, h - 8, panelPage, anchor);
        if (rows > 0) {
            for (int i = 0; i < 2; i++) {
                // The answers are centred on the left and right halves. Example: w 120 puts them
                // at x + 30 and x + 90.
                int ax = x + (w >> 2) + i * (w >> 1);
                if (i == choice) {
                    g.setColor(border & 0xFFFFFF);
                    g.fillRect(ax - 18, y + h - 2, 36, 11);
                }
                Renderer.render(g, fontSheets, null, MENU_TABLE, 25 + i, font, ax, y + h + 3, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    // The frame around the box's continue marker.
    static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        g.drawRect(x - w, y - h, w, h);
    }

    // ---- Timelines (Renderer.loadScripts, startScript, runScript) ---------------------------

    // The objects the timelines index: loader op 13 lists them (Renderer.updateEntities) at the
    // front of objectList, and the draw list is rebuilt after them (beginRefresh).
    static int entityCount;
    static boolean entitiesFixed;

    static void clearObjects() {
        objectCount = 0;
        entityCount = 0;
        entitiesFixed = false;
    }

    // The listed object with record id id, or -1.
    static int findObjectById(short id) {
        for (int i = 0; i < objectCount; i++) {
            if (objectList[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    // A type 3 track's new object takes sheet id.
    static Sprite3 getSprite(short id) {
        return id >= 0 && id < sprites.length ? sprites[id] : null;
    }

    // A type 2 track binds object o; the link is trackObjects, nothing more is kept.
    static void setWidgetValue(Sprite2 o, int slot) {
    }

    // Track op 22: the object faces pad direction key (the player's facing is playerFacing).
    static void setFacing(Sprite2 o, short key) {
        if (o == player) {
            Sprite2.playerFacing = key;
        }
    }

    // A track starts again at time 0, at rest.
    static void resetSlot(int slot) {
        trackClock[slot] = 0;
        slotSpeedX[slot] = 0;
        slotSpeedY[slot] = 0;
        trackObjects[slot] = 0;
    }

    // Bit 8 of trackFlags: a track that started a script in menu mode waits for it.
    static void flagForUpdate(int slot) {
        // Bit 8 is set without changing the other flags.
        trackFlags[slot] |= 8;
    }

    static void clearUpdateFlag(int slot) {
        trackFlags[slot] &= ~8;
    }

    // Renderer.avoidBlockedTile: the track's object is clear of the player again; the tracks
    // hold nothing back, so there is nothing to resume.
    static void updateGroup(int group) {
    }

    // Groups: the timeline blob's groups each own a run of tracks (groupSizes) in order.
    static int firstTrack, endTrack;

    static boolean findGroup(int id) {
        int t = 0;
        for (int i = 0; i < groupCount; i++) {
            if (groupIds[i] == id) {
                firstTrack = t;
                // Groups own runs of tracks in order. Example: sizes {2, 3} give the second group
                // tracks 2 to 4.
                endTrack = t + groupSizes[i];
                return true;
            }
            t += groupSizes[i];
        }
        return false;
    }

    // Commands 117 and 154: group group plays once.
    static void startGroup(short group) {
        playGroup(group, (short) 0, false);
    }

    // Command 134: group group plays, over and over with loop 1.
    static void playGroup(short group, short loop, boolean menu) {
        if (findGroup(group)) {
            for (int t = firstTrack; t < endTrack; t++) {
                Renderer.startScript(t, loop == 1);
            }
        }
    }

    // Command 133: group group stops.
    static void stopGroup(short group) {
        if (findGroup(group)) {
            for (int t = firstTrack; t < endTrack; t++) {
                slotActive[t] = false;
                // A stopped track is marked ended (-1), so isGroupDone and cameraTracked pass it.
                trackStepPos[t] = -1;
            }
        }
    }

    // Command 135: group group pauses (0) or plays on (1).
    static void setGroupPlaying(short group, short value, boolean menu) {
        if (findGroup(group)) {
            for (int t = firstTrack; t < endTrack; t++) {
                // Pausing keeps each track's position, so playing on resumes where it stood.
                slotActive[t] = value != 0;
            }
        }
    }

    // Commands 117 and 154 wait until every track of the group has played out.
    static boolean isGroupDone(short group) {
        if (findGroup(group)) {
            for (int t = firstTrack; t < endTrack; t++) {
                if (slotActive[t] && trackStepPos[t] >= 0) {
                    return false;
                }
            }
        }
        // An unknown group counts as done.
        return true;
    }

    // A camera track (type 1) that runs moves cameraX/cameraY itself, so Renderer.updateCamera
    // holds back until it has played out.
    static boolean cameraTracked() {
        for (int t = 0; t < trackCount; t++) {
            if (trackTypes[t] == 1 && slotActive[t] && trackStepPos[t] >= 0) {
                return true;
            }
        }
        return false;
    }

    static boolean isLooping(int group) {
        // Bit 2 of the group's first track marks the whole group as looping. An empty group does
        // not loop.
        return findGroup(group) && endTrack > firstTrack && (trackFlags[firstTrack] & 2) != 0;
    }

    // Each game frame (Renderer.updateFrame, but not under a dialog) the running tracks step by
    // the frame time; runTracks does the same for the menu-mode waits.
    static void updateScene() {
        if (screenId == 6) {
            runTracks();
        }
    }

    static void runTracks() {
        int t = 0;
        // t counts tracks across groups, as findGroup does, so track t belongs to group i.
        for (int i = 0; i < groupCount; i++) {
            for (int k = 0; k < groupSizes[i]; k++, t++) {
                if (slotActive[t] && trackStepPos[t] >= 0) {
                    // A track steps only while it plays and has not ended.
                    Renderer.runScript(t, groupIds[i]);
                }
            }
        }
    }

    // Command 130: the write twin of command 124's compareAttribute, on the object that findObject
    // gives for (type, map, room, index).
    static void setObjectAttribute(short type, short map, short room, short index, short attr, short value, boolean menu) {
        Renderer.setAttribute(Renderer.findObject(type, map, room, index), attr, value, menu);
    }

    // Main menu row 47: the sheets' images are dropped before the host shows its own screen.
    static void clearImages() {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                // Only loaded sheets are released. The slots keep their objects.
                sprites[i].release();
            }
        }
    }

    // ---- Called by the code, which says nothing more of what they do: they do nothing ----

    static void applyToSprite(short a0, short a1, short a2, short a3, short a4, boolean a5) { }
    static void buildMenuList() { }
    static void clearTile(short a0, short a1, short a2) { }
    static Sprite3 createSprite(int a0) { return null; }
    static boolean dialogSkipped() { return false; }
    static void moveCursor(short a0, short a1) { }
    static void paintBox(Graphics a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) { }
    static void releaseData() { }
    static void setFlag(byte a0) { }
    static void setSpriteField(short a0, short a1, short a2, short a3) { }
    static void setSpriteValue(short a0, short a1, short a2, short a3) { }
    static void setVisible(boolean a0) { }
    static void showIntro() { }
}
