/*
 * Drives battle commands through real key presses on one canvas that stays on the forest map for
 * the whole class. Each test opens a battle with battle(), moves through the fight menu with
 * command() and checks state, MP, HP and targets. It then calls flee() so the next test starts
 * again from the map. menu() and waitIdle() poll until the game settles before the next press.
 * GameCanvas.random is swapped for a fixed Random wherever fleeing must succeed or fail, and it is
 * restored at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The a_ to e_ prefixes set the order, and e_ removes the guard actor for good, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleCommandTest {
    private static GameCanvas g;

    @BeforeClass
    public static void onMap() throws Exception {
        // The map is reached once, and every test leaves it as it found it by fleeing.
        g = Play.toForest();
    }

    // a random battle whose enemies never attack unless asked
    private static void battle(boolean enemiesAct) throws Exception {
        // HP 100 against a maximum of 5000 leaves room for heals, so the expected HP after a heal
        // is simply 100 plus the heal amount.
        GameCanvas.memberHp[0] = 100;
        GameCanvas.memberMaxHp[0] = 5000;
        // -1 means that no actor was touched, so the enemies come from the encounter table.
        g.currentEntity = -1;
        g.initBattle();
        // A gaugeRate of 0 keeps enemy gauges from filling, so the member gets every turn and HP
        // and MP change only through the member's own commands.
        if (!enemiesAct) {
            for (int i = 0; i < GameCanvas.battleUnits.length; i++) {
                GameCanvas.battleUnits[i].gaugeRate = 0;
            }
        }
        menu();
    }

    private static void menu() throws Exception {
        // The battle menu is ready only in state 19, with the menu active, no target choice open
        // and the scene idle.
        assertTrue("battle menu", Play.waitFor(new Play.Check() {
            public boolean ok() {
                return GameCanvas.state == 19 && g.fightMenu != null && g.fightMenu.active && g.targetIndex < 0 && g.isSceneIdle();
            }
        }));
    }

    private static void command(int index) throws Exception {
        // Presses -3 until the selection is 0, so that exactly index presses of -4 reach the entry
        // no matter where the menu was left.
        while (g.fightMenu.getSelectedIndex() > 0) {
            Play.press(-3);
        }
        for (int i = 0; i < index; i++) {
            Play.press(-4);
        }
        assertEquals(index, g.fightMenu.getSelectedIndex());
        Play.press(-5);
    }

    // the member's turn ends when the action has landed
    private static void waitIdle() throws Exception {
        // The member's gauge falls below its maximum once the action is spent, which marks the end
        // of the turn.
        assertTrue(Play.waitFor(new Play.Check() {
            public boolean ok() {
                return GameCanvas.gaugeArray[0] < GameCanvas.gaugeMax[0];
            }
        }));
    }

    private static String message() {
        assertNotNull(g.dialogPanel);
        return Play.joined(g.messageLines);
    }

    private static void flee() throws Exception {
        // nextInt always returning 0 makes fleeing succeed, while d_ uses 1 to make it fail.
        GameCanvas.random = new Random() {
            public int nextInt() {
                return 0;
            }
        };
        command(4);
        // A fresh Random is restored right away so that later battles draw their enemies normally.
        GameCanvas.random = new Random();
        // State 11 with no battle units means the map is back.
        assertEquals(11, GameCanvas.state);
        assertNull(GameCanvas.battleUnits);
    }

    @Test
    public void a_magicCostsTargetsAndEffects() throws Exception {
        // Skills 5, 0 and 3 fill slots 0 to 2, and 5 MP is below the cost of the first skill.
        g.lastSkillSlot[0] = 2;
        g.learnedSkills[0][0] = 5;
        g.learnedSkills[0][1] = 0;
        g.learnedSkills[0][2] = 3;
        g.memberMp[0] = 5;
        battle(false);
        command(1);
        assertEquals(32, GameCanvas.state);
        // With too little MP the press is refused with a message, the skill list stays open (state
        // 32) and no target is chosen.
        Play.press(-5);
        assertEquals("法力不足，无法使用此武术！", message());
        assertEquals(32, GameCanvas.state);
        assertEquals(-1, g.targetIndex);

        // 月切: one enemy, the choice skips the dead
        g.memberMp[0] = g.memberMaxMp[0] = 100;
        // With enemy 0 dead, the first target offered is 1. Pressing -2 reaches 2 when there are
        // three enemies, and stays on 1 when there are only two.
        GameCanvas.battleUnits[0].dead = true;
        Play.press(-5);
        assertEquals(1, g.targetIndex);
        Play.press(-2);
        int n = GameCanvas.battleUnits.length;
        assertEquals(n == 3 ? 2 : 1, g.targetIndex);
        // Enemy 0 is revived before confirming, so if it lost HP the skill would have hit more
        // than the chosen enemy.
        GameCanvas.battleUnits[0].dead = false;
        BattleUnit target = GameCanvas.battleUnits[g.targetIndex];
        target.hp = 1000;
        Play.press(-5);
        assertEquals(19, GameCanvas.state);
        assertTrue(g.effectPending);
        // MP falls from 100 to 90, so this skill costs 10.
        assertEquals(90, g.memberMp[0]);
        waitIdle();
        assertEquals(1000 - g.skillStat(5, 3), target.hp);
        assertEquals(-1, g.lastReadyFighter);

        // 恢复术 on the party
        menu();
        // One press of -2 moves to slot 1 (skill 0), which targets the party: member 0 is marked,
        // and MP falls from 90 to 80.
        command(1);
        Play.press(-2);
        Play.press(-5);
        assertTrue(g.targetsAllies);
        assertTrue(GameCanvas.allFighters[0].selected);
        Play.press(-5);
        waitIdle();
        assertEquals(100 + g.skillStat(0, 3), GameCanvas.memberHp[0]);
        assertEquals(80, g.memberMp[0]);

        // 千刃阵 on every enemy
        menu();
        // Every enemy starts from 1000 HP, so that each one's loss can be compared with the skill
        // amount.
        for (int i = 0; i < n; i++) {
            GameCanvas.battleUnits[i].hp = 1000;
        }
        command(1);
        // Two presses of -2 reach slot 2 (skill 3), which targets every enemy at once.
        Play.press(-2);
        Play.press(-2);
        Play.press(-5);
        assertTrue(g.targetsAll);
        Play.press(-5);
        waitIdle();
        for (int i = 0; i < n; i++) {
            assertEquals(1000 - g.skillStat(3, 3), GameCanvas.battleUnits[i].hp);
        }
        // MP falls from 80 to 65, so skill 3 costs 15.
        assertEquals(65, g.memberMp[0]);
        menu();
        flee();
    }

    @Test
    public void b_defendRaisesTheNextEnemyHitsDefence() throws Exception {
        battle(false);
        // Defence 40 against an enemy attack of 100 gives the damage bounds checked below.
        g.memberDefence[0] = 40;
        for (int i = 0; i < GameCanvas.battleUnits.length; i++) {
            GameCanvas.battleUnits[i].baseValue = 100;
        }
        // Defending uses up the turn: the gauge falls, the menu closes and member 0 is recorded as
        // defending.
        command(2);
        assertEquals(0, g.defendingFighter);
        assertEquals(-1, g.lastReadyFighter);
        assertTrue(GameCanvas.gaugeArray[0] < GameCanvas.gaugeMax[0]);
        assertNull(g.fightMenu);
        // an enemy turn: calcDamage(1), the shake, the hit lands on the member
        GameCanvas.battleUnits[0].gaugeRate = 100;
        assertTrue(Play.waitFor(new Play.Check() {
            public boolean ok() {
                return GameCanvas.defendPhase;
            }
        }));
        // The bounds evaluate to 50 through 54.
        int hit = g.fighterDamage;
        assertTrue("defended hit " + hit, hit >= 100 - 50 && hit <= 101 - 38 - 9);
        // Defending lasts for one enemy hit only; after the hit the defender is cleared.
        assertEquals(-1, g.defendingFighter);
        assertTrue(Play.waitFor(new Play.Check() {
            public boolean ok() {
                return !GameCanvas.defendPhase && GameCanvas.memberHp[0] != 100;
            }
        }));
        // HP falls by exactly the reported damage.
        assertEquals(100 - hit, GameCanvas.memberHp[0]);
        // The enemy is stopped again so that menu() finds the member's turn.
        GameCanvas.battleUnits[0].gaugeRate = 0;
        menu();
        flee();
    }

    @Test
    public void c_itemsUsableInBattle() throws Exception {
        // With every count at 0 the item command only shows a message and the battle menu stays
        // open (state 19).
        for (int i = 0; i < g.itemCounts.length; i++) {
            g.itemCounts[i] = 0;
        }
        battle(false);
        command(3);
        assertEquals(19, GameCanvas.state);
        assertEquals("没有任何物品", message());
        // Two of item 22 are given, so the count can be seen to drop by one.
        g.itemCounts[22] = 2;
        Play.press(-5);
        // The first press opens the item list (state 23) with item 22 selected, and the next press
        // goes to state 22.
        assertEquals(23, GameCanvas.state);
        assertEquals(22, g.equipSlots[g.itemPanel.getSelectedIndex()]);
        Play.press(-5);
        assertEquals(22, GameCanvas.state);
        Play.press(-5);
        assertEquals(23, GameCanvas.state);
        // The third press uses the item on the member: HP rises by the item's stat 5 and one item
        // is used up.
        assertEquals(100 + g.itemStat(22, 5), GameCanvas.memberHp[0]);
        assertEquals(1, g.itemCounts[22]);
        // Key -7 backs out of the item list to the battle menu.
        Play.press(-7);
        assertEquals(19, GameCanvas.state);
        menu();
        flee();
    }

    @Test
    public void d_fleeFailsHalfTheTime() throws Exception {
        battle(false);
        // nextInt returning 1 makes the flee fail, and the failed attempt still uses up the turn.
        GameCanvas.random = new Random() {
            public int nextInt() {
                return 1;
            }
        };
        command(4);
        GameCanvas.random = new Random();
        assertEquals("撤退失败！", message());
        assertEquals(19, GameCanvas.state);
        assertEquals(-1, g.lastReadyFighter);
        assertTrue(GameCanvas.gaugeArray[0] < GameCanvas.gaugeMax[0]);
        menu();
        flee();
    }

    @Test
    public void e_skeletonBattleRunsItsWinScript() throws Exception {
        // An attack of 5000 lets Play.fightToTheEnd finish the battle against the guard.
        g.memberAttack[0] = 5000;
        BattleUnit guard = null;
        // Finds the actor whose script is "/m1.s"; if several match, the last one found is kept.
        for (int i = 0; i < g.actors.size(); i++) {
            BattleUnit u = (BattleUnit) g.actors.elementAt(i);
            if ("/m1.s".equals(u.script)) {
                guard = u;
            }
        }
        // Marks the guard as the touched actor, so the battle takes its enemies from it rather
        // than from the encounter table.
        g.currentEntity = guard.id;
        Play.script("/m1.s");
        // Presses -5 every 150 ms, at most 20 times, until the script starts the battle.
        for (int i = 0; i < 20 && GameCanvas.state != 19; i++) {
            Play.press(-5);
            Thread.sleep(150);
        }
        assertEquals(19, GameCanvas.state);
        assertEquals(2, GameCanvas.battleUnits.length);
        // The first enemy has the guard's sprite type.
        assertEquals(guard.typeIndex, GameCanvas.battleUnits[0].typeIndex);
        Play.fightToTheEnd();
        assertTrue(Play.waitFor(new Play.Check() {
            public boolean ok() {
                return GameCanvas.state == 11 && GameCanvas.battleUnits == null;
            }
        }));
        final BattleUnit beaten = guard;
        // indexOfName is private, so reflection is used to find the flag index of "win".
        Method f = GameCanvas.class.getDeclaredMethod("indexOfName", new Class[] {String.class});
        f.setAccessible(true);
        final int win = ((Integer) f.invoke(g, new Object[] {"win"})).intValue();
        assertTrue("win script", Play.waitFor(new Play.Check() {
            public boolean ok() {
                // The guard's entry is gone and the "win" flag is 1 only after the win script has
                // run.
                return g.findEntry(beaten.id) == null && g.flags[win] == 1;
            }
        }));
    }
}
