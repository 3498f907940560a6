/*
 * Wraps one MMAPI Player that plays a jar resource, releasing the old player and stream before
 * each new one is built. play stores the name, and createPlayer builds, realizes and starts the
 * player at once with volume 80 and the constructor's loop count. start, stop and getState then
 * act on that player, doing nothing or reporting CLOSED while none exists.
 */
package syterix;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {

    String resourceName = null;
    String mimeType;
    int loopCount;
    Player player = null;
    InputStream stream = null;

    /**
     * Passed to Player.setLoopCount, where -1 repeats without end and a positive number counts the
     * plays.
     */
    public SoundPlayer(int loopCount) {
        this.loopCount = loopCount;
    }

    public void playMidi(String resourceName) {
        mimeType = "audio/midi";
        play(resourceName);
    }

    /**
     * Synchronized so that two calls to play cannot interleave release and creation.
     * releaseResources clears resourceName, so it is set again afterwards.
     */
    protected synchronized void play(String resourceName) {
        releaseResources();
        this.resourceName = resourceName;
        createPlayer();
    }

    protected void releaseResources() {
        if (player != null) {
            player.close();
            player = null;
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
            }
            stream = null;
        }
        resourceName = null;
    }

    public void close() {
        releaseResources();
    }

    public void start() {
        if (player == null) {
            return;
        }
        try {
            player.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public int getState() {
        if (player == null) {
            return Player.CLOSED;
        }
        return player.getState();
    }

    public void createPlayer() {
        // Media and I/O errors are only printed, so after a failure the player may be null or
        // never started.
        player = null;
        if (resourceName != null) {
            try {
                stream = this.getClass().getResourceAsStream(resourceName);
                player = Manager.createPlayer(stream, mimeType);
                player.realize();
                VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
                volume.setLevel(80);
                player.setLoopCount(loopCount);
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }
}
