/*
 * Runs the first start under a French locale: language menu, sound question, two splash panels,
 * then the main menu with its logo and theme. Each step waits on the current screen's type and
 * fields rather than on a fixed delay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstStartTest {
    @Test
    public void languageThenSoundThenSplashesThenTheMainMenuWithLogoAndTheme() {
        // The phone speaks French: the language list opens on it
        System.setProperty("microedition.locale", "fr-FR");
        Phone.start();
        Menu language = Phone.menu("Language");
        assertEquals("OK", Display.commandBar.labels[0]);
        // The list opens on item 2, French, picked from the locale; two UPs move to item 0, whose
        // menus then read in English.
        assertEquals(2, language.selection);
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);

        Phone.menu("Sound on?");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the icon splash", () -> Display.getCurrent() instanceof ProgressPanel
                && ((ProgressPanel) Display.getCurrent()).iconIndex == 394);
        assertEquals(0xFFFFFF, ((ProgressPanel) Display.getCurrent()).bgColor);
        // A key leaves a splash at once
        Phone.press(Phone.FIRE);
        Phone.waitFor("the progress splash", () -> Display.getCurrent() instanceof ProgressPanel
                && ((ProgressPanel) Display.getCurrent()).iconIndex == 201);
        assertEquals(0, ((ProgressPanel) Display.getCurrent()).bgColor);
        // Keeps the bar's value, so the wait below passes only once the progress splash has
        // advanced it.
        int bar = ProgressPanel.progressValue;
        Phone.waitFor("the bar to move", () -> ProgressPanel.progressValue != bar);

        // ... and the last one leaves by itself
        Menu main = Phone.menu("Main menu");
        // The pixel at 120,40 must have image 23's colour, which is the logo drawn on the menu.
        assertEquals(Phone.imageColour(23), Phone.pixel(main, 120, 40));
        Phone.waitFor("the menu theme", () -> Phone.playing() == 57);
        assertTrue(Sound.isEnabled());
    }
}
