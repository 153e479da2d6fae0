/*
 * Checks the exit box from the main menu. Fire on its first choice returns to the menu. Down then
 * fire destroys the MIDlet, which leaves Main.instance null and exitRequested set.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void noReturnsToTheMenuAndYesDestroysTheMidlet() {
        GameDriver.start();
        GameDriver.pickLanguageAndSound(false);
        GameDriver.choose(6);
        GameDriver.waitFor("the exit box", () -> GameMenu.screenState == 6);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the main menu", () -> GameMenu.screenState == 0);

        // The menu is still on the exit item, so fire alone reopens the box.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the exit box", () -> GameMenu.screenState == 6);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the MIDlet to be destroyed", () -> Main.instance == null);
        assertTrue(Main.exitRequested);
        assertNull(Main.instance);
    }
}
