/*
 * Serves as the full-screen canvas that records key presses as bit sets and soft-key flags for the
 * game to poll, forwards paint and key events to Main.currentScreen, and starts sounds. Sounds are
 * described by the parallel tables soundFiles and soundInfo, filled in the static block. The
 * constructor preloads the sounds flagged for it, and playSound hands each accepted request to a
 * new SoundPlayThread. The static fields currentPlayer, currentPriority and soundBusy are shared
 * with those threads, and each thread clears soundBusy when it finishes.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundCanvas extends Canvas {

    public static SoundCanvas instance = null;
    /**
     * Soft-key flags: slot 0 is key code -6, slot 1 is -7 and slot 2 is -8.
     */
    static boolean[] softKeys = new boolean[5];
    /**
     * 128 action bits: action n lives in word n >> 6 at bit n % 64.
     */
    public static long[] actionBits = new long[2];
    /**
     * 256 key bits, one for each key code from 0 to 255, laid out the same way as actionBits.
     */
    public static long[] keyBits = new long[4];
    public static boolean soundEnabled = false;
    static boolean vibrationEnabled = true;
    static boolean deviceVibrates = true;
    static byte[][] preloadData;
    public static String[] soundFiles;
    /**
     * One row per sound: column 0 is the media type (1 tone sequence, 2 WAV, 3 MIDI), column 1 is
     * the byte count to read, and bit 0 of column 4 marks a sound to preload.
     */
    public static short[][] soundInfo;
    /**
     * A request is accepted at once only if its priority is above currentPriority; otherwise it
     * must wait for idle.
     */
    static final byte[] soundPriority = new byte[]{5, 30, 10, 5, 5, 20, 20, 5, 25};
    static byte currentPriority;
    static Player currentPlayer;
    static InputStream[] preloadStreams;
    static Player[] preloadedPlayers;
    static VolumeControl volumeControl;
    /**
     * The fixed seed of 0 gives the same random sequence on every run.
     */
    public static Random random = new Random(0L);
    static int sessionCounter;
    static int sessionIndex;
    /**
     * Set by playSound when a thread is launched and cleared at the end of SoundPlayThread.run.
     */
    static boolean soundBusy;

    public SoundCanvas() {
        // instance must be assigned before preloadSounds, which loads resources through
        // instance.getClass().
        instance = this;
        setFullScreenMode(true);
        SpriteManager.initSprites();
        preloadSounds();
    }

    static final void clearKeyStates() {
        for (int i = 0; i < actionBits.length; i++) {
            actionBits[i] = 0L;
        }
        for (int i = 0; i < keyBits.length; i++) {
            keyBits[i] = 0L;
        }
    }

    public static final void preloadSounds() {
        preloadData = new byte[soundInfo.length][];
        preloadedPlayers = new Player[soundInfo.length];
        preloadStreams = new InputStream[soundInfo.length];

        String mediaType;
        Player player;
        InputStream stream;
        int bytesRead;
        for (int i = 0; i < preloadData.length; i++) {
            // Every row in the static table has 0 in column 4, so with that table nothing is
            // preloaded and each play reads its resource on demand.
            if ((soundInfo[i][4] & 1) != 0) {
                try {
                    stream = instance.getClass().getResourceAsStream(soundFiles[i]);
                    byte[] data = new byte[soundInfo[i][1]];
                    // A single read may return fewer bytes, so the loop repeats until
                    // soundInfo[i][1] bytes are in the buffer.
                    for (bytesRead = 0; bytesRead < soundInfo[i][1]; bytesRead += stream.read(data, bytesRead, soundInfo[i][1] - bytesRead)) {
                    }

                    stream.close();
                    preloadStreams[i] = new ByteArrayInputStream(data);
                    // Column 0 picks the media type: 1 gives a tone sequence, anything else MIDI.
                    mediaType = soundInfo[i][0] == 1 ? "audio/x-tone-seq" : "audio/midi";
                    player = Manager.createPlayer(preloadStreams[i], mediaType);
                    preloadedPlayers[i] = player;
                    // Prefetching readies the player ahead of time, so a later start has less to
                    // do.
                    player.prefetch();
                } catch (Exception ex) {
                }
            } else {
                preloadData[i] = null;
            }
        }
    }
    /**
     * Example: while Win2 (priority 20) plays, Crash (5) is dropped, but RaceStart (30) is started
     * at once; with equal or lower priority a sound only starts when no thread is busy and no
     * player is started.
     */
    public static final void playSound(int soundIndex, int loops) {
        if (soundEnabled) {
            if (currentPriority < soundPriority[soundIndex] || !soundBusy && (currentPlayer == null || currentPlayer.getState() != Player.STARTED)) {
                soundBusy = true;
                currentPriority = soundPriority[soundIndex];
                new SoundPlayThread((byte) soundIndex, (byte) loops).start();
            }
        }
    }

    /**
     * For max 10 the result is 0 to 9; for a negative max such as -10 the sign of nextInt is kept,
     * giving -9 to 9.
     */
    final static int randomInt(int max) {
        return max < 0 ? random.nextInt() % -max : Math.abs(random.nextInt()) % max;
    }

    static final void stopCurrentSound() {
        try {
            if (currentPlayer != null && currentPlayer.getState() != Player.CLOSED) {
                // Under MMAPI, deallocate stops a started player and frees its resources without
                // closing it, so a preloaded player can start again.
                currentPlayer.deallocate();
            }
        } catch (Exception e) { }
    }

    /**
     * Reads a soft-key flag and clears it, so each press is seen once.
     */
    public static final boolean consumeSoftKey(int keyIndex) {
        boolean pressed = softKeys[keyIndex];
        softKeys[keyIndex] = false;
        return pressed;
    }

    public static final boolean consumeAction(int action, boolean removeBit) {
           // Example: action 8 reads word 0, bit 8.
           boolean pressed = (actionBits[action >> 6] & 1 << action % 64) != 0L;
        if (removeBit) {
            // -1L minus the mask equals its bitwise complement, so only this bit is cleared.
            actionBits[action >> 6] &= -1L - (1 << action % 64);
        }
        return pressed;
    }

    public final static boolean consumeKey(int key, boolean removeBit) {
        boolean pressed = (keyBits[key >> 6] & 1 << key % 64) != 0L;
        if (removeBit) {
            keyBits[key >> 6] &= -1L - (1 << key % 64);
        }
        return pressed;
    }
    static final void vibrate(int duration) {
        try {
            // Vibration runs only when both flags are set; any exception from the display is
            // ignored.
            if (deviceVibrates && vibrationEnabled) {
                Main.display.vibrate(200);
            }
        } catch (Exception e) {
        }
    }

    static {
        // Entries here share their index with soundInfo and soundPriority, so the three tables
        // must stay the same length and order.
        soundFiles = new String[]{"/OK.mid", "/RaceStart.mid", "/Goal2.mid", "/Lap.mid", "/Crash.mid", "/Win2.mid", "/Lose.mid", "/Back.mid", "/Title.mid"};
        // Every row is type 3 (MIDI) with its own byte length in column 1 and no preload flag.
        soundInfo = new short[][]{{3, 184, 0, 90, 0}, {3, 132, 0, 90, 0}, {3, 3289, 0, 90, 0}, {3, 119, 0, 90, 0}, {3, 132, 0, 90, 0}, {3, 1051, 0, 90, 0}, {3, 1104, 0, 90, 0}, {3, 160, 0, 90, 0}, {3, 13517, 0, 90, 0}};
    }

    protected final void hideNotify() {
        // The game is paused whenever the canvas is hidden; showNotify requests the resume.
        Main.pauseGame(true);
    }

    public final void keyPressed(int keyCode) {
        boolean isSoftKey = false;
        if (keyCode >= 0) {
            if (keyCode == -6) {
                softKeys[0] = true;
                isSoftKey = true;
            } else if (keyCode == -7) {
                softKeys[1] = true;
                isSoftKey = true;
            } else {
                // Non-negative key codes below 256 are recorded as bits; the -6 and -7 tests in this
                // branch can never match, since the branch takes only codes of zero and up.
                if (keyCode >> 6 < keyBits.length) {
                    keyBits[keyCode >> 6] |= 1 << keyCode % 64;
                }
            }
        } else {
            switch (keyCode) {
                case -8:
                    softKeys[2] = true;
                    isSoftKey = true;
                    break;
                case -7:
                    softKeys[1] = true;
                    isSoftKey = true;
                    break;
                case -6:
                    softKeys[0] = true;
                    isSoftKey = true;
            }
        }

        // Soft keys set only their flag; every other key also sets the bit for its game action.
        if (!isSoftKey) {
            int action = this.getGameAction(keyCode);
            actionBits[action >> 6] |= 1 << action % 64;
        }
        try{
        // The screen is told only once Main.screensFlushed is true, and any exception from it is
        // swallowed.
        if (Main.currentScreen != null && Main.screensFlushed) {
            Main.currentScreen.keyPressed();
        }
        }catch(Exception e){
            
        }
    }

    public final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        boolean isSoftKey = false;
        if (keyCode >= 0) {
            if (keyCode == -6) {
                softKeys[0] = false;
            } else if (keyCode == -7) {
                softKeys[1] = false;
            } else if (keyCode >> 6 < keyBits.length) {
                keyBits[keyCode >> 6] &= -1L - (1 << keyCode % 64);
            }
        } else {
            switch (keyCode) {
                case -8:
                    softKeys[2] = false;
                    break;
                case -7:
                    softKeys[1] = false;
                    break;
                case -6:
                    softKeys[0] = false;
            }
        }

        // Unlike keyPressed, the action bit is cleared for soft keys as well.
        int action = this.getGameAction(keyCode);
        actionBits[action >> 6] &= -1L - (1 << action % 64);
        // The release reaches the screen without the screensFlushed check used on press.
        if (Main.currentScreen != null) {
            Main.currentScreen.keyReleased();
        }
    }

    public final void paint(Graphics g) {
        try {
            // SpriteManager gets this Graphics before the screen renders, so its drawing helpers
            // target this frame.
            SpriteManager.setGraphics(g);

            try{
            if (Main.currentScreen != null) {
                Main.currentScreen.render(g);
            }
            }catch(Exception e){
            }
        } catch (Exception e) {
        }

    }

    protected final void showNotify() {
        Main.requestResume();
    }
}
