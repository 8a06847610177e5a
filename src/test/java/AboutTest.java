/*
 * Opens About, the fourth main-menu item, checks that its first item begins with the version line,
 * and returns by the right soft key.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {
    @Test
    public void aboutShowsTheVersion() {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Menu about = Phone.menu("About");
        assertTrue(Phone.itemText(about, 0), Phone.itemText(about, 0).startsWith("Version v1.20\n"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.menu("Main menu");
    }
}
