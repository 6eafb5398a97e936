/*
 * Starts the desktop application: main sets the file base directory, loads the settings, creates a
 * log directory under the user home and applies the system look and feel, then hands control to
 * the framework, which calls startup. startup first binds a fixed loopback port so that only one
 * instance runs, then builds the controller and view, links them and shows the window. The
 * controller field is shared between startup and close, and a shutdown hook calls close. Settings
 * must be loaded in main before launch, because the port check in startup reads them.
 */
package lordetra;

import java.awt.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

import lordetra.TMD1.gui.LordeTraView;
import lordetra.TMD1.logic.TMD1Controller;
import lordetra.TMD1.logic.TMD1DataManager;
import lordetra.bundle.AppProperties;

/**
 * The main class of the application.
 */
public class Main extends SingleFrameApplication {

    public static final String APP_SINGLETON_PORT_PROPERTY = "singleton port";
    public static final String APP_SINGLETON_PORT_PROPERTY_DEFAULT = "2390";
    /**
     * Kept open for the life of the process so the port stays bound and a second instance fails to
     * bind it.
     */
    private ServerSocket appSingletonSocket;
    private TMD1Controller controller;
    private static final Logger logger = Logger.getLogger(Main.class.getName());
    
    
    private void verifyAppSingleInstance() {
        try {
            int portn = Integer.parseInt(AppProperties.getProperty(APP_SINGLETON_PORT_PROPERTY, APP_SINGLETON_PORT_PROPERTY_DEFAULT));
            // this represents InetAddress: "127.0.0.1" a.k.a. "localhost" address
            appSingletonSocket = new ServerSocket( portn, 0, InetAddress.getByAddress(new byte[]{127,0,0,1}) );
        } catch (BindException e) {
            // A port already bound on loopback is taken to mean another instance is running: exit
            // status 1, against 2 for any other I/O error.
            System.err.println("Already running.");
            System.exit(1);
        } catch (IOException e) {
            System.err.println("Unexpected error.");
            System.exit(2);
        } catch (NumberFormatException nex) {
            logger.warning("Inavalid port number inside '"+APP_SINGLETON_PORT_PROPERTY+"' property");
        }
    }


    /**
     * At startup create and show the main frame of the application.
     */
    @Override
    protected void startup() {
        
        // Runs before any window is built, so a second instance exits without showing anything.
        verifyAppSingleInstance();
        
        controller = new TMD1Controller();
        LordeTraView view = new LordeTraView(this, controller);
        // The view is linked before onStartup, so the controller already holds its view when it
        // starts.
        controller.setView(view);
        ResourceMap resourceMap = view.getResourceMap();
        // The same icon goes on both the framework's main frame and the view's own frame.
        this.getMainFrame().setIconImage(resourceMap.getImageIcon("App.Icon").getImage());
        view.getFrame().setIconImage(resourceMap.getImageIcon("App.Icon").getImage());
        controller.onStartup();
        show(view);
    }

    /**
     * Intentionally does no additional window configuration.
     */
    @Override
    protected void configureWindow(java.awt.Window root) {

    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of Main
     */
    public static Main getApplication() {
        return Application.getInstance(Main.class);
    }

    /**
     * Prefix for the settings file and data files; stays "./", the working directory, unless the
     * Mac bundle case below replaces it.
     */
    private static String basepath="./";
    /**
     * Rewritten once in main into an absolute path under the user home.
     */
    public static String BASE_DIR="TMDMonitor";
    private static List<String> launchParams=new ArrayList();
    
    /**
     * Main method launching the application.
     */
    public static void main(String[] args) throws FileNotFoundException, IOException {
        logger.log(Level.INFO, "Application launch, {0}", Arrays.asList(args));

        // On Mac with "-b", files are resolved inside the app bundle's Resources folder, named
        // from "app.name" in the lordetra.app bundle. Everywhere else they are resolved relative
        // to the working directory.
        if(System.getProperty("os.name").startsWith("Mac")) {
            if(Arrays.asList(args).contains("-b")) {
                ResourceBundle bundle = ResourceBundle.getBundle("lordetra.app");
                basepath=bundle.getString("app.name")+".app/Contents/Resources/";
            }
        }

        logger.log(Level.INFO, "OS: {0}", System.getProperty("os.name"));
        logger.log(Level.INFO, "OS Arch: {0}", System.getProperty("os.arch"));
        logger.log(Level.INFO, "Working directory: {0}", System.getProperty("user.dir"));
        logger.log(Level.INFO, "User home: {0}", System.getProperty("user.home"));
        
        
        ResourceBundle bundle = ResourceBundle.getBundle("lordetra.version");
        logger.log(Level.INFO, "Version tag: {0}", bundle.getString("version.tag"));
        logger.log(Level.INFO, "Version hash: {0}", bundle.getString("version.hash"));
        
        launchParams=Arrays.asList(args);
        // Order matters: basepath is final by now, and setFilename must come before Init so
        // settings load from basepath plus "settings.xml", such as "./settings.xml".
        TMD1DataManager.setFilebasedir(basepath);
        AppProperties.setFilename(basepath+"settings.xml");
        AppProperties.Init();
        logger.log(Level.INFO, "Properties {0}", AppProperties.printString());
        
        // With home "/Users/x" this gives "/Users/x/TMDMonitor"; mkdirs then creates it and its
        // logs folder, and does nothing if they already exist.
        BASE_DIR=System.getProperty("user.home")+File.separator+BASE_DIR;
        new File(BASE_DIR+File.separator+"logs").mkdirs();
        
        try {
            // A failure here is only logged, and Swing keeps its default look and feel.
            UIManager.setLookAndFeel( 
                UIManager.getSystemLookAndFeelClassName()
            );
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Passes control to the framework, which then calls startup.
        launch(Main.class, args);

        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                // Saves settings and closes the controller when the JVM exits.
                Main.getApplication().close();
            }
        });
                
    }


    public void close() {
        AppProperties.save();
        // controller is still null if startup never got to create it; then only the settings are
        // saved.
        if(controller!=null)
            controller.onClose();
    }
        
}
