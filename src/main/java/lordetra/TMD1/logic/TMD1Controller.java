/*
 * Takes bytes from either a USB handler or a serial port handler and hands them to the command
 * parser on the Swing event thread. Each parsed result is stored through TMD1DataManager, and the
 * view's history and data tables are refreshed to match. On startup the history file named in the
 * settings is opened and the HTTP server is started. USB is tried first, and the serial port saved
 * in the settings is the fallback. The view calls back for selections, port changes, history clear
 * or load, comments and export, while getCurrentInfo builds the snapshot for the HTTP feed.
 */
package lordetra.TMD1.logic;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import lordetra.TMD1.export.TMDExportController;
import lordetra.TMD1.export.TMDExporter;
import lordetra.TMD1.gui.LordeTraView;
import lordetra.TMD1.gui.LordeTraView.ViewMode;
import lordetra.TMD1.gui.LordeTraView.ViewState;
import lordetra.TMD1.protocol.TMDCommandParser;
import lordetra.TMD1.protocol.TMDCommandParser.SkillAsyncInfo;
import lordetra.TMD1.protocol.TMDCommandStreamer;
import lordetra.bundle.AppProperties;
import lordetra.bus.port.PortListner;
import lordetra.bus.port.serial.SerialPortHandler;
import lordetra.bus.port.usb.TMD1UsbHandler;

/**
 * Joins the device ports, the command parser, the history and the view. Port data is parsed on the
 * Swing event thread, so the history and the view are only touched there.
 */
public class TMD1Controller implements LordeTraView.LordeTraViewListner, PortListner, TMDCommandParser.CommandListner {

    /**
     * The newest per-jump values and their total, as served by TMD1HttpServer.
     */
    public static class Info {
        /**
         * For a times packet with jumps 1500 and 2000 this holds [1500, 2000] and result is 3500;
         * with no data both stay empty and 0.
         */
        public List<Integer> info = new ArrayList<Integer>();
        public int result;
    }

    /**
     * Settings key under which the last successfully opened serial port name is stored.
     */
    public static final String SERIAL_PORT_PROPERTY = "serial port";

    private static final Logger logger = Logger.getLogger(TMD1Controller.class.getName());

    private LordeTraView view;
    private TMD1DataManager dataManager;
    /**
     * The parser calls back into this controller through CommandListner.
     */
    private final TMDCommandParser parser = new TMDCommandParser(this);
    /**
     * The server reads its data through getCurrentInfo.
     */
    private final TMD1HttpServer httpServer = new TMD1HttpServer(this);
    /**
     * Set by openSerialPort; closePorts closes it and clears it to null.
     */
    private SerialPortHandler serialPort;
    /**
     * Set only when the USB handler is created in onStartup; closePorts clears it.
     */
    private TMD1UsbHandler usbHandler;

    public void setView(LordeTraView view) {
        this.view = view;
    }

    /**
     * setView must come first, since every branch reports through the view. The history is opened
     * before any port is created, so dataManager exists before packets can arrive.
     */
    public void onStartup() {
        openHistory(AppProperties.getProperty(TMD1DataManager.HISTORY_FILE_PROPERTY, TMD1DataManager.DEFAULT_HISTORY_FILE_NAME));
        httpServer.startListening();
        try {
            usbHandler = new TMD1UsbHandler(this);
            view.showStateMessage("USB device connected", ViewState.AppRunning);
        } catch (Exception | Error ex) {
            logger.log(Level.INFO, "No USB device ({0}), using the serial port", ex.toString());
            String port = AppProperties.getProperty(SERIAL_PORT_PROPERTY, "");
            // An empty string is the default when no port was ever saved, and it is treated as no
            // port chosen.
            if ("".equals(port)) {
                view.showStateMessage("No serial port selected (Options)", ViewState.AppFailed);
            } else {
                openSerialPort(port);
            }
        }
    }

    /**
     * The server is stopped and the ports are closed before the data manager, so no new data
     * reaches a closed history.
     */
    public void onClose() {
        httpServer.stopListening();
        closePorts();
        dataManager.close();
    }

    /**
     * The field is read once into dm, so every value comes from one manager even if openHistory
     * replaces it meanwhile. In synchronous mode the per-skill async times and totalAsyncMs are
     * used; otherwise perSkillTime and totalTimeMs are used. With neither, an empty list and 0 are
     * returned.
     */
    public Info getCurrentInfo() {
        Info res = new Info();
        TMD1DataManager dm = dataManager;
        if (dm.getCurMode() == TMD1DataManager.RECORD_SYN) {
            for (SkillAsyncInfo skill : dm.perSkillInfo) {
                res.info.add(skill.asyncTime);
            }
            res.result = dm.totalAsyncMs;
        } else if (dm.perSkillTime != null) {
            res.info.addAll(dm.perSkillTime);
            res.result = dm.totalTimeMs;
        }
        return res;
    }

    /**
     * Replaces the history with the one in the file and shows it.
     */
    private void openHistory(String filename) {
        // A new manager is created on each call; onHistoryClearRequested and
        // onHistoryLoadRequested close the old one before calling this.
        dataManager = new TMD1DataManager(filename);
        view.setHistory(dataManager.getTokens(), dataManager.getComments(), dataManager.getSelectedIndex());
        TMD1DataManager.HistoryRecord selected = dataManager.getSelected();
        if (selected != null) {
            showRecord(selected);
        } else {
            // With no selected record the view gets a Trampoline layout with two empty columns and
            // -1 for no selected row.
            view.showData(ViewMode.Trampoline, Arrays.asList(Collections.<String>emptyList(), Collections.<String>emptyList()), -1);
        }
    }

    private void showRecord(TMD1DataManager.HistoryRecord record) {
        // Any record type other than RECORD_SYN is shown in the trampoline layout.
        ViewMode mode = record.recordType == TMD1DataManager.RECORD_SYN ? ViewMode.Syncro : ViewMode.Trampoline;
        try {
            view.showData(mode, record.data, record.selectedIndex);
        } catch (IllegalArgumentException ex) {
            logger.log(Level.WARNING, "Can't show record " + record.token, ex);
        }
    }

    /**
     * Shows the result of TMD1DataManager.update: a new token, or the continued last record.
     */
    private void showUpdate(String newToken) {
        // NO_NEW_TOKEN_STRING means the packet extended the last record instead of starting one.
        if (!TMD1DataManager.NO_NEW_TOKEN_STRING.equals(newToken)) {
            view.addHistoryToken(newToken);
        } else {
            // The last token is rewritten in place because its text changes; for example, "1. T
            // 1.500 (1)" becomes "1. T 3.500 (2)" when a second jump arrives.
            int last = dataManager.getTokens().size() - 1;
            view.updateHistoryToken(last, dataManager.getTokens().get(last));
            // The data table is refreshed only while the current record is selected, so an older
            // record the user is viewing stays on screen.
            if (dataManager.isCurrentSelected()) {
                showRecord(dataManager.getSelected());
            }
        }
        view.showStateMessage("Data received", ViewState.AppRunning);
    }

    private void openSerialPort(String port) {
        try {
            serialPort = new SerialPortHandler(port, this);
            // The port name is saved only after the handler was created, so a port that fails to
            // open is not stored.
            AppProperties.setProperty(SERIAL_PORT_PROPERTY, port);
            view.showStateMessage("Serial port " + port + " opened", ViewState.AppRunning);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Can't open serial port " + port, ex);
            view.showStateMessage("Can't open serial port " + port + ": " + ex, ViewState.AppFailed);
        }
    }

    /**
     * Each handler is set to null after closing, so a second call does nothing and onReAskData
     * sees no serial port. A serial close error is logged and the field is still cleared.
     */
    private void closePorts() {
        if (usbHandler != null) {
            usbHandler.closePort();
            usbHandler = null;
        }
        if (serialPort != null) {
            try {
                serialPort.closePort();
            } catch (IOException ex) {
                logger.log(Level.WARNING, "Can't close serial port", ex);
            }
            serialPort = null;
        }
    }

    // PortListner: called on the port's own thread

    @Override
    public void recive(final ByteBuffer data) {
        // Parsing runs inside the runnable on the event thread, so its exceptions are caught here
        // rather than on the port thread, and any of them is reported as a broken packet.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    parser.recive(data);
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Broken packet", ex);
                    view.showStateMessage("Broken packet received", ViewState.AppFailed);
                }
            }
        });
    }

    @Override
    public void onConnected() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                view.showStateMessage("USB device connected", ViewState.AppRunning);
            }
        });
    }

    @Override
    public void onError(final Throwable thr) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                view.showStateMessage("Device error: " + thr.getMessage(), ViewState.AppFailed);
            }
        });
    }

    // CommandListner: called by the parser on the Swing event thread

    @Override
    public void reciveT() {
        view.showStateMessage("Device test received", ViewState.AppRunning);
    }

    @Override
    public void recive(int totalAsyncTime, int totalAsyncDeduct, List<SkillAsyncInfo> perSkillInfo) {
        // update returns either a new token or NO_NEW_TOKEN_STRING, and showUpdate handles both
        // cases.
        showUpdate(dataManager.update(totalAsyncTime, totalAsyncDeduct, perSkillInfo));
    }

    @Override
    public void recive(int totalTime, char trampolineIndicator, List<Integer> perSkillTime) {
        showUpdate(dataManager.update(totalTime, trampolineIndicator, perSkillTime));
    }

    @Override
    public void reciveReset(char mode) {
        // After pauseMode the next packet starts a new record even if its list extends the
        // previous one. The mode argument is not used here.
        dataManager.pauseMode();
        view.showStateMessage("Device reset", ViewState.AppPaused);
    }

    // LordeTraViewListner: called on the Swing event thread

    @Override
    public void onHistoryTokenSelected(int index) {
        // A null result from selectRecord leaves the display unchanged.
        TMD1DataManager.HistoryRecord record = dataManager.selectRecord(index);
        if (record != null) {
            showRecord(record);
        }
    }

    @Override
    public void onInfoRowSelected(int index) {
        // A negative index arrives when the row selection is cleared, and nothing can change
        // without a selected record.
        if (index < 0 || dataManager.getSelected() == null) {
            return;
        }
        // Choosing an info row changes the selected record's token. In HistoryTest, "1. T 3.500
        // (2)" becomes "1. T 1.500 (1)" after row 0 is chosen, so the history row is rewritten.
        dataManager.updateSelectedRecordIndex(index);
        view.updateHistoryToken(dataManager.getSelectedIndex(), dataManager.getSelected().token);
    }

    @Override
    public void onPortChangedRequested() {
        List<String> ids = SerialPortHandler.getSerialPortIds();
        // indexOf gives -1 when the saved port is unset or absent from the list, and the widget
        // then keeps its first entry selected.
        String port = view.selectComPort(ids, ids.indexOf(AppProperties.getProperty(SERIAL_PORT_PROPERTY, "")));
        // An empty string from the view is taken as no choice, and the current ports stay open.
        if ("".equals(port)) {
            return;
        }
        // Both handlers are closed, so choosing a serial port also replaces a USB connection.
        closePorts();
        openSerialPort(port);
    }

    @Override
    public void onReAskData() {
        // A repeat can be requested only over the serial port; with only USB open this path
        // reports a failure.
        if (serialPort == null) {
            view.showStateMessage("No serial port open", ViewState.AppFailed);
            return;
        }
        try {
            // A new streamer is created on each request over the open port's output stream.
            new TMDCommandStreamer(serialPort.getOutSteam()).sendAskRepeat();
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Can't ask the device to repeat", ex);
            view.showStateMessage("Can't ask the device to repeat: " + ex, ViewState.AppFailed);
        }
    }

    @Override
    public void onHistoryClearRequested() {
        // The current file is closed and keeps its records. getNextName gives the next numbered
        // name; for example, HistoryTest expects 01-history.sam to be followed by 02-history.sam.
        dataManager.close();
        String filename = TMD1DataManager.getNextName(AppProperties.getProperty(TMD1DataManager.HISTORY_FILE_PROPERTY, TMD1DataManager.DEFAULT_HISTORY_FILE_NAME));
        AppProperties.setProperty(TMD1DataManager.HISTORY_FILE_PROPERTY, filename);
        openHistory(filename);
    }

    @Override
    public void onHistoryLoadRequested(String filename) {
        dataManager.close();
        // The setting is updated before opening, so the next start reopens the loaded file.
        AppProperties.setProperty(TMD1DataManager.HISTORY_FILE_PROPERTY, filename);
        openHistory(filename);
    }

    @Override
    public void onCommentUpdated(int recordIndex, String newComment) {
        dataManager.setComment(recordIndex, newComment);
    }

    @Override
    public void onViewRequestedExport(String filename, TMDExporter exportWay) {
        // The export gets one info line naming the current history file, such as the export.sam
        // path that HistoryTest looks for.
        String info = "History file: " + AppProperties.getProperty(TMD1DataManager.HISTORY_FILE_PROPERTY, TMD1DataManager.DEFAULT_HISTORY_FILE_NAME);
        TMDExportController.export(filename, info, dataManager, exportWay);
    }
}
