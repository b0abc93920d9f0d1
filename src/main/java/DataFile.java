import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * A looping music track. Without a sound device the player stays null and every call does
 * nothing.
 */
public class DataFile {
    private Player player;

    public DataFile(String path) {
        InputStream in = getClass().getResourceAsStream(path);
        if (in != null) {
            create(in, "audio/midi");
        }
    }

    public DataFile(ResourceLoader loader, String name, String type) {
        byte[] data = loader.loadBytes(name);
        if (data != null) {
            create(new ByteArrayInputStream(data), type);
        }
    }

    private void create(InputStream in, String type) {
        try {
            player = Manager.createPlayer(in, type);
            player.realize();
            player.setLoopCount(-1);
        } catch (MediaException e) {
            player = null;
        } catch (IOException e) {
            player = null;
        } catch (RuntimeException e) {
            player = null;
        }
    }

    /**
     * resume true continues from where stop left the track, false starts it from the beginning.
     * Nothing plays while sound is off in the settings.
     */
    public void play(boolean resume) {
        if (player == null || GameCanvas.settingValues[0] == 0) {
            return;
        }
        try {
            if (!resume) {
                player.stop();
                player.setMediaTime(0);
            }
        } catch (MediaException e) {
        } catch (RuntimeException e) {
        }
        try {
            player.start();
        } catch (MediaException e) {
        } catch (RuntimeException e) {
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (MediaException e) {
        } catch (RuntimeException e) {
        }
    }

    public void close() {
        if (player == null) {
            return;
        }
        try {
            player.close();
        } catch (RuntimeException e) {
        }
        player = null;
    }
}
