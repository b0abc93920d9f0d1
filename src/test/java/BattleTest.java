/*
 * Two battles fought through key presses, each starting from a fresh forest map through
 * Play.toForest. The first beats the enemies and checks the rewards and the level-up, and the
 * second lets the enemies wipe out the party.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the defeat runs last: it leaves the game in the revival menu
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    private static GameCanvas g;

    private static void menu() throws Exception {
        assertTrue("battle menu", Play.waitFor(new Play.Check() {
            public boolean ok() {
                return GameCanvas.state == 19 && g.fightMenu != null && g.fightMenu.active && g.targetIndex < 0;
            }
        }));
    }

    @Test
    public void attackChoosesLivingEnemiesAndVictoryLevelsUp() throws Exception {
        // A fresh map for each test, since the defeat leaves the game in another state.
        g = Play.toForest();
        // HP 5000 and attack 1000 make the member survive long enough and win.
        GameCanvas.memberHp[0] = GameCanvas.memberMaxHp[0] = 5000;
        g.memberAttack[0] = 1000;
        // Experience one point short of the next level makes any victory reward cross it.
        g.memberExp[0] = g.nextLevelExp(0) - 1;
        int oldAttack = g.memberAttack[0];
        // no actor touched, as after a step on the map: enemies come from the encounter table
        g.currentEntity = -1;
        g.initBattle();
        assertEquals(19, GameCanvas.state);
        int n = GameCanvas.battleUnits.length;
        assertTrue(n == 2 || n == 3);
        assertEquals(-1, g.lastReadyFighter);
        // A member starts a battle with two thirds of the gauge: with a maximum of 90 this is 60.
        assertEquals(GameCanvas.gaugeMax[0] * 2 / 3, GameCanvas.gaugeArray[0]);
        // the gauge fills each tick until the member gets the menu
        menu();
        // The member only gets the menu once the gauge is full, and is then the first ready
        // fighter.
        assertEquals(GameCanvas.gaugeMax[0], GameCanvas.gaugeArray[0]);
        assertEquals(0, g.readyFighters[0]);
        // The first press opens the target choice on enemy 0, and -2 moves it to enemy 1.
        Play.press(-5);
        assertEquals(0, g.targetIndex);
        assertTrue(GameCanvas.battleUnits[0].selected);
        Play.press(-2);
        assertEquals(1, g.targetIndex);
        Play.press(-5);
        // Either enemy 1 is dead, or the battle is already over and the units are cleared.
        assertTrue(Play.waitFor(new Play.Check() {
            public boolean ok() {
                return GameCanvas.battleUnits == null || GameCanvas.battleUnits[1].dead;
            }
        }));
        if (n == 3) {
            // With an attack of 1000, the damage must land within 100 of 1000.
            assertEquals(1000, g.actionAmount, 100);
            menu();
            Play.press(-5);
            Play.press(-2);
            assertEquals("down skips the dead enemy", 2, g.targetIndex);
            Play.press(-5);
        }
        Play.fightToTheEnd();
        assertTrue(Play.waitFor(new Play.Check() {
            public boolean ok() {
                return g.levelUpLines != null || GameCanvas.state == 11;
            }
        }));
        // The reward lines are read before waiting for the map, while they are still set.
        String[] lines = g.rewardLines;
        String[] up = g.levelUpLines;
        assertNotNull(up);
        // The level-up brings member 0 to level 3.
        assertEquals("升级至：3", up[0]);
        assertTrue(lines[0].startsWith("得到"));
        assertTrue(lines[1].startsWith("经验：+"));
        assertEquals(3, g.memberLevel[0]);
        // Attack grows by 5 percent in integer steps: 1000 * 105 / 100 gives 1050.
        assertEquals(oldAttack * 105 / 100, g.memberAttack[0]);
        // the map comes back and the battle is cleared
        assertTrue(Play.waitFor(new Play.Check() {
            public boolean ok() {
                return GameCanvas.state == 11 && GameCanvas.battleUnits == null;
            }
        }));
    }

    @Test
    public void enemyTurnsWipeThePartyIntoTheRevivalMenu() throws Exception {
        g = Play.toForest();
        // HP 5 with enemy gauges left running lets the enemies act, and one hit of at least 10 is
        // enough to kill.
        GameCanvas.memberHp[0] = 5;
        g.currentEntity = -1;
        g.initBattle();
        assertTrue("enemy hit", Play.waitFor(new Play.Check() {
            public boolean ok() {
                return g.defendPhase;
            }
        }));
        assertTrue(g.fighterDamage >= 10);
        assertTrue(Play.waitFor(new Play.Check() {
            public boolean ok() {
                return g.battleMenu != null || GameCanvas.state != 19;
            }
        }));
        // The defeat menu appears while the battle is still open, with the member marked dead.
        assertEquals("战斗失败", g.battleMenu.labels[0]);
        assertTrue(GameCanvas.allFighters[0].dead);
        // Presses -5 every 200 ms, at most 20 times, until the revival menu (state 88) appears.
        for (int i = 0; i < 20 && GameCanvas.state != 88; i++) {
            Play.press(-5);
            Thread.sleep(200);
        }
        assertEquals(88, GameCanvas.state);
        assertFalse(GameCanvas.state == 19);
    }
}
