/*
 * Drives a TestProgram with raw device packets and the view's tables to check the history flow:
 * selecting tokens and info rows, saving comments, clearing to the next numbered file, loading
 * another file and exporting to CSV, HTML and XLS. Each test deletes its history file first so it
 * starts empty, and the After method closes the program.
 */
package lordetra.TMD1.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import jxl.Sheet;
import jxl.Workbook;
import lordetra.TMD1.export.TMDExporterCSV;
import lordetra.TMD1.export.TMDExporterHTML;
import lordetra.TMD1.export.TMDExporterXLS;
import lordetra.TestProgram;
import lordetra.bundle.AppProperties;

public class HistoryTest {

    /**
     * The parser turns this into total 12345, indicator A and jumps [1500, 2000]; the token sums
     * the jumps as "T 3.500 (2)".
     */
    private static final String TIMES_PACKET = "\\S12.345A15002000";
    /**
     * The parser turns this into total 1250, deduction 25 and one skill 500/5; the token reads "S
     * 0.5 (1)".
     */
    private static final String SYN_PACKET = "\\D1.2502.5500\u0415";
    private TestProgram program;

    @After
    public void close() throws Exception {
        program.close();
    }

    private TestProgram start(String historyFile) throws Exception {
        // Deleting the file keeps records from an earlier run out of the test.
        new File(TestProgram.base(), historyFile).delete();
        program = new TestProgram(historyFile, "");
        return program;
    }

    @Test
    public void selectingATokenShowsItsRecord() throws Exception {
        start("select.sam");
        program.packet(TIMES_PACKET);
        program.packet(SYN_PACKET);
        assertEquals("1. T 3.500 (2),;2. S 0.5 (1),;", program.rows("historyTable"));
        assertEquals("1,0.500,0.5,0.5;", program.rows("infoTable"));

        // Selecting the first history row switches the info table to the times record, whose rows
        // hold each jump and the running sum: 1.500, then 2.000 reaching 3.500.
        TestProgram.onEdt(() -> program.table("historyTable").setRowSelectionInterval(0, 0));
        assertEquals("1,1.500,1.500;2,2.000,3.500;", program.rows("infoTable"));
    }

    @Test
    public void selectingAnInfoRowRewritesTheToken() throws Exception {
        start("entry.sam");
        program.packet(TIMES_PACKET);
        // Choosing info row 0 cuts the token to the first jump, 1.500 over one jump.
        TestProgram.onEdt(() -> program.table("infoTable").setRowSelectionInterval(0, 0));
        assertEquals("1. T 1.500 (1),;", program.rows("historyTable"));
    }

    @Test
    public void commentIsSavedWithTheHistory() throws Exception {
        start("comment.sam");
        program.packet(TIMES_PACKET);
        // Editing column 1 of the history table stores the comment, and closing the program writes
        // it to comment.sam.
        TestProgram.onEdt(() -> program.table("historyTable").setValueAt("good run", 0, 1));
        program.close();

        start("other.sam");
        program.controller.onHistoryLoadRequested(new File(TestProgram.base(), "comment.sam").getPath());
        assertEquals("1. T 3.500 (2),good run;", program.rows("historyTable"));
    }

    @Test
    public void clearStartsTheNextNumberedFile() throws Exception {
        File first = new File(TestProgram.base(), "01-history.sam");
        start(first.getName());
        program.packet(TIMES_PACKET);
        TestProgram.onEdt(program.controller::onHistoryClearRequested);

        // "hfile" is the settings key for the history file, and it now names the next numbered
        // file.
        assertEquals(new File(TestProgram.base(), "02-history.sam").getPath(), AppProperties.getProperty("hfile", ""));
        assertEquals("", program.rows("historyTable"));
        assertEquals("", program.rows("infoTable"));
        // Reopening the old file shows it still holds its one record.
        assertEquals(1, new TMD1DataManager(first.getPath()).getTokens().size());

        // A one-jump packet starts record 1 in the new, empty file.
        program.packet("\\S12.345A1500");
        assertEquals("1. T 1.500 (1),;", program.rows("historyTable"));
        assertEquals("1,1.500,1.500;", program.rows("infoTable"));
    }

    @Test
    public void loadShowsTheChosenFile() throws Exception {
        start("earlier.sam");
        program.packet(TIMES_PACKET);
        program.packet(SYN_PACKET);
        program.close();

        start("current.sam");
        String earlier = new File(TestProgram.base(), "earlier.sam").getPath();
        TestProgram.onEdt(() -> program.controller.onHistoryLoadRequested(earlier));
        assertEquals("1. T 3.500 (2),;2. S 0.5 (1),;", program.rows("historyTable"));
        assertEquals("1,0.500,0.5,0.5;", program.rows("infoTable"));
        assertEquals(earlier, AppProperties.getProperty("hfile", ""));
    }

    @Test
    public void exportWritesTheWholeHistory() throws Exception {
        start("export.sam");
        program.packet(TIMES_PACKET);
        program.packet(SYN_PACKET);
        TestProgram.onEdt(() -> program.table("historyTable").setValueAt("good run", 0, 1));
        File csv = new File(TestProgram.base(), "export.csv");
        File html = new File(TestProgram.base(), "export.htm");
        File xls = new File(TestProgram.base(), "export.xls");
        program.controller.onViewRequestedExport(csv.getPath(), TMDExporterCSV.getInstance());
        program.controller.onViewRequestedExport(html.getPath(), TMDExporterHTML.getInstance());
        program.controller.onViewRequestedExport(xls.getPath(), TMDExporterXLS.getInstance());

        String csvText = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        assertTrue(csvText, csvText.contains("export.sam"));
        // Carriage returns are stripped so the check does not depend on line endings. Each record
        // is written as its token and comment, then its rows: the jumps and the running sums for
        // times, or 0.500, 0.5 and 0.5 for the synchronous record.
        assertTrue(csvText, csvText.replace("\r", "").contains(
                "1. T 3.500 (2);good run\n1.500;2.000;\n1.500;3.500;\n\n2. S 0.5 (1);\n0.500;\n0.5;\n0.5;\n"));

        String htmlText = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
        assertTrue(htmlText, htmlText.contains("<p>1. T 3.500 (2). good run</p>"));
        assertTrue(htmlText, htmlText.contains("<tr><td>1.500</td><td>3.500</td></tr>"));

        Workbook workbook = Workbook.getWorkbook(xls);
        Sheet sheet = workbook.getSheet(0);
        // jxl's getCell takes column then row; cell (0,0) holds the info line naming the history
        // file.
        assertTrue(sheet.getCell(0, 0).getContents().contains("export.sam"));
        assertEquals("1. T 3.500 (2)", sheet.getCell(0, 2).getContents());
        assertEquals("good run", sheet.getCell(1, 2).getContents());
        // Row 4, column 1 holds the running sum after the second jump of the first record.
        assertEquals("3.500", sheet.getCell(1, 4).getContents());
        assertEquals("2. S 0.5 (1)", sheet.getCell(0, 6).getContents());
        workbook.close();
    }
}
