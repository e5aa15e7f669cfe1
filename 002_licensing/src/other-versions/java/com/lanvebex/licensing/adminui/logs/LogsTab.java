/*
 * Shows server log lines in a four-column Swing table, with a date range, a server picker and an
 * incremental find bar. refreshUI asks the selected HostConnection for the logs between startTime
 * and endTime. DownLoader streams the reply into a temporary file and records where each line
 * starts. LogsTableModel maps that file and decodes rows on demand into fixed character ranges.
 * LogsRowSorter keeps its own view-to-model order, driven by header clicks, and LogsJTable renders
 * each cell as HTML colored by the row's severity character and by search hits. Search state lives
 * in the tab (searchCurrentLine, searchPosition) and is pushed to the table before each repaint,
 * and refreshUI starts with clean() so the previous mapped file is closed and stale temporary
 * files are deleted.
 */
package com.lanvebex.licensing.adminui.logs;

import com.lanvebex.licensing.admin.interfaces.IGetLogs;
import com.lanvebex.licensing.admin.interfaces.IGetLogsHelper;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUITab;
import com.lanvebex.licensing.adminui.AdminUITransferHandler;
import com.lanvebex.licensing.adminui.DateComboBox;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.adminui.LookAndFeelProperties;
import com.lanvebex.licensing.adminui.table.AdminUIJTable;
import com.lanvebex.licensing.adminui.table.ScrollBarTooltip;
import com.lanvebex.licensing.util.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.RowSorter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SortOrder;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * The tab listens to its own search field document and to the table's row selection; both set
 * where findOccurrence starts looking.
 */
public final class LogsTab extends AdminUITab implements DocumentListener, ListSelectionListener {
  // In coverage mode, otherwise unused methods are called as well.
  static final boolean coverageMode = (System.getenv("DSLM_COVERAGE") != null)
      && "TRUE".equals(System.getenv("DSLM_COVERAGE"));
  /** Positions of significant elements in each rendered line. */
  private static final int c1Start = 0;
  /**
   * Columns are fixed character ranges of each decoded line: [0,23), [23,26), [26,38) and
   * [38,end), matching the header identifiers Date, Severity, Type and Message; getPart, the
   * sorter comparator, getOccurrenceRect and the search markers all rely on these same bounds.
   */
  private static final int c1End = 23;
  private static final int c2Start = 23;
  private static final int c2End = 26;
  private static final int c3Start = 26;
  private static final int c3End = 38;
  private static final int c4Start = 38;
  /** Undefined begin of tag. */
  static private final byte UND = -1;
  /** Not found. */
  static private final byte NF = 0;
  /** Single occurrence found. */
  static private final byte SV = 1;
  /** Positional occurrence found. */
  static private final byte PV = 2;
  // Date interval
  /** If true allows to keep start date all along Refresh actions. */
  private boolean forceStartDate;
  /** If true allows to keep end date all along Refresh actions. */
  private boolean forceEndDate;
  /** Earliest log Time/Date server limit */
  private long startTime;
  /** Latest log Time/Date server limit */
  private long endTime;
  /** Earliest log Time/Date server limit */
  private DateComboBox fromDate;
  /** Latest log Time/Date server limit */
  private DateComboBox toDate;
  // Server connections and interactions.
  private JComboBox<HostConnection> serverCombo;
  /**
   * Connection whose logs are shown; refreshUI reassigns it from the server combo on each rebuild
   * and serverComboAction replaces it when another server is picked.
   */
  private HostConnection currentHostConnection;
  // Search support
  private JScrollPane scrollPane;
  /**
   * Built once in buildUI and added again to the south of the layout on every refreshUI, because
   * refreshUI calls removeAll first.
   */
  JToolBar searchBar;
  private JButton searchClose;
  private JLabel searchTitle;
  JTextField searchField;
  private JButton searchPrev;
  private JButton searchNext;
  private JCheckBox searchAll;
  private JCheckBox searchCase;
  /**
   * Whether the find bar is shown; refreshUI reapplies it so a rebuild neither opens nor hides the
   * bar on its own.
   */
  boolean searchHere;
  /**
   * Character offset of the current match inside the row at searchCurrentLine, or -1 after a
   * failed search; Next and Prev step it by one before searching so the same match is not found
   * again.
   */
  private int searchPosition;
  /**
   * View row index, not model index, of the current match; findOccurrence converts it through the
   * row sorter before reading the row.
   */
  private int searchCurrentLine;
  // Table filled in
  private LogsJTable table;
  /**
   * Null before the first completed download and after clean(); code that reads rows checks it
   * first.
   */
  private LogsTableModel tableModel;
  // Downloaded temporary files, deleted in clean()
  private final List<File> tempFiles = new ArrayList<>();
  // "Date", "Severity", "Type", "Message"
  private final List<RowSorter.SortKey> sortKeys = new ArrayList<>();
  /**
   * Bound to Ctrl+F in refreshUI; one instance serves every table that refreshUI creates.
   */
  private final AbstractAction searchAction;

  /**
   * Only the search action is made here; widgets are built later by buildUI and refreshUI.
   */
  public LogsTab(AdminMain main) {
    super(main, "Logs");
    searchAction = new SearchAction();
  }

  // AdminUITab
  @Override
  public void onExit() {
    // Leaving the application releases the mapped log file and deletes the downloaded temporary
    // files.
    clean();
  }

  // AdminUITab
  @Override
  public void setNotActive() {
    // Switching away does the same cleanup, so the mapped file is not kept open while the tab is
    // hidden.
    clean();
  }

  /**
   * A file that cannot be deleted stays in tempFiles so the next clean() retries it; deleteOnExit,
   * set at download time, covers any still left at JVM exit.
   */
  private final void clean() {
    cleanDocument();
    Iterator<File> iter = tempFiles.iterator();
    while (iter.hasNext()) {
      File file = iter.next();
      // A file that no longer exists counts as deleted and is dropped from the list as well.
      if (!file.exists() || file.delete()) {
        // Remove deleted files from later deletions.
        iter.remove();
      }
    }
  }

  /**
   * Removes all child components and closes the model, which drops the memory map and closes its
   * file channel; the table reference is dropped so refreshUI builds a new one.
   */
  private final void cleanDocument() {
    removeAll();
    if (tableModel != null) {
      tableModel.close();
      tableModel = null;
    }
    table = null;
  }

  // Build the search bar
  @Override
  public void buildUI() {
    // Creates the find bar widgets once; refreshUI places the bar and updateUI refills it after a
    // look-and-feel change.
    searchBar = new JToolBar();
    searchBar.setName("FindBar");
    searchBar.setFloatable(false);
    searchBar.setLayout(new FlowLayout(FlowLayout.LEFT));
    // Indexed by the aClose to aCase constants declared further down, so this array's order must
    // match them.
    ActionListener[] searchActionListeners = { this::searchCloseAction, this::searchPrevAction,
        this::searchNextAction, this::searchAllAction, this::searchCaseAction };
    ImageIcon searchCloseIC = AdminMain.createImageIcon("searchClose.png");
    searchClose = createJButton("searchClose", "FindClose");
    searchClose.setIcon(searchCloseIC);
    searchClose.setText(null);
    searchClose.addActionListener(searchActionListeners[aClose]);
    searchTitle = new JLabel(getNls("Find.Title"));
    searchField = new JTextField();
    searchField.setName("searchField");
    searchField.setColumns(20);
    // Typing or deleting in the field searches at once through insertUpdate and removeUpdate.
    searchField.getDocument().addDocumentListener(this);
    searchPrev = createJButton("searchPrev", "FindPrev");
    ImageIcon searchPrevIC = AdminMain.createImageIcon("searchPrev.png");
    searchPrev.setIcon(searchPrevIC);
    searchPrev.setDisabledIcon(AdminMain.createImageIcon("searchPrevD.png"));
    searchPrev.addActionListener(searchActionListeners[aPrev]);
    // Holding Prev or Next repeats the same listener; a single click still runs once through the
    // regular action listener.
    new ButtonPressedTimer(searchPrev, searchActionListeners[aPrev]);
    searchNext = createJButton("searchNext", "FindNext");
    ImageIcon searchNextIC = AdminMain.createImageIcon("searchNext.png");
    searchNext.setIcon(searchNextIC);
    searchNext.setDisabledIcon(AdminMain.createImageIcon("searchNextD.png"));
    searchNext.addActionListener(searchActionListeners[aNext]);
    new ButtonPressedTimer(searchNext, searchActionListeners[aNext]);
    searchAll = createJCheckBox("searchAll", "FindAll");
    searchAll.addActionListener(searchActionListeners[aAll]);
    searchCase = createJCheckBox("searchCase", "FindCase");
    searchCase.addActionListener(searchActionListeners[aCase]);
    fillSearchBar();
    if (coverageMode) {
      changedUpdate(null);
    }
  }

  private void fillSearchBar() {
    searchBar.add(searchClose);
    searchBar.add(searchTitle);
    searchBar.add(searchField);
    searchBar.add(searchPrev);
    searchBar.add(searchNext);
    searchBar.add(searchAll);
    searchBar.add(searchCase);
  }

  /**
   * searchBar is null until buildUI runs, so only a bar that already exists is emptied and filled
   * again with its settings reapplied.
   */
  @Override
  public void updateUI() {
    super.updateUI();
    if (searchBar != null) {
      searchBar.removeAll();
      searchBar.setFloatable(false);
      searchBar.setLayout(new FlowLayout(FlowLayout.LEFT));
      fillSearchBar();
    }
  }

  // Refresh UI when displaying this tab
  @Override
  public void refreshUI() {
    // Rebuilds the whole tab: clears the previous model and files, then recreates the date
    // pickers, the server combo, the table and the scroll pane.
    clean();
    // Unless the user picked a date, each bound defaults to today, from 00:00:00.000 to
    // 23:59:59.999 local time.
    if (!forceStartDate) {
      startTime = adjustDate(System.currentTimeMillis(), true);
    }
    if (!forceEndDate) {
      endTime = adjustDate(System.currentTimeMillis(), false);
    }
    fromDate = new DateComboBox();
    fromDate.setName("FromCombo");
    fromDate.setMaximumSize(new Dimension(100, 100));
    fromDate.setCurrentDate(startTime);
    fromDate.addActionListener(e -> fromDateAction());
    toDate = new DateComboBox();
    toDate.setName("ToCombo");
    toDate.setMaximumSize(new Dimension(100, 100));
    toDate.setCurrentDate(endTime);
    toDate.addActionListener(e -> toDateAction());
    Box dateLine = Box.createHorizontalBox();
    dateLine.setBorder(new EmptyBorder(5, 5, 5, 5));
    JLabel fromLabel = createJLabel("FromDate");
    dateLine.add(fromLabel);
    dateLine.add(fromDate);
    dateLine.add(Box.createHorizontalGlue());
    // The combo comes from the server collection; the connection in use is reassigned from it on
    // every rebuild.
    serverCombo = getServerCollection().getServerCombo();
    currentHostConnection = AdminMain.refreshConnection(currentHostConnection, serverCombo);
    // A listener is added on every refresh; serverComboAction ignores selections of the connection
    // already shown, so only a real change reloads.
    serverCombo.addActionListener(e -> serverComboAction());
    dateLine.add(serverCombo);
    dateLine.add(Box.createHorizontalGlue());
    JLabel toLabel = createJLabel("ToDate");
    dateLine.add(toLabel);
    dateLine.add(toDate);
    table = new LogsJTable();
    table.setName("Content");
    table.getTableHeader().setName("Columns");
    setLayout(new BorderLayout());
    setBorder(new EtchedBorder());
    // ctrl-f to search
    KeyStroke ctrlFKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK);
    // WHEN_IN_FOCUSED_WINDOW lets Ctrl+F open the find bar even when the table itself does not
    // have the focus.
    InputMap im = table.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    ActionMap am = table.getActionMap();
    im.put(ctrlFKeyStroke, searchAction.getValue("Name"));
    am.put(searchAction.getValue("Name"), searchAction);
    // Logs are requested only when a connected server is selected; otherwise the table has no
    // LogsTableModel and shows no rows.
    if ((currentHostConnection != null) && currentHostConnection.isConnected()) {
      // The task downloads into a fresh temporary file, then builds the model and configures the
      // table from what DownLoader measured.
      currentHostConnection.executeTask(() -> {
        File downloadedContent = File.createTempFile("adminUIlog", null);
        downloadedContent.deleteOnExit();
        // Registered before the download, so clean() deletes the file even if the download fails
        // part way.
        tempFiles.add(downloadedContent);
        DownLoader downloader = new DownLoader(downloadedContent);
        IGetLogs logsMsg = (IGetLogs) getMessageFactory().createMessage(IGetLogs.class);
        logsMsg.setBeginDate(startTime);
        logsMsg.setEndDate(endTime);
        logsMsg.setHelper(downloader);
        // The helper receives the streamed bytes through start, put and stop; a reported download
        // failure is only printed, and the table is still built from whatever was written.
        IGetLogs showlogsResult = (IGetLogs) currentHostConnection.executeMessage(logsMsg);
        Throwable downloadExeption = showlogsResult.getDownloadException();
        if (null != downloadExeption) {
          downloadExeption.printStackTrace();
        }
        // Needed for search
        int[] startLineIndexes = downloader.getStartLinesInByte();
        // The longest line sizes the message column, and the line offsets become the model's row
        // index.
        int maxLineLengthInChar = downloader.getMaxLineLengthInChar();
        tableModel = new LogsTableModel(downloadedContent, startLineIndexes, maxLineLengthInChar);
        table.setModel(tableModel);
        // Column widths depend on the model's bold-font character width and must follow setModel,
        // which recreates the columns.
        tableModel.fixColumnWidth(table);
        table.setIntercellSpacing(new Dimension(0, 0));
        // The table width is then forced to the sum of the column widths that fixColumnWidth just
        // set.
        int totalWidth = table.getColumnModel().getTotalColumnWidth();
        // The sorter shares the tab-level sortKeys list, so a chosen sort order survives refreshUI
        // and is reapplied further down.
        table.setRowSorter(new LogsRowSorter(tableModel, table, sortKeys));
        table.setFont(tableModel.getNormalFont());
        Dimension d = table.getPreferredSize();
        d.width = totalWidth;
        table.setSize(d);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        table.setShowGrid(false);
        table.setFillsViewportHeight(true);
        table.getTableHeader().setReorderingAllowed(false);
        new AdminUITransferHandler(table);
        // Reading row 0 decodes and caches it, touching the mapped file before the table first
        // paints.
        if (startLineIndexes.length > 0) {
          // Preload the first row
          tableModel.getValueAt(0, 0);
        }
      });
    }
    removeAll();
    add(dateLine, BorderLayout.NORTH);
    scrollPane = new JScrollPane(table);
    scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    add(scrollPane, BorderLayout.CENTER);
    add(searchBar, BorderLayout.SOUTH);
    // Keep the previous state
    searchBar.setVisible(searchHere);
    //NEEDED, new content or new search position
    searchPosition = 0;
    // New content makes old offsets meaningless, so the search restarts at the start of the first
    // row with the field's normal colors.
    searchCurrentLine = 0;
    searchField.setBackground(Color.white);
    searchField.setForeground(Color.black);
    // Prev and Next are enabled only while the field holds text.
    updatePrevNext();
    if (tableModel != null) {
      // c is the last row index; with zero or one row nothing is scrolled, otherwise the view
      // opens at the last row.
      int c = tableModel.getRowCount() - 1;
      if (c > 0) {
        table.scrollRectToVisible(table.getCellRect(c, 0, true));
      }
      // Both listeners are added to the new scroll pane and table; the selection listener keeps
      // the search start in step with the clicked row.
      scrollPane.getViewport().addChangeListener(new ScrollBarTooltip(table));
      table.getSelectionModel().addListSelectionListener(this);
    }
    // The sorter's maps stay null, so row conversions pass through unchanged, until updateWithSort
    // runs; here a saved sort order is applied to the new rows.
    if (!sortKeys.isEmpty() && table.getRowSorter() != null) {
      ( (LogsRowSorter) table.getRowSorter()).updateWithSort();
    }
    // Update current instance display per the newly set data
    revalidate();
    repaint();
  }

  private final void updatePrevNext() {
    boolean state = !searchField.getText().isEmpty();
    searchPrev.setEnabled(state);
    searchNext.setEnabled(state);
  }

  /**
   * Moves a timestamp to the first or last millisecond of its local calendar day, e.g.
   * 14:35:10.250 becomes 00:00:00.000 or 23:59:59.999 of that same day, so a range always covers
   * whole days.
   */
  private static final long adjustDate(long date, boolean dayStart) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(date);
    calendar.set(Calendar.HOUR_OF_DAY, dayStart ? 0 : 23);
    calendar.set(Calendar.MINUTE, dayStart ? 0 : 59);
    calendar.set(Calendar.SECOND, dayStart ? 0 : 59);
    calendar.set(Calendar.MILLISECOND, dayStart ? 0 : 999);
    return calendar.getTimeInMillis();
  }

  /**
   * A picked date pins the start across refreshes; if it passes the end, the end is pinned to the
   * last millisecond of that same day, so startTime stays before endTime before the logs are
   * reloaded.
   */
  private void fromDateAction() {
    forceStartDate = true;
    startTime = adjustDate(fromDate.getCurrentDate(), true);
    if (startTime > endTime) {
      // If start date is later than end date, then set end date to start date
      forceEndDate = true;
      endTime = adjustDate(startTime, false);
    }
    refreshUI();
  }

  /**
   * Mirror of fromDateAction: an end before the start pulls the start back to the first
   * millisecond of the end's day, then the logs are reloaded.
   */
  private void toDateAction() {
    forceEndDate = true;
    endTime = adjustDate(toDate.getCurrentDate(), false);
    if (endTime < startTime) {
      // If end date less than the start date, then set start date equal to end date
      forceStartDate = true;
      startTime = adjustDate(endTime, true);
    }
    refreshUI();
  }

  /**
   * Only a different, non-null connection triggers a reload.
   */
  private void serverComboAction() {
    HostConnection selectedItem = (HostConnection) serverCombo.getSelectedItem();
    if (selectedItem != null && selectedItem != currentHostConnection) {
      currentHostConnection = selectedItem;
      refreshUI();
    }
  }

  /**
   * Closing only hides the bar; searchHere records this so refreshUI keeps it hidden.
   */
  private void searchCloseAction(ActionEvent e) {
    searchHere = false;
    searchBar.setVisible(searchHere);
  }

  /**
   * Indices into the listener array built in buildUI.
   */
  private static final int aClose = 0;
  private static final int aPrev = 1;
  private static final int aNext = 2;
  private static final int aAll = 3;
  private static final int aCase = 4;

  /**
   * Advancing by one before searching makes indexOf skip the match at the current offset; after a
   * failed search the offset is -1, so this restarts at 0.
   */
  private void searchNextAction(ActionEvent e) {
    searchPosition++;
    findOccurrence(true);
  }

  /**
   * Stepping back by one lets lastIndexOf find a match that starts before the current one; at 0 or
   * below, findOccurrence starts again from the end of the same line.
   */
  private void searchPrevAction(ActionEvent e) {
    searchPosition--;
    findOccurrence(false);
  }

  /**
   * Only the repaint flags change; the current match does not move.
   */
  private void searchAllAction(ActionEvent e) {
    table.setSearchFlags(searchCase.isSelected(), searchAll.isSelected());
    table.repaint();
  }

  /**
   * Case sensitivity changes which text matches, so the search runs forward again from the current
   * offset.
   */
  private void searchCaseAction(ActionEvent e) {
    findOccurrence(true);
  }

  // DocumentListener, to search as the text changes.
  @Override
  public void insertUpdate(DocumentEvent e) {
    // Each edit searches forward again from the current row and offset, so a longer pattern keeps
    // the match in place while it still matches there.
    findOccurrence(true);
  }

  @Override
  public void removeUpdate(DocumentEvent e) {
    findOccurrence(true);
  }

  @Override
  public void changedUpdate(DocumentEvent e) {
    // NOT called for this case.
  }

  /**
   * Clicking another row moves the search start to the beginning of that row; reselecting the same
   * row keeps the offset.
   */
  @Override
  public void valueChanged(ListSelectionEvent e) {
    int selectedRow = table.getSelectedRow();
    if ((selectedRow != -1) && searchCurrentLine != selectedRow) {
      searchCurrentLine = selectedRow;
      searchPosition = 0;
    }
  }

  /**
   * Searches from (searchCurrentLine, searchPosition) forward with indexOf or backward with
   * lastIndexOf, row by row in view order, wrapping past the end at most once; the first hit
   * becomes the current match and is highlighted and scrolled into view.
   */
  private final void findOccurrence(boolean search) {
    String s = searchField.getText();
    if (!s.isEmpty() && (tableModel != null) && (tableModel.getRowCount() > 0)) {
      boolean withCase = searchCase.isSelected();
      // Case-insensitive matching compares upper-cased copies of both the pattern and each row.
      if (!withCase) {
        s = s.toUpperCase();
      }
      int rowCount = tableModel.getRowCount();
      boolean alreadyHere = false;
      // i is a view row; the loop ends with a hit or after every row has been tried once after
      // wrapping.
      int i = searchCurrentLine;
      while (true) {
        // Rows are read in display order, so with a sort active the search follows the order the
        // user sees.
        int j = table.convertRowIndexToModel(i);
        String r = tableModel.getRow(j);
        if (!withCase) {
          r = r.toUpperCase();
        }
        if (search) {
          // A new row is searched from its start; only the starting row continues from
          // searchPosition.
          if (i != searchCurrentLine) {
            searchPosition = 0;
          }
          searchPosition = r.indexOf(s, searchPosition);
        }
        else {
          // A new row, or the start of the current one, is searched backward from its last
          // character.
          if ((i != searchCurrentLine) || (searchPosition <= 0)) {
            searchPosition = r.length() - 1;
          }
          searchPosition = r.lastIndexOf(s, searchPosition);
        }
        if (searchPosition == -1) {
          // Forward example with 5 rows starting at row 3: rows 3 and 4 miss, i reaches 5 and
          // wraps to 0 with alreadyHere set, rows 0 to 3 are tried, and i = 4 > 3 ends the loop
          // with searchPosition -1.
          if (search) {
            i++;
            if (i >= rowCount) {
              // Passing the end a second time means the wrap already happened, so the search
              // stops.
              if (alreadyHere) {
                // Not found.
                break;
              }
              i = 0;
              alreadyHere = true;
            }
            if (alreadyHere && (i > searchCurrentLine)) {
              break;
            }
          }
          else {
            // Backward mirror: below row 0 it wraps to the last row once, and stops on passing the
            // starting row again.
            i--;
            if (i < 0) {
              if (alreadyHere) {
                // Not found.
                break;
              }
              i = rowCount - 1;
              alreadyHere = true;
            }
            if (alreadyHere && (i < searchCurrentLine)) {
              break;
            }
          }
          continue;
        }
        // Remember the hit row; searchPosition already holds the hit offset.
        searchCurrentLine = i;
        break;
      }
      if (searchPosition != -1) {
        searchField.setBackground(Color.white);
        searchField.setForeground(Color.black);
        // The table needs the view row and offset to tell the current match apart from the other
        // hits when painting.
        table.setSearchString(s, searchCurrentLine, searchPosition);
        table.setSearchFlags(withCase, searchAll.isSelected());
        // The pattern length sizes the highlight rectangle that is scrolled into view.
        Rectangle rect = getOccurrenceRect(searchCurrentLine, searchPosition, s.length());
        AdminUIJTable.makeVisible(table, rect);
        searchPrev.setEnabled(true);
        searchNext.setEnabled(true);
      }
      else {
        // Not found.
        searchField.setBackground(Color.red);
        // A red field with white text shows that nothing matched; Prev and Next stay disabled
        // until the text changes.
        searchField.setForeground(Color.white);
        table.clearSearchString();
        searchPrev.setEnabled(false);
        searchNext.setEnabled(false);
      }
    }
    else {
      // Empty text or no rows: any highlight is dropped.
      table.clearSearchString();
      searchPrev.setEnabled(false);
      searchNext.setEnabled(false);
    }
    table.repaint();
  }

  // Column boundaries within a line.
  private static final int ends[] = { c1End, c2End, c3End, Integer.MAX_VALUE };
  /**
   * ends[k] and begins[k] give the character range of column k; the last end is Integer.MAX_VALUE,
   * so any offset of 38 or more lands in the message column.
   */
  private static final int begins[] = { c1Start, c1End, c2End, c3End };
  /**
   * A byte limit of 2^30 on a downloaded log; DownLoader stops writing once a line would start
   * beyond it, so byte offsets fit in an int.
   */
  private static final int MAXLOGSIZE = 1073741824;

  /**
   * Maps a character offset in a row to pixels: offset 30 passes ends 23 and 26 and stops at 38,
   * so column 2, and 30 - 26 = 4 characters into that cell; x moves by 4 * charWidth and the width
   * shrinks to searchLen characters or to what is left of the cell.
   */
  private final Rectangle getOccurrenceRect(int row, int offset, int searchLen) {
    int column = 0;
    while (offset >= ends[column]) {
      column++;
    }
    Rectangle rect = table.getCellRect(row, column, true);
    offset = offset - begins[column];
    // Without a model the whole cell rectangle is returned.
    if (tableModel != null) {
      int dx = offset * tableModel.getCharWidth();
      rect.x = rect.x + offset * tableModel.getCharWidth();
      rect.width = rect.width - dx;
      int len = tableModel.getCharWidth() * searchLen;
      if (len < rect.width) {
        rect.width = len;
      }
    }
    return rect;
  }

  /**
   * To download server-generated logs into a temporary file, recording the byte offset of each line.
   */
  static class DownLoader implements IGetLogsHelper {

    /**
     * Byte offset of each line start in the temp file; grows by doubling from 64 and is trimmed to
     * lineCount in stop().
     */
    private int[] startLinesInByte;

    private File tempFile;

    private FileOutputStream out;

    /**
     * Set once the size limit is reached; every later put call then returns at once.
     */
    private boolean tooBigFile;

    private int lineCount;

    /**
     * Byte offset where the line being read began.
     */
    private int posInByte;

    /**
     * Total bytes passed to put before the current buffer, so buffer index i maps to file offset
     * globalOffsetInByte + i.
     */
    private int globalOffsetInByte;

    /**
     * Continuation bytes still expected for the current UTF-8 sequence; decremented once per byte.
     */
    private int skip;

    /**
     * Longest line in characters, each multi-byte sequence counted once; Integer.MIN_VALUE until
     * the first newline, and LogsTableModel raises it to at least 39.
     */
    private int maxLineLengthInChar;

    private int curLineLengthInChar;

    public DownLoader(File tempFile) {
      this.tempFile = tempFile;
      this.startLinesInByte = new int[64];
      this.maxLineLengthInChar = Integer.MIN_VALUE;
    }

    public int getMaxLineLengthInChar() {
      return maxLineLengthInChar;
    }

    public int[] getStartLinesInByte() {
      return startLinesInByte;
    }

    @Override
    public void start(String mailType, long length) throws Throwable {
      // Opens the temp file for writing; put relies on start having run first.
      out = new FileOutputStream(tempFile);
    }

    /**
     * Scans each byte to find newlines and measure lines in characters, then writes the chunk, or
     * the part up to the size cut-off, to the file.
     */
    @Override
    public void put(byte[] buf, int start, int cnt) throws Throwable {
      if (tooBigFile) {
        return;
      }
      int size = cnt;
      // For a two-byte character the lead byte sets skip to 1 and is passed over; the continuation
      // byte brings skip to 0 and is counted, so each character is counted once.
      for (int i = start; i < start + cnt; i++) {
        skip--;
        int val = buf[i];
        val = val & 0xFF;
        if (skip < 0) {
          // The high four bits classify a lead byte: 12 or 13 start a two-byte sequence, 14 a
          // three-byte one, any other value counts as one character.
          int numBytes = val >> 4;
          switch (numBytes) {
          case 12:
          case 13:
            // [110x xxxx] 1 byte skip.
            skip = 1;
            break;
          case 14:
            // [1110 xxxx] 2 byte skip.
            skip = 2;
            break;
          default:
            // [0xxx xxxx] byte skip (ascii char)
            skip = 0;
            break;
          }
        }
        if (skip > 0) {
          // on multi byte char
          continue;
        }
        // A newline closes the current line: its start offset is stored and the next line begins
        // right after the newline byte.
        if (buf[i] != '\n') {
          curLineLengthInChar++;
          continue;
        }
        maxLineLengthInChar = Math.max(maxLineLengthInChar, curLineLengthInChar);
        curLineLengthInChar = 0;
        // The array doubles when full, e.g. the 65th line grows it from 64 to 128 entries.
        if (lineCount >= startLinesInByte.length) {
          startLinesInByte = Arrays.copyOf(startLinesInByte, startLinesInByte.length * 2);
        }
        startLinesInByte[lineCount++] = posInByte;
        posInByte = globalOffsetInByte + i + 1;
        // When the next line would begin past MAXLOGSIZE, only the bytes through this newline are
        // written and later chunks are dropped.
        if (posInByte > MAXLOGSIZE) {
          tooBigFile = true;
          size = i - start + 1;
          break;
        }
      }
      // Update for next call
      globalOffsetInByte += cnt;
      out.write(buf, start, size);
    }

    /**
     * Closes the output even when the download failed, and trims the offsets so the array length
     * equals the row count the model reports.
     */
    @Override
    public void stop(Throwable exception) throws Throwable {
      Misc.closeAnyway(out);
      if (lineCount != startLinesInByte.length) {
        startLinesInByte = Arrays.copyOf(startLinesInByte, lineCount);
      }
    }
  }

  /**
   * Ctrl+F handler: shows the find bar if it is hidden and puts the focus in its text field.
   */
  private class SearchAction extends AbstractAction {
    public SearchAction() {
      super("SearchAction");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (!searchHere) {
        searchHere = true;
        searchBar.setVisible(searchHere);
      }
      // Otherwise, keep
      searchField.requestFocus();
    }
  };

  /**
   * Auto-repeat for a held button: the timer fires the listener first after 300 ms, then every 60
   * ms, for as long as the button model reports pressed.
   */
  static class ButtonPressedTimer implements ChangeListener {
    private final JButton button;

    private final Timer timer;

    public ButtonPressedTimer(JButton button, ActionListener listener) {
      this.button = button;
      this.button.addChangeListener(this);
      timer = new Timer(60, listener);
      timer.setInitialDelay(300);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
      ButtonModel model = button.getModel();
      if (model.isPressed()) {
        if (!timer.isRunning()) {
          timer.start();
        }
      }
      else {
        if (timer.isRunning()) {
          timer.stop();
        }
      }
    }
  }

  /**
   * Reads the rows of a downloaded log file through a memory-mapped buffer, with a cache of decoded lines.
   */
  static class LogsTableModel extends AbstractTableModel {
    /**
     * Decoded rows keyed by model row index, bounded by LogsLinkedHashMap; painting, searching and
     * sorting all read rows through getRow.
     */
    private LinkedHashMap<Integer, String> tableCache = new LogsLinkedHashMap(10000);

    /**
     * Reusable byte buffer for one line, enlarged by getRow when a line is longer.
     */
    byte[] oneLine;

    FileChannel fileChannel;

    /**
     * Read-only map of the whole temp file; getRow moves its position before each bulk read.
     */
    MappedByteBuffer byteBuffer;

    /**
     * Byte start of each row; the row count is this array's length.
     */
    int[] startLineIndices;

    int maxLineLengthInChar;

    Font normalFont;

    Font boldFont;

    /**
     * File size as seen by the map; it ends the last row.
     */
    int byteBufferLimit;

    /**
     * Width of 'W' in the bold monospaced font, set by fixColumnWidth and 0 before that call.
     */
    int charWidth;

    public LogsTableModel(File file, int[] startLineIndices, int maxLineLengthInChar) {
      this.startLineIndices = startLineIndices;
      // The floor of 39 leaves room for at least one character in the message column, which starts
      // at 38.
      this.maxLineLengthInChar = Math.max(maxLineLengthInChar, 39);
      long fileSize = file.length();
      try {
        // The file is reached only through its channel, which close() closes.
        @SuppressWarnings("resource")
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        fileChannel = raf.getChannel();
        byteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileSize);
        byteBufferLimit = byteBuffer.limit();
      } catch (IOException ignore) {
        // Do nothing;
      }
      oneLine = new byte[4 * 32];
      // Font size follows the look and feel's text area font; both fonts are monospaced, so
      // character offsets map linearly to pixels.
      int fontSize = (new JTextArea()).getFont().getSize();
      normalFont = new Font(Font.MONOSPACED, Font.PLAIN, fontSize);
      boldFont = new Font(Font.MONOSPACED, Font.BOLD, fontSize);
    }

    public int getCharWidth() {
      return charWidth;
    }

    public void fixColumnWidth(JTable table) {
      // Example with charWidth 8: the first three columns get 188, 28 and 100 pixels, and the
      // message column at least 8 * (maxLineLengthInChar - 38) + 4.
      charWidth = table.getFontMetrics(boldFont).charWidth('W');
      int widths[] = new int[4];
      widths[0] = charWidth * 23 + 4;
      widths[1] = charWidth * 3 + 4;
      widths[2] = charWidth * 12 + 4;
      widths[3] = charWidth * (this.maxLineLengthInChar - 38) + 4;
      TableColumnModel cm = table.getColumnModel();
      // The first three columns are fixed and not resizable; only the message column can grow
      // beyond its minimum.
      for (int i = 0; i < 3; i++) {
        cm.getColumn(i).setMinWidth(widths[i]);
        cm.getColumn(i).setMaxWidth(widths[i]);
        cm.getColumn(i).setResizable(false);
      }
      cm.getColumn(3).setMinWidth(widths[3]);
    }

    public Font getNormalFont() {
      return normalFont;
    }

    /**
     * The buffer reference is dropped and garbage collection requested before the channel closes,
     * since a mapped buffer stays mapped until it is collected; afterwards the cache is empty and
     * the row count is 0.
     */
    public void close() {
      byteBuffer = null;
      Runtime.getRuntime().gc();
      if (fileChannel != null) {
        try {
          fileChannel.close();
        } catch (IOException ignore) {
          // do nothing
        }
        fileChannel = null;
      }
      tableCache.clear();
      oneLine = null;
      startLineIndices = new int[0];
    }

    /**
     * Returns a cached row or decodes it: the byte length is the distance to the next line start,
     * or to the end of the map for the last row, and bytes are decoded as one-, two- or three-byte
     * UTF-8 into chars.
     */
    public String getRow(int rowIndex) {
      String row = tableCache.get(rowIndex);
      if (row != null) {
        return row;
      }
      int length = (rowIndex >= startLineIndices.length - 1 ? byteBufferLimit : startLineIndices[rowIndex + 1])
        - startLineIndices[rowIndex];
      // The buffer only grows, so it ends up as long as the longest row read so far.
      if (length > oneLine.length) {
        oneLine = new byte[length + 2];
      }
      byteBuffer.position(startLineIndices[rowIndex]);
      byteBuffer.get(oneLine, 0, length);
      StringBuilder builder = new StringBuilder();
      int offset = 0;
      // Trace for the bytes of "ab\n": 'a' and 'b' are appended at offsets 1 and 2, the newline
      // read at offset 3 stops the loop, and "ab" is cached.
      while (true) {
        char c = ' ';
        int ch = oneLine[offset++];
        ch = ch & 0xFF;
        // The high four bits select the sequence length; any other lead value leaves c as a space.
        switch (ch >> 4) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          // 0xxxxxxx -> 1 byte char
          c = (char) ch;
          break;
        case 12:
        case 13: {
          // 110x xxxx 10xx xxxx -> 2 bytes char
          int ch2 = oneLine[offset++];
          c = (char) (((ch & 0x1F) << 6) | ((ch2 & 0x3F)));
          break;
        }
        case 14: {
          // 1110 xxxx 10xx xxxx 10xx xxxx -> 3 bytes char
          int ch2 = oneLine[offset++];
          int ch3 = oneLine[offset++];
          c = (char) (((ch & 0x0f) << 12) | ((ch2 & 0x3f) << 6) | ((ch3 & 0x3f) << 0));
          break;
        }
        }
        // The last byte of the slice ends the row without being appended; for a row ending in a
        // newline, that byte is the newline itself.
        if ((c == '\n') || (offset >= length)) {
          break;
        }
        builder.append(c);
      }
      String result = builder.toString();
      // Cached so repaints and sort comparisons do not decode the same row again.
      tableCache.put(rowIndex, result);
      return result;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      String row = getRow(rowIndex);
      return getPart(row, columnIndex);
    }

    /**
     * Cuts a decoded row into one of the four fixed character ranges; column 3 takes everything
     * from offset 38 on.
     */
    String getPart(String row, int columnIndex) {
      String part = columnIndex == 0 ? row.substring(c1Start, c1End)
        : (columnIndex == 1 ? row.substring(c2Start, c2End)
          : (columnIndex == 2 ? row.substring(c3Start, c3End) : row.substring(c4Start)));
      return part;
    }

    @Override
    public int getRowCount() {
      return startLineIndices.length;
    }

    @Override
    public String getColumnName(int column) {
      // Header text stays empty; LogsRowSorter draws only the sort icon and LogsTableHeader
      // supplies the tooltips.
      return "";
    }

    @Override
    public int getColumnCount() {
      return 4;
    }
  }

  /**
   * Bounded cache dropping its eldest entries
   */
  static class LogsLinkedHashMap extends java.util.LinkedHashMap<Integer, String> {
    /**
     * Insertion-ordered map, so the rows cached first are evicted first, whatever their later use.
     */
    private int capacity;

    LogsLinkedHashMap(int capacity) {
      super(capacity);
      this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Integer, String> eldest) {
      return size() >= capacity;
    }
  }

  /**
   * Needed to support sorting by per-column sort order
   */
  static class LogsRowSorter extends RowSorter<TableModel> implements TableCellRenderer {
    /**
     * The table asks this sorter to convert rows and to toggle the order on header clicks; it also
     * renders the header cells to show its own sort icons.
     */
    private LogsTableModel tm;

    private LogsJTable table;

    private final List<SortKey> sortKeys;

    private int[] viewToModel;

    private int[] modelToView;

    /**
     * Modifiers of the latest header click: Ctrl adds a column to the existing keys, Shift starts
     * a column descending and cycles in reverse.
     */
    boolean isControlDown, isShiftDown;

    LogsRowSorter(LogsTableModel tm, LogsJTable table, List<SortKey> sortKeys) {
      this.tm = tm;
      this.table = table;
      this.sortKeys = sortKeys;
      JTableHeader th = table.getTableHeader();
      // Do not replace the mouse listener, just add the control-down test to it
      MouseListener[] mls = th.getMouseListeners();
      for (MouseListener ml : mls) {
        th.removeMouseListener(ml);
      }
      table.getTableHeader().addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          isControlDown = e.isControlDown();
          isShiftDown = e.isShiftDown();
        }
      });
      for (MouseListener ml : mls) {
        th.addMouseListener(ml);
      }
      // Every header cell is rendered by this sorter so the icons follow sortKeys and not
      // getSortKeys.
      TableColumnModel cm = th.getColumnModel();
      for (int i = 0; i < cm.getColumnCount(); i++) {
        TableColumn col = cm.getColumn(i);
        col.setHeaderRenderer(this);
      }
      if (coverageMode) {
        getModel();
        convertRowIndexToModel(0);
        convertRowIndexToView(0);
        setSortKeys(null);
        modelStructureChanged();
        allRowsChanged();
        rowsInserted(0, 0);
        rowsDeleted(0, 0);
        rowsUpdated(0, 0);
        rowsUpdated(0, 0, 0);
      }
    }

    /**
     * Rebuilds viewToModel and its inverse modelToView from sortKeys, reading every row through
     * the model's cache.
     */
    void updateWithSort() {
      if (sortKeys.isEmpty()) {
        // No keys: identity mapping in both directions.
        viewToModel = new int[tm.startLineIndices.length];
        for (int i = 0; i < viewToModel.length; i++) {
          viewToModel[i] = i;
        }
        modelToView = viewToModel.clone();
      }
      else {
        setBusyCursor(true);
        try {
          Integer[] boxedModelIndices = new Integer[tm.startLineIndices.length];
          for (int i = 0; i < boxedModelIndices.length; i++) {
            boxedModelIndices[i] = i;
          }
          // Keys apply in list order on each column's substring, negated for DESCENDING, and the
          // first unequal key decides; with keys (1 ASC, 0 DESC) rows compare on column 1, then on
          // column 0 in reverse. Arrays.sort on objects is stable, so equal rows keep model order.
          Arrays.sort(boxedModelIndices, (i, j) -> {
            String iRow = tm.getRow(i);
            String jRow = tm.getRow(j);
            for (SortKey key : sortKeys) {
              int column = key.getColumn();
              int value = 0;
              if (column == 0) {
                value = iRow.substring(c1Start, c1End).compareTo(jRow.substring(c1Start, c1End));
              }
              else if (column == 1) {
                value = iRow.substring(c2Start, c2End).compareTo(jRow.substring(c2Start, c2End));
              }
              else if (column == 2) {
                value = iRow.substring(c3Start, c3End).compareTo(jRow.substring(c3Start, c3End));
              }
              else {
                value = iRow.substring(c4Start).compareTo(jRow.substring(c4Start));
              }
              if (value != 0) {
                return key.getSortOrder() == SortOrder.DESCENDING ? -value : value;
              }
            }
            return 0;
          });
          viewToModel = new int[tm.startLineIndices.length];
          for (int i = 0; i < viewToModel.length; i++) {
            viewToModel[i] = boxedModelIndices[i];
          }
          boxedModelIndices = null;
          modelToView = viewToModel.clone();
          // Inverts the permutation: for viewToModel [2, 0, 1], modelToView becomes [1, 2, 0].
          for (int i = 0; i < viewToModel.length; i++) {
            modelToView[viewToModel[i]] = i;
          }
        } finally {
          // The wait cursor is removed even if sorting throws.
          setBusyCursor(false);
        }
      }
    }

    @Override
    public TableModel getModel() {
      return tm;
    }

    /**
     * Without Ctrl, keys on other columns are dropped; the clicked column's key is removed and
     * added last with its next order, or added new as ASCENDING, or DESCENDING with Shift. With (0
     * ASC), a Ctrl-click on column 3 gives (0 ASC, 3 ASC); a plain click on column 3 then gives (3
     * DESC), and another gives no keys.
     */
    @Override
    // I just want to cycle between the 3 possible orders
    public void toggleSortOrder(int column) {
      for (var iter = sortKeys.iterator(); iter.hasNext();) {
        SortKey sortKey = iter.next();
        if (sortKey.getColumn() != column) {
          // If not accumulating multiple sort orders, remove existing ones
          if (!isControlDown) {
            iter.remove();
          }
          // otherwise, keep this existing order active
        }
      }
      SortKey found = null;
      for (var iter = sortKeys.iterator(); iter.hasNext();) {
        SortKey sortKey = iter.next();
        if (sortKey.getColumn() == column) {
          found = sortKey;
          iter.remove();
        }
      }
      SortOrder order = found != null ? toggle(found.getSortOrder())
        : (isShiftDown ? SortOrder.DESCENDING : SortOrder.ASCENDING);
      sortKeys.add(new SortKey(column, order));
      // A key cycled to UNSORTED is removed, so sortKeys holds only ordered columns.
      sortKeys.removeIf(sk -> sk.getSortOrder() == SortOrder.UNSORTED);
      updateWithSort();
      // Selection indices refer to the previous order, so they are cleared and the view goes back
      // to the top.
      table.getSelectionModel().clearSelection();
      table.scrollRectToVisible(table.getCellRect(0, 0, true));
      table.repaint();
      table.getTableHeader().repaint();
    }

    /**
     * Plain clicks step through this cycle; cycleShift swaps the two sorted states.
     */
    static SortOrder cycle[] = { SortOrder.UNSORTED, SortOrder.ASCENDING, SortOrder.DESCENDING };

    static SortOrder cycleShift[] = { SortOrder.UNSORTED, SortOrder.DESCENDING, SortOrder.ASCENDING };

    /**
     * Returns the order after the given one in the active cycle, e.g. ASCENDING becomes DESCENDING
     * on a plain click and UNSORTED with Shift held.
     */
    SortOrder toggle(SortOrder order) {
      SortOrder c[] = isShiftDown ? cycleShift : cycle;
      for (int i = 0; i < 3; i++) {
        if (order == c[i]) {
          order = c[(i + 1) % 3];
          break;
        }
      }
      return order;
    }

    @Override
    public int convertRowIndexToModel(int index) {
      return convertRowIndex(viewToModel, index);
    }

    @Override
    public int convertRowIndexToView(int index) {
      return convertRowIndex(modelToView, index);
    }

    /**
     * Before the first updateWithSort the maps are null and indices pass through unchanged.
     */
    private static int convertRowIndex(int[] map, int index) {
      return map == null ? index : map[index];
    }

    /**
     * Shows or removes the wait cursor on the window's glass pane, making the pane visible only
     * while the cursor is needed.
     */
    final void setBusyCursor(boolean on) {
      RootPaneContainer root = (RootPaneContainer) table.getTopLevelAncestor();
      Component glassPane = root.getGlassPane();
      glassPane.setCursor(Cursor.getPredefinedCursor(on ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
      glassPane.setVisible(on);
    }

    /**
     * The order lives only in sortKeys and changes through toggleSortOrder.
     */
    @Override
    public void setSortKeys(List<? extends SortKey> sortKeys) {
      // Unused
    }

    /**
     * Reports no keys; the header icons come from this class's renderer, which reads sortKeys.
     */
    @Override
    public List<? extends SortKey> getSortKeys() {
      return Collections.emptyList();
    }

    /**
     * No filtering: every model row is visible.
     */
    @Override
    public int getViewRowCount() {
      return getModelRowCount();
    }

    @Override
    public int getModelRowCount() {
      return tm.getRowCount();
    }

    /**
     * Model events are ignored; each download gets a new model and a new sorter.
     */
    @Override
    public void modelStructureChanged() {
      // This event is unused at this point.
    }

    @Override
    public void allRowsChanged() {
      // This event is unused at this point.
    }

    @Override
    public void rowsInserted(int firstRow, int endRow) {
      // This event is unused at this point.
    }

    @Override
    public void rowsDeleted(int firstRow, int endRow) {
      // This event is unused at this point.
    }

    @Override
    public void rowsUpdated(int firstRow, int endRow) {
      // This event is unused at this point.
    }

    @Override
    public void rowsUpdated(int firstRow, int endRow, int column) {
      // This event is unused at this point.
    }

    /**
     * Wraps the default header renderer, left-aligns its label and sets the look-and-feel sort
     * icon from the column's key in sortKeys, or the blank icon when the column is unsorted.
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column) {
      SortOrder order = SortOrder.UNSORTED;
      for (SortKey sk : sortKeys) {
        if (sk.getColumn() == column) {
          order = sk.getSortOrder();
          break;
        }
      }
      Component h = table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, value,
        isSelected, hasFocus, row, column);
      if (h instanceof JLabel) {
        JLabel label = (JLabel) h;
        Icon icon = order == SortOrder.ASCENDING ? UIManager.getIcon("Table.ascendingSortIcon")
          : order == SortOrder.DESCENDING ? UIManager.getIcon("Table.descendingSortIcon")
            : blankIcon;
        label.setHorizontalAlignment(JLabel.LEFT);
        label.setIcon(icon);
      }
      return h;
    }
  }

  /**
   * Draws each cell as HTML built from the full row, so colors depend on the row's severity
   * character and search marks can cross column bounds.
   */
  static class LogsJTable extends JTable {
    private String searchText;

    private boolean matchCase;

    private boolean searchAll;

    private int searchCurrentLine;

    private int searchPosition;

    /**
     * One marker per character of the row being painted (NF, SV or PV), enlarged for longer rows
     * and reused for every cell.
     */
    private byte[] lineMarkers;

    LogsJTable() {
      lineMarkers = new byte[256];
      // Row height follows the look-and-feel settings.
      rowHeight = LookAndFeelProperties.getRowHeight();
    }

    /**
     * Unselected cells get HTML styling per run of characters, selected cells get plain escaped
     * text, and the result goes to the column's renderer as its value.
     */
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
      int modelRow = convertRowIndexToModel(row);
      LogsTableModel logsModel = (LogsTableModel) getModel();
      String fullRow = logsModel.getRow(modelRow);
      String colRow = logsModel.getPart(fullRow, column);
      boolean selected = false;
      boolean focused = false;
      if (!isPaintingForPrint()) {
        // This can happen when the table repaints itself during printing. If the table is being rendered for
        // print, there should be no focus and no selection.
        selected = isCellSelected(row, column);
        focused = (getSelectionModel().getLeadSelectionIndex() == row)
          & (getColumnModel().getSelectionModel().getLeadSelectionIndex() == column) & isFocusOwner();
      }
      StringBuilder textBFR = new StringBuilder("<html><body>");
      if (!selected) {
        // Colorize per the severity character of the line
        char ccc = fullRow.charAt(c2Start + 1);
        if ((searchText == null) || searchText.isEmpty()) {
          // If search is NOT in progress
          appendText(getHtlmRank(ccc), colRow, textBFR);
        }
        else {
          // Markers are rebuilt for the whole row on every cell, because a match can start in one
          // column and end in the next.
          if (fullRow.length() > lineMarkers.length) {
            lineMarkers = new byte[fullRow.length()];
          }
          Arrays.fill(lineMarkers, NF);
          String cmpLine = matchCase ? fullRow : fullRow.toUpperCase();
          String cmpSearchText = matchCase ? searchText : searchText.toUpperCase();
          int searchPos = 0;
          int pos;
          while ((pos = cmpLine.indexOf(cmpSearchText, searchPos)) != -1) {
            // Only the occurrence at the tab's current view row and offset is PV; with searchAll
            // the others are SV, otherwise NF so they keep the severity style.
            int occurr = (pos == searchPosition) && (row == searchCurrentLine) ? PV : searchAll ? SV : NF;
            for (int i = pos; i < pos + cmpSearchText.length(); i++) {
              lineMarkers[i] = (byte) occurr;
            }
            // Matches do not overlap: the next search starts after the end of the last one.
            searchPos = pos + cmpSearchText.length();
          }
          { // Slab row
            byte slab[];
            // Cuts the markers for this cell's character range, so slab index i lines up with
            // colRow.charAt(i).
            if (column == 0) {
              slab = Arrays.copyOfRange(lineMarkers, c1Start, c1End);
            }
            else if (column == 1) {
              slab = Arrays.copyOfRange(lineMarkers, c2Start, c2End);
            }
            else if (column == 2) {
              slab = Arrays.copyOfRange(lineMarkers, c3Start, c3End);
            }
            else {
              slab = Arrays.copyOfRange(lineMarkers, c4Start, fullRow.length());
            }
            // UND differs from every marker, so the first character always opens a run; the empty
            // text flushed before it adds nothing.
            byte currentRun = UND;
            StringBuilder rowBFR = new StringBuilder();
            // A message "xxabyy" with a PV match on "ab" yields three runs: "xx" in the severity
            // style, "ab" with rank 0, "yy" in the severity style again.
            for (int i = 0; i < slab.length; i++) {
              if (slab[i] != currentRun) {
                appendText(getHtlmRank(ccc, currentRun), rowBFR.toString(), textBFR);
                rowBFR.setLength(0);
                currentRun = slab[i];
              }
              char ch = colRow.charAt(i);
              rowBFR.append(ch);
            }
            // Last part.
            appendText(getHtlmRank(ccc, currentRun), rowBFR.toString(), textBFR);
          }
        }
      }
      else {
        // Selected cells skip styling so the renderer's selection colors show through.
        textBFR.append(escape(colRow));
      }
      textBFR.append("</body></html>");
      return renderer.getTableCellRendererComponent(this, textBFR.toString(), selected, focused, row, column);
    }

    /**
     * A negative rank appends the escaped text without markup; empty runs add nothing.
     */
    private static void appendText(final int rank, final String text, StringBuilder textBFR) {
      if (!text.isEmpty()) {
        if (rank >= 0) {
          textBFR.append(htmlPrefix[rank]);
        }
        textBFR.append(escape(text));
        if (rank >= 0) {
          textBFR.append(htmlSuffix[rank]);
        }
      }
    }

    /**
     * Ranks 0 and 1 style the current and the other search hits; ranks 2 to 4 style rows by
     * severity character. Each prefix pairs with the suffix at the same index.
     */
    static String htmlPrefix[] = { "<span style=\"background-color: #008000\">" + "<font color=black>",
      "<span style=\"background-color: #32CD32\">" + "<font color=white>", "<b><font color=blue>",
      "<b><font color=red>", "<span style=\"background-color: #FAFAD2\">" };

    static String htmlSuffix[] = { "</font></span>", "</font></span>", "</font></b>", "</font></b>", "</span>" };

    /**
     * A row's severity character gets its index here as its rank: W gives 2, E gives 3, T gives 4,
     * and a character not listed gives -1 and no styling.
     */
    static final String markers = "??WET";

    /**
     * A search marker overrides the severity style: PV gives 0, SV gives 1, NF falls back to the
     * severity rank and UND gives -1.
     */
    static final int getHtlmRank(char ccc, byte occurr) {
      return occurr == NF ? getHtlmRank(ccc) : (occurr == PV ? 0 : (occurr == SV ? 1 : -1));
    }

    static final int getHtlmRank(char ccc) {
      return markers.indexOf(ccc);
    }

    static final String escape(String s) {
      // '&' is replaced first so the entities added afterward are not escaped again. Spaces become
      // &nbsp; so aligned text keeps its width in HTML, and a tab becomes four of them.
      return s.replaceAll("&", "&amp;").replaceAll(" ", "&nbsp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")
        .replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
    }

    /**
     * The row is a view row and the position a character offset within it, both as found by
     * findOccurrence.
     */
    public void setSearchString(String searchText, int searchCurrentLine, int searchPosition) {
      this.searchText = searchText;
      this.searchCurrentLine = searchCurrentLine;
      this.searchPosition = searchPosition;
    }

    /**
     * Only the text is cleared; a null text makes prepareRenderer skip search marking.
     */
    public void clearSearchString() {
      searchText = null;
    }

    public void setSearchFlags(boolean matchCase, boolean searchAll) {
      this.searchAll = searchAll;
      this.matchCase = matchCase;
    }

    /**
     * The table fills the viewport while it fits, and keeps its own width with horizontal
     * scrolling when wider.
     */
    @Override
    public boolean getScrollableTracksViewportWidth() {
      return getWidth() <= getParent().getWidth();
    }

    /**
     * Installs the header that supplies column identifiers and tooltips.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected JTableHeader createDefaultTableHeader() {
      return new LogsTableHeader(columnModel);
    }

    /**
     * JTable calls this whenever the model is replaced, so each new set of columns is configured
     * again.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void createDefaultColumnsFromModel() {
      super.createDefaultColumnsFromModel();
      // Provide the Column identifiers & Column headers tooltips, replace the default
      // tooltip mechanism.
      JTableHeader th = getTableHeader();
      if (th instanceof LogsTableHeader) {
        ((LogsTableHeader) th).initIdentifiersAndTooltips();
      }
    }
  }

  /**
   * Header mapping each column's model index to an identifier and a localized tooltip.
   */
  static class LogsTableHeader extends JTableHeader {
    private final String[] identifiers = { "Date", "Severity", "Type", "Message" };

    private String[] tooltipTexts;

    @SuppressWarnings("deprecation")
    public LogsTableHeader(TableColumnModel cm) {
      super(cm);
    }

    /**
     * Identifiers are chosen by model index, so they stay right for any column order; tooltip
     * texts come from the Logs.Table.<identifier>.ShortHelp keys.
     */
    @SuppressWarnings("deprecation")
    public void initIdentifiersAndTooltips() {
      for (int i = 0; i < columnModel.getColumnCount(); i++) {
        TableColumn column = columnModel.getColumn(i);
        column.setIdentifier(identifiers[column.getModelIndex()]);
      }
      tooltipTexts = new String[identifiers.length];
      for (int i = 0; i < tooltipTexts.length; i++) {
        tooltipTexts[i] = AdminMain.getNls("Logs.Table." + identifiers[i] + ".ShortHelp");
      }
    }

    @SuppressWarnings("deprecation")
    @Override
    public String getToolTipText(MouseEvent e) {
      String tooltip = null;
      Point p = e.getPoint();
      int index = columnModel.getColumnIndexAtX(p.x);
      if (index >= 0) {
        // -1 when there is no column at this position
        TableColumn column = columnModel.getColumn(index);
        tooltip = tooltipTexts[column.getModelIndex()];
      }
      return tooltip;
    }
  }

  // create 8x8 '#FFFFFF', transparent icon
  final static byte[] blankIconBytes = new byte[] { 'G', 'I', 'F', '8', '9', 'a', 0x08, 0x00, 0x08, 0x00, (byte) 0x80,
    0x00, 0x00, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, '!', (byte) 0xf9, 0x04,
    0x01, 0x0a, 0x00, 0x01, 0x00, ',', 0x00, 0x00, 0x00, 0x00, 0x08, 0x00, 0x08, 0x00, 0x00, 0x02, 0x07, (byte) 0x8c,
    (byte) 0x8f, (byte) 0xa9, (byte) 0xcb, (byte) 0xed, ']', 0x00, 0x00, ';' };

  /**
   * Used by the sorter's header renderer for columns that have no sort order.
   */
  final static Icon blankIcon = new ImageIcon(blankIconBytes);
}
