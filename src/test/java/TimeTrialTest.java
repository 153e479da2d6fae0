/*
 * Runs one single-car timed race from stage choice to the records screen, checking that the finish
 * time is stored, formatted, saved and reloaded, then browses the records by level. The screens
 * share static fields, which the test reads after each key press.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class TimeTrialTest {
    @Test
    public void aTimedRaceAloneGoesIntoTheSavedRecords() {
        GameDriver.start();
        GameDriver.pickLanguageAndSound(false);
        GameDriver.unlockAllTracks();
        GameDriver.openStage(2, 3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the track choice", () -> StageScreen.phase == 1);
        // Before any race, the best-time label shows the placeholder text.
        assertEquals(StageScreen.placeholderText, StageScreen.bestTimeLabel);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);

        GameDriver.waitForStart(3);
        assertEquals(1, RoadRaceScreen.carCount);
        assertEquals("/3", RoadRaceScreen.lapLabel);
        // Lowered to 1 before driving, unlike the three laps the label shows.
        RoadRaceScreen.lapCount = 1;
        GameDriver.driveToFinish();
        int time = (int) RoadRaceScreen.finishTime;
        assertTrue(time > 0);
        assertEquals(time, StageScreen.stageTimes[0][0]);
        // Only the first slot takes the new time; the second keeps 599999, the same value the test
        // later uses to blank every slot.
        assertEquals(599999, StageScreen.stageTimes[0][1]);
        assertEquals(0, StageScreen.menuCursor);
        assertNotNull(RoadRaceScreen.lapTimeLabel);
        assertTrue(StageScreen.bestTimes[0] <= time);
        // formatTime fills a six-character buffer, and the race message must equal that text.
        char[] formatted = new char[6];
        RoadRaceScreen.formatTime(time, formatted);
        assertEquals(new String(formatted), RoadRaceScreen.messageText);

        GameDriver.leaveResults();
        GameDriver.waitFor("the records", () -> Main.currentScreen instanceof StageScreen && StageScreen.phase == 4);
        assertEquals(RoadRaceScreen.messageText, StageScreen.rowLabels[0]);
        assertEquals(StageScreen.placeholderText, StageScreen.rowLabels[1]);

        // Copies each of the six rows, then overwrites them and the best time with 599999, so only
        // loadProgress can restore the expected values.
        int[][] saved = new int[6][];
        for (int i = 0; i < 6; i++) {
            saved[i] = StageScreen.stageTimes[i].clone();
            Arrays.fill(StageScreen.stageTimes[i], 599999);
        }
        int best = StageScreen.bestTimes[0];
        StageScreen.bestTimes[0] = 599999;
        Main.loadProgress();
        assertArrayEquals(saved, StageScreen.stageTimes);
        assertEquals(best, StageScreen.bestTimes[0]);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the time trial list", () -> StageScreen.phase == 3);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the records", () -> StageScreen.phase == 4 && StageScreen.browsingRecords);
        assertEquals(RoadRaceScreen.messageText, StageScreen.rowLabels[0]);
        // RIGHT and LEFT step levelIndex by one; level 1 has no record yet, so its first row shows
        // the placeholder.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, StageScreen.levelIndex);
        assertEquals(StageScreen.placeholderText, StageScreen.rowLabels[0]);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, StageScreen.levelIndex);
        assertEquals(RoadRaceScreen.messageText, StageScreen.rowLabels[0]);
    }
}
