import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Loads the images, tables, maps and texts kept in the jar, and holds small helpers. Numbers in
 * the .bin, .seg and .mov files are big-endian.
 */
public final class Resources {

    private static final Random random = new Random();
    /** Player images are recoloured where they hold this colour. */
    private static final int KEY_COLOR = 0xff00ff;

    /** Loads "/name.png", or prints the failure and gives null. */
    public static final Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /** Loads "/name.png" with its key colour replaced by the given colour. */
    public static final Image loadImage(String name, int color) {
        return replaceColor(loadImage(name), 0xff000000 | KEY_COLOR, 0xff000000 | color);
    }

    /** Gives a copy of the image whose pixels of the given colour are transparent. */
    public static final Image makeTransparent(Image image, int argb) {
        return replaceColor(image, argb, 0);
    }

    private static final Image replaceColor(Image image, int from, int to) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == from) {
                pixels[i] = to;
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    private static final DataInputStream open(String name) {
        return new DataInputStream("".getClass().getResourceAsStream("/" + name));
    }

    /** A byte row count, a byte column count, then one signed byte a tile, row by row. */
    public static final int[][] loadMap(String name) {
        DataInputStream in = open(name);
        try {
            int[][] map = new int[in.readUnsignedByte()][in.readUnsignedByte()];
            for (int row = 0; row < map.length; row++) {
                for (int col = 0; col < map[row].length; col++) {
                    map[row][col] = in.readByte();
                }
            }
            in.close();
            return map;
        } catch (IOException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /** rows x cols unsigned values of the given number of bytes each, row by row. */
    public static final int[][] loadLayer(String name, int bytes, int rows, int cols) {
        DataInputStream in = open(name);
        int[][] layer = new int[rows][cols];
        try {
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    for (int i = 0; i < bytes; i++) {
                        layer[row][col] = layer[row][col] << 8 | in.readUnsignedByte();
                    }
                }
            }
            in.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        return layer;
    }

    /** A byte count of items, then 4 rows of 8 heights for each. */
    public static final int[][][] loadHeightMaps(String name) {
        DataInputStream in = open(name);
        try {
            int[][][] maps = new int[in.readUnsignedByte()][4][8];
            for (int item = 0; item < maps.length; item++) {
                for (int row = 0; row < 4; row++) {
                    for (int col = 0; col < 8; col++) {
                        maps[item][row][col] = in.readUnsignedByte();
                    }
                }
            }
            in.close();
            return maps;
        } catch (IOException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /** A short frame count, then the frames' x, y, width and height, each a list of shorts. */
    public static final int[][] loadSpriteData(String name) {
        DataInputStream in = open(name);
        try {
            int count = in.readShort();
            int[][] data = new int[4][count];
            for (int list = 0; list < 4; list++) {
                for (int i = 0; i < count; i++) {
                    data[list][i] = in.readShort();
                }
            }
            in.close();
            return data;
        } catch (IOException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /** A short count, then that many strings as MenuScreen.readString reads them. */
    public static final String[] readStrings(DataInputStream in) {
        MenuScreen reader = new MenuScreen();
        try {
            String[] strings = new String[in.readShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = reader.readString(in);
            }
            // Left open: lng.bin goes on with the help and about texts.
            return strings;
        } catch (IOException exception) {
            exception.printStackTrace();
            return new String[0];
        }
    }

    /**
     * Font 0 for menu items, 1 for the chosen item, 2 for texts and 3 for the race numbers. Font 2
     * is loaded at once, the others by whoever uses them.
     */
    public static final Font[] loadFonts() {
        Font[] fonts = new Font[] {
            new Font(javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL, 0x202040, 6),
            new Font(javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_MEDIUM, 0xb01010, 5),
            new Font(javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL, 0x000000, 6),
            new Font(javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_SMALL, 0xffffff, 4)
        };
        fonts[2].load();
        return fonts;
    }

    /** 0 to n - 1. */
    public static final int random(int n) {
        return random.nextInt(n);
    }

    public static final int max(int a, int b) {
        return a > b ? a : b;
    }

    public static final void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
        }
    }

    public static final void collectGarbage() {
        System.gc();
    }

    public static final void freeMemory() {
        collectGarbage();
    }

    public static final void vibrate(long millis) {
        GameScreen.vibrate((int) millis);
    }
}
