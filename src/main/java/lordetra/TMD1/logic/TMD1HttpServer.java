/*
 * Serves the controller's current jump data as JSON over HTTP, at a port and path read from app
 * properties that default to 8000 and /jump_data. startListening creates and starts the server
 * once, and stopListening stops it and clears the reference so it can be started again. Each
 * request to the path calls tmdcontroller.getCurrentInfo and writes a fresh response.
 */
package lordetra.TMD1.logic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import lordetra.bundle.AppProperties;

/**
 * http server which outputs data for external consumers
 *
 */
public class TMD1HttpServer {
    private HttpServer server;
    private final TMD1Controller tmdcontroller;
    private final static Logger logger = Logger.getLogger(TMD1HttpServer.class.getName()); 
    
    private final static String SERVER_PORT_PROPERTY= "http port";
    private final static String SERVER_PORT_PROPERTY_DEFAULT= "8000";

    private final static String SERVER_URL_PROPERTY= "http url";
    private final static String SERVER_URL_PROPERTY_DEFAULT= "/jump_data";
    
    public TMD1HttpServer(TMD1Controller tmdcontroller) {
        this.tmdcontroller = tmdcontroller;
    }
    
    class JumpDataHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                TMD1Controller.Info info = tmdcontroller.getCurrentInfo();
                //{"jumps":[1,2,3],"total":6}
                JSONObject jo = new JSONObject();
                JSONArray ja = new JSONArray();
                ja.addAll(info.info);

                jo.put("jumps", ja);
                jo.put("total", info.result);
                
                String response = jo.toString();
                exchange.sendResponseHeaders(200, response.length());
                OutputStream os = exchange.getResponseBody();
                os.write(response.getBytes());
                os.close();
            } catch (Throwable thr) {
                logger.log(Level.WARNING, "Error", thr);
                exchange.close();
            }
        }
    }
    
    public void startListening () {
        // A second call while the server is running does nothing.
        if (server!=null)
            return;
        try {
            String ports = AppProperties.getProperty(SERVER_PORT_PROPERTY, SERVER_PORT_PROPERTY_DEFAULT);
            // A non-numeric port throws NumberFormatException, a subclass of
            // IllegalArgumentException, so it is handled by the second catch.
            int port = Integer.parseInt(ports);
            server = HttpServer.create();
            String url = AppProperties.getProperty(SERVER_URL_PROPERTY, SERVER_URL_PROPERTY_DEFAULT);
            server.createContext(url, new JumpDataHandler());
            // Bound only after the url is accepted, so a rejected url leaves no port held.
            server.bind(new InetSocketAddress(port), 0);
            server.setExecutor(null); // creates a default executor
            server.start();
            logger.log(Level.INFO,"HTTP server started at port {0} with url {1}",new Object[]{port,url});
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Failed to start HTTP server", ex);
            // Stopping clears server, so a later startListening retries instead of returning
            // early.
            stopListening();
        } catch (IllegalArgumentException nex) {
            logger.log(Level.WARNING, "Failed to start HTTP server due to invalid property", nex);
            stopListening();
        }
    }

    public void stopListening () {
        if (server != null) {
            // Waits up to one second for running exchanges to finish before stopping.
            server.stop(1);
            server = null;
        }
    }
}
