import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music, volume and vibration state. Sound 0 is the menu music and sound 1 the race music.
 */
public final class GameState {
    /** Music volume, 1 to 10. */
    public static int volume = MathUtil.loadVolume();
    /** +1 or -1, set by MenuScreen just before it changes the volume. */
    public static int volumeStep = 1;
    /** 1 means music off, which also hides the volume item. */
    public static int muted = MathUtil.loadMusic();
    /** 0 means vibration on. */
    public static int vibration = MathUtil.loadVibration();
    /** The music playing now, or null. */
    private static Player player = null;

    /**
     * Music on is configure(0, 0, 0) and music off is configure(1, 0, 1). A non-zero stop stops
     * the music, and otherwise the given sound starts.
     */
    public static final void configure(int muted, int sound, int stop) {
        GameState.muted = muted;
        if (stop != 0) {
            stopSound();
        } else {
            playSound(sound);
        }
    }

    /**
     * Loops sound i until stopped, only while the music is on. A phone without a sound device
     * just stays silent.
     */
    public static final void playSound(int i) {
        if (muted != 0) {
            return;
        }
        stopSound();
        try {
            InputStream stream = "".getClass().getResourceAsStream("/music" + i + ".mid");
            player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
            player.setLoopCount(-1);
            setVolume(volume);
            player.start();
        } catch (Exception exception) {
            // MediaException, IOException or a RuntimeException: the player is dropped.
            exception.printStackTrace();
            player = null;
        }
    }

    /**
     * Stops and closes the music, if any.
     */
    public static final void stopSound() {
        if (player != null) {
            // The player is closed even when stop fails.
            try {
                player.stop();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            try {
                player.close();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            player = null;
        }
    }

    /**
     * Sets the level of the music playing now to v * 10, if the player has a volume control.
     */
    public static final void setVolume(int v) {
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(v * 10);
            }
        }
    }

    /**
     * Called once before the MIDlet exits.
     */
    public static final void stop() {
        stopSound();
    }
}
