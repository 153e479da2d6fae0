/*
 * Pages through the help, alternating fire and the left soft key to show that each one advances a
 * single page. Fire on the last page returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
    @Test
    public void pagesAdvanceAndTheLastReturnsToTheMainMenu() {
        GameDriver.start();
        GameDriver.pickLanguageAndSound(false);
        GameDriver.choose(4);
        GameDriver.waitFor("the help", () -> GameMenu.screenState == 8);
        for (int page = 0; page < GameMenu.helpPages.length - 1; page++) {
            assertEquals(page, GameMenu.helpPage);
            GameDriver.press(page % 2 == 0 ? GameDriver.FIRE : GameDriver.LEFT_SOFT);
        }
        assertEquals(GameMenu.helpPages.length - 1, GameMenu.helpPage);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the main menu", () -> GameMenu.screenState == 0);
    }
}
