/**
 * Shared game session. level is the map chapter (1 for /0.m .. 11 for /10.m). It is the canvas's
 * scene listener: leaving a scene stops the map track, and resume() continues it once a scene's
 * start script ends ('I') and the map is playable again.
 */
public class Game implements SceneListener {
    public int level;

    public void resume() {
        GameCanvas canvas = AppMain.mainScreen;
        if (canvas != null && canvas.mapMusic != null) {
            canvas.mapMusic.play(true);
        }
    }

    public void onLeave() {
        GameCanvas canvas = AppMain.mainScreen;
        if (canvas != null && canvas.mapMusic != null) {
            canvas.mapMusic.stop();
        }
    }
}
