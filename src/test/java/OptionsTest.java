/*
 * Walks one session through Options: from a paused quick game to the main menu, then through the
 * sound row, the language list and the reset prompt twice. Rows are read as the screen title
 * followed by each row's command and text, so label changes show up in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// JOBS 8: Options: the sound toggle stops the music or asks for it; Language changes the texts at once, the
// game's too, and is saved; Reset asks, no keeps and yes clears the game in progress
public class OptionsTest {
    @Test
    public void soundLanguageAndReset() throws Exception {
        Screens.toMainMenu(true);
        Screens.startQuickGame();
        Phone.key(Phone.RIGHT_SOFT);
        Screens.waitFor(5);
        Phone.key(Phone.RIGHT_SOFT);
        Screens.waitFor(3);
        Screens.choose(6);
        Screens.waitFor(6);
        assertEquals("Options | 8 Reset | 106 Sound: On | 7 Language", Screens.rows());
        Screens.choose(106);
        assertEquals("Options | 8 Reset | 106 Sound: Off | 7 Language", Screens.rows());
        Phone.waitFor("the music to stop", () -> GameScreen.getPlayMode() == 0, 2000);
        // Key 53 activates the sound row, which is still highlighted, and turns it back on.
        Phone.key(53);
        assertTrue(Screens.rows().endsWith("Sound: On | 7 Language"));
        Phone.waitFor("the music asked for", () -> GameScreen.getPlayMode() != 0, 2000);

        Screens.choose(7);
        Screens.waitFor(7);
        assertEquals("Language | 101 English | 101 Deutsch", Screens.rows());
        // Key 56 moves to the second row, Deutsch, and 53 picks it; both language rows share
        // command 101.
        Phone.keys(56, 53);
        Phone.waitFor("the options in German", () -> Screens.rows().startsWith("Optionen"), 5000);
        assertEquals("Optionen | 8 Zurücksetzen | 106 Ton: An | 7 Sprache", Screens.rows());
        assertEquals("Auswahl", Phone.get("GameScreen", "leftLabel"));
        assertEquals("Drücke 5 oder tippe zum Springen!",
                String.join(" ", (String[]) Phone.get("GameScreen2", "startHintLines")));
        // The saved record's third value becomes 1 once the second language is chosen.
        assertEquals(1, GameScreen.readRecord("s")[2]);

        Screens.choose(8);
        Screens.waitFor(8);
        // The right soft key answers no, going back to Options and then to the main menu, where
        // the game can still be continued.
        Phone.key(Phone.RIGHT_SOFT);
        Screens.waitFor(6);
        Phone.key(Phone.RIGHT_SOFT);
        Screens.waitFor(3);
        assertTrue(Screens.rows().startsWith("null | 107 Weiterspielen"));
        assertEquals("the quick game's hint seen", 2, PuzzleGame.hintStates[12]);
        Screens.choose(6);
        Screens.waitFor(6);
        Screens.choose(8);
        Screens.waitFor(8);
        assertEquals("Zurücksetzen | Deine Stadt löschen und ganz von vorn beginnen? Die Bestenliste bleibt erhalten.",
                Screens.rows());
        // The left soft key answers yes, so the main menu loses its continue row and starts with
        // the quick game.
        Phone.key(Phone.LEFT_SOFT);
        Screens.waitFor(3);
        assertTrue(Screens.rows().startsWith("null | 108 Schnelles Spiel"));
        assertEquals("hints cleared", 0, PuzzleGame.hintStates[12]);
    }
}
