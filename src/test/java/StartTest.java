/*
 * Starts the whole game, waits up to 30 seconds for its main menu, then checks that exit ends the
 * MIDlet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void theStartedGameReachesItsMainMenuAndExitEndsIt() throws Exception {
        GameScreen screen = Phone.start();
        assertTrue(Phone.gameRunning());
        assertTrue("main menu reached", Phone.waitReady(screen, 30000));
        Phone.exit(screen);
        assertFalse("the MIDlet has ended", Phone.gameRunning());
    }
}
