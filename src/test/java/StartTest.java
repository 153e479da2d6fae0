/*
 * Checks that after start the splash is at image 3 and a two-item carousel lists English first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashEndsOnTheLanguageCarousel() {
        GameDriver.start();
        assertEquals(3, SplashScene.imageIndex);
        assertEquals(2, Carousel.itemCount);
        assertEquals("English", Main.strings[Carousel.labels[0][0]]);
    }
}
