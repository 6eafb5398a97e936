/*
 * Checks that a value written by AppProperties.save is what AppProperties.Init loads back,
 * replacing a later in-memory change, and that "singleton port" reads as 2390.
 */
package lordetra.bundle;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import lordetra.TestProgram;

public class AppPropertiesTest {

    @Test
    public void savedValueIsReadBackByInit() throws Exception {
        // Calling base() first lets its one-time setup run before this override, so the override
        // is not undone.
        AppProperties.setFilename(new File(TestProgram.base(), "saved.xml").getPath());
        try {
            AppProperties.setProperty("last file save dir", "/data/exports/");
            AppProperties.save();
            AppProperties.setProperty("last file save dir", "changed");
            AppProperties.Init();
            assertEquals("/data/exports/", AppProperties.getProperty("last file save dir", ""));
            assertEquals("2390", AppProperties.getProperty("singleton port", "2390"));
        } finally {
            // Restores the shared settings.xml so later tests in the same JVM are not left on
            // saved.xml.
            AppProperties.setFilename(new File(TestProgram.base(), "settings.xml").getPath());
        }
    }
}
