/*
 * After two presses right it picks a language and checks that its table holds 173 non-null
 * strings, with the JAD version at index 99. It then switches language through the options and
 * checks that the new table differs. Finally it checks that loading an oversized resource as a
 * string table comes to an end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void eachLanguageLoadsItsWholeTable() throws Exception {
        GameDriver.start();
        assertEquals(1, Carousel.selected);
        GameDriver.press(GameDriver.RIGHT);
        // Waiting for angle to reach targetAngle lets the ring finish turning before the next key
        // is pressed.
        GameDriver.waitFor("the ring to stop at the first item", () -> Carousel.angle == Carousel.targetAngle);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitFor("the ring to stop at the second item", () -> Carousel.angle == Carousel.targetAngle);
        GameDriver.pickLanguageAndSound(false);
        assertFalse(SoundCanvas.soundEnabled);
        String[] czech = Main.strings;
        assertEquals(173, czech.length);
        for (String s : czech) {
            assertNotNull(s);
        }
        assertEquals("v" + GameDriver.jadVersion(), czech[99]);

        GameDriver.choose(3);
        GameDriver.waitFor("the options", () -> GameMenu.screenState == 2);
        GameDriver.choose(0);
        GameDriver.waitFor("the language carousel", () -> GameMenu.screenState == 1);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the options again", () -> GameMenu.screenState == 2);
        assertEquals(173, Main.strings.length);
        assertEquals("Championship", Main.strings[1]);
        assertFalse(czech[1].equals(Main.strings[1]));
        assertEquals("v" + GameDriver.jadVersion(), Main.strings[99]);

        // A resource as long as the text buffer or longer fills it and loading still ends.
        Thread load = new Thread(() -> Main.loadStringTable("/JButton_title_Screen03.png", 173, 0, -1));
        load.setDaemon(true);
        load.start();
        load.join(5000);
        assertFalse(load.isAlive());
    }
}
