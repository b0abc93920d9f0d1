/*
 * Plays the village and forest maps of /w.pak in method-name order from one new game, each test
 * starting where the previous one left the hero. newGame installs a Game subclass that counts
 * resume calls, then starts 新的历程. waitMap polls until the hero is free on the map, pressing a key
 * through dialogs and messages and noting any pan in panned. hold keeps a key down for a time,
 * actor finds an actor by name, and bumpLeft places the hero with a '0' command and walks him
 * until a dialog opens. Some tests run script commands and conditions straight through runCommand
 * and evaluateCondition.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The world jobs on the maps of /w.pak, played in order from 新的历程. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    /**
     * Shared by the ordered tests: the game, how often Game.resume ran, and whether a pan state
     * (15) has been seen.
     */
    static GameCanvas g;
    static int resumed;
    static boolean panned;

    /**
     * The counting Game is installed before the new game starts, so the first map load counts as
     * one resume.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        g = Play.game();
        GameCanvas.game = new Game() {
            public void resume() {
                resumed++;
                super.resume();
            }
        };
        Play.press(-5);
        waitMap(-5);
        // The new game loads scene /w.pak, whose archive holds map /a.m.
        assertEquals("/w.pak", g.loadedScene);
        assertTrue(GameCanvas.archive.indexOf("/a.m") >= 0);
        assertEquals(1, resumed);
    }

    /** Waits until the map is idle, closing dialogs and messages with the given key. */
    static void waitMap(final int key) throws Exception {
        // The check runs every 20 ms, so each poll presses the key while a dialog (12) or message
        // (14) is up; scriptedMove must also be false, so moves driven by a script have finished.
        assertTrue(Play.waitFor(new Play.Check() {
            public boolean ok() {
                if (GameCanvas.state == 15) {
                    panned = true;
                }
                if (GameCanvas.state == 12 || GameCanvas.state == 14) {
                    // Check.ok cannot throw a checked exception, so the interruption is dropped
                    // here.
                    try {
                        Play.press(key);
                    } catch (InterruptedException e) {
                    }
                }
                return GameCanvas.state == 11 && GameCanvas.mode == 5 && !g.scriptedMove;
            }
        }));
    }

    /**
     * Unlike Play.press, the key stays down for ms milliseconds, so the hero keeps walking.
     */
    static void hold(int key, int ms) throws Exception {
        Play.keys().keyPressed(key);
        Thread.sleep(ms);
        Play.keys().keyReleased(key);
        Thread.sleep(GameCanvas.frameMillis * 2);
    }

    /**
     * Linear search of GameCanvas.actors: the first actor with that name, or null when none has
     * it.
     */
    static BattleUnit actor(String name) {
        for (int i = 0; i < GameCanvas.actors.size(); i++) {
            BattleUnit u = (BattleUnit) GameCanvas.actors.elementAt(i);
            if (name.equals(u.name)) {
                return u;
            }
        }
        return null;
    }

    /** Puts the hero on a cell and walks him left (u_l, d_l by turns) into an actor, whose dialog opens. */
    static void bumpLeft(String cell) throws Exception {
        // A command starting with '0' puts the hero on the given cell, such as "07,3" for cell
        // 7,3.
        g.runCommand("0" + cell);
        // Up to 20 holds of 300 ms, alternating -3 and -2; the loop stops once the map is no
        // longer idle.
        for (int i = 0; i < 20 && GameCanvas.state == 11 && GameCanvas.mode == 5; i++) {
            hold(i % 2 == 0 ? -3 : -2, 300);
        }
        assertTrue(Play.waitFor(new Play.Check() {
            public boolean ok() {
                return GameCanvas.state == 12;
            }
        }));
    }

    static String lines() {
        return Play.joined(GameCanvas.speechLines);
    }

    @Test
    public void a_walkingScrollsStopsAndIsBlocked() throws Exception {
        BattleUnit p = GameCanvas.player;
        // Places the hero on cell 3,6 before walking.
        g.runCommand("03,6");
        int x = p.x, y = p.y, ox = GameCanvas.offsetX, tick = p.tick;
        // Holding -1 for 800 ms must turn the hero to facing 6, make x grow and y shrink, advance
        // his animation tick and scroll the map, seen as offsetX falling.
        hold(-1, 800);
        assertEquals(6, p.facing);
        assertTrue(p.x > x && p.y < y);
        assertTrue(p.tick > tick);
        assertTrue(GameCanvas.offsetX < ox);
        x = p.x;
        // After release the hero stays where he is.
        Thread.sleep(500);
        assertEquals(x, p.x);
        // From cell 1,9 a long -2 hold walks him as far as he goes; key 55 then only turns him to
        // facing 7 without moving him.
        g.runCommand("01,9");
        hold(-2, 1500);
        x = p.x;
        y = p.y;
        hold(55, 500);
        assertEquals(7, p.facing);
        assertEquals(x, p.x);
        assertEquals(y, p.y);
    }

    @Test
    public void b_talkingRunsTheScriptPansAndBranches() throws Exception {
        // Taken before the dialog so its facing can be compared afterwards.
        BattleUnit elder = actor("村长");
        bumpLeft("7,3");
        assertEquals(12, GameCanvas.state);
        assertEquals("村长", g.speakerName);
        // Cycling four keys gives different answers at the dialog's choices until the map is idle;
        // a pan (state 15) must happen on the way.
        int[] keys = {-5, 53, -2, 56};
        for (int i = 0; i < 400 && (GameCanvas.state != 11 || GameCanvas.mode != 5); i++) {
            if (GameCanvas.state == 15) {
                panned = true;
            }
            if (GameCanvas.state == 12) {
                Play.press(keys[i % 4]);
            } else {
                Thread.sleep(50);
            }
        }
        // The answers given leave the variable good at 1.
        assertTrue(panned);
        assertEquals(1, g.valueOfName("good"));
        // Talking again with good set gives the elder's later line, and he ends with the same
        // facing as the hero.
        Play.press(-5);
        assertTrue(Play.waitFor(new Play.Check() {
            public boolean ok() {
                return GameCanvas.state == 12;
            }
        }));
        assertEquals(GameCanvas.player.facing, elder.facing);
        assertTrue(lines().indexOf("小心骷髅兵") >= 0);
        // Key 56 closes this dialog back to the map.
        Play.press(56);
        Thread.sleep(500);
        assertEquals(11, GameCanvas.state);
        assertEquals(5, GameCanvas.mode);
    }

    @Test
    public void c_linaJoinsFollowsAndLeaves() throws Exception {
        BattleUnit lina = actor("莉娜");
        // Bumping 莉娜 runs a script that adds her: R1 becomes 2 and she is party entry 1.
        bumpLeft("11,8");
        waitMap(-5);
        assertEquals(2, g.valueOfName("R1"));
        assertTrue(lina.partyMember);
        assertEquals(lina, GameCanvas.party.elementAt(1));
        // After walking she stands at the hero's position from entry 4 of positionHistory, at most
        // four steps of his speed away in x.
        hold(-1, 1200);
        BattleUnit p = GameCanvas.player;
        assertEquals(g.positionHistory[4][0], lina.x);
        assertTrue(Math.abs(p.x - lina.x) <= 4 * p.speed);
        // Command 'd1,false' removes her: R1 goes to 0 and the party back to one member; 'd1,true'
        // adds her again.
        g.runCommand("d1,false");
        assertEquals(0, g.valueOfName("R1"));
        assertEquals(1, GameCanvas.party.size());
        assertFalse(lina.partyMember);
        assertTrue(actor("村长").partyMember == false);
        g.runCommand("d1,true");
        assertEquals(2, g.valueOfName("R1"));
        assertEquals(2, GameCanvas.party.size());
    }

    @Test
    public void d_villagerGivesItemsAndASkillThenStepsAside() throws Exception {
        BattleUnit v = actor("村民");
        // Counted before the gifts so the check holds whatever earlier tests left.
        int potions = GameCanvas.itemCounts[22], swords = GameCanvas.itemCounts[6];
        int skills = g.lastSkillSlot[0];
        bumpLeft("13,3");
        g.runCommand("013,6"); // out of the villager's path, wherever the bump left the hero
        StringBuffer shown = new StringBuffer();
        // Answers dialogs and records the first line of each message shown, until the map is idle
        // and no scripted move runs.
        for (int i = 0; i < 200 && (GameCanvas.state != 11 || GameCanvas.mode != 5 || g.scriptedMove); i++) {
            if (GameCanvas.state == 12) {
                Play.press(-5);
            }
            if (GameCanvas.state == 14 && GameCanvas.messageLines != null) {
                shown.append(GameCanvas.messageLines[0]);
            }
            Thread.sleep(40);
        }
        assertEquals(potions + 1, GameCanvas.itemCounts[22]);
        assertEquals(swords + 1, GameCanvas.itemCounts[6]);
        // The skill goes into the next slot, and that slot holds skill 5.
        assertEquals(skills + 1, g.lastSkillSlot[0]);
        assertEquals(5, g.learnedSkills[0][g.lastSkillSlot[0]]);
        assertTrue(shown.toString().indexOf("得到：" + GameCanvas.itemNames[22]) >= 0);
        assertTrue(shown.toString().indexOf("掌握：" + GameCanvas.skillNames[5]) >= 0);
        assertEquals(1, g.valueOfName("give"));
        // The villager ends on cell 12,3 in pixels: 12 * 16 = 192 in x and 3 * 16 + 8 = 56 in y.
        assertEquals(12 * 16, v.x);
        assertEquals(3 * 16 + 8, v.y);
        // A command starting with '8' sets a variable; with win at 1 the villager gives his thanks
        // line, and win is reset after.
        g.runCommand("8win=1");
        bumpLeft("13,3");
        assertEquals("谢谢你赶走了魔物！", lines());
        waitMap(-5);
        g.runCommand("8win=0");
    }

    @Test
    public void e_scriptRules() throws Exception {
        // give is 1 from the villager, so ss = 1 + 2 = 3, then 3 * 4 = 12, and gs copies it.
        g.runCommand("8ss=give+2");
        assertEquals(3, g.valueOfName("ss"));
        g.runCommand("8ss=ss*4");
        assertEquals(12, g.valueOfName("ss"));
        g.runCommand("8gs=ss");
        assertEquals(12, g.valueOfName("gs"));
        // With ss at 12, ']' and '[' hold while '>' does not; give!1 is false with give at 1, and
        // gs<12 is false with gs at 12.
        assertTrue(g.evaluateCondition("give=1 && ss]12"));
        assertFalse(g.evaluateCondition("give=1 && ss>12"));
        assertTrue(g.evaluateCondition("give=0 || ss[12"));
        assertFalse(g.evaluateCondition("give!1 || gs<12"));
        // Field 2 of "x1,gs,7" is the name gs, read as its value 12; field 3 is 7, and
        // getStringArg trims the spaces around a field.
        assertEquals(12, g.getIntArg("x1,gs,7", 2));
        assertEquals(7, g.getIntArg("x1,gs,7", 3));
        assertEquals("7", g.getStringArg("x1, gs ,7", 3));
        assertEquals(7, g.getIntArg("x1, 7", 2));
        // Modulo by zero does not throw; ss becomes 0.
        g.runCommand("8ss=5%0");
        assertEquals(0, g.valueOfName("ss"));
        // A field past the end reads as false.
        assertFalse(g.getBoolArg("x1,gs", 3));
        g.runCommand("8ss=1");
        g.runCommand("8gs=0");
    }

    @Test
    public void f_exitsBothWaysChangeTheMapAndMusic() throws Exception {
        // Each map change calls Game.resume once, counted by the hook from newGame.
        int r = resumed;
        DataFile village = g.mapMusic;
        g.runCommand("013,6");
        // From cell 13,6, holding -4 leaves the village; the forest has the skeleton, new music
        // and encounters turned on.
        hold(-4, 400);
        waitMap(-5);
        assertTrue(actor("骷髅兵") != null);
        assertNotSame(village, g.mapMusic);
        assertEquals(r + 1, resumed);
        assertTrue(g.encountersOn);
        g.runCommand("ffalse,5,1");
        DataFile forest = g.mapMusic;
        // Holding -3 returns to the village: the elder is back, the music changed again, the hero
        // stands at x 13 * 16 = 208 and step1 reads 0.
        hold(-3, 500);
        waitMap(-5);
        assertTrue(actor("村长") != null);
        assertNotSame(forest, g.mapMusic);
        assertEquals(13 * 16, GameCanvas.player.x);
        assertEquals(0, g.valueOfName("step1"));
        assertEquals(r + 2, resumed);
    }

    @Test
    public void g_hashKeyShowsTheTipThenTheShop() throws Exception {
        // Key 35 on the map opens the tip box (89); -5 goes on to the shop grid (39) and -7
        // returns to the map.
        Play.press(35);
        assertEquals(89, GameCanvas.state);
        Play.press(-5);
        assertEquals(39, GameCanvas.state);
        Play.press(-7);
        assertEquals(11, GameCanvas.state);
    }

    @Test
    public void h_theSkeletonStartsABattle() throws Exception {
        // Back to the forest, and the same command as in f_, before bumping the skeleton on cell
        // 12,5.
        g.runCommand("013,6");
        hold(-4, 400);
        waitMap(-5);
        g.runCommand("ffalse,5,1");
        bumpLeft("12,5");
        assertEquals("骷髅兵", g.speakerName);
        // Closing its dialog starts a battle (19) with two units: unit 0 of type 9 and unit 1 of
        // the map's first enemy type.
        Play.press(-5);
        assertTrue(Play.waitFor(new Play.Check() {
            public boolean ok() {
                return GameCanvas.state == 19;
            }
        }));
        assertEquals(2, GameCanvas.battleUnits.length);
        assertEquals(9, GameCanvas.battleUnits[0].typeIndex);
        assertEquals(g.enemyTypes[0], GameCanvas.battleUnits[1].typeIndex);
    }
}
