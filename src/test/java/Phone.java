import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots MicroEmulator with no window and starts the game in it, as the emulator starts a MIDlet.
 * Tests either watch that running game or quit it and drive a canvas of their own, tick by tick.
 */
final class Phone {

    static final int UP = 50;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;
    static final int FIRE = 53;
    static final int STAR = 42;
    static final int SOFT = -6;

    private static GameScreen live = null;

    /** The canvas of the game the emulator started. */
    static GameScreen start() throws InterruptedException {
        if (live == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "160", "GameMIDlet"});
            while (GameScreen.display == null || !(GameScreen.display.getCurrent() instanceof GameScreen)) {
                Thread.sleep(50);
            }
            live = (GameScreen) GameScreen.display.getCurrent();
        }
        return live;
    }

    /** Waits up to the given time for the running game to reach its main menu. */
    static boolean waitReady(GameScreen screen, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!screen.isReady() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return screen.isReady();
    }

    /** A key held for two ticks of the running game. */
    static void press(GameScreen screen, int key) throws InterruptedException {
        screen.keyPressed(key);
        Thread.sleep(120);
        screen.keyReleased(key);
        Thread.sleep(60);
    }

    static boolean gameRunning() {
        return MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet;
    }

    /**
     * A canvas of the test's own, at its main menu, after the started game has been quit. Nothing
     * else updates it: the test calls update().
     */
    static GameScreen own() throws InterruptedException {
        GameScreen started = start();
        waitReady(started, 20000);
        started.quit();
        GameScreen screen = new GameScreen(new GameMIDlet());
        while (!screen.isReady()) {
            screen.update();
        }
        screen.update();
        return screen;
    }

    /** Presses a key on an own canvas for one tick. */
    static void tap(GameScreen screen, int key) {
        screen.keyPressed(key);
        screen.update();
        screen.keyReleased(key);
        screen.update();
    }

    static void ticks(GameScreen screen, int count) {
        for (int i = 0; i < count; i++) {
            screen.update();
        }
    }
}
