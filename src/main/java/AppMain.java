import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main MIDlet entry point. Holds the singleton references to the active
 * {@link Display} and the main {@link GameCanvas} screen.
 */
public class AppMain extends MIDlet {

    /** The game canvas shown by this MIDlet. */
    public static GameCanvas mainScreen;

    /** The MIDP display used to show the current Displayable. */
    public static Display display;

    /** Singleton MIDlet instance, used for destroy/shutdown. */
    public static AppMain instance;

    public AppMain() {
        instance = this;
        // instance is set before the canvas is built so it is usable during construction.
        mainScreen = new GameCanvas();
        display = Display.getDisplay(this);
    }

    public void startApp() throws MIDletStateChangeException {
        // Called again after pauseApp; showing the canvas that is already shown would hide it.
        if (display.getCurrent() != mainScreen) {
            display.setCurrent(mainScreen);
        }
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}

    /** Releases the map and battle music, if present, and
     *  notifies the MIDP runtime of destruction. */
    public static void shutdown() {
        // Resources are released before the runtime is told the MIDlet is gone.
        if (mainScreen.mapMusic != null) {
            mainScreen.mapMusic.close();
        }
        if (mainScreen.battleMusic != null) {
            mainScreen.battleMusic.close();
        }
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // After this a second call throws NullPointerException because instance is null.
        instance = null;
    }
}
