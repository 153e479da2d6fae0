/*
 * Wins four one-lap championship races, with a quit and a restart after the first one. The restart
 * resumes from stored progress. The win sequence then unlocks a second track, which survives a
 * reload and is kept in a single record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ChampionshipTest {
    /**
     * Runs one race of the championship. It checks the preview's step label and track, wins the
     * race, and expects car 5 to gain 8 points each time, giving 8, 16, 24 and 32, and to top
     * sortOrder.
     */
    static void raceAndShowStandings(int race) {
        GameDriver.waitFor("the preview", () -> Main.currentScreen instanceof StageScreen && StageScreen.phase == 2);
        assertEquals((race + 1) + "/4", StageScreen.stepLabel);
        assertEquals(StageScreen.stageSlots[0][race], StageScreen.levelIndex);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForStart(1);
        assertEquals(6, RoadRaceScreen.carCount);
        GameDriver.driveToFinish();
        assertEquals(5, StageScreen.finishOrder[0]);
        GameDriver.leaveResults();
        GameDriver.waitFor("the standings", () -> Main.currentScreen instanceof StageScreen && StageScreen.phase == 7);
        assertEquals(8 * (race + 1), StageScreen.scores[5]);
        assertEquals(5, StageScreen.sortOrder[0]);
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void fourWonRacesGoOnAfterARestartAndEndInTheWinSequence() throws Exception {
        GameDriver.start();
        GameDriver.pickLanguageAndSound(false);
        GameDriver.openStage(0, 5);
        assertEquals(1, Carousel.itemCount);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the class choice", () -> StageScreen.phase == 0);
        GameDriver.press(GameDriver.FIRE);
        raceAndShowStandings(0);

        // The right soft key opens the quit box. Fire there returns to the same preview, while
        // down then fire leaves for the main menu.
        GameDriver.waitFor("the second preview", () -> StageScreen.phase == 2);
        assertTrue(StageScreen.championshipOngoing);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the quit box", () -> StageScreen.phase == 8);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the preview again", () -> StageScreen.phase == 2);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the quit box", () -> StageScreen.phase == 8);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the main menu", () -> Main.currentScreen instanceof GameMenu && GameMenu.screenState == 0);

        // What a restart forgets: everything but the record store.
        int[] scores = StageScreen.scores.clone();
        // Clearing these in-memory values means only the stored progress can bring back the
        // scores, class 0 and step 1 that are checked below.
        StageScreen.championshipOngoing = false;
        StageScreen.stepIndex = 0;
        StageScreen.raceClass = 2;
        Arrays.fill(StageScreen.scores, 0);
        GameDriver.openStage(0, 5);
        // With a championship under way the menu offers two items. Down picks the second one,
        // which resumes at the standings.
        assertEquals(2, Carousel.itemCount);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the standings", () -> StageScreen.phase == 7);
        assertArrayEquals(scores, StageScreen.scores);
        assertEquals(0, StageScreen.raceClass);
        assertEquals(1, StageScreen.stepIndex);
        GameDriver.press(GameDriver.FIRE);

        for (int race = 1; race < 4; race++) {
            raceAndShowStandings(race);
        }
        GameDriver.waitFor("the win sequence", () -> StageScreen.phase == 102);
        GameDriver.pressUntil("the menu", () -> Main.currentScreen instanceof GameMenu);
        GameDriver.waitFor("the main menu", () -> GameMenu.screenState == 0);
        assertEquals(2, StageScreen.stageCount);
        // Resetting stageCount and reloading shows that the second track was written to the JB
        // store, which holds one record.
        StageScreen.stageCount = 1;
        Main.loadProgress();
        assertEquals(2, StageScreen.stageCount);
        assertFalse(StageScreen.championshipOngoing);
        RecordStore store = RecordStore.openRecordStore("JB", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}
