import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** # on the map: the tip, then the goods grid; each goods is bought by SMS in handleAction. */
public class ShopTest {

    static boolean until(final int state) throws InterruptedException {
        return Play.waitFor(new Play.Check() {
            public boolean ok() {
                return GameCanvas.state == state;
            }
        });
    }

    @Test
    public void goodsAreAddedOnlyWhenTheirSmsIsSent() throws Exception {
        GameCanvas g = Play.toMap();
        Play.press(35);
        assertTrue(until(89));
        assertEquals(4, g.popupKind);
        assertTrue(g.popupLines[0].startsWith("\u6309\uff03\u952e"));
        Play.press(-4);
        assertTrue(until(39));
        assertEquals(GameCanvas.itemCounts.length, g.armMenu.icons.length);
        assertTrue(g.armMenu.tooltips[0].startsWith("\u76ae\u76d4"));

        // refused by the stand-in: nothing added, the grid stays
        Play.press(-4);
        assertEquals(1, g.armMenu.getSelectedIndex());
        int before = GameCanvas.itemCounts[1];
        Play.press(-5);
        assertEquals(before, GameCanvas.itemCounts[1]);
        assertEquals(39, GameCanvas.state);

        // paid: the goods is added; its timed message then falls back to the map
        org.microemu.cldc.sms.Connection.paid = true;
        try {
            Play.press(-5);
        } finally {
            org.microemu.cldc.sms.Connection.paid = false;
        }
        assertEquals(before + 1, GameCanvas.itemCounts[1]);
        assertEquals(14, GameCanvas.state);
        assertEquals("\u5f97\u5230\uff1a" + GameCanvas.itemNames[1], GameCanvas.messageLines[0]);
        assertTrue(until(11));

        Play.press(35);
        Play.press(-5);
        assertTrue(until(39));
        Play.press(-7);
        assertEquals(11, GameCanvas.state);
        assertNull(g.armMenu);
    }
}
