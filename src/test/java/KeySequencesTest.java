/*
 * Types digit sequences into level 2 through Bench's in-process Game and checks what each one
 * switches on. The effects are Pong in mode 5, a statistics message, three ability flags, the
 * level's end, monsters, endless lives and two more entities. boot runs once for the class, and
 * enterLevel gives every test a fresh level 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The key sequences typed in a level, and the Pong game that the first one opens. */
public class KeySequencesTest {
    @BeforeClass
    public static void boot() {
        Bench.boot();
    }

    @Before
    public void enterLevel() throws Exception {
        Bench.level(2);
        // Past the opening curtain and the start message
        for (int i = 0; i < 100; i++) {
            if (Game.cursorVisible) {
                Bench.game.onKeyPressed(7);
            }
            Bench.tick(1);
        }
    }

    /** Types digits on the keypad: the game's codes 10..19. */
    private static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            // Digits map to key codes by offset, so '3' gives 10 + 3 = 13; each key is released at
            // once, with no tick between.
            Bench.game.onKeyPressed(10 + digits.charAt(i) - '0');
            Bench.game.onKeyReleased(10 + digits.charAt(i) - '0');
        }
    }

    @Test
    public void pongPlaysPausesTurnsRevolutionaryAndLeadsBack() throws Exception {
        type("3673767");
        assertEquals(5, Game.mode);
        // Holds the live array, so reads after ticks see the ball move without fetching the field
        // again.
        int[] ballX = (int[]) Bench.get("ballX");
        Bench.game.onKeyPressed(1);
        Bench.tick(5);
        int x = ballX[0];
        Bench.tick(5);
        assertTrue(x != ballX[0]);
        Bench.game.onKeyReleased(1);
        // Fire pauses
        Bench.game.onKeyPressed(7);
        x = ballX[0];
        Bench.tick(5);
        assertEquals(x, ballX[0]);
        // A second fire press ends the pause before the revolution switch.
        Bench.game.onKeyPressed(7);
        // '#' switches revolution and clears the score
        Bench.set("hitCount", 70);
        Bench.game.onKeyPressed(21);
        assertTrue((Boolean) Bench.get("particlesActive"));
        assertEquals(0, Bench.get("hitCount"));
        // The best score follows the score up
        Bench.game.onKeyPressed(1);
        Bench.tick(1);
        // A score of 40 followed by one tick must be copied into missCount, the best score.
        Bench.set("hitCount", 40);
        Bench.tick(1);
        assertEquals(40, Bench.get("missCount"));
        // Trails start where their balls bounce, on the right half of the field too
        short[] life = (short[]) Bench.get("particleLife");
        int[] particleX = (int[]) Bench.get("particleX");
        boolean right = false;
        // Stops after 600 ticks or once a live particle (life not negative) reaches x 130; x is
        // kept shifted left 8 bits, so particleX 33280 is x 130.
        for (int tick = 0; tick < 600 && !right; tick++) {
            Bench.tick(1);
            // A lost round starts again with the next two keys
            if ((Boolean) Bench.get("roundOver")) {
                Bench.game.onKeyPressed(2);
                Bench.game.onKeyPressed(2);
            }
            for (int i = 0; i < 128; i++) {
                right |= life[i] >= 0 && particleX[i] >> 8 >= 130;
            }
        }
        assertTrue(right);
        // Key 6 leaves Pong for play, mode 1.
        Bench.game.onKeyPressed(6);
        assertEquals(1, Game.mode);
    }

    @Test
    public void theTimeStatisticsShowWithTheirRating() {
        type("782887");
        Bench.tick(1);
        assertTrue(Game.cursorVisible);
        assertTrue(Game.idleTicks >= 2);
    }

    @Test
    public void theAbilitiesComeAllThree() throws Exception {
        type("327838658464");
        assertEquals((byte) 1, Bench.get("difficulty3"));
        assertEquals((byte) 1, Bench.get("subState"));
        assertEquals((byte) 1, Bench.get("subStep"));
    }

    @Test
    public void theLevelEnds() {
        type("83793279");
        assertEquals(33, Game.nextStage);
    }

    @Test
    public void monstersAppearNearTheActiveUnit() throws Exception {
        type("9662437");
        int monsters = 0;
        for (byte state : (byte[]) Bench.get("bonusActive")) {
            monsters += state != 0 ? 1 : 0;
        }
        assertTrue(monsters > 0);
    }

    @Test
    public void livesNoLongerRunOut() throws Exception {
        type("46667825489");
        int[] lives = (int[]) Bench.get("lives");
        // With lives forced down to 1, a tick must set them back to Game.counter while the
        // sequence is on; typing it again turns active2 off.
        lives[0] = 1;
        Bench.tick(1);
        assertEquals(Game.counter, lives[0]);
        type("46667825489");
        assertFalse((Boolean) Bench.get("active2"));
    }

    @Test
    public void twoEntitiesJoinTheLevel() throws Exception {
        // cellCount must rise by exactly two.
        int before = (Integer) Bench.get("cellCount");
        type("783685");
        assertEquals(before + 2, Bench.get("cellCount"));
    }
}
