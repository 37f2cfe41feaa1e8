import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots MicroEmulator with no window and starts the game in it, as the emulator starts a MIDlet.
 * Tests either watch that running game or leave it by its EXIT item and drive a canvas of their
 * own, tick by tick.
 */
final class Phone {

    static final int UP = 50;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;
    static final int FIRE = 53;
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

    /** Waits up to the given time for the running game to show its main menu. */
    static boolean waitReady(GameScreen screen, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!screen.isReady() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // The menu's first tick only opens it.
        Thread.sleep(300);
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

    /** Chooses EXIT, the sixth item of the main menu, and waits for the MIDlet to end. */
    static void exit(GameScreen screen) throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            press(screen, DOWN);
        }
        press(screen, FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (gameRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /**
     * A canvas of the test's own at its main menu, once the started game has been left. Nothing
     * else updates it: the test calls update().
     */
    static GameScreen own() throws InterruptedException {
        GameScreen started = start();
        waitReady(started, 30000);
        exit(started);
        GameScreen screen = new GameScreen(new GameMIDlet());
        while (!screen.isReady()) {
            screen.update();
        }
        screen.update();
        return screen;
    }

    /** Presses a key on an own canvas for one tick, then lets a tick pass. */
    static void tap(GameScreen screen, int key) {
        screen.keyPressed(key);
        screen.update();
        screen.keyReleased(key);
        screen.update();
    }

    /** Taps each key in turn, leaving the menus ten ticks to settle after each. */
    static void choose(GameScreen screen, int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            tap(screen, keys[i]);
            ticks(screen, 10);
        }
    }

    static void ticks(GameScreen screen, int count) {
        for (int i = 0; i < count; i++) {
            screen.update();
        }
    }

    /** Starts the simulator race on the first track from the main menu, and gives its view. */
    static RaceView race(GameScreen screen) throws Exception {
        choose(screen, new int[] {FIRE, DOWN, DOWN, DOWN, FIRE});
        return track(screen);
    }

    /** The race view the canvas drives. */
    static RaceView track(GameScreen screen) throws Exception {
        Field field = GameScreen.class.getDeclaredField("track");
        field.setAccessible(true);
        return (RaceView) field.get(screen);
    }

    /** The colour the canvas paints at a point of the screen. */
    static int pixel(GameScreen screen, int x, int y) {
        Image image = Image.createImage(128, 160);
        screen.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * Keys a driver holds to follow the track: up, and left or right toward the heading the track
     * wants where the car is, judged from the car's move since the last tick.
     */
    static int drive(RaceView view, int[] last) {
        int x = view.player.getPosition().getX();
        int y = view.player.getPosition().getY();
        int keys = 4;
        if (x != last[0] || y != last[1]) {
            int moving = (int) Math.round(Math.toDegrees(Math.atan2(y - last[1], x - last[0])) / 15);
            int diff = ((view.getLevelAt(x, y) - moving) % 24 + 36) % 24 - 12;
            keys |= diff > 0 ? 1 : diff < 0 ? 2 : 0;
        }
        last[0] = x;
        last[1] = y;
        return keys;
    }
}
