import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A reward lying on two by two cells of an arcade track, and the list of rewards that simulator
 * wins open. Reward id 0 is always open, and a win of track t opens rewardCounts[t] more ids.
 */
public final class Rewards {

    public static final String[] rewardNames = {"BONUS", "TURBO", "ROCKET", "GOLD", "DIAMOND"};
    /** Points each reward id adds to the player's score. */
    private static final int[] POINTS = {100, 150, 200, 500, 1000};
    /** The ids opened by each track, in track order. */
    public static final int[] rewardIds = {1, 2, 3, 4};
    public static final int[] rewardCounts = {1, 1, 1, 1, 0, 0, 0, 0, 0, 0};
    /** How many of rewardIds are open. */
    private static int unlocked = 0;
    private static Sprite icons = null;
    private static int hudX;
    private static int hudY;
    private static final Point screen = new Point();

    private final int row;
    private final int col;
    private final int type;
    private boolean collected = false;
    /** The car that holds this reward as its item. */
    private Car owner = null;
    private int tick = 0;

    public static final int firstReward(int track) {
        int first = 0;
        for (int i = 0; i < track; i++) {
            first += rewardCounts[i];
        }
        return first;
    }

    public static final void setUnlocked(int count) {
        unlocked = count;
    }

    /** One frame per reward id. */
    public static final Sprite getIcons() {
        if (icons == null) {
            Image image = Resources.loadImage("rewards");
            icons = new Sprite(image, image.getWidth() / rewardNames.length, image.getHeight());
        }
        return icons;
    }

    /** A new area gets the rewards opened by the tracks won so far. */
    public static final void resetAll() {
        unlocked = firstReward(MathUtil.loadUnlockedTracks() - 1);
    }

    /** Where the player's item is shown during a race. */
    public static final void setHudPosition(int x, int y) {
        hudX = x;
        hudY = y;
    }

    /** A reward of a random open id at the given cell. */
    public Rewards(int row, int col) {
        this.row = row;
        this.col = col;
        int pick = Resources.random(unlocked + 1);
        type = pick == 0 ? 0 : rewardIds[pick - 1];
    }

    public final void update() {
        tick++;
    }

    /** On the track until collected, then at the HUD point while it is the player's item. */
    public final void draw(Graphics g, Point viewport) {
        Sprite sprite = getIcons();
        if (!collected) {
            screen.project(col * 16 - 8, row * 16 + 8, viewport);
            // Bobs by a pixel every four ticks.
            sprite.drawFrame(g, screen.getX() + 10, screen.getY() - 12 - (tick >> 2) % 2, type);
        } else if (owner != null && owner.getItem() == this) {
            sprite.drawFrame(g, hudX - (sprite.getFrameWidth(type) >> 1), hudY - sprite.getFrameHeight(type), type);
        }
    }

    public final boolean contains(int row, int col) {
        return row >= this.row && row <= this.row + 1 && col >= this.col && col <= this.col + 1;
    }

    public final boolean isCollected() {
        return collected;
    }

    /** Any car takes it off the track. Only the player's car gets its points and holds it. */
    public final void collect(boolean byPlayer, Car car) {
        collected = true;
        if (byPlayer) {
            owner = car;
            car.pickUp(this, POINTS[type]);
        }
    }

    public final int getType() {
        return type;
    }
}
