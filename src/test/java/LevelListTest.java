/*
 * Walks the level list of a new game. The cursor moves to a shut row that fire will not enter, a
 * key combination opens every row, and Extras shows the second list, which Continue in the main
 * menu leaves again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelListTest {
    /**
     * A row is open when bit 0x80 is set in the flags2 entry that itemIndexMap gives for that row.
     */
    private static boolean open(int row) {
        byte[] map = (byte[]) Phone.field(Game.class, "itemIndexMap", null);
        return (((byte[]) Phone.field(Game.class, "flags2", null))[map[row]] & 0x80) != 0;
    }

    @Test
    public void theCursorMovesShutRowsStayShutTheComboOpensAllAndTheExtrasListComesAndGoes() {
        Phone.toMainMenu();
        Phone.newGame(1);
        assertEquals(0, Game.activeSide);
        assertTrue(open(0));
        assertTrue(!open(1));
        Phone.press(Phone.DOWN);
        Phone.waitFor("the cursor on row 1", () -> Game.cursorPos[0] == 1 && Game.cursorState[0] == 0);
        // A shut row cannot be entered
        Phone.press(Phone.FIRE);
        // Waits half a second, so that a level start, had fire begun one, would have moved the
        // mode away from 4.
        Phone.sleep(500);
        assertEquals(4, Game.mode);
        // The combination opens every row
        Phone.press('7', '4', '2', '5', '5', '6', '2', '5');
        assertTrue(open(1) && open(17));
        Phone.press(Phone.RIGHT_SOFT);
        Menu main = Phone.menu("Main menu");

        // Extras: the second list with its text page, then back to the first through Continue
        assertEquals(0, main.selection);
        // Three DOWNs from Continue, item 0, reach Extras.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the extra list", () -> Game.activeSide == 1 && Game.mode == 4
                && Display.getCurrent() == GameFlow.game && Game.currentPage != null);
        assertEquals(33, Game.currentIndex);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.menu("Main menu");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main list", () -> Game.activeSide == 0 && Game.mode == 4
                && Display.getCurrent() == GameFlow.game);
    }
}
