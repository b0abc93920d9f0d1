/*
 * Drives the map's action bar through the emulator's key path in the shared game that Play starts.
 * Each test reaches the village map with Play.toMap, sets static GameCanvas tables such as item
 * counts or HP directly, then presses keys and checks GameCanvas.state, the equipment table, the
 * menus and RecordStore contents. choose opens the bar and moves to an entry, waitState polls for
 * a screen that appears after a delay, and message joins a box's lines. All tests run against one
 * game and its static fields, so what one leaves behind, such as a save in store S1, is there for
 * the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The map's action bar (人物 物品 技能 卷轴 系统) and what each entry opens. */
public class GameMenuTest {

    /** Opens the action bar and chooses entry n. */
    private static void choose(int n) throws Exception {
        // Key -6 must bring up the bar as state 16 before any stepping; the assert stops the test
        // here instead of letting later presses act on another screen.
        Play.press(-6);
        assertEquals(16, GameCanvas.state);
        // Each -4 press moves the bar one entry along, so n = 4 reaches the fifth entry, which the
        // system test opens.
        for (int i = 0; i < n; i++) {
            Play.press(-4);
        }
        Play.press(-5);
    }

    /**
     * Polls through Play.waitFor, which gives up after 20 s, and fails with the awaited state in
     * the message.
     */
    private static void waitState(final int s) throws Exception {
        assertTrue("state " + s, Play.waitFor(new Play.Check() {
            public boolean ok() {
                return GameCanvas.state == s;
            }
        }));
    }

    /**
     * A box splits its text over messageLines; joining them compares the whole sentence wherever
     * it was wrapped.
     */
    private static String message() {
        return Play.joined(GameCanvas.messageLines);
    }

    @Test
    public void characterScreenStepsASlotThroughOwnedItemsThatFit() throws Exception {
        // role is the hero's type index, which indexes the per-member tables equipTable,
        // memberAttack and memberHp.
        GameCanvas g = Play.toMap();
        int role = g.getPlayer(0).typeIndex;
        GameCanvas.itemCounts[6] = 1; // 清风剑, level 1, attack +8
        GameCanvas.itemCounts[7] = 1; // 乌龙剑, level 5: above the hero's level
        GameCanvas.itemCounts[9] = 1; // 重藤弓 fits another role only
        // Read before equipping so both the +8 and the later return to this value can be checked.
        int base = g.memberAttack[role];
        choose(0);
        assertEquals(20, GameCanvas.state);
        // Two -2 presses move the focus down to the third slot, whose item is kept in
        // equipTable[role][2].
        Play.press(-2);
        Play.press(-2);
        // Each -4 steps the slot to the next owned item; item 6 comes first and is equipped, so
        // attack rises by 8.
        Play.press(-4);
        assertEquals(6, GameCanvas.equipTable[role][2]);
        assertEquals(base + 8, g.memberAttack[role]);
        String[] info = g.infoBox.labels;
        assertEquals("装备使用成功", info[info.length - 1]);
        assertEquals(2, g.equipmentMenu.getSelectedIndex());
        // The next step shows item 7 in the slot, but its level is above the hero's, so the +8 of
        // item 6 is removed and nothing is added.
        Play.press(-4);
        assertEquals(7, GameCanvas.equipTable[role][2]);
        assertEquals(base, g.memberAttack[role]);
        info = g.infoBox.labels;
        assertEquals("装备使用失败", info[info.length - 1]);
        // Item 9 fits another role and is passed over, so the step reaches -1, the empty slot, and
        // no info box is shown.
        Play.press(-4);
        assertEquals(-1, GameCanvas.equipTable[role][2]);
        assertNull(g.infoBox);
        // -3 steps the other way, from empty back to item 7.
        Play.press(-3);
        assertEquals(7, GameCanvas.equipTable[role][2]);
        // -6 switches party member; partyIndex stays 0 and the screen stays in state 20.
        Play.press(-6);
        assertEquals(0, g.partyIndex);
        assertEquals(20, GameCanvas.state);
        // -7 backs out one level at a time: character screen to the bar (16), then the bar to the
        // map (11).
        Play.press(-7);
        assertEquals(16, GameCanvas.state);
        Play.press(-7);
        assertEquals(11, GameCanvas.state);
    }

    @Test
    public void itemsHealUpToTheMaximumAndAUsedUpItemLeaves() throws Exception {
        GameCanvas g = Play.toMap();
        // With every count at 0 the items entry shows 没有任何物品 instead of a list.
        for (int i = 0; i < GameCanvas.itemCounts.length; i++) {
            GameCanvas.itemCounts[i] = 0;
        }
        choose(1);
        assertEquals("没有任何物品", message());
        // No key is pressed here: the box goes back to the bar by itself, so the state is polled.
        waitState(16);
        int role = g.getPlayer(0).typeIndex;
        // The counts are set while the bar is open; the list is built when the entry is chosen
        // again with -5, so the potion is in slot 0.
        GameCanvas.itemCounts[22] = 2; // 小红瓶 +60
        // 10 HP plus 60 gives 70, under the maximum, so the first use can be checked exactly.
        GameCanvas.memberHp[role] = 10;
        Play.press(-5);
        assertEquals(23, GameCanvas.state);
        assertEquals(22, GameCanvas.equipSlots[0]);
        // Choosing the potion goes to state 22; confirming there uses it and returns to the list
        // (23).
        Play.press(-5);
        assertEquals(22, GameCanvas.state);
        Play.press(-5);
        assertEquals(23, GameCanvas.state);
        assertEquals(70, GameCanvas.memberHp[role]);
        assertEquals(1, GameCanvas.itemCounts[22]);
        // Second use: 70 + 60 is expected to reach the cap, so HP ends at memberMaxHp; the count
        // drops to 0, which empties slot 0 to -1 and clears its icon.
        Play.press(-5);
        Play.press(-5);
        assertEquals(GameCanvas.memberMaxHp[role], GameCanvas.memberHp[role]);
        assertEquals(0, GameCanvas.itemCounts[22]);
        assertEquals(-1, GameCanvas.equipSlots[0]);
        assertNull(g.itemPanel.icons[0]);
        // -7 leaves the list for the bar, and a second -7 leaves the bar.
        Play.press(-7);
        assertEquals(16, GameCanvas.state);
        Play.press(-7);
    }

    @Test
    public void skillsListShowsDescriptionsAndScrollShowsTheStoryNotice() throws Exception {
        GameCanvas g = Play.toMap();
        int role = g.getPlayer(0).typeIndex;
        // -1 in lastSkillSlot means no learned skill, so the list has nothing to describe.
        g.lastSkillSlot[role] = -1;
        choose(2);
        assertEquals(37, GameCanvas.state);
        Play.press(-5); // nothing learned: nothing to describe
        assertEquals(37, GameCanvas.state);
        Play.press(-7);
        assertEquals(16, GameCanvas.state);
        // Skill 5 in slot 0 with lastSkillSlot 0 makes one learned skill; the list is rebuilt when
        // the bar entry is chosen again.
        g.learnedSkills[role][0] = 5;
        g.lastSkillSlot[role] = 0;
        Play.press(-5);
        assertEquals(37, GameCanvas.state);
        assertEquals(GameCanvas.skillNames[5], g.skillMenu.labels[0]);
        // Confirming a learned skill shows its description in a message box, state 14.
        Play.press(-5);
        assertEquals(14, GameCanvas.state);
        assertEquals(GameCanvas.skillDescriptions[5], message());
        Play.press(-5);
        waitState(37);
        // -6 switches member as on the character screen; partyIndex stays 0.
        Play.press(-6);
        assertEquals(0, g.partyIndex);
        // Back to the bar, one entry along to 卷轴, and open it: it shows the story notice in a
        // message box.
        Play.press(-7);
        Play.press(-4);
        Play.press(-5);
        assertEquals(14, GameCanvas.state);
        assertEquals("村长一早就派人来找凯文：先去村长那里问问情况。", message());
        Play.press(-5);
        waitState(16);
        Play.press(-7);
    }

    @Test
    public void systemMenuSavesLoadsTogglesSettingsAndLeaves() throws Exception {
        GameCanvas g = Play.toMap();
        choose(4);
        assertEquals(18, GameCanvas.state);
        // With no save yet, the second entry reads 没有记录 instead of 继续上次.
        assertEquals("没有记录", g.systemMenu.labels[1]);
        // The first entry saves, as one record in store S1, and then goes back to the map.
        Play.press(-5);
        assertEquals("游戏已保存", message());
        RecordStore rs = RecordStore.openRecordStore("S1", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        waitState(11);
        // while the store is open elsewhere it cannot be replaced: the old save stays and the box says so
        rs = RecordStore.openRecordStore("S1", false);
        choose(4);
        Play.press(-5);
        assertEquals("保存失败", message());
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        waitState(11);
        // Gold is raised after saving, so loading must bring back the saved amount.
        int gold = g.gold;
        choose(4);
        assertEquals("继续上次", g.systemMenu.labels[1]);
        g.gold = gold + 500;
        // -2 moves to the second entry, now 继续上次; confirming it loads the save and returns to the
        // map.
        Play.press(-2);
        Play.press(-5);
        waitState(11);
        assertEquals(gold, g.gold);

        // Two -2 presses reach the third entry, the settings menu (75).
        choose(4);
        Play.press(-2);
        Play.press(-2);
        Play.press(-5);
        assertEquals(75, GameCanvas.state);
        // Each -5 toggles the selected setting: sound goes to 0 and its label to 音效：关.
        Play.press(-5);
        assertEquals(0, GameCanvas.settingValues[0]);
        assertEquals("音效：关", g.settingsMenu.labels[0]);
        Play.press(-2);
        Play.press(-5);
        assertEquals("振动：关", g.settingsMenu.labels[1]);
        // Both settings are written together as record 1 of store ST, one byte each, sound first.
        rs = RecordStore.openRecordStore("ST", false);
        byte[] kept = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(0, kept[0]);
        assertEquals(0, kept[1]);
        // Toggling vibration on again, then -1 back to sound and toggling it, puts both labels
        // back to 开.
        Play.press(-5);
        Play.press(-1);
        Play.press(-5);
        assertEquals("音效：开", g.settingsMenu.labels[0]);
        assertEquals("振动：开", g.settingsMenu.labels[1]);
        Play.press(-7);
        assertEquals(18, GameCanvas.state);
        // From the third entry, one more -2 reaches the fourth, which leads to the title menu.
        Play.press(-2);
        Play.press(-5);
        waitState(GameCanvas.STATE_MAIN_MENU);
    }
}
