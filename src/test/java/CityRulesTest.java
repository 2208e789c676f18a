import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;


import org.junit.BeforeClass;
import org.junit.Test;

// The rules Build city rests on (JOBS 4, 6), run on the game's thread once the game has loaded:
// where a tower kind may stand, where a tower may move, what the population unlocks, and records
// "pm" and "s" written and read back, missing or short. District 0's lots: 0 1 2 along the bottom,
// 3 4 above them, 6 on top (index = row * 3 + column)
public class CityRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(false, "DCHOC-7: en");
        // The game has loaded by the time the sound prompt shows.
        Phone.waitFor("the sound prompt", () -> Phone.state() == 2 && Phone.screenId() == 2, 10000);
    }

    // a tower of kind K and level L has arrows in directions K .. K + L - 1 (mod 6); kind n needs n of them
    @Test
    public void aLotTakesAKindWhenEnoughArrowsPointAtIt() throws Exception {
        Phone.onGame(() -> {
            byte[] lots = emptyDistrict();
            lots[0] = 0x13; // up-right, at lot 3
            lots[3] = 0x15; // down-right, at lot 1
            lots[4] = 0x25; // down-right and (past 5) down-left: lots 2 and 1
            Phone.set("PuzzleGame", "unlockFlags", new byte[] {1, 1, 1, 1, 0, 0, 0, 0, 2});
            // Lot 3 gets one arrow, from lot 0. Lot 1 gets two, from lots 3 and 4. Lot 2 gets one,
            // from lot 4. So only lot 1 takes kind 2.
            assertEquals("[1, 2, 3]", marks(1));
            assertEquals("[1]", marks(2));
            assertEquals("[]", marks(3));
        });
    }

    // a tower moves (or trades lots) only where every tower keeps the arrows its kind needs
    @Test
    public void aTowerMovesOnlyWhereEveryTowerKeepsItsArrows() throws Exception {
        Phone.onGame(() -> {
            byte[] lots = emptyDistrict();
            lots[0] = 0x40; // a Cottage with arrows down-left, left, up-left, up-right: lot 3
            lots[3] = 0x01; // a House, held by that arrow
            Phone.set("PuzzleGame", "selectionPhase", 0);
            // Before a pick, the lots holding towers are marked.
            assertEquals("[0, 3]", marks(7));
            Phone.set("PuzzleGame", "selectionPhase", 1);
            ((int[]) get("selectedCells"))[0] = 3;
            // With the House picked, only lot 0 keeps every tower's arrows.
            assertEquals("[0]", marks(7));
            ((int[]) get("selectedCells"))[0] = 0;
            // With the Cottage picked, it may move to lots 1, 4 or 6 or trade with lot 3.
            assertEquals("[1, 3, 4, 6]", marks(7));
        });
    }

    // district 0 opens kind 1 at 37 people and kind 2 at 241 (PuzzleGame.stageData); a loaded city
    // replays what its people have opened, and gets back its lots, people and flags
    @Test
    public void theSavedPeopleUnlockKindsWhenTheCityIsLoaded() throws Exception {
        Phone.onGame(() -> {
            PuzzleGame.loadGame();
            emptyDistrict()[1] = 0x40;
            ((short[][]) get("tileValues"))[0][1] = 250;
            PuzzleGame.highestStage = 1;
            PuzzleGame.saveLoaded = true;
            PuzzleGame.saveGame();
            PuzzleGame.loadGame();
            assertTrue(PuzzleGame.saveLoaded);
            assertEquals(1, PuzzleGame.highestStage);
            assertEquals(0x40, ((byte[][]) get("tileGrid"))[0][1]);
            assertEquals(250, PuzzleGame.getTotalValue());
            // Against a new city's {1, 0, ...}, the two extra flags are the kinds the 250 people
            // opened.
            assertArrayEquals(new byte[] {1, 1, 1, 0, 0, 0, 0, 0, 2}, (byte[]) get("unlockFlags"));
            assertArrayEquals(new boolean[] {true, true, true, false}, ((boolean[][]) get("stageCleared"))[0]);
        });
    }

    // no record: a new city; a record cut short keeps what it holds and the defaults for the rest
    @Test
    public void aMissingOrShortCityRecordGivesACityThatCanBePlayed() throws Exception {
        Phone.onGame(() -> {
            GameScreen.saveRecord("pm", null);
            PuzzleGame.loadGame();
            assertFalse(PuzzleGame.saveLoaded);
            assertEquals(0, PuzzleGame.highestStage);
            assertEquals(0, PuzzleGame.getTotalValue());
            assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 2}, (byte[]) get("unlockFlags"));
            // A one-byte record sets only highestStage, and the rest keep their defaults.
            GameScreen.saveRecord("pm", new byte[] {1});
            PuzzleGame.loadGame();
            assertTrue(PuzzleGame.saveLoaded);
            assertEquals(1, PuzzleGame.highestStage);
            assertEquals(0, PuzzleGame.savedSetting);
            // 9 is an empty lot, as emptyDistrict fills them.
            assertEquals(9, ((byte[][]) get("tileGrid"))[1][0]);
        });
    }

    // "s" keeps the sound setting, the language, the high scores and the hint flags; a record cut
    // short, or none, leaves the rest as a first start has it
    @Test
    public void theSettingsRecordIsReadBackMissingOrShort() throws Exception {
        Phone.onGame(() -> {
            int[][] scores = (int[][]) Phone.get("DCTriangle", "highScoreTable");
            scores[1][0] = 1234;
            PuzzleGame.hintStates[5] = 2;
            GameScreen.setPlayMode(0);
            settings("saveGame");
            scores[1][0] = 0;
            PuzzleGame.hintStates[5] = 0;
            // Play mode is set to 3 so the load can be seen restoring 0.
            GameScreen.setPlayMode(3);
            settings("loadGame");
            assertEquals(1234, scores[1][0]);
            assertEquals(2, PuzzleGame.hintStates[5]);
            assertEquals(0, GameScreen.getPlayMode());
            GameScreen.saveRecord("s", new byte[] {1, 0});
            settings("loadGame");
            assertEquals(0, GameScreen.getPlayMode());
            assertEquals(0, GameScreen.getLanguage());
            GameScreen.saveRecord("s", null);
            settings("loadGame");
            // With no record the play mode goes to 3, the value a first start ends with.
            assertEquals(3, GameScreen.getPlayMode());
            // Play mode is put back to 0 for the tests that follow in the same game.
            GameScreen.setPlayMode(0);
        });
    }

    // district 0, empty, made the current one
    private static byte[] emptyDistrict() throws Exception {
        PuzzleGame.currentStage = 0;
        Phone.set("PuzzleGame", "currentGridSize", 3);
        // Mode 1 is the lots mode BuildCityTest waits for before placing a tower.
        PuzzleGame.gameMode = 1;
        byte[] lots = ((byte[][]) get("tileGrid"))[0];
        // 9 marks an empty lot.
        java.util.Arrays.fill(lots, (byte) 9);
        return lots;
    }

    // the lots PuzzleGame marks for this kind
    private static String marks(int kind) throws Exception {
        PuzzleGame.selectedTileType = kind;
        Method method = PuzzleGame.class.getDeclaredMethod("refreshMarks");
        method.setAccessible(true);
        method.invoke(null);
        boolean[] marked = (boolean[]) get("markedTiles");
        StringBuilder lots = new StringBuilder();
        // A district of size 3 has 9 lots.
        for (int lot = 0; lot < 9; lot++) {
            if (marked[lot]) {
                lots.append(lots.length() == 0 ? "" : ", ").append(lot);
            }
        }
        return "[" + lots + "]";
    }

    private static void settings(String name) throws Exception {
        Method method = DCTriangle.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(null);
    }

    private static Object get(String name) throws Exception {
        return Phone.get("PuzzleGame", name);
    }
}
