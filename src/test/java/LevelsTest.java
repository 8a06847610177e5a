/*
 * Enters each of levels 0 to 31 by calling Game's private enterMode through reflection from the
 * level list. Each level must reach mode 1 and then run 2.5 seconds without an uncaught exception.
 */
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import org.junit.Test;

public class LevelsTest {
    private static Throwable crash;

    @Test
    public void everyLevelLoadsAndRunsAsTheListEntersIt() throws Exception {
        // Uncaught exceptions on any thread are kept in crash and checked after each level, so a
        // failure names the level it happened in.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.menu("Difficulty");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level list", () -> Display.getCurrent() == GameFlow.game && Game.mode == 4);
        Method enter = Game.class.getDeclaredMethod("enterMode", int.class, byte.class);
        enter.setAccessible(true);
        for (int level = 0; level < 32; level++) {
            final int index = level;
            enter.invoke(null, level, (byte) 1);
            Phone.waitFor("level " + level, () -> Game.currentIndex == index && Game.mode == 1
                    && Display.getCurrent() == GameFlow.game);
            Phone.sleep(2500);
            assertNull("level " + level + ": " + crash, crash);
        }
    }
}
