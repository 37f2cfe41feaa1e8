import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots MicroEmulator with no window and starts the game in it, as the emulator starts a MIDlet.
 * Tests either watch that running game or leave it by its EXIT item and drive a canvas of their
 * own, tick by tick.
 */
final class Phone {

    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;
    static final int FIRE = Canvas.KEY_NUM5;
    static final int SOFT = -6;

    private static GameScreen live = null;
    /** Set once the started game has been left by its EXIT item. */
    private static boolean left = false;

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
    static boolean waitReady(GameScreen screen, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The menu's first tick only opens it.
        while (!(screen.isReady() && menuField(screen, "menu") == 0) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return screen.isReady() && menuField(screen, "menu") == 0;
    }

    /** A field of the running game's menu screen. */
    private static int menuField(GameScreen screen, String name) throws Exception {
        Field menuScreen = GameScreen.class.getDeclaredField("menuScreen");
        menuScreen.setAccessible(true);
        Field field = MenuScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(menuScreen.get(screen));
    }

    /** The menu and the item the running game shows selected. */
    private static int shown(GameScreen screen) throws Exception {
        return menuField(screen, "menu") * 100 + menuField(screen, "selected");
    }

    /**
     * Presses a key on the running game until its menu shows that it took it: the selection or
     * the menu changed. The menus clear their keys every tick, so a held key counts once. The
     * background moves once a tick: a press still not shown three ticks after it, and the key is
     * pressed again.
     */
    static void press(GameScreen screen, int key) throws Exception {
        int before = shown(screen);
        long end = System.currentTimeMillis() + 30000;
        while (shown(screen) == before) {
            screen.keyPressed(key);
            int background = menuField(screen, "bgX");
            for (int ticks = 0; ticks < 3 && shown(screen) == before; Thread.sleep(5)) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the running game took no key " + key);
                }
                int now = menuField(screen, "bgX");
                if (now != background) {
                    ticks++;
                    background = now;
                }
            }
            screen.keyReleased(key);
        }
    }

    static boolean gameRunning() {
        return MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet;
    }

    /** Chooses EXIT, the sixth item of the main menu, and waits for the MIDlet to end. */
    static void exit(GameScreen screen) throws Exception {
        for (int i = 0; i < 5; i++) {
            press(screen, DOWN);
        }
        press(screen, FIRE);
        long end = System.currentTimeMillis() + 30000;
        while (gameRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /**
     * A canvas of the test's own at its main menu, once the started game has been left. Nothing
     * else updates it: the test calls update().
     */
    static GameScreen own() throws Exception {
        GameScreen started = start();
        if (!left) {
            if (!waitReady(started, 30000)) {
                throw new AssertionError("the started game did not reach its main menu");
            }
            exit(started);
            if (gameRunning()) {
                throw new AssertionError("the started game did not end by its EXIT item");
            }
            left = true;
        }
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
            int diff = ((view.getHeadingAt(x, y) - moving) % 24 + 36) % 24 - 12;
            keys |= diff > 0 ? 1 : diff < 0 ? 2 : 0;
        }
        last[0] = x;
        last[1] = y;
        return keys;
    }
}
