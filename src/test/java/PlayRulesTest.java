/*
 * Each rule of play is tried on a tiny level in the text form Bench.enter parses, driven by
 * Bench.step and Bench.tick and read back by reflection. The rules cover crates that are pushed,
 * pulled or blocked, a heavy crate gated by difficulty3, light stopped by a wall, lives lost away
 * from one's element, and goal plates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of a level, each on a small level of its own, run by Game's own tick. */
public class PlayRulesTest {
    // header: w h pattern - lumiX lumiY noxX noxY camX camY curtain bars blank active end rules grid
    private static final String TILES = "legend W 22\nlegend C 102\nlegend H 103\nmap\n";
    /**
     * The map has walls at 2,2, 7,2 and 2,5 and a fixed crate at 7,3, and the two %s fill cells
     * 2,3 and 5,3, so each case sets Nox just below one of the three crates.
     */
    private static final String STORE = "WWWWWWWWWW\nW........W\nW.W....W.W\nW.%s..%s.C.W\nW........W\nW.W......W\nWWWWWWWWWW\n";

    @BeforeClass
    public static void boot() {
        Bench.boot();
    }

    private static boolean blockAt(int x, int y) throws Exception {
        // A block sits at (x, y) when the game's findSlot gives a slot index of 0 or more.
        return (Integer) Bench.call("findSlot", new Class[] {int.class, int.class}, x, y) >= 0;
    }

    private static void noxAt(int x, int y, String room) throws Exception {
        // Lumi is parked at 8,1, while Nox starts at (x, y) with the camera on it and active slot
        // 1, so the steps move Nox.
        Bench.enter("header 10 7 0 0 8 1 " + x + " " + y + " " + x + " " + y + " 0 0 0 1 2 0 0\n" + TILES + room, 2);
    }

    @Test
    public void aBlockedPushNeitherPushesNorPullsAndAFreeOneDoes() throws Exception {
        String room = String.format(STORE, "C", "C");
        // Wall beyond the crate and behind Nox
        noxAt(2, 4, room);
        Bench.step(1);
        assertEquals("2,4", Bench.cell(1));
        assertTrue(blockAt(2, 3));
        // Floor beyond: a push
        noxAt(5, 4, room);
        Bench.step(1);
        assertEquals("5,3", Bench.cell(1));
        assertTrue(blockAt(5, 2));
        // Wall beyond, floor behind: a pull
        noxAt(7, 4, room);
        Bench.step(1);
        assertEquals("7,5", Bench.cell(1));
        assertTrue(blockAt(7, 4));
    }

    @Test
    public void aHeavyBlockMovesOnlyForNoxWithThePushPower() throws Exception {
        noxAt(5, 4, String.format(STORE, ".", "H"));
        Bench.set("difficulty3", (byte) 0);
        Bench.step(1);
        // With difficulty3 at 0, Nox stays at 5,4 and the heavy crate stays at 5,3.
        assertEquals("5,4", Bench.cell(1));
        assertTrue(blockAt(5, 3));
        // The refusal is said, and the message holds the game until it is closed
        Bench.tick(1);
        assertTrue(Game.cursorVisible);
        // Key 7 closes the message, and after that difficulty3 at 1 lets the same push through.
        Bench.game.onKeyPressed(7);
        Bench.tick(1);
        Bench.set("difficulty3", (byte) 1);
        Bench.step(1);
        assertEquals("5,3", Bench.cell(1));
        assertTrue(blockAt(5, 2));
    }

    @Test
    public void lightReachesAroundItsPieceButNotThroughAWall() throws Exception {
        Bench.enter("header 10 7 0 0 2 2 7 2 2 2 0 0 0 0 2 0 0\n" + TILES
                + "WWWWWWWWWW\nW...W....W\nW...W....W\nW...W....W\nW...W....W\nW...W....W\nWWWWWWWWWW\n"
                + "piece 2 2 2 1 4 0\n", 2);
        // Light is brightest at 2,2, weaker at 3,2 and still present at 2,4, but 5,2 past the wall
        // column at x=4 stays dark.
        assertTrue(Bench.light(2, 2) > Bench.light(3, 2));
        assertTrue(Bench.light(3, 2) > 0);
        assertTrue(Bench.light(2, 4) > 0);
        assertEquals(0, Bench.light(5, 2));
    }

    @Test
    public void aUnitOutOfItsElementLosesALifeAfterTheDelay() throws Exception {
        Bench.enter("header 10 7 0 0 2 2 3 2 2 2 0 0 0 0 2 0 0\n" + TILES
                + "WWWWWWWWWW\nW...W....W\nW...W....W\nW...W....W\nW...W....W\nW...W....W\nWWWWWWWWWW\n"
                + "piece 2 2 2 1 4 0\n", 2);
        int[] lives = (int[]) Bench.get("lives");
        // Game difficulty easy: 1.6 s
        Bench.tick(28);
        // Nox keeps 4 lives after 28 ticks and has 3 after 34, so the delay ends between those
        // counts, while Lumi's 4 lives are untouched.
        assertEquals(4, lives[1]);
        Bench.tick(6);
        assertEquals(3, lives[1]);
        assertEquals(4, lives[0]);
    }

    @Test
    public void steppingOnEveryGoalPlateEndsTheLevel() throws Exception {
        Bench.enter("header 10 7 0 0 3 2 6 2 3 2 0 0 0 0 0 0 0\n" + TILES
                + "WWWWWWWWWW\nW........W\nW........W\nW........W\nW........W\nW........W\nWWWWWWWWWW\n"
                + "record 3 3 1 1 0x02 0 | 26 3 3 0\nrecord 6 3 1 1 0x02 0 | 26 6 3 1\n", 2);
        // The first step covers only one of the two plates (3,3 and 6,3), so nextStage stays -1;
        // after key 6 and a second step both are covered, and it becomes 33.
        Bench.step(2);
        assertEquals(-1, Game.nextStage);
        Bench.game.onKeyPressed(6);
        Bench.tick(1);
        Bench.game.onKeyReleased(6);
        Bench.step(2);
        assertEquals(33, Game.nextStage);
        assertEquals(1, Game.idleTicks);
    }
}
