/*
 * Enters the About screen's key sequence through the running game and checks three things:
 * cheatIndex counts the matched keys, a wrong key sets it back to zero, and stageCount only
 * reaches 6 after the last key of the third round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {
    @Test
    public void theKeySequenceUnlocksAllTracksAndAWrongKeyRestartsIt() {
        GameDriver.start();
        GameDriver.pickLanguageAndSound(false);
        GameDriver.choose(5);
        GameDriver.waitFor("the about screen", () -> GameMenu.screenState == 7);
        int unlocked = StageScreen.stageCount;

        // Up then down leaves the index at 2. A second up breaks the sequence and the index falls
        // back to 0.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(2, GameMenu.cheatIndex);
        GameDriver.press(GameDriver.UP);
        assertEquals(0, GameMenu.cheatIndex);

        for (int round = 0; round < 3; round++) {
            GameDriver.press(GameDriver.UP);
            GameDriver.press(GameDriver.DOWN);
            GameDriver.press(GameDriver.LEFT);
            if (round == 2) {
                assertEquals(unlocked, StageScreen.stageCount);
            }
            GameDriver.press(GameDriver.RIGHT);
        }
        assertTrue(GameMenu.cheatDone);
        assertEquals(6, StageScreen.stageCount);
    }
}
