/*
 * Tests Build city end to end across two JVMs. The first run deletes the emulator's record files
 * and drives the game with keys and a tap through the tower stage and the lot choice. It checks
 * the people, the lot and the saved records, then closes the program and runs AfterRestart in a
 * child JVM with the same home directory. The child checks the resumed city and then the reset.
 * toMainMenu, choose, climb and closeDialogs step through screens by polling Phone, and field and
 * call reach PuzzleGame's private members by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;


import org.junit.Test;

// JOBS 4, 6, 8: Build city: the intro, the first tower (a Cottage) climbed in its tower stage and built on
// a lot chosen with a key and a tap; its people are counted, the city is saved in "pm" and its total in
// the city table ("s"); the program is closed, a second JVM on the same records resumes the city with
// Build city, and Reset in Options clears it
public class BuildCityTest {
    @Test
    public void aTowerIsBuiltSavedAndTheCityResumedAfterARestart() throws Exception {
        // Removing both record stores makes this run start without a saved city or settings from
        // earlier runs.
        new File(System.getProperty("user.home"), ".microemulator/suite-null/pm.rs").delete();
        new File(System.getProperty("user.home"), ".microemulator/suite-null/s.rs").delete();
        toMainMenu();
        choose(102);
        Phone.waitFor("the first tower stage", () -> {
            // Key 5 is pressed on every poll to get through the intro until the tower stage
            // starts.
            Phone.key(53);
            return DCTriangle.playerMode == 2;
        }, 60000);
        climb();
        Phone.waitFor("the lots", () -> PuzzleGame.gameMode == 1 && PuzzleGame.sceneState >= 100, 10000);
        closeDialogs();
        int lot = PuzzleGame.selectedTileType;
        // The low four bits hold the tower kind, which is 0 for the Cottage.
        assertEquals(0, lot & 0xf);
        assertEquals(0, field("selectedCol"));
        Phone.key(54);
        assertEquals(1, field("selectedCol"));
        int[] at = new int[2];
        Phone.onGame(() -> {
            // setCursorPos runs on the game thread, and its result is copied out so the tap lands
            // on lot column 0, row 1.
            call("setCursorPos", 0, 1);
            System.arraycopy(field("cursorPos"), 0, at, 0, 2);
        });
        Phone.tap(at[0], at[1]);
        assertEquals(0, field("selectedCol"));
        assertEquals(1, field("selectedRow"));
        Phone.key(53);
        Phone.waitFor("the people counted", () -> {
            // Key 5 goes only to a fully opened dialog, or to mode 7 with no dialog; the wait ends
            // in mode 4 with no dialog open.
            if (GameScreen2.dialogProgress == 500 || PuzzleGame.gameMode == 7 && GameScreen2.dialogProgress == 0) {
                Phone.key(53);
            }
            return PuzzleGame.gameMode == 4 && GameScreen2.dialogProgress == 0;
        }, 30000);
        closeDialogs();
        int people = PuzzleGame.getTotalValue();
        assertTrue(people > 0);
        // The lot index is row * 3 + column, so column 0, row 1 is entry 3 of district 0.
        assertEquals(lot, ((byte[][]) field("tileGrid"))[0][3]);
        assertEquals(people, ((int[][]) Phone.get("DCTriangle", "highScoreTable"))[1][0]);
        assertTrue(GameScreen.readRecord("pm") != null);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.state() == 2 && Phone.screenId() == 3, 10000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the exit prompt", () -> Phone.screenId() == 4
                && ((int[]) Phone.get("DCTriangle", "stateCounters"))[7] <= 0, 10000);
        // not Phone.key: the closing game releases the held key into a queue nobody reads any more
        Phone.screen().keyPressed(Phone.LEFT_SOFT);
        Phone.waitFor("the program closed", () -> GameMidlet.getInstance().destroyed, 10000);

        // The child runs JUnitCore on AfterRestart with this classpath and home directory, so it
        // reads the records this run wrote; people and lot travel as system properties.
        Process next = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + System.getProperty("user.home"), "-Dpeople=" + people,
                "-Dlot=" + lot, "-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore",
                AfterRestart.class.getName()).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = next.getInputStream();
        // The merged output is read to its end before waiting, so the child cannot block on a full
        // pipe, and it becomes the failure message if the exit value is not 0.
        for (int b; (b = in.read()) != -1;) {
            output.write(b);
        }
        assertTrue(next.waitFor(120, TimeUnit.SECONDS));
        assertEquals(output.toString(), 0, next.exitValue());
    }

    // the second start of the program, run in its own JVM
    public static class AfterRestart {
        @Test
        public void buildCityResumesTheSavedCityAndResetClearsIt() throws Exception {
            toMainMenu();
            // The saved city must already be loaded once the main menu shows.
            assertTrue(PuzzleGame.saveLoaded);
            assertEquals(Integer.getInteger("people").intValue(), PuzzleGame.getTotalValue());
            assertEquals(Integer.getInteger("lot").intValue(), ((byte[][]) field("tileGrid"))[0][3]);
            assertEquals(Integer.getInteger("people").intValue(),
                    ((int[][]) Phone.get("DCTriangle", "highScoreTable"))[1][0]);
            choose(102);
            Phone.waitFor("the city map", () -> Phone.state() == 5 && PuzzleGame.sceneState >= 100, 10000);
            // A resumed city goes straight to the map with player mode 1 and game mode 0, without
            // the tower stage.
            assertEquals(1, DCTriangle.playerMode);
            assertEquals(0, PuzzleGame.gameMode);
            closeDialogs();
            Phone.key(Phone.RIGHT_SOFT);
            Phone.waitFor("the main menu", () -> Phone.state() == 2 && Phone.screenId() == 3, 10000);
            choose(6);
            Phone.waitFor("the options", () -> Phone.screenId() == 6, 10000);
            choose(8);
            Phone.waitFor("the reset prompt", () -> Phone.screenId() == 8, 10000);
            // Left soft confirms the reset, which must remove the "pm" record.
            Phone.key(Phone.LEFT_SOFT);
            Phone.waitFor("the main menu", () -> Phone.state() == 2 && Phone.screenId() == 3, 10000);
            assertNull(GameScreen.readRecord("pm"));
            choose(102);
            Phone.waitFor("a new city", () -> Phone.state() == 5 && PuzzleGame.sceneState >= 100, 10000);
            // After the reset, Build city starts in game mode 6 instead of the 0 a resumed city
            // gives.
            assertEquals(6, PuzzleGame.gameMode);
        }
    }

    /**
     * Starts the game, answers the sound prompt with right soft and passes both title screens with
     * key 5, waiting up to 10 s for each state.
     */
    private static void toMainMenu() throws Exception {
        Phone.start(true, "DCHOC-7: en");
        Phone.waitFor("the sound prompt", () -> Phone.state() == 2 && Phone.screenId() == 2, 10000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the title", () -> Phone.state() == 3, 10000);
        Phone.key(53);
        Phone.waitFor("the second title", () -> Phone.state() == 4, 10000);
        Phone.key(53);
        Phone.waitFor("the main menu", () -> Phone.state() == 2 && Phone.screenId() == 3, 10000);
    }

    // moves the highlight to the row with this command and selects it
    private static void choose(int command) throws Exception {
        // The menu is found by the current screen id; if no row holds the command, the search runs
        // past the array's end and throws. Key 8 is pressed until the highlight reaches the row,
        // with no time limit.
        Menu menu = ((Menu[]) Phone.get("DCTriangle", "screens"))[Phone.screenId()];
        Field commands = Menu.class.getDeclaredField("rowCommands");
        commands.setAccessible(true);
        int row = 0;
        while (((int[]) commands.get(menu))[row] != command) {
            row++;
        }
        while (menu.selectedIndex != row) {
            Phone.key(56);
        }
        Phone.key(53);
    }

    // jumps when the next platform swings over the player's one, as a player watching them would
    private static void climb() throws Exception {
        // Each poll presses 5 through fully opened dialogs and game state 4. It jumps only when
        // the player's state is 0 and the next platform is less than 6 apart in x from the current
        // one, then pauses 500 ms before looking again.
        Phone.waitFor("the tower climbed", () -> {
            Sprite[] platforms = (Sprite[]) Phone.get("GameScreen2", "platforms");
            int at = (Integer) Phone.get("GameScreen2", "currentPlatform");
            if (GameScreen2.dialogProgress == 500 || GameScreen2.gameState == 4) {
                Phone.key(53);
            } else if (GameScreen2.gameState == 0 && GameScreen2.loadStep >= 100 && at + 1 < platforms.length
                    && ((Sprite) Phone.get("GameScreen2", "player")).state == 0
                    && Math.abs(platforms[at + 1].x - platforms[at].x) < 6) {
                Phone.key(53);
                Thread.sleep(500);
            }
            return DCTriangle.playerMode == 1;
        }, 180000);
    }

    private static void closeDialogs() throws Exception {
        // Returns only after ten checks in a row, about half a second, find no dialog; each dialog
        // is awaited until fully open, closed with 5, and the count starts over.
        for (int quiet = 0; quiet < 10; quiet++) {
            if (GameScreen2.dialogProgress != 0) {
                Phone.waitFor("a dialog", () -> GameScreen2.dialogProgress == 500, 5000);
                Phone.key(53);
                quiet = 0;
            }
            Thread.sleep(50);
        }
    }

    private static Object field(String name) throws Exception {
        return Phone.get("PuzzleGame", name);
    }

    /**
     * The method is static, so it is invoked with a null receiver.
     */
    private static Object call(String name, int col, int row) throws Exception {
        Method method = PuzzleGame.class.getDeclaredMethod(name, int.class, int.class);
        method.setAccessible(true);
        return method.invoke(null, col, row);
    }
}
