/*
 * Walks the info screens through the Screens and Phone helpers: Help's rows and each topic,
 * About's text, then the key sequence that opens screen 20. It ends with a quick game in which #
 * adds 12800 to the score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// JOBS 9, 10, 14: Help's four topics (Towers filled from the stage data), About, and the secret screen
// after 2 6 2 4 3 6 8 on the menu, whose cheat keys then work in a game
public class InfoScreensTest {
    @Test
    public void helpAboutAndTheSecretScreen() throws Exception {
        Screens.toMainMenu(false);
        Screens.choose(9);
        Screens.waitFor(9);
        assertEquals("Help | 11 How to play | 12 Scoring | 13 Your city | 19 Towers", Screens.rows());
        String[] titles = { "How to play", "Scoring", "Your city", "Towers" };
        int[] topics = { 11, 12, 13, 19 };
        String towers = null;
        // Towers comes last, so after the loop towers holds its rows for the checks below.
        for (int topic = 0; topic < 4; topic++) {
            Screens.choose(topics[topic]);
            Screens.waitFor(topics[topic]);
            towers = Screens.rows();
            assertTrue(towers, towers.startsWith(titles[topic] + " | "));
            Phone.key(Phone.RIGHT_SOFT);
            Screens.waitFor(9);
        }
        String[] kinds = { "Cottage", "House", "Town house", "Apartments", "Office tower", "Hotel", "Skyscraper" };
        for (int kind = 0; kind < 7; kind++) {
            // Expected counts come from stage data entries 38 to 44, so the text is checked
            // against the game's own table.
            int people = GameScreen2.maxScores[38 + kind] / 768;
            assertTrue(towers, people > 0 && towers.contains(kinds[kind] + ": " + people + " people per arrow"));
        }
        Phone.key(Phone.RIGHT_SOFT);
        Screens.waitFor(3);
        Screens.choose(10);
        Screens.waitFor(10);
        assertEquals("About | DCTriangle\\nVersion 1.0.0\\n\\nClimb towers, build a city! | Thanks for playing!",
                Screens.rows());
        Phone.key(Phone.RIGHT_SOFT);
        Screens.waitFor(3);

        // These key codes are the characters of the digits 2 6 2 4 3 6 8, typed on the main menu.
        Phone.keys(50, 54, 50, 52, 51, 54, 56);
        Screens.waitFor(20);
        assertEquals("Secret mode on! | Secret mode on!", Screens.rows());
        Phone.key(Phone.RIGHT_SOFT);
        Screens.waitFor(3);
        Screens.startQuickGame();
        int score = (Integer) Phone.get("GameScreen2", "score");
        // Key code 35 is #.
        Phone.key(35);
        assertEquals(score + 12800, Phone.get("GameScreen2", "score"));
    }
}
