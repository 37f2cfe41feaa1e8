import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void soundOptionsAreSavedAndMusicOffSkipsTheVolume() throws Exception {
        GameScreen screen = Phone.own();
        // SOUND, MUSIC off.
        Phone.choose(screen, new int[] {Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.RIGHT});
        assertEquals(1, GameState.muted);
        assertEquals(1, MathUtil.loadMusic());
        assertNull("the music stopped", music());
        // Down skips VOLUME to VIBRATION, turned off.
        Phone.choose(screen, new int[] {Phone.DOWN, Phone.RIGHT});
        assertEquals(1, GameState.vibration);
        assertEquals(1, MathUtil.loadVibration());
        // Up skips back to MUSIC, on again, then VOLUME one step up.
        Phone.choose(screen, new int[] {Phone.UP, Phone.LEFT, Phone.DOWN, Phone.RIGHT});
        assertEquals(0, GameState.muted);
        assertEquals(0, MathUtil.loadMusic());
        assertEquals("the menu music plays", Player.STARTED, music().getState());
        assertEquals(6, GameState.volume);
        assertEquals(6, MathUtil.loadVolume());
        assertEquals("the menu reports the volume it set", 6, MenuScreen.getVolume());
    }

    @Test
    public void gameOptionsAreSaved() throws Exception {
        GameScreen screen = Phone.own();
        // OPTIONS: ASSIST off, EFFECTS off, MODE from normal to hard.
        Phone.choose(screen, new int[] {Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT});
        assertFalse(Car.assistEnabled);
        assertEquals(1, MathUtil.loadOption(3));
        assertFalse(RaceView.soundOn);
        assertEquals(1, MathUtil.loadOption(4));
        assertEquals(2, RaceView.mode);
        assertEquals(2, MathUtil.loadOption(5));
    }

    @Test
    public void onlyAStrictlyBetterTimeIsARecordAndItsInitialsAreSaved() throws Exception {
        GameScreen screen = Phone.own();
        MenuScreen menu = new MenuScreen(screen);
        menu.load();
        finish(menu, 500, 0);
        assertRecord("AAA 0:20.50");
        // An equal time goes to the main menu, where up and fire leave the record alone.
        finish(menu, 500, 4);
        assertRecord("AAA 0:20.50");
        // A better one asks for initials: up turns the first A into Z.
        finish(menu, 490, 4);
        assertRecord("ZAA 0:20.49");
    }

    /** A lost race on track 0 with a best lap of 20 s and the given thousandths. */
    private static void finish(MenuScreen menu, int millis, int letterKey) {
        menu.showResult(0, 2, 0, 20, millis, 0);
        menu.update(16);
        for (int i = 0; i < 20; i++) {
            menu.update(0);
        }
        menu.update(letterKey);
        menu.update(16);
        menu.update(0);
    }

    private static Player music() throws Exception {
        Field field = GameState.class.getDeclaredField("player");
        field.setAccessible(true);
        return (Player) field.get(null);
    }

    private static void assertRecord(String line) {
        ScoreRecord record = new ScoreRecord();
        MathUtil.loadSimulatorRecord(0, record);
        assertEquals(line, record.toString());
    }
}
