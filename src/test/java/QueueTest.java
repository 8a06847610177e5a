import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class QueueTest {
    @Test
    public void messagesAreHandledInTheOrderTheyWerePosted() throws Exception {
        Phone.start();
        Phone.menu("Language");
        // Three language choices in a row: the last one posted must be the one that stays
        for (int language = 1; language <= 3; language++) {
            Menu chosen = new Menu("", -1);
            chosen.selection = language;
            Display.post(4, chosen);
        }
        Vector queue = (Vector) Phone.field(Display.class, "messages", null);
        Phone.waitFor("the queue to empty", () -> queue.isEmpty());
        // Each choice applies its language and shows the sound question; let the last one settle
        Phone.sleep(1000);
        Phone.menu(ResourceCache.getString(19));
        assertEquals(3, Display.readRecord("L")[0]);
        assertEquals("Menú principal", ResourceCache.getString(4));
    }
}
