import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the MIDlet once per JVM in MicroEmulator's Headless host and drives it by keys. */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "Main", "--propertiesjad", "RoadRace.jad", "--rms", "memory"});
        waitFor("the language carousel", () -> Main.currentScreen instanceof GameMenu && GameMenu.screenState == 1);
    }

    /** Presses a key, waits while the game loop takes it, then releases it. */
    static void press(int keyCode) {
        SoundCanvas.instance.keyPressed(keyCode);
        sleep(150);
        SoundCanvas.instance.keyReleased(keyCode);
        sleep(100);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    /** From the language carousel: picks the selected language and answers the sound prompt. */
    static void pickLanguageAndSound(boolean sound) {
        press(FIRE);
        waitFor("the sound prompt", () -> GameMenu.screenState == 9);
        if (!sound) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor("the main menu", () -> GameMenu.screenState == 0);
    }

    /** On a carousel of the menu: moves right to the item and confirms it. */
    static void choose(int item) {
        while (Carousel.selected != item) {
            press(RIGHT);
        }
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
