package lordetra.TMD1.export;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Everything goes into a single sheet, "Info". lastRow is the next free row, and all cells are
 * written as text with a Times 12 pt format.
 */
public class TMDExporterXLS implements TMDExporter {
    
    private static final Logger logger = Logger.getLogger(TMDExporterXLS.class.getName());
    
    private WritableWorkbook workbook;
    private WritableSheet sheet;
    private WritableFont times12pt = new WritableFont(WritableFont.TIMES, 12);
        //define cell format
    private WritableCellFormat times = new WritableCellFormat(times12pt);
    private int lastRow;
    private int executionCount;

    public static TMDExporterXLS getInstance() {
        return new TMDExporterXLS();
    }
    
    @Override
    public void prepareToExport(String filename, String info) throws IOException {
        File file=new File(filename);
        WorkbookSettings wbSettings = new WorkbookSettings();
        // The locale is set explicitly so the workbook's regional settings do not depend on the
        // default locale of the machine.
        wbSettings.setLocale(new Locale("en", "EN"));
        // The file is created here, but jxl writes the content to disk only in finishExport.
        workbook = Workbook.createWorkbook(file, wbSettings);
        //create an Excel sheet
        workbook.createSheet("Info", 0);
        sheet = workbook.getSheet(0);
        lastRow=0;
        executionCount=1;
    }
    
    /**
     * Writes a string value in a cell
     *
     * @param text string containing the data which should be written in the cell
     * @param column column in the spreadsheet
     * @param row row in the spreadsheet
     */
    public void writeText(String text, int column, int row) throws jxl.write.WriteException {
        Label label = new Label(column, row, text, times);
        sheet.addCell(label);
    }

    /**
     * Writes a float value in a cell
     *
     * @param value float value containing the data which should be written in
     * the cell
     * @param column column in the spreadsheet
     * @param row row in the spreadsheet
     */
    public void writeFloat(Float value, int column, int row) throws jxl.write.WriteException {
        // Stores a numeric cell. Unboxing a null value throws a NullPointerException.
        jxl.write.Number f = new jxl.write.Number(column, row, value, times);
        sheet.addCell(f);
    }
    
    @Override
    public void exportFileInfo(String filename, String info) throws IOException {
        try {
            writeText(info, 0, lastRow);
            // Skips one row, leaving an empty row between the info and the first execution. For
            // example, info goes in row 0 and the first token in row 2.
            lastRow+=2;
        } catch (WriteException ex) {
            // jxl write errors are wrapped as IOException to fit the interface.
            throw new IOException(ex);
        }
    }

    @Override
    public void exportExecutionInfo(String token, String comment) throws IOException {
        try {
            writeText(token, 0, lastRow);
            if(comment!=null)
                writeText(comment, 1, lastRow);
            lastRow++;
            executionCount++;
        } catch (WriteException ex) {
            throw new IOException(ex);
        }
    }
    
    @Override
    public void exportExecutionData(char executionType, List<List<String>> recorddata) throws IOException {
        int col=0;
        for(List<String> row:recorddata) {
            for(String item:row) {
                try {
                    writeText(item, col, lastRow);
                    col++;
                } catch (WriteException ex) {
                    throw new IOException(ex);
                }
            }
            // Each row of data starts again at column A.
            col=0;
            lastRow++;
        }
        // One empty row is left after each execution's data. For example, two data rows starting
        // at row 3 fill rows 3 and 4, and the next execution begins at row 6.
        lastRow++;
    }
    
    @Override
    public void finishExport() throws IOException {
        // nothing to finish when the workbook could not be created
        if(workbook==null)
            return;
        // Writes the whole workbook in one step. close must follow it to release the file.
        workbook.write();
        try {
            workbook.close();
        } catch (WriteException ex) {
            throw new IOException(ex);
        }
    }
    
}
