/*
 * Round-trips game state through two records: S is written with set values, Game is reset, and
 * loadState must restore each value; W is saved mid-level and then read back after further moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The "S" progress record and the "W" level snapshot read back to the state they were written from. */
public class SaveRulesTest {
    @BeforeClass
    public static void boot() {
        Bench.boot();
    }

    @Test
    public void progressReadsBackFromS() throws Exception {
        Game.resetAll();
        Game.chosenDifficulty = 2;
        ((int[]) Bench.get("itemTimes"))[3] = 77;
        ((byte[]) Bench.get("flags2"))[5] |= 0x80;
        Bench.set("countA", (byte) 1);
        Bench.set("countC", (byte) 13);
        Bench.set("subStep", (byte) 1);
        Game.bonusCount = 300;
        Game.saveState();

        // The reset, plus difficulty 0 and bonus 0, makes sure each asserted value can only come
        // from the record.
        Game.resetAll();
        Game.chosenDifficulty = 0;
        Game.bonusCount = 0;
        assertTrue(Game.loadState());
        assertEquals(2, Game.chosenDifficulty);
        assertEquals(77, ((int[]) Bench.get("itemTimes"))[3]);
        assertEquals(0x80, ((byte[]) Bench.get("flags2"))[5] & 0x80);
        assertEquals((byte) 1, Bench.get("countA"));
        assertEquals((byte) 13, Bench.get("countC"));
        assertEquals((byte) 1, Bench.get("subStep"));
        assertEquals(300, Game.bonusCount);
    }

    @Test
    public void aLevelReadsBackFromW() throws Exception {
        Bench.enter("header 10 7 0 0 2 2 5 4 2 2 0 0 0 1 2 0 0\nlegend W 22\nlegend C 102\nmap\n"
                + "WWWWWWWWWW\nW........W\nW........W\nW....C...W\nW........W\nW........W\nWWWWWWWWWW\n"
                + "piece 2 2 2 1 4 0\n", 2);
        // Nox pushes the crate up and walks on
        Bench.step(1);
        Bench.step(4);
        Bench.step(4);
        // The snapshot has Nox at 7,3, after the crate was pushed from 5,3 to 5,2; the two later
        // steps move Nox on to 7,5.
        Game.saveState2();
        Bench.step(2);
        Bench.step(2);
        assertEquals("7,5", Bench.cell(1));

        assertTrue((Boolean) Bench.call("loadState2", new Class[0]));
        // Reading W back returns Nox to 7,3, Lumi to 2,2 and the crate to 5,2.
        assertEquals("7,3", Bench.cell(1));
        assertEquals("2,2", Bench.cell(0));
        assertTrue((Integer) Bench.call("findSlot", new Class[] {int.class, int.class}, 5, 2) >= 0);
        // Read once, the snapshot is gone
        assertFalse(Game.hasSaveRecord("W"));
    }
}
