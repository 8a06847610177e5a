import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The level scripts: a called record runs to its end before its caller goes on; pending ops come back with the level. */
public class ScriptRulesTest {
    private static final String LEVEL = "header 10 7 0 0 2 2 7 2 2 2 0 0 0 0 2 0 0\nlegend W 22\nmap\n"
            + "WWWWWWWWWW\nW........W\nW........W\nW........W\nW........W\nW........W\nWWWWWWWWWW\n"
            + "piece 2 2 2 1 4 0\n"
            // Arriving at 3,2: call record 1, then write tile 22 at 5,5
            + "record 3 2 1 1 0x02 1 | 15 1 | 6 5 5 0 30\n"
            + "record 0 0 0 0 0x02 1 | 0 0 | 6 5 5 0 31 | 6 6 5 0 31\n"
            // Arriving at 2,3: write tile 22 at 8,5 and keep it for this level (index 2)
            + "record 2 3 1 1 0x02 1 | 6 8 5 0x82 30\n";

    @BeforeClass
    public static void boot() {
        Bench.boot();
    }

    private static int tile(int x, int y) {
        return ((byte[][]) Bench.get("tileMap"))[y][x] & 255;
    }

    @Test
    public void aCallRunsToItsEndBeforeTheCallerGoesOn() throws Exception {
        Bench.enter(LEVEL, 2);
        Bench.step(4);
        // One op a tick: the call, the callee's three ops, then the caller's last
        Bench.tick(5);
        assertEquals(30, tile(5, 5));
        assertEquals(31, tile(6, 5));
    }

    @Test
    public void aPendingOpIsReplayedWhenTheLevelIsLoadedAgain() throws Exception {
        Bench.enter(LEVEL, 2);
        Bench.step(2);
        assertEquals(30, tile(8, 5));
        Bench.enter(LEVEL, 2);
        assertEquals(30, tile(8, 5));
        // ... in that level only
        Bench.enter(LEVEL, 3);
        assertEquals(0, tile(8, 5) & ~7);
    }
}
