/*
 * Keeps the settings in one static Properties table shared by every caller. Init loads the table
 * from an XML file, getProperty and setProperty work in memory only, and save writes the whole
 * table back. Calls to setFilename take effect for any Init or save that follows them.
 */
package lordetra.bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Application settings, kept in an XML properties file.
 */
public class AppProperties {

    private static final Logger logger = Logger.getLogger(AppProperties.class.getName());
    private static final Properties properties = new Properties();
    /**
     * A relative path, resolved against the working directory, which is why MainTest puts
     * settings.xml in the directory it starts the program in.
     */
    private static String filename = "settings.xml";

    public static void setFilename(String name) {
        filename = name;
    }

    /**
     * Loads the settings file; a missing file leaves the settings empty, so every default applies.
     */
    public static void Init() {
        if (!new File(filename).exists()) {
            logger.log(Level.INFO, "No settings file found {0} (will create on save)", filename);
            return;
        }
        // A read or XML parse error is logged and startup goes on.
        try (InputStream in = new FileInputStream(filename)) {
            properties.loadFromXML(in);
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Can't read settings " + filename, ex);
        }
    }

    public static String printString() {
        return filename + " " + properties;
    }

    /**
     * The default is returned for a key that is absent, such as "" for a serial port that was
     * never chosen.
     */
    public static String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public static void setProperty(String key, String value) {
        // Nothing reaches the file until save is called.
        properties.setProperty(key, value);
    }

    public static void save() {
        // The file is overwritten each time; on failure the error is only logged and the changes
        // stay in memory.
        try (OutputStream out = new FileOutputStream(filename)) {
            properties.storeToXML(out, "TMD monitor settings");
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Can't save settings " + filename, ex);
        }
    }
}
