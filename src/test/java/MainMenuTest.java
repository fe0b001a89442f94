import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;
import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /**
     * The main menu plays its music, and each item leads where the code sends it: quick race
     * (128), career without a career (name entry 102), options (121) and About (122).
     */
    @Test
    public void itemsLeadWhereTheCodeSendsThem() {
        assertNotNull(Sound.playing);
        int[] screens = {128, 102, 121, 122};
        for (int item = 0; item < screens.length; item++) {
            Phone.choose(item);
            assertEquals(screens[item], GameCanvas.currentScreen);
            assertNull(Sound.playing);
            if (item == 1) {
                Phone.press(Phone.RIGHT_SOFT);
                assertEquals(131, GameCanvas.currentScreen);
            }
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(120, GameCanvas.currentScreen);
        }
    }

    /**
     * About shows MIDlet-Version from the manifest; the digit code typed there opens 140 and
     * gives money, every track and every car in quick races.
     */
    @Test
    public void aboutShowsTheVersionAndTheCodeOpensTheCheat() {
        Phone.choose(3);
        byte[] shown = new byte[5];
        System.arraycopy(GameCanvas.textBuffer, GameCanvas.textLen - 5, shown, 0, 5);
        assertArrayEquals(new byte[] {1, 10, 0, 10, 0}, shown);
        int money = GameCanvas.money;
        for (int key : new int[] {'2', '4', '3', '2', '8'}) {
            Phone.press(key);
        }
        assertEquals(140, GameCanvas.currentScreen);
        assertEquals(money + 10000, GameCanvas.money);
        assertEquals(8, GameCanvas.maxCarQuick);
        for (boolean unlocked : GameCanvas.unlockedTracks) {
            assertTrue(unlocked);
        }
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(120, GameCanvas.currentScreen);
    }
}
