/*
 * Checks that the command bar labels fit each menu and that the soft keys act on them: OK alone on
 * the main menu, OK and Back on the difficulty menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SoftKeysTest {
    @Test
    public void theBarShowsTheScreensLabelsAndTheSoftKeysDoWhatTheySay() {
        Phone.toMainMenu();
        assertEquals("OK", Display.commandBar.labels[0]);
        assertNull(Display.commandBar.labels[1]);
        // OK chooses New game, which asks for the difficulty
        Phone.press(Phone.LEFT_SOFT);
        Phone.menu("Difficulty");
        assertEquals("OK", Display.commandBar.labels[0]);
        assertEquals("Back", Display.commandBar.labels[1]);
        // Back on the right soft key returns to the main menu, which again has no right label.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.menu("Main menu");
        assertNull(Display.commandBar.labels[1]);
    }
}
