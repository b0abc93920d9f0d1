import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import org.junit.Test;

/** Hiding the MIDlet pauses the game; showing it again restarts only the track that was stopped. */
public class PauseTest {

    // A track that only records what the game asks of it.
    static class Track extends DataFile {
        String log = "";

        Track() {
            super("/none");
        }

        public void play(boolean resume) {
            log += "play(" + resume + ")";
        }

        public void stop() {
            log += "stop";
        }
    }

    static boolean until(final int state) throws InterruptedException {
        return Play.waitFor(new Play.Check() {
            public boolean ok() {
                return GameCanvas.state == state;
            }
        });
    }

    // As the phone does when a call comes in and when it ends.
    static void hideAndShow(GameCanvas g, int pausedState) throws InterruptedException {
        AppMain.display.setCurrent(new Form(""));
        assertTrue(until(pausedState));
        assertTrue(Play.waitFor(new Play.Check() {
            public boolean ok() {
                return !AppMain.mainScreen.visible;
            }
        }));
        AppMain.display.setCurrent(g);
        assertTrue(Play.waitFor(new Play.Check() {
            public boolean ok() {
                return AppMain.mainScreen.visible;
            }
        }));
    }

    @Test
    public void hidingPausesAndShowingRestartsTheStoppedTrack() throws Exception {
        GameCanvas g = Play.toMap();
        Track map = new Track();
        Track battle = new Track();
        g.mapMusic = map;
        g.battleMusic = battle;

        // on the map: the system menu opens, the map music stops and plays on again
        hideAndShow(g, 18);
        assertEquals("stopplay(true)", map.log);
        assertEquals("", battle.log);
        Play.press(-7);
        assertEquals(11, GameCanvas.state);

        // in a battle: the 继续游戏 box, the battle music stops and plays on again
        for (int i = 0; i < GameCanvas.memberHp.length; i++) {
            GameCanvas.memberHp[i] = 0;
        }
        g.enemyTypes = new int[] {7, 8};
        g.initBattle();
        map.log = battle.log = "";
        hideAndShow(g, 38);
        assertEquals("\u7ee7\u7eed\u6e38\u620f", g.confirmMenu.labels[0]);
        assertEquals("stopplay(true)", battle.log);
        assertEquals("", map.log);
        Play.press(-5);
        assertEquals(19, GameCanvas.state);

        // hidden after the lost battle, neither case: nothing was stopped, so nothing plays again
        assertTrue(until(89));
        map.log = battle.log = "";
        AppMain.display.setCurrent(new Form(""));
        AppMain.display.setCurrent(g);
        Thread.sleep(500);
        assertEquals(89, GameCanvas.state);
        assertEquals("", map.log + battle.log);
    }
}
