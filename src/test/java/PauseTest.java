/*
 * Checks that pausing and resuming the MIDlet through MicroEmulator's MIDletAccess leaves the game
 * where it was. During start-up, the language menu carries on to the sound question. At the main
 * menu, a pause clears the screen and stops tune 57, and a resume brings both back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void aPauseDuringStartUpAndAtAMenuResumesWhereItWas() throws Exception {
        Phone.start();
        Phone.menu("Language");
        MIDletAccess host = MIDletBridge.getMIDletAccess(Phone.midlet());
        host.pauseApp();
        host.startApp();
        // The start goes on after the resume
        Phone.press(Phone.FIRE);
        Phone.menu("Sound on?");
        Phone.press(Phone.FIRE);
        Menu main = Phone.menu("Main menu");
        Phone.waitFor("the menu theme", () -> Phone.playing() == 57);

        host.pauseApp();
        Phone.waitFor("no screen", () -> Display.getCurrent() == null);
        assertEquals(-1, Phone.playing());
        host.startApp();
        // This is an identity check: the very Menu object shown before the pause must come back,
        // not a newly built one.
        Phone.waitFor("the menu again", () -> Display.getCurrent() == main);
        Phone.waitFor("the menu theme", () -> Phone.playing() == 57);
    }
}
