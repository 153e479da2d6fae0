/*
 * Checks that a quick race will not start on a locked track. It then unlocks all tracks, picks the
 * third track and class 1, wins a zero-lap race against six cars and leaves the results for the
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickRaceTest {
    @Test
    public void lockedTrackClassRowRaceResultsAndBackToTheMenu() {
        GameDriver.start();
        GameDriver.pickLanguageAndSound(false);
        GameDriver.openStage(1, 1);
        assertEquals(1, StageScreen.stageCount);
        // Only track 0 is unlocked, so fire on track 1 keeps the stage screen showing. The next
        // right returns the selection to track 0.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, StageScreen.levelIndex);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.sleep(300);
        assertTrue(Main.currentScreen instanceof StageScreen);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, StageScreen.levelIndex);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the main menu", () -> Main.currentScreen instanceof GameMenu && GameMenu.screenState == 0);

        GameDriver.unlockAllTracks();
        GameDriver.openStage(1, 1);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        // Fire on a track moves on to subMode 1, where right changes raceClass.
        assertEquals(1, StageScreen.subMode);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, StageScreen.raceClass);
        GameDriver.press(GameDriver.FIRE);

        GameDriver.waitForStart(0);
        assertEquals(6, RoadRaceScreen.carCount);
        assertEquals(2, RoadRaceScreen.levelIndex);
        GameDriver.driveToFinish();
        assertEquals(3, RoadRaceScreen.raceState);
        GameDriver.leaveResults();
        GameDriver.waitFor("the main menu", () -> Main.currentScreen instanceof GameMenu && GameMenu.screenState == 0);
    }
}
