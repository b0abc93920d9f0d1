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
                    return GameCanvas.state == GameCanvas.STATE_INTRO;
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
        Thread.sleep(GameCanvas.frameDelay3 * 2);
        keys().keyReleased(key);
        Thread.sleep(GameCanvas.frameDelay3 * 2);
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
