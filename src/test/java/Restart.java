import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

/**
 * Ends the MIDlet and starts it again: each run is a phone of its own (a child JVM) whose record
 * stores live in one folder, so what one run saves the next one reads.
 */
final class Restart {
    private final File home;

    Restart() throws Exception {
        home = Files.createTempDirectory("phone").toFile();
    }

    /** Runs main of the given class in a new phone and returns what it printed. */
    String run(Class run, String... args) throws Exception {
        String[] command = new String[6 + args.length];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-Duser.home=" + home;
        command[2] = "-Djava.awt.headless=true";
        command[3] = "-cp";
        command[4] = System.getProperty("java.class.path");
        command[5] = run.getName();
        System.arraycopy(args, 0, command, 6, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line; (line = reader.readLine()) != null;) {
            if (line.startsWith("> ")) {
                out.append(line.substring(2)).append('\n');
            }
        }
        process.waitFor();
        return out.toString();
    }

    /** For the child: a line the parent reads. */
    static void say(Object line) {
        System.out.println("> " + line);
    }
}
