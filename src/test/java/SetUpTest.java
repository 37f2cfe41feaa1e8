/*
 * Drives the menus with key codes and checks the race by its pixels. The first test starts a
 * simulator race with the second car colour and three laps. It finds the car's screen spot by
 * projecting its position through the viewport, then holds UP and checks that the viewport has
 * followed. The second test shows that a locked arcade track never reaches the race screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SetUpTest {

    /**
     * The HUD colour at (30, 150) shows that the race screen is being drawn.
     */
    private static final int HUD = 0x303040;

    @Test
    public void startRaceLoadsTheChosenTrackCarAndLapsAndTheCameraFollows() throws Exception {
        GameScreen screen = Phone.own();
        // SIMULATOR, then CAR to the second colour, LAPS to 3, START RACE.
        Phone.choose(screen, new int[] {Phone.FIRE, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.FIRE});
        Phone.ticks(screen, 2);
        RaceView view = Phone.track(screen);
        assertEquals(0, view.getAreaIndex());
        assertEquals(3, RaceView.laps);
        assertEquals(HUD, Phone.pixel(screen, 30, 150));
        Point car = new Point();
        car.project(view.player.getPosition().getX(), view.player.getPosition().getY(), view.getViewport());
        // The pixel 6 left and 12 above the projected point is the car's body; one RIGHT on CAR
        // gives colors[1].
        assertEquals(Car.colors[1], Phone.pixel(screen, car.getX() - 6, car.getY() - 12));

        int startX = view.getViewport().getX();
        // Only a press is sent, and 80 ticks then run with it unreleased.
        screen.keyPressed(Phone.UP);
        Phone.ticks(screen, 80);
        car.project(view.player.getPosition().getX(), view.player.getPosition().getY(), view.getViewport());
        assertNotEquals("the view moved", startX, view.getViewport().getX());
        // A 20-pixel margin from each edge shows that the camera keeps the car inside the view.
        assertTrue("the car is on screen", car.getX() > 20 && car.getX() < 108 && car.getY() > 20 && car.getY() < 140);
    }

    @Test
    public void aLockedTrackCannotStart() throws Exception {
        GameScreen screen = Phone.own();
        // ARCADE opens one track behind SIMULATOR, so its first track is locked: down from LAPS
        // skips START RACE to BACK.
        Phone.choose(screen, new int[] {Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE});
        assertNotEquals(HUD, Phone.pixel(screen, 30, 150));
    }
}
