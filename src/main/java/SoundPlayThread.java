/*
 * Plays one sound on its own thread, so loading and waiting do not block the caller. run first
 * stops the current player, then startPlayback reads the sound's bytes when it is not preloaded
 * and startPlayer starts a player for the media type in soundInfo column 0. The thread then polls
 * until playback ends, closes players that are not preloaded, and clears SoundCanvas.soundBusy.
 * Exceptions are caught at each stage, so the busy flag is released even when playback fails.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayThread extends Thread {
    byte soundIndex;
    byte loopCount;
    ByteArrayInputStream pendingStream;
    
    public SoundPlayThread(byte soundIndex, byte loopCount) {
        this.soundIndex = soundIndex;
        this.loopCount = loopCount;
    }
    
    /**
     * Reads a non-preloaded sound fully into pendingStream; it returns false only when an
     * exception occurs, and leaves pendingStream null for preloaded sounds.
     */
    final boolean loadStream(int soundIndex) {
        boolean loaded = true;
        try {
            if ((SoundCanvas.soundInfo[soundIndex][4] & 1) == 0) {
                byte[] soundData = new byte[SoundCanvas.soundInfo[soundIndex][1]];
                InputStream stream = SoundCanvas.instance.getClass().getResourceAsStream(SoundCanvas.soundFiles[soundIndex]);

                for(int bytesRead = 0; bytesRead < SoundCanvas.soundInfo[soundIndex][1]; bytesRead += stream.read(soundData, bytesRead, SoundCanvas.soundInfo[soundIndex][1] - bytesRead)) {
                }

                stream.close();
                this.pendingStream = new ByteArrayInputStream(soundData);
            }
            
        } catch (Exception e) {
            loaded = false;
        }

        return loaded;
    }

    public final void startPlayback(byte soundIndex, byte loops) {
        if (SoundCanvas.soundEnabled) {
            try
            {
                // The first switch loads bytes for the known types 1 to 3; the second picks the
                // MIME type, and any other type plays nothing.
                switch (SoundCanvas.soundInfo[soundIndex][0]) {
                case 1:
                case 2:
                case 3:
                    this.loadStream(soundIndex);
                }

                switch (SoundCanvas.soundInfo[soundIndex][0]) {
                case 1:
                    this.startPlayer(soundIndex, loops, "audio/x-tone-seq");
                    break;
                case 2:
                    this.startPlayer(soundIndex, loops, "audio/x-wav");
                    break;
                case 3:
                    this.startPlayer(soundIndex, loops, "audio/midi");
                }

            } catch (Exception ex) {
            }

        }

    }

    /**
     * Returns false on any failure.
     */
    final boolean startPlayer(int soundIndex, int loops, String mediaType) {
        // Returns false on any exception, including a null player or a missing VolumeControl.
        boolean started = true;

        try {
            if ((SoundCanvas.soundInfo[soundIndex][4] & 1) != 0) {
                // A preloaded player is reused, so run leaves it open for later plays.
                SoundCanvas.currentPlayer = SoundCanvas.preloadedPlayers[soundIndex];
            } else {
                SoundCanvas.currentPlayer = Manager.createPlayer(this.pendingStream, mediaType);
            }
            
            SoundCanvas.currentPlayer.realize();
            SoundCanvas.volumeControl = (VolumeControl) SoundCanvas.currentPlayer.getControl("VolumeControl");
            // The MMAPI volume scale runs from 0 to 100.
            SoundCanvas.volumeControl.setLevel(75);
            // Under MMAPI a loop count of -1 repeats forever and 0 is rejected with an exception,
            // which ends in the catch.
            SoundCanvas.currentPlayer.setLoopCount(loops);
            SoundCanvas.currentPlayer.start();
        } catch (Exception cause) {
            started = false;
        }

        return started;
    }
    
    public final void run() {
        SoundCanvas.stopCurrentSound();
        this.startPlayback(this.soundIndex, this.loopCount);
        
        try {
            if (SoundCanvas.currentPlayer != null) {
                // The thread polls every 50 ms until playback ends or is stopped.
                while (SoundCanvas.currentPlayer.getState() == Player.STARTED) {
                    Thread.sleep(50L);
                }
            }

            // Only on-demand players are closed; preloaded ones stay open in preloadedPlayers.
            if ((SoundCanvas.soundInfo[this.soundIndex][4] & 1) == 0) {
                SoundCanvas.currentPlayer.close();
            }
            if (this.pendingStream != null) {
                this.pendingStream.close();
            }
        } catch (Exception e) {
        }

        // Reached after any exception, since every stage above catches its own.
        SoundCanvas.soundBusy = false;
    }
}
