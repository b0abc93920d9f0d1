import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.app.Headless;

public class TitleTest {

    @Test
    public void theMidletReachesTheTitleMenu() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AppMain"});
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.state != GameCanvas.STATE_INTRO && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(GameCanvas.STATE_INTRO, GameCanvas.state);
    }
}
