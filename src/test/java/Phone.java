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
        String[] all = new String[args.length + 6];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(new String[] {"--quiet", "--appclassloader", "system", "--propertiesjad", "target/MANIFEST.MF",
                "MainMidlet"}, 0, all, args.length, 6);
        Headless.main(all);
        await("the main menu", () -> GameCanvas.currentScreen == 120 && idle());
    }

    static boolean idle() {
        return GameCanvas.nextScreen == 0 && GameCanvas.pendingCommand == 0;
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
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
     * Moves the cursor of the current list to a row and selects it.
     */
    static void choose(int row) {
        while (GameCanvas.cursor != row) {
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
            System.out.println("field " + field + "=" + GameCanvas.class.getField(field).get(null));
        }
        System.exit(0);
    }
}
