/*
 * A file format that TMDExportController writes: prepare, file info, info and data for each
 * execution, then finishExport.
 */
package lordetra.TMD1.export;

import java.io.IOException;
import java.util.List;

public interface TMDExporter {

    void prepareToExport(String filename, String info) throws IOException;

    void exportFileInfo(String filename, String info) throws IOException;

    void exportExecutionInfo(String token, String comment) throws IOException;

    void exportExecutionData(char executionType, List<List<String>> recorddata) throws IOException;

    void finishExport() throws IOException;

}
