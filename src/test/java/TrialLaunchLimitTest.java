/*
 * Runs three launches of the game one after another, each in a child JVM that re-enters this class
 * through main with user.home set to one shared directory, so the record stores written by one
 * launch are read by the next. The parent waits for each child and fails with that child's log if
 * it hung or exited non-zero. Each child checks that the launch count in record "pc" and in the
 * trial state equals its own number, then acts on the screen that count should bring.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.microemu.app.ui.Message;

// JOBS 12, a trial of two launches (DCHOC-12, counted in record "pc"): three launches, each in its own
// JVM on the same records; the third shows only the trial-ended screen, whose Buy opens the link and quits
public class TrialLaunchLimitTest {
    @Test
    public void theThirdLaunchOnlyOffersTheLink() throws Exception {
        File home = new File(System.getProperty("user.home"), "trial-launches");
        // Emptied first so the count starts from nothing; stores left from an earlier run would
        // shift every launch's number.
        delete(home);
        home.mkdirs();
        for (int launch = 1; launch <= 3; launch++) {
            File log = new File(home, "launch" + launch + ".log");
            Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                    "TrialLaunchLimitTest", "" + launch).redirectErrorStream(true).redirectOutput(log).start();
            // The && only reads exitValue when the child has ended; destroyForcibly stops one that
            // is still running after 60 seconds.
            boolean ended = process.waitFor(60, TimeUnit.SECONDS);
            process.destroyForcibly();
            String output = new String(Files.readAllBytes(log.toPath()));
            assertTrue("launch " + launch + ":\n" + output, ended && process.exitValue() == 0);
        }
    }

    // one launch, in a child JVM
    public static void main(String[] args) {
        try {
            launch(Integer.parseInt(args[0]));
            // The exit code is how the parent learns the outcome: 0 on success, 1 after the stack
            // trace.
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    private static void launch(int launch) throws Exception {
        List<String> requests = new Vector<String>();
        // Collects the emulator's messages that mention a URL, so the Buy link's request can be
        // checked below.
        Message.addListener((level, title, text, e) -> {
            if (text.contains("URL")) {
                requests.add(text);
            }
        });
        Phone.start(true, "DCHOC-7: en", "DCHOC-10: http://full.example/", "DCHOC-12: 2");
        Phone.waitFor("the trial screen at start", () -> Phone.state() == 9, 10000);
        // The first byte of record "pc" holds the count: launch 3 reads 3.
        assertEquals(launch, GameScreen.readRecord("pc")[0]);
        assertEquals(launch, trial("i__uses"));
        if (launch <= 2) {
            assertEquals("the trial info", 0, trial("i__screenStates"));
            Phone.key(Phone.LEFT_SOFT);
            Phone.waitFor("the sound prompt", () -> Phone.state() == 2 && Phone.screenId() == 2, 5000);
            return;
        }
        assertEquals("the trial-ended screen", 1, trial("i__screenStates"));
        Phone.keys(53, 56, 50);
        // Select, down and up still leave the trial-ended screen showing.
        assertEquals(9, Phone.state());
        // Buy quits at once: the quitting game hands the held key back as released, so no Phone.key
        Phone.waitFor("input", () -> ((int[]) Phone.get("DCTriangle", "stateCounters"))[7] <= 0, 5000);
        Phone.screen().keyPressed(Phone.LEFT_SOFT);
        Phone.waitFor("the game to quit", () -> GameMidlet.getInstance().destroyed, 5000);
        Phone.waitFor("the link requested", () -> !requests.isEmpty(), 5000);
        assertTrue(requests.get(0), requests.get(0).endsWith(": http://full.example/"));
    }

    private static int trial(String name) throws Exception {
        Field field = TrialManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Integer) field.get(GameScreen.getCache());
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                delete(child);
            }
        }
        file.delete();
    }
}
