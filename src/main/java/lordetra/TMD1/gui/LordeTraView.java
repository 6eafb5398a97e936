/*
 * A Swing main window, built on the application framework's FrameView, shows measurement data in
 * two tables and passes user actions to one listener. The info table on the left is rebuilt for
 * each mode (Trampoline or Syncro) by showData. The history table on the right holds one row per
 * token, and its comment column can be edited. Selection changes, comment edits and menu commands
 * become LordeTraViewListner callbacks, and the view keeps no data beyond its table models.
 * setHistory detaches the history listeners while it refills the table, so the controller is not
 * called back for the view's own updates.
 */
package lordetra.TMD1.gui;

import java.awt.Desktop;
import java.awt.FileDialog;
import java.awt.Point;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

import lordetra.Main;
import lordetra.TMD1.export.TMDExporter;
import lordetra.TMD1.export.TMDExporterCSV;
import lordetra.TMD1.export.TMDExporterHTML;
import lordetra.TMD1.export.TMDExporterXLS;
import lordetra.TMD1.gui.widgets.ComPortOptionsWidget;
import lordetra.TMD1.gui.widgets.NoSerialPortsPopupWidget;
import lordetra.TMD1.gui.widgets.LordeTraAboutWidget;
import lordetra.bundle.AppProperties;
import lordetra.bundle.PopupComponent;
import lordetra.bundle.PopupModalWrap;

public class LordeTraView extends FrameView  {

    /**
     * Callback contract for the object that drives this view. Each method answers one user action.
     * The index arguments are table row numbers taken from getSelectedRow, so they can be -1 when
     * a selection is cleared.
     */
    public interface LordeTraViewListner {

        /*
         * User clicked on History token
         */
        public void onHistoryTokenSelected(int index);
        
        /*
         * User selected row in second table
         */
        public void onInfoRowSelected(int index);

        /*
         * User requested s different COM port
         */
        public void onPortChangedRequested();

        /*
         * User requested to ask again
         */
        public void onReAskData();

        /*
         * User clicked delete record
         */
        public void onHistoryClearRequested();

        /*
         * User requested loading history from a file
         */
        public void onHistoryLoadRequested(String filename);

        /*
         * User edited the comment of a record
         */
        public void onCommentUpdated(int recordIndex, String newComment);

        /*
         * User requested to export current data
         */
        public void onViewRequestedExport(String filename, TMDExporter exportWay);
    }
    
    /**
     * Status icons are loaded once from the resource map, and showStateMessage chooses among them
     * by ViewState.
     */
    protected final Icon okIcon;
    protected final Icon badIcon;
    protected final Icon pausedIcon;

    /**
     * Pixel width of the "N" column of the info table; setMode applies it as both the minimum and
     * the maximum width.
     */
    protected final int NUMBER_COLUMN_WIDTH = 35;

    /**
     * Receives every callback. The two selection handlers skip the call while it is null, but the
     * menu handlers and the comment listener call it directly, so a listener has to be set before
     * the user can act.
     */
    protected LordeTraViewListner listner;

    /**
     * Column 0 holds the token and column COMMENT_COLUMN holds its comment; the model installed in
     * initComponents allows editing only the comment column.
     */
    protected DefaultTableModel historyTableModel;
    protected static final int COMMENT_COLUMN = 1;

    /**
     * Both history listeners are kept in fields so that setHistory can remove them and add the
     * same instances back.
     */
    protected final TableModelListener historyTableListner;
    protected final ListSelectionListener historyTableSelectionListner;

    /**
     * Steps run in a fixed order: the widgets are built first, then the icons and table settings
     * are applied, and the listeners are attached last.
     */
    public LordeTraView(SingleFrameApplication app, LordeTraViewListner viewListner) {
        super(app);

        // Every later statement in the constructor uses historyTable, infoTable or statusLabel, so
        // the widgets must exist before anything else runs.
        initComponents();

        ResourceMap resourceMap = getResourceMap();

        okIcon = resourceMap.getIcon("StatusBar.okIcon");
        badIcon = resourceMap.getIcon("StatusBar.badIcon");
        pausedIcon = resourceMap.getIcon("StatusBar.pauseIcon");

        // The cast holds because initComponents installed an anonymous DefaultTableModel subclass
        // on the history table.
        historyTableModel = (DefaultTableModel) historyTable.getModel();
        // This initial selection is made before historyTableSelectionListner is attached, so it
        // does not reach the controller.
        historyTable.getSelectionModel().setSelectionInterval(0, 0);
        // Setting the same maximum and minimum width fixes the token column at 200 pixels; the
        // comment column takes the remaining width.
        historyTable.getColumnModel().getColumn(0).setMaxWidth(200);
        historyTable.getColumnModel().getColumn(0).setMinWidth(200);

        // Set listeners
        setListner(viewListner);

        // Passes the currently selected history row to the controller. It reads the row from the
        // table rather than from the event, so a cleared selection arrives as -1.
        historyTableSelectionListner = new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (listner != null) {
                    System.out.println("Selected string: " + historyTable.getSelectedRow());
                    listner.onHistoryTokenSelected(historyTable.getSelectedRow());
                }
            }
        };

        // The listener sits on the selection model, which JTable keeps when setMode installs a new
        // data model, so this single listener goes on working after each mode switch.
        infoTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (listner != null) {
                    listner.onInfoRowSelected(infoTable.getSelectedRow());
                }
            }
        });

        // Reports edits to the comment column only. Row insertions and whole-table changes carry
        // TableModelEvent.ALL_COLUMNS (-1), and token updates carry column 0, so the early return
        // filters all of them out. For example, editing the comment in row 3 gives column 1 and
        // first row 3, which calls onCommentUpdated(3, text).
        historyTableListner = new TableModelListener() {

            @Override
            public void tableChanged(TableModelEvent e) {
                
                // ignore other columns
                int col = e.getColumn();
                if(col != COMMENT_COLUMN) return;
                // Let's hope first == last
                int row = e.getFirstRow();

                // The new text is read back from the model because the event carries only
                // coordinates. The cast fits the String class declared for this column.
                listner.onCommentUpdated(row, (String) historyTableModel.getValueAt(row, COMMENT_COLUMN));
            }
        };
        // The listeners are attached only now, after the initial selection and column setup, so
        // those setup steps produce no callbacks.
        historyTableModel.addTableModelListener(historyTableListner);
        historyTable.getSelectionModel().addListSelectionListener(historyTableSelectionListner);

        // Closing the window ends the whole JVM instead of only hiding the frame.
        getFrame().setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    /**
     * Set new listner
     * @param listner new listner
     */
    public void setListner(LordeTraViewListner listner) {
        this.listner = listner;
    }

    /**
     * Select history record
     * @param selectedIndex index of selected record
     */
    public void selectRecord(Integer selectedIndex) {
        // The Integer is unboxed here, so a null argument throws NullPointerException. Changing
        // the selection fires historyTableSelectionListner, which means the controller hears about
        // the selection it requested.
        historyTable.getSelectionModel().setSelectionInterval(selectedIndex, selectedIndex);
    }

    /**
     * Chooses which status icon showStateMessage places next to the message.
     */
    public enum ViewState {

        AppRunning, AppFailed, AppPaused
    }

    /**
     * Chooses the column layout of the info table: Trampoline uses three columns and Syncro uses
     * four.
     */
    public enum ViewMode {

        Trampoline, Syncro
    }

    /**
     * The icon is chosen first, and the text is then set in every case. In the default branch the
     * icon keeps its previous value and only the text changes.
     */
    public void showStateMessage(String message, ViewState isOk) {
        switch (isOk) {
            case AppFailed:
                statusLabel.setIcon(badIcon);
                break;
            case AppPaused:
                statusLabel.setIcon(pausedIcon);
                break;
            case AppRunning:
                statusLabel.setIcon(okIcon);
                break;
            default:
                java.util.logging.Logger.getLogger(LordeTraView.class.getName()).log(java.util.logging.Level.SEVERE, "Unknown app state");
                break;
        }

        statusLabel.setText(message);
    }

    /**
     * Every call installs a fresh, empty model, even when the mode has not changed. showData
     * relies on this to discard the previous rows before it adds new ones.
     */
    public void setMode(ViewMode mode) {

        switch (mode) {
            case Syncro:
                // Syncro layout: a row number followed by the three lists that showData passes in
                // order: time diff, deduction and total.
                infoTable.setModel(new DefaultTableModel(
                        new Object[][]{},
                        new String[]{
                    "N", "Time diff", "Deduction", "Total"
                }) {
                    // All cells are String and read-only, so the user cannot edit the info table.
                    Class[] types = new Class[]{
                        String.class, String.class, String.class, String.class
                    };
                    boolean[] canEdit = new boolean[]{
                        false, false, false, false
                    };

                    @Override
                    public Class getColumnClass(int columnIndex) {
                        return types[columnIndex];
                    }

                    @Override
                    public boolean isCellEditable(int rowIndex, int columnIndex) {
                        return canEdit[columnIndex];
                    }
                });
                break;
            case Trampoline:
                // Trampoline layout: a row number followed by the two lists that showData passes:
                // time and total time.
                infoTable.setModel(new DefaultTableModel(
                        new Object[][]{},
                        new String[]{
                    "N", "Time", "Total time"
                }) {
                    Class[] types = new Class[]{
                        String.class, String.class, String.class
                    };
                    boolean[] canEdit = new boolean[]{
                        false, false, false
                    };

                    @Override
                    public Class getColumnClass(int columnIndex) {
                        return types[columnIndex];
                    }

                    @Override
                    public boolean isCellEditable(int rowIndex, int columnIndex) {
                        return canEdit[columnIndex];
                    }
                });
                break;
            default:
                java.util.logging.Logger.getLogger(LordeTraView.class.getName()).log(java.util.logging.Level.SEVERE, "Unknown app mode");
                break;
        }

        // The number column is pinned to NUMBER_COLUMN_WIDTH after every model swap, because
        // installing a new model rebuilds the table's columns.
        infoTable.getColumnModel().getColumn(0).setMaxWidth(NUMBER_COLUMN_WIDTH);
        infoTable.getColumnModel().getColumn(0).setMinWidth(NUMBER_COLUMN_WIDTH);

    }

    /**
     * Shows new data, removing old data
     * @param m Current mode to show
     * @param data Must be no more than 10 records in every row
     * @param selectedIndex Index of selected record
     */
    public void showData(ViewMode m, List<List<String>> data, int selectedIndex) {

        // A null data list is rejected before any table is touched, so the previous contents stay
        // on screen.
        if (data == null) {
            throw new IllegalArgumentException("Data is null");
        }

        // Trampoline input needs exactly two lists of equal length, at most ten entries each, and
        // selectedIndex must be below that length. For example, sizes 5 and 5 accept index 4 and
        // reject index 5. A negative index passes these checks and leaves no row selected. Empty
        // lists are accepted only with a negative index, because 0 <= 0 fails the index check.
        if (ViewMode.Trampoline.equals(m)) {
            // There are 10 records but we are using this once either way
            if (data.size() != 2) {
                throw new IllegalArgumentException("For trampoline mode there should be exactly 2 rows of data");
            } else {
                if (data.get(0).size() > 10) {
                    throw new IllegalArgumentException("Row 0 contains more than 10 records");
                }

                if (data.get(1).size() > 10) {
                    throw new IllegalArgumentException("Row 1 contains more than 10 records");
                }

                if (data.get(0).size() <= selectedIndex) {
                    throw new IllegalArgumentException("Index " + selectedIndex + " is greater than data size in row 0");
                }
                if (data.get(1).size() <= selectedIndex) {
                    throw new IllegalArgumentException("Index " + selectedIndex + " is greater than data size in row 1");
                }

                if (data.get(0).size() != data.get(1).size()) {
                    throw new IllegalArgumentException("Row sizes do not match: " + data.get(0).size() + " " + data.get(1).size());
                }

            }
        }

        // Syncro input follows the same rules with three lists, and all three lengths must match
        // each other.
        if (ViewMode.Syncro.equals(m)) {
            // There are 10 records but we are using this once either way
            if (data.size() != 3) {
                throw new IllegalArgumentException("For trampoline mode there should be exactly 3 rows of data");
            } else {
                if (data.get(0).size() > 10) {
                    throw new IllegalArgumentException("Row 0 contains more than 10 records");
                }

                if (data.get(1).size() > 10) {
                    throw new IllegalArgumentException("Row 1 contains more than 10 records");
                }

                if (data.get(2).size() > 10) {
                    throw new IllegalArgumentException("Row 2 contains more than 10 records");
                }

                if (data.get(0).size() <= selectedIndex) {
                    throw new IllegalArgumentException("Index " + selectedIndex + " is greater than data size in row 0");
                }
                if (data.get(1).size() <= selectedIndex) {
                    throw new IllegalArgumentException("Index " + selectedIndex + " is greater than data size in row 1");
                }
                if (data.get(2).size() <= selectedIndex) {
                    throw new IllegalArgumentException("Index " + selectedIndex + " is greater than data size in row 2");
                }

                if ((data.get(0).size() != data.get(1).size()) || (data.get(0).size() != data.get(2).size())) {
                    throw new IllegalArgumentException("Row sizes do not match: " + data.get(0).size() + " " + data.get(1).size() + " " + data.get(2).size());
                }
            }
        }

        // The mode is applied only after validation succeeds, so rejected input leaves the old
        // rows in place. The model has to be fetched after setMode, because setMode replaces it.
        setMode(m);
        DefaultTableModel model = (DefaultTableModel) infoTable.getModel();

        // Using the length of the first list is sufficient, because validation has already shown
        // that every list has this length.
        int rowsSize = data.get(0).size();

        if (ViewMode.Trampoline.equals(m)) {
            for (int i = 0; i < rowsSize; i++) {
                Vector<String> row = new Vector<String>();
                // Row numbers start at 1 for display: i = 0 is shown as "1".
                row.add("" + (i + 1));
                row.add(data.get(0).get(i));
                row.add(data.get(1).get(i));

                model.addRow(row);
            }
        }

        if (ViewMode.Syncro.equals(m)) {
            for (int i = 0; i < rowsSize; i++) {
                Vector<String> row = new Vector<String>();
                row.add("" + (i + 1));
                row.add(data.get(0).get(i));
                row.add(data.get(1).get(i));
                row.add(data.get(2).get(i));

                model.addRow(row);
            }
        }

        // Selecting a row fires the info table's selection listener, so onInfoRowSelected is
        // called with selectedIndex.
        if (selectedIndex >= 0) {
            infoTable.getSelectionModel().setSelectionInterval(selectedIndex, selectedIndex);
        }
    }

    /**
     * Adds new token to view
     * @param token New toker
     */
    public void addHistoryToken(String token) {
        // we should select new token only if last were selected
        int curIndex = historyTable.getSelectedRow();

        // add comment ""
        historyTableModel.addRow(new String[]{token, ""});

        // The selection moves to the new row only if the previously selected row was the last one,
        // so the view keeps following the newest entry. With four rows and row 3 selected, the
        // count becomes 5 and 3 == 5 - 2, so row 4 gets selected. With an empty table and no
        // selection, -1 == 1 - 2, so the first row gets selected. The insert event itself is
        // ignored by the comment listener.
        if (curIndex == (historyTableModel.getRowCount() - 2)) {
            historyTable.getSelectionModel().setSelectionInterval(historyTableModel.getRowCount() - 1, historyTableModel.getRowCount() - 1);
        }
    }

    /**
     * Update existing history element
     * @param index Index of element
     * @param token New token string
     */
    public void updateHistoryToken(int index, String token) {
        // The update fires an event for column 0, which the comment listener ignores, so changing
        // a token never looks like a comment edit.
        historyTableModel.setValueAt(token, index, 0);
    }

    /**
     * Set history table data
     * @param historyTokens history token strings list
     * @param comments comments, corresponding to tokens, if less than tokens, empty comments assumed for missing tail 
     * @param selectedIndex Index of selected record
     */
    public void setHistory(List<String> historyTokens, List<String> comments, int selectedIndex) {

        // The index is checked before anything is changed, so a call that fails here leaves the
        // current history intact.
        if(selectedIndex > historyTokens.size())
            throw new IllegalArgumentException("Index " + selectedIndex + " is greater than history size");
        
        // Emptying the data vector directly fires no model event, so the table is told of the
        // change here; that also clears its selection, so that with no record selected
        // addHistoryToken selects the first token added.
        historyTableModel.getDataVector().clear();
        historyTableModel.fireTableDataChanged();

        // Prevent listener triggering
        historyTableModel.removeTableModelListener(historyTableListner);
        // While both listeners are detached, the rows, comments and final selection written below
        // produce no callbacks to the controller.
        historyTable.getSelectionModel().removeListSelectionListener(historyTableSelectionListner);

        // Each token first gets an empty comment, so a row exists before its comment is written
        // into it.
        for (String token : historyTokens) {
            historyTableModel.addRow(new String[]{token, ""});
        }
        
        // Comments are applied by position starting at row 0, and rows past the end of the comment
        // list keep "". Each comment needs a matching token row, because setValueAt on a row that
        // does not exist throws.
        int row = 0;
        for(String comment : comments) {
            historyTableModel.setValueAt(comment, row, COMMENT_COLUMN);
            row++;
        }

        // The selection is set while the listener is detached, so the controller is not told about
        // an index it supplied itself.
        historyTable.getSelectionModel().setSelectionInterval(selectedIndex, selectedIndex);

        // Put the listener back
        historyTableModel.addTableModelListener(historyTableListner);
        // Reattaching the listeners means later user clicks and comment edits reach the controller
        // again.
        historyTable.getSelectionModel().addListSelectionListener(historyTableSelectionListner);

    }

    /**
     * The framework binds this method by name to the "showAboutBox" action used by the About menu
     * item. The dialog is created on first use, placed relative to the main frame, and reused on
     * later calls.
     */
    @Action
    public void showAboutBox() {
        if (aboutBox == null) {
            JFrame mainFrame = Main.getApplication().getMainFrame();
            aboutBox = new LordeTraAboutWidget(mainFrame);
            aboutBox.setLocationRelativeTo(mainFrame);
        }
        Main.getApplication().show(aboutBox);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // All widgets are created before any of them is configured, so the layout and menu code
        // below can refer to each one.
        mainPanel = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        infoTable = new javax.swing.JTable();
        statusLabel = new javax.swing.JLabel();
        jScrollPane5 = new javax.swing.JScrollPane();
        historyTable = new javax.swing.JTable();
        menuBar = new javax.swing.JMenuBar();
        javax.swing.JMenu fileMenu = new javax.swing.JMenu();
        exportXLS = new javax.swing.JMenuItem();
        exportHTML = new javax.swing.JMenuItem();
        exportCSV = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        clearHistoryItem = new javax.swing.JMenuItem();
        loadHistoryItem = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        javax.swing.JMenuItem exitMenuItem = new javax.swing.JMenuItem();
        OptionsMenu = new javax.swing.JMenu();
        portSelectItem = new javax.swing.JMenuItem();
        reAskItem = new javax.swing.JMenuItem();
        openLogFolderItem = new javax.swing.JMenuItem();
        javax.swing.JMenu helpMenu = new javax.swing.JMenu();
        javax.swing.JMenuItem aboutMenuItem = new javax.swing.JMenuItem();
        jScrollPane3 = new javax.swing.JScrollPane();
        jList1 = new javax.swing.JList();
        jScrollPane4 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();

        mainPanel.setName("mainPanel"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        // Fonts and texts are looked up in this class's resource map, under keys made from each
        // component's name.
        org.jdesktop.application.ResourceMap resourceMap = ((Main)org.jdesktop.application.Application.getInstance(Main.class)).getContext().getResourceMap(LordeTraView.class);
        infoTable.setFont(resourceMap.getFont("infoTable.font")); // NOI18N
        // This model starts with ten numbered placeholder rows and is replaced as soon as setMode
        // or showData runs.
        infoTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {"1", null, null, null},
                {"2", null, null, null},
                {"3", null, null, null},
                {"4", null, null, null},
                {"5", null, null, null},
                {"6", null, null, null},
                {"7", null, null, null},
                {"8", null, null, null},
                {"9", null, null, null},
                {"10", null, null, null}
            },
            new String [] {
                "N", "Time", "Deduction", "Total"
            }
        ) {
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class
            };
            boolean[] canEdit = new boolean [] {
                false, false, false, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        infoTable.setName("infoTable"); // NOI18N
        // The info table does not request focus when it is clicked, so keyboard focus stays where
        // it was.
        infoTable.setRequestFocusEnabled(false);
        infoTable.setRowHeight(24);
        // Single selection makes getSelectedRow identify exactly the row the user picked.
        infoTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        infoTable.setShowVerticalLines(false);
        // Columns cannot be resized or reordered, so column 0 stays the narrow number column whose
        // width setMode fixes.
        infoTable.getTableHeader().setResizingAllowed(false);
        infoTable.getTableHeader().setReorderingAllowed(false);
        jScrollPane1.setViewportView(infoTable);

        statusLabel.setFont(resourceMap.getFont("statusLabel.font")); // NOI18N
        statusLabel.setText(resourceMap.getString("statusLabel.text", new Object[] {})); // NOI18N
        statusLabel.setName("statusLabel"); // NOI18N

        jScrollPane5.setName("jScrollPane5"); // NOI18N

        // Only the Comment column is editable, and edits made in it are what historyTableListner
        // reports.
        historyTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Value", "Comment"
            }
        ) {
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.String.class
            };
            boolean[] canEdit = new boolean [] {
                false, true
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        historyTable.setName("historyTable"); // NOI18N
        // Single selection gives the history selection listener exactly one row to report.
        historyTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jScrollPane5.setViewportView(historyTable);

        // Horizontally, the info pane has a fixed width of 305 pixels and the history pane takes
        // the remaining width. Vertically, the status label sits on top at 35 pixels, and both
        // panes below it grow with the window.
        org.jdesktop.layout.GroupLayout mainPanelLayout = new org.jdesktop.layout.GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(mainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(mainPanelLayout.createSequentialGroup()
                        .add(jScrollPane1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 305, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jScrollPane5, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 433, Short.MAX_VALUE))
                    .add(statusLabel))
                .addContainerGap())
        );
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, mainPanelLayout.createSequentialGroup()
                .add(statusLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 35, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(mainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, jScrollPane5, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 407, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 407, Short.MAX_VALUE))
                .addContainerGap())
        );

        menuBar.setName("menuBar"); // NOI18N

        fileMenu.setText(resourceMap.getString("fileMenu.text", new Object[] {})); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        exportXLS.setText(resourceMap.getString("exportXLS.text", new Object[] {})); // NOI18N
        exportXLS.setName("exportXLS"); // NOI18N
        // Each export item calls its own handler, which asks for a file name and then passes it to
        // the controller together with an exporter.
        exportXLS.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exportXLSActionPerformed(evt);
            }
        });
        fileMenu.add(exportXLS);

        exportHTML.setText(resourceMap.getString("exportHTML.text", new Object[] {})); // NOI18N
        exportHTML.setName("exportHTML"); // NOI18N
        exportHTML.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exportHTMLActionPerformed(evt);
            }
        });
        fileMenu.add(exportHTML);

        exportCSV.setText(resourceMap.getString("exportCSV.text", new Object[] {})); // NOI18N
        exportCSV.setName("exportCSV"); // NOI18N
        exportCSV.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exportCSVActionPerformed(evt);
            }
        });
        fileMenu.add(exportCSV);

        jSeparator2.setName("jSeparator2"); // NOI18N
        fileMenu.add(jSeparator2);

        clearHistoryItem.setText(resourceMap.getString("clearHistoryItem.text", new Object[] {})); // NOI18N
        clearHistoryItem.setName("clearHistoryItem"); // NOI18N
        clearHistoryItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearHistoryItemActionPerformed(evt);
            }
        });
        fileMenu.add(clearHistoryItem);

        loadHistoryItem.setText(resourceMap.getString("loadHistoryItem.text", new Object[] {})); // NOI18N
        loadHistoryItem.setName("loadHistoryItem"); // NOI18N
        loadHistoryItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loadHistoryItemActionPerformed(evt);
            }
        });
        fileMenu.add(loadHistoryItem);

        jSeparator1.setName("jSeparator1"); // NOI18N
        fileMenu.add(jSeparator1);

        // The action map is keyed by the names of this class's @Action methods. "quit" is the
        // application framework's built-in exit action.
        javax.swing.ActionMap actionMap = ((Main)org.jdesktop.application.Application.getInstance(Main.class)).getContext().getActionMap(LordeTraView.class, this);
        exitMenuItem.setAction(actionMap.get("quit")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        OptionsMenu.setText(resourceMap.getString("OptionsMenu.text", new Object[] {})); // NOI18N
        OptionsMenu.setName("OptionsMenu"); // NOI18N
        // The handler attached to the Options menu itself has an empty body; the items inside the
        // menu do the work.
        OptionsMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                OptionsMenuActionPerformed(evt);
            }
        });

        portSelectItem.setText(resourceMap.getString("portSelectItem.text", new Object[] {})); // NOI18N
        portSelectItem.setName("portSelectItem"); // NOI18N
        portSelectItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                portSelectItemActionPerformed(evt);
            }
        });
        OptionsMenu.add(portSelectItem);

        reAskItem.setText(resourceMap.getString("reAskItem.text", new Object[] {})); // NOI18N
        reAskItem.setName("reAskItem"); // NOI18N
        reAskItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                reAskItemActionPerformed(evt);
            }
        });
        OptionsMenu.add(reAskItem);

        openLogFolderItem.setText(resourceMap.getString("openLogFolderItem.text", new Object[] {})); // NOI18N
        openLogFolderItem.setName("openLogFolderItem"); // NOI18N
        openLogFolderItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openLogFolderItemActionPerformed(evt);
            }
        });
        OptionsMenu.add(openLogFolderItem);

        menuBar.add(OptionsMenu);

        helpMenu.setText(resourceMap.getString("helpMenu.text", new Object[] {})); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        // The About item takes its text and behaviour from the showAboutBox action. The extra
        // listener added below calls a handler with an empty body.
        aboutMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
        aboutMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                aboutMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        jScrollPane3.setName("jScrollPane3"); // NOI18N

        jList1.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jList1.setName("jList1"); // NOI18N
        jScrollPane3.setViewportView(jList1);

        jScrollPane4.setName("jScrollPane4"); // NOI18N

        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jTextArea1.setName("jTextArea1"); // NOI18N
        jScrollPane4.setViewportView(jTextArea1);

        // Installs mainPanel as the frame's content and attaches the menu bar; both are visible
        // once the framework shows the frame.
        setComponent(mainPanel);
        setMenuBar(menuBar);
    }// </editor-fold>//GEN-END:initComponents

    private void OptionsMenuActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_OptionsMenuActionPerformed
    }//GEN-LAST:event_OptionsMenuActionPerformed

    private void portSelectItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_portSelectItemActionPerformed
        // The view only signals the request. The controller is responsible for calling
        // selectComPort and switching ports.
        listner.onPortChangedRequested();
    }//GEN-LAST:event_portSelectItemActionPerformed

    private void reAskItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_reAskItemActionPerformed
        // Asks the controller to request the data again; the view itself does nothing else.
        listner.onReAskData();
    }//GEN-LAST:event_reAskItemActionPerformed

    /**
     * Shows widget for COM port selection
     * @param ids list of serial ports to show
     * @param selected 0 indexed index to select
     * @return Id of selected port or empty string
     */
    public String selectComPort(java.util.List<String> ids, int selected) {

        // Fix position
        JFrame f = Main.getApplication().getMainFrame();
        // The popup is anchored at the top-left corner of the main frame.
        Point location = Main.getApplication().getMainFrame().getLocation();
        PopupModalWrap pmw = new PopupModalWrap(f, location);

        pmw.setResisable(false);
        ResourceMap resourceMap = getResourceMap();

        // With at least one port, the chosen id is returned only when the popup ends with OK. Any
        // other result returns "". With no ports, a notice is shown, its result is ignored, and
        // the method returns "".
        if (ids.size() > 0) {
            ComPortOptionsWidget widget = new ComPortOptionsWidget(ids, selected);
            PopupComponent.Result res = pmw.showPopup(widget, resourceMap.getString("SELECT_PORT_DIALOG_HEADER"));
            if (PopupComponent.Result.OK == res) {
                return widget.getSelectedPortId();
            }
        } else {
            NoSerialPortsPopupWidget widget = new NoSerialPortsPopupWidget();
            pmw.showPopup(widget, resourceMap.getString("NO_SERIAL_PORTS_DIALOG_HEADER"));
        }

        // The empty string covers a cancelled selection and the case where no ports exist, so
        // callers should check for it before opening a port.
        return "";
    }

    private void aboutMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_aboutMenuItemActionPerformed
    }//GEN-LAST:event_aboutMenuItemActionPerformed

    private void clearHistoryItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_clearHistoryItemActionPerformed
        listner.onHistoryClearRequested();
    }//GEN-LAST:event_clearHistoryItemActionPerformed

    private void loadHistoryItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_loadHistoryItemActionPerformed

        // Pick a file
        String filename = getExportFileName(".sam");

        // null means the dialog was cancelled, in which case no callback is made.
        if (filename == null) {
            return;
        }
        listner.onHistoryLoadRequested(filename);
    }//GEN-LAST:event_loadHistoryItemActionPerformed

    private void exportCSVActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_exportCSVActionPerformed
        String filename = getExportFileName(".csv");

        if (filename == null) {
            return;
        }

        // The view only chooses the format. The controller receives the exporter instance and the
        // target path and does the writing.
        listner.onViewRequestedExport(filename, TMDExporterCSV.getInstance());
    }//GEN-LAST:event_exportCSVActionPerformed

    private void exportXLSActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_exportXLSActionPerformed

        String filename = getExportFileName(".xls");

        if (filename == null) {
            return;
        }

        // Same flow as CSV, with the ".xls" extension and the XLS exporter.
        listner.onViewRequestedExport(filename, TMDExporterXLS.getInstance());
    }//GEN-LAST:event_exportXLSActionPerformed

    private void exportHTMLActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_exportHTMLActionPerformed

        String filename = getExportFileName(".htm");

        if (filename == null) {
            return;
        }

        // Same flow again, using ".htm" (not ".html") and the HTML exporter.
        listner.onViewRequestedExport(filename, TMDExporterHTML.getInstance());
    }//GEN-LAST:event_exportHTMLActionPerformed

    private void openLogFolderItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_openLogFolderItemActionPerformed
        // Opens Main.BASE_DIR in the system file browser. Where Desktop is not supported the item
        // does nothing, and an IOException is only logged as a warning.
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            try {

                File dir = new File(Main.BASE_DIR);
                desktop.open(dir);

            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(LordeTraView.class.getName()).log(java.util.logging.Level.WARNING, "Can't open folder", ex);
            }
        }
    }//GEN-LAST:event_openLogFolderItemActionPerformed

    /**
     * Pick a file name using standard dialog and look for recently used folder for initial location
     *
     * @param extension file extension to filter by and to append if missing
     * @return picked file name or null if nothing is picked
     */
    private String getExportFileName(final String extension) {
        // The dialog opens at the frame's top-left corner and starts in the folder remembered from
        // the last successful choice.
        JFrame f = getFrame();
        Point location = getFrame().getLocation();
        FileDialog fd = new FileDialog(f, getResourceMap().getString("EXPORT_FILE_DIALOG_HEADER"), FileDialog.SAVE);
        fd.setLocation(location);
        // With no stored folder the default is "", which leaves the starting directory to the
        // dialog.
        String dir = AppProperties.getProperty("last file save dir", "");
        // Don't show wrong files
        fd.setFilenameFilter(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Filters on the exact, case-sensitive suffix.
                return name.endsWith(extension);
            }
        });

        // do save
        fd.setDirectory(dir);
        // FileDialog is modal, so this call blocks until the user confirms or cancels.
        fd.setVisible(true);
        // A null file name means the dialog was cancelled; nothing is stored and null is returned.
        if (fd.getFile() == null) {
            return null;
        }
        String file = fd.getDirectory() + fd.getFile();

        // Appends the extension when it is missing: "data" becomes "data.csv" and "data.csv" stays
        // the same. Because endsWith is case-sensitive, "data.CSV" becomes "data.CSV.csv".
        if (!file.endsWith(extension)) {
            file += extension;
        }

        // remember
        AppProperties.setProperty("last file save dir", fd.getDirectory());
        // The folder is stored only after a completed choice, because a cancel returns earlier and
        // keeps the previously stored folder.
        return file;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JMenu OptionsMenu;
    private javax.swing.JMenuItem clearHistoryItem;
    private javax.swing.JMenuItem exportCSV;
    private javax.swing.JMenuItem exportHTML;
    private javax.swing.JMenuItem exportXLS;
    /**
     * Its model is held in historyTableModel, and its selection drives onHistoryTokenSelected.
     */
    private javax.swing.JTable historyTable;
    /**
     * setMode swaps its model for each mode while its selection model, and the listener on it,
     * stay in place.
     */
    private javax.swing.JTable infoTable;
    private javax.swing.JList jList1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JScrollPane jScrollPane4;
    private javax.swing.JScrollPane jScrollPane5;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JPopupMenu.Separator jSeparator2;
    private javax.swing.JTextArea jTextArea1;
    private javax.swing.JMenuItem loadHistoryItem;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JMenuItem openLogFolderItem;
    private javax.swing.JMenuItem portSelectItem;
    private javax.swing.JMenuItem reAskItem;
    private javax.swing.JLabel statusLabel;
    // End of variables declaration//GEN-END:variables
    private JDialog aboutBox;
}
