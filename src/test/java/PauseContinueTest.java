/*
 * Moves Lumi one cell in level 0, then leaves the level twice: once by the left soft key, and once
 * by the host pausing and restarting the MIDlet. Each time the main menu opens on Continue, and
 * continuing finds Lumi on the same cell.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseContinueTest {
    @Test
    public void theMenuKeyAndTheHostPauseLeadToAMainMenuWhoseContinueResumesTheLevel() throws Exception {
        Phone.toMainMenu();
        Phone.newGame(1);
        Phone.press(Phone.FIRE);
        Phone.inLevel(0);
        Phone.press(Phone.UP);
        Phone.waitFor("Lumi's step", () -> "2,2".equals(cell()));

        Phone.press(Phone.LEFT_SOFT);
        Menu main = Phone.menu("Main menu");
        assertEquals(0, main.selection);
        Phone.press(Phone.FIRE);
        Phone.inLevel(0);
        assertEquals("2,2", cell());

        MIDletAccess host = MIDletBridge.getMIDletAccess(Phone.midlet());
        host.pauseApp();
        // After pauseApp no screen is current; startApp then brings up the main menu, not the
        // level.
        Phone.waitFor("no screen", () -> Display.getCurrent() == null);
        host.startApp();
        main = Phone.menu("Main menu");
        assertEquals(0, main.selection);
        Phone.press(Phone.FIRE);
        Phone.inLevel(0);
        assertEquals("2,2", cell());
    }

    /**
     * Unit 0's cell as "x,y", read from guardHomeX and guardHomeY like Bench.cell.
     */
    private static String cell() {
        return ((byte[]) Phone.field(Game.class, "guardHomeX", null))[0] + ","
                + ((byte[]) Phone.field(Game.class, "guardHomeY", null))[0];
    }
}
