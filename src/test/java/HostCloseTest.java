import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HostCloseTest {
    @Test
    public void theHostClosingTheMidletStopsTheMusic() throws Exception {
        Phone.toMainMenu();
        Phone.waitFor("the menu theme", () -> Phone.playing() == 57);
        MIDletBridge.getMIDletAccess(Phone.midlet()).destroyApp(true);
        assertEquals(-1, Phone.playing());
    }
}
