/*
 * Runs the compiled AbrirTechnic in a child JVM with --preparar and a folder. The exit code,
 * trimmed stdout and trimmed stderr are compared as one Run. startSite launches the site script on
 * a free port, keeps its first output line as space-separated -D settings, and waits until the
 * port accepts connections; DialogTest reuses it. The tests cover a fresh preparation and its
 * unchanged rerun, then each refusal, which must exit 1 with only a message on stderr.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The console job as a user runs it: the compiled program in a child java against stubs/technic-site. */
class PrepararTest {
    static String[] settings;

    /** Starts stubs/technic-site on a free port, stopped when the tests end, and returns the settings it prints. */
    static String[] startSite() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port. The socket is closed at once so the
        // script can bind that number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process site = new ProcessBuilder("stubs/technic-site", "" + port).redirectError(new File("target/technic-site.log")).start();
        // The shutdown hook stops the script when the test JVM exits, not after each class.
        Runtime.getRuntime().addShutdownHook(new Thread(site::destroy));
        String line = site.inputReader().readLine();
        // Probes up to 101 times, 100 ms apart, returning on the first connection. When tries
        // reaches 100, the last connect failure is rethrown.
        for (int tries = 0; ; tries++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return line.split(" ");
            } catch (Exception notYet) {
                if (tries == 100) throw notYet;
                Thread.sleep(100);
            }
        }
    }

    @BeforeAll
    static void site() throws Exception {
        settings = startSite();
    }

    record Run(int exit, String out, String err) {}

    static Run preparar(Path dir, String... pin) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes"));
        // Settings and pin must come before the class name; anything after it would reach main as
        // program arguments.
        command.addAll(List.of(settings));
        command.addAll(List.of(pin));
        command.addAll(List.of("AbrirTechnic", "--preparar", dir.toString()));
        Process process = new ProcessBuilder(command).start();
        // Stdout is read to its end before waitFor, so the child is not left blocked writing to
        // it.
        String out = new String(process.getInputStream().readAllBytes()).trim();
        return new Run(process.waitFor(), out, new String(process.getErrorStream().readAllBytes()).trim());
    }

    @Test
    void preparesEmptyFolderThenRechecksIt(@TempDir Path temp) throws Exception {
        Path dir = temp.resolve("perfil");
        // A success exits 0, prints the launcher jar path inside the folder and writes nothing to
        // stderr. Running again on the prepared folder must give the same Run.
        Run first = new Run(0, dir.resolve("TechnicLauncher-1183.jar").toString(), "");
        assertEquals(first, preparar(dir));
        assertEquals("infinitycraft-technic-aedf3-dezembro-2026", Files.readString(dir.resolve(".perfil-infinitycraft")));
        assertEquals("{\"directory\":\"portable\"}\n", Files.readString(dir.resolve("technic/settings.json")));
        assertEquals(first, preparar(dir));
    }

    /**
     * A refusal exits 1, prints nothing to stdout and has message as its whole trimmed stderr.
     */
    static void refused(String message, Run run) {
        assertEquals(new Run(1, "", message), run);
    }

    @Test
    void refusals(@TempDir Path temp) throws Exception {
        // A folder holding an unrelated file is refused, as is a folder whose marker names another
        // installation.
        Files.writeString(Files.createDirectories(temp.resolve("cheia")).resolve("outro.txt"), "x");
        refused("Escolha uma pasta vazia para o novo Technic.", preparar(temp.resolve("cheia")));
        Files.writeString(Files.createDirectories(temp.resolve("outra")).resolve(".perfil-infinitycraft"), "outra-instalacao");
        refused("A pasta já pertence a outra instalação.", preparar(temp.resolve("outra")));

        Path dir = temp.resolve("perfil");
        assertEquals(0, preparar(dir).exit());
        Path json = dir.resolve("technic/settings.json");
        String portable = Files.readString(json);
        // Pointing settings.json elsewhere is refused. Restoring it and then appending one byte to
        // the jar is also refused, so the jar's content is checked, not only its presence.
        Files.writeString(json, "{\"directory\":\"/outra/pasta\"}");
        refused("O perfil foi direcionado para outra pasta. Abra-o pela configuração escolhida.", preparar(dir));
        Files.writeString(json, portable);
        Files.write(dir.resolve("TechnicLauncher-1183.jar"), new byte[] {0}, StandardOpenOption.APPEND);
        refused("O launcher na pasta mudou. Use a instalação existente ou escolha outra pasta vazia.", preparar(dir));

        Path pinned = temp.resolve("pin");
        // With a pinned launcher digest the download is refused, and the folder keeps only the
        // marker and technic, with no jar left behind.
        refused("O download do site do Technic divergiu. Interrompido.", preparar(pinned, "-Dtechnic.launcher.sha256=" + "0".repeat(64)));
        try (var left = Files.list(pinned)) {
            assertEquals(List.of(".perfil-infinitycraft", "technic"), left.map(p -> p.getFileName().toString()).sorted().toList());
        }
    }
}
