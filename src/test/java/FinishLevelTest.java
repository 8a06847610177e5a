/*
 * Meets in level 0 of a new game, then checks that nextStage is 33 and jingle 58 plays, and that
 * fire returns to the level list. Level 0's kept time must be 2, and row 1's flags2 entry must
 * gain its 0x80 open bit.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FinishLevelTest {
    @Test
    public void meetingEndsTheLevelKeepsItsTimeAndRevealsTheNextRow() throws Exception {
        Phone.toMainMenu();
        Phone.newGame(1);
        Phone.meetInLevel0();
        assertEquals(33, Game.nextStage);
        Phone.waitFor("the jingle", () -> Phone.playing() == 58);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level list", () -> Game.currentIndex == 33 && Game.mode == 4
                && Display.getCurrent() == GameFlow.game);
        assertEquals(2, ((int[]) Phone.field(Game.class, "itemTimes", null))[0]);
        byte[] flags2 = (byte[]) Phone.field(Game.class, "flags2", null);
        Phone.waitFor("row 1 to open", () -> (flags2[1] & 0x80) != 0);
    }
}
