/*
 * Stand-in for the Technic launcher, which can't be had here: it writes the arguments it was
 * started with, one a line, to launcher-args.txt in its working folder, and does nothing else.
 */
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public final class TechnicLauncher {
    public static void main(String[] argv) throws Exception {
        Files.write(Paths.get("launcher-args.txt"), Arrays.asList(argv));
    }
}
