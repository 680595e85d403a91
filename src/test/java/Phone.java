import java.lang.reflect.Field;
import java.util.ArrayList;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.j2se.J2SEDevice;

/** Test helper: MicroEmulator's headless 96x65 device with records kept in memory, set up once. */
public class Phone {

    static boolean ready;

    static synchronized void start() throws Exception {
        if (ready) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        ArrayList args = new ArrayList();
        args.add("--rms");
        args.add("memory");
        args.add("--resizableDevice");
        args.add("96");
        args.add("65");
        ((Common) field.get(headless)).initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        MIDletBridge.setCurrentMIDlet(new Olga());
        ready = true;
    }

    /** A game screen with strings, fonts, menus and board loaded, as the splash leaves it. */
    static GameScreen game() throws Exception {
        start();
        GameScreen game = new GameScreen();
        game.initGame();
        game.initialized = true;
        return game;
    }

    /** Starts the game's own loop in a thread of its own, a MIDlet's thread as the emulator makes it. */
    static void run(GameScreen game) {
        game.running = true;
        new MIDletThread(game).start();
    }

    /** Holds a key for a few frames, then lets it go. */
    static void press(GameScreen game, int key) throws Exception {
        game.keyPressed(key);
        Thread.sleep(150);
        game.keyReleased(key);
        Thread.sleep(200);
    }

    /** Waits up to the given seconds for the condition, and says whether it came. */
    static boolean until(double seconds, java.util.function.BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return condition.getAsBoolean();
    }

    /** Starts level n as the level intro does, and lets the hero settle on the floor. */
    static GameScreen level(int n) throws Exception {
        GameScreen game = game();
        GameScreen.level = n;
        game.loadLevel();
        GameScreen.state = GameScreen.STATE_GAME;
        for (int i = 0; i < 10; i++) {
            game.board.update();
        }
        return game;
    }
}
