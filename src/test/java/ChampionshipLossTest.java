/*
 * Plays a whole four-race championship in which the player waits at the start until all five
 * rivals finish. After each race it checks that car 5, the player, is sixth in both finishOrder
 * and sortOrder and has no points. At the end it checks that the lost ending leads back to the
 * menu with only one track unlocked.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChampionshipLossTest {
    @Test
    public void finishingLastInEveryRaceEndsInTheLostEnding() {
        GameDriver.start();
        GameDriver.pickLanguageAndSound(false);
        GameDriver.openStage(0, 5);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the class choice", () -> StageScreen.phase == 0);
        GameDriver.press(GameDriver.FIRE);
        for (int race = 0; race < 4; race++) {
            GameDriver.waitFor("the preview", () -> Main.currentScreen instanceof StageScreen && StageScreen.phase == 2);
            GameDriver.press(GameDriver.FIRE);
            // With zero laps a car finishes on its first crossing of the line. That crossing takes
            // lap from -1 to 0, which is no longer below lapCount.
            GameDriver.waitForStart(0);
            GameDriver.waitFor("the rivals to finish", () -> RoadRaceScreen.finishedCount == 5);
            GameDriver.driveToFinish();
            assertEquals(5, StageScreen.finishOrder[5]);
            GameDriver.leaveResults();
            GameDriver.waitFor("the standings", () -> Main.currentScreen instanceof StageScreen && StageScreen.phase == 7);
            assertEquals(0, StageScreen.scores[5]);
            assertEquals(5, StageScreen.sortOrder[5]);
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.waitFor("the lost ending", () -> StageScreen.phase == 103);
        GameDriver.pressUntil("the menu", () -> Main.currentScreen instanceof GameMenu);
        GameDriver.waitFor("the main menu", () -> GameMenu.screenState == 0);
        assertEquals(1, StageScreen.stageCount);
    }
}
