import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OptionsTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Each option row toggles its setting; back saves them, returns to the main menu, and a new
     * start of the game reads them back from the record store.
     */
    @Test
    public void optionsAreToggledSavedAndReadBack() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        Phone.start("--rms", "file");
        Phone.choose(2);
        for (int row = 0; row < 4; row++) {
            Phone.choose(row);
        }
        assertEquals("sound mode 2 is skipped", 0, GameCanvas.soundMode);
        assertFalse(GameCanvas.vibration);
        assertEquals(1, GameCanvas.units);
        assertTrue(GameCanvas.fewerObstacles);
        Phone.choose(0);
        assertEquals(1, GameCanvas.soundMode);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(120, GameCanvas.currentScreen);
        Properties loaded = Phone.restart("soundMode", "vibration", "units", "fewerObstacles");
        assertEquals("1", loaded.getProperty("soundMode"));
        assertEquals("false", loaded.getProperty("vibration"));
        assertEquals("1", loaded.getProperty("units"));
        assertEquals("true", loaded.getProperty("fewerObstacles"));
    }
}
