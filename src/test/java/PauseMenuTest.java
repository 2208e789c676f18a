import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

// JOBS 5, 15: the pause menu of a quick game (Continue, Restart, the sound toggle, the main menu, which then
// offers Continue), the warning before a new game replaces it, and the host hiding and showing the game
public class PauseMenuTest {
    @Test
    public void pauseMenuWarningAndHostPause() throws Exception {
        Screens.toMainMenu(true);
        Screens.startQuickGame();
        // The platforms array marks a game: the same array means continued, a new one means
        // restarted.
        Object game = Phone.get("GameScreen2", "platforms");
        pause();
        assertEquals("Paused | 107 Continue | 110 Restart | 106 Sound: On", Screens.rows());
        Phone.key(53);
        Screens.waitForPlay();
        assertSame("the same game", game, Phone.get("GameScreen2", "platforms"));
        pause();
        Screens.choose(110);
        Screens.waitForPlay();
        assertNotSame("a new game", game, Phone.get("GameScreen2", "platforms"));
        game = Phone.get("GameScreen2", "platforms");
        pause();
        Screens.choose(106);
        Phone.waitFor("the music to stop", () -> GameScreen.getPlayMode() == 0, 2000);
        assertTrue(Screens.rows().endsWith("106 Sound: Off"));
        Phone.key(Phone.RIGHT_SOFT);
        Screens.waitFor(3);
        // Back in the main menu, the quick game can be continued.
        assertTrue(Screens.rows().startsWith("null | 107 Continue | 108 Quick game"));
        Screens.choose(108);
        // A new quick game warns first, because one is in progress.
        Screens.waitFor(22);
        assertEquals("New game | Your quick game will be lost. Go on?", Screens.rows());
        // Hidden and shown on the warning, the game stays on it.
        hideAndShow();
        Screens.waitFor(22);
        // No keeps the game and goes back to the main menu.
        Phone.key(Phone.RIGHT_SOFT);
        Screens.waitFor(3);
        Screens.choose(107);
        Screens.waitForPlay();

        // hidden in a game, the game waits in the pause menu and continues from there
        hideAndShow();
        Screens.waitFor(5);
        Phone.key(53);
        Screens.waitForPlay();
        assertSame("the same game", game, Phone.get("GameScreen2", "platforms"));
        pause();
        Phone.key(Phone.RIGHT_SOFT);
        Screens.waitFor(3);
        Screens.choose(108);
        Screens.waitFor(22);
        // Yes replaces the game with a new one.
        Phone.key(Phone.LEFT_SOFT);
        Screens.waitForPlay();
        assertNotSame("a new game", game, Phone.get("GameScreen2", "platforms"));
    }

    // the host hides the game (hideNotify, pauseApp) and shows it again (showNotify, startApp)
    private static void hideAndShow() throws Exception {
        Display display = Display.getDisplay(GameMidlet.getInstance());
        // callSerially runs each call on the display's event thread; the sleeps let the game loop
        // see it.
        display.callSerially(Phone.screen()::hideNotify);
        Thread.sleep(300);
        display.callSerially(Phone.screen()::showNotify);
        Thread.sleep(300);
    }

    private static void pause() throws Exception {
        Phone.key(Phone.RIGHT_SOFT);
        Screens.waitFor(5);
    }
}
