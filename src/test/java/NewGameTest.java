/*
 * Picks hard in a new game and checks chosenDifficulty 2 and one life for each unit. Then, with a
 * state saved, a second new game asks whether to overwrite: No leaves record S byte for byte, and
 * Yes deletes it before Difficulty opens.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void theDifficultyChosenHoldsAndASaveIsOnlyOverwrittenOnYes() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        Menu difficulty = Phone.menu("Difficulty");
        // Difficulty opens on item 1; DOWN makes item 2, hard, the choice.
        assertEquals(1, difficulty.selection);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the level list", () -> Display.getCurrent() == GameFlow.game && Game.mode == 4);
        assertEquals(33, Game.currentIndex);
        assertEquals(2, Game.chosenDifficulty);
        // Hard: one life a unit
        Phone.press(Phone.FIRE);
        Phone.waitFor("level 0", () -> Game.currentIndex == 0 && Game.mode == 1 && Display.getCurrent() == GameFlow.game);
        assertArrayEquals(new int[] {1, 1}, (int[]) Phone.field(Game.class, "lives", null));

        // With a save, a new game asks first, and No leaves the save alone
        Game.saveState();
        byte[] saved = Display.readRecord("S");
        Phone.press(Phone.LEFT_SOFT);
        Phone.menu("Main menu");
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.menu("Overwrite the saved game?");
        // DOWN then fire answers No, so record S must be unchanged below.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.menu("Main menu");
        assertArrayEquals(saved, Display.readRecord("S"));
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.menu("Overwrite the saved game?");
        Phone.press(Phone.FIRE);
        Phone.menu("Difficulty");
        assertEquals(false, Game.hasSaveRecord("S"));
    }
}
