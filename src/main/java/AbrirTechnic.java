/*
 * Prepares a dedicated profile folder, puts a pinned launcher jar in it and starts that jar with
 * platform and catalog API URLs built from ROOT. main picks the folder (a fixed path under
 * user.home, or argv[1] with --preparar), asks for confirmation in dialog mode, then calls
 * prepare. prepare claims the folder with a marker, forces portable settings and downloads or
 * re-checks the jar against SHA. Any failed check is an IOException whose message main reports
 * before exiting with status 1.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Locale;

import javax.swing.JOptionPane;

public final class AbrirTechnic {
    static final String ROOT = "https://modpack-files.example/downloads/aedf3/technic-dezembro/api/";
    static final String OFFICIAL = System.getProperty("technic.launcher.url", "https://launcher.technicpack.net/launcher4/1183/TechnicLauncher.jar");
    static final String SHA = System.getProperty("technic.launcher.sha256", "1ed347b61959ffa8adb0764fa84bc1405a82a34f43277edef4f5fe3ce10d0d73");
    static final String MARK = "infinitycraft-technic-aedf3-dezembro-2026";

    /**
     * Streams the file through SHA-256 in 64 KiB chunks and returns 64 lowercase hex digits; b &
     * 255 turns a signed byte such as -1 into 255, printed as ff.
     */
    static String sha(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[65536];
            int read;
            while ((read = in.read(buf)) != -1) digest.update(buf, 0, read);
        }
        StringBuilder out = new StringBuilder();
        for (byte b : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", b & 255));
        return out.toString();
    }

    static Path prepare(Path root) throws Exception {
        // Normalizing first means a/../b is tested as b; toRealPath afterwards resolves links in
        // parent directories, so every later resolve works on the real folder.
        root = root.toAbsolutePath().normalize();
        if (Files.isSymbolicLink(root)) throw new IOException("Escolha uma pasta própria da instalação.");
        Files.createDirectories(root);
        root = root.toRealPath();
        // A marker file claims the folder; a new profile is only created in an empty folder.
        Path mark = root.resolve(".perfil-infinitycraft");
        // First run: the folder must be empty, and CREATE_NEW fails if the marker appears in
        // between. Later runs: the marker must be a regular file holding exactly MARK.
        if (!Files.exists(mark, LinkOption.NOFOLLOW_LINKS)) {
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(root)) {
                if (entries.iterator().hasNext()) throw new IOException("Escolha uma pasta vazia para o novo Technic.");
            }
            Files.write(mark, MARK.getBytes("US-ASCII"), StandardOpenOption.CREATE_NEW);
        } else if (Files.isSymbolicLink(mark) || !new String(Files.readAllBytes(mark), "US-ASCII").equals(MARK)) {
            throw new IOException("A pasta já pertence a outra instalação.");
        }
        // Keep the launcher's data inside the profile folder (portable mode).
        Path portable = root.resolve("technic");
        if (Files.isSymbolicLink(portable)) throw new IOException("Pasta portátil inválida.");
        Files.createDirectories(portable);
        Path settings = portable.resolve("settings.json");
        if (Files.isSymbolicLink(settings)) throw new IOException("Preferências portáteis inválidas.");
        // An existing settings.json passes if a directory key equal to portable appears anywhere;
        // (?s) lets .* span newlines.
        if (!Files.exists(settings)) {
            Files.write(settings, "{\"directory\":\"portable\"}\n".getBytes("UTF-8"), StandardOpenOption.CREATE_NEW);
        } else if (!new String(Files.readAllBytes(settings), "UTF-8").matches("(?s).*\"directory\"\\s*:\\s*\"portable\".*")) {
            throw new IOException("O perfil foi direcionado para outra pasta. Abra-o pela configuração escolhida.");
        }

        Path launcher = root.resolve("TechnicLauncher-1183.jar");
        if (Files.isSymbolicLink(launcher)) throw new IOException("Arquivo de launcher inválido.");
        if (!Files.exists(launcher)) {
            // Download to a temporary file and only keep it if the checksum matches.
            Path temporary = Files.createTempFile(root, ".technic-", ".part");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(OFFICIAL).openConnection();
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(45000);
                connection.setRequestProperty("User-Agent", "InfinityCraft-AEDF3/1.0");
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, temporary, StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    connection.disconnect();
                }
                if (!sha(temporary).equals(SHA)) throw new IOException("O download do site do Technic divergiu. Interrompido.");
                // Without REPLACE_EXISTING this fails if a launcher file appeared after the exists
                // check.
                Files.move(temporary, launcher);
            } finally {
                Files.deleteIfExists(temporary);
            }
        }
        // Runs on every start, even right after a download, so a jar changed since installation
        // blocks the launch.
        if (!sha(launcher).equals(SHA)) {
            throw new IOException("O launcher na pasta mudou. Use a instalação existente ou escolha outra pasta vazia.");
        }
        return launcher;
    }

    public static void main(String[] argv) {
        // Only exactly two arguments with --preparar first select console mode; --preparar alone
        // falls back to the default folder and dialogs.
        boolean prepareOnly = argv.length == 2 && argv[0].equals("--preparar");
        try {
            Path root = prepareOnly ? Paths.get(argv[1])
                : Paths.get(System.getProperty("user.home"), "InfinityCraft", "Technic-AEDF3-Dezembro-2026");
            if (!prepareOnly) {
                int choice = JOptionPane.showConfirmDialog(null,
                    "Abrir o Technic oficial em um perfil separado?\nA pasta será " + root + ".\nO download vem do site do Technic.",
                    "AEDF3 no Technic", JOptionPane.OK_CANCEL_OPTION);
                if (choice != JOptionPane.OK_OPTION) return;
            }
            Path launcher = prepare(root);
            if (prepareOnly) {
                System.out.println(launcher);
                return;
            }
            // Uses the running JRE's own binary; javaw.exe on Windows avoids a console window.
            String exe = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") ? "javaw.exe" : "java";
            Path java = Paths.get(System.getProperty("java.home"), "bin", exe);
            // The child is started and not waited on, with the profile folder as its working
            // directory.
            new ProcessBuilder(java.toString(), "-jar", launcher.toString(),
                "-platformApiUrl", ROOT + "platform/",
                "-solderApiUrl", ROOT + "catalog/")
                .directory(launcher.getParent().toFile()).start();
        } catch (Exception error) {
            if (prepareOnly) {
                System.err.println(error.getMessage());
            } else {
                JOptionPane.showMessageDialog(null, error.getMessage(), "AEDF3 no Technic", JOptionPane.ERROR_MESSAGE);
            }
            // The nonzero status lets a --preparar caller detect failure, while success prints the
            // jar path.
            System.exit(1);
        }
    }
}
