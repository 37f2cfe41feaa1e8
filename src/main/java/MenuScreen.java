/*
 * Runs a menu system on a 128x160 screen: load() reads images, fonts and text and builds the menus
 * table, update(keys) is called each tick to move the cursor, change option values and ease the
 * value area and message panel toward their target sizes, and paint(g) draws the current screen.
 * Each menu is a row of item ids, and an id is both an index into labels and the menu that fire on
 * that item enters. setMenu switches menus, and showResult feeds a race outcome through menu 26,
 * which builds the panel text and then moves to the initials screen or to menu 0. The static
 * settings array holds option values that the static getters and setters persist through MathUtil.
 * load must run before update or paint, because both read fonts, labels and menus.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

    /**
     * Guards load and unload so each does its work once per state change.
     */
    private boolean loaded = false;
    /**
     * Shared across instances; while true, the help and about value areas always show page 0.
     */
    private static boolean firstPage = true;
    /**
     * Third string of short_messages.bin, read once in the static initializer; it ends every
     * result panel text.
     */
    private static final String continueMessage;
    public static Font[] fonts;
    /**
     * Index into fonts that the drawing code sets before each draw; width and height lookups use
     * whatever was set last, so the order of assignments matters.
     */
    protected static int fontIndex = -1;
    private String[] labels;
    private String[] helpLines;
    private String[] aboutLines;
    /**
     * One row per menu id, filled in load; for an option item id, the row of the same index lists
     * its choices, and the row length bounds optionValue.
     */
    private int[][] menus;
    private boolean panelVisible = true;
    /**
     * Index of the current choice for the expanded item; for volume it is the volume less one.
     */
    private int optionValue = 0;
    // Stored option values, indexed by menu item id minus 7. The volume's option value is the
    // volume less one.
    private static int[] settings = {0, 0, MathUtil.loadMusic(), MathUtil.loadVolume() - 1, MathUtil.loadVibration(),
            MathUtil.loadOption(3), MathUtil.loadOption(4), MathUtil.loadOption(5), 0, 0, 0};
    /**
     * Current menu id; -1 makes the next update enter menu 0, and 6 draws and updates nothing.
     */
    private int menu;
    /**
     * Index into menus[menu] of the highlighted item; cursor moves first, and update copies it
     * here only once the value area has finished easing.
     */
    private int selected = -1;
    private int itemCount;
    private GameScreen game;
    private Image logo;
    private Sprite arrows;
    private Image background;
    public Image menuBar;
    private Image rooster;
    private Image roosterSelect;
    private Image locker;
    private int logoX;
    private int logoY = 0;
    private int bgX;
    private int bgX2;
    private int bgSpeed = 3;
    /**
     * Number of background tiles needed to cover 160 pixels, rounded up; with a 50-pixel image
     * that is 3 plus 1 for the 10-pixel remainder, giving 4.
     */
    private int bgTiles;
    /**
     * animFrame advances every third tick and cycles through 0, 1 and 2, which shifts the arrow
     * frames.
     */
    private int animTick = 0;
    private int animFrame = 0;
    /**
     * Height of the value area under the selected item; update halves the distance to
     * targetExpandHeight each tick, and the cursor and option keys wait until the two are equal.
     */
    private int expandHeight = 0;
    private int targetExpandHeight = 0;
    /**
     * Item id of the highlighted entry; ids 7 to 17 are option items whose value is stored in
     * settings.
     */
    private int activeItem = -1;
    /**
     * The menu that was left by the last setMenu; a plain break out of setMenu's switch returns to
     * it.
     */
    private int previousMenu = -1;
    private int cursor;
    /**
     * Set when the cursor moves or a value changes; the apply step in update acts only while it is
     * set and then clears it.
     */
    private boolean itemChanged = false;
    private int playerColor = 0;
    private Image playerImage;
    /**
     * Stored value for the item the cursor is moving onto, copied into optionValue when selected
     * catches up; -1 means nothing is pending.
     */
    private int pendingValue = -1;
    private int linesPerPage;
    private int textWidth;
    /**
     * Letters shown on the initials screen, each cycling from A to Z and wrapping in both
     * directions.
     */
    private char[] initials = {'A', 'A', 'A'};
    private int initialIndex = 0;
    private String[] panelLines;
    /**
     * Race outcome used by setMenu cases 25 and 26; showResult overwrites these defaults.
     */
    private int score = 1000;
    private int minutes = 1;
    private int seconds = 23;
    private int millis = 50;
    /**
     * Value 1 selects the simulator win messages and the unlock path in setMenu case 26.
     */
    private int result;
    private int track = 0;
    /**
     * Set by entering menu 1 (false) or 2 (true); it chooses between the arcade score record and
     * the simulator time record.
     */
    private boolean arcade = false;
    private String[] trackInfo = new String[2];
    private ScoreRecord record = new ScoreRecord();
    /**
     * Count of unlocked tracks read at construction; a simulator win on the highest unlocked track
     * raises it and saves it.
     */
    private int unlockedTracks;
    private int panelWidth;
    private int panelHeight;
    /**
     * True while a new result panel is shown; the next fire press only starts closing the panel.
     */
    private boolean panelDismissable = false;
    /**
     * Becomes true in updatePanel once both panel sizes have shrunk to 1 or less; fire on the menu
     * is ignored until then.
     */
    private boolean panelClosed = true;
    private int targetPanelWidth;
    private int targetPanelHeight;
    private Sprite rewardSprite = null;
    private int[] rewardIcons = null;
    private String[] rewardLines = null;
    /**
     * True when the previewed track index is not unlocked; it blocks entering item 23 and makes
     * the cursor step over it.
     */
    private boolean locked = false;
    private Image trackPreview = null;

    static {
        // The stream is opened with the class of a String literal, so the path is resolved from
        // the root of the resources.
        continueMessage = Resources.readStrings(new DataInputStream("".getClass().getResourceAsStream("/short_messages.bin")))[2];
    }

    /**
     * settings[3] keeps the volume less one, so this returns the 1-based volume; setVolume stores
     * value minus one, which makes the pair round-trip.
     */
    public static final int getVolume() {
        return settings[3] + 1;
    }

    public static final int getMusic() {
        return settings[2];
    }

    public static final int getAssist() {
        return settings[5];
    }

    public static final int getSound() {
        return settings[6];
    }

    /**
     * Sound is on when value is 0, and the byte saved is 0 when it is on and 1 otherwise.
     */
    public static final void setSound(int value) {
        settings[6] = value;
        RaceView.soundOn = value == 0;
        MathUtil.saveOption(4, (byte) (RaceView.soundOn ? 0 : 1));
    }

    /**
     * Same rule as setSound: 0 turns assist on and is saved as 0, any other value is saved as 1.
     */
    public static final void setAssist(int value) {
        settings[5] = value;
        Car.assistEnabled = value == 0;
        MathUtil.saveOption(3, (byte) (Car.assistEnabled ? 0 : 1));
    }

    public static final void setVibration(int value) {
        settings[4] = value;
        MathUtil.saveVibration(value);
    }

    public static final void setMusic(int value) {
        settings[2] = value;
        MathUtil.saveMusic(value);
    }

    public static final void setVolume(int value) {
        settings[3] = value - 1;
        MathUtil.saveVolume(value);
    }

    /**
     * Leaves game null and menu at 0; the constructor below is the one that sets the game link and
     * the starting menu.
     */
    public MenuScreen() {
    }

    /**
     * menu -1 makes the first update call setMenu(0), so the main menu's first item is set up on
     * that tick.
     */
    public MenuScreen(GameScreen gamescreen) {
        game = gamescreen;
        menu = -1;
        unlockedTracks = MathUtil.loadUnlockedTracks();
    }

    /**
     * Each Thread.yield between slow loads hands the processor to other threads; the later steps
     * depend on earlier ones, because textWidth needs arrows and wrapText needs fonts.
     */
    public final void load() {
        if (!loaded) {
            Resources.collectGarbage();
            Thread.yield();
            int helpPages = 0;
            int aboutPages = 0;
            Thread.yield();
            Image image = Resources.loadImage("menu_arrows");
            // The arrow sheet holds six frames side by side; drawLeftArrows uses frames 0 to 2 and
            // drawRightArrows uses frames 3 to 5.
            arrows = new Sprite(image, image.getWidth() / 6, image.getHeight());
            Thread.yield();
            logo = Resources.loadImage("menu_logo");
            Thread.yield();
            // Centers the logo on the 128-pixel width.
            logoX = (128 - logo.getWidth()) / 2;
            logoY = 0;
            background = Resources.loadImage("menu_bg");
            bgX = 0;
            // Places the second background copy one image width to the left of the first.
            bgX2 = bgX - background.getWidth();
            menuBar = Resources.loadImage("menu_bar");
            bgTiles = 160 / background.getHeight();
            if (160 % background.getHeight() > 0) {
                bgTiles++;
            }
            Thread.yield();
            rooster = Resources.loadImage("rooster");
            Thread.yield();
            roosterSelect = Resources.loadImage("rooster_select");
            Thread.yield();
            locker = Resources.loadImage("locker");
            Thread.yield();
            Thread.yield();
            playerImage = Resources.loadImage("player", Car.colors[playerColor]);
            Thread.yield();
            try {
                InputStream stream = "".getClass().getResourceAsStream("/lng.bin");
                DataInputStream in = new DataInputStream(stream);
                labels = Resources.readStrings(in);
                // Width of the text column, leaving room for the arrows on both sides; with
                // 6-pixel frames it is 128 - 36 - 8 = 84.
                textWidth = 128 - arrows.getFrameWidth() * 6 - 8;
                fonts = Resources.loadFonts();
                fonts[0].load();
                fonts[1].load();
                fontIndex = 2;
                // lng.bin holds the labels, then the help text, then the about text, and they must
                // be read in that order from the same stream.
                helpLines = wrapText(textWidth, readString(in), fontIndex);
                // Uses about six tenths of the screen height; with a 10-pixel font, 160 / 10 = 16,
                // 16 * 6 / 10 = 9, less 1 gives 8 lines per page.
                linesPerPage = 160 / fonts[fontIndex].height * 6 / 10 - 1;
                // Pages are rounded up, so 20 lines at 8 per page gives 2 pages plus 1 for the
                // remaining 4 lines.
                helpPages = helpLines.length / linesPerPage;
                if (helpLines.length % linesPerPage > 0) {
                    helpPages++;
                }
                aboutLines = wrapText(textWidth, readString(in), fontIndex);
                aboutPages = aboutLines.length / linesPerPage;
                if (aboutLines.length % linesPerPage > 0) {
                    aboutPages++;
                }
                stream.close();
                in.close();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            Thread.yield();
            // Rows are indexed by menu and item id. Rows built with new int[n] hold n zeros and
            // only count choices: tracks per area count, help and about pages. Rows 9 to 14 hold
            // the label ids of their choices, where 18 is compared in applyOption. Row 10 has ten
            // entries for volume 1 to 10. Row 26 leads to 25, and row 25 leads back to menu 0.
            menus = new int[][] {
                {1, 2, 3, 4, 5, 6}, {7, 8, 15, 23, 0}, {7, 8, 15, 23, 0}, {9, 10, 11, 0}, {12, 13, 14, 0},
                {16, 17, 0}, new int[0], new int[RaceView.getAreaCount()], new int[2], {18, 19},
                {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {18, 19}, {18, 19}, {18, 19}, {20, 21, 22}, {2, 3, 4},
                new int[helpPages], new int[aboutPages], new int[0], new int[0], new int[0], new int[0],
                new int[0], new int[0], new int[0], {0}, {25}
            };
            Resources.collectGarbage();
            loaded = true;
        }
    }

    /**
     * Drops the references loaded by load and then asks for garbage collection; after this, load
     * must run again before update or paint.
     */
    public final void unload() {
        if (loaded) {
            fonts[0].unload();
            fonts[1].unload();
            menus = null;
            arrows.release();
            arrows = null;
            logo = null;
            background = null;
            menuBar = null;
            roosterSelect = null;
            rooster = null;
            playerImage = null;
            labels = null;
            locker = null;
            helpLines = null;
            aboutLines = null;
            panelLines = null;
            loaded = false;
            Resources.collectGarbage();
        }
    }

    // Splits text into lines no wider than maxWidth; '|' forces a line break
    private final String[] wrapText(int maxWidth, String text, int font) {
        int lineWidth = 0;
        int length = text.length();
        String line = "";
        int breakPos = 0;
        int lineLength = 0;
        boolean justBroke = false;
        Vector vector = new Vector();
        for (int index = 0; index < length; index++) {
            char c = text.charAt(index);
            // Consumes a '|' that would only repeat the break that just happened.
            if (c == '|' && justBroke && line.length() == 0) {
                justBroke = false;
            } else {
                justBroke = false;
                // The test is made before the current character is added, so the character that
                // reaches maxWidth stays on the line.
                if (c == '|' || lineWidth >= maxWidth) {
                    // breakPos 0 means no space was seen, and a '|' ends the line where it
                    // stands. The whole line is emitted, and the current character starts the
                    // next one.
                    if (breakPos == 0 || c == '|') {
                        vector.addElement(line.trim());
                        line = "";
                        lineWidth = 0;
                        lineLength = 0;
                        breakPos = 0;
                    } else {
                        vector.addElement(line.substring(0, breakPos).trim());
                        // After a space break, the text following the space carries over to the
                        // next line, and its width is measured again.
                        if (breakPos < line.length() - 1) {
                            line = line.substring(breakPos + 1);
                            lineWidth = fonts[font].stringWidth(line);
                            lineLength = line.length();
                        } else {
                            line = "";
                            lineWidth = 0;
                            lineLength = 0;
                        }
                        breakPos = 0;
                    }
                    justBroke = true;
                }
                if (c == ' ') {
                    // breakPos records where the space will sit in line, so substring(0, breakPos)
                    // cuts just before it.
                    breakPos = lineLength;
                }
                // '|' is never stored, and a space is stored only when the line already has text.
                if (c != '|' && (c != ' ' || line.length() > 0)) {
                    lineWidth += fonts[font].charWidth(c);
                    line += c;
                    lineLength++;
                }
            }
        }
        // Whatever is left after the loop becomes the last line unless it is blank; empty text
        // gives an empty array.
        String last = line.trim();
        if (last.length() != 0) {
            vector.addElement(last);
        }
        String[] lines = new String[vector.size()];
        int size = vector.size();
        for (int index = 0; index < size; index++) {
            lines[index] = (String) vector.elementAt(index);
        }
        return lines;
    }

    /**
     * Reads a big-endian 16-bit length and then that many bytes, each widened to a char in the
     * range 0 to 255. If reading fails, chars stays null and the String constructor throws
     * NullPointerException, which the catch in load reports.
     */
    public final String readString(DataInputStream in) {
        char[] chars = null;
        try {
            short length = in.readShort();
            char[] buffer = new char[length];
            for (int index = 0; index < length; index++) {
                buffer[index] = (char) in.readUnsignedByte();
            }
            chars = buffer;
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        return new String(chars);
    }

    public final int getPlayerColor() {
        return playerColor;
    }

    /**
     * Draws the panel centered on (64, 80), a darker rounded rectangle behind a lighter one, and
     * it leaves the clip set; paint resets the clip at the start of each frame. Main lines are
     * spaced by 2/3 of the line height when icons are shown and by a full line otherwise. Below
     * them comes a row of icons, then the footer lines.
     */
    public final void drawPanel(Graphics g, String[] lines, Sprite icons, int[] iconFrames, String[] footer) {
        int left = 64 - panelWidth / 2;
        int y = 80 - panelHeight / 2;
        g.setClip(left - 5, y - 5, panelWidth + 10, panelHeight + 10);
        g.setColor(408675);
        g.fillRoundRect(left - 6, y - 3, panelWidth + 9, panelHeight + 6, panelWidth / 5, panelHeight / 5);
        g.setColor(15856113);
        g.fillRoundRect(left - 3, y, panelWidth + 6, panelHeight, panelWidth / 5, panelHeight / 5);
        int x = left;
        int width = panelWidth;
        fontIndex = 2;
        int lineHeight = fonts[fontIndex].height;
        int count = lines.length;
        for (int line = 0; line < count; line++) {
            if (icons != null) {
                y += lineHeight * 2 / 3;
            } else {
                y += lineHeight;
            }
            fonts[fontIndex].drawString(g, lines[line].toUpperCase(), 64, y, 1);
        }
        int bottom = y + lineHeight;
        if (icons != null) {
            // Centers the icon row with spacing of 4/3 of the frame width; with 12-pixel frames
            // and 3 icons the spacing is 16, and the row starts 16 * 3 / 2 = 24 pixels left of
            // center.
            int iconX = x + width / 2 - icons.getFrameWidth() * 4 / 3 * iconFrames.length / 2;
            for (int icon = 0; icon < iconFrames.length; icon++) {
                icons.drawFrame(g, iconX, bottom, iconFrames[icon]);
                iconX += icons.getFrameWidth() * 4 / 3;
            }
            bottom += icons.getFrameHeight();
        }
        bottom -= 7;
        if (footer != null) {
            int footerCount = footer.length;
            for (int line = 0; line < footerCount; line++) {
                bottom += lineHeight * 2 / 3;
                fonts[fontIndex].drawString(g, footer[line].toUpperCase(), 64, bottom, 1);
            }
        }
    }

    /**
     * Halves the gap to each target until it is within 1 pixel; opening from 0 to 100 goes 50, 75,
     * 87, 93, 96, 98, 99. When rewards are shown, the height step also subtracts a sixth of a line
     * height for each text line, so that panel's height moves by a different step.
     */
    public final void updatePanel() {
        if (panelWidth < targetPanelWidth - 1 || panelWidth > targetPanelWidth + 1) {
            panelWidth = (panelWidth + targetPanelWidth) / 2;
        }
        if (panelHeight < targetPanelHeight - 1 || panelHeight > targetPanelHeight + 1) {
            if (rewardSprite != null) {
                panelHeight = (panelHeight + targetPanelHeight) / 2 - (panelLines.length + rewardLines.length + 2) * fonts[fontIndex].height / 6;
            } else {
                panelHeight = (panelHeight + targetPanelHeight) / 2;
            }
        }
        // Closing from 100 goes 50, 25, 12, 6, 3, 1, and at 1 the panel counts as closed.
        panelClosed = panelWidth <= 1 && panelHeight <= 1;
    }

    /**
     * Menus -1 and 6 draw only the background. Drawing errors are caught, so the menu bar and
     * panel are still drawn on top.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, 128, 160);
        drawBackground(g);
        switch (menu) {
            case -1:
            case 6:
                return;
            case 25:
                drawInitials(g);
                break;
            case 26:
                try {
                    drawResult(g);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;
            default:
                try {
                    drawMenu(g);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;
        }
        if (menuBar != null) {
            g.drawImage(menuBar, 0, 160 - menuBar.getHeight(), 0);
        }
        if (!panelClosed && panelVisible) {
            try {
                drawPanel(g, panelLines, rewardSprite, rewardIcons, rewardLines);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Lays out two title lines, then the rooster image with the three letters placed at a quarter,
     * a half and three quarters of its width, 3/8 of the way down. The selector image is drawn
     * under the letter at initialIndex. Letter height comes from font 1, while the letters
     * themselves are drawn in font 0.
     */
    private final void drawInitials(Graphics g) {
        fontIndex = 1;
        int lineHeight = fonts[fontIndex].height;
        int width = rooster.getWidth();
        int y = (160 - rooster.getHeight() - lineHeight) / 2;
        String title;
        if (arcade) {
            title = "NEW BEST SCORE";
        } else {
            title = "NEW BEST TIME";
        }
        fonts[fontIndex].drawString(g, title, 64, y, 1);
        y += lineHeight;
        fonts[fontIndex].drawString(g, "INSERT INITIALS", 64, y, 1);
        y += lineHeight;
        int x = (128 - width) / 2;
        g.drawImage(rooster, x, y, 0);
        y += 3 * rooster.getHeight() / 8;
        x += width / 4;
        int selectWidth = roosterSelect.getWidth();
        int selectHeight = roosterSelect.getHeight();
        int letterHeight = fonts[fontIndex].height;
        fontIndex = 0;
        for (int index = 0; index < 3; index++) {
            if (index == initialIndex) {
                g.drawImage(roosterSelect, x - selectWidth / 2, y - selectHeight / 2, 0);
            }
            String letter = String.valueOf(initials[index]);
            fonts[fontIndex].drawString(g, letter, x, y - letterHeight / 2, 1);
            x += width / 4;
        }
    }

    /**
     * Centers the panel lines vertically. Each x is computed from the width of the line as stored
     * and then used with anchor 0.
     */
    private final void drawResult(Graphics g) {
        int count = panelLines.length;
        fontIndex = 2;
        int lineHeight = fonts[fontIndex].height;
        int top = (160 - count * lineHeight) / 2;
        for (int line = 0; line < count; line++) {
            int x = (128 - fonts[fontIndex].stringWidth(panelLines[line])) / 2;
            fonts[fontIndex].drawString(g, panelLines[line].toUpperCase(), x, top + line * lineHeight, 0);
        }
    }

    /**
     * Sets logoY to 2 every frame and draws the logo over the background image at the origin.
     */
    public final void drawBackground(Graphics g) {
        g.drawImage(background, 0, 0, 0);
        logoY = 2;
        g.drawImage(logo, logoX, logoY, 0);
    }

    /**
     * Centers the item list in the space below the logo, with items 2/3 of a font height apart and
     * the open value area added. Example: logo 40, font height 12, 4 items, no value area gives 32
     * pixels of items and a start y of 40 + (120 - 32) / 2 = 84. The selected item is drawn in
     * font 1 and the others in font 0.
     */
    public final void drawMenu(Graphics g) {
        int top = logo.getHeight();
        fontIndex = 0;
        int y = top + (160 - top - (fonts[fontIndex].height * itemCount * 2 / 3 + expandHeight)) / 2;
        for (int item = 0; item < selected; item++) {
            String label = labels[menus[menu][item]].toUpperCase();
            fonts[fontIndex].drawString(g, label, 64, y, 1);
            y += fonts[fontIndex].height * 2 / 3;
        }
        String current = labels[menus[menu][selected]].toUpperCase();
        fontIndex = 1;
        if (itemCount == 1) {
            fonts[fontIndex].drawString(g, current, 64, y, 1);
        } else {
            fonts[fontIndex].drawString(g, current, 64, y, 1);
            y += fonts[fontIndex].height * 2 / 3;
        }
        // The value area opens under the selected item only for option items, and never for 23.
        if (expandHeight > 0 && activeItem != 23 && activeItem > 6) {
            drawItemValue(g, y);
            y += expandHeight;
        }
        fontIndex = 0;
        for (int item = selected + 1; item < itemCount; item++) {
            String label = labels[menus[menu][item]].toUpperCase();
            fonts[fontIndex].drawString(g, label, 64, y, 1);
            y += fonts[fontIndex].height * 2 / 3;
        }
    }

    /**
     * Clips to the value area, so content is cut while the area is still easing open. Each option
     * id has its own layout and sets centerX, width and arrowOffset, which place the arrows on
     * either side.
     */
    private final void drawItemValue(Graphics g, int y) {
        int centerX = 0;
        int width = 0;
        int arrowOffset = 0;
        int halfHeight = fonts[fontIndex].height / 2;
        int arrowShift = 0;
        g.setClip(0, y - halfHeight, 128, expandHeight + halfHeight / 2);
        switch (activeItem) {
            case -1:
            case 6:
                return;
            case 7: {
                Image preview = trackPreview;
                centerX = 64;
                // Track preview: the locker image sits over the preview when the track is locked,
                // two info lines go below it, and the arrows are raised by 7 pixels.
                g.drawImage(preview, 64, y + fonts[2].height / 2, Graphics.HCENTER | Graphics.TOP);
                if (locked) {
                    g.drawImage(locker, 64, y + preview.getHeight() / 2 - 6, Graphics.HCENTER | Graphics.TOP);
                }
                int textY = y + preview.getHeight();
                fontIndex = 2;
                for (int line = 0; line < 2; line++) {
                    fonts[fontIndex].drawString(g, trackInfo[line], 64, textY + (line + 1) * fonts[2].height / 2, 1);
                }
                arrowShift = -7;
                width = preview.getWidth() + 10;
                arrowOffset = expandHeight / 2;
                break;
            }
            case 8:
                centerX = 64;
                // The player image sits at the bottom of the value area.
                y += expandHeight - playerImage.getHeight() - 2;
                g.drawImage(playerImage, 64, y, Graphics.HCENTER | Graphics.TOP);
                width = playerImage.getWidth() + 10;
                arrowOffset = expandHeight / 2;
                break;
            case 9:
            case 11:
            case 12:
            case 13:
            case 14: {
                // The current choice's label is found through the item's own row in menus.
                String text = labels[menus[activeItem][optionValue]].toUpperCase();
                fontIndex = 1;
                centerX = 64;
                fonts[fontIndex].drawString(g, text, 64, y, 1);
                width = fonts[fontIndex].stringWidth(text) + 10;
                arrowOffset = fonts[fontIndex].height / 2;
                break;
            }
            case 10: {
                // The volume is shown as a number, and at volume 1 optionValue is forced to 0 so
                // the left arrow test agrees.
                String text = "" + GameState.volume;
                if (GameState.volume == 1) {
                    optionValue = 0;
                }
                fontIndex = 1;
                centerX = 64;
                fonts[fontIndex].drawString(g, text, 64, y, 1);
                width = fonts[fontIndex].stringWidth(text) + 10;
                arrowOffset = fonts[fontIndex].height / 2;
                break;
            }
            case 15: {
                String text = "" + RaceView.laps;
                fontIndex = 1;
                centerX = 64;
                fonts[fontIndex].drawString(g, text, 64, y, 1);
                width = fonts[fontIndex].stringWidth(text) + 10;
                arrowOffset = fonts[fontIndex].height / 2;
                break;
            }
            case 16: {
                fontIndex = 2;
                if (firstPage) {
                    optionValue = 0;
                }
                int first = optionValue * linesPerPage;
                for (int line = optionValue * linesPerPage; line < first + Math.min(linesPerPage, helpLines.length - optionValue * linesPerPage); line++) {
                    try {
                        fonts[fontIndex].drawString(g, helpLines[line].toUpperCase(), 64, y + (line - first) * fonts[fontIndex].height + 3, 1);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                arrowOffset = expandHeight / 2 - fonts[fontIndex].height / 2;
                width = textWidth + 10 + 4;
                centerX = 64;
                break;
            }
            case 17: {
                fontIndex = 2;
                if (firstPage) {
                    optionValue = 0;
                }
                int first = optionValue * linesPerPage;
                for (int line = optionValue * linesPerPage; line < first + Math.min(linesPerPage, aboutLines.length - optionValue * linesPerPage); line++) {
                    try {
                        fonts[fontIndex].drawString(g, aboutLines[line], 64, y + (line - first) * fonts[fontIndex].height + 3, 1);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                arrowOffset = expandHeight / 2 - fonts[fontIndex].height / 2;
                width = textWidth + 10 + 4;
                centerX = 64;
                break;
            }
            default:
                break;
        }
        // The left arrows show while a lower choice exists; for volume they show unless the volume
        // is 1.
        if ((activeItem != 10 || GameState.volume != 1) && (optionValue > 0 || activeItem == 10)) {
            drawLeftArrows(g, centerX - (width >> 1), y + arrowOffset + arrowShift);
        }
        // The right arrows show while optionValue is below the last index of the item's row; for
        // volume they show unless getVolume() is 10.
        if (optionValue < menus[activeItem].length - 1 && (activeItem != 10 || getVolume() != 10)) {
            drawRightArrows(g, centerX + (width >> 1), y + arrowOffset + arrowShift);
        }
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Draws three chevrons stepping outward by 2/3 of the frame width. The frame (3 - arrow +
     * animFrame) % 3 shifts the animation phase along the three.
     */
    private final void drawLeftArrows(Graphics g, int x, int y) {
        for (int arrow = 0; arrow < 3; arrow++) {
            arrows.drawFrame(g, x - arrows.getFrameWidth() * arrow * 2 / 3 - arrows.getFrameWidth(), y - arrows.getFrameHeight() / 2, (3 - arrow + animFrame) % 3);
        }
    }

    private final void drawRightArrows(Graphics g, int x, int y) {
        for (int arrow = 0; arrow < 3; arrow++) {
            arrows.drawFrame(g, x + arrows.getFrameWidth() * arrow * 2 / 3, y - arrows.getFrameHeight() / 2, 3 + (3 - arrow + animFrame) % 3);
        }
    }

    /**
     * Stores the race outcome, then setMenu(26) builds the panel and moves on to the initials
     * screen or to menu 0.
     */
    public final void showResult(int trackIndex, int raceResult, int raceMinutes, int raceSeconds, int raceMillis, int raceScore) {
        track = trackIndex;
        result = raceResult;
        minutes = raceMinutes;
        seconds = raceSeconds;
        millis = raceMillis;
        score = raceScore;
        setMenu(26);
    }

    /**
     * A "break select" keeps newMenu, a plain break out of the switch replaces it with
     * previousMenu, and some cases return early. Case 24 and a failed race start go back to the
     * previous menu.
     */
    public final void setMenu(int newMenu) {
        select: {
            switch (newMenu) {
                case 1:
                    arcade = false;
                    game.setArcade(false);
                    break select;
                case 2:
                    arcade = true;
                    game.setArcade(true);
                    break select;
                case 6:
                    // Waits half a second, clears the menu through the recursive call, then stops
                    // GameState and quits the game.
                    Resources.sleep(500L);
                    setMenu(-1);
                    GameState.stop();
                    game.quit();
                    return;
                case 23:
                    try {
                        game.startRace(arcade);
                        // After a race starts, menu -1 makes the next update go back to menu 0.
                        menu = -1;
                        selected = -1;
                        cursor = -1;
                        return;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        break;
                    } catch (Error error) {
                        error.printStackTrace();
                        break;
                    }
                case 24:
                    break;
                case 25: {
                    // Arcade needs a score above the stored one. Simulator compares minutes, then
                    // seconds, then hundredths (millis / 10), and an equal time is not a record.
                    // Example: stored 1:23.45 against 1:23 with 440 millis gives 44 hundredths, a
                    // new record. Without a record the flow skips initials and goes to menu 0.
                    boolean newRecord = true;
                    if (arcade) {
                        MathUtil.loadArcadeRecord(track, record);
                        if (score <= record.getScore()) {
                            newRecord = false;
                        }
                    } else {
                        MathUtil.loadSimulatorRecord(track, record);
                        if (minutes > record.getMinutes()) {
                            newRecord = false;
                        } else if (minutes == record.getMinutes()) {
                            if (seconds > record.getSeconds()) {
                                newRecord = false;
                            } else if (seconds == record.getSeconds() && millis / 10 >= record.getHundredths()) {
                                newRecord = false;
                            }
                        }
                    }
                    if (!newRecord) {
                        setMenu(0);
                        return;
                    }
                    break select;
                }
                // Builds the result text, where '|' marks a forced line break for wrapText, and
                // sizes the panel target before moving to 25.
                case 26: {
                    fontIndex = 2;
                    panelLines = null;
                    StringBuffer text = new StringBuffer();
                    rewardSprite = null;
                    rewardIcons = null;
                    rewardLines = null;
                    if (arcade) {
                        String[] messages = Resources.readStrings(new DataInputStream("".getClass()
                                .getResourceAsStream("/arcade_messages.bin")));
                        text.append(messages[0]);
                        text.append(" ");
                        text.append(score);
                        text.append(" ");
                        text.append(messages[1]);
                        if (score > 0) {
                            text.append(" | ");
                            // With a positive score, one message from index 2 onward is added at
                            // random.
                            text.append(messages[2 + Resources.random(messages.length - 2)]);
                        }
                    } else if (result == 1) {
                        String[] messages = Resources.readStrings(new DataInputStream("".getClass()
                                .getResourceAsStream("/simulator_win_messages.bin")));
                        text.append(messages[1 + Resources.random(messages.length - 1)]);
                        // Rewards come only when the won track is the highest unlocked one. With 3
                        // unlocked, winning track 2 gives 3 <= 3, so 4 is saved. Winning track 0
                        // unlocks nothing.
                        if (unlockedTracks <= track + 1) {
                            unlockedTracks++;
                            MathUtil.saveUnlockedTracks(unlockedTracks);
                            text.append(" | ");
                            text.append(messages[0]);
                            rewardSprite = Rewards.getIcons();
                            StringBuffer rewardText = new StringBuffer();
                            int first = Rewards.firstReward(track);
                            int count = Rewards.rewardCounts[track];
                            rewardIcons = new int[count];
                            for (int reward = 0; reward < count; reward++) {
                                rewardIcons[reward] = Rewards.rewardIds[first + reward];
                                rewardText.append(Rewards.rewardNames[Rewards.rewardIds[first + reward]]);
                                rewardText.append(" | ");
                            }
                            // Passes the index just past this track's rewards to
                            // Rewards.setUnlocked.
                            Rewards.setUnlocked(first + count);
                            rewardText.append(continueMessage);
                            rewardLines = wrapText(textWidth + arrows.getFrameWidth() * 5, rewardText.toString(), fontIndex);
                        }
                    } else {
                        String[] messages = Resources.readStrings(new DataInputStream("".getClass()
                                .getResourceAsStream("/simulator_lose_messages.bin")));
                        text.append(messages[1 + Resources.random(messages.length - 1)]);
                        text.append(" | ");
                        text.append(messages[0]);
                    }
                    // With reward lines present, continueMessage closes the reward text instead of
                    // the main text.
                    if (rewardLines == null) {
                        text.append(" | ");
                        text.append(continueMessage);
                    }
                    targetPanelWidth = textWidth + arrows.getFrameWidth() * 5;
                    panelLines = wrapText(targetPanelWidth - 4, text.toString(), fontIndex);
                    panelDismissable = true;
                    panelClosed = false;
                    panelVisible = true;
                    // One spare line of height, plus the icon row and the reward lines with their
                    // own spare line.
                    targetPanelHeight = (panelLines.length + 1) * fonts[fontIndex].height;
                    if (rewardSprite != null) {
                        targetPanelHeight += rewardSprite.getFrameHeight();
                    }
                    if (rewardLines != null) {
                        targetPanelHeight += (rewardLines.length + 1) * fonts[fontIndex].height;
                    }
                    setMenu(25);
                    return;
                }
                default:
                    break select;
            }
            newMenu = previousMenu;
        }
        // An empty row gives selected and cursor -1; otherwise both start at the first item.
        previousMenu = menu;
        menu = newMenu;
        if (menu != -1 && menu != 6) {
            itemCount = menus[menu].length;
        } else {
            itemCount = 0;
        }
        if (itemCount > 0) {
            selected = 0;
            cursor = 0;
            return;
        }
        selected = -1;
        cursor = -1;
    }

    /**
     * keys is a bitmask reduced to a single action, so when several keys are held only the first
     * matching one counts. Moving the background, the cursor and option logic, the easing of the
     * value area and panel, and the arrow animation all run once per call.
     */
    public final void update(int keys) {
        switch (menu) {
            case -1:
                setMenu(0);
                return;
            case 6:
                return;
            default: {
                bgX += bgSpeed;
                // When the scroll reaches the screen width, it jumps to the second copy's
                // position, one image width to the left.
                if (bgX >= 128) {
                    bgX = bgX2;
                }
                bgX2 = bgX - background.getWidth();
                // Reduce the key mask to a single action: up, down, fire, left or right
                int action = 32768;
                if ((keys & 4) != 0) {
                    action = 4;
                } else if ((keys & 8) != 0) {
                    action = 8;
                } else if ((keys & 16) != 0) {
                    action = 16;
                } else if ((keys & 1) != 0) {
                    action = 1;
                } else if ((keys & 2) != 0) {
                    action = 2;
                }
                switch (action) {
                    case 1:
                        if (menu == 25) {
                            if (initialIndex > 0) {
                                initialIndex--;
                            }
                            return;
                        }
                        // A value can change only while the value area is fully open.
                        if (targetExpandHeight > 0 && optionValue > 0 && expandHeight == targetExpandHeight) {
                            optionValue--;
                            if (optionValue == 0) {
                                firstPage = true;
                            }
                            itemChanged = true;
                            // The step sign tells applyOption whether to raise or lower the
                            // volume.
                            GameState.volumeStep = -1;
                            applyOption(activeItem);
                        }
                        break;
                    case 2:
                        if (menu == 25) {
                            if (initialIndex < 2) {
                                initialIndex++;
                            }
                            return;
                        }
                        if (targetExpandHeight > 0 && optionValue < menus[activeItem].length - 1 && expandHeight == targetExpandHeight) {
                            optionValue++;
                            firstPage = false;
                            itemChanged = true;
                            GameState.volumeStep = 1;
                            applyOption(activeItem);
                        }
                        break;
                    case 4:
                        if (menu == 25) {
                            if (initials[initialIndex] > 'A') {
                                initials[initialIndex]--;
                                return;
                            }
                            initials[initialIndex] = 'Z';
                            return;
                        }
                        // In menu 3, when muted is 1, moving up from the third item lands on the
                        // first and skips the volume item at index 1.
                        if (menu == 3 && selected == 2 && GameState.muted == 1) {
                            cursor--;
                        }
                        // In menus 1 and 2, when the track is locked, moving up from the last item
                        // skips index 3, which holds start item 23.
                        if ((menu == 2 || menu == 1) && selected == 4 && locked) {
                            cursor--;
                        }
                        if (cursor > 0) {
                            cursor--;
                            itemChanged = true;
                            int slot;
                            // For an option item (ids 7 to 17), its stored value is queued; menu
                            // 5's help and about pages always start at 0.
                            if ((slot = menus[menu][cursor] - 7) >= 0 && slot <= settings.length - 1) {
                                if (menu == 5) {
                                    pendingValue = 0;
                                    break;
                                }
                                pendingValue = settings[slot];
                            }
                        }
                        break;
                    case 8:
                        if (menu == 5 && (selected == 0 || selected == 1)) {
                            firstPage = true;
                        }
                        if (menu == 25) {
                            if (initials[initialIndex] < 'Z') {
                                initials[initialIndex]++;
                                return;
                            }
                            initials[initialIndex] = 'A';
                            return;
                        }
                        // These are the same two skips as for up, applied when moving down from
                        // index 0 in menu 3 and from index 2 in menus 1 and 2.
                        if (menu == 3 && selected == 0 && GameState.muted == 1) {
                            cursor++;
                        }
                        if ((menu == 2 || menu == 1) && selected == 2 && cursor != 4 && locked) {
                            cursor++;
                        }
                        if (cursor < itemCount - 1) {
                            cursor++;
                            itemChanged = true;
                            int slot;
                            if ((slot = menus[menu][cursor] - 7) >= 0 && slot <= settings.length - 1) {
                                if (menu == 5) {
                                    pendingValue = 0;
                                    break;
                                }
                                pendingValue = settings[slot];
                            }
                        }
                        break;
                    case 16:
                        if (panelDismissable) {
                            panelDismissable = false;
                            panelVisible = false;
                            targetPanelWidth = 0;
                            targetPanelHeight = 0;
                            break;
                        }
                        if (panelClosed) {
                            if (menu == 25) {
                                // Saves the record with the initials first; then selected is 0 and
                                // row 25 holds 0, so this fire also returns to menu 0.
                                record.setName("" + initials[0] + initials[1] + initials[2]);
                                if (arcade) {
                                    record.setScore(score);
                                    MathUtil.saveArcadeRecord(track, record);
                                } else {
                                    record.setMinutes(minutes);
                                    record.setSeconds(seconds);
                                    record.setHundredths(millis / 10);
                                    MathUtil.saveSimulatorRecord(track, record);
                                }
                            }
                            // Fire enters a menu only from an item without a value area, and never
                            // on item 23 while the track is locked. After setMenu, menu and
                            // selected refer to the new menu, so the stored value read below
                            // belongs to its first item.
                            if (selected >= 0 && targetExpandHeight == 0 && !itemChanged) {
                                if (menus[menu][selected] != 23 || !locked) {
                                    setMenu(menus[menu][selected]);
                                }
                                itemChanged = true;
                                int slot;
                                if (selected >= 0 && (slot = menus[menu][selected] - 7) >= 0 && slot < settings.length) {
                                    if (menu == 5) {
                                        pendingValue = 0;
                                        break;
                                    }
                                    optionValue = settings[slot];
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                // The && terms bind first, so the step also runs on every tick while the active
                // item id is 0.
                if (expandHeight == targetExpandHeight && cursor > -1 && itemChanged || activeItem == 0) {
                    selected = cursor;
                    activeItem = menus[menu][selected];
                    if (pendingValue >= 0) {
                        optionValue = pendingValue;
                        pendingValue = -1;
                    }
                    if (itemChanged) {
                        switch (activeItem) {
                            case 7:
                                game.beginLoading();
                                trackPreview = game.getTrackImage(optionValue);
                                locked = false;
                                if (arcade) {
                                    // With 3 unlocked tracks, simulator tracks 0 to 2 are open,
                                    // and arcade tracks 0 and 1 are open.
                                    if (optionValue >= unlockedTracks - 1) {
                                        locked = true;
                                    }
                                } else if (optionValue >= unlockedTracks) {
                                    locked = true;
                                }
                                // A 1x1 image stands in when no preview is available, so the
                                // height math and drawing still work.
                                if (trackPreview == null) {
                                    trackPreview = Image.createImage(1, 1);
                                }
                                fontIndex = 2;
                                // Preview height plus one and a half lines, for the two info
                                // lines.
                                targetExpandHeight = trackPreview.getHeight() + 3 * fonts[fontIndex].height / 2;
                                if (arcade) {
                                    MathUtil.loadArcadeRecord(optionValue, record);
                                } else {
                                    MathUtil.loadSimulatorRecord(optionValue, record);
                                }
                                trackInfo[0] = RaceView.getTrackName(optionValue);
                                trackInfo[1] = record.toString();
                                // The loading band runs only for this lookup and stops right
                                // after.
                                game.endLoading();
                                break;
                            case 8:
                                fontIndex = 2;
                                // Reloads the player image only when the color choice changes.
                                if (playerColor != optionValue) {
                                    playerColor = optionValue;
                                    playerImage = Resources.loadImage("player", Car.colors[playerColor]);
                                }
                                targetExpandHeight = playerImage.getHeight() + fonts[fontIndex].height / 2;
                                break;
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                                fontIndex = 0;
                                targetExpandHeight = fonts[fontIndex].height * 2 / 3;
                                break;
                            case 16:
                                // Sized to the lines on the current page, but never smaller than
                                // 2/3 of a font 1 line.
                                targetExpandHeight = Math.max(Math.min(linesPerPage, helpLines.length - linesPerPage * optionValue) * fonts[2].height, fonts[1].height * 2 / 3);
                                break;
                            case 17:
                                targetExpandHeight = Math.max(Math.min(linesPerPage, aboutLines.length - linesPerPage * optionValue) * fonts[2].height, fonts[1].height * 2 / 3);
                                break;
                            // Items without a value collapse the area and clear the flag, so the
                            // settings write below is skipped for them.
                            default:
                                expandHeight = 0;
                                targetExpandHeight = 0;
                                itemChanged = false;
                                break;
                        }
                        if (itemChanged) {
                            // Stores the choice at the item id minus 7; for volume, optionValue
                            // already equals the volume less one.
                            settings[activeItem - 7] = optionValue;
                            itemChanged = false;
                        }
                    }
                }
                // Growing halves the gap and snaps the last pixel, so 0 to 20 goes 10, 15, 17, 18,
                // 19, 20. Shrinking goes 10, 5, 2, 1, 0. While the active item id is 0 the area
                // does not grow.
                if (expandHeight < targetExpandHeight && activeItem != 0) {
                    expandHeight = (targetExpandHeight + expandHeight) / 2;
                    if (expandHeight == targetExpandHeight - 1) {
                        expandHeight = targetExpandHeight;
                    }
                } else if (expandHeight > targetExpandHeight) {
                    expandHeight = (targetExpandHeight + expandHeight) / 2;
                }
                animTick++;
                if (animTick == 3) {
                    animFrame++;
                    animFrame %= 3;
                    animTick = 0;
                }
                if (!panelClosed) {
                    updatePanel();
                }
                return;
            }
        }
    }

    /**
     * Applies optionValue to the game right away. Items 9 and 11 to 13 test whether the chosen
     * label id is 18, and they persist through the static setters.
     */
    private final void applyOption(int item) {
        switch (item) {
            case 9:
                if (menus[activeItem][optionValue] == 18) {
                    GameState.configure(0, 0, 0);
                    setMusic(0);
                    return;
                }
                GameState.configure(1, 0, 1);
                setMusic(1);
                return;
            case 10:
                // Update has already moved optionValue, and here it is set again from the volume,
                // so the two stay in step within the 1 to 10 range that the arrows allow.
                GameState.volume += GameState.volumeStep;
                optionValue = GameState.volume - 1;
                setVolume(GameState.volume);
                GameState.setVolume(GameState.volume);
                return;
            case 11:
                if (menus[activeItem][optionValue] == 18) {
                    GameState.vibration = 0;
                    setVibration(0);
                    return;
                }
                GameState.vibration = 1;
                setVibration(1);
                return;
            case 12:
                Car.assistEnabled = menus[activeItem][optionValue] == 18;
                // Label 18 turns assist on, and setAssist stores that as 0.
                setAssist((byte) (Car.assistEnabled ? 0 : 1));
                return;
            case 13:
                RaceView.soundOn = menus[activeItem][optionValue] == 18;
                setSound((byte) (RaceView.soundOn ? 0 : 1));
                return;
            case 14:
                RaceView.mode = optionValue;
                // The mode is kept at settings[7], the slot for item 14, and saved as option 5.
                settings[7] = RaceView.mode;
                MathUtil.saveOption(5, (byte) RaceView.mode);
                return;
            case 15:
                // Choices 0 to 2 map to laps 2 to 4.
                RaceView.laps = optionValue + 2;
                break;
            default:
                break;
        }
    }
}
