import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class ExitTest {
    /**
     * Exit on the main menu ends the game loop, and MainMidlet tells the emulator it is
     * destroyed, which shows its launcher again.
     */
    @Test
    public void exitEndsTheGameAndTheMidlet() {
        Phone.start();
        Phone.choose(4);
        Phone.await("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        assertTrue(GameCanvas.quitRequested);
    }
}
