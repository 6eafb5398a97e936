/*
 * Writes the export as semicolon-separated UTF-8 text: a header line with the info text, then for
 * each execution a "token;comment" line followed by its rows. finishExport flushes and closes the
 * writer opened in prepareToExport.
 */
package lordetra.TMD1.export;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.logging.Logger;

public class TMDExporterCSV implements TMDExporter {

    public static final String CSV_DELIMITER=";";
    public static final String CSV_TEXT_DELIMITER="\"";

    public static final String NEW_LINE_SEPARATOR = System.getProperty("line.separator");
    
    private static final Logger logger = Logger.getLogger(TMDExporterCSV.class.getName());
    
    private OutputStreamWriter out;
    private int executionCount;

    public static TMDExporterCSV getInstance() {
        return new TMDExporterCSV();
    }

    @Override
    public void prepareToExport(String filename, String info) throws IOException {
        FileOutputStream fos=new FileOutputStream(filename);
        // Output is always UTF-8, whatever the platform default encoding.
        out = new OutputStreamWriter(fos,"UTF-8");
        executionCount=1;
    }
                       
    @Override
    public void exportFileInfo(String filename, String info) throws FileNotFoundException, UnsupportedEncodingException, IOException {
        // The info text is followed by one blank line before the first execution.
        out.write(info);
        out.write(NEW_LINE_SEPARATOR);
        out.write(NEW_LINE_SEPARATOR);
    }

    @Override
    public void exportExecutionInfo(String token, String comment) throws IOException {
            out.write(token);
            out.write(CSV_DELIMITER);
            // A null comment leaves just "token;".
            if(comment!=null)
                out.write(comment);
            out.write(NEW_LINE_SEPARATOR);
            executionCount++;
    }
    
    @Override
    public void exportExecutionData(char executionType, List<List<String>> recorddata) throws IOException {
        // Every cell gets a trailing delimiter, so the row ["a","b"] becomes "a;b;"; a blank line
        // closes each execution's block.
        for(List<String> row:recorddata) {
            for(String item:row) {
                out.write(item);
                out.write(CSV_DELIMITER);
            }
            out.write(NEW_LINE_SEPARATOR);
        }
        out.write(NEW_LINE_SEPARATOR);
    }
    
    @Override
    public void finishExport() throws IOException {
        // out is null if prepareToExport failed before opening the file; setting it to null
        // afterwards makes a second call do nothing.
        if(out!=null) {
            out.flush();
            out.close();
        }
        out=null;
    }
    
}
