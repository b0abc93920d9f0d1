/**
 * Gets onLeave when a scene ends; Game stops the map track there.
 */
public interface SceneListener {
    void onLeave();
}
