/*
 * Checks that starting the shared game through Play reaches the title menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest {

    @Test
    public void theMidletReachesTheTitleMenu() throws Exception {
        Play.game();
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.state);
    }
}
