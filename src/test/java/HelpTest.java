import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
    @Test
    public void pagesAdvanceAndTheLastReturnsToTheMainMenu() {
        GameDriver.start();
        GameDriver.pickLanguageAndSound(false);
        GameDriver.choose(4);
        GameDriver.waitFor("the help", () -> GameMenu.screenState == 8);
        for (int page = 0; page < GameMenu.pageSpriteIds.length - 1; page++) {
            assertEquals(page, GameMenu.pageIndex);
            GameDriver.press(page % 2 == 0 ? GameDriver.FIRE : GameDriver.LEFT_SOFT);
        }
        assertEquals(GameMenu.pageSpriteIds.length - 1, GameMenu.pageIndex);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the main menu", () -> GameMenu.screenState == 0);
    }
}
