/*
 * Loads the music and the effect from the application's resources as prefetched players and starts
 * them on request.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The music and the sound effect; once stopping is raised, nothing starts. */
public class SoundManager {
    boolean initialized;
    /**
     * volatile, so a raise from another thread is seen by play.
     */
    volatile boolean stopping;
    Player musicPlayer;
    Player effectPlayer;

    void load() {
        try {
            this.musicPlayer = this.createPlayer("/music.mid", "audio/midi");
            // A loop count of -1 repeats the music without end.
            this.musicPlayer.setLoopCount(-1);
            this.effectPlayer = this.createPlayer("/effect.wav", "audio/x-wav");
            // Set only after both players exist, so play stays silent when either load step fails.
            this.initialized = true;
        }
        catch (Exception exception) {
            System.out.println(exception.toString());
        }
    }

    private Player createPlayer(String name, String type) throws Exception {
        Player player = Manager.createPlayer(this.getClass().getResourceAsStream(name), type);
        player.prefetch();
        return player;
    }

    void play(Player player) {
        if (!this.initialized || this.stopping) {
            return;
        }
        try {
            player.start();
        }
        catch (Exception exception) {
            System.out.println(exception.toString());
        }
    }
}
