/*
 * Loses level 1 on hard twice from the game-over menu. The first try starts from the level list
 * and the second from Try again, which must restart the level with full lives and Nox back at his
 * start column. The menu's second choice then returns to the list.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoseTest {
    /** In level 1 on hard, Nox walks into the light and stays: his one life runs out. */
    private static void loseLevel1() {
        Phone.inLevel(1);
        Phone.waitFor("the welcome", () -> Game.cursorVisible);
        Phone.press(Phone.FIRE);
        // Key '0' switches the active unit to slot 1, Nox.
        Phone.press('0');
        Phone.waitFor("Nox", () -> Game.activeSlot == 1);
        for (int key : new int[] {Phone.UP, Phone.UP, Phone.LEFT}) {
            Phone.press(key);
            // Each step gets 450 ms to finish before the next key.
            Phone.sleep(450);
        }
        Phone.waitFor("the warning", () -> Game.cursorVisible);
        Phone.press(Phone.FIRE);
        Phone.menu("Game over");
        Phone.waitFor("the game-over jingle", () -> Phone.playing() == 63);
    }

    @Test
    public void losingEndsInTheGameOverMenuWhoseChoicesReplayOrList() {
        Phone.toMainMenu();
        Phone.newGame(2);
        // The combination opens every row, so DOWN can move on to row 1.
        Phone.press('7', '4', '2', '5', '5', '6', '2', '5', Phone.DOWN);
        Phone.waitFor("row 1", () -> Game.cursorPos[0] == 1 && Game.cursorState[0] == 0);
        Phone.press(Phone.FIRE);
        loseLevel1();
        // Try again: the level afresh, with full lives
        Phone.press(Phone.FIRE);
        Phone.inLevel(1);
        assertArrayEquals(new int[] {1, 1}, (int[]) Phone.field(Game.class, "lives", null));
        // Nox's x in guardHomeX is 14 again, his place at the level's start.
        assertEquals(14, ((byte[]) Phone.field(Game.class, "guardHomeX", null))[1]);
        loseLevel1();
        // Level list
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the level list", () -> Game.currentIndex == 33 && Game.mode == 4
                && Display.getCurrent() == GameFlow.game);
    }
}
