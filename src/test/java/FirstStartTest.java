/*
 * Checks a start that shows the language list: key 8 then 5 pick the second language (index 1),
 * left soft answers the sound prompt and key 5 passes both titles. The main menu must then show
 * play mode 3, and an "s" record must exist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

// JOBS 1: loading bar, language list, sound prompt, main menu
public class FirstStartTest {
    @Test
    public void firstStartGoesThroughLanguageAndSoundToTheMainMenu() throws Exception {
        Phone.start(false);
        Phone.waitFor("the language list", () -> Phone.state() == 2 && Phone.screenId() == 1, 10000);
        Phone.key(56);
        Phone.key(53);
        Phone.waitFor("the sound prompt", () -> Phone.screenId() == 2, 5000);
        assertEquals(1, GameScreen.getLanguage());
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the title", () -> Phone.state() == 3, 15000);
        Phone.key(53);
        Phone.waitFor("the second title", () -> Phone.state() == 4, 15000);
        Phone.key(53);
        Phone.waitFor("the main menu", () -> Phone.state() == 2 && Phone.screenId() == 3, 15000);
        assertEquals(3, GameScreen.getPlayMode());
        assertNotNull(GameScreen.readRecord("s"));
    }
}
