import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Restoring the emulator window calls startApp again while the canvas is current; the game goes on. */
public class RestoreTest {

    @Test
    public void startingAgainWhileShownKeepsTakingKeys() throws Exception {
        GameCanvas g = Play.toMap();
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(500);
        assertEquals(11, GameCanvas.state);
        BattleUnit p = GameCanvas.player;
        g.runCommand("03,6");
        int x = p.x;
        WorldTest.hold(-1, 800);
        assertTrue(p.x > x);
    }
}
