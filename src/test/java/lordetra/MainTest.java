/*
 * Starts the tmdmonitor launcher as a separate process, with a fresh temp directory as both
 * working directory and home, and with free singleton and HTTP ports preset in settings.xml. The
 * test waits until the HTTP feed answers with a JSON object, then checks that a second start fails
 * with "Already running.". It then stops the first process and checks that the settings file was
 * rewritten, the first numbered history file exists and the log records the launch.
 */
package lordetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Properties;

import org.junit.Test;

/**
 * The program as its start command (tmdmonitor) starts it, in a folder and home of its own.
 */
public class MainTest {

    private static Process start(File dir) throws Exception {
        // The launcher is looked up relative to the test's working directory, and user.home is
        // passed as a program argument.
        ProcessBuilder pb = new ProcessBuilder(new File("tmdmonitor").getAbsolutePath(), "-Duser.home=" + dir);
        pb.directory(dir);
        // HOME is set as well, so the log file lands under TMDMonitor/logs inside the temp
        // directory.
        pb.environment().put("HOME", dir.getPath());
        pb.redirectOutput(new File(dir, "out.txt"));
        pb.redirectError(new File(dir, "err.txt"));
        return pb.start();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void startsOnceAndSavesOnExit() throws Exception {
        File dir = Files.createTempDirectory("tmdmain").toFile();
        File settingsFile = new File(dir, "settings.xml");
        Properties settings = new Properties();
        settings.setProperty("singleton port", String.valueOf(TestProgram.freePort()));
        settings.setProperty("http port", String.valueOf(TestProgram.freePort()));
        try (OutputStream out = new FileOutputStream(settingsFile)) {
            settings.storeToXML(out, null);
        }
        Process first = start(dir);
        URL feed = new URL("http://localhost:" + settings.getProperty("http port") + "/jump_data");
        // Polls until the first byte of the feed is '{'; a refused connection counts as not ready
        // yet.
        TestProgram.waitFor(() -> {
            try {
                return feed.openStream().read() == '{';
            } catch (Exception notYet) {
                return false;
            }
        });

        Process second = start(dir);
        assertEquals(1, second.waitFor());
        assertTrue(read(new File(dir, "err.txt")).contains("Already running."));

        FileTime before = Files.getLastModifiedTime(settingsFile.toPath());
        // The 20 ms pause lets a rewrite get a later modification time even on file systems with
        // coarse timestamps.
        Thread.sleep(20);
        // destroy ends the process from outside, so the asserts below rely on the program's
        // shutdown path saving the settings and history.
        first.destroy();
        first.waitFor();
        assertTrue(Files.getLastModifiedTime(settingsFile.toPath()).compareTo(before) > 0);
        // With no history file set in settings.xml, this is the name the program creates.
        assertTrue(new File(dir, "01-history.sam").exists());
        assertTrue(read(new File(dir, "TMDMonitor/logs/tmdmonitor0.log")).contains("Application launch"));
    }
}
