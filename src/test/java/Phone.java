import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet in MicroEmulator's headless 240x320 device, once per test JVM, and works it
 * the way a player does: raw key codes into Display, and a look at what is on screen.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    private Phone() {
    }

    /** Starts the MIDlet; "--rms file" keeps the records in user.home between runs. */
    static void start(String rms) {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "--resizableDevice", "240", "320",
                "GameMidlet"});
        waitFor("the canvas", () -> Display.instance != null);
    }

    static void start() {
        start("memory");
    }

    static void press(int... keys) {
        for (int key : keys) {
            Display.instance.keyPressed(key);
            sleep(60);
            Display.instance.keyReleased(key);
            sleep(140);
        }
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; on screen: " + describe(Display.getCurrent()));
            }
            sleep(50);
        }
    }

    /** Waits for a menu with that title and returns it. */
    static Menu menu(String title) {
        waitFor("menu " + title, () -> title.equals(describe(Display.getCurrent())));
        return (Menu) Display.getCurrent();
    }

    static String describe(ScreenBase screen) {
        if (screen instanceof Menu) {
            return (String) field(Menu.class, "title", screen);
        }
        return screen == null ? "nothing" : screen.getClass().getName();
    }

    /** The text of a menu's item, as drawn. */
    static String itemText(Menu menu, int item) {
        String text = ((String[]) field(Menu.class, "texts", menu))[item];
        int value = menu.getValue(item);
        return value < 0 ? text : text + ": " + ResourceCache.getString(value == 1 ? 13 : 15);
    }

    /** The id of the tune playing, or -1. */
    static int playing() {
        Object current = field(Sound.class, "current", null);
        java.util.Hashtable players = (java.util.Hashtable) field(Sound.class, "players", null);
        for (java.util.Enumeration ids = players.keys(); ids.hasMoreElements();) {
            Object id = ids.nextElement();
            if (players.get(id) == current) {
                return ((Integer) id).intValue();
            }
        }
        return -1;
    }

    /** The colour the screen shows at (x, y), painted as Display paints it. */
    static int pixel(ScreenBase screen, int x, int y) {
        Image image = Image.createImage(ScreenBase.screenWidth, ScreenBase.screenHeight);
        screen.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The colour of a placeholder image, which is flat. */
    static int imageColour(int image) {
        int[] rgb = new int[1];
        ((Image) ResourceCache.getObject(image)).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static GameMidlet midlet() {
        return (GameMidlet) MIDletBridge.getCurrentMIDlet();
    }

    static Object field(Class type, String name, Object owner) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until level n is on screen, open and under the player's control. */
    static void inLevel(int n) {
        waitFor("level " + n, () -> Game.currentIndex == n && Game.mode == 1 && Display.getCurrent() == GameFlow.game
                && !((Boolean) field(Game.class, "bossAlert", null)) && Game.flags[Game.activeSlot]);
    }

    /** From the main menu to the level list of a new game at that difficulty (0 easy, 1 normal, 2 hard). */
    static void newGame(int difficulty) {
        press(FIRE);
        menu("Difficulty");
        press(difficulty == 0 ? UP : difficulty == 2 ? DOWN : FIRE);
        if (difficulty != 1) {
            press(FIRE);
        }
        waitFor("the level list", () -> Display.getCurrent() == GameFlow.game && Game.mode == 4);
    }

    /** From the level list: level 0, where Lumi walks towards Nox until they meet and the end dialog shows. */
    static void meetInLevel0() {
        press(FIRE);
        inLevel(0);
        press(RIGHT);
        sleep(600);
        press(RIGHT);
        waitFor("the end dialog", () -> Game.cursorVisible);
    }

    /** From the first start to the main menu, in English with sound on. */
    static Menu toMainMenu() {
        start();
        menu("Language");
        press(FIRE);
        menu("Sound on?");
        press(FIRE);
        return menu("Main menu");
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
