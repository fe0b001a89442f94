/*
 * Drives the game through Phone key presses and checks GameCanvas's static state through a career:
 * name entry and difficulty, garage paint and upgrades, a single race with the career car, and the
 * career kept across a restart. The tests share one running game and run in name order, each
 * starting at the career menu (screen 124) where the previous one left it. A temporary folder
 * serves as user.home for the whole class.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Name order is required, because each test starts from the screen and career the previous test
 * left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    /**
     * Created in start and deleted in clean by hand, since it is a plain static field rather than
     * a rule.
     */
    private static final TemporaryFolder HOME = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        HOME.create();
        // Set before Phone.start, so the game sees the temporary folder as its home directory.
        System.setProperty("user.home", HOME.getRoot().getPath());
        Phone.start("--rms", "file");
    }

    @AfterClass
    public static void clean() {
        HOME.delete();
    }

    /**
     * Career without a career opens name entry: arrows move over the grid, select adds, '#' and
     * the delete cell remove; then difficulty starts the career with car 0 and money 10.
     */
    @Test
    public void a_newCareerTakesTheNameAndDifficulty() {
        Phone.choose(1);
        assertEquals(102, GameCanvas.currentScreen);
        // RIGHT then SELECT adds a letter and '#' removes it again, leaving an empty name.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.POUND);
        assertEquals(0, GameCanvas.nameLength);
        // SELECT adds the same letter again, LEFT and SELECT add a second, and the cell four rows
        // down removes the last one, leaving the single letter checked below.
        Phone.press(Phone.SELECT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        for (int row = 0; row < 4; row++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        // The right soft key confirms the name and opens the difficulty choice, screen 131.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(131, GameCanvas.currentScreen);
        Phone.choose(2);
        assertEquals(124, GameCanvas.currentScreen);
        assertTrue(GameCanvas.careerStarted);
        assertEquals(2, GameCanvas.careerDifficulty);
        assertEquals(10, GameCanvas.money);
        assertEquals(0, GameCanvas.currentCar);
        assertTrue(GameCanvas.ownedCars[0]);
        assertEquals(1, GameCanvas.playerNameLength);
        assertEquals("B", 22, GameCanvas.playerName[0]);
        assertEquals("no unlocked car to buy: dealer disabled", 8, GameCanvas.disabledMask);
    }

    /**
     * Garage: a part too expensive opens 137; paint keeps a colour; with money, buying the next
     * level of a part takes its cost, owns the level and raises the car's stats; leaving saves.
     */
    @Test
    public void b_garagePaintsAndUpgrades() {
        Phone.choose(2);
        assertEquals(103, GameCanvas.currentScreen);
        Phone.press(Phone.SELECT);
        assertEquals(115, GameCanvas.currentScreen);
        Phone.choose(1);
        assertEquals(116, GameCanvas.currentScreen);
        Phone.choose(1);
        // With the starting money of 10 the part is too expensive: 137 opens and nothing is paid.
        assertEquals(137, GameCanvas.currentScreen);
        assertEquals(10, GameCanvas.money);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(0);
        assertEquals(108, GameCanvas.currentScreen);
        // The paint screen steps through 8 colours, so RIGHT then SELECT picks the next one,
        // wrapping from 7 to 0.
        int colour = (GameCanvas.carColors[0] + 1) % 8;
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        assertEquals(colour, GameCanvas.carColors[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(124, GameCanvas.currentScreen);
        // Back at the career menu the change has been saved, so nothing is left dirty.
        assertFalse(GameCanvas.careerDirty);
        Phone.press(Phone.RIGHT_SOFT);
        // Phone.cheat supplies the money for the purchase; money is read afterwards, so the check
        // below compares against the raised amount.
        Phone.cheat();
        Phone.choose(1);
        int money = GameCanvas.money;
        Phone.choose(2);
        int topSpeed = GameCanvas.statTopSpeed;
        Phone.press(Phone.SELECT);
        Phone.choose(1);
        Phone.choose(1);
        assertEquals(136, GameCanvas.currentScreen);
        int cost = GameCanvas.partCost;
        assertTrue(cost > 0);
        Phone.press(Phone.SELECT);
        assertEquals(116, GameCanvas.currentScreen);
        // The purchase takes exactly partCost and sets the first part's level to 1.
        assertEquals(money - cost, GameCanvas.money);
        assertEquals(1, GameCanvas.partLevels[0]);
        assertTrue(GameCanvas.statTopSpeed > topSpeed);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(124, GameCanvas.currentScreen);
    }

    /**
     * Single race: the owned car with its parts and colour, driven to the results, which return
     * to the career race setup.
     */
    @Test
    public void c_singleRaceUsesTheCareerCar() {
        Phone.choose(1);
        assertEquals(128, GameCanvas.currentScreen);
        assertEquals(113, GameCanvas.menuData[1]);
        Phone.choose(0);
        assertEquals(133, GameCanvas.currentScreen);
        Phone.choose(1);
        assertEquals(107, GameCanvas.currentScreen);
        Phone.press(Phone.SELECT);
        Phone.choose(0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.choose(5);
        Phone.await("the race", () -> GameCanvas.currentScreen == 101 && Phone.idle());
        assertEquals(1, GameCanvas.gameMode);
        assertEquals(GameCanvas.carColors[0], GameCanvas.carColor);
        // The bound is 76800 + 30 × 256 = 84480; the race car's top speed must exceed it once the
        // engine level counts.
        assertTrue("the engine level counts", GameCanvas.topSpeed[0] > 76800 + 30 * 256);
        // Driving waits until the countdown passes 75, the point this test calls green.
        Phone.await("green", () -> GameCanvas.countdown > 75);
        Phone.drive(() -> GameCanvas.currentScreen == 145);
        Phone.press(Phone.SELECT);
        assertEquals(133, GameCanvas.currentScreen);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(124, GameCanvas.currentScreen);
    }

    /**
     * The career is written to the record store and read back by a new start; New career on
     * the career menu starts over.
     */
    @Test
    public void d_careerIsKeptAcrossRestartsAndStartsOver() throws Exception {
        String[] fields = {"careerStarted", "money", "playerNameLength", "carColors", "partLevels", "ownedCars",
            "unlockedTracks", "championshipReached"};
        // Phone.restart returns the listed fields as strings after a new start; arrays are
        // compared through Arrays.toString, so every element must match in order.
        Properties kept = Phone.restart(fields);
        assertEquals("true", kept.getProperty("careerStarted"));
        assertEquals(String.valueOf(GameCanvas.money), kept.getProperty("money"));
        assertEquals("1", kept.getProperty("playerNameLength"));
        assertEquals(Arrays.toString(GameCanvas.carColors), kept.getProperty("carColors"));
        assertEquals(Arrays.toString(GameCanvas.partLevels), kept.getProperty("partLevels"));
        assertEquals(Arrays.toString(GameCanvas.ownedCars), kept.getProperty("ownedCars"));
        assertEquals(Arrays.toString(GameCanvas.unlockedTracks), kept.getProperty("unlockedTracks"));
        assertEquals("0", kept.getProperty("championshipReached"));
        // Option 4 begins a new career, back through name entry and difficulty, which resets money
        // to 10 and all 72 part levels to 0.
        Phone.choose(4);
        assertEquals(102, GameCanvas.currentScreen);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(0);
        assertEquals(124, GameCanvas.currentScreen);
        assertEquals(10, GameCanvas.money);
        assertArrayEquals(new byte[72], GameCanvas.partLevels);
    }
}
