/*
 * Plays the bundled MIDI resource on its own thread: run builds a player from the stream opened in
 * the constructor and starts it, and stopPlayback stops and releases it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

class MidiPlayer extends Thread {

    InputStream midiStream;
    boolean looping = false;
    /**
     * Static, so every instance shares the last player created.
     */
    private static Player player;

    public MidiPlayer() {
        midiStream = getClass().getResourceAsStream("/casinol.mid");
    }

    public void run() {
        try {
            player = Manager.createPlayer(midiStream, "audio/midi");
            // Set looping before start; a loop count of -1 repeats without end, 1 plays once.
            if (looping)
            {
                player.setLoopCount(-1);
            }
            else
            {
                player.setLoopCount(1);
            }
            player.start();
        } catch (MediaException e) {
        } catch (IOException e) {
        } catch (Exception e) {

        }
    }

    void stopPlayback() {
        try {
            player.stop();
            player.deallocate();
        } catch (Exception e) {
			//Do nothing
        }
    }
}
