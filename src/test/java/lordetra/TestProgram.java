package lordetra;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import lordetra.TMD1.gui.LordeTraView;
import lordetra.TMD1.logic.TMD1Controller;
import lordetra.TMD1.logic.TMD1DataManager;
import lordetra.bundle.AppProperties;

/**
 * A real LordeTraView and TMD1Controller joined as Main.startup joins them, with the settings and
 * history files in a folder of the test run's own.
 */
public class TestProgram {

    private static File base;

    /**
     * Created once per JVM and shared by every test in it. It points the history data and settings
     * at a fresh temporary folder, so runs never touch the user's own files.
     */
    public static synchronized File base() throws IOException {
        if (base == null) {
            base = Files.createTempDirectory("tmdmonitor").toFile();
            // Given as a prefix, with the trailing separator already appended.
            TMD1DataManager.setFilebasedir(base.getPath() + File.separator);
            AppProperties.setFilename(new File(base, "settings.xml").getPath());
        }
        return base;
    }

    public final TMD1Controller controller = new TMD1Controller();
    public LordeTraView view;

    /**
     * Starts on the history file given (inside base()), the HTTP feed on a free port and the
     * serial port given ("" for none).
     */
    public TestProgram(String historyFile, String serialPort) throws Exception {
        // All three are set before onStartup, which runs on the event thread right after.
        AppProperties.setProperty(TMD1DataManager.HISTORY_FILE_PROPERTY, new File(base(), historyFile).getPath());
        AppProperties.setProperty("http port", String.valueOf(freePort()));
        AppProperties.setProperty(TMD1Controller.SERIAL_PORT_PROPERTY, serialPort);
        onEdt(() -> {
            view = new LordeTraView(Main.getApplication(), controller);
            controller.setView(view);
            controller.onStartup();
        });
    }

    public void close() throws Exception {
        onEdt(() -> {
            controller.onClose();
            view.getFrame().dispose();
        });
    }

    /**
     * The socket closes on return, so the port is only likely to be free. Another process may take
     * it before the feed binds.
     */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * invokeAndWait throws an Error when called on the event thread itself, so never call this
     * from there.
     */
    public static void onEdt(Runnable r) throws InterruptedException, InvocationTargetException {
        SwingUtilities.invokeAndWait(r);
    }

    /** Bytes as a port handler hands them on: CP1251, in write mode. */
    public void packet(String packet) throws Exception {
        // A packet over 1024 bytes once encoded throws BufferOverflowException. The buffer is
        // passed unflipped, with its position after the data.
        ByteBuffer data = ByteBuffer.allocate(1024);
        data.put((packet + "\n").getBytes("CP1251"));
        controller.recive(data);
        // Runs only after the view updates queued so far, so on return they have been applied.
        onEdt(() -> { });
    }

    /** Waits until the condition, checked on the Swing event thread, holds. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        // An array, because the lambda cannot assign a local. Up to 200 tries 50 ms apart, about
        // 10 s, then an AssertionError.
        boolean[] met = new boolean[1];
        for (int i = 0; i < 200 && !met[0]; i++) {
            onEdt(() -> met[0] = condition.getAsBoolean());
            Thread.sleep(met[0] ? 0 : 50);
        }
        if (!met[0]) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * Fails with ClassCastException if the named component is not a JTable. Gives null if no
     * component has that name.
     */
    public JTable table(String name) {
        return (JTable) find(view.getComponent(), name);
    }

    public String status() {
        return ((JLabel) find(view.getComponent(), "statusLabel")).getText();
    }

    /** The values of a table: cells joined with ",", each row ended with ";". */
    public String rows(String tableName) {
        JTable t = table(tableName);
        StringBuilder res = new StringBuilder();
        for (int r = 0; r < t.getRowCount(); r++) {
            for (int c = 0; c < t.getColumnCount(); c++) {
                res.append(c == 0 ? "" : ",").append(t.getValueAt(r, c));
            }
            res.append(";");
        }
        return res.toString();
    }

    /** Waits for a dialog to show and returns it. */
    public static JDialog visibleDialog() throws Exception {
        JDialog[] dialog = new JDialog[1];
        waitFor(() -> {
            // If several dialogs are visible, the last in getWindows order is kept. Once one is
            // found it stays kept.
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isVisible()) {
                    dialog[0] = (JDialog) w;
                }
            }
            return dialog[0] != null;
        });
        return dialog[0];
    }

    /** Clicks the button with this text, as the user does. */
    public static void press(Container parent, String text) throws Exception {
        onEdt(() -> {
            for (Component c : parent.getComponents()) {
                // Only direct children are searched. Every matching button is clicked, and a text
                // that matches none does nothing.
                if (c instanceof JButton && text.equals(((JButton) c).getText())) {
                    ((JButton) c).doClick();
                }
            }
        });
    }

    /**
     * Depth first, returning the first match. A container's own name is checked before its
     * children.
     */
    public static Component find(Container parent, String name) {
        for (Component c : parent.getComponents()) {
            if (name.equals(c.getName())) {
                return c;
            }
            if (c instanceof Container) {
                Component found = find((Container) c, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
