import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

// JOBS 12, a timed trial (DCHOC-11): only time in play counts; the trial info from the menu [109]
// stops the clock; when the time is up play ends in the trial screen, which only quits
public class TrialTimeoutTest {
    @Test
    public void playEndsWhenTheTrialTimeIsUp() throws Exception {
        Phone.start(false, "DCHOC-7: en", "DCHOC-10: nolink", "DCHOC-11: 1");
        Phone.waitFor("the trial info at start", () -> Phone.state() == 9, 10000);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the sound prompt", () -> Phone.state() == 2 && Phone.screenId() == 2, 5000);
        Phone.keys(Phone.RIGHT_SOFT, 53, 53);
        Phone.waitFor("the main menu", () -> Phone.state() == 2 && Phone.screenId() == 3, 5000);
        Menu menu = ((Menu[]) Phone.get("DCTriangle", "screens"))[3];
        int[] rows = (int[]) field(menu, "rowCommands");
        // The trial row takes the first place, which pushes the quick game down to the second row.
        assertEquals("the trial row first", 109, rows[0]);
        assertFalse("no More games without DCHOC-5", Arrays.toString(rows).contains("104"));
        // 1.5 s spent in the menus must add nothing to the elapsed time.
        Thread.sleep(1500);
        assertEquals("menus are not play time", 0, trial("i__elapsed"));

        // The left soft key opens the highlighted first row, the trial info (screen state 2).
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the trial info", () -> Phone.state() == 9 && trial("i__screenStates") == 2, 5000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.state() == 2 && Phone.screenId() == 3, 5000);
        // This moves down one row to the quick game, below the trial row.
        Phone.key(56);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the quick game", () -> Phone.state() == 5, 5000);
        Phone.waitFor("the trial-ended screen", () -> Phone.state() == 9 && trial("i__screenStates") == 1, 10000);
        assertTrue(trial("i__elapsed") > 1000);
        // Exit quits at once: the quitting game hands the held key back as released, so no Phone.key
        Phone.waitFor("input", () -> ((int[]) Phone.get("DCTriangle", "stateCounters"))[7] <= 0, 5000);
        // The right soft key is Exit on the trial-ended screen.
        Phone.screen().keyPressed(Phone.RIGHT_SOFT);
        Phone.waitFor("the game to quit", () -> GameMidlet.getInstance().destroyed, 5000);
    }

    private static int trial(String name) throws Exception {
        return (Integer) field(GameScreen.getCache(), name);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
