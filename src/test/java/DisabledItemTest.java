import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DisabledItemTest {
    @Test
    public void continueWithNoSaveCannotBeChosen() {
        Menu main = Phone.toMainMenu();
        // Nothing saved and no level in progress: Continue (item 0) is skipped
        assertEquals(1, main.selection);
        Phone.press(Phone.UP);
        assertEquals(5, main.selection);
        Phone.press(Phone.DOWN);
        assertEquals(1, main.selection);
    }
}
