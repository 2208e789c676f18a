import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;


import org.junit.BeforeClass;
import org.junit.Test;

// The rules of GameScreen2's quick game (stage 45) that JOBS 3 rests on, on fresh games that the test steps
// itself, 10 ms a frame, on the game's own thread: a landing and a fall, the combo count, the tower's rows in
// the tile map, the final score in DCTriangle's high-score table, and the stage data parser
public class QuickGameRulesTest {
    /**
     * Each update advances game time by 10 ms.
     */
    private static final int STEP = 10;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(false, "DCHOC-7: en");
        Phone.waitFor("the sound prompt", () -> Phone.state() == 2 && Phone.screenId() == 2, 10000);
    }

    // a quick game loaded step by step as DCTriangle's loop loads it, its hints already seen
    private static void newQuickGame() {
        PuzzleGame.hintStates[1] = PuzzleGame.hintStates[6] = PuzzleGame.hintStates[12] = 2;
        GameScreen2.stage = 45;
        GameScreen2.restart();
        // The frame time the game reads, matching the steps fed to it.
        DCTriangle.frameDelta = STEP;
        // Loading runs over many frames and is done when loadStep reaches 100.
        while (GameScreen2.loadStep < 100) {
            GameScreen2.update(STEP);
        }
    }

    private static Object get(String name) throws Exception {
        return Phone.get("GameScreen2", name);
    }

    private static Sprite player() throws Exception {
        return (Sprite) get("player");
    }

    private static int gapToNext() throws Exception {
        Sprite[] platforms = (Sprite[]) get("platforms");
        // Next platform's x minus this one's; 0 means straight above.
        return platforms[GameScreen2.currentPlatform + 1].x - platforms[GameScreen2.currentPlatform].x;
    }

    interface Moment {
        boolean now() throws Exception;
    }

    // steps until the moment comes, presses 5, steps until the player stands again or has fallen
    private static void jumpAt(Moment moment) throws Exception {
        // Fails after 10 s of game time, 1000 steps.
        for (int time = 0; !moment.now(); time += STEP) {
            assertTrue("no moment to jump in 10 s", time < 10000);
            GameScreen2.update(STEP);
        }
        GameScreen2.keyEvent(53, 0);
        // State 1: in the air. The loop ends on 0 (standing) or a fall.
        assertEquals(1, player().state);
        while (player().state == 1) {
            GameScreen2.update(STEP);
        }
    }

    private static void wait(int millis) {
        for (int time = 0; time < millis; time += STEP) {
            GameScreen2.update(STEP);
        }
    }

    @Test
    public void jumpUnderTheNextPlatformLandsAndScores() throws Exception {
        Phone.onGame(() -> {
            newQuickGame();
            // Within 2 pixels of straight under the next platform.
            jumpAt(() -> Math.abs(gapToNext()) <= 2);
            int[] stats = (int[]) get("landingStats");
            assertEquals(1, GameScreen2.currentPlatform);
            assertEquals(0, player().state);
            // a good or a perfect landing: 3 points (<< 7); a perfect one starts a combo that counts itself
            assertArrayEquals(new int[] {0, 1, 0}, new int[] {stats[0], stats[1] + stats[2], stats[3]});
            assertEquals(stats[2], get("comboCount"));
            // + binds before <<: (3 + stats[2]) << 7, e.g. a perfect landing gives 4 << 7 = 512.
            assertEquals(3 + stats[2] << 7, get("score"));
        });
    }

    @Test
    public void jumpLeaningHardAwayFallsAndOneFallEndsTheQuickGame() throws Exception {
        Phone.onGame(() -> {
            newQuickGame();
            // the sway three landings off the middle leave
            Phone.set("GameScreen2", "rotation", 21);
            // Comparisons bind before ==: an end frame, 8 or more exactly when the gap is
            // negative.
            jumpAt(() -> (player().frame <= 2 || player().frame >= 8) && player().frame >= 8 == gapToNext() < 0);
            assertEquals(2, player().state);
            assertEquals(3, ((int[]) get("landingStats"))[3]);
            // 2.1 s, 210 steps, for the fall to play out and end the game.
            wait(2100);
            assertEquals(0, GameScreen2.currentPlatform);
            assertEquals(7, GameScreen2.gameState);
            assertEquals(137, GameScreen2.dialogParams[3]);
        });
    }

    @Test
    public void landingsWithinSixSecondsOfAPerfectOneCountAsACombo() throws Exception {
        Phone.onGame(() -> {
            newQuickGame();
            jumpAt(() -> {
                // as a perfect landing just before leaves them
                Phone.set("GameScreen2", "comboTime", 6000);
                Phone.set("GameScreen2", "comboCount", 1);
                return Math.abs(gapToNext()) <= 2;
            });
            assertEquals(2, get("comboCount"));
            // each landing in a combo earns one point more
            assertEquals(3 + 2 << 7, get("score"));
            // 6 s, 600 steps, runs the combo time out; its count goes and the best stays.
            wait(6000);
            assertEquals(0, get("comboCount"));
            assertEquals(2, get("maxCombo"));
            // a game that ends (at the top, or by a fall) ends its combo too, for the results' best combo
            Phone.set("GameScreen2", "comboTime", 6000);
            Phone.set("GameScreen2", "comboCount", 3);
            // Private; reached by reflection.
            Method finishStage = GameScreen2.class.getDeclaredMethod("finishStage");
            finishStage.setAccessible(true);
            finishStage.invoke(null);
            assertEquals(7, GameScreen2.gameState);
            assertEquals(3, get("maxCombo"));
        });
    }

    @Test
    public void towerRowsFillTheTileMapStepByStepFromItsLeftEdge() throws Exception {
        Phone.onGame(() -> {
            newQuickGame();
            byte[] map = (byte[]) get("tileMap");
            int width = (Integer) get("mapWidth");
            // Rows of the first platform's map: its length over 13 columns. platformData[p][0] is
            // the map index.
            int height = ((byte[][]) get("rowMaps"))[((byte[][]) get("platformData"))[0][0]].length / 13;
            // the bottom row of the first platform's map: tile set 1 (tiles 5..9) with the ledge, then nothing (1)
            for (int column = 0; column < width; column++) {
                int tile = map[map.length - width + column];
                // A negative byte has the high bit set; the low seven bits hold the tile.
                boolean ledge = tile < 0 && (tile & 0x7f) >= 5 && (tile & 0x7f) <= 9;
                assertTrue("column " + column, column < 13 ? ledge : tile == 1);
            }
            // the next platform's map sits on top of it, 3 columns to the right
            int above = map.length - width * (height + 1);
            assertEquals(1, map[above + 2]);
            assertTrue(map[above + 3] < 0);
        });
    }

    @Test
    public void finalScoreEntersTheQuickGameTableInOrder() throws Exception {
        Phone.onGame(() -> {
            newQuickGame();
            int[] table = ((int[][]) Phone.get("DCTriangle", "highScoreTable"))[0];
            // The quick-game table's five places, highest first.
            System.arraycopy(new int[] {50, 40, 30, 20, 10}, 0, table, 0, 5);
            Method updateHighScores = DCTriangle.class.getDeclaredMethod("updateHighScores");
            updateHighScores.setAccessible(true);
            // Scores are kept shifted left by 7; the table holds whole points, 35 here.
            Phone.set("GameScreen2", "score", 35 << 7);
            // no final score before the game ends (GameScreen2.showResults sets state 6 for it)
            updateHighScores.invoke(null);
            assertArrayEquals(new int[] {50, 40, 30, 20, 10}, table);
            GameScreen2.gameState = 6;
            updateHighScores.invoke(null);
            // 35 goes in below 40 and the last place, 10, drops out.
            assertArrayEquals(new int[] {50, 40, 35, 30, 20}, table);
            Phone.set("GameScreen2", "score", 5 << 7);
            updateHighScores.invoke(null);
            // 5 is below the lowest place, 20: no change.
            assertArrayEquals(new int[] {50, 40, 35, 30, 20}, table);
            // at the top: 2 points for each second left of the 240 s par time
            GameScreen2.currentPlatform = 99;
            ((int[]) get("vars"))[24] = 200000;
            assertEquals(5 + 80, GameScreen2.getFinalScore());
        });
    }

    @Test
    public void loadStageReadsTheQuickGameRowOfASmallStage() throws Exception {
        // 46 rows after a skipped block of 1 byte: two 13 x 1 maps (the first with a decoration), 43 empty rows
        byte[] data = {46, 0, 0, 0, 1, 99,
                13, 1, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 1, 2, 0, 1, 7, 5, 0,
                13, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 0, 0};
        // no map, one record: stage (sway limits, score %, bonus %, par time), 2 platforms, 3 blocks of events
        byte[] quickGame = {0, 0, 0, 1, 0, 30, 45, 60, 0, 120, 0, (byte) 150, 0, 90,
                2, 1, 10, 64, 0, 0, 1, 100, 1,
                1, 1, 2, 3, 4, 5, 6, 1, 0, 0, 0, 0, 0, 0, 0};
        // The quick-game record goes last, after 43 × 4 zero bytes.
        byte[] stage = new byte[data.length + 43 * 4 + quickGame.length];
        System.arraycopy(data, 0, stage, 0, data.length);
        System.arraycopy(quickGame, 0, stage, stage.length - quickGame.length, quickGame.length);
        Phone.onGame(() -> {
            // Put back to 0 after the checks.
            PuzzleGame.currentStage = 1;
            // A fresh array, so only this load's event types show.
            Phone.set("GameScreen2", "eventTypes", new boolean[6]);
            GameScreen2.loadStage(stage, 45);
            int[] vars = (int[]) get("vars");
            // district 1's sway limit, 45 degrees; bonus percent; par time
            assertEquals(45 * 256 / 360, vars[2]);
            assertEquals(150, vars[1]);
            assertEquals(90000, vars[25]);
            // Integer steps: 768 * 120 / 100 = 921, then 921 * 150 / 100 = 1381.
            assertEquals(2 * 384 * 120 / 100 * 150 / 100, GameScreen2.maxScores[45]);
            // map, tile set 1, type (+10 a bonus jump), phase 64 + start phase (mirrored when reversed)
            byte[][] platforms = (byte[][]) get("platformData");
            // (byte) 128 and (byte) 219 hold the phases 128 and 219 as signed bytes.
            assertArrayEquals(new byte[] {1, 1, 10, (byte) 128, 0}, platforms[0]);
            assertArrayEquals(new byte[] {0, 1, 1, (byte) 219, 0}, platforms[1]);
            // the events of block 0 only, and their types
            assertArrayEquals(new byte[][] {{1, 2, 3, 4, 5, 6}}, (byte[][]) get("events"));
            assertArrayEquals(new boolean[] {false, true, false, false, false, false}, (boolean[]) get("eventTypes"));
            // the maps the platforms use stay, with their decorations (type, centre of their tile)
            byte[][] maps = (byte[][]) get("rowMaps");
            assertEquals(13, maps[0].length);
            assertEquals(3, maps[1][12]);
            // A map no platform uses is not kept.
            assertNull(maps[2]);
            Sprite decoration = ((Sprite[][]) get("decorations"))[0][0];
            // x is the centre of column 5 in 23-pixel tiles: 5 * 23 + 11 = 126.
            assertArrayEquals(new int[] {7, 5 * 23 + 11, 11}, new int[] {decoration.type, decoration.x, decoration.y});
            assertEquals(13, get("tileColumns"));
            PuzzleGame.currentStage = 0;
        });
    }
}
