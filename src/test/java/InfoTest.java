/*
 * Drives an own canvas from the main menu into the help pages and compares a middle patch of the
 * painted screen after each key: RIGHT must change the page, LEFT must bring the first page back,
 * and DOWN must show something other than the first page.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class InfoTest {

    @Test
    public void helpAndAboutArePagedWithLeftAndRight() throws Exception {
        GameScreen screen = Phone.own();
        // INFO opens HELP at its first page.
        Phone.choose(screen, new int[] {Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE});
        int[] first = text(screen);
        Phone.choose(screen, new int[] {Phone.RIGHT});
        int[] second = text(screen);
        assertFalse(Arrays.equals(first, second));
        Phone.choose(screen, new int[] {Phone.LEFT});
        assertArrayEquals(first, text(screen));
        Phone.choose(screen, new int[] {Phone.DOWN});
        assertFalse(Arrays.equals(first, text(screen)));
    }

    /** The middle of the screen, clear of the paging arrows. */
    private static int[] text(GameScreen screen) {
        Image image = Image.createImage(128, 160);
        screen.paint(image.getGraphics());
        int[] rgb = new int[60 * 100];
        // Columns 34 to 93 and rows 40 to 139 of the 128 by 160 screen.
        image.getRGB(rgb, 0, 60, 34, 40, 60, 100);
        return rgb;
    }
}
