/*
 * Writes the export as one UTF-8 HTML page: exportFileInfo writes the doctype, head, the opening
 * body tag and an info paragraph, each execution adds a paragraph with its token and comment and
 * then a table of its rows, and finishExport closes body and html. Because body and html are only
 * closed in finishExport, it has to run after the last execution for the page to be complete.
 */
package lordetra.TMD1.export;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.logging.Logger;

public class TMDExporterHTML implements TMDExporter {

    public static final String NEW_LINE_SEPARATOR = System.getProperty("line.separator");
    
    /**
     * Written first, so it comes before the html tag.
     */
    public static final String DOCTYPE=" <!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">";
    
    private static final Logger logger = Logger.getLogger(TMDExporterHTML.class.getName());
    
    private OutputStreamWriter out;
    private int executionCount;

    public static TMDExporterHTML getInstance() {
        return new TMDExporterHTML();
    }

    @Override
    public void prepareToExport(String filename, String info) throws IOException {
        FileOutputStream fos=new FileOutputStream(filename);
        out = new OutputStreamWriter(fos,"UTF-8");
        executionCount=1;
    }
                       
    @Override
    public void exportFileInfo(String filename, String info) throws FileNotFoundException, UnsupportedEncodingException, IOException {
        out.write(DOCTYPE);
        out.write( "<html>" );        out.write( NEW_LINE_SEPARATOR );
        // The meta charset matches the UTF-8 encoding of the writer.
        out.write( "<head><meta charset=\"UTF-8\"></head>" );        out.write( NEW_LINE_SEPARATOR );
        // body is left open here and closed only in finishExport.
        out.write( "<body>" );
        out.write( "<p>" );
        out.write( info );
        out.write( "</p>" );        
        out.write( NEW_LINE_SEPARATOR );
    }

    @Override
    public void exportExecutionInfo(String token, String comment) throws IOException {
        out.write("<p>");
        executionCount++;
            // Gives a paragraph of the form token, ". ", comment; a null comment leaves only the
            // token and ". ".
            out.write(token);
            out.write(". ");
            if(comment!=null)
                out.write(comment);            
        out.write("</p>");
        out.write(NEW_LINE_SEPARATOR);
    }
    
    @Override
    public void exportExecutionData(char executionType, List<List<String>> recorddata) throws IOException {
        // One table per execution, with one tr per row and one td per item, in list order.
        out.write("<table>");
        out.write(NEW_LINE_SEPARATOR);
        for(List<String> row:recorddata) {
            out.write("<tr>");
            for(String item:row) {
                out.write("<td>");
                out.write(item);
                out.write("</td>");
            }
            out.write("</tr>");
            out.write(NEW_LINE_SEPARATOR);
        }
        out.write("</table>");
        out.write(NEW_LINE_SEPARATOR);
    }
    
    @Override
    public void finishExport() throws IOException {
        // The closing tags are written only if the file was opened, so a failed prepareToExport
        // writes nothing.
        if(out!=null) {
            out.write("</body>");
            out.write(NEW_LINE_SEPARATOR);
            out.write("</html>");
            out.flush();
            out.close();
        }
        out=null;
    }
    
}
