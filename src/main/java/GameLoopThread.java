/** Animates the loading sprite while a blocking load runs. */
final class GameLoopThread extends Thread {

    /**
     * Volatile so this loop sees the change when endLoading clears the flag from the loading
     * thread.
     */
    volatile boolean running = false;

    private final GameScreen screen;

    GameLoopThread(GameScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        Sprite sprite = GameScreen.getLoadingSprite(screen);
        int frame = 0;
        // A do-while, so at least one frame is drawn even if running is already false when the
        // thread starts.
        do {
            sprite.setFrame(frame);
            GameScreen.renderFrameOf(screen);
            frame++;
            Resources.sleep(100L);
        } while (running);
    }

}
