/*
 * Places one wheel on the race track and draws it. advance moves the wheel from an origin a short
 * fixed distance along one of 24 angle steps, using precomputed fixed-point sine and cosine
 * tables. It then samples the track's slope and cell under the new point. The wheel, trace and
 * dust sprites are static and shared by every wheel, and loadSprites must run before drawWheel or
 * drawTrace reads them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Wheel {
    public Point position;
    public Point anchor;
    public int cellX;
    public int cellY;
    public int scale;
    public int direction;
    public boolean enabled;
    public boolean visible;
    public int height;
    public int lift;
    public int previousHeight;
    private RaceView track;
    /** Sine and cosine of 24 angle steps of 15 degrees each. */
    public static final int[] sinTable;
    public static final int[] cosTable;

    static {
        sinTable = new int[24];
        cosTable = new int[24];
        // Entry i holds angle 15*i degrees, so i = 6 is 90 degrees. advance indexes these tables
        // with its angle directly, so that angle must lie in 0..23.
        for (int i = 0; i < 24; ++i) {
            sinTable[i] = Fixed.sin(Fixed.fromDegrees(15 * i));
            cosTable[i] = Fixed.cos(Fixed.fromDegrees(15 * i));
        }
    }

    public Wheel(RaceView track, int direction) {
        this.position = new Point();
        this.anchor = new Point();
        this.scale = 1;
        this.track = track;
        this.direction = direction;
    }

    public static Sprite wheelSprite;
    public static Sprite[] dustSprites;
    private static Sprite traceSprite;

    public static final void loadSprites() {
        wheelSprite = createWheelSprite();
        traceSprite = createTraceSprite();
        // The images are named dust0 to dust8, and each is cut into 8 frames of equal width;
        // integer division drops any leftover columns.
        dustSprites = new Sprite[9];

        for (int i = 0; i < dustSprites.length; ++i) {
            Image image = Resources.loadImage("dust" + i);
            dustSprites[i] = new Sprite(image, image.getWidth() / 8, image.getHeight());
        }
    }

    private static final Sprite createWheelSprite() {
        // The four tables are parallel per-frame arrays, and the frame count is taken from frameX,
        // so the other three must be at least as long.
        int[][] tables = Resources.loadSpriteData("wheel.bin");
        int[] frameX = tables[0];
        int[] frameY = tables[1];
        int[] frameWidth = tables[2];
        int[] frameHeight = tables[3];
        int[] offsetX = new int[frameX.length];
        int[] offsetY = new int[frameX.length];

        // anchor each frame at its bottom centre
        for (int i = 0; i < frameX.length; ++i) {
            // Worked example: a frame 9 wide and 12 high gets offsets -4 and -12, so the draw
            // point falls at its bottom centre.
            offsetX[i] = -frameWidth[i] / 2;
            offsetY[i] = -frameHeight[i];
        }

        Image image = Resources.loadImage("wheel");
        return new Sprite(image, offsetX.length, offsetX, offsetY, frameX, frameY, frameWidth, frameHeight);
    }

    private static final Sprite createTraceSprite() {
        // Six fixed rectangles within the trace image. Offsets stay zero, so each frame is drawn
        // from its top-left, and drawTrace does the centring itself.
        int[] frameX = new int[]{8, 0, 12, 4, 7, 0};
        int[] frameY = new int[]{0, 5, 0, 0, 5, 0};
        int[] frameWidth = new int[]{4, 7, 4, 4, 7, 4};
        int[] frameHeight = new int[]{5, 3, 5, 5, 3, 5};
        int[] offsetX = new int[frameX.length];
        int[] offsetY = new int[frameX.length];
        Image image = Resources.loadImage("trace");
        return new Sprite(image, offsetX.length, offsetX, offsetY, frameX, frameY, frameWidth, frameHeight);
    }

    public final void drawTrace(Graphics g, int frame) {
        // Drawn only when height equals lift, the wheel on the ground, centred on the anchor and
        // raised by height pixels.
        if (this.height == this.lift) {
            traceSprite.drawFrame(g, this.anchor.getX() - traceSprite.getWidth() / 2, this.anchor.getY() - this.height - traceSprite.getHeight(), frame);
        }

    }

    public final void drawWheel(Graphics g, int x, int y, int frame) {
        // A negative frame draws nothing.
        if (frame > -1) {
            wheelSprite.drawFrame(g, x, y, frame);
        }

    }


    /**
     * Moves the wheel from the given origin along the given angle step and
     * samples the track under its new position. Returns false if the new
     * position is outside the track.
     */
    public final boolean advance(Point origin, int angle, int mode) {
        // Keeps the height from before this move.
        this.previousHeight = this.height;
        int distance = 6;
        // Step 12 is 180 degrees, where the wheel moves 5 instead of 6.
        if (angle == 12) {
            --distance;
        }

        // Only a direction of -1 scales the horizontal part by mode. For any mode other than -1,
        // 0, 1, 2 or 3, setTranslated is not called and position keeps its old value.
        if (this.direction == -1) {
            switch (mode) {
                case -1:
                    this.position.setTranslated(origin, Fixed.toInt(this.direction * distance * cosTable[angle]), Fixed.toInt(this.direction * distance * sinTable[angle]));
                    break;
                case 0:
                case 3:
                    // Worked example: a horizontal offset of -6 becomes -72/13, which truncates to
                    // -5, because the multiplication comes before the division.
                    this.position.setTranslated(origin, Fixed.toInt(this.direction * distance * cosTable[angle]) * 12 / 13, Fixed.toInt(this.direction * distance * sinTable[angle]));
                    break;
                case 1:
                case 2:
                    this.position.setTranslated(origin, Fixed.toInt(this.direction * distance * cosTable[angle]) * 15 / 16, Fixed.toInt(this.direction * distance * sinTable[angle]));
            }
        } else {
            this.position.setTranslated(origin, Fixed.toInt(this.direction * distance * cosTable[angle]), Fixed.toInt(this.direction * distance * sinTable[angle]));
        }

        // Only negative coordinates are rejected here. On false, position has already moved, while
        // height and cells keep their old values.
        if (this.position.getX() >= 0 && this.position.getY() >= 0) {
            // Height and cells are refreshed only on success, so a later comparison with
            // previousHeight sees the values from the last accepted position.
            this.height = this.track.getSlopeAt(this.position);
            this.cellX = this.track.toCellX(this.position.getX());
            this.cellY = this.track.toCellY(this.position.getY());
            return true;
        } else {
            return false;
        }
    }
}
