import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game's MIDlet in MicroEmulator's headless phone, which paints it as the phone would,
 * and presses the phone's keys through the emulator's own event queue.
 */
final class Phone {
    static final int SELECT = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int POUND = 35;

    private Phone() {
    }

    /**
     * Starts MainMidlet with the suite's manifest and waits for the main menu. Extra arguments go
     * to the emulator ("--rms file" keeps the record stores under user.home).
     */
    static void start(String... args) {
        launch(args);
        await("the main menu", () -> GameCanvas.currentScreen == 120 && idle());
    }

    /**
     * Starts MainMidlet with the suite's manifest, as start does, without waiting.
     */
    static void launch(String... args) {
        String[] all = new String[args.length + 6];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(new String[] {"--quiet", "--appclassloader", "system", "--propertiesjad", "target/MANIFEST.MF",
                "MainMidlet"}, 0, all, args.length, 6);
        Headless.main(all);
    }

    static boolean idle() {
        return GameCanvas.nextScreen == 0 && GameCanvas.pendingCommand == 0;
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.currentScreen + ")");
            }
            pause(5);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Presses and releases a key, then waits until the game has taken it and settled.
     */
    static void press(int keyCode) {
        hold(keyCode, 60);
    }

    static void hold(int keyCode, long millis) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        pause(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        pause(60);
        await("the game to settle", Phone::idle);
    }

    /**
     * Drives the player's car until the condition holds: throttle, and steering into the lane
     * that stays clear longest.
     */
    static void drive(BooleanSupplier until) {
        int held = 0;
        long end = System.currentTimeMillis() + 150000;
        int lastZ = -1;
        long moved = System.currentTimeMillis();
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out driving (screen " + GameCanvas.currentScreen + ")");
            }
            if (GameCanvas.posZ[0] != lastZ) {
                lastZ = GameCanvas.posZ[0];
                moved = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - moved > 1000) {
                // Blocked: back off a little, as a player would.
                if (held != 0) {
                    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(held);
                    held = 0;
                }
                hold(DOWN, 1200);
                moved = System.currentTimeMillis();
            }
            // The lane whose first blocking object is furthest ahead, the nearest such lane on a
            // tie; a ramp blocks only with its sides.
            int lane = 0;
            int laneFree = -1;
            for (int candidate = -4500; candidate <= 4500; candidate += 3000) {
                int free = 60000;
                for (int obj = 1; obj < 7 + GameCanvas.obstacleCount; obj++) {
                    int ahead = (GameCanvas.posZ[obj] - GameCanvas.posZ[0] + GameCanvas.trackLength)
                            % GameCanvas.trackLength;
                    int side = Math.abs(GameCanvas.posX[obj] - candidate);
                    boolean blocks = GameCanvas.objectKind[obj] == 1 && obj > 6 ? side > 3000 && side < 6000
                            : side < 2800;
                    if ((obj > 6 || GameCanvas.orderIndex[obj] >= 0) && ahead < free && blocks) {
                        free = ahead;
                    }
                }
                if (free > laneFree || free == laneFree
                        && Math.abs(candidate - GameCanvas.posX[0]) < Math.abs(lane - GameCanvas.posX[0])) {
                    lane = candidate;
                    laneFree = free;
                }
            }
            int target = Math.max(-4500, Math.min(4500, (lane - GameCanvas.posX[0]) / 2));
            int key = GameCanvas.throttleMode[0] == 0 || GameCanvas.steerHold > 8 ? UP
                    : GameCanvas.steerAngle < target - 400 ? RIGHT : GameCanvas.steerAngle > target + 400 ? LEFT : 0;
            if (key != held) {
                if (held != 0) {
                    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(held);
                }
                if (key != 0) {
                    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
                }
                held = key;
            }
            pause(20);
        }
        if (held != 0) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(held);
        }
    }

    /**
     * Drag race: throttle, then a shift up each time the speed passes the gear's upshift point,
     * to the results. Returns the highest gear reached.
     */
    static int dragToFinish() {
        press(UP);
        int highest = 0;
        while (GameCanvas.currentScreen != 145) {
            highest = Math.max(highest, GameCanvas.gear);
            if (GameCanvas.gear < GameCanvas.gearCount - 1
                    && GameCanvas.speeds[0] > GameCanvas.gearShiftSpeed[GameCanvas.gear]) {
                press(UP);
            }
            pause(10);
        }
        return highest;
    }

    /**
     * From the main menu: the About screen's code, which adds money, then back to the main menu.
     */
    static void cheat() {
        choose(3);
        for (int key : new int[] {'2', '4', '3', '2', '8'}) {
            press(key);
        }
        press(RIGHT_SOFT);
    }

    /**
     * Moves the cursor of the current list to a row and selects it.
     */
    static void choose(int row) {
        for (int tries = 0; GameCanvas.cursor != row; tries++) {
            if (tries > 32) {
                throw new AssertionError("no row " + row + " on screen " + GameCanvas.currentScreen);
            }
            press(DOWN);
        }
        press(SELECT);
    }

    /**
     * The colour of a pixel of the phone's screen, -1 before its first paint.
     */
    static int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice()
                .getDeviceDisplay()).getDisplayImage();
        return screen == null ? -1 : ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xffffff;
    }

    /**
     * Starts the game again in a new JVM with the same record stores and returns the named
     * static fields of GameCanvas as it loaded them.
     */
    static Properties restart(String... fields) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-Duser.home=" + System.getProperty("user.home"), "-cp",
                System.getProperty("java.class.path"), "Phone"));
        command.addAll(Arrays.asList(fields));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Properties values = new Properties();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = reader.readLine()) != null;) {
                if (line.startsWith("field ")) {
                    values.setProperty(line.substring(6, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
                }
            }
        }
        process.waitFor();
        return values;
    }

    /**
     * The second start of restart: prints "field name=value" for each named field.
     */
    public static void main(String[] fields) throws Exception {
        start("--rms", "file");
        for (String field : fields) {
            Object value = GameCanvas.class.getField(field).get(null);
            System.out.println("field " + field + "="
                    + (value instanceof byte[] ? Arrays.toString((byte[]) value) : value instanceof boolean[]
                            ? Arrays.toString((boolean[]) value) : String.valueOf(value)));
        }
        System.exit(0);
    }
}
