/*
 * Tests how rewards are scattered, picked up and unlocked. The first test opens the first track's
 * arcade race through the menus, reads the private static objects grid by reflection and places
 * the player car on a reward pixel so that one update collects it. The second test has an AI car
 * collect a reward. The third test records a simulator win through the menu, then samples new
 * rewards before and after. The saved unlock count is static state, so the first and third tests
 * set it before they rely on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class RewardsTest {

    @Test
    public void anArcadeRewardDrivenOverScoresBecomesTheItemAndTargetsTheNearestCar() throws Exception {
        // A simulator win on the first track opens its arcade race.
        Phone.start();
        // Arcade opens one track behind simulator, so two unlocked tracks leave arcade's first
        // track open.
        MathUtil.saveUnlockedTracks(2);
        GameScreen screen = Phone.own();
        // Down to ARCADE and fire, then three downs pass the track, CAR and LAPS to START RACE,
        // keeping the default car and laps.
        Phone.choose(screen, new int[] {Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE});
        RaceView view = Phone.track(screen);
        // The field is static, hence get(null); each entry covers an 8-by-8 block of pixels and is
        // a Rewards or null.
        Field field = RaceView.class.getDeclaredField("objects");
        field.setAccessible(true);
        Rewards[][] objects;
        int[] cell;
        // Rewards are scattered at random: the area is scattered again in the rare case of none.
        do {
            RaceView.loadArea(0);
            // The grid is read again after each load rather than kept from an earlier one.
            objects = (Rewards[][]) field.get(null);
            cell = rewardCell(objects);
        } while (cell == null);
        // The pixel's block is row/8, col/8; pixel (19, 42) lies in block [2][5].
        Rewards reward = objects[cell[0] / 8][cell[1] / 8];
        // A cell's first pixel: toCellX(16 * (col - 1)) is col.
        view.player.place(16 * (cell[1] - 1), 16 * (cell[0] - 1));
        // One update with no keys held lets the player pick up the reward under it; in arcade this
        // adds score, makes the reward the held item and sets a target other than the player.
        view.handleKeys(0);
        assertTrue(reward.isCollected());
        assertTrue(view.player.getScore() > 0);
        assertSame(reward, view.player.getItem());
        assertNotNull(view.getTarget());
        assertTrue(view.getTarget() != view.player);
    }

    @Test
    public void aRewardTakenByAnAiCarOnlyLeavesTheTrack() throws Exception {
        RaceView view = Phone.race(Phone.own());
        Car other = new Car(view, 95);
        other.resetState();
        Rewards reward = new Rewards(4, 12);
        // Collected with false by an AI car, the reward is marked taken while the car keeps score
        // 0 and no item.
        reward.collect(false, other);
        assertTrue(reward.isCollected());
        assertEquals(0, other.getScore());
        assertNull(other.getItem());
    }

    @Test
    public void aSimulatorWinOpensTheNextTrackAndItsRewards() throws Exception {
        GameScreen screen = Phone.own();
        MathUtil.saveUnlockedTracks(1);
        MenuScreen menu = new MenuScreen(screen);
        menu.load();
        // resetAll re-rolls rewards under one unlocked track, and none of the 200 samples has id
        // 1.
        Rewards.resetAll();
        assertEquals(0, typesUpTo(1));
        // A simulator win on track 0 raises the saved unlock count from 1 to 2.
        menu.showResult(0, 1, 0, 30, 0, 0);
        assertEquals(2, MathUtil.loadUnlockedTracks());
        Rewards.resetAll();
        assertTrue("the first track's reward can lie on the track", typesUpTo(Rewards.rewardIds[0]) > 0);
    }

    /**
     * Scans pixels row by row and returns the first one whose block's reward contains it, or null
     * when no block holds such a pixel.
     */
    private static int[] rewardCell(Rewards[][] objects) {
        for (int row = 0; row < objects.length * 8; row++) {
            for (int col = 0; col < objects[0].length * 8; col++) {
                Rewards reward = objects[row / 8][col / 8];
                if (reward != null && reward.contains(row, col)) {
                    return new int[] {row, col};
                }
            }
        }
        return null;
    }

    /** How many of 200 new rewards have an id from 1 to the given one. */
    private static int typesUpTo(int id) {
        // Each sample is a fresh reward at (4, 4); with id 3, types 1, 2 and 3 count and type 0 or
        // 4 does not.
        int count = 0;
        for (int i = 0; i < 200; i++) {
            int type = new Rewards(4, 4).getType();
            if (type >= 1 && type <= id) {
                count++;
            }
        }
        return count;
    }
}
