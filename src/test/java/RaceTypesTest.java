import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTypesTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /**
     * Main menu, quick race, then the race type: its setup screen (132), with one lap for the
     * circuit types.
     */
    private static void openSetup(int type) {
        Phone.choose(0);
        Phone.choose(type);
        assertEquals(132, GameCanvas.currentScreen);
        if (type != 1) {
            Phone.choose(0);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.SELECT);
        }
    }

    private static void startRace() {
        Phone.choose(7);
        Phone.await("the race", () -> GameCanvas.currentScreen == 101 && Phone.idle());
        Phone.await("green", () -> GameCanvas.countdown > 75);
    }

    private static void leaveResults() {
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(120, GameCanvas.currentScreen);
    }

    /**
     * A 400 m drag race on the straight track 8: UP gives throttle, then shifts up above the
     * code's threshold; the race reaches the results.
     */
    @Test
    public void a_dragRaceShiftsUpByHandToTheResults() {
        openSetup(1);
        while (GameCanvas.dragLength != 4) {
            Phone.choose(0);
        }
        startRace();
        assertEquals(8, GameCanvas.trackIndex);
        assertTrue(GameCanvas.manualGears);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("no upshift below the threshold", 0, GameCanvas.gear);
        assertTrue("shifted up by hand", Phone.dragToFinish() > 0);
        assertTrue(GameCanvas.finishTimes[0] > 0);
        leaveResults();
    }

    /**
     * An obstacle race spreads bonus objects on the road and reaches the results.
     */
    @Test
    public void b_obstacleRacePlacesBonusObjects() {
        openSetup(2);
        startRace();
        int bonus = 0;
        for (int slot = 7; slot < 7 + GameCanvas.obstacleCount; slot++) {
            if (GameCanvas.objectKind[slot] == 184 || GameCanvas.objectKind[slot] == 177) {
                bonus++;
            }
        }
        assertTrue(bonus > 0);
        Phone.drive(() -> GameCanvas.currentScreen == 145);
        assertTrue(GameCanvas.finishTimes[0] > 0);
        leaveResults();
    }

    /**
     * A time trial has no traffic row and no rivals on the road; its ramps add their penalty to
     * the opponent's time on the results (the player waits for the opponent to finish first).
     */
    @Test
    public void c_timeTrialAddsTheRampPenaltyToOpponents() {
        openSetup(3);
        assertEquals(16, GameCanvas.disabledMask);
        startRace();
        assertEquals(1, GameCanvas.racerCount);
        assertEquals(-1, GameCanvas.orderIndex[1]);
        int ramps = 0;
        for (int slot = 7; slot < 7 + GameCanvas.obstacleCount; slot++) {
            if (GameCanvas.objectKind[slot] == 1) {
                ramps++;
            }
        }
        assertTrue(ramps > 0);
        assertEquals(ramps * 60, GameCanvas.timePenalty);
        Phone.await("the opponent's finish", () -> GameCanvas.finishTimes[1] != 0);
        int opponentTime = GameCanvas.finishTimes[1];
        Phone.drive(() -> GameCanvas.currentScreen == 145);
        assertEquals(opponentTime + GameCanvas.timePenalty, GameCanvas.finishTimes[1]);
        leaveResults();
    }
}
