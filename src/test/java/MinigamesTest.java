/*
 * Plays the solutions written in levels 5, 9 and 6 through Bench and expects each one to win. It
 * also checks that the mole's alarm costs Lumi lives when she stands still in level 9.
 */
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The minigames that script command 20 starts, won as their levels' solutions play them. */
public class MinigamesTest {
    @BeforeClass
    public static void boot() {
        Bench.boot();
    }

    @Test
    public void theShooterIsWonAndTheLevelGoesOnToItsEnd() throws Exception {
        assertTrue(Bench.solve(5));
    }

    @Test
    public void theMoleIsWonAndItsRecordEndsTheLevel() throws Exception {
        assertTrue(Bench.solve(9));
    }

    @Test
    public void theChaserIsShutOutAndTheUnitsMeet() throws Exception {
        assertTrue(Bench.solve(6));
    }

    @Test
    public void theMoleCostsLumiLivesWhenSheWaitsForIt() throws Exception {
        Bench.level(9);
        int[] lives = (int[]) Bench.get("lives");
        // Ticks at most 900 times while lives stays at its starting 4, and clears messages with
        // fire.
        for (int i = 0; i < 900 && lives[0] == 4; i++) {
            if (Game.cursorVisible) {
                Bench.game.onKeyPressed(7);
            }
            Bench.tick(1);
        }
        assertTrue((Boolean) Bench.get("alarmOn"));
        assertTrue(lives[0] < 4);
    }
}
