import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

// JOBS 1, 7: a later start, with record "s" saved (German, sound off, high scores), goes past the language
// list to the sound prompt in German; both high-score tables show their five saved scores
public class SecondStartTest {
    @Test
    public void laterStartKeepsTheLanguageAndTheHighScores() throws Exception {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(record);
        // Record "s" holds a boolean, two bytes and an int (7 bytes), then five rows of three
        // ints, then 13 zero bytes. The start below must read language 1 and play mode 0 from it.
        s.writeBoolean(false);
        s.write(0);
        s.write(1);
        s.writeInt(7);
        // Rows are written from row 4 down to 0, so the last row holds 500 and 5000, the scores
        // both tables list first.
        for (int row = 5; --row >= 0;) {
            s.writeInt(row + 1);
            s.writeInt(100 * (5 - row));
            s.writeInt(1000 * (5 - row));
        }
        s.write(new byte[13]);
        // MicroEmulator's file of record store "s": name, version, time, next id, then id, length, data
        File dir = new File(System.getProperty("user.home"), ".microemulator/suite-null");
        dir.mkdirs();
        File file = new File(dir, "s.rs");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeUTF("s");
        out.writeInt(1);
        out.writeLong(0);
        // Next id is 2 because the store holds one record, id 1.
        out.writeInt(2);
        out.writeInt(1);
        out.writeInt(record.size());
        record.writeTo(out);
        out.close();
        try {
            Phone.start(true);
            Screens.waitFor(2);
            assertEquals(1, GameScreen.getLanguage());
            assertEquals(0, GameScreen.getPlayMode());
            // The prompt's title is null, and "\\n" is a row whose text is a backslash and an n.
            assertEquals("null | \\n | Möchtest du mit Ton spielen?", Screens.rows());
            Phone.key(Phone.RIGHT_SOFT);
            Phone.waitFor("the title", () -> Phone.state() == 3, 10000);
            Phone.key(53);
            Phone.waitFor("the second title", () -> Phone.state() == 4, 10000);
            Phone.key(53);
            Screens.waitFor(3);
            Screens.choose(14);
            Screens.waitFor(14);
            Screens.choose(15);
            Screens.waitFor(15);
            assertEquals("Schnelles Spiel | 1.  500 | 2.  400 | 3.  300 | 4.  200 | 5.  100", Screens.rows());
            Phone.key(Phone.RIGHT_SOFT);
            Screens.waitFor(14);
            Screens.choose(16);
            Screens.waitFor(16);
            assertEquals("Stadt | 1.  5000 | 2.  4000 | 3.  3000 | 4.  2000 | 5.  1000", Screens.rows());
        } finally {
            // The file is deleted even when an assertion fails, so later tests under the same home
            // start without this record.
            file.delete();
        }
    }
}
