import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start. Shows the one game canvas and repeats its update() on a thread of its own, one tick
 * about every 51 ms.
 */
public final class GameMIDlet extends MIDlet implements Runnable {

    private static final long TICK = 51L;

    private GameScreen screen = null;
    /** Volatile so exit() stops the loop thread. */
    private volatile boolean running = false;

    protected final void startApp() {
        // Coming back from a pause keeps the canvas and its loop.
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            running = true;
            new Thread(this).start();
        }
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            screen.update();
            long left = TICK - (System.currentTimeMillis() - start);
            if (left > 0) {
                Resources.sleep(left);
            } else {
                Thread.yield();
            }
        }
    }

    /** A pause once the game is up opens the menu over it. */
    protected final void pauseApp() {
        if (screen != null && screen.isReady()) {
            screen.openMenu();
        }
    }

    protected final void destroyApp(boolean unconditional) {
        running = false;
        if (screen != null) {
            screen.disposeTrack();
        }
    }

    /** Ends the loop and the MIDlet. */
    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
