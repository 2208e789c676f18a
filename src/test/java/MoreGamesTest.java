/*
 * Starts the game with a four-entry link list, reaches the main menu, and opens More games twice
 * while watching AdMenu's selected page and the URLs the emulator reports. The first visit walks
 * through the pages, the nolink notice and a link. The second visit leaves with back and checks
 * that no second URL is requested.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

// JOBS 13: More games from the main menu [104]: a page a link, 6 and the arrows turn pages, a "nolink"
// page shows its notice, select opens the link through platformRequest, back returns
public class MoreGamesTest {
    @Test
    public void morePagesTurnNoticeLinkAndBack() throws Exception {
        List<String> requests = new Vector<String>();
        // Messages whose text mentions URL are taken as the link requests the game makes.
        Message.addListener((level, title, text, e) -> {
            if (text.contains("URL")) {
                requests.add(text);
            }
        });
        // The none entry gets no page, so the pages are the first link, nolink and the second
        // link, numbered 0 to 2.
        Phone.start(false, "DCHOC-7: en", "DCHOC-2: 77",
                "DCHOC-5: http://a.example/?g=1!.!none!.!nolink!.!http://b.example/?g=3");
        Phone.waitFor("the sound prompt", () -> Phone.state() == 2 && Phone.screenId() == 2, 10000);
        Phone.keys(Phone.RIGHT_SOFT, 53, 53);
        Phone.waitFor("the main menu", () -> Phone.state() == 2 && Phone.screenId() == 3, 5000);
        int[] rows = (int[]) field(menu(), "rowCommands");
        assertFalse("no trial row without DCHOC-10", Arrays.toString(rows).contains("109"));

        openMoreGames(rows);
        Phone.waitFor("the first page", () -> selected() == 0, 5000);
        Phone.key(54);
        Phone.waitFor("the nolink page", () -> selected() == 1, 5000);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("its notice", () -> selected() == -2, 5000);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the page again", () -> selected() == 1, 5000);
        Phone.tap(GameScreen.getScreenWidth() - 8, GameScreen.getGameAreaHeight() / 2);
        Phone.waitFor("the third page by the arrow", () -> selected() == 2, 5000);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the link requested", () -> !requests.isEmpty(), 5000);
        // The opened URL keeps its own query and gains aid, clk, car and lng, with car 77 and lng
        // en taken from the DCHOC-2 and DCHOC-7 properties.
        assertTrue(requests.get(0), requests.get(0).endsWith(": http://b.example/?g=3&aid=1028&clk=0&car=77&lng=en"));
        Phone.waitFor("the main menu", () -> Phone.state() == 2 && Phone.screenId() == 3, 5000);

        openMoreGames(rows);
        Phone.waitFor("the first page", () -> selected() == 0, 5000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.state() == 2 && Phone.screenId() == 3, 5000);
        // Leaving the first page with back requests nothing, so the count stays at one.
        assertEquals(1, requests.size());
    }

    private static void openMoreGames(int[] rows) throws Exception {
        int row = 0;
        // Finds the row whose command is 104; without such a row the index runs past the array and
        // throws.
        while (rows[row] != 104) {
            row++;
        }
        // Each key 56 press moves the highlight down, wrapping, until it reaches the More games
        // row.
        while (menu().selectedIndex != row) {
            Phone.key(56);
        }
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("More games", () -> Phone.state() == 8, 5000);
    }

    /**
     * Screen 3 of DCTriangle's screens is the main menu, the same id screenId reports there.
     */
    private static Menu menu() throws Exception {
        return ((Menu[]) Phone.get("DCTriangle", "screens"))[3];
    }

    private static int selected() throws Exception {
        // -9 marks that no menu is open, a value apart from the page indices and the notice's -2.
        return Phone.get("AdMenu", "currentMenu") == null ? -9 : (Integer) Phone.get("AdMenu", "selected");
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
