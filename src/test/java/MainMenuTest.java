import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

// JOBS 2: the main menu's rows; the right soft key asks to exit: no returns, yes quits the MIDlet
public class MainMenuTest {
    @Test
    public void mainMenuRowsAndTheExitPrompt() throws Exception {
        Screens.toMainMenu(true);
        assertEquals("null | 108 Quick game | 102 Build city | 14 High scores | 6 Options | 9 Help | 10 About",
                Screens.rows());
        Phone.key(Phone.RIGHT_SOFT);
        Screens.waitFor(4);
        assertEquals("Exit | Do you really want to quit the game?", Screens.rows());
        // No goes back to the main menu; a second press brings the prompt back for yes.
        Phone.key(Phone.RIGHT_SOFT);
        Screens.waitFor(3);
        Phone.key(Phone.RIGHT_SOFT);
        Screens.waitFor(4);
        // yes quits at once, so the key is pressed and not waited for
        Phone.waitFor("input", () -> ((int[]) Phone.get("DCTriangle", "stateCounters"))[7] <= 0, 5000);
        // Pressed on the screen directly: Phone.key would wait on a game that has quit.
        Phone.screen().keyPressed(Phone.LEFT_SOFT);
        Phone.waitFor("the MIDlet to quit", () -> MIDletBridge.getMIDletContext(GameMidlet.getInstance()) == null, 5000);
    }
}
