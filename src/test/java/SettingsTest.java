/*
 * Checks that sound and vibration are stored as record 1 of store ST and read back by the
 * GameCanvas constructor: the test toggles sound off through the map's system menu, reads the
 * stored bytes, then builds a fresh canvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SettingsTest {

    @Test
    public void soundAndVibrationChosenInGameAreReadBackAtStart() throws Exception {
        Play.game();
        assertArrayEquals(new byte[] {1, 1}, GameCanvas.settingValues);
        Play.press(-5);
        Play.untilMap();
        Play.press(-7);
        Play.press(-2);
        Play.press(-2);
        Play.press(-5);
        assertTrue(TitleMenuTest.inState(75));
        Play.press(-5);
        RecordStore rs = RecordStore.openRecordStore("ST", true);
        assertArrayEquals(new byte[] {0, 1}, rs.getRecord(1));
        rs.closeRecordStore();

        // Zeroing the array first shows the constructor itself loads 0 and 1.
        GameCanvas.settingValues = new byte[2];
        new GameCanvas();
        assertArrayEquals(new byte[] {0, 1}, GameCanvas.settingValues);
    }
}
