import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A lost battle offers 排名 and 复活; both are bought by SMS, which the stand-in refuses. */
public class GameOverTest {

    static boolean until(final int state) throws InterruptedException {
        return Play.waitFor(new Play.Check() {
            public boolean ok() {
                return GameCanvas.state == state;
            }
        });
    }

    // From the title: a new game, then a forest encounter with the party at 0 HP, lost by waiting.
    static void loseABattle(GameCanvas g) throws InterruptedException {
        assertTrue(until(GameCanvas.STATE_MAIN_MENU));
        Play.toMap();
        for (int i = 0; i < GameCanvas.memberHp.length; i++) {
            GameCanvas.memberHp[i] = 0;
        }
        g.enemyTypes = new int[] {7, 8};
        g.initBattle();
        assertTrue(until(89));
        assertEquals(1, g.popupKind);
        Play.press(-5);
        assertEquals(88, GameCanvas.state);
        assertEquals("\u6392\u540d", g.gameOverMenu.labels[0]);
        assertEquals("\u590d\u6d3b", g.gameOverMenu.labels[1]);
    }

    @Test
    public void refusedRankingAndReviveEndTheGame() throws Exception {
        GameCanvas g = Play.game();

        // 排名 refused: the scene is left and the title comes back
        loseABattle(g);
        Play.press(-5);
        assertTrue(until(GameCanvas.STATE_MAIN_MENU));

        // 复活 refused: /end.s runs its message, then the title comes back
        loseABattle(g);
        Play.press(-2);
        Play.press(-5);
        assertEquals("/end.s", GameCanvas.scriptName);
        assertTrue(Play.waitFor(new Play.Check() {
            public boolean ok() {
                return GameCanvas.state == 14
                        && GameCanvas.messageLines[0].startsWith("\u6e38\u620f\u7ed3\u675f");
            }
        }));
        assertTrue(until(GameCanvas.STATE_MAIN_MENU));
        assertEquals(0, GameCanvas.memberHp[0]);
    }
}
