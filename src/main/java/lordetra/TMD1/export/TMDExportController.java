/*
 * Writes a TMD1DataManager's history to a file through any TMDExporter, calling it in a fixed
 * order: prepare, the file header, then execution info and data for each record, and last
 * finishExport.
 */
package lordetra.TMD1.export;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import lordetra.TMD1.logic.TMD1DataManager;

public class TMDExportController {
    
    private static final Logger logger = Logger.getLogger(TMDExportController.class.getName());

    /**
     * Errors are logged and not rethrown, so the caller gets no signal of failure.
     */
    public static void export(String filename, String info, TMD1DataManager data, TMDExporter exporter) {
        logger.log(Level.INFO, "Exporting data to {0} with {1}", new Object[]{filename, exporter.getClass().getName()});
        
        try {
            exporter.prepareToExport(filename, info);
            exporter.exportFileInfo(filename, info);
            ArrayList<TMD1DataManager.HistoryRecord> executions=data.getRecords();
            for(int i=0; i<executions.size(); i++) {
                TMD1DataManager.HistoryRecord r = executions.get(i);
                exporter.exportExecutionInfo(r.token, r.comment);
                exporter.exportExecutionData(r.recordType, r.data);
            }
        } catch (FileNotFoundException ex) {
            // Caught before IOException because it is a subclass of it.
            logger.log(Level.WARNING, "File not found "+filename, ex);
        } catch (IOException ex) {
            logger.log(Level.WARNING, "IO error", ex);
        } finally {
            // Runs in finally even when prepareToExport failed, so each exporter's finishExport
            // must cope with nothing having been opened.
            try {
                exporter.finishExport();
            } catch (IOException ex) {
                logger.log(Level.WARNING, "IO error", ex);
            }
        }

        logger.log(Level.INFO, "Export finished... OK", new Object[]{filename, exporter.getClass().getName()});
    }
    
}
