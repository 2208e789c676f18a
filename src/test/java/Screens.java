import java.lang.reflect.Field;

/*
 * Test helper: DCTriangle's menu screens as a player meets them, and the rows each one shows (read off its Menu).
 */
final class Screens {
    private Screens() {
    }

    // a first start in English, with sound or without, up to the main menu
    static void toMainMenu(boolean sound) throws Exception {
        Phone.start(false, "DCHOC-7: en");
        // Screen 2 is the sound prompt.
        waitFor(2);
        // The left soft key plays with sound, the right one without.
        Phone.key(sound ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
        Phone.waitFor("the title", () -> Phone.state() == 3, 10000);
        Phone.key(53);
        Phone.waitFor("the second title", () -> Phone.state() == 4, 10000);
        Phone.key(53);
        waitFor(3);
    }

    static void startQuickGame() throws Exception {
        // 108 is the command of the main menu's quick-game row.
        choose(108);
        waitForPlay();
    }

    // waits until the quick game runs and takes its keys, past the hints it opens at the start
    static void waitForPlay() throws Exception {
        do {
            // The hint is only closed when its dialog is fully open (500) or none shows (0), never
            // in between.
            Phone.waitFor("the quick game", () -> Phone.state() == 5 && GameScreen2.loadStep >= 100
                    && !GameScreen2.loading && (GameScreen2.dialogProgress == 0 || GameScreen2.dialogProgress == 500),
                    10000);
            if (GameScreen2.dialogProgress != 0) {
                Phone.key(Phone.LEFT_SOFT);
            }
            // This gives a following hint time to open before the loop checks again.
            Thread.sleep(200);
        } while (GameScreen2.dialogProgress != 0);
    }

    static Menu current() throws Exception {
        return ((Menu[]) Phone.get("DCTriangle", "screens"))[Phone.screenId()];
    }

    // waits until menu screen id is open (built and shown, no change under way)
    static void waitFor(int id) throws Exception {
        Phone.waitFor("menu screen " + id, () -> Phone.state() == 2 && Phone.screenId() == id
                && (Integer) Phone.get("DCTriangle", "nextScreen") == 0
                && (Integer) Phone.get("DCTriangle", "pendingState") == 1, 10000);
    }

    // moves the highlight down to the row of the command, then selects it
    static void choose(int command) throws Exception {
        // --tries runs only while the command is not yet highlighted, so there are at most ten
        // presses down; after that the highlighted row is selected anyway.
        for (int tries = 10; command(current().selectedIndex) != command && --tries >= 0;) {
            Phone.key(56);
        }
        Phone.key(53);
    }

    private static int command(int row) throws Exception {
        // A selected index of -1 (nothing highlighted) gives command -1.
        return row == -1 ? -1 : ((int[]) field(current(), "rowCommands"))[row];
    }

    // the title, then each row shown: "command text" (": option" on a toggle), or the text of a static row
    static String rows() throws Exception {
        Menu menu = current();
        int[] kinds = (int[]) field(menu, "rowKinds");
        String[] texts = (String[]) field(menu, "rowTexts");
        String[][] options = (String[][]) field(menu, "rowOptions");
        // A null title prints as "null", which SecondStartTest expects for the sound prompt.
        StringBuffer out = new StringBuffer("" + field(menu, "title"));
        for (int row = 0; row < kinds.length; row++) {
            // Rows of kind -1 are left out; only kind 0 rows get their command number in front.
            if (kinds[row] != -1) {
                out.append(" | ").append(kinds[row] == 0 ? command(row) + " " : "").append(texts[row]);
                if (options[row] != null) {
                    out.append(": ").append(options[row][menu.getValue(row)]);
                }
            }
        }
        return out.toString();
    }

    static Object field(Object object, String name) throws Exception {
        // getDeclaredField finds only fields declared by the object's own class, not inherited
        // ones.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
