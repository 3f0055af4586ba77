/*
 * Wraps one MMAPI Player, created and realized from a bundled resource with the given content
 * type. If creation throws, player stays null and play and stopSound do nothing. As a Thread, run
 * plays using the loop field.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer extends Thread {

    public Player player;
    public boolean loop = false;
    public boolean needsLoopSetup = true;

    public SoundPlayer(String name, String url) {
        player = createPlayer(name, url);
    }

    public Player createPlayer(String name, String url) {
      Player player = null;
        try {
           player = Manager.createPlayer(getClass().getResourceAsStream(name), url);
          player.realize();
       } catch (MediaException e) { } 
        catch (IOException e) {}
      return player;
    }

    public void play(boolean loop) {
     // Sound stays off while GameCanvas.saveData[0] is 0.
     if(GameCanvas.saveData[0] == 0) return;
        if (player == null) {
            return;
        }
        try {
            if (loop) {
                if (needsLoopSetup) {
                    // A loop count of -1 repeats without end, and the flag stops it being set
                    // again on later looping plays.
                    player.setLoopCount(-1);
                    needsLoopSetup = false;
                }
            }
            player.start();
       } catch (MediaException e) {}
    }

    public void run() {
        play(loop);
    }

    public void stopSound() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (MediaException e) {}
    }

    public void setVolume(int volume) {
       // The level runs from 0 to 100, and player must have been created.
       VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
        volumeControl.setLevel(volume);
    }
}
