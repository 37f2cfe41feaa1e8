/*
 * Runs races on an own canvas. One test steers a whole simulator race with keys until the HUD
 * leaves the screen, and the others place the player car by hand to check lap counting, ranking,
 * the push between touching cars and the map's edges. A car is put inside tile (row, col) at x =
 * col * 128 + 56 and y = row * 128 + 56.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {

    private static final int HUD = 0x303040;

    /** Holds exactly the given key bits on the canvas. */
    private static void hold(GameScreen screen, int keys) {
        // Bit 1 is LEFT, bit 2 RIGHT and bit 4 UP, the bits Phone.drive gives. Every key is
        // released first, so a bit left out stops being held; for example, 5 holds LEFT and UP.
        int[] codes = {Phone.LEFT, Phone.RIGHT, Phone.UP};
        for (int i = 0; i < 3; i++) {
            screen.keyReleased(codes[i]);
            if ((keys & 1 << i) != 0) {
                screen.keyPressed(codes[i]);
            }
        }
    }

    @Test
    public void aRaceDrivenWithKeysEndsWithARankAndItsBestLapSaved() throws Exception {
        GameScreen screen = Phone.own();
        RaceView view = Phone.race(screen);
        int[] last = {0, 0};
        int ticks = 0;
        // The HUD colour at (30, 150) marks a running race, and 3000 ticks bound a race that never
        // ends.
        while (Phone.pixel(screen, 30, 150) == HUD && ticks < 3000) {
            hold(screen, Phone.drive(view, last));
            screen.update();
            ticks++;
        }
        hold(screen, 0);
        assertTrue("the race ended", ticks < 3000);
        assertEquals(RaceView.laps, view.player.getLap());
        assertTrue(view.player.getRank() >= 1 && view.player.getRank() <= 4);
        // Fire closes the result panel, then confirms the initials of the new best time.
        Phone.choose(screen, new int[] {Phone.FIRE, Phone.FIRE});
        Phone.ticks(screen, 10);
        Phone.choose(screen, new int[] {Phone.FIRE});
        // The saved best of track 0 must carry the confirmed initials and a lap time of more than
        // five seconds within the first minute.
        ScoreRecord record = new ScoreRecord();
        MathUtil.loadSimulatorRecord(0, record);
        assertEquals("AAA", record.getName());
        assertTrue("a lap takes seconds", record.getMinutes() == 0 && record.getSeconds() > 5);
    }

    @Test
    public void aLapNeedsTheWholeTrackForwardAcrossTheLine() throws Exception {
        GameScreen screen = Phone.own();
        RaceView view = Phone.race(screen);
        Phone.ticks(screen, 35);
        Car car = view.player;
        // forward is -1 unless the track is reversed, so startX - 24 * forward lies behind the
        // line and startX + 24 * forward lies beyond it.
        int forward = RaceView.isReversed() ? 1 : -1;
        // Back over the line and forward again is no lap.
        car.place(RaceView.startX - 24 * forward, 40);
        car.drive(0);
        car.place(RaceView.startX + 24 * forward, 40);
        car.drive(0);
        assertEquals(1, car.getLap());
        // Every tile in the track's order, then over the line.
        for (int order = 2; order <= maxOrder(); order++) {
            int[] tile = tileOf(order);
            // tile[1] is the column, so it gives x.
            car.place(tile[1] * 128 + 56, tile[0] * 128 + 56);
            car.drive(0);
            assertTrue(car.crossedStart);
        }
        car.place(RaceView.startX - 24 * forward, 40);
        car.drive(0);
        car.place(RaceView.startX + 24 * forward, 40);
        car.drive(0);
        assertEquals(2, car.getLap());
    }

    @Test
    public void theRankFollowsTheTrackOrderAndCarsPushApartAndStayOnTheMap() throws Exception {
        GameScreen screen = Phone.own();
        RaceView view = Phone.race(screen);
        Phone.ticks(screen, 35);
        int[] second = tileOf(2);
        view.player.place(second[1] * 128 + 56, second[0] * 128 + 56);
        view.updatePositions();
        assertEquals(1, view.player.getRank());
        int backward = RaceView.isReversed() ? -1 : 1;
        // 32 px behind the line must rank the player last, at 4.
        view.player.place(RaceView.startX + 32 * backward, 40);
        view.updatePositions();
        assertEquals(4, view.player.getRank());

        Car a = new Car(view, 95);
        Car b = new Car(view, 95);
        a.place(300, 40);
        b.place(304, 42);
        a.collide(b);
        b.collide(a);
        assertTrue(a.isColliding() && b.isColliding());
        // The cars start 4 px apart, since Point.distance truncates the square root of 20 to 4, so
        // a greater distance shows that b was pushed.
        assertTrue(Point.distance(300, 40, b.getPosition()) > 4);

        // Driven into the map's end, the car stays inside it.
        int edge = RaceView.tiles[0].length * 128;
        view.player.place(RaceView.isReversed() ? edge - 40 : 40, 40);
        for (int i = 0; i < 40; i++) {
            view.player.drive(4);
        }
        int x = view.player.getPosition().getX();
        // Forty steps with UP, from 40 px inside one end, must keep x between 8 and edge - 24.
        assertTrue(x >= 8 && x <= edge - 24);
        view.updatePositions();
    }

    /**
     * The highest visit order in the track table.
     */
    private static int maxOrder() {
        int max = 0;
        for (int row = 0; row < RaceView.visitOrder.length; row++) {
            for (int col = 0; col < RaceView.visitOrder[row].length; col++) {
                max = Math.max(max, RaceView.visitOrder[row][col]);
            }
        }
        return max;
    }

    /**
     * Row and column of the first tile, scanned row by row, that holds the given order, or null if
     * none does.
     */
    private static int[] tileOf(int order) {
        for (int row = 0; row < RaceView.visitOrder.length; row++) {
            for (int col = 0; col < RaceView.visitOrder[row].length; col++) {
                if (RaceView.visitOrder[row][col] == order) {
                    return new int[] {row, col};
                }
            }
        }
        return null;
    }
}
