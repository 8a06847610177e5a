import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayLevelTest {
    private static int cameraX() {
        return ((int[]) Phone.field(Game.class, "cameraOffset", null))[0];
    }

    @Test
    public void aRowLoadsBehindTheProgressPanelThenUnitsWalkSwitchAndTheCameraFollows() {
        Phone.toMainMenu();
        Phone.newGame(1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the progress panel", () -> Display.getCurrent() instanceof ProgressPanel);
        Phone.inLevel(0);
        // The level's music comes 1.5 s after the start, through message 9
        Phone.waitFor("the level music", () -> Phone.playing() == 57 && Game.musicDelay < 0);

        Phone.press(Phone.UP);
        // One cell of the 24-pixel grid up (positions are pixels times 256)
        Phone.waitFor("Lumi's step", () -> ((int[]) Phone.field(Game.class, "guardY", null))[0] == 2 * 24 << 8);
        assertEquals(2, ((byte[]) Phone.field(Game.class, "guardHomeY", null))[0]);
        // Switching hands the keys and the camera to Nox
        int before = cameraX();
        Phone.press('0');
        Phone.waitFor("Nox", () -> Game.activeSlot == 1);
        Phone.waitFor("the camera to follow", () -> cameraX() > before);

        // '*' frees the camera behind letterbox bars, and again gives it back
        Phone.press('*');
        Phone.waitFor("the bars", () -> (Boolean) Phone.field(Game.class, "cameraFree", null)
                && (Integer) Phone.field(Game.class, "energy", null)
                == (Integer) Phone.field(Game.class, "cameraLagY", null) << 8);
        Phone.press('*');
        Phone.waitFor("the bars to go", () -> !(Boolean) Phone.field(Game.class, "cameraFree", null)
                && (Integer) Phone.field(Game.class, "energy", null) == 0);
        assertTrue(Game.flags[1]);
    }
}
