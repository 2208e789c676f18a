import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/*
 * Test helper: runs the MIDlet DCTriangle the way the phone does, in MicroEmulator's device with
 * no window, on the test's own class loader; keys and taps go in through GameScreen.
 */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private Phone() {
    }

    // starts the MIDlet; props are JAD properties as "name: value" lines; "--rms file" keeps records
    static void start(boolean keepRecords, String... props) throws Exception {
        // A throwaway JAD; MIDlet-1 names DCTriangle as the MIDlet class.
        File jad = File.createTempFile("dctriangle", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: DCTriangle,,DCTriangle\nMIDlet-Name: DCTriangle\nMIDlet-Vendor: DCTriangle\n"
                + "MIDlet-Version: 1.0.0\nMIDlet-Jar-URL: DCTriangle.jar\n");
        for (String prop : props) {
            out.write(prop + "\n");
        }
        out.close();
        // The system class loader lets the tests reach the game's statics directly; "memory"
        // records start empty on each start, "file" keeps them.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", keepRecords ? "file" : "memory",
                "DCTriangle", "--propertiesjad", jad.getPath()});
        // The instance is checked first, since screen() needs it.
        waitFor("the game screen", () -> GameMidlet.getInstance() != null && screen() != null, 10000);
    }

    static GameScreen screen() {
        // Fails with ClassCastException while another Displayable is current.
        return (GameScreen) Display.getDisplay(GameMidlet.getInstance()).getCurrent();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms; on timeout an AssertionError fails the test with what was awaited.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    // presses and releases a key, then waits until the game loop has taken it
    static void key(int code) throws Exception {
        // Input sent before the game is ready is dropped, so the press waits for it.
        ready();
        screen().keyPressed(code);
        // Released only once the loop has taken the press.
        waitFor("key " + code + " taken", () -> !(Boolean) get("DCTriangle", "hasPendingKey"), 5000);
        screen().keyReleased(code);
        Thread.sleep(60);
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    static void tap(int x, int y) throws Exception {
        ready();
        // Held 60 ms before the release.
        screen().pointerPressed(x, y);
        Thread.sleep(60);
        screen().pointerReleased(x, y);
        waitFor("tap taken", () -> !(Boolean) get("DCTriangle", "hasPendingTouch"), 5000);
        Thread.sleep(60);
    }

    // the game drops input while a screen change is under way and while input is queued
    private static void ready() throws Exception {
        // stateCounters[7] above 0 is the screen change under way.
        waitFor("input to be taken", () -> ((int[]) get("DCTriangle", "stateCounters"))[7] <= 0
                && !(Boolean) get("DCTriangle", "hasPendingKey") && !(Boolean) get("DCTriangle", "hasPendingTouch"),
                5000);
    }

    // a static field of a game class, private or not
    static Object get(String className, String name) throws Exception {
        // Class.forName here resolves through this class's loader, the one the game runs on.
        // Static fields only: get(null) on an instance field throws.
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void set(String className, String name, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static int state() throws Exception {
        return DCTriangle.currentState;
    }

    static int screenId() throws Exception {
        return (Integer) get("DCTriangle", "currentScreenId");
    }

    interface Step {
        void run() throws Exception;
    }

    // runs a step on the game's thread, between two frames; its failure fails the test
    static void onGame(Step step) throws Exception {
        Throwable[] failure = new Throwable[1];
        boolean[] done = new boolean[1];
        // Runs on the display's thread between frames, where the game reads its statics.
        Display.getDisplay(GameMidlet.getInstance()).callSerially(() -> {
            try {
                step.run();
            } catch (Throwable e) {
                failure[0] = e;
            }
            done[0] = true;
        });
        // A step running past 20 s fails as a timeout.
        waitFor("the game thread", () -> done[0], 20000);
        // Rethrown as it is, so a failed assertion is reported, not a timeout.
        if (failure[0] instanceof Exception) {
            throw (Exception) failure[0];
        }
        if (failure[0] != null) {
            throw (Error) failure[0];
        }
    }
}
