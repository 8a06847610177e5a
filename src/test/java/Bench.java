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
        ResourceCache.releaseObject(0);
        ResourceCache.loadObject(0);
        for (int image = 1; image < 57; image++) {
            ResourceCache.loadObject(image);
        }
        Game.resetAll();
        // From here on Game runs alone: what it posts to GameFlow stays queued, and solve() does
        // the screen changes itself
        try {
            Field flow = Display.class.getDeclaredField("flow");
            flow.setAccessible(true);
            flow.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Display.post(0, null);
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
        start(index);
        // The first ticks light the level and place the active unit
        tick(2);
    }

    /** Enters level n of a new game from the game's own resources, as the level list does. */
    static void level(int n) throws Exception {
        Game.resetAll();
        start(n);
    }

    private static void start(int n) {
        Game.defaultState = 1;
        Game.startLevel(n);
        Game.loadScreen(n);
        Game.resumeGame();
        game = new Game();
        GameFlow.game = game;
    }

    /**
     * Plays the solution written in level n's file until its end or until the level is won; true
     * when it was won. Its commands: t:n runs n ticks, k:key:n holds a game key for n ticks and
     * releases it for one, seed:n seeds the random numbers (startTimeMillis).
     */
    static boolean solve(int n) throws Exception {
        String solution = null;
        for (String line : java.nio.file.Files.readAllLines(new File("src/main/pack/levels/"
                + (n < 10 ? "0" : "") + n + ".txt").toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
            if (solution == null && line.startsWith("# solution: ")) {
                solution = line.substring(12);
            }
        }
        level(n);
        return play(solution);
    }

    /** Plays solution commands on the level entered; true when the level was won. */
    static boolean play(String solution) throws Exception {
        for (String command : solution.trim().split(" ")) {
            String[] c = command.split(":");
            if (c[0].equals("seed")) {
                set("startTimeMillis", Long.parseLong(c[1]));
            } else if (c[0].equals("t")) {
                for (int i = 0; i < Integer.parseInt(c[1]) && !won(); i++) {
                    tick(1);
                    turnPage();
                }
            } else if (c[0].equals("k")) {
                game.onKeyPressed(Integer.parseInt(c[1]));
                tick(Integer.parseInt(c[2]));
                game.onKeyReleased(Integer.parseInt(c[1]));
                tick(1);
            }
            if (won()) {
                return true;
            }
            turnPage();
        }
        return false;
    }

    /** A story page or the return from it: what GameFlow does for messages 26 and 24. */
    static void turnPage() {
        if (Game.mode == 0) {
            Game.loadScreen(Game.currentIndex);
            // GameFlow has loaded the page's pictures
            Game.resetFlag = Game.currentIndex == 32;
            Game.resumeGame();
        }
    }

    private static boolean won() {
        return Game.nextStage == 33;
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            game.update(50);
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

    /** The unit's cell as "x,y". */
    static String cell(int unit) {
        return ((byte[]) get("guardHomeX"))[unit] + "," + ((byte[]) get("guardHomeY"))[unit];
    }

    static int light(int x, int y) {
        return ((byte[][]) get("gridAux"))[y][x];
    }
}
