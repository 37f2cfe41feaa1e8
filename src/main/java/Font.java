import javax.microedition.lcdui.Graphics;

/**
 * One of the game's four fonts, drawn with the phone's own font of the given style and size.
 * Anchor 1 centres the text on x, any other anchor starts it at x. The text's top is at y.
 */
public final class Font {

    public int height;
    private final int style;
    private final int size;
    private final int color;
    private javax.microedition.lcdui.Font font;

    public Font(int style, int size, int color) {
        this.style = style;
        this.size = size;
        this.color = color;
    }

    public final void load() {
        font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, style, size);
        height = font.getHeight();
    }

    public final void unload() {
        font = null;
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | (anchor == 1 ? Graphics.HCENTER : Graphics.LEFT));
    }

    public final int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public final int charWidth(char c) {
        return font.charWidth(c);
    }
}
