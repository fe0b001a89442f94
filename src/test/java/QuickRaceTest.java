import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickRaceTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /**
     * Main menu, quick race, race: the setup screen (132).
     */
    private static void openSetup() {
        Phone.choose(0);
        Phone.choose(0);
        assertEquals(132, GameCanvas.currentScreen);
    }

    private static void startRace() {
        Phone.choose(7);
        Phone.await("the race", () -> GameCanvas.currentScreen == 101 && Phone.idle());
    }

    /**
     * A one-lap race with one opponent is driven to the results, which rank both cars and give
     * the player's time; continue returns to the setup.
     */
    @Test
    public void a_oneLapRaceReachesTheResults() {
        openSetup();
        Phone.choose(0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(1, GameCanvas.quickLaps);
        startRace();
        assertEquals(2, GameCanvas.racerCount);
        Phone.await("green", () -> GameCanvas.countdown > 75);
        Phone.drive(() -> GameCanvas.currentScreen == 145);
        assertEquals(1, GameCanvas.ranks[0] + GameCanvas.ranks[1]);
        assertTrue(GameCanvas.finishTimes[0] > 0);
        assertNotEquals(0, GameCanvas.finishTimes[1]);
        Phone.press(Phone.SELECT);
        assertEquals(132, GameCanvas.currentScreen);
        Phone.press(Phone.RIGHT_SOFT);
    }

    /**
     * The pause menu: continue (the race stays paused until the right key), options and back,
     * with the obstacle notice, restart, and quit; hiding the game pauses it too.
     */
    @Test
    public void b_pauseMenuLeadsWhereTheCodeSays() {
        openSetup();
        startRace();
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(GameCanvas.paused);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(GameCanvas.paused);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(125, GameCanvas.currentScreen);
        Phone.choose(0);
        assertEquals(101, GameCanvas.currentScreen);
        assertTrue(GameCanvas.paused);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(GameCanvas.paused);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(2);
        assertEquals(121, GameCanvas.currentScreen);
        Phone.choose(3);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(143, GameCanvas.currentScreen);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(125, GameCanvas.currentScreen);
        Phone.pause(1000);
        Phone.choose(1);
        assertEquals(101, GameCanvas.currentScreen);
        assertTrue(GameCanvas.raceTime < 25);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(3);
        assertEquals(120, GameCanvas.currentScreen);
    }

    /**
     * Throttle before green is a false start: screen 127 after the delay, where retry starts the
     * race again and quit leaves to the main menu.
     */
    @Test
    public void c_falseStartEndsInItsScreen() {
        openSetup();
        startRace();
        Phone.press(Phone.UP);
        assertTrue(GameCanvas.falseStart);
        Phone.await("the false start screen", () -> GameCanvas.currentScreen == 127 && Phone.idle());
        Phone.press(Phone.SELECT);
        Phone.await("the race again", () -> GameCanvas.currentScreen == 101 && Phone.idle());
        assertFalse(GameCanvas.falseStart);
        Phone.press('2');
        Phone.await("the false start screen", () -> GameCanvas.currentScreen == 127 && Phone.idle());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(120, GameCanvas.currentScreen);
    }

    /**
     * The setup rows: track and laps (110), car (106), colour, tuning, traffic, opponents and
     * difficulty.
     */
    @Test
    public void d_setupRowsChangeTheRace() {
        openSetup();
        Phone.choose(0);
        assertEquals(110, GameCanvas.currentScreen);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        assertEquals(1, GameCanvas.quickTrack);
        assertEquals(2, GameCanvas.quickLaps);
        Phone.choose(1);
        assertEquals(106, GameCanvas.currentScreen);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        assertEquals(132, GameCanvas.currentScreen);
        assertEquals(1, GameCanvas.quickCar);
        for (int row = 2; row < 7; row++) {
            Phone.choose(row);
        }
        assertEquals(1, GameCanvas.quickColor);
        assertEquals(1, GameCanvas.quickUpgraded);
        assertEquals(0, GameCanvas.quickTraffic);
        assertEquals(2, GameCanvas.quickOpponents);
        assertEquals(2, GameCanvas.quickDifficulty);
        startRace();
        assertEquals(4, GameCanvas.racerCount);
        assertEquals(1, GameCanvas.trackIndex);
        assertFalse(GameCanvas.trafficEnabled);
        assertTrue(GameCanvas.hasNitro);
    }

    /**
     * Reversing from the start line with an object less than 2.5 segments behind it, just before
     * the end of the track, stops the car 2.5 segments ahead of the object (track 1, set by d_,
     * ends on a straight).
     */
    @Test
    public void e_reversingFromTheStartLineStopsAtAnObjectBehind() {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(3);
        openSetup();
        startRace();
        Phone.await("green", () -> GameCanvas.countdown > 75);
        int slot = GameCanvas.orderIndex[0];
        do {
            slot = (slot + GameCanvas.sortedLast) % GameCanvas.sortedCount;
        } while (GameCanvas.sortedObjects[slot] <= 6);
        int obj = GameCanvas.sortedObjects[slot];
        GameCanvas.posX[obj] = GameCanvas.posX[0];
        GameCanvas.posZ[obj] = GameCanvas.trackLength - 4096;
        Phone.hold(Phone.DOWN, 1000);
        assertEquals(1024, GameCanvas.posZ[0]);
    }
}
