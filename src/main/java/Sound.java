import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's tunes, one MIDI player per resource id. While sound is off, play does nothing, and an
 * id never loaded is ignored, since sounds load only once sound is switched on.
 */
public final class Sound {
    private static Hashtable players = new Hashtable();
    private static Player current;
    private static boolean enabled;

    private Sound() {
    }

    public static void load(byte[] data, int id) {
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            player.realize();
            players.put(new Integer(id), player);
        } catch (Exception e) {
        }
    }

    /** loops -1 repeats until stopped. */
    public static synchronized void play(int id, int loops) {
        if (!enabled) {
            return;
        }
        stop();
        Player player = (Player) players.get(new Integer(id));
        if (player == null) {
            return;
        }
        try {
            player.setLoopCount(loops);
            player.setMediaTime(0);
            player.start();
            current = player;
        } catch (Exception e) {
        }
    }

    public static synchronized void stop() {
        if (current != null) {
            try {
                current.stop();
            } catch (Exception e) {
            }
            current = null;
        }
    }

    public static void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            stop();
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
