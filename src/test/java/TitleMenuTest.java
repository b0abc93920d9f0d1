import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    /**
     * Returns false after Play.waitFor's 20 s instead of failing, so callers wrap it in
     * assertTrue.
     */
    static boolean inState(final int s) throws InterruptedException {
        return Play.waitFor(new Play.Check() {
            public boolean ok() {
                return GameCanvas.state == s;
            }
        });
    }

    /**
     * -7 from the map opens the system menu (18); three -2 presses reach its fourth entry, which
     * goes to the title.
     */
    static void backToTitle() throws InterruptedException {
        Play.press(-7);
        assertTrue(inState(18));
        for (int i = 0; i < 3; i++) {
            Play.press(-2);
        }
        Play.press(-5);
        assertTrue(inState(GameCanvas.STATE_MAIN_MENU));
    }

    /**
     * Opening with create set to true lets a missing store count as 0 records instead of throwing.
     */
    static int saves() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("S1", true);
        int n = rs.getNumRecords();
        rs.closeRecordStore();
        return n;
    }

    @Test
    public void a_continueWithoutSaveStaysAndHelpTextsWrapScrollAndGoBack() throws Exception {
        GameCanvas g = Play.game();
        // With no save, choosing the second title entry keeps the title and hasRecord stays false.
        assertEquals(0, saves());
        Play.press(-2);
        Play.press(-5);
        // The pause gives any change of state time to happen before the check.
        Thread.sleep(500);
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.state);
        assertFalse(g.hasRecord);

        // Each pass moves one entry further, so t = 0, 1, 2 opens HELP_TEXTS[0], [1], [2] from the
        // third, fourth and fifth entries.
        for (int t = 0; t < 3; t++) {
            Play.press(-2);
            Play.press(-5);
            assertTrue(inState(GameCanvas.STATE_HELP_TEXT));
            String[] lines = g.helpMenu.labels;
            StringBuffer all = new StringBuffer();
            for (int i = 0; i < lines.length; i++) {
                // Each wrapped line must be narrower than the screen width less 10 pixels.
                assertTrue(lines[i], GameCanvas.measureText(lines[i], GameCanvas.font) < GameCanvas.screenWidth - 10);
                all.append(lines[i]);
            }
            String text = GameCanvas.HELP_TEXTS[t];
            StringBuffer expected = new StringBuffer();
            // Wrapping is expected to keep every character and drop only the newlines, so the
            // joined lines must equal the text without '\n'.
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) != '\n') {
                    expected.append(text.charAt(i));
                }
            }
            assertEquals(expected.toString(), all.toString());
            // Only the first text is checked for scrolling: scrollRow rises above 0 with no key
            // pressed.
            if (t == 0) {
                final GridMenu help = g.helpMenu;
                assertTrue("the long text scrolls", Play.waitFor(new Play.Check() {
                    public boolean ok() {
                        return help.scrollRow > 0;
                    }
                }));
            }
            // -7 returns at once to the title and drops the help menu.
            Play.press(-7);
            assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.state);
            assertNull(g.helpMenu);
            // animTick must keep advancing after the help screen closes.
            int tick = g.animTick;
            Thread.sleep(400);
            assertTrue("the game thread still runs", g.animTick > tick);
        }
    }

    @Test
    public void b_newGameTellsTheStoryThenHandsOverTheVillage() throws Exception {
        GameCanvas g = Play.game();
        // -1 presses step the selection back until index 0, 新的历程.
        while (g.mainMenu.getSelectedIndex() != 0) {
            Play.press(-1);
        }
        Play.press(-5);
        Play.untilMap();
        // The opening story ends on map /a.s.
        assertEquals("/a.s", g.currentMapFile);
        int x = GameCanvas.player.x;
        int y = GameCanvas.player.y;
        // Two -4 presses must move the hero, so the map takes keys.
        Play.press(-4);
        Play.press(-4);
        assertTrue(GameCanvas.player.x != x || GameCanvas.player.y != y);
    }

    @Test
    public void c_continueRestoresTheSave() throws Exception {
        final GameCanvas g = Play.game();
        // Values in many tables are set just before saving, so seeing them after continuing shows
        // they went through the save.
        g.gold = 4321;
        GameCanvas.itemCounts[30] = 7;
        GameCanvas.flags[59] = 9;
        GameCanvas.equipTable[1][2] = 4;
        g.learnedSkills[2][4] = 3;
        g.lastSkillSlot[1] = 2;
        g.memberExp[2] = 55;
        g.memberLevel[1] = 5;
        g.memberDefence[2] = 66;
        Play.press(-7);
        assertTrue(inState(18));
        // The system menu's first entry writes one record to S1.
        Play.press(-5);
        assertEquals(1, saves());
        Thread.sleep(1000);
        assertTrue(inState(11));
        final int x = GameCanvas.player.x;
        final int y = GameCanvas.player.y;
        int facing = GameCanvas.player.facing;
        String map = g.currentMapFile;
        String name = g.heroName;
        // A copy of the counts, to compare with after loading.
        int[] items = (int[]) GameCanvas.itemCounts.clone();
        // A -3 press before leaving can change the hero's place or facing, which loading must
        // undo.
        Play.press(-3);
        backToTitle();
        // With a record present, the second title entry loads the save.
        Play.press(-2);
        Play.press(-5);
        // Waits for the hero under control on the saved coordinates.
        assertTrue(Play.waitFor(new Play.Check() {
            public boolean ok() {
                return GameCanvas.state == 11 && GameCanvas.mode == 5 && GameCanvas.player.x == x
                        && GameCanvas.player.y == y;
            }
        }));
        assertEquals(map, g.currentMapFile);
        assertEquals(facing, GameCanvas.player.facing);
        assertEquals(name, g.heroName);
        assertEquals(4321, g.gold);
        assertArrayEquals(items, GameCanvas.itemCounts);
        assertEquals(9, GameCanvas.flags[59]);
        assertEquals(4, GameCanvas.equipTable[1][2]);
        assertEquals(3, g.learnedSkills[2][4]);
        assertEquals(2, g.lastSkillSlot[1]);
        assertEquals(55, g.memberExp[2]);
        assertEquals(5, g.memberLevel[1]);
        assertEquals(66, g.memberDefence[2]);
    }

    @Test
    public void d_exitEndsTheMidlet() throws Exception {
        Play.game();
        // Any screen other than the title is left through the system menu first.
        if (GameCanvas.state != GameCanvas.STATE_MAIN_MENU) {
            backToTitle();
        }
        AppMain midlet = AppMain.instance;
        // Five -2 presses reach the sixth title entry.
        for (int i = 0; i < 5; i++) {
            Play.press(-2);
        }
        // The entry ends the MIDlet: AppMain.instance becomes null and the emulator's current
        // MIDlet is no longer the old one.
        Play.keys().keyPressed(-5);
        assertTrue(Play.waitFor(new Play.Check() {
            public boolean ok() {
                return AppMain.instance == null;
            }
        }));
        assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
