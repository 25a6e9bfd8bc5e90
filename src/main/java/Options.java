import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's sound: three MIDI tunes, 0 for levels and the runner, 1 the win jingle and 2 the loss
 * jingle, played at the volume of the chosen sound level.
 */
public final class Options {

    /**
     * -1 until the player chooses, then 0 off, 1 low and 2 high. The save keeps it.
     */
    public byte soundLevel = -1;
    public int volume = 100;
    /**
     * One player per tune; a tune that could not be prepared stays null and is never played.
     */
    public Player[] players = new Player[3];

    public void load() {
        for (int i = 0; i < players.length; i++) {
            try {
                players[i] = Manager.createPlayer(getClass().getResourceAsStream(
                        new StringBuffer().append("/tune").append(i).append(".mid").toString()), "audio/midi");
                players[i].prefetch();
            } catch (Exception e) {
                // A phone without a sound device keeps the game running, silent.
                players[i] = null;
            }
        }
    }

    public void play(int tune) {
        stop();
        if (soundLevel < 1 || players[tune] == null) {
            return;
        }
        try {
            setVolume(volume);
            players[tune].setMediaTime(0);
            players[tune].start();
        } catch (Exception e) {
        }
    }

    public void stop() {
        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null && players[i].getState() == Player.STARTED) {
                    players[i].stop();
                }
            } catch (Exception e) {
            }
        }
    }

    public void setVolume(int level) {
        volume = level;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                VolumeControl control = (VolumeControl) players[i].getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(level);
                }
            }
        }
    }

    public void close() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }
}
