/*
 * Pauses a simulator race on an own canvas with the soft key and checks each pause item by painted
 * pixels and the player car's position. The HUD colour at (30, 150) means the race screen shows,
 * and the box colour at (20, 120) means the pause panel does.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {

    private static final int HUD = 0x303040;
    private static final int BOX = 0xf1f1f1;

    @Test
    public void continueRestartAndQuitRaceDoWhatTheySay() throws Exception {
        GameScreen screen = Phone.own();
        RaceView view = Phone.race(screen);
        screen.keyPressed(Phone.UP);
        Phone.ticks(screen, 60);
        screen.keyReleased(Phone.UP);
        int x = view.player.getPosition().getX();
        int y = view.player.getPosition().getY();

        Phone.tap(screen, Phone.SOFT);
        assertEquals(BOX, Phone.pixel(screen, 20, 120));
        // Twenty ticks while paused must leave the car where it was.
        Phone.ticks(screen, 20);
        assertEquals(x, view.player.getPosition().getX());
        assertEquals(y, view.player.getPosition().getY());
        Phone.choose(screen, new int[] {Phone.FIRE});
        assertEquals(HUD, Phone.pixel(screen, 30, 150));
        assertTrue("the race goes on", x != view.player.getPosition().getX() || y != view.player.getPosition().getY());

        Phone.tap(screen, Phone.SOFT);
        Phone.choose(screen, new int[] {Phone.DOWN, Phone.FIRE});
        // Restart, the second item, puts the car 16 px behind the start line at y 32; behind is to
        // the right of the line unless the track is reversed.
        int behindLine = RaceView.startX + (RaceView.isReversed() ? -16 : 16);
        assertEquals(behindLine, view.player.getPosition().getX());
        assertEquals(32, view.player.getPosition().getY());
        assertEquals(HUD, Phone.pixel(screen, 30, 150));

        Phone.tap(screen, Phone.SOFT);
        // Quit race, the third item, leaves the race screen.
        Phone.choose(screen, new int[] {Phone.DOWN, Phone.DOWN, Phone.FIRE});
        assertNotEquals(HUD, Phone.pixel(screen, 30, 150));
    }

    @Test
    public void exitFromARaceEndsTheMidlet() throws Exception {
        GameScreen screen = Phone.own();
        RaceView view = Phone.race(screen);
        Phone.tap(screen, Phone.SOFT);
        // EXIT is the fourth pause item.
        Phone.choose(screen, new int[] {Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE});
        // The canvas has left its states: it no longer paints, and held keys move nothing.
        assertEquals(0xffffff, Phone.pixel(screen, 30, 150));
        int x = view.player.getPosition().getX();
        screen.keyPressed(Phone.UP);
        Phone.ticks(screen, 60);
        assertEquals(x, view.player.getPosition().getX());
    }
}
