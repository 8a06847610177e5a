/*
 * Drives Bench's in-process Game through the story page that a level's script opens, and through
 * the ending pages that the last level's solution reaches, then checks the screen index and mode
 * left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The story pages: level 32 in mode 3, entered from a level's script. */
public class CutsceneTest {
    @BeforeClass
    public static void boot() {
        Bench.boot();
    }

    @Test
    public void aPageShowsItsPicturesAndTextsThenReturnsToTheLevel() throws Exception {
        Bench.level(1);
        Bench.tick(60);
        Bench.game.onKeyPressed(7);
        Bench.tick(2);
        // Lumi reads the sign beside her: the controls page
        Bench.step(3);
        Set<Integer> pictures = new HashSet<>();
        boolean onPage = false;
        // Runs at most 400 rounds, until the page has been seen and play is back in mode 1; each
        // round releases fire, ticks twice, turns a page and presses fire again whenever a message
        // shows.
        for (int i = 0; i < 400 && !(onPage && Game.mode == 1); i++) {
            Bench.game.onKeyReleased(7);
            Bench.tick(2);
            Bench.turnPage();
            onPage |= Game.currentIndex == 32 && Game.mode == 3;
            pictures.add((Integer) Bench.get("lastSelected"));
            if (Game.cursorVisible) {
                Bench.game.onKeyPressed(7);
            }
        }
        assertTrue(onPage);
        assertTrue(pictures.contains(425) && pictures.contains(419));
        assertEquals(1, Game.currentIndex);
        assertEquals(1, Game.mode);
    }

    @Test
    public void theLastLevelEndsInTheEndingPagesAndLeavesTheLevel() throws Exception {
        // The solution is not reported won, because the run leaves for the level list (index 33,
        // mode 4) and nextStage never becomes 33.
        assertFalse(Bench.solve(29));
        assertEquals(33, Game.currentIndex);
        assertEquals(4, Game.mode);
        assertEquals(11, Bench.get("lastKeyCode"));
    }
}
