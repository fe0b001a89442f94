import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChampionshipTest {
    /**
     * A new career on very easy, at the career menu.
     */
    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.choose(1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(0);
        assertEquals(124, GameCanvas.currentScreen);
    }

    /**
     * Drives the current championship race to its results and continues to the standings.
     */
    private static void raceToStandings() {
        Phone.await("the race", () -> GameCanvas.currentScreen == 101 && Phone.idle());
        Phone.await("green", () -> GameCanvas.countdown > 75);
        if (GameCanvas.manualGears) {
            Phone.dragToFinish();
        } else {
            Phone.drive(() -> GameCanvas.currentScreen == 145);
        }
        Phone.press(Phone.SELECT);
        assertEquals(144, GameCanvas.currentScreen);
    }

    /**
     * The overview lists the first championship; select starts it, and after the first race the
     * standings hold the points of every racer. Leaving to the career menu keeps it running.
     */
    @Test
    public void a_standingsAfterOneRace() {
        Phone.choose(0);
        assertEquals(109, GameCanvas.currentScreen);
        assertEquals(0, GameCanvas.championship);
        Phone.press(Phone.RIGHT);
        assertEquals("no championship beyond the newest reached", 0, GameCanvas.championship);
        Phone.press(Phone.SELECT);
        assertEquals(2, GameCanvas.gameMode);
        raceToStandings();
        assertEquals(1, GameCanvas.raceInChampionship);
        int total = 0;
        for (byte points : GameCanvas.points) {
            total += points;
        }
        assertEquals(0 + 1 + 2 + 3, total);
        assertEquals(3, GameCanvas.points[GameCanvas.standings[0]]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(124, GameCanvas.currentScreen);
        Phone.choose(0);
        assertEquals("the running championship is offered", 134, GameCanvas.currentScreen);
        Phone.press(Phone.RIGHT_SOFT);
    }

    /**
     * The garage asks before it abandons a running championship; yes abandons it.
     */
    @Test
    public void b_garageAbandonsTheChampionship() {
        Phone.choose(2);
        assertEquals(139, GameCanvas.currentScreen);
        Phone.press(Phone.SELECT);
        assertEquals(103, GameCanvas.currentScreen);
        assertEquals(0, GameCanvas.raceInChampionship);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(0);
        assertEquals(109, GameCanvas.currentScreen);
        Phone.press(Phone.RIGHT_SOFT);
    }

    /**
     * The whole first championship: its races in turn; winning it pays the prize, unlocks the
     * next championship, its tracks and car 1, which the new car screen announces.
     */
    @Test
    public void c_winningTheFirstChampionshipPaysAndUnlocks() {
        Phone.choose(0);
        Phone.press(Phone.SELECT);
        int money = GameCanvas.money;
        for (int race = 0; race < 3; race++) {
            raceToStandings();
            if (race < 2) {
                Phone.press(Phone.SELECT);
            }
        }
        assertEquals("the player won", 0, GameCanvas.standings[0]);
        assertEquals(1, GameCanvas.championshipReached);
        assertEquals(money + 500, GameCanvas.money);
        assertEquals(1, GameCanvas.maxCarUnlocked);
        assertTrue(GameCanvas.unlockedTracks[2]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(135, GameCanvas.currentScreen);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(124, GameCanvas.currentScreen);
        Phone.choose(0);
        Phone.press(Phone.RIGHT);
        assertEquals("the next championship is offered", 1, GameCanvas.championship);
        Phone.press(Phone.RIGHT_SOFT);
    }

    /**
     * The dealer offers the unlocked car: too little money opens 130, enough buys it (129),
     * owns it and makes it current; then the dealer row is disabled.
     */
    @Test
    public void d_dealerSellsTheUnlockedCar() {
        assertEquals(0, GameCanvas.disabledMask);
        Phone.choose(3);
        assertEquals(105, GameCanvas.currentScreen);
        assertEquals(1, GameCanvas.shopCar);
        Phone.press(Phone.SELECT);
        assertEquals(130, GameCanvas.currentScreen);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.cheat();
        Phone.choose(1);
        int money = GameCanvas.money;
        Phone.choose(3);
        Phone.press(Phone.SELECT);
        assertEquals(129, GameCanvas.currentScreen);
        Phone.press(Phone.SELECT);
        assertEquals(103, GameCanvas.currentScreen);
        assertEquals(money - 1500, GameCanvas.money);
        assertTrue(GameCanvas.ownedCars[1]);
        assertEquals(1, GameCanvas.currentCar);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(124, GameCanvas.currentScreen);
        assertEquals(8, GameCanvas.disabledMask);
    }
}
