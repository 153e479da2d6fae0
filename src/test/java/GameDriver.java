import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the MIDlet once per JVM in MicroEmulator's Headless host and drives it by keys. */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void start() {
        // The system class loader lets the tests read the game's static fields. The memory record
        // store starts empty.
        Headless.main(new String[] {"--usesystemclassloader", "Main", "--propertiesjad", "RoadRace.jad", "--rms", "memory"});
        waitFor("the language carousel", () -> Main.currentScreen instanceof GameMenu && GameMenu.screenState == 1);
    }

    /** Presses a key, waits while the game loop takes it, then releases it. */
    static void press(int keyCode) {
        SoundCanvas.instance.keyPressed(keyCode);
        // Held long enough for a frame to see the key.
        sleep(150);
        SoundCanvas.instance.keyReleased(keyCode);
        sleep(100);
    }

    /** Waits for the condition, then a little longer, so that the frame which met it has ended. */
    static void waitFor(String what, BooleanSupplier condition) {
        // Each wait fails after 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
        sleep(100);
    }

    /** Presses fire until the condition holds. */
    static void pressUntil(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            // Presses once each poll, then checks.
            press(FIRE);
            return condition.getAsBoolean();
        });
    }

    /** From the language carousel: picks the selected language and answers the sound prompt. */
    static void pickLanguageAndSound(boolean sound) {
        press(FIRE);
        waitFor("the sound prompt", () -> GameMenu.screenState == 9);
        if (!sound) {
            // Moves the prompt to its second answer.
            press(RIGHT);
        }
        press(FIRE);
        waitFor("the main menu", () -> GameMenu.screenState == 0);
    }

    /** On a carousel of the menu: moves right to the item and confirms it. */
    static void choose(int item) {
        // Goes right only, until the carousel shows the item.
        while (Carousel.selected != item) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** Picks a race mode on the main menu and waits for its stage screen in the given phase. */
    static void openStage(int item, int phase) {
        choose(item);
        waitFor("stage phase " + phase, () -> Main.currentScreen instanceof StageScreen && StageScreen.phase == phase);
    }

    /** Enters the key sequence on the About screen, which unlocks all six tracks, and goes back. */
    static void unlockAllTracks() {
        choose(5);
        waitFor("the about screen", () -> GameMenu.screenState == 7);
        for (int round = 0; round < 3; round++) {
            press(UP);
            press(DOWN);
            press(LEFT);
            press(RIGHT);
        }
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> GameMenu.screenState == 0);
    }

    static RacerCar player() {
        // The player's car is always the last slot.
        return RoadRaceScreen.cars[RoadRaceScreen.carCount - 1];
    }

    /** Waits for the lights to go out, then shortens the race to the given laps. */
    static void waitForStart(int laps) {
        waitFor("the race start", () -> Main.currentScreen instanceof RoadRaceScreen && RoadRaceScreen.raceState == 1);
        // Set once racing, so it overrides the lap count the race set up.
        RoadRaceScreen.lapCount = laps;
    }

    /** Holds up and steers back to the middle of the road until the player's car finishes. */
    static void driveToFinish() {
        SoundCanvas.instance.keyPressed(UP);
        int held = 0;
        long end = System.currentTimeMillis() + 120000;
        while (RoadRaceScreen.raceState == 1) {
            assertTrue("timed out driving to the finish", System.currentTimeMillis() < end);
            int depth = player().depth;
            // A ±200 band stops the steering flipping every frame. Keys are sent only when they
            // change.
            int wanted = depth > 200 ? LEFT : depth < -200 ? RIGHT : 0;
            if (wanted != held) {
                if (held != 0) {
                    SoundCanvas.instance.keyReleased(held);
                }
                if (wanted != 0) {
                    SoundCanvas.instance.keyPressed(wanted);
                }
                held = wanted;
            }
            sleep(20);
        }
        if (held != 0) {
            SoundCanvas.instance.keyReleased(held);
        }
        SoundCanvas.instance.keyReleased(UP);
    }

    /** From the results: waits until they take keys, then leaves them. */
    static void leaveResults() {
        // The results take keys only in state 4, once 5000 ms have passed.
        waitFor("the results", () -> RoadRaceScreen.raceState == 4 && RoadRaceScreen.now - RoadRaceScreen.resultsStart > 5000L);
        press(FIRE);
    }

    static String jadVersion() throws Exception {
        Properties jad = new Properties();
        try (FileInputStream in = new FileInputStream("RoadRace.jad")) {
            jad.load(in);
        }
        return jad.getProperty("MIDlet-Version");
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
