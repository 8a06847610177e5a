/*
 * Chooses Exit, the fifth main-menu item, waits until the emulator's current MIDlet is no longer
 * this one, and checks that no sound is playing (-1).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Phone.toMainMenu();
        GameMidlet game = Phone.midlet();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);
        assertEquals(-1, Phone.playing());
    }
}
