import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main game canvas. Holds a small state machine and hands drawing and key
 * input to the screen that belongs to the current state.
 */
public final class GameScreen extends GameCanvas {

    /**
     * State codes shared by update() and paint(). A value with no case there, such as STATE_EXIT
     * or the initial -1, makes both do nothing.
     */
    private static final int STATE_START = 0;
    private static final int STATE_LOGO = 1;
    private static final int STATE_SPLASH = 2;
    private static final int STATE_MAIN = 3;
    private static final int STATE_RACE = 4;
    private static final int STATE_LOADING = 5;
    private static final int STATE_MENU = 6;
    private static final int STATE_EXIT = -10;

    public static Display display = null;

    /** Menu opened on top of the current state. */
    private Menu menu;
    /** Menu screen driven in the main state. */
    private MenuScreen menuScreen = null;
    /** Race renderer. Created in {@link #update()} during start-up. */
    private RaceView track = null;
    /** Logo or splash image shown during start-up. */
    private Image splashImage = null;
    /** Loading-screen driver. */
    private GameLoopThread loopThread = null;
    /** Animated "loading" sprite shown while resources are loaded. */
    private Sprite loadingSprite;

    /** Owning MIDlet. */
    private GameMIDlet midlet;
    /** Current externally-visible state. */
    private int state = -1;

    /**
     * savedState is where endLoading() returns, requestedState is the target of the transition in
     * progress, and returnState is where restoreState() goes after the menu.
     */
    private int savedState = -1;
    private int requestedState = -1;
    private int returnState = STATE_LOGO;
    /**
     * Bit mask of held keys. It is written by the key callbacks and read and cleared by update(),
     * hence volatile. The callbacks and takeKeys() change it under the canvas's lock, so neither
     * loses the other's bits.
     */
    private volatile int keyState = 0;
    /**
     * Set after the first main-state load finishes and never cleared.
     */
    private boolean ready = false;

    /**
     * Vibrates only once the constructor has set display, and only while vibration is 0.
     */
    public static final void vibrate(int duration) {
        if (display != null && GameState.vibration == 0) {
            display.vibrate(duration);
        }
    }

    /**
     * Creates the full-screen canvas and enters the start-up state.
     */
    public GameScreen(GameMIDlet midlet) {
        super(false); // key events are delivered to keyPressed/keyReleased
        setFullScreenMode(true);
        // Off-screen buffer of this GameCanvas. flushGraphics() copies it to the display.
        buffer = getGraphics();
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        setState(STATE_START);
    }

    /** Off-screen graphics of the canvas, reused across frames. */
    private Graphics buffer;

    /** State transition entry point. */
    private final void setState(int newState) {
        // Recorded first because beginLoading() copies requestedState into savedState, so a load
        // ends in the state being entered, not the one being left.
        requestedState = newState;
        switch (newState) {
            case STATE_LOGO:
                splashImage = Resources.loadImage("mlogol");
                break;

            case STATE_SPLASH:
                System.out.println("Loading splash");
                splashImage = Resources.loadImage("splash");
                break;

            // Track data is released and collected, and menu resources are loaded, all while the
            // loading animation runs on its own thread.
            case STATE_MAIN:
                // The logo or splash is kept while its state is painted, since a phone may paint
                // a frame more than once (MicroEmulator's flushGraphics paints it again), and
                // dropped here.
                splashImage = null;
                GameState.stopSound();
                beginLoading();
                // Gives the loading thread time to draw frames before this thread blocks on the
                // load.
                Resources.sleep(500L);
                track.unloadResources();
                menuScreen.load();
                Resources.collectGarbage();
                endLoading();
                ready = true;
                GameState.playSound(0);
                break;
            case STATE_RACE:
                // Resources are swapped only when coming from the main state. Coming from the
                // menu, the race keeps its loaded data. Sound 1 plays either way.
                if (state == STATE_MAIN) {
                    GameState.stopSound();
                    beginLoading();
                    Resources.sleep(500L);
                    menuScreen.unload();
                    RaceView.loadAreaHeadings();
                    track.loadResources();
                    track.reset();
                    endLoading();
                }
                GameState.playSound(1);
                break;
            case STATE_MENU:
                // Asking for the menu while already in it only stops the sound, and returnState is
                // kept.
                if (state == STATE_MENU) {
                    GameState.stopSound();
                    break;
                } else {
                    returnState = state;
                    // A race opens the menu with outsideRace false, and any other state opens it
                    // with true. Exceptions are printed and the state still becomes STATE_MENU.
                    switch (state) {
                        case STATE_RACE:
                            try {
                                menu.outsideRace = false;
                                menu.open(false);
                                break;
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                            break;

                        default:
                            try {
                                menu.outsideRace = true;
                                menu.open(true);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                            break;
                    }
                }
                break;
        }
        // Assigned last so the checks above still see the state being left.
        state = requestedState;
    }

    /**
     * Signals the canvas that a blocking resource load is starting.
     * Kicks off a dedicated {@link GameLoopThread} so the user still
     * sees an animated overlay. Call {@link #endLoading()} to stop it.
     */
    public final void beginLoading() {
        savedState = requestedState;
        // While loading, paint() draws only the loading band and update() does nothing.
        state = STATE_LOADING;
        loopThread = new GameLoopThread(this);
        // Set before start() so the thread's loop keeps running until endLoading() clears it.
        loopThread.running = true;
        loopThread.start();
    }

    /** Stops the background {@link GameLoopThread} and restores the previous state. */
    public final void endLoading() {
        // Lets the loader draw about one more 100 ms frame before it is stopped.
        Resources.sleep(100L);
        loopThread.running = false;
        try {
            // Waits for the loader's last frame, so it never draws after the state is restored. An
            // interrupt is ignored.
            loopThread.join();
        } catch (InterruptedException exception) {
        }
        loopThread = null;
        state = savedState;
    }

    /** Releases and drops the current {@link RaceView}. */
    public final void disposeTrack() {
        if (track != null) {
            track.unloadResources();
            track = null;
        }
    }

    /** Returns to the main state and passes a default result to its menu screen. */
    public final void quitRace() {
        // Clears keys held in the previous state so they do not carry into the main state.
        keyState = 0;
        setState(STATE_MAIN);
        try {
            // Any exception from showResult is printed. The state change above stands.
            menuScreen.showResult(track.getAreaIndex(), 4, 99, 59, 99, 0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /** Like {@link #quitRace()}, with the given result values. */
    public final void endRace(int result, int minutes, int seconds, int millis, int score) {
        keyState = 0;
        setState(STATE_MAIN);
        menuScreen.showResult(track.getAreaIndex(), result, minutes, seconds, millis, score);
    }

    /** Leaves the state machine and asks the MIDlet to exit. */
    public final void quit() {
        // STATE_EXIT has no case in setState(), so only the state changes. After that, update()
        // and paint() do nothing.
        setState(STATE_EXIT);
        midlet.exit();
    }

    public final int getPlayerColor() {
        return menuScreen.getPlayerColor();
    }

    public final Image getTrackImage(int index) {
        return RaceView.getMapImage(index);
    }

    /** Queues a canvas key-down. */
    protected final synchronized void keyPressed(int keyCode) {
        // Bits accumulate until keyReleased() or a state's update clears them. Unmapped keys set
        // 32768.
        keyState |= keyMask(keyCode);
    }

    /** Maps a key code to its bit in the key state. */
    private final int keyMask(int keyCode) {
        // Lookup order is raw key code, then game action, then key name, and the first match wins.
        // Digits, directions and soft keys share bits: '4' and LEFT are both 1, and the left soft
        // key and GAME_A are both 8192.
        switch (keyCode) {
            case -6: // left soft key
                return 8192;

            case -7: // right soft key
                return 16384;

            case KEY_NUM4:
                return 1;

            case KEY_NUM6:
                return 2;

            case KEY_NUM2:
                return 4;

            case KEY_NUM8:
                return 8;

            case KEY_NUM5:
                return 16;

            case KEY_NUM1:
                return 32;

            case KEY_NUM3:
                return 64;

            case KEY_NUM7:
                return 256;

            case KEY_NUM9:
                return 512;

            case KEY_POUND:
                return 1024;

            case KEY_STAR:
                return 4096;

            case KEY_NUM0:
                return 2048;

            default:
                break;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 4;

            case DOWN:
                return 8;

            case LEFT:
                return 1;

            case RIGHT:
                return 2;

            case FIRE:
                return 16;

            case GAME_A:
                return 8192;

            case GAME_B:
                return 16384;
        }
        // Last resort: match the device's own key name.
        String name = getKeyName(keyCode);
        if (name.equals("SOFT1"))
            return 8192;
        else if (name.equals("SOFT2"))
            return 16384;
        else if (name.equals("SELECT"))
            return 16;
        else if (name.equals("UP"))
            return 4;
        else if (name.equals("DOWN"))
            return 8;
        else if (name.equals("LEFT"))
            return 1;
        else if (name.equals("RIGHT"))
            return 2;
        else
            return 32768;
    }

    protected final synchronized void keyReleased(int keyCode) {
        // Keys that share a bit clear it for each other. Releasing '4' ends a held LEFT.
        keyState &= ~keyMask(keyCode);
    }

    /** Reads and clears the keys in one step, so a press that comes later waits for the next tick. */
    private final synchronized int takeKeys() {
        int keys = keyState;
        keyState = 0;
        return keys;
    }


    public final void paint(Graphics g) {
        int x, y;
        switch (state) {
            case STATE_SPLASH:
                // All drawing is limited to the fixed 128x160 area.
                g.setClip(0, 0, 128, 160);
                System.out.println("Preparing to paint splash...");
                if (splashImage != null) {
                    System.out.println("Splash image is not null");
                    g.drawImage(splashImage, 0, 0, 0);
                    break;
                }
                break;

            case STATE_LOGO:
                if (splashImage != null) {
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 128, 160);
                    g.fillRect(0, 0, 128, 160);
                    // Centres the logo. A 100x60 logo gives x=(128-100)>>1=14 and
                    // y=(160-60)>>1=50.
                    x = (128 - splashImage.getWidth()) >> 1;
                    y = (160 - splashImage.getHeight()) >> 1;
                    g.drawImage(splashImage, x, y, 0);
                }
                break;

            case STATE_LOADING:
                g.setColor(0xfbc633);
                // A band from x 10 to 118, padded 3 px above and below the sprite.
                g.fillRect(10, loadingSprite.y - 3, 108, loadingSprite.getHeight() + 6);
                loadingSprite.draw(g);
                break;

            case STATE_RACE:
                g.setClip(0, 0, 128, 160);
                track.render(g);
                break;

            case STATE_MENU:
                try {
                    menu.paint(g);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;

            case STATE_MAIN:
                menuScreen.paint(g);
                break;
        }
    }

    public final void openMenu() {
        setState(STATE_MENU);
    }

    public final void restoreState(boolean svdstate) {
        setState(returnState);
    }

    /**
     * Resets the track before going back to the state saved when the menu opened.
     */
    public final void restart() {
        track.reset();
        restoreState(false);
    }

    public final void onRaceFinished() {
        if (state == STATE_MAIN) {
            GameState.playSound(0);
        }
    }

    public final void startRace(boolean arcade) {
        // From any state other than main, this resumes the race without reloading.
        setState(STATE_RACE);
    }

    private final void renderFrame() {
        // Used both by update() and by the loading thread.
        paint(buffer);
        flushGraphics();
    }


    /**
     * One tick of the current state. The caller repeats it.
     */
    public final void update() {
        switch (state) {
            case STATE_START:
                try {
                    menu = new Menu(this);
                    menuScreen = new MenuScreen(this);
                    try {
                        // A failed track is printed and the state stays at START, so the next
                        // tick builds everything again.
                        track = new RaceView(this);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        return;
                    }
                    // The loading image holds three frames side by side.
                    Image image = Resources.loadImage("loading");
                    try {
                        loadingSprite = new Sprite(image, image.getWidth() / 3, image.getHeight());
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    // A 40x20 sprite sits at ((128-40)/2, (160-20)/2) = (44, 70).
                    loadingSprite.setPosition((128 - loadingSprite.getWidth()) / 2, (160 - loadingSprite.getHeight()) / 2);
                    setState(STATE_LOGO);
                    return;
                } catch (Exception exception) {
                    // Any other failure leaves the state at START, so the next tick rebuilds
                    // everything.
                    return;
                }

            case STATE_LOGO:
                renderFrame();
                Resources.collectGarbage();
                // Each start-up image is painted once and held for 2 s.
                Resources.sleep(2000L);
                setState(STATE_SPLASH);
                break;

            case STATE_SPLASH:
                System.out.println("In splash state");
                renderFrame();
                Resources.collectGarbage();
                Resources.sleep(2000L);
                // Blocks here until the loading work in setState(STATE_MAIN) is done.
                setState(STATE_MAIN);
                break;

            case STATE_MAIN:
                Thread.yield();
                // In menus, keys are taken and cleared every tick, so each press counts once. In a
                // race, keys stay set until released.
                menuScreen.update(takeKeys());
                // update may change the state. If so, this frame is not drawn.
                if (state != STATE_MAIN)
                    break;
                renderFrame();
                break;

            case STATE_RACE:
                Thread.yield();
                track.handleKeys(keyState);
                Thread.yield();
                if (state != STATE_RACE)
                    return;

                // The player's step may end the race and change the state.
                track.stepPlayer();
                track.updateCamera();
                if (state != STATE_RACE)
                    break;
                renderFrame();
                break;

            case STATE_MENU:
                menu.handleKeys(takeKeys());
                renderFrame();
                break;

            default:
                break;
        }
    }

    public final void resumeRace() {
        setState(STATE_RACE);
        track.resume();
    }

    public final void setArcade(boolean flag) {
        track.setMapMode(flag);
    }

    public final boolean isReady() {
        return ready;
    }

    /**
     * Accessors for GameLoopThread.
     */
    static final Sprite getLoadingSprite(GameScreen screen) {
        return screen.loadingSprite;
    }

    static final void renderFrameOf(GameScreen screen) {
        screen.renderFrame();
    }

}
