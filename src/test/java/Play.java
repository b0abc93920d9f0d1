import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts AppMain once per test run as MicroEmulator starts it (headless, RMS in memory) and
 * sends keys to its GameCanvas the way the emulator does.
 */
public class Play {
    private static boolean started;

    public static GameCanvas game() throws InterruptedException {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AppMain"});
            waitFor(new Check() {
                public boolean ok() {
                    return GameCanvas.state == GameCanvas.STATE_MAIN_MENU;
                }
            });
        }
        return AppMain.mainScreen;
    }

    /** The emulator's own key path: keys reach GameCanvas on its event thread, between paints. */
    public static DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static void press(int key) throws InterruptedException {
        keys().keyPressed(key);
        Thread.sleep(GameCanvas.frameMillis * 2);
        keys().keyReleased(key);
        Thread.sleep(GameCanvas.frameMillis * 2);
    }

    /** Fire through dialogs and messages until the hero has walked freely on a map for 600 ms. */
    public static GameCanvas untilMap() throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            if (GameCanvas.state == 11 && GameCanvas.mode == 5) {
                Thread.sleep(600);
                if (GameCanvas.state == 11 && GameCanvas.mode == 5) {
                    return AppMain.mainScreen;
                }
            }
            press(-5);
        }
        throw new AssertionError("the hero never came under control");
    }

    /** 新的历程 from the title, then the opening story up to the village under the player's control. */
    public static GameCanvas toMap() throws InterruptedException {
        game();
        if (GameCanvas.state == GameCanvas.STATE_MAIN_MENU) {
            press(-5);
        }
        return untilMap();
    }

    /** Runs a script of the current scene pack as the map's events do. */
    public static void script(String name) throws Exception {
        java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod("loadScript", new Class[] {ResourceLoader.class, String.class});
        m.setAccessible(true);
        m.invoke(AppMain.mainScreen, new Object[] {GameCanvas.archive, name});
    }

    /** From the title to the forest, through the village's east gate script. */
    public static GameCanvas toForest() throws Exception {
        toMap();
        script("/tob.s");
        untilMap();
        if (AppMain.mainScreen.enemyTypes == null) {
            throw new AssertionError("no encounter table in the forest");
        }
        return AppMain.mainScreen;
    }

    /** Attacks the first enemy whenever a member gets the battle menu, until the battle is won. */
    public static void fightToTheEnd() throws InterruptedException {
        GameCanvas g = AppMain.mainScreen;
        while (GameCanvas.state == 19 && !g.battleOver) {
            if (g.fightMenu != null && g.fightMenu.active && g.targetIndex < 0) {
                press(-5);
                press(-5);
            }
            Thread.sleep(50);
        }
    }

    /** The lines of a box as one string. */
    public static String joined(String[] lines) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            sb.append(lines[i]);
        }
        return sb.toString();
    }

    public interface Check {
        boolean ok();
    }

    /** Waits up to 20 s for the check; false when it never held. */
    public static boolean waitFor(Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
