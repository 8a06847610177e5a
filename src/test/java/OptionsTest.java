/*
 * Switches sound off and on from Options and checks that the music stops and starts again, with
 * the item text following. Then it picks another language and checks that the item, the soft-key
 * label and the main menu title change at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundSwitchesOffAndOnAndANewLanguageShowsAtOnce() {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN, Phone.FIRE);
        Menu options = Phone.menu("Options");
        assertEquals("Sound: On", Phone.itemText(options, 0));

        Phone.press(Phone.FIRE);
        Phone.waitFor("the music to stop", () -> Phone.playing() == -1);
        assertFalse(Sound.isEnabled());
        assertEquals("Sound: Off", Phone.itemText(options, 0));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the music", () -> Phone.playing() == 57);
        assertTrue(Sound.isEnabled());

        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.menu("Language");
        assertEquals("Back", Display.commandBar.labels[1]);
        // Two DOWNs land on French here, so the texts below must read in French.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        options = Phone.menu("Options");
        assertEquals("Son: Activé", Phone.itemText(options, 0));
        assertEquals("Retour", Display.commandBar.labels[1]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.menu("Menu principal");
    }
}
