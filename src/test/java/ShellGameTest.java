import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shell game on a phone of its own: its solution follows the shuffles of one random seed. */
public class ShellGameTest {
    @Test
    public void theShellGameIsWonAndItsRecordEndsTheLevel() throws Exception {
        Bench.boot();
        assertTrue(Bench.solve(13));
    }
}
