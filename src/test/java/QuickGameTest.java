import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;

import org.junit.Test;

// JOBS 3 and 11: the quick game through DCTriangle as a player meets it: the stage loads with its tune, jumps
// timed on the platforms land and score, the pause menu turns the sound off and Continue returns to the same
// game, jumps leaning away end it with a fall, the results show and the score enters the quick-game table
// and record "s"
public class QuickGameTest {
    @Test
    public void quickGamePlaysToItsEnd() throws Exception {
        NullMixerProvider.plugged = true;
        Phone.start(false, "DCHOC-7: en");
        Phone.waitFor("the sound prompt", () -> Phone.state() == 2 && Phone.screenId() == 2, 10000);
        // The left soft key answers the sound prompt with sound on, as in Screens.toMainMenu, so
        // the stage has a tune to play and then stop.
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the title", () -> Phone.state() == 3, 5000);
        // 53 is the code of the 5 key; 56 and 50 below are the 8 and 2 keys.
        Phone.key(53);
        // the second title starts the first tune, on a synthesizer that may make its soundbank first
        Phone.waitFor("the second title", () -> Phone.state() == 4, 15000);
        Phone.key(53);
        Phone.waitFor("the main menu", () -> Phone.state() == 2 && Phone.screenId() == 3, 5000);
        Phone.key(53);
        // The hint is awaited fully open (500), the same state jumpWhen treats as ready to close
        // with 5.
        Phone.waitFor("the quick game's hint", () -> Phone.state() == 5 && GameScreen2.dialogProgress == 500, 10000);
        assertEquals(45, GameScreen2.stage);
        Phone.key(53);
        Player tune = (Player) Phone.get("GameScreen", "activePlayer");
        Phone.waitFor("the tune to play", () -> tune.getMediaTime() > 0, 5000);

        // a player jumps (5, then a tap) when the platform passes under the next one
        jumpWhen(gap -> Math.abs(gap) <= 3, false, () -> Phone.key(53));
        jumpWhen(gap -> Math.abs(gap) <= 3, false, () -> Phone.tap(88, 100));
        assertEquals(2, GameScreen2.currentPlatform);
        int score = (Integer) Phone.get("GameScreen2", "score");
        // Score is kept shifted left by 7 bits (the tables get score >> 7), so 2 << 7 = 256 is 2
        // points, and two landings must give at least 512.
        assertTrue(score >= 2 * (2 << 7));

        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", () -> Phone.state() == 2 && Phone.screenId() == 5, 5000);
        // Pausing drops the active player; with sound then off, Continue must not set one again.
        Phone.waitFor("the tune to stop", () -> Phone.get("GameScreen", "activePlayer") == null, 2000);
        // down to the sound toggle: off; up to Continue
        Phone.keys(56, 56, 53, 50, 50, 53);
        Phone.waitFor("the game", () -> Phone.state() == 5, 5000);
        // Play mode 0 is sound off, the same value SecondStartTest reads from a record saved
        // without sound.
        assertEquals(0, GameScreen.getPlayMode());
        assertNull(Phone.get("GameScreen", "activePlayer"));
        assertEquals(2, GameScreen2.currentPlatform);
        assertEquals(score, Phone.get("GameScreen2", "score"));

        // landings off the middle make him lean; leaning hard away from the next platform he falls
        while (GameScreen2.gameState == 0) {
            jumpWhen(gap -> Math.abs(Math.abs(gap) - 24) <= 3, true, () -> Phone.key(-5));
        }
        Phone.waitFor("the fall's message", () -> GameScreen2.gameState == 7 && GameScreen2.dialogProgress == 500, 5000);
        score = (Integer) Phone.get("GameScreen2", "score");
        assertEquals(3, ((int[]) Phone.get("GameScreen2", "landingStats"))[3]);
        Phone.key(53);
        Phone.waitFor("the results", () -> GameScreen2.gameState == 1 && GameScreen2.dialogProgress == 500, 5000);
        assertEquals(59, GameScreen2.dialogParams[3]);
        assertEquals(score >> 7, ((int[][]) Phone.get("DCTriangle", "highScoreTable"))[0][0]);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(GameScreen.readRecord("s")));
        // This uses record "s" as SecondStartTest lays it out: 7 header bytes, then 12-byte rows
        // of three ints. Skipping four rows and one int reads the fifth row's second int, the top
        // quick-game score in that test's table.
        record.skipBytes(7 + 4 * 12 + 4);
        assertEquals(score >> 7, record.readInt());
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.state() == 2 && Phone.screenId() == 3, 5000);
    }

    interface Gap {
        boolean fits(int gap);
    }

    interface Press {
        void press() throws Exception;
    }

    // jumps once, when the gap from the player's platform to the next one fits or, if he may, when he leans
    // hard away from the next platform; waits until he stands again or falls; hints are closed on the way
    private static void jumpWhen(Gap wanted, boolean leaning, Press jump) throws Exception {
        Phone.waitFor("a moment to jump", () -> {
            // Hints that open during play are closed inside the poll, so a hint cannot stall the
            // wait for a gap.
            if (GameScreen2.dialogProgress == 500 && GameScreen2.gameState == 0) {
                Phone.key(53);
            }
            Sprite player = (Sprite) Phone.get("GameScreen2", "player");
            Sprite[] platforms = (Sprite[]) Phone.get("GameScreen2", "platforms");
            int gap = platforms[GameScreen2.currentPlatform + 1].x - platforms[GameScreen2.currentPlatform].x;
            // Frames up to 2 and from 8 on are a hard lean; frames 3 to 7 leave the decision to
            // the gap test.
            boolean hard = player.frame <= 2 || player.frame >= 8;
            // && binds before ||, and == compares the booleans frame >= 8 and gap < 0. So a hard
            // lean jumps only when leaning is allowed: frames from 8 with a negative gap, or
            // frames up to 2 otherwise.
            return GameScreen2.gameState != 0 || GameScreen2.dialogProgress == 0 && player.state == 0
                    && (hard ? leaning && player.frame >= 8 == gap < 0 : wanted.fits(gap));
        }, 60000);
        // An end of play met while waiting means no jump is pressed.
        if (GameScreen2.gameState == 0) {
            jump.press();
            // State 1 lasts through the jump; leaving it means he stands again or has fallen.
            Phone.waitFor("the jump's end", () -> ((Sprite) Phone.get("GameScreen2", "player")).state != 1, 5000);
        }
    }
}
