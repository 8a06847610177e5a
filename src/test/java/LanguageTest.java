/*
 * Runs the phone twice, each time in a process of its own through Restart, and compares what each
 * run says. The first run picks German and reports the sound question, the main menu title and the
 * stored language record. The second run must show the sound question at once.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void theChosenLanguageIsKeptAndTheNextStartSkipsTheMenu() throws Exception {
        Restart phone = new Restart();
        // The first run reports three lines: the sound question, the main menu title, and record
        // L's first byte, 1, which is German's place after one DOWN.
        assertEquals("Ton einschalten?\nHauptmenü\n1\n", phone.run(LanguageTest.class, "first"));
        assertEquals("Ton einschalten?\n", phone.run(LanguageTest.class, "next"));
    }

    /**
     * Entry point for each restarted process; args[0] chooses the first or the next start, and the
     * output goes through Restart.say.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("microedition.locale", "en-GB");
        Phone.start("file");
        if (args[0].equals("first")) {
            Phone.menu("Language");
            Phone.press(Phone.DOWN, Phone.FIRE);
            Phone.waitFor("the sound question", () -> Display.getCurrent() instanceof Menu);
            Restart.say(Phone.describe(Display.getCurrent()));
            Phone.press(Phone.DOWN, Phone.FIRE);
            Phone.waitFor("the main menu", () -> Phone.describe(Display.getCurrent()).startsWith("Haupt"));
            Restart.say(Phone.describe(Display.getCurrent()));
            Restart.say(Display.readRecord("L")[0]);
        } else {
            Phone.waitFor("a menu", () -> Display.getCurrent() instanceof Menu);
            Restart.say(Phone.describe(Display.getCurrent()));
        }
        System.exit(0);
    }
}
