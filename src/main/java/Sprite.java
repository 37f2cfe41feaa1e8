import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image. Each frame has its place in the image and an offset from the point
 * it is drawn at, so getFrameX and getFrameY tell where a frame lands when drawn at (0, 0).
 */
public final class Sprite {

    private Image image;
    private int frameCount;
    private int[] offsetX;
    private int[] offsetY;
    private int[] frameX;
    private int[] frameY;
    private int[] frameWidth;
    private int[] frameHeight;
    private int frame = 0;
    private int x = 0;
    public int y = 0;

    /** Cuts the image into equal frames, left to right and then top to bottom. */
    public Sprite(Image image, int width, int height) {
        int columns = image.getWidth() / width;
        int count = columns * (image.getHeight() / height);
        int[] xs = new int[count];
        int[] ys = new int[count];
        int[] widths = new int[count];
        int[] heights = new int[count];
        for (int i = 0; i < count; i++) {
            xs[i] = i % columns * width;
            ys[i] = i / columns * height;
            widths[i] = width;
            heights[i] = height;
        }
        init(image, count, new int[count], new int[count], xs, ys, widths, heights);
    }

    public Sprite(Image image, int count, int[] offsetX, int[] offsetY, int[] frameX, int[] frameY, int[] frameWidth, int[] frameHeight) {
        init(image, count, offsetX, offsetY, frameX, frameY, frameWidth, frameHeight);
    }

    private final void init(Image image, int count, int[] offsetX, int[] offsetY, int[] frameX, int[] frameY, int[] frameWidth, int[] frameHeight) {
        this.image = image;
        this.frameCount = count;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.frameX = frameX;
        this.frameY = frameY;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    /** Frame numbers wrap, so a counter can be passed as it grows. */
    public final void setFrame(int frame) {
        this.frame = frame % frameCount;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Gives every frame the same offset. */
    public final void setOffset(int x, int y) {
        for (int i = 0; i < frameCount; i++) {
            offsetX[i] = x;
            offsetY[i] = y;
        }
    }

    public final void draw(Graphics g) {
        drawFrame(g, x, y, frame);
    }

    public final void drawFrame(Graphics g, int x, int y, int frame) {
        g.drawRegion(image, frameX[frame], frameY[frame], frameWidth[frame], frameHeight[frame], 0, x + offsetX[frame], y + offsetY[frame], Graphics.TOP | Graphics.LEFT);
    }

    public final int getWidth() {
        return frameWidth[frame];
    }

    public final int getHeight() {
        return frameHeight[frame];
    }

    public final int getFrameWidth() {
        return frameWidth[frame];
    }

    public final int getFrameWidth(int frame) {
        return frameWidth[frame];
    }

    public final int getFrameHeight() {
        return frameHeight[frame];
    }

    public final int getFrameHeight(int frame) {
        return frameHeight[frame];
    }

    public final int getFrameX(int frame) {
        return offsetX[frame];
    }

    public final int getFrameY(int frame) {
        return offsetY[frame];
    }

    public final void release() {
        image = null;
    }
}
