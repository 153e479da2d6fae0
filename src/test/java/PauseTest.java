/*
 * Exercises the pause menu during a quick race. While paused, the cars stop and pausedTotal grows.
 * The menu's sound and vibration entries toggle. Its quit box goes back to the menu on fire and
 * quits on down then fire. A system hide and show leaves the race paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void thePauseMenuStopsTheClockAndQuitsOnlyWhenConfirmed() {
        GameDriver.start();
        GameDriver.pickLanguageAndSound(false);
        GameDriver.openStage(1, 1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForStart(3);
        // A second of throttle gives the car speed, so an unchanged z while paused shows that the
        // cars really stop.
        SoundCanvas.instance.keyPressed(GameDriver.UP);
        GameDriver.sleep(1000);
        SoundCanvas.instance.keyReleased(GameDriver.UP);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(RoadRaceScreen.paused);
        int z = GameDriver.player().z;
        GameDriver.sleep(1000);
        assertEquals(z, GameDriver.player().z);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the race to go on", () -> !RoadRaceScreen.paused);
        // At least the second slept while paused is counted here, and crossLine subtracts this
        // total from race times.
        assertTrue(RoadRaceScreen.pausedTotal >= 1000);

        // The menu's entries run resume, sound, vibration, quit from the top, and each press of
        // down moves one entry.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("sound on", () -> SoundCanvas.soundEnabled);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertFalse(SoundCanvas.vibrationEnabled);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the quit box", () -> RoadRaceScreen.pauseConfirmed);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the pause menu", () -> !RoadRaceScreen.pauseConfirmed);
        assertTrue(RoadRaceScreen.paused);
        assertEquals(3, Carousel.selected);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the race to go on", () -> !RoadRaceScreen.paused);

        // hideNotify pauses the main loop and the race together. The race stays paused after
        // showNotify until the player resumes it.
        SoundCanvas.instance.hideNotify();
        GameDriver.waitFor("the system pause", () -> Main.paused);
        assertTrue(RoadRaceScreen.paused);
        SoundCanvas.instance.showNotify();
        GameDriver.waitFor("the game loop", () -> !Main.paused);
        assertTrue(RoadRaceScreen.paused);

        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the quit box", () -> RoadRaceScreen.pauseConfirmed);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the main menu", () -> Main.currentScreen instanceof GameMenu && GameMenu.screenState == 0);
    }
}
