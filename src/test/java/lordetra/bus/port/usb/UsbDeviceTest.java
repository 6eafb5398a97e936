package lordetra.bus.port.usb;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;

import lordetra.TestProgram;

/**
 * The USB device end to end. Runs in a JVM of its own with the USB device stand-in (stubs/usb)
 * preloaded; TMD_USB_PACKETS names the file its packets are read from.
 */
public class UsbDeviceTest {

    @Test
    public void packetsFromTheUsbDeviceReachHistoryAndView() throws Exception {
        File packets = new File(System.getenv("TMD_USB_PACKETS"));
        // Removes packets left from an earlier run before the program starts reading.
        packets.delete();
        TestProgram program = new TestProgram("usb.sam", "");
        try {
            // Connected is reported at startup, before any packet arrives.
            assertEquals("USB device connected", program.status());
            // Appends, CP1251 encoded as in TestProgram.packet.
            try (OutputStream out = new FileOutputStream(packets, true)) {
                out.write("\\S12.345A15002000\n".getBytes("CP1251"));
            }
            TestProgram.waitFor(() -> program.rows("historyTable").equals("1. T 3.500 (2),;"));
            // Running sum: 1.500, then 1.500 + 2.000 = 3.500.
            assertEquals("1,1.500,1.500;2,2.000,3.500;", program.rows("infoTable"));
        } finally {
            program.close();
        }
    }
}
