import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {
    /**
     * Started from MainMidlet, the phone shows splash 1, then splash 2, then the main menu with
     * all of /d loaded.
     */
    @Test
    public void showsBothSplashesThenTheMainMenu() {
        Phone.launch();
        Phone.await("splash 1", () -> Phone.pixel(64, 64) == 0x3366CC);
        Phone.await("splash 2", () -> Phone.pixel(64, 64) == 0x223355);
        Phone.await("the main menu", () -> GameCanvas.currentScreen == 120);
        assertEquals(10, GameCanvas.frameCounter);
        Phone.await("the menu drawn", () -> Phone.pixel(2, 2) == 0x7A000C);
        assertTrue(MainMidlet.started);
    }
}
