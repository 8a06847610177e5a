import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shell game on a phone of its own: its solution follows the shuffles of one random seed, so
 * it runs first: a game played before it in the same phone changes what that seed shuffles.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellGameTest {
    @BeforeClass
    public static void boot() {
        Bench.boot();
    }

    @Test
    public void theShellGameIsWonAndItsRecordEndsTheLevel() throws Exception {
        assertTrue(Bench.solve(13));
    }

    /** Ticks until the round is in the phase; the ticks it took. */
    private static int until(int phase) {
        int ticks = 0;
        while ((Integer) Bench.get("phase") != phase && ticks < 400) {
            Bench.tick(1);
            ticks++;
        }
        return ticks;
    }

    @Test
    public void theTopShellLitInOneRoundLeavesTheNextRoundItsFullTime() throws Exception {
        Bench.level(13);
        // The page and the messages, then Lumi walks Up Up to the torch and the game starts
        Bench.play("seed:777 t:60 k:7:1 t:5 k:7:1 t:5 k:1:1 t:7 k:1:1 t:7 t:5 k:7:1 t:5");
        until(3);
        // She lights the top shell from 6,3, which ends the round
        Bench.play("k:1:1 t:7 k:1:1 t:7 k:1:1 t:7");
        until(0);
        assertTrue(Bench.cell(0).equals("6,6") && Bench.light(6, 2) < 4 && Bench.light(3, 7) < 4
                && Bench.light(9, 7) < 4);
        until(3);
        int ticks = until(4);
        assertTrue(ticks + " ticks", ticks >= 100);
    }
}
