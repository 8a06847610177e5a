import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessagesTest {
    private static void toRow(int row) {
        while (Game.cursorPos[0] < row) {
            int next = Game.cursorPos[0] + 1;
            Phone.press(Phone.DOWN);
            Phone.waitFor("row " + next, () -> Game.cursorPos[0] == next && Game.cursorState[0] == 0);
        }
        Phone.press(Phone.FIRE);
    }

    private static int tile(int x, int y) {
        return ((byte[][]) Phone.field(Game.class, "tileMap", null))[y][x] & 255;
    }

    @Test
    public void messagesShowOneAtATimeWithTheirIconAndAQuestionRunsTheAnswerTaken() {
        Phone.toMainMenu();
        Phone.newGame(1);
        Phone.press('7', '4', '2', '5', '5', '6', '2', '5');
        // Creeping Shadows opens with a message that has a creature for its icon
        toRow(6);
        Phone.waitFor("the first message", () -> Game.cursorVisible && Game.currentIndex == 30);
        assertEquals(149, Game.slotsA[0][0].icons[0]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the message to close", () -> !Game.cursorVisible);
        Phone.press(Phone.LEFT_SOFT);
        Phone.menu("Main menu");
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.menu("Difficulty");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level list", () -> Display.getCurrent() == GameFlow.game && Game.mode == 4);
        Phone.press('7', '4', '2', '5', '5', '6', '2', '5');

        // Moonrise asks which way to go: the second answer opens the south door only
        toRow(11);
        Phone.waitFor("the question", () -> Game.cursorVisible && Game.slotsA[0].length == 3);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the door", () -> tile(2, 7) == 119);
        assertEquals(120, tile(5, 2));
        // Then a story page with two messages, closed one after the other by fire and a soft key
        Phone.waitFor("the page", () -> Game.currentIndex == 32 && Game.cursorVisible);
        MenuItem[] first = Game.slotsA[0];
        Phone.press(Phone.FIRE);
        Phone.waitFor("the next message", () -> Game.cursorVisible && Game.slotsA[0] != first);
        Phone.press(Phone.LEFT_SOFT);
        Phone.inLevel(31);
        assertEquals(119, tile(2, 7));
    }
}
