/*
 * Checks that saved progress outlives the MIDlet. Restart runs this main twice in child JVMs that
 * share one user.home, with the record store in "file" mode. The first run clears level 0 on
 * normal and quits from the main menu; the second reports the menu selection, the row 1 flag and
 * level 0's stored time. Only the lines passed to Restart.say are compared.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressTest {
    @Test
    public void progressSurvivesEndingAndRestartingTheMidlet() throws Exception {
        Restart phone = new Restart();
        assertEquals("row 1 open\n", phone.run(ProgressTest.class, "play"));
        assertEquals("0\nrow 1 open, level 0 in 2\n", phone.run(ProgressTest.class, "continue"));
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("microedition.locale", "en-GB");
        Phone.start("file");
        byte[] flags2 = (byte[]) Phone.field(Game.class, "flags2", null);
        if (args[0].equals("play")) {
            Phone.menu("Language");
            Phone.press(Phone.FIRE);
            Phone.menu("Sound on?");
            Phone.press(Phone.DOWN, Phone.FIRE);
            Phone.menu("Main menu");
            Phone.newGame(1);
            Phone.meetInLevel0();
            Phone.press(Phone.FIRE);
            // Bit 0x80 of flags2[1] marks row 1 open; it is polled because it is set some time
            // after the FIRE.
            Phone.waitFor("row 1 to open", () -> (flags2[1] & 0x80) != 0);
            Restart.say("row 1 open");
            // Back to the main menu and out
            Phone.press(Phone.RIGHT_SOFT);
            Phone.menu("Main menu");
            Phone.press(Phone.UP, Phone.FIRE);
        } else {
            Phone.menu("Sound on?");
            Phone.press(Phone.DOWN, Phone.FIRE);
            Menu main = Phone.menu("Main menu");
            // A selection of 0 is expected, and itemTimes[0] should read 2 after the replay.
            Restart.say(main.selection);
            Phone.press(Phone.FIRE);
            Phone.waitFor("the level list", () -> Game.currentIndex == 33 && Game.mode == 4
                    && Display.getCurrent() == GameFlow.game);
            Restart.say(((flags2[1] & 0x80) != 0 ? "row 1 open" : "row 1 shut") + ", level 0 in "
                    + ((int[]) Phone.field(Game.class, "itemTimes", null))[0]);
        }
        System.exit(0);
    }
}
