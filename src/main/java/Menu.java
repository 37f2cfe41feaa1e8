import javax.microedition.lcdui.Graphics;

/**
 * The menu opened over a race or over the menus by a soft key. Up and down move, fire chooses, and
 * either soft key goes back to where the menu was opened.
 */
public final class Menu {

    private static final String[] RACE_ITEMS = {"CONTINUE", "RESTART", "QUIT RACE", "EXIT"};
    private static final String[] OTHER_ITEMS = {"CONTINUE", "EXIT"};

    /** Set by the canvas before open(): true when no race is running under the menu. */
    public boolean outsideRace = true;
    private GameScreen game;
    private String[] items = OTHER_ITEMS;
    private int selected = 0;
    /** The keys of the first tick are the ones that opened the menu, so they are skipped. */
    private boolean skipKeys = false;

    public Menu(GameScreen game) {
        this.game = game;
    }

    public final void open(boolean outside) {
        items = outside ? OTHER_ITEMS : RACE_ITEMS;
        selected = 0;
        skipKeys = true;
    }

    public final void handleKeys(int keys) {
        if (skipKeys) {
            skipKeys = false;
            return;
        }
        if ((keys & 8192) != 0 || (keys & 16384) != 0) {
            choose(0);
        } else if ((keys & 4) != 0) {
            selected = (selected + items.length - 1) % items.length;
        } else if ((keys & 8) != 0) {
            selected = (selected + 1) % items.length;
        } else if ((keys & 16) != 0) {
            choose(selected);
        }
    }

    private final void choose(int item) {
        if (item == items.length - 1) {
            game.quit();
        } else if (outsideRace) {
            game.restoreState(false);
        } else if (item == 0) {
            game.resumeRace();
        } else if (item == 1) {
            game.restart();
        } else {
            // Back to the main menu with the default result.
            game.quitRace();
        }
    }

    /** A light box in the middle of the screen, the chosen item on a darker bar. */
    public final void paint(Graphics g) {
        Font font = MenuScreen.fonts[2];
        int lineHeight = font.height + 4;
        int height = items.length * lineHeight + 8;
        int top = (160 - height) / 2;
        g.setClip(0, 0, 128, 160);
        g.setColor(408675);
        g.fillRoundRect(14, top - 2, 100, height + 4, 10, 10);
        g.setColor(15856113);
        g.fillRoundRect(16, top, 96, height, 10, 10);
        for (int item = 0; item < items.length; item++) {
            int y = top + 4 + item * lineHeight;
            if (item == selected) {
                g.setColor(0xfbc633);
                g.fillRect(18, y, 92, lineHeight);
            }
            font.drawString(g, items[item], 64, y + lineHeight / 2, 1);
        }
    }
}
