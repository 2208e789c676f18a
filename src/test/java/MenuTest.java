/*
 * Builds small Menu objects by hand and drives them with key codes, pointer events and update
 * calls, checking what update returns and where selectedIndex lands. Private layout fields such as
 * top, bottom, rowY and scroll are read through Screens.field to check geometry without drawing
 * anything.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules DCTriangle's screens rest on, tried on menus of their own in the running game (its fonts and
// arrows): the result protocol, the moving highlight, toggles, taps, one-entry and empty lists, scrolling
// and text wrapping
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(false, "DCHOC-7: en");
        Screens.waitFor(2);
    }

    // a list: row 0 selectable (command 11), row 1 empty, row 2 static text, row 3 selectable (command 13)
    private static Menu list() {
        Menu menu = new Menu();
        menu.setLayout(0, 4, 0);
        menu.addEntry(0, 0, "first", null, 11);
        menu.addEntry(2, 1, "text", null, -1);
        menu.addEntry(3, 0, "last", null, 13);
        menu.setSize(176, 200);
        menu.setScroll(0);
        return menu;
    }

    @Test
    public void eachResultIsReturnedOnceAndTheFirstOfAFrameWins() {
        Menu menu = list();
        // Two inputs in one frame: only the key 53 press is reported, and the second input is
        // ignored.
        menu.handleKey(53, 0);
        menu.handleKey(5, 3);
        assertArrayEquals(new int[] { 1, 11 }, menu.update(40));
        // A result that has been read is cleared, so the next frame reports nothing.
        assertNull(menu.update(40));
        menu.handleKey(5, 3);
        assertArrayEquals(new int[] { 0, 5 }, menu.update(40));
        menu.handleKey(0, 3);
        assertArrayEquals("Select activates the highlighted row", new int[] { 1, 11 }, menu.update(40));
        menu.handleKey(53, 0);
        menu.open();
        assertNull("opened again, an old result is dropped", menu.update(40));
    }

    @Test
    public void theHighlightWrapsAroundAndSkipsEmptyAndStaticRows() {
        Menu menu = list();
        // Key 56 moves down from row 0 past empty row 1 and static row 2 straight to row 3, the
        // next press wraps to row 0, and key 50 from row 0 wraps up to row 3.
        menu.handleKey(56, 0);
        assertEquals(3, menu.selectedIndex);
        menu.handleKey(56, 0);
        assertEquals(0, menu.selectedIndex);
        menu.handleKey(50, 0);
        assertEquals(3, menu.selectedIndex);
        assertNull(menu.update(40));
    }

    @Test
    public void aToggleChangesBeforeItsResultAndWrapsBothWays() {
        Menu menu = new Menu();
        menu.setLayout(0, 1, 0);
        menu.addButtonRow(0, "Sound", null, new String[] { "Off", "On" }, null, 106);
        menu.setSize(176, 200);
        menu.setScroll(0);
        menu.setValue(0, 1);
        // With two options, key 53 steps from 1 past the end back to 0, key 52 steps back from 0
        // to 1, and key 54 steps forward again; the value has already changed when update reports
        // command 106.
        menu.handleKey(53, 0);
        assertEquals(0, menu.getValue(0));
        assertArrayEquals(new int[] { 1, 106 }, menu.update(40));
        menu.handleKey(52, 0);
        assertEquals(1, menu.getValue(0));
        assertArrayEquals(new int[] { 1, 106 }, menu.update(40));
        menu.handleKey(54, 0);
        assertEquals(0, menu.getValue(0));
    }

    @Test
    public void aTapChoosesTheRowUnderTheFingerAndADragDoesNot() throws Exception {
        Menu menu = list();
        // Two pixels below the start of row 3, measured from the list's top edge, so the point
        // falls inside that row.
        int y = (Integer) Screens.field(menu, "top") + ((int[]) Screens.field(menu, "rowY"))[3] + 2;
        menu.handlePointer(20, y, 0);
        menu.handlePointer(20, y, 1);
        assertEquals(3, menu.selectedIndex);
        assertArrayEquals(new int[] { 1, 13 }, menu.update(40));
        menu.handlePointer(20, y, 1);
        assertArrayEquals("a release alone is a tap", new int[] { 1, 13 }, menu.update(40));
        menu.handlePointer(20, y, 0);
        // A press followed by a 20-pixel move (event 2) before the release counts as a drag and
        // activates nothing.
        menu.handlePointer(20, y + 20, 2);
        menu.handlePointer(20, y + 20, 1);
        assertNull(menu.update(40));
    }

    @Test
    public void oneEntryAndEmptyLists() {
        Menu one = new Menu();
        one.setLayout(0, 1, 3);
        one.addEntry(0, 0, "English", null, 100);
        one.setSize(176, 200);
        one.setScroll(0);
        one.handleKey(56, 0);
        one.handleKey(50, 0);
        assertEquals(0, one.selectedIndex);
        Menu empty = new Menu();
        empty.setLayout(0, 2, 0);
        empty.setSize(176, 200);
        empty.setScroll(0);
        empty.handleKey(56, 0);
        empty.handleKey(53, 0);
        empty.handlePointer(20, 10, 0);
        empty.handlePointer(20, 10, 1);
        // With no rows the index stays -1, and no key or tap yields a result.
        assertEquals(-1, empty.selectedIndex);
        assertNull(empty.update(40));
    }

    @Test
    public void aLongListScrollsWholeRowsBetweenItsArrows() throws Exception {
        Menu menu = new Menu();
        menu.setLayout(0, 20, 0);
        for (int row = 0; row < 20; row++) {
            menu.addEntry(row, 0, "row " + row, null, row + 1);
        }
        menu.setSize(176, 100);
        menu.setScroll(0);
        // Key 50 from row 0 wraps to row 19, which forces the list to scroll to its end.
        menu.handleKey(50, 0);
        int top = (Integer) Screens.field(menu, "top");
        int bottom = (Integer) Screens.field(menu, "bottom");
        int row = ((int[]) Screens.field(menu, "rowHeights"))[19];
        assertEquals(19, menu.selectedIndex);
        // The check takes every row to be as high as row 19, so scroll plus the visible height
        // equals the whole list's height when the last row sits on the bottom edge.
        assertEquals("the last row at the bottom", 20 * row, (Integer) Screens.field(menu, "scroll") + bottom - top);
        assertEquals("whole rows", 0, (bottom - top) % row);
        assertTrue("room for the up arrow", top - 4 >= Menu.arrowSprites[0].getHeight());
        assertTrue("room for the down arrow", menu.height - 4 - bottom >= Menu.arrowSprites[1].getHeight());
    }

    @Test
    public void textIsWrappedAtSpacesAndLineBreaks() {
        BitmapFont font = GameScreen2.boldFont;
        // The cases cover a break at the last space that fits, a split inside a word with no
        // space, breaks at both an escaped backslash-n pair and a real newline with an empty line
        // between them, and null text giving no lines.
        assertArrayEquals(new String[] { "aaa bbb", "ccc" }, Menu.wrapText("aaa bbb ccc", font, font.stringWidth("aaa bbb")));
        assertArrayEquals(new String[] { "aaa", "aaa" }, Menu.wrapText("aaaaaa", font, font.stringWidth("aaa")));
        assertArrayEquals(new String[] { "a", "", "b" }, Menu.wrapText("a\\n\nb", font, 100));
        assertEquals(0, Menu.wrapText(null, font, 100).length);
    }
}
