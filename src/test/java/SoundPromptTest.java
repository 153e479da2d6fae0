/*
 * Checks that choosing sound on sets the sound flag and that a music player then appears.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundPromptTest {
    @Test
    public void yesTurnsSoundOnAndOpensTheMainMenu() {
        GameDriver.start();
        GameDriver.pickLanguageAndSound(true);
        assertTrue(SoundCanvas.soundEnabled);
        // The player can appear later, so the test polls for it before asserting.
        GameDriver.waitFor("the title music player", () -> SoundCanvas.currentPlayer != null);
        assertNotNull(SoundCanvas.currentPlayer);
    }
}
