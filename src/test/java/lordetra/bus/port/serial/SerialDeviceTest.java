package lordetra.bus.port.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lordetra.TestProgram;
import lordetra.TMD1.logic.TMD1Controller;
import lordetra.bundle.AppProperties;

/**
 * The serial port end to end: the device stand-in on a pseudo-terminal, SerialPortHandler,
 * TMD1Controller and a real view.
 */
public class SerialDeviceTest {

    private static Process device;
    private static Writer toDevice;
    private static String port;

    @BeforeClass
    public static void startDevice() throws Exception {
        ProcessBuilder pb = new ProcessBuilder("python3", "stubs/tmd_device.py");
        pb.environment().put("PYTHONIOENCODING", "utf-8");
        device = pb.start();
        port = new BufferedReader(new InputStreamReader(device.getInputStream())).readLine();
        toDevice = new OutputStreamWriter(device.getOutputStream(), StandardCharsets.UTF_8);
        // Set before any TestProgram opens a port so RXTX lists this pseudo-terminal.
        System.setProperty("gnu.io.rxtx.SerialPorts", port);
    }

    @AfterClass
    public static void stopDevice() {
        device.destroy();
    }

    private static void send(String packet) throws Exception {
        toDevice.write(packet + "\n");
        toDevice.flush();
    }

    @Test
    public void packetsFromTheSerialPortReachHistoryAndView() throws Exception {
        TestProgram program = new TestProgram("serial.sam", port);
        try {
            assertTrue(program.status(), program.status().contains(port));
            send("\\S12.345A15002000");
            // A1500 and 2000 are two readings, 1.500 and 2.000, totalling 3.500 over a count of 2.
            TestProgram.waitFor(() -> program.rows("historyTable").equals("1. T 3.500 (2),;"));
            send("\\S12.345A150020002500");
            // The packet repeats the same readings plus 2500, so the same history row grows to
            // 6.000 (3) instead of adding a row.
            TestProgram.waitFor(() -> program.rows("historyTable").equals("1. T 6.000 (3),;"));
            assertEquals("1,1.500,1.500;2,2.000,3.500;3,2.500,6.000;", program.rows("infoTable"));

            // The x inside the number is expected to end in a Broken status.
            send("\\S12x345A1500");
            TestProgram.waitFor(() -> program.status().contains("Broken"));
            send("\\D1.2502.5500\u0415");
            TestProgram.waitFor(() -> program.rows("historyTable").endsWith("2. S 0.5 (1),;"));
            assertEquals("1,0.500,0.5,0.5;", program.rows("infoTable"));
            assertEquals("Data received", program.status());

            send("\\S000000000");
            TestProgram.waitFor(() -> program.status().equals("Device reset"));
            send("\\T");
            TestProgram.waitFor(() -> program.status().equals("Device test received"));

            // ask to repeat: the stand-in sends the test packet again
            TestProgram.onEdt(() -> program.controller.reciveReset('S'));
            // reciveReset('S') is called first on the event thread, and onReAskData then gets the
            // test packet back.
            TestProgram.onEdt(program.controller::onReAskData);
            TestProgram.waitFor(() -> program.status().equals("Device test received"));
        } finally {
            program.close();
        }
    }

    @Test
    public void portSelectOpensTheChosenPortAndRemembersIt() throws Exception {
        TestProgram program = new TestProgram("port.sam", "");
        try {
            // invokeLater keeps the test thread free while the dialog is open; visibleDialog then
            // polls for it.
            SwingUtilities.invokeLater(program.controller::onPortChangedRequested);
            JDialog dialog = TestProgram.visibleDialog();
            JComboBox ports = (JComboBox) TestProgram.find(dialog.getContentPane(), "portComboBox");
            assertEquals(port, ports.getSelectedItem());
            TestProgram.press(dialog.getContentPane(), "OK");
            TestProgram.waitFor(() -> program.status().contains(port));
            // The chosen port is stored in the settings for the next start.
            assertEquals(port, AppProperties.getProperty(TMD1Controller.SERIAL_PORT_PROPERTY, ""));
            send("\\S12.345A1500");
            TestProgram.waitFor(() -> program.rows("historyTable").equals("1. T 1.500 (1),;"));
        } finally {
            program.close();
        }
    }
}
