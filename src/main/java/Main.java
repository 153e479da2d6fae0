/*
 * Runs the program as a MIDlet. On the first startApp it shows SoundCanvas, queues a SplashScene
 * and starts a thread running run(). That loop applies pause and resume requests, enters queued
 * screens, ticks the current screen and repaints, in frames of about 50 ms. Text resources are
 * read into the shared textBuffer and parsed as length-prefixed strings. Progress goes through
 * saveBuffer into record store "JB", which holds a single record after each save.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Main extends MIDlet implements Runnable {

    /**
     * The Display for this MIDlet.
     */
    static Display display;
    /**
     * Set by the constructor; loadResource uses it to reach jar resources, and run calls quit on
     * it when the loop ends.
     */
    public static Main instance = null;

    static boolean exitRequested = false;
    public static boolean started = false;
    static long now;
    static long lastFrameTime;
    public static boolean paused = false;
    public static boolean pauseRequested = false;
    public static boolean resumeRequested = false;
    /**
     * Counts unpaused loop iterations; Carousel uses its low two bits to blink the selected row,
     * shown on two frames of every four.
     */
    public static int frameCounter = 0;
    /**
     * Number of whole 50 ms periods since the last frame, never below 1.
     */
    public static int frameDelta = 0;
    static String strings[] = {
        /*M0*/	"Main Menu",
        /*M1*/	"Championship",
        /*M2*/	"Quick Race",
        /*M3*/	"Time Trial",
        /*M4*/	"Options",
        /*M5*/	"Help",
        /*M6*/	"About",
        /*M7*/	"Exit",
        /*OM0*/	"OPTIONS",
        /*OM1*/	"Language",
        /*OM2*/	"Sound ON",
        /*OM3*/	"Sound OFF",
        /*OM4*/	"Back to Main Menu",
        /*L0*/		"English",
        /*L1*/		"\u00feesky",
        /*L2*/		"Italiano",
        /*L3*/		"Deutsch",
        /*L4*/		"Español"
    };
    static String languagePaths[] = {
        "/en.png", "/fr.png", "/it.png", "/de.png", "/es.png"
    };
    /**
     * Guards screenStack, screenCount and screensFlushed, because pushScreen can run on another
     * thread while run flushes.
     */
    static Object lock = new Object();
    /**
     * Filled by loadResource and parsed by readStringArray; a resource longer than 3400 bytes is
     * cut off at that size.
     */
    static byte[] textBuffer = new byte[3400];
    static Screen currentScreen;
    /**
     * Holds up to four screens queued between flushes.
     */
    static Screen[] screenStack = new Screen[4];
    static byte screenCount = 0;
    static boolean screensFlushed;
    /**
     * Save layout: 1 stage-count byte, 6 best times and 6x5 stage times as 4-byte ints (144
     * bytes), 1 championship-ongoing byte, 2 class/race bytes, then 6x4 standing bytes: 172 in
     * total.
     */
    static byte[] saveBuffer = new byte[172];
    private static RecordStore recordStore = null;

    public Main() {
        instance = this;
        paused = false;
        pauseRequested = false;
        frameCounter = 0;
        SpriteManager.progressEnabled = false;
        started = false;
        new SoundCanvas();

    }

    /**
     * Each entry is a 2-byte big-endian length followed by one byte per character. For example,
     * bytes 00 02 41 42 give a two-character string. If parsing throws, the entries not yet
     * reached stay null and the table is still returned.
     */
    static final String[] readStringArray(int count) {
        String table[] = null;
        int bufIdx = 0;
        try {
            table = new String[count];
            for (int j = 0; j < count; j++) {
                int high = (textBuffer[bufIdx] & 255) << 8;
                int length = high + (textBuffer[bufIdx + 1] & 255);
                bufIdx += 2;
                StringBuffer sb = new StringBuffer(length);
                for (int k = 0; k < length; k++) {
                    // Negative bytes are made unsigned, so -23 becomes char 233.
                    sb.append((char) (textBuffer[bufIdx] >= 0 ? textBuffer[bufIdx] : 256 + textBuffer[bufIdx]));
                    bufIdx++;
                }
                table[j] = new String(sb);
            }
        } catch (Exception exception) {
        }
        return table;
    }

    /**
     * Fills textBuffer from a jar resource after skipping skip bytes; returns false if the resource
     * is missing or reading throws.
     */
    static final boolean loadResource(String path, int skip, int limit) {
        DataInputStream stream = null;
        boolean success = true;
        try {
            // A missing resource yields a null stream, so skip throws and the method returns
            // false.
            stream = new DataInputStream(Main.instance.getClass().getResourceAsStream(path));
            stream.skip(skip);
            int totalRead = 0;
            do {
                int bytesRead = 0;
                // A full buffer asks for 0 bytes and gets 0 back, so that ends the loop as well.
                if ((bytesRead = stream.read(textBuffer, totalRead, textBuffer.length - totalRead)) <= 0) {
                    break;
                }
                totalRead += bytesRead;
                // The limit is compared with the size of one read, not the running total; -1 turns
                // it off.
                if (limit != -1 && bytesRead >= limit) {
                    break;

                }
            } while (true);
            stream.close();
        } catch (Exception ignored) {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e1) {
            }
            success = false;
        }
        return success;
    }

    public static final String[] loadStringTable(String path, int count, int skip, int limit) {
        if (loadResource(path, skip, limit)) {
            return readStringArray(count);
        } else {
            return null;
        }
    }

    /**
     * The store is opened with create set so there is always one to delete. A RecordStoreException
     * still counts as success, while any other exception returns false, which makes writeRecord
     * give up.
     */
    static final boolean resetRecordStore(String rName) {
        recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(rName, true);
            if (recordStore != null) {
                // An open store cannot be deleted, so this handle is closed first.
                recordStore.closeRecordStore();
                recordStore = null;
                RecordStore.deleteRecordStore(rName);
            }
        } catch (RecordStoreException e) {
            return true;
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }

    final void quit() {
        try {
            SoundCanvas.stopCurrentSound();
            notifyDestroyed();
            Main.instance = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * Screens are entered in queue order, so the last one pushed is left as currentScreen.
     */
    public static final void flushScreenStack() {
        synchronized (lock) {
            if (screenCount > 0) {
                for (int i = 0; i < screenCount; i++) {
                    Main.currentScreen = screenStack[i];
                    Main.currentScreen.enter();
                }
                screenCount = 0;
                screensFlushed = true;
            }
        }
    }

    public static final void pushScreen(Screen screen) {
        synchronized (lock) {
            screensFlushed = false;
            screenStack[screenCount] = screen;
            screenCount++;
        }
    }

    public final void run() {
        frameDelta = 1;
        lastFrameTime = System.currentTimeMillis();
        try {
            while (!Main.exitRequested) {
                if (pauseRequested) {
                    paused = true;
                    pauseRequested = false;
                }
                if (resumeRequested) {
                    paused = false;
                    resumeRequested = false;
                }
                flushScreenStack();
                if (!paused) {
                    if (Main.currentScreen != null) {
                        try {
                            Main.currentScreen.tick();
                        } catch (Exception ignored) {
                        }
                    }
                    frameCounter++;
                    SoundCanvas.instance.repaint();
                    SoundCanvas.instance.serviceRepaints();
                }
                now = System.currentTimeMillis();
                // For example, 120 ms elapsed gives frameDelta 2, and lastFrameTime then advances
                // by 100 ms, carrying the extra 20 ms into the next frame. With under 50 ms
                // elapsed, the loop busy-waits until 50 ms have passed and counts one frame.
                frameDelta = (int) ((now - lastFrameTime) / 50L);
                if (frameDelta <= 0) {
                    frameDelta = 1;
                    while (System.currentTimeMillis() - lastFrameTime < 50L) {
                    }
                }
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException ignored) {
                }
                lastFrameTime += frameDelta * 50;
            }
        } catch (Exception ignored) {
        }
        // Reached when exitRequested is set or an exception escapes the loop.
        Main.instance.quit();
    }

    public final void destroyApp(boolean unconditional) {
    }

    /**
     * Pauses the program.
     */
    public final void pauseApp() {
        pauseGame(true);
    }

    /**
     * Starts the program.
     */
    public final void startApp() {
        // Later calls, which come after pauseApp, only request a resume instead of starting a
        // second thread.
        if (!Main.started) {
            Main.started = true;
            Main.display = Display.getDisplay(this);
            Main.display.setCurrent(SoundCanvas.instance);
            Main.pushScreen(new SplashScene());
            new Thread(this).start();
        } else {
            requestResume();
        }
    }

    /**
     * Big-endian; each byte is masked with 255 so values of 128 and up do not sign-extend. For
     * example, 00 00 01 2C reads as 300.
     */
    final static int readInt(byte b[], int i) {
        int j = (b[i] & 255) << 24;
        j += (b[i + 1] & 255) << 16;
        j += (b[i + 2] & 255) << 8;
        j += b[i + 3] & 255;
        return j;
    }

    /**
     * Record IDs start at 1, and the loop keeps only the last record. An empty store is reset and
     * gives null. Any exception, including a missing store since create is false, also resets the
     * store.
     */
    static final byte[] readLastRecord(String rName) {
        byte[] data = null;
        recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(rName, false);
            int numRecords;
            if ((numRecords = recordStore.getNumRecords()) == 0) {
                recordStore.closeRecordStore();
                resetRecordStore(rName);
                return null;
            }
            for (int i = 0; i < numRecords; i++) {
                data = recordStore.getRecord(i + 1);
            }
            recordStore.closeRecordStore();
            return data;
        } catch (Exception ignored) {
            resetRecordStore(rName);
        }
        return data;
    }

    /**
     * Restores the progress written by saveProgress().
     */
    static final void loadProgress() {
        // Offsets follow saveBuffer's layout: best times at 1 to 24, stage times at 25 to 144, the
        // flag at 145, class and race at 146 and 147, standings at 148 to 171.
        int i = 0;
        byte[] data;
        if ((data = readLastRecord("JB")) != null) {
            i++;
            StageScreen.stageCount = data[0];
            for (int j = 0; j < 6; j++) {
                StageScreen.bestTimes[j] = readInt(data, i);
                i += 4;
            }

            for (int k = 0; k < 6; k++) {
                for (int i1 = 0; i1 < 5; i1++) {
                    StageScreen.stageTimes[k][i1] = readInt(data, i);
                    i += 4;
                }
            }

            // Class, race and the standings follow only when championshipOngoing was saved as 1,
            // although saveProgress always writes them.
            StageScreen.championshipOngoing = data[i] == 1;
            i++;
            if (StageScreen.championshipOngoing) {
                StageScreen.raceClass = data[i++];
                StageScreen.stepIndex = data[i++];
                for (int j = 0; j < 6; j++) {
                    StageScreen.scores[j] = data[i++];
                    StageScreen.pilotIds[j] = data[i++];
                    StageScreen.iconIds[j] = data[i++];
                    StageScreen.ranks[j] = data[i++];
                }
            }
        }
    }

    /**
     * Writes fields in the same order loadProgress reads them, so i ends at 172, the full buffer
     * size.
     */
    static final void saveProgress() {
        int i = 0;
        Main.saveBuffer[i++] = (byte) StageScreen.stageCount;
        for (int j = 0; j < 6; j++) {
            i += writeInt(StageScreen.bestTimes[j], Main.saveBuffer, i);
        }

        for (int k = 0; k < 6; k++) {
            for (int i1 = 0; i1 < 5; i1++) {
                i += writeInt(StageScreen.stageTimes[k][i1], Main.saveBuffer, i);
            }
        }

        saveBuffer[i++] = (byte) (StageScreen.championshipOngoing ? 1 : 0);
        Main.saveBuffer[i++] = (byte) StageScreen.raceClass;
        Main.saveBuffer[i++] = (byte) StageScreen.stepIndex;
        for (int j = 0; j < 6; j++) {
            Main.saveBuffer[i++] = (byte) StageScreen.scores[j];
            Main.saveBuffer[i++] = (byte) StageScreen.pilotIds[j];
            Main.saveBuffer[i++] = (byte) StageScreen.iconIds[j];
            Main.saveBuffer[i++] = (byte) StageScreen.ranks[j];
        }

        // The byte count written so far becomes the record length.
        Main.writeRecord("JB", i);
    }

    /**
     * Returns 4 so callers can add it straight to their offset.
     */
    final static int writeInt(int i, byte b[], int j) {
        b[j] = (byte) ((i >> 24) & 255);
        b[j + 1] = (byte) ((i >> 16) & 255);
        b[j + 2] = (byte) ((i >> 8) & 255);
        b[j + 3] = (byte) (i & 255);
        return 4;
    }

    /**
     * Replaces the store with a single record of the first length bytes of saveBuffer, so
     * readLastRecord gets back this save.
     */
    static final void writeRecord(String rName, int length) {
        // Deleting the store first leaves only this save for readLastRecord to find.
        if (!resetRecordStore(rName)) {
            return;
        }
        recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(rName, true);
            // When the data does not fit, nothing is added.
            if (length > recordStore.getSizeAvailable()) {
                recordStore.closeRecordStore();
                return;
            }
            recordStore.addRecord(Main.saveBuffer, 0, length);
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
            resetRecordStore(rName);
        }
    }

    /**
     * pauseApp passes true, which sets pauseRequested so the run loop stops ticking. During a race
     * in raceState 1, the pause menu opens when forced or not already paused, and a redraw is
     * requested either way.
     */
    static final void pauseGame(boolean forced) {
        try {
            if (forced) {
                Main.pauseRequested = true;
            }
            SoundCanvas.stopCurrentSound();
            if (Main.currentScreen != null && ((Main.currentScreen instanceof RoadRaceScreen)) && RoadRaceScreen.raceState == 1) {
                if (forced || !RoadRaceScreen.paused) {
                    RoadRaceScreen.openPauseMenu();
                }
                RoadRaceScreen.needsRedraw = true;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The run loop clears this flag and unpauses at the start of its next iteration.
     */
    static final void requestResume() {
        resumeRequested = true;
    }
}
