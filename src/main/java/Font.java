import javax.microedition.lcdui.Graphics;

/**
 * One of the game's four fonts, drawn with the phone's own font of the given style and size.
 * Anchor 1 centres the text on (x, y), any other anchor puts its top left corner there. The
 * height, the line step the menus are laid out with, is the phone font's height times
 * spacing / 4.
 */
public final class Font {

    public int height;
    private final int style;
    private final int size;
    private final int color;
    private final int spacing;
    private javax.microedition.lcdui.Font font;

    public Font(int style, int size, int color, int spacing) {
        this.style = style;
        this.size = size;
        this.color = color;
        this.spacing = spacing;
    }

    public final void load() {
        font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, style, size);
        height = font.getHeight() * spacing / 4;
    }

    public final void unload() {
        font = null;
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        if (anchor == 1) {
            g.drawString(text, x, y - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public final int charWidth(char c) {
        return font.charWidth(c);
    }
}
