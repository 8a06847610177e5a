import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A level of the test's own, in the packer's text format, loaded and run by Game itself as
 * GameFlow enters a level: startLevel, loadScreen, resumeGame, then ticks and keys.
 */
final class Bench {
    static Game game;

    private Bench() {
    }

    /** Starts the phone (it waits at the language menu) and loads the strings and every image. */
    static void boot() {
        Phone.start();
        Phone.menu("Language");
        ResourceCache.setVariant(0);
        ResourceCache.preload(0);
        ResourceCache.loadObject(0);
        for (int image = 1; image < 57; image++) {
            ResourceCache.loadObject(image);
        }
        Game.resetAll();
    }

    /** Enters the level given as text under the index it plays as. */
    static void enter(String text, int index) throws Exception {
        File file = File.createTempFile("level", ".txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        ((Object[]) Phone.field(ResourceCache.class, "objectCache", null))[64 + index] =
                new Pack.Level(Pack.read(file)).bytes();
        Game.levelIndex = -1;
        Game.defaultState = 1;
        Game.startLevel(index);
        Game.loadScreen(index);
        Game.resumeGame();
        game = new Game();
        GameFlow.game = game;
        // The first ticks light the level and place the active unit
        tick(2);
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            game.onCommand(50);
        }
    }

    /** Holds a game key for one tick, then lets the step finish. */
    static void step(int key) {
        game.onKeyPressed(key);
        tick(1);
        game.onKeyReleased(key);
        tick(8);
    }

    static Object get(String name) {
        return Phone.field(Game.class, name, null);
    }

    static void set(String name, Object value) throws Exception {
        Field field = Game.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object call(String name, Class[] types, Object... args) throws Exception {
        Method method = Game.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /** Unit u's cell as "x,y". */
    static String cell(int unit) {
        return ((byte[]) get("guardHomeX"))[unit] + "," + ((byte[]) get("guardHomeY"))[unit];
    }

    static int light(int x, int y) {
        return ((byte[][]) get("gridAux"))[y][x];
    }
}
