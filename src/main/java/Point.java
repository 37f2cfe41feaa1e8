/**
 * A world position in pixels, or a position on the isometric plane. One 16 px cell along world x
 * moves 16 px right and 8 px up on screen, and one along world y moves 16 px left and 8 px up.
 * A viewport is the plane position of the screen's bottom-left corner, with y growing upward.
 */
public final class Point {

    private int x;
    private int y;

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final void set(Point point) {
        x = point.x;
        y = point.y;
    }

    public final void offset(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public final void setTranslated(Point origin, int dx, int dy) {
        x = origin.x + dx;
        y = origin.y + dy;
    }

    /** Sets this to the screen position of a world position seen through the viewport. */
    public final void project(int worldX, int worldY, Point viewport) {
        x = worldX - worldY - viewport.x;
        y = 160 - ((worldX + worldY) >> 1) + viewport.y;
    }

    /** Turns a plane position into the world position that projects onto it. */
    public final void unproject() {
        int planeX = x;
        int planeY = y;
        x = planeY + (planeX >> 1);
        y = planeY - (planeX >> 1);
    }

    /** Moves this viewport so that the world position target shows at screen (screenX, screenY). */
    public final void center(Point target, int screenX, int screenY) {
        x = target.x - target.y - screenX;
        y = screenY - 160 + ((target.x + target.y) >> 1);
    }

    public static final int distance(int x, int y, Point point) {
        int dx = point.x - x;
        int dy = point.y - y;
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }
}
