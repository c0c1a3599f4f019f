/*
 * Runs AbrirTechnic.main with no arguments on a background thread, finds the confirmation dialog
 * it shows, and answers it on the Swing event thread. Before any test, the site is started through
 * PrepararTest.startSite and each printed setting becomes a system property. The test cancels
 * first, then confirms, under a temporary user.home.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dialog job through AbrirTechnic.main on a real display (xvfb-run), against stubs/technic-site. */
class DialogTest {
    @BeforeAll
    static void site() throws Exception {
        // AbrirTechnic reads its settings when first loaded, so they are set before it is touched.
        for (String setting : PrepararTest.startSite()) {
            // substring(2) drops the leading "-D". The limit of 2 keeps any later '=' in the
            // value: "-Dk=a=b" gives key k and value "a=b".
            String[] pair = setting.substring(2).split("=", 2);
            System.setProperty(pair[0], pair[1]);
        }
    }

    /** Runs main with no arguments, answers its confirmation dialog with option and waits for main to return. */
    static void answer(int option) throws Exception {
        Thread main = new Thread(() -> AbrirTechnic.main(new String[0]));
        main.start();
        JOptionPane pane = null;
        // Polls every 100 ms, up to 300 tries (about 30 s). The first component of a showing
        // JDialog is taken as its option pane. If no dialog appears, confirm is null and the
        // answer step fails.
        for (int tries = 0; pane == null && tries < 300; tries++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof JDialog dialog) pane = (JOptionPane) dialog.getContentPane().getComponent(0);
            }
        }
        JOptionPane confirm = pane;
        // Setting the value on the event thread closes the dialog and hands option back to the
        // code waiting on it in main.
        SwingUtilities.invokeAndWait(() -> confirm.setValue(option));
        main.join(60000);
        assertFalse(main.isAlive(), "main did not return");
    }

    @Test
    void cancelLeavesOkPreparesAndStartsLauncher(@TempDir Path home) throws Exception {
        // Each run resolves the profile under this temporary home, so cancelling must leave
        // profile absent.
        System.setProperty("user.home", home.toString());
        Path profile = home.resolve("InfinityCraft/Technic-AEDF3-Dezembro-2026");
        answer(JOptionPane.CANCEL_OPTION);
        assertFalse(Files.exists(profile));

        answer(JOptionPane.OK_OPTION);
        Path args = profile.resolve("launcher-args.txt");
        // The argument file is written by the launcher rather than by main, so this waits up to
        // about 30 s for all four lines before comparing.
        for (int tries = 0; tries < 300 && !(Files.exists(args) && Files.readAllLines(args).size() == 4); tries++) Thread.sleep(100);
        assertEquals(List.of("-platformApiUrl", AbrirTechnic.ROOT + "platform/", "-solderApiUrl", AbrirTechnic.ROOT + "catalog/"),
            Files.readAllLines(args));
    }
}
