/*
 * Toggles sound and vibration on the options carousel and checks each flag against its itemIndex,
 * which is 0 when the option is on and 1 when it is off. It then backs out to the main menu, which
 * leaves sound off and the menu on item 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundAndVibrationToggleAndBackReturns() {
        GameDriver.start();
        GameDriver.pickLanguageAndSound(false);
        GameDriver.choose(3);
        GameDriver.waitFor("the options", () -> GameMenu.screenState == 2);

        // Sound starts off because of the answer given at the prompt, so choosing item 1 turns it
        // on. Vibration starts on, so choosing item 2 turns it off.
        GameDriver.choose(1);
        GameDriver.waitFor("sound on", () -> SoundCanvas.soundEnabled);
        assertEquals(0, Carousel.itemIndex[1]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("sound off", () -> !SoundCanvas.soundEnabled);
        assertEquals(1, Carousel.itemIndex[1]);

        assertTrue(SoundCanvas.vibrationEnabled);
        GameDriver.choose(2);
        GameDriver.waitFor("vibration off", () -> !SoundCanvas.vibrationEnabled);
        assertEquals(1, Carousel.itemIndex[2]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("vibration on", () -> SoundCanvas.vibrationEnabled);
        assertEquals(0, Carousel.itemIndex[2]);

        GameDriver.choose(3);
        GameDriver.waitFor("the main menu", () -> GameMenu.screenState == 0);
        assertEquals(3, Carousel.selected);
        assertFalse(SoundCanvas.soundEnabled);
    }
}
