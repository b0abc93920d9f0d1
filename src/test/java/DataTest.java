/*
 * One test loads every named resource from the loader the game uses for it, and then replays the
 * scripts. First come the fixed lists from both packs, the root music and text files, the four
 * name tables and the sprite sheet of every sprite row. Then a new game starts, and scripts are
 * taken from a queue that grows as script lines name further scripts and map exits. Each line's
 * resource arguments go through check(), which decides by extension what "loads" means, and
 * split() cuts the text into lines and arguments.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * Every resource the code names, loaded where the code loads it, and every script line of the
 * data run through GameCanvas.runCommand, the scripts taken in the order the data names them.
 */
public class DataTest {
    // loadResources, initTitleScreen, the 'u' command and the map blink load these from /ma.pak
    static final String[] MA = {"/mo.i", "/g.arm", "/g.ars", "/g1.arm", "/g1.ars", "/g.spr", "/g.sps",
        "/g.ski", "/g.sks", "/ma.i", "/ad.i", "/ball.i", "/key.i", "/x.i"};
    // the image loader, /co.pak
    static final String[] CO = {"/al.i", "/r.i", "/ad.i", "/la.i", "/i.i", "/ib.i", "/arm.i", "/role.i",
        "/mo.i", "/st.i", "/p.i", "/num.i", "/hp.i", "/fight.i", "/r0.i", "/r1.i", "/r2.i", "/q.i", "/h.i",
        "/b.i", "/mg00.i", "/mg01.i", "/mg02.i", "/mg3.i", "/mg4.i", "/mgh2.i", "/mg6.i", "/mg7.i",
        "/mg71.i", "/mg8.i", "/mg9.i", "/mg11.i", "/mg12.i", "/var.s", "/start.s", "/end.s"};

    @Test
    public void everyNamedResourceLoadsAndEveryScriptLineRuns() throws Exception {
        GameCanvas g = Play.game();
        // As when the canvas is hidden: run() stops ticking, so only this thread runs scripts.
        g.visible = false;
        for (int i = 0; i < MA.length; i++) {
            // A new loader over "/ma.pak", which reads its entries from "/ma/".
            check(new ResourceLoader("/ma.pak"), MA[i]);
        }
        for (int i = 0; i < CO.length; i++) {
            check(GameCanvas.imageLoader, CO[i]);
        }
        String[] root = {"/bg.o", "/ft.o", "/sms.txt"};
        for (int i = 0; i < root.length; i++) {
            // Only the first two files, the .o tracks, must start with "MThd"; /sms.txt only needs
            // four bytes.
            InputStream in = GameCanvas.class.getResourceAsStream(root[i]);
            assertNotNull(root[i], in);
            byte[] b = new byte[4];
            assertEquals(root[i], 4, in.read(b));
            in.close();
            assertTrue(root[i] + " is no MIDI", i > 1 || new String(b).equals("MThd"));
        }
        String sms = g.readResourceHeader("/sms.txt");
        // The header read from /sms.txt must be exactly four characters with no NUL.
        assertTrue("/sms.txt [" + sms + "]", sms.length() == 4 && sms.indexOf('\0') < 0);
        String[][] names = {GameCanvas.itemNames, GameCanvas.armNames, GameCanvas.spriteNames,
            GameCanvas.skillNames};
        for (int i = 0; i < names.length; i++) {
            for (int j = 0; j < names[i].length; j++) {
                // Every entry of the item, arm, sprite and skill name tables must be present.
                assertNotNull("name " + j + " of table " + i, names[i][j]);
            }
        }
        // the sprite sheet of every sprite row, as BattleUnit loads and cuts it
        for (int t = 0; t < GameCanvas.spriteNames.length; t++) {
            String n = "/s" + t + ".i";
            // The same choice BattleUnit makes: the image loader if it has the sheet, the archive
            // otherwise.
            ResourceLoader l = GameCanvas.imageLoader.indexOf(n) >= 0 ? GameCanvas.imageLoader : GameCanvas.archive;
            Image img = l.loadImage(n);
            assertNotNull(n, img);
            int w = GameCanvas.spriteStat(t, BattleUnit.COL_WIDTH);
            int h = GameCanvas.spriteStat(t, BattleUnit.COL_HEIGHT);
            // The same defaults of 16 and 24 that BattleUnit uses when a stat is 0 or less; a
            // sheet must hold at least one frame.
            assertTrue(n + " smaller than a frame", img.getWidth() >= (w > 0 ? w : 16) && img.getHeight() >= (h > 0 ? h : 24));
        }

        g.resetGame(false); // a new game: runs /var.s through tick, loads /start.s
        Vector queue = new Vector();
        queue.addElement("/var.s");
        queue.addElement("/start.s");
        for (int q = 0; q < queue.size(); q++) {
            String script = (String) queue.elementAt(q);
            // Scripts are looked up in the archive first, the reverse of the order used for sprite
            // sheets.
            ResourceLoader l = GameCanvas.archive.indexOf(script) >= 0 ? GameCanvas.archive : GameCanvas.imageLoader;
            String text = l.loadString(script);
            assertNotNull(script, text);
            // Once every CRLF is removed, no bare LF may remain.
            assertTrue(script + " needs CRLF line ends", text.replace("\r\n", "").indexOf('\n') < 0);
            // The added "\r" closes the last line, because split drops any text after the last
            // separator. For example, "a\r\nb" becomes "a" and "\nb", and trim then gives "b".
            String[] lines = split(text + "\r", '\r');
            int next = q + 1; // the scripts of the actors a script places run next, on its map
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.length() == 0) {
                    continue;
                }
                char c = line.charAt(0);
                // 'M' lines and labels ending in ':' take no arguments. Other lines split the text
                // after the command character at commas, with a trailing comma so the last
                // argument is kept: "Xa,b" gives "a" and "b".
                String[] args = c == 'M' || line.endsWith(":") ? new String[0] : split(line.substring(1) + ",", ',');
                for (int k = 0; k < args.length; k++) {
                    String n = args[k].trim();
                    // An argument counts as a resource name when it starts with "/" and has a dot
                    // after the first character; /face.i is left out.
                    if (n.startsWith("/") && n.indexOf('.') > 0 && !n.equals("/face.i")) {
                        // 'T' lines and the first argument of a '3' line must come from the
                        // archive, while any other name uses the archive only if it holds the
                        // name.
                        boolean archiveOnly = c == 'T' || c == '3' && k == 0;
                        if (GameCanvas.archive.indexOf(n) >= 0 || archiveOnly) {
                            check(GameCanvas.archive, n);
                        } else {
                            check(GameCanvas.imageLoader, n);
                        }
                        // Each script is queued once. Those named by '<' or 'g' go right after the
                        // current script, and next moves on so that several keep their order;
                        // others go to the end.
                        if (n.endsWith(".s") && !queue.contains(n)) {
                            if (c == '<' || c == 'g') {
                                queue.insertElementAt(n, next++);
                            } else {
                                queue.addElement(n);
                            }
                        }
                    }
                }
                try {
                    g.runCommand(line);
                } catch (RuntimeException e) {
                    // The failure names the script, the 1-based line number and the line's text.
                    throw new AssertionError(script + " line " + (i + 1) + " [" + line + "]: " + e, e);
                }
                // the map's exits name the scripts that run when the player steps on them
                if (c == '3') {
                    // After a '3' line runs, eventNames holds the map's exits, and each one must
                    // exist in one of the two loaders.
                    for (int k = 0; k < g.eventNames.length; k++) {
                        String n = "/" + g.eventNames[k];
                        assertTrue(line + " exit " + n, GameCanvas.archive.indexOf(n) >= 0 || GameCanvas.imageLoader.indexOf(n) >= 0);
                        if (!queue.contains(n)) {
                            queue.addElement(n);
                        }
                    }
                }
            }
            // /end.s is added once, after the last queued script, so it runs at the very end.
            if (q == queue.size() - 1 && !queue.contains("/end.s")) {
                queue.addElement("/end.s");
            }
        }
        // More than five scripts reached shows that the queue followed the references.
        assertTrue("scripts reached: " + queue, queue.size() > 5);
    }

    // Loads a name as the code reads it: images decode, scripts are text, music is MIDI.
    private static void check(ResourceLoader l, String n) {
        byte[] b = l.loadBytes(n);
        assertNotNull(n + " missing", b);
        if (n.endsWith(".i")) {
            assertNotNull(n + " is no image", l.loadImage(n));
        } else if (n.endsWith(".o")) {
            // A .o file must start with the MIDI header "MThd".
            assertEquals(n + " is no MIDI", "MThd", new String(b, 0, 4));
        } else {
            // Any other entry, such as a script or a table, only has to be non-empty.
            assertTrue(n + " is empty", b.length > 0);
        }
    }

    private static String[] split(String s, char sep) {
        Vector v = new Vector();
        int start = 0;
        // Empty pieces between adjacent separators are kept, and text after the last separator is
        // dropped.
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == sep) {
                v.addElement(s.substring(start, i));
                start = i + 1;
            }
        }
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }
}
