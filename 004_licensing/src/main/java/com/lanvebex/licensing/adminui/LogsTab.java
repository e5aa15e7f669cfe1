/*
 * Shows server log lines for a chosen range of days in a four-column table, with incremental
 * search and multi-key sorting. refreshUI asks the selected host connection for the logs and
 * streams them through DownLoader into a temporary file, recording each line's starting byte
 * offset and the longest line length. LogsTableModel then memory-maps that file and decodes single
 * rows on demand, keeping recently decoded rows in a cache. Every row is split at fixed character
 * positions into date, severity, type and message columns, and the same positions drive the HTML
 * cell renderer in LogsJTable, the sort comparator in LogsRowSorter and the search highlight
 * rectangle. The tab keeps the search state (searchCurrentLine, searchPosition) and copies it to
 * the table before each repaint, so the renderer can mark the current match and the other matches.
 * clean releases the mapped file and tries to delete the temporary files when the tab is left,
 * when the application exits and before each rebuild of the view.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IGetLogs;
import com.lanvebex.licensing.admin.interfaces.IGetLogsHelper;
import com.lanvebex.licensing.adminui.impl.AdminUITransferHandler;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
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
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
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

//
//  Class managing the tab displaying the server logs.
//
public final class LogsTab extends AdminUITab implements ActionListener, DocumentListener, ListSelectionListener {

  /**
   * Constructor.
   * @param main   Main panel (owner).
   */
  public LogsTab(final AdminMain main) {
    // Only the tab label is passed to the base class; the widgets are created later by buildUI and
    // refreshUI.
    super(main, "Logs");
  }

  /**
   * Called if the application is exiting.
   */
  public void onExit() {
    // Releases the mapped log file and tries to delete the temporary files; a file that cannot be
    // deleted here is still registered for deletion on JVM exit.
    clean();
  }

  /**
   * Called when the tab is no longer active.
   */
  public void setNotActive(){
    // Leaving the tab drops the table and unmaps its log file, so a large log is not held in
    // memory while another tab is shown; refreshUI rebuilds everything.
    clean();
  }

  /**
   * Clean all available resources.
   */
  private final void clean(){
    // Clean current document
    cleanDocument();
    // Try to delete all temporary files created...
    final Iterator<File> it = tempFiles.iterator();
    // This runs after cleanDocument has closed the file channel, so the current log file is no
    // longer held open when deletion is attempted. A file leaves the list only if it is already
    // gone or its deletion succeeds; a file that fails to delete stays listed, so the next clean
    // call tries again.
    while (it.hasNext()){
      final File next = it.next();
      if (!next.exists() || next.delete()){
        it.remove();
      }
    }
  }

  /**
   * Clean up the current document if any.
   */
  private final void cleanDocument(){
    // removeAll takes every child off the tab, the search bar included; refreshUI adds them back.
    // Setting tableModel to null after closing it makes findOccurrence and refreshUI treat the tab
    // as having no log loaded.
    removeAll();
    if (tableModel != null){
      tableModel.close();
      tableModel = null;
    }
    table = null;
  }

  /**
   * Build the user interface.
   * @see com.lanvebex.licensing.adminui.AdminUITab#buildUI()
   */
  public void buildUI(){
    // The search bar is built once; refreshUI places it at the bottom of the tab and shows it only
    // while searchHere_ is true.
    searchBar = new JToolBar();
    searchBar.setName("FindBar");
    searchBar.setFloatable(false);
    searchBar.setLayout(new FlowLayout(FlowLayout.LEFT));

    // The close button shows only its icon, so any text it was created with is cleared.
    final ImageIcon searchClose = AdminMain.createImageIcon("searchClose.png");
    searchClose_ = createJButton("searchClose", "FindClose");
    searchClose_.setIcon(searchClose);
    searchClose_.setText(null);
    searchClose_.addActionListener(this);

    searchTitle_ = new JLabel(getNls("Find.Title"));

    searchField_ = new JTextField();
    searchField_.setName("searchField");
    searchField_.setColumns(20);
    // Each insertion or deletion in the field starts a forward search, so the highlight follows
    // the text as the user types.
    searchField_.getDocument().addDocumentListener(this);

    searchPrev_ = createJButton("searchPrev", "FindPrev");
    final ImageIcon searchPrev = AdminMain.createImageIcon("searchPrev.png");
    searchPrev_.setIcon(searchPrev);
    final ImageIcon searchPrevD = AdminMain.createImageIcon("searchPrevD.png");
    searchPrev_.setDisabledIcon(searchPrevD);
    searchPrev_.addActionListener(this);
    // The timer object registers itself on the button in its constructor, so no reference needs to
    // be kept; holding the button down repeats the previous-match action.
    new ButtonPressedTimer(searchPrev_);

    searchNext_ = createJButton("searchNext", "FindNext");
    final ImageIcon searchNext = AdminMain.createImageIcon("searchNext.png");
    searchNext_.setIcon(searchNext);
    final ImageIcon searchNextD = AdminMain.createImageIcon("searchNextD.png");
    searchNext_.setDisabledIcon(searchNextD);
    searchNext_.addActionListener(this);
    new ButtonPressedTimer(searchNext_);

    // Both check boxes report to actionPerformed: "all" only changes how matches are highlighted,
    // while "case" runs the search again.
    searchAll_ = createJCheckBox("searchAll", "FindAll");
    searchAll_.addActionListener(this);

    searchCase_ = createJCheckBox("searchCase", "FindCase");
    searchCase_.addActionListener(this);

    // Filling the bar is a separate step so that updateUI can refill it after a look-and-feel
    // change.
    fillSearchBar();
  }

  /**
   * Fill the search tool bar.
   */
  private void fillSearchBar(){
    searchBar.add(searchClose_);
    searchBar.add(searchTitle_);
    searchBar.add(searchField_);
    searchBar.add(searchPrev_);
    searchBar.add(searchNext_);
    searchBar.add(searchAll_);
    searchBar.add(searchCase_);
  }

  /**
   * Refresh the UI if the user wants to change the LNF.
   */
  public void updateUI(){
    // The null check covers calls made before buildUI has created the search bar.
    super.updateUI();
    if (searchBar != null){
      // The floatable flag and the layout are set again alongside the refill, so the bar keeps the
      // same left-aligned arrangement after the look-and-feel change.
      searchBar.removeAll();
      searchBar.setFloatable(false);
      searchBar.setLayout(new FlowLayout(FlowLayout.LEFT));
      fillSearchBar();
    }
  }

  /**
   * Refresh the user interface.
   */
  public void refreshUI(){
    // Clean current document
    clean();

    // Adjust time span to full days.
    if (!forceStartDate_){
      // Unless the user has picked a date, each end of the range follows today's date: the start
      // at 00:00:00.000 and the end at 23:59:59.999 local time.
      startTime_ = adjustDate(System.currentTimeMillis(), true);
    }
    if (!forceEndDate_){
      endTime_ = adjustDate(System.currentTimeMillis(), false);
    }

    // Start date selection combo box
    fromDate_ = new DateComboBox();
    fromDate_.setName("FromCombo");
    fromDate_.setMaximumSize(new Dimension(100, 100));
    fromDate_.setCurrentDate(startTime_);
    // A change in either date combo goes through actionPerformed, which sets the new range and
    // calls refreshUI; refreshUI then creates fresh combo boxes showing that range.
    fromDate_.addActionListener(this);

    // End date selection combo box
    toDate_ = new DateComboBox();
    toDate_.setName("ToCombo");
    toDate_.setMaximumSize(new Dimension(100, 100));
    toDate_.setCurrentDate(endTime_);
    toDate_.addActionListener(this);

    // Fill date seleciton.
    final Box hBox = Box.createHorizontalBox();
    hBox.setBorder(new EmptyBorder(5,5,5,5));
    hBox.add(createJLabel("FromDate"));
    hBox.add(fromDate_);
    hBox.add(Box.createHorizontalGlue());
    // currentHostConnection_ is replaced by whatever AdminMain.refreshConnection returns for this
    // combo, and that connection is the one asked for logs below.
    serverCombo_ = getServerCollection().getServerCombo();
    currentHostConnection_ = AdminMain.refreshConnection(currentHostConnection_, serverCombo_);
    serverCombo_.addActionListener(this);
    hBox.add(serverCombo_);
    hBox.add(Box.createHorizontalGlue());
    hBox.add(createJLabel("ToDate"));
    hBox.add(toDate_);

    // A new table is created on every refresh, because cleanDocument has dropped the previous one.
    table = new LogsJTable();
    this.setLayout(new BorderLayout());
    this.setBorder(new EtchedBorder());

    // Ctrl+F is bound with WHEN_IN_FOCUSED_WINDOW, so it opens the search bar from anywhere in the
    // window while the table is showing. The action's NAME value links the key stroke to the
    // action in the action map.
    final KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK);
    final InputMap im = table.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    final ActionMap am = table.getActionMap();

    im.put(ks, searchAction_.getValue(Action.NAME));
    am.put(searchAction_.getValue(Action.NAME), searchAction_);

    // Logs are fetched only from a connected host; otherwise the tab shows the date bar above an
    // empty table.
    if ((currentHostConnection_ != null) && currentHostConnection_.isConnected()){
      try {
        // Create temporary file to hold the logs
        final File tempFile = File.createTempFile("adminUIlog", null);
        tempFile.deleteOnExit();
        tempFiles.add(tempFile);

        // Get logs from server.
        final DownLoader downLoader = new DownLoader(tempFile);
        final IGetLogs getLogs = getMessageFactory().createGetLogsMessage();
        getLogs.setBeginDate(startTime_);
        getLogs.setEndDate(endTime_);
        getLogs.setHelper(downLoader);
        // The model is built right after executeMessage returns, using the offsets the helper
        // collected. The download must therefore have finished, with stop called, by the time this
        // call returns.
        currentHostConnection_.executeMessage(getLogs);

        tableModel = new LogsTableModel(tempFile, downLoader.getStartLinesInByte(), downLoader.getMaxLineLengthInChar());
        table.setModel(tableModel);
        // fixColumnWidth sets the character width and the column widths, so the total column width
        // read next already reflects the character-based sizes.
        tableModel.fixColumnWidth(table);

        table.setIntercellSpacing(new Dimension(0, 0));
        final int totalColumnWidth = table.getColumnModel().getTotalColumnWidth();
        // The sorter is installed after the model because its constructor sets header renderers on
        // the columns that exist at that moment and rewires the header's mouse listeners.
        table.setRowSorter(new LogsRowSorter(tableModel, table));
        table.setFont(tableModel.getNormalFont());
        final Dimension size = table.getPreferredSize();
        // The table width is forced to the sum of the column widths, keeping the preferred height,
        // so that wide log lines start out at their full width.
        size.width = totalColumnWidth;
        table.setSize(size);
        // Together with getScrollableTracksViewportWidth, this lets the message column stretch to
        // fill a wider viewport, while a table wider than the viewport scrolls horizontally.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        table.setShowGrid(false);
        table.setFillsViewportHeight(true);
        table.getTableHeader().setReorderingAllowed(false);
        // The handler is created only for the effect of its constructor on the table.
        new AdminUITransferHandler(table);
      } catch (OperationNotPermitted ex) {
        // On either failure tableModel stays null, so the scrolling and listener steps below are
        // skipped and the table stays empty.
        adminMain.operationNotPermitted(currentHostConnection_);
      } catch (IOException e) {
        adminMain.lostConnection(currentHostConnection_);
      }
    }

    // Fill the window.
    removeAll();
    // The date and server bar goes at the top, the scrolled table in the centre and the search bar
    // at the bottom.
    add(hBox, BorderLayout.NORTH);
    scrollPane_ = new JScrollPane(table);
    scrollPane_.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    scrollPane_.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    add(scrollPane_, BorderLayout.CENTER);
    add(searchBar, BorderLayout.SOUTH);
    // Visibility comes from searchHere_, so a search bar that was open stays open across
    // refreshes.
    searchBar.setVisible(searchHere_);

    // Reset search stuff
    searchPosition = searchCurrentLine = 0;
    // Undoes the red "not found" colouring that a previous search may have left on the field.
    searchField_.setBackground(Color.white);
    searchField_.setForeground(Color.black);
    updatePrevNext();

    // Scroll to the last line.
    if (tableModel != null){
      // The view scrolls to the last row so the end of the log is shown first; a table with only
      // one row is not scrolled.
      final int row = tableModel.getRowCount() - 1;
      if (row > 0){
        table.scrollRectToVisible(table.getCellRect(row, 0, true));
      }

      // Add some listeners.
      scrollPane_.getViewport().addChangeListener(new ScrollBarTooltip(table));
      // The selection listener is added only when a log is loaded, since valueChanged moves the
      // search start to the selected row.
      table.getSelectionModel().addListSelectionListener(this);
    }
    revalidate();
    repaint();
  }

  /**
   * Update the previous/next buttons depending on the search field content.
   * Enable them if not empty.
   */
  private final void updatePrevNext(){
    // Empty search text disables both buttons, because findOccurrence has nothing to look for.
    final boolean isEmpty = searchField_.getText().isEmpty();
    searchPrev_.setEnabled(!isEmpty);
    searchNext_.setEnabled(!isEmpty);
  }

  /**
   * Adjust time stamp to whole days.
   * @param startAtZero  If true return the time stamp corresponding to 00:00:00.000; otherwise return the time stamp at 23:59:59.999;
   * @return The adjusted time stamp.
   */
  private final static long adjustDate(final long date, final boolean startAtZero){
    // Uses a Calendar in the default time zone and keeps the date part; for example, 15:42 on a
    // day becomes 00:00:00.000 of that day when startAtZero is true, and 23:59:59.999 of that day
    // when it is false.
    final Calendar c = Calendar.getInstance();
    c.setTimeInMillis(date);
    c.set(Calendar.HOUR_OF_DAY, startAtZero ? 0 : 23);
    c.set(Calendar.MINUTE, startAtZero ? 0 : 59);
    c.set(Calendar.SECOND, startAtZero ? 0 : 59);
    c.set(Calendar.MILLISECOND, startAtZero ? 0 : 999);

    return c.getTimeInMillis();
  }

  /**
   * Called when something has been done. Check what has been pressed and react.
   */
  public void actionPerformed(final ActionEvent e){
    //  Start date selection combo box has been modified.
    if (e.getSource() == fromDate_){
      // Both ends are marked as forced so that refreshUI keeps them instead of resetting to today.
      // If the new start falls after the current end, the end moves to 23:59:59.999 of the start's
      // day, so the range never becomes inverted.
      forceStartDate_ = true;
      startTime_ = adjustDate(fromDate_.getCurrentDate(), true);
      if (startTime_ > endTime_){
        forceEndDate_ = true;
        endTime_ = adjustDate(startTime_, false);
      }
      refreshUI();
    } else
      // End date selection combo box has been modified.
      if (e.getSource() == toDate_){
        // Mirrors the start case: an end before the current start pulls the start back to
        // 00:00:00.000 of the end's day.
        forceEndDate_ = true;
        endTime_ = adjustDate(toDate_.getCurrentDate(), false);
        if (endTime_ < startTime_){
          forceStartDate_ = true;
          startTime_ = adjustDate(endTime_, true);
        }
        refreshUI();
      } else
        // Server selection combo box has been modified.
        if (e.getSource() == serverCombo_){
          // Picking the connection that is already shown does not trigger a refresh.
          final HostConnection hc = (HostConnection) serverCombo_.getSelectedItem();
          if ((hc != null) && (hc != currentHostConnection_)){
            currentHostConnection_ = hc;
            refreshUI();
          }
        } else
          // Search field: close it.
          if (e.getSource() == searchClose_){
            // Closing only hides the bar; the tab and the table keep the current search string and
            // position.
            searchHere_ = false;
            searchBar.setVisible(searchHere_);
          } else
            // Search: next.
            if (e.getSource() == searchNext_){
              // The position is advanced first so that indexOf starts one character after the
              // current match; otherwise it would find the same match again. For example, a match
              // at index 10 makes the next search start at 11.
              ++searchPosition;
              findOccurrence(true);
            } else
              // Search: previous.
              if (e.getSource() == searchPrev_){
                // The position is moved back first so that lastIndexOf starts one character before
                // the current match; at 0 or below, findOccurrence restarts from the end of the
                // line.
                --searchPosition;
                findOccurrence(false);
              } else
                // Search: highlight all occurrences.
                if (e.getSource() == searchAll_){
                  // Changing "highlight all" only switches the renderer flags and repaints; no new
                  // search is run.
                  table.setSearchFlags(searchCase_.isSelected(), searchAll_.isSelected());
                  table.repaint();
                } else
                  // Search: match case.
                  if (e.getSource() == searchCase_){
                    // Toggling case sensitivity searches again forward from the current position.
                    findOccurrence(true);
                  }
  }

  /**
   * Implementation of the DocumentListener interface, called when text is inserted in the find field.
   */
  public void insertUpdate(final DocumentEvent e){
    // The search continues from searchPosition on the current line, so a match that still fits the
    // longer text stays where it is; typing "er" after "e" matched at 7 still finds index 7 if
    // "er" starts there.
    findOccurrence(true);
  }

  /**
   * Implementation of the DocumentListener interface, called when text is deleted in the find field.
   */
  public void removeUpdate(final DocumentEvent e){
    // After a deletion the shorter text is searched from the same position, so the highlight stays
    // put whenever possible.
    findOccurrence(true);
  }

  /**
   * Implementation of the DocumentListener interface, empty because we don't care.
   */
  public void changedUpdate(final DocumentEvent e){
  }

  /**
   * Implementation of the ListSelectionListener, reset search position when row changes.
   */
  public void valueChanged(final ListSelectionEvent e){
    // Selecting a row makes it the starting line for the next search, from column 0.
    // searchCurrentLine holds a view row index, the same kind of index that getSelectedRow
    // returns.
    final int currentLine = table.getSelectedRow();
    if ((currentLine != -1) && (searchCurrentLine != currentLine)){
      searchCurrentLine = currentLine;
      searchPosition = 0;
    }
  }

  /**
   * Trigger a find occurrence in the table.
   * @param forward  If true search forward, otherwise search backward (from end to start).
   */
  private final void findOccurrence(final boolean forward){
    String s = searchField_.getText();
    // A search needs non-empty text and a loaded model with rows; otherwise the else branch clears
    // the highlight and disables both buttons.
    if (!s.isEmpty() && (tableModel != null) && (tableModel.getRowCount() > 0)){
      final boolean matchCase = searchCase_.isSelected();
      if (!matchCase){
        // Case-insensitive matching uppercases both the search text and each row. The uppercased
        // text is also handed to the table, whose renderer uppercases it again without effect when
        // matchCase is off.
        s = s.toUpperCase();
      }

      // Go forward or backward to check each row for the occurrence
      final int nRows = tableModel.getRowCount();
      // The loop starts at the current view row; each row's text is read through
      // convertRowIndexToModel, so the search follows the sorted order on screen.
      int currentLine = searchCurrentLine;
      boolean wrapped = false;
      while (true){
        String fullRow = tableModel.getRow(table.convertRowIndexToModel(currentLine));
        if (!matchCase){
          fullRow = fullRow.toUpperCase();
        }
        if (forward){
          // Same row ? Restart one char further
          if (currentLine != searchCurrentLine){
            searchPosition = 0;
          }
          searchPosition = fullRow.indexOf(s, searchPosition);
        } else {
          // Same row ? Restart one char before
          if ((currentLine != searchCurrentLine) || (searchPosition <= 0)){
            searchPosition = fullRow.length() - 1;
          }
          searchPosition = fullRow.lastIndexOf(s, searchPosition);
        }

        // Check for wrapping...
        if (searchPosition == -1){
          if (forward){
            if (++currentLine >= nRows){
              if (wrapped){
                break;
              }
              currentLine = 0;
              wrapped = true;
            }
            if (wrapped && (currentLine > searchCurrentLine)){
              break;
            }
          } else {
            // Backward search is the mirror image: it wraps from row 0 to the last row once and
            // stops when it moves above the starting row.
            if (--currentLine < 0){
              if (wrapped){
                break;
              }
              currentLine = nRows - 1;
              wrapped = true;
            }
            if (wrapped && (currentLine < searchCurrentLine)){
              break;
            }
          }
        } else {
          break;
        }
      }

      // Update the GUI
      if (searchPosition == -1){
        // Not found !
        searchField_.setBackground(Color.red);
        // No match gives the field a red background and white text, removes the highlight from the
        // table, and disables both buttons until a later search succeeds.
        searchField_.setForeground(Color.white);
        table.clearSearchString();
        searchPrev_.setEnabled(false);
        searchNext_.setEnabled(false);
      } else {
        // Found it !
        searchCurrentLine = currentLine;
        // searchCurrentLine now points at the view row of the match. The table receives the same
        // view row and character index, so the renderer can draw this occurrence in the "current"
        // colour.
        searchField_.setBackground(Color.white);
        searchField_.setForeground(Color.black);
        table.setSearchString(s, searchCurrentLine, searchPosition);
        table.setSearchFlags(matchCase, searchAll_.isSelected());
        // The view scrolls so that the matched characters, not just their row, are visible.
        table.scrollRectToVisible(getOccurrenceRect(currentLine, searchPosition, s.length()));
        searchPrev_.setEnabled(true);
        searchNext_.setEnabled(true);
      }
    } else {
      table.clearSearchString();
      searchPrev_.setEnabled(false);
      searchNext_.setEnabled(false);
    }
    // The table is repainted in every case so that highlight changes appear at once.
    table.repaint();
  }

  /**
   * Get a rectangle corresponding to the occurrence position.
   * @param line     The line of the occurrence.
   * @param char_     The position in the line of the occurrence.
   * @param chars     The width of the searched string in chars.
   */
  private final Rectangle getOccurrenceRect(final int line, final int char_, final int chars){
    // The column is chosen from the fixed boundaries, and column_d is the offset inside that
    // column. For example, character 30 falls in 26 to 37, so it is column 2 with an offset of 4.
    final int iCols = char_ < c2Start ? 0 : char_ < c3Start ? 1 : char_ < c4Start ? 2 : 3;
    final Rectangle rect = table.getCellRect(line, iCols, true);
    final int column_d = char_ - (iCols == 0 ? c1Start : iCols == 1 ? c2Start : iCols == 2 ? c3Start : c4Start);

    // Adjust x and width
    if (tableModel != null){
      // x moves right by offset × character width, and the width shrinks to the length of the
      // match unless the rest of the cell is shorter. With a width of 8, an offset of 4 and 5
      // characters, x moves by 32 and the width becomes the smaller of (cell width − 32) and 40.
      final int dOffset = tableModel.getCharWidth() * column_d;
      rect.x += tableModel.getCharWidth() * column_d;
      rect.width -= dOffset;
      final int keepLength = tableModel.getCharWidth() * chars;
      if (keepLength < rect.width){
        rect.width = keepLength;
      }
    }
    return rect;
  }

  /**
   * Receives the log data, writes it into a temporary file and records the start of each line.
   */
  private static class DownLoader implements IGetLogsHelper {
    /**
     * Byte offset at which each received line starts; the array doubles from 4096 entries as
     * needed and stop trims it to lineCount_.
     */
    private int[] startLinesInByte_;
    private FileOutputStream out_;
    private File tempFile_;
    private int lineCount_;
    /**
     * Offset in the whole stream where the line currently being read begins.
     */
    private int posInByte_;
    private int maxLineLengthInChar_;
    private int currentLineLengthInChar_;
    /**
     * Total bytes received before the current chunk, used to turn a chunk index into a file
     * offset.
     */
    private int globalOffsetInByte_;
    /**
     * Number of UTF-8 continuation bytes still expected after the last lead byte.
     */
    private int skip_;
    private boolean error_;
    /**
     * Once set, every later chunk is ignored, both for counting and for writing.
     */
    private boolean tooBigFile_;

    public DownLoader(File tempFile){
      tempFile_ = tempFile;
      startLinesInByte_ = new int[4096];
      // Starting at MIN_VALUE lets the first completed line set the maximum; if no newline ever
      // arrives it stays at MIN_VALUE, and LogsTableModel raises it to a usable minimum.
      maxLineLengthInChar_ = Integer.MIN_VALUE;
    }

    public int getMaxLineLengthInChar(){
      return maxLineLengthInChar_;
    }

    public int[] getStartLinesInByte(){
      return startLinesInByte_;
    }

    public void start(String logFileName, long logFileSize){
      try {
        // The temporary file is opened for writing from its start; if opening fails, error_ stops
        // put from writing anything.
        out_ = new FileOutputStream(tempFile_);
      } catch (FileNotFoundException ex) {
        ex.printStackTrace();
        error_ = true;
      }
    }

    public void put(byte[] logPart, int offsetInBytes, int lengthInBytes){
      if (!error_ && !tooBigFile_){
        int writeTotal = lengthInBytes;
        for (int i = offsetInBytes; i < (offsetInBytes + lengthInBytes); i++){
          // skip_ drops by one for each byte. When it goes negative, this byte starts a new
          // character, and its high four bits give the number of continuation bytes that follow:
          // 14 gives 2, 12 or 13 gives 1, and anything else gives 0. A character is counted only
          // once skip_ reaches 0, so each multi-byte sequence counts once, at its last byte. For
          // example, C3 A9 sets skip_ to 1 on C3 (not counted), then A9 brings it to 0 and is
          // counted.
          --skip_;
          int b = ((int) logPart[i] & 0xFF);
          // Skip the continuation bytes of UTF-8 sequences
          if (skip_ < 0){
            final int c = b >> 4;
            skip_ = c == 14 ? 2 : c == 13 ? 1 : c == 12 ? 1 : 0;
          }
          if (skip_ <= 0){
            // At a newline, the start of the line that just ended is recorded and the next line
            // begins at the following byte. For "ab\ncd\n" arriving at offset 0, the entries are 0
            // and 3, and posInByte_ ends at 6.
            if (b == '\n'){
              maxLineLengthInChar_ = Math.max(maxLineLengthInChar_, currentLineLengthInChar_);
              currentLineLengthInChar_ = 0;
              // Save info
              if (lineCount_ >= startLinesInByte_.length){
                // When the array is full it doubles in size, so the number of lines is not
                // limited.
                startLinesInByte_ = Arrays.copyOf(startLinesInByte_, startLinesInByte_.length * 2);
              }
              startLinesInByte_[lineCount_++] = posInByte_;
              // Save position of next line
              posInByte_ = globalOffsetInByte_ + i + 1;
              // Once the next line would begin beyond 1073741824 bytes (2^30), only the bytes up
              // to this newline are written and the rest of the stream is dropped. This keeps
              // every recorded offset, and the mapped file size, well inside int range.
              if (posInByte_ > 1073741824){
                tooBigFile_ = true;
                writeTotal = i + 1 - offsetInBytes;
                break;
              }
            } else {
              ++currentLineLengthInChar_;
            }
          }
        }
        // The running offset advances by the whole chunk even after truncation; nothing reads it
        // once tooBigFile_ is set.
        globalOffsetInByte_ += lengthInBytes;

        // Write data into our temp file
        try {
          // The chunk is written as received, cut short only when the size limit was hit inside
          // it.
          out_.write(logPart, offsetInBytes, writeTotal);
        } catch (IOException ex) {
          ex.printStackTrace();
          error_ = true;
        }
      }
    }

    public void stop(){
      // Finishing and closing
      try {
        out_.close();
      } catch (IOException ex) {
        ex.printStackTrace();
        error_ = true;
      }
      // Compress big arrays, if needed
      if (lineCount_ != startLinesInByte_.length){
        startLinesInByte_ = Arrays.copyOf(startLinesInByte_, lineCount_);
      }
    }
  }

  //
  //  Private action starting the find dialog.
  //
  private class SearchAction extends AbstractAction {
    public SearchAction(){
      // This name is the key under which refreshUI stores the action in the table's action map.
      super("SearchAction");
    }

    public void actionPerformed(final ActionEvent e){
      // Shows the search bar if it is hidden, then moves focus to the search field.
      if (!searchHere_){
        searchHere_ = true;
        searchBar.setVisible(searchHere_);
      }
      searchField_.requestFocus();
    }
  }

  //
  // Timer to allow continuous button pressed.
  //
  private class ButtonPressedTimer implements ActionListener, ChangeListener {
    private JButton button_;
    private Timer timer_;

    public ButtonPressedTimer(JButton b){
      button_ = b;
      button_.addChangeListener(this);
      // After a 300 ms hold, the timer fires every 60 ms until the button is released.
      timer_ = new Timer(60, this);
      timer_.setInitialDelay(300);
    }

    /**
     * Each tick builds a fresh ACTION_PERFORMED event with the button's action command and hands
     * it to every listener registered on the button, from last to first. Since the tab is one of
     * those listeners, this repeats the previous or next search.
     */
    public void actionPerformed(final ActionEvent e){
      final ActionListener[] lst = button_.getActionListeners();
      if ((lst != null) && (lst.length > 0)){
        final ActionEvent msg = new ActionEvent(button_,
                                                ActionEvent.ACTION_PERFORMED,
                                                button_.getModel().getActionCommand(),
                                                EventQueue.getMostRecentEventTime(),
                                                e.getModifiers());
        for (int i = lst.length - 1; i >= 0; i--){
          lst[i].actionPerformed(msg);
        }
      }
    }

    public void stateChanged(ChangeEvent e){
      // Checking isRunning keeps other model changes, such as rollover, from restarting or
      // stopping the timer twice.
      if (button_.getModel().isPressed() && !timer_.isRunning()){
        timer_.start();
      } else if (!button_.getModel().isPressed() && timer_.isRunning()){
        timer_.stop();
      }
    }
  }
  //
  // Log table model.
  //
  private static class LogsTableModel extends AbstractTableModel {
    /**
     * Holds up to 10000 decoded rows, with eviction done by LogsLinkedHashMap.
     */
    private LinkedHashMap<Integer, String> tableCache_ = new LogsLinkedHashMap(10000);
    /**
     * Reusable byte buffer for one row; it grows to the row's size plus 2.
     */
    private byte[] oneLine_;
    private StringBuilder sb_;
    private FileChannel fileChannel_;
    private MappedByteBuffer byteBuffer_;
    private int[] startLineIndices_;
    private int maxLineLengthInChar_;
    private Font normalFont_;
    private Font boldFont_;
    /**
     * End of the mapped data, which also marks the end of the last row.
     */
    private int byteBufferLimit_;
    private int charWidth_;

    /**
     * Constructor.
     */
    public LogsTableModel(File logFile, int[] startLinesInByte, int maxLineLengthInChar){
      sb_ = new StringBuilder();
      startLineIndices_ = startLinesInByte;
      // The width in characters is at least c4Start + 1, so the message column stays valid even
      // when no line arrived or all lines are short.
      maxLineLengthInChar_ = Math.max(maxLineLengthInChar, c4Start + 1);
      final long fileSize = logFile.length();
      try {
        fileChannel_ = new RandomAccessFile(logFile, "r").getChannel();
        // The whole file is mapped read-only; only the channel is kept, and close releases it.
        byteBuffer_ = fileChannel_.map(FileChannel.MapMode.READ_ONLY, 0L, fileSize);
        byteBufferLimit_ = byteBuffer_.limit();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
      oneLine_ = new byte[128];

      // The font size comes from a default JTextArea, and a monospaced family is used so the fixed
      // character boundaries line up with pixel widths.
      int fontSize = new JTextArea().getFont().getSize();
      normalFont_ = new Font(Font.MONOSPACED, Font.PLAIN, fontSize);
      boldFont_ = new Font(Font.MONOSPACED, Font.BOLD, fontSize);
    }

    /**
     * Give back the width in pixels of the widest char (could be proportional character font).
     */
    public int getCharWidth(){
      return charWidth_;
    }

    /**
     * Set the right width of the columns.
     */
    public void fixColumnWidth(final JTable table){
      FontMetrics fm = table.getFontMetrics(boldFont_);
      // The width of 'W' in the bold font is used as the width of every character. Each fixed
      // column gets 4 pixels of padding plus its character count times that width; with a width of
      // 8 this gives 188, 28 and 100. The first three columns are locked at that width, while the
      // message column only gets a minimum so it can grow.
      charWidth_ = fm.charWidth('W');
      final int[] widthArray = new int[4];
      widthArray[0] = 4 + ((c1End - c1Start) * charWidth_);
      widthArray[1] = 4 + ((c2End - c2Start) * charWidth_);
      widthArray[2] = 4 + ((c3End - c3Start) * charWidth_);
      widthArray[3] = 4 + ((maxLineLengthInChar_ - c4Start) * charWidth_);

      // Apply with
      final TableColumnModel columnModel = table.getColumnModel();
      for (int i = 0; i < 3; i++){
        columnModel.getColumn(i).setMinWidth(widthArray[i]);
        columnModel.getColumn(i).setMaxWidth(widthArray[i]);
        columnModel.getColumn(i).setResizable(false);
      }
      columnModel.getColumn(3).setMinWidth(widthArray[3]);
    }

    /**
     * Get the cell rendering font.
     */
    public Font getNormalFont(){
      return normalFont_;
    }

    /**
     * Close the table and free all resources.
     */
    public void close(){
      // Dropping the buffer reference and requesting garbage collection lets the mapping be
      // released, since a MappedByteBuffer has no explicit unmap; the channel is closed
      // afterwards. The empty offsets array makes the row count 0.
      byteBuffer_ = null;
      Runtime.getRuntime().gc();
      if (fileChannel_ != null){
        try {
          fileChannel_.close();
        } catch (IOException e1) {
          e1.printStackTrace();
        }
        fileChannel_ = null;
      }
      tableCache_.clear();
      oneLine_ = null;
      startLineIndices_ = new int[0];
    }

    /**
     * One row full text.
     */
    public String getRow(int rowIndex){
      if (startLineIndices_ == null){
        return null;
      } else {
        // Look into the cache
        String s = tableCache_.get(rowIndex);
        // A cached row is returned without touching the mapped file.
        if (s != null){
          return s;
        }
        // Get start and end
        final int start = startLineIndices_[rowIndex];
        // A row ends where the next row starts, and the last row ends at the end of the mapped
        // data; with offsets {0, 3} and a 6-byte file, row 0 covers bytes 0 to 2 and row 1 covers
        // bytes 3 to 5.
        final int end = rowIndex >= (startLineIndices_.length - 1) ? byteBufferLimit_ : startLineIndices_[rowIndex + 1];
        final int nBytes = end - start;
        // The buffer is reallocated only when a row does not fit, with 2 bytes to spare.
        if (nBytes > oneLine_.length){
          oneLine_ = new byte[nBytes + 2];
        }
        byteBuffer_.position(start);
        byteBuffer_.get(oneLine_, 0, nBytes);
        // Convert from UTF-8 to char
        sb_.setLength(0);
        // Bytes are decoded as UTF-8 by hand for sequences of 1 to 3 bytes; other lead bytes
        // become a space. For example, C3 A9 gives ((0x03) << 6) | 0x29 = 0xE9.
        int position = 0;
        while (true){
          char ch;
          int c = (int) oneLine_[position++] & 0xff;
          int char2, char3;
          switch (c >> 4){
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
              ch = (char) c;
              break;
            case 12:
            case 13:
              ch = (char) (((c & 0x1F) << 6) | ((char2 = (int) oneLine_[position++] & 0xff) & 0x3F));
              break;
            case 14:
              ch = (char) (((c & 0x0F) << 12) | (((char2 = (int) oneLine_[position++] & 0xff) & 0x3F) << 6) | (((char3 = (int) oneLine_[position++] & 0xff) & 0x3F) << 0));
              break;
            default:
              ch = ' ';
              break;
          }
          // Decoding stops at the newline, which is not added to the row text, or when the byte
          // count is reached.
          if ((ch == '\n') || (position >= nBytes)){
            s = sb_.toString();
            break;
          } else {
            sb_.append(ch);
          }
        }
        // Each decoded row is stored in the cache, so rendering, searching and sorting that touch
        // the same row again skip decoding.
        tableCache_.put(rowIndex, s);
        return s;
      }
    }

    /**
     * Enable/disable cell edition.
     * Always disabled.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex){
      return false;
    }

    /**
     * Get a value/part of the row to display.
     */
    public Object getValueAt(int rowIndex, int columnIndex){
      // Columns are fixed character ranges of the row: 0 to 22 for the date, 23 to 25 for
      // severity, 26 to 37 for type, and 38 to the end for the message.
      final String s = getRow(rowIndex);
      return s == null ? null : (columnIndex == 0 ? s.substring(c1Start, c1End) : columnIndex == 1 ? s.substring(c2Start, c2End) : columnIndex == 2 ? s.substring(c3Start, c3End) : s
      .substring(c4Start));
    }

    /**
     * Get the number of rows to display.
     */
    public int getRowCount(){
      // The number of rows is the length of the offsets array, which DownLoader.stop trims to the
      // number of lines.
      return startLineIndices_ == null ? 0 : startLineIndices_.length;
    }

    /**
     * Give back column names.
     */
    public String getColumnName(int columnIndex){
      // The header text is empty, so header cells show only the sort icon; each column's meaning
      // is given by its tooltip.
      return "";
    }

    /**
     * Give back the number of columns.
     */
    public int getColumnCount(){
      return 4;
    }
  }

  //
  //  Mapping rowIndex to message line. Save some time...
  //
  private static class LogsLinkedHashMap extends LinkedHashMap<Integer, String> {
    private int capacity_;

    private LogsLinkedHashMap(int capacity){
      // The capacity is passed only as the initial size; the map keeps insertion order, so
      // eviction removes the row decoded earliest.
      super(capacity);
      this.capacity_ = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Integer, String> eldest){
      // Called after each put: once the size reaches the capacity the eldest entry goes, so with
      // 10000 the map holds 9999 rows after any insertion.
      return size() >= capacity_;
    }
  }

  //
  // Sorter working directly on the row indices of the log table model.
  //
  private static class LogsRowSorter extends RowSorter<TableModel> implements TableCellRenderer {
    private LogsTableModel tm;
    private LogsJTable table;
    private List<SortKey> sortKeys = new ArrayList<SortKey>();
    private List<SortKey> emptyList = new ArrayList<SortKey>();
    /**
     * While these arrays are null, view and model indices are the same.
     */
    private int[] viewToModel;
    private int[] modelToView;
    /**
     * Modifier state of the last header click, read by toggleSortOrder and toggle.
     */
    private boolean isControlDown;
    private boolean isShiftDown;

    //
    // Constructor
    //
    private LogsRowSorter(LogsTableModel tm, LogsJTable table){
      this.tm = tm;
      this.table = table;
      // Insert a listener recording the modifier keys before the existing header listeners
      final JTableHeader tableHeader = table.getTableHeader();
      // All header listeners are removed and added back after the recording listener, so the
      // modifier flags are stored before the header's own click handling runs.
      final MouseListener[] mouseListeners = tableHeader.getMouseListeners();
      for (MouseListener ml : mouseListeners){
        tableHeader.removeMouseListener(ml);
      }
      table.getTableHeader().addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e){
          isControlDown = e.isControlDown();
          isShiftDown = e.isShiftDown();
        }
      });
      for (MouseListener ml : mouseListeners){
        tableHeader.addMouseListener(ml);
      }
      // Use this sorter as header renderer to show the sort icons
      final TableColumnModel columnModel = tableHeader.getColumnModel();
      // This sorter becomes the header renderer for every column, so it can draw its own sort
      // icons.
      for (int i = 0; i < columnModel.getColumnCount(); i++){
        columnModel.getColumn(i).setHeaderRenderer(this);
      }
    }

    //
    // From RowSorter
    //
    @Override
    public TableModel getModel(){
      return tm;
    }

    @Override
    public void toggleSortOrder(int column){
      // First remove all keys which are not or column
      for (Iterator<SortKey> it = sortKeys.iterator(); it.hasNext(); ){
        SortKey sk = it.next();
        if ((sk.getColumn() != column) && !isControlDown){
          it.remove();
        }
      }

      // Remove current sort for column and remember it
      SortKey sortKey = null;
      // The clicked column's key is taken out and added again at the end of the list, so the
      // column clicked last becomes the lowest-priority key.
      for (Iterator<SortKey> it = sortKeys.iterator(); it.hasNext(); ){
        SortKey sk = it.next();
        if (sk.getColumn() == column){
          sortKey = sk;
          it.remove();
        }
      }

      // Set new sort key or modify current one.
      if (sortKey == null){
        // A new key sorts ascending, or descending when Shift is held.
        sortKeys.add(new SortKey(column, isShiftDown ? SortOrder.DESCENDING : SortOrder.ASCENDING));
      } else {
        sortKeys.add(toggle(sortKey));
      }

      // Remove unused keys
      for (Iterator<SortKey> it = sortKeys.iterator(); it.hasNext(); ){
        SortKey sk = it.next();
        // A key toggled to UNSORTED is removed, which may leave no keys at all.
        if (sk.getSortOrder() == SortOrder.UNSORTED){
          it.remove();
        }
      }

      // Easy to do.
      if (sortKeys.isEmpty()){
        // With no keys the mapping is the identity, so the original line order returns.
        viewToModel = new int[tm.startLineIndices_.length];
        for (int i = 0; i < viewToModel.length; i++){
          viewToModel[i] = i;
        }
        modelToView = viewToModel.clone();
      } else {
        // Hard part, sort the rows
        setBusyCursor(true);
        // A wait cursor is shown on the glass pane during the sort, and the finally block always
        // restores the default cursor.
        try {
          // Boxed indices allow a Comparator; Arrays.sort on objects is stable, so rows that
          // compare equal keep their file order.
          Integer[] iModelIndices = new Integer[tm.startLineIndices_.length];
          for (int i = 0; i < iModelIndices.length; i++){
            iModelIndices[i] = i;
          }
          Arrays.sort(iModelIndices, new Comparator<Integer>() {
            public int compare(Integer iV1, Integer iV2){
              final String s1 = tm.getRow(iV1);
              final String s2 = tm.getRow(iV2);

              // Keys are checked in list order and the first non-zero comparison decides; a
              // descending key reverses its sign. With keys [severity ascending, date descending],
              // two rows with the same severity are ordered by date, newest text value first.
              for (SortKey sortKey : sortKeys){
                int sign = 0;
                int iCol = sortKey.getColumn();
                if (iCol == 0){
                  sign = s1.substring(c1Start, c1End).compareTo(s2.substring(c1Start, c1End));
                } else if (iCol == 1){
                  sign = s1.substring(c2Start, c2End).compareTo(s2.substring(c2Start, c2End));
                } else
                  if (iCol == 2){
                    sign = s1.substring(c3Start, c3End).compareTo(s2.substring(c3Start, c3End));
                  } else {
                    sign = s1.substring(c4Start).compareTo(s2.substring(c4Start));
                  }
                if (sign != 0){
                  return sortKey.getSortOrder() == SortOrder.DESCENDING ? -sign : sign;
                }
              }
              return 0;
            }
          });

          // Take info and clean temporary table.
          viewToModel = new int[tm.startLineIndices_.length];
          // Position i of the sorted list is view row i, and its value is the model row shown
          // there.
          for (int i = 0; i < viewToModel.length; i++){
            viewToModel[i] = iModelIndices[i];
          }
          Arrays.fill(iModelIndices, null);
          iModelIndices = null;
          modelToView = viewToModel.clone();
          // This fills the inverse mapping; for example, viewToModel {2, 0, 1} gives modelToView
          // {1, 2, 0}.
          for (int i = 0; i < viewToModel.length; i++){
            modelToView[viewToModel[i]] = i;
          }
        } finally {
          setBusyCursor(false);
        }
      }
      // At end scroll to first line + clear selection as table is sorted
      table.getSelectionModel().clearSelection();
      // The selection is cleared because view rows now point at different lines, and the view
      // returns to the top.
      table.scrollRectToVisible(table.getCellRect(0, 0, true));
      table.repaint();
    }

    // Compute the next sort order of a sort key
    private SortKey toggle(SortKey sk){
      // Without Shift the cycle is ascending, then descending, then unsorted; with Shift it is
      // ascending to unsorted, descending to ascending, and unsorted to descending.
      int column = sk.getColumn();
      SortOrder sortOrder = sk.getSortOrder();
      switch (sortOrder){
        case ASCENDING:
          sortOrder = isShiftDown ? SortOrder.UNSORTED : SortOrder.DESCENDING;
          break;
        case DESCENDING:
          sortOrder = isShiftDown ? SortOrder.ASCENDING : SortOrder.UNSORTED;
          break;
        case UNSORTED:
          sortOrder = isShiftDown ? SortOrder.DESCENDING : SortOrder.ASCENDING;
          break;
      }
      return new SortKey(column, sortOrder);
    }

    @Override
    public void setSortKeys(List<? extends SortKey> sortKeys){
      // Keys set from outside are ignored; only header clicks change the sorting.
      ; // Not used (?)
    }

    @Override
    public List<? extends SortKey> getSortKeys(){
      // Callers that ask the sorter for its keys always get an empty list; the real keys stay in
      // sortKeys and are used by the comparator and the header renderer.
      return emptyList;
    }

    @Override
    public int getViewRowCount(){
      // No rows are filtered out, so the view always has as many rows as the model.
      return getModelRowCount();
    }

    @Override
    public int getModelRowCount(){
      return tm.getRowCount();
    }

    @Override
    public int convertRowIndexToModel(int index){
      // Without a sort, a view index is also the model index.
      return viewToModel == null ? index : viewToModel[index];
    }

    @Override
    public int convertRowIndexToView(int index){
      return modelToView == null ? index : modelToView[index];
    }

    @Override
    public void modelStructureChanged(){
      // refreshUI creates a new model and a new sorter together, so model change notifications
      // have nothing to update here.
      ; // Not used (?)
    }

    @Override
    public void allRowsChanged(){
      ; // Not used (?)
    }

    @Override
    public void rowsInserted(int firstRow, int endRow){
      ; // Not used (?)
    }

    @Override
    public void rowsDeleted(int firstRow, int endRow){
      ; // Not used (?)
    }

    @Override
    public void rowsUpdated(int firstRow, int endRow){
      ; // Not used (?)
    }

    @Override
    public void rowsUpdated(int firstRow, int endRow, int column){
      ; // Not used (?)
    }

    /**
     * Header renderer showing the sort order icon of the column.
     */
    @Override
    public Component getTableCellRendererComponent(JTable jTable, Object obj, boolean selected, boolean hasFocus, int row, int column){
      // The column's order is taken from sortKeys, the default header renderer draws the cell, and
      // an icon is then set in every case: the look and feel's ascending or descending icon, or
      // blankIcon when the column is unsorted.
      SortOrder so = SortOrder.UNSORTED;
      for (SortKey sortKey : sortKeys){
        if (sortKey.getColumn() == column){
          so = sortKey.getSortOrder();
          break;
        }
      }
      Component defRend = jTable.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(jTable, obj, selected, hasFocus, row, column);
      if (defRend instanceof JLabel){
        JLabel comp = (JLabel) defRend;
        Icon icon = so == SortOrder.ASCENDING ? UIManager.getIcon("Table.ascendingSortIcon") : so == SortOrder.DESCENDING ? UIManager.getIcon("Table.descendingSortIcon") : blankIcon;
        comp.setHorizontalAlignment(SwingConstants.LEFT);
        comp.setIcon(icon);
      }
      return defRend;
    }

    private final void setBusyCursor(final boolean isBusy){
      // The wait cursor is shown by making the top-level window's glass pane visible with that
      // cursor, and hidden again when done.
      final RootPaneContainer window = (RootPaneContainer) table.getTopLevelAncestor();
      final Component glassPane = window.getGlassPane();
      glassPane.setCursor(Cursor.getPredefinedCursor(isBusy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
      glassPane.setVisible(isBusy);
    }
  }

  //
  //  The log table.
  //
  private static class LogsJTable extends JTable {

    /**
     * Replace default renderer.
     * Set the cell text using HTML format (for fonts).
     * Use background color to represent found text.
     */
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column){
      // row is a view index: the text is read through the model index, while selection and the
      // current-match check use the view row.
      final int row_d = convertRowIndexToModel(row);
      final LogsTableModel tm = (LogsTableModel) this.getModel();
      final String fullText = tm.getRow(row_d);
      // Extract only the needed part from the row.
      final String text = column == 0 ? fullText.substring(c1Start, c1End) : column == 1 ? fullText.substring(c2Start, c2End) : column == 2 ? fullText.substring(c3Start, c3End) : fullText
      .substring(c4Start);

      // Initialize the cell parameters
      boolean isSelected = false;
      boolean hasFocus = false;
      // When printing, cells are drawn as neither selected nor focused.
      if (!isPaintingForPrint()){
        isSelected = isCellSelected(row, column);
        // Does the line contain the focus ?
        final boolean rowIsLead = (selectionModel.getLeadSelectionIndex() == row);
        final boolean colIsLead = (columnModel.getSelectionModel().getLeadSelectionIndex() == column);
        hasFocus = (rowIsLead && colIsLead) && isFocusOwner();
      }

      final StringBuilder sb = new StringBuilder();
      sb.append("<html><body>");
      // Draw the text for the part of the cell
      if (isSelected){
        // Selected cells show plain escaped text, without severity colours or search marks.
        sb.append(escape(text));
      } else if ((searchText != null) && !searchText.isEmpty()){
        // Check if string found, if yes, split is several cells with different background color
        if (fullText.length() > lineMarkers_.length){
          // lineMarkers_ holds one value per character of the whole row: 0 for no match, 1 for
          // another match, 2 for the current match. It grows when a row is longer than the array.
          lineMarkers_ = new byte[fullText.length()];
        }
        Arrays.fill(lineMarkers_, (byte) 0);
        // Find all occurrences in the full text, Not optimum but not optimum neither to search forward & backward...
        final String searchCase = matchCase ? fullText : fullText.toUpperCase();
        final String compareCase = matchCase ? searchText : searchText.toUpperCase();
        int fromIndex = 0;
        int positionFound;
        // Matches do not overlap, because the search resumes after the end of each match;
        // searching "aa" in "aaa" marks characters 0 and 1 only.
        while ((positionFound = searchCase.indexOf(compareCase, fromIndex)) != -1){
          // Only the match starting at searchPosition on the current view row gets 2; the other
          // matches get 1 when "highlight all" is on, and 0 otherwise.
          final byte bMarker = positionFound == searchPosition && row == searchCurrentLine ? 2 : searchAll ? (byte) 1 : 0;
          for (int iMarker = positionFound; iMarker < positionFound + compareCase.length(); iMarker++){
            lineMarkers_[iMarker] = bMarker;
          }
          fromIndex = positionFound + compareCase.length();
        }
        // From flags build markers for each positions.
        final byte[] bMarkers = column == 0 ? Arrays.copyOfRange(lineMarkers_, 0, c1End) : column == 1 ? Arrays.copyOfRange(lineMarkers_, c2Start, c2End) : column == 2 ? Arrays.copyOfRange(lineMarkers_, c3Start, c3End) : Arrays.copyOfRange(lineMarkers_, c4Start, fullText.length());
        // Now parse the cell.
        byte bCurrent = -1;
        // The markers are cut to this cell's character range, then runs of characters with the
        // same marker are joined into one styled piece. bCurrent starts at -1, so the first flush
        // is empty and appendText skips it. For example, markers 0, 0, 2, 2, 0 over "abcde" give
        // "ab" plain, "cd" as the current match and "e" plain.
        final StringBuilder sbPart = new StringBuilder();
        for (int iPart = 0; iPart < bMarkers.length; iPart++){
          final byte bMarker = bMarkers[iPart];
          if (bMarker != bCurrent){
            appendText(fullText, sbPart.toString(), sb, bCurrent);
            sbPart.setLength(0);
            bCurrent = bMarker;
          }
          // text and the marker slice both start at the cell's first character, so iPart indexes
          // both of them.
          sbPart.append(text.charAt(iPart));
        }
        // Bring back last result.
        appendText(fullText, sbPart.toString(), sb, bCurrent);
      } else {
        // Or just append with foreground color and space
        appendNotFoundText(fullText, text, sb);
      }
      // The cell text is wrapped in html tags, so the default label renderer shows the fonts and
      // colours.
      sb.append("</body></html>");
      // Render the cell
      return renderer.getTableCellRendererComponent(this, sb.toString(), isSelected, hasFocus, row, column);
    }

    /**
     * Append a part of the text with the style given by its marker.
     */
    private final static void appendText(String fullText, String loopText, StringBuilder builder, byte bMarker){
      // Empty runs add nothing. Marker 1 gets a dark green background with black text, and marker
      // 2 a brighter green with white text.
      if (!loopText.isEmpty()){
        if (bMarker == 0){
          appendNotFoundText(fullText, loopText, builder);
        } else if (bMarker == 1){
          builder.append("<span style=\"background-color: #008000\"><font color=black>").append(escape(loopText)).append("</font></span>");
        } else if (bMarker == 2){
          builder.append("<span style=\"background-color: #32CD32\"><font color=white>").append(escape(loopText)).append("</font></span>");
        }
      }
    }

    /**
     * Append a part of the text with the style given by the severity of the line.
     */
    private final static void appendNotFoundText(String fullText, String loopText, StringBuilder builder){
      // The severity letter is read at index 24, inside the severity column, and styles every
      // column of the row: E gives bold red, W gives bold blue, T gives a pale yellow background,
      // and any other letter gives plain text.
      switch (fullText.charAt(c1End + 1)){
        case 'E':
          builder.append("<b><font color=red>").append(escape(loopText)).append("</font></b>");
          break;
        case 'W':
          builder.append("<b><font color=blue>").append(escape(loopText)).append("</font></b>");
          break;
        case 'T':
          builder.append("<span style=\"background-color: #FAFAD2\">").append(escape(loopText)).append("</span>");
          break;
        default:
          builder.append(escape(loopText));
          break;
      }
    }

    /**
     * HTML escape.
     */
    private final static String escape(final String s){
      // & is replaced first so that the entities added afterwards are not escaped again. Spaces
      // become non-breaking spaces so that HTML keeps runs of spaces and the columns stay aligned,
      // and each tab becomes four of them.
      return s.replaceAll("&", "&amp;").replaceAll(" ", "&nbsp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
    }

    /**
     * Set the the string to look for
     */
    public void setSearchString(String s, int line, int position){
      // Stores the view row and character index that the renderer draws as the current match.
      searchText = s;
      searchCurrentLine = line;
      searchPosition = position;
    }

    /**
     * Clear last string searched
     */
    public void clearSearchString(){
      // Without search text the renderer skips all match highlighting; the flags stay as they
      // were.
      searchText = null;
    }

    /**
     * Handle search flags
     */
    public void setSearchFlags(boolean matchCase, boolean searchAll){
      this.searchAll = searchAll;
      this.matchCase = matchCase;
    }

    //
    // Private attributes
    //
    private String searchText;
    private boolean matchCase;
    private boolean searchAll;
    private int searchCurrentLine;
    private int searchPosition;
    /**
     * Starts at 256 characters and grows to the longest row rendered with a search active.
     */
    private byte[] lineMarkers_ = new byte[256];

    /**
     * Track the viewport width only while the table is not wider than it.
     */
    @Override
    public boolean getScrollableTracksViewportWidth(){
      // The table follows the viewport width only while it is not wider; once it is wider, the
      // scroll pane scrolls horizontally.
      return getWidth() <= getParent().getWidth();
    }

    /**
     * Place an overridden table header.
     */
    @Override
    protected JTableHeader createDefaultTableHeader(){
      // The custom header supplies column identifiers and per-column tooltips.
      return new LogsTableHeader(columnModel);
    }

    /**
     * Set the column identifiers and tooltips once the columns are created.
     */
    @Override
    public void createDefaultColumnsFromModel(){
      // Runs whenever a model is set. During JTable construction the header may not exist yet, and
      // instanceof is false for null, so the identifiers are set only once the custom header is in
      // place.
      super.createDefaultColumnsFromModel();
      final JTableHeader tableHeader = getTableHeader();
      if (tableHeader instanceof LogsTableHeader){
        ((LogsTableHeader) tableHeader).initIdentifiersAndTooltips();
      }
    }
  }
  //
  // Overriding the table header
  //
  private static class LogsTableHeader extends JTableHeader {
    /**
     * Indexed by model column index; these names also form the tooltip keys.
     */
    private final String[] identifiers = {"Date", "Severity", "Type", "Message"};
    private String[] tooltipTexts;

    public LogsTableHeader(final TableColumnModel columnModel){
      super(columnModel);
    }

    public void initIdentifiersAndTooltips(){
      for (int i = 0; i < columnModel.getColumnCount(); i++){
        final TableColumn column = columnModel.getColumn(i);
        // Using the model index keeps each identifier attached to the right data column even if
        // the view order differs.
        column.setIdentifier(identifiers[column.getModelIndex()]);
      }
      // Fill tooltips
      tooltipTexts = new String[identifiers.length];
      for (int i = 0; i < tooltipTexts.length; i++){
        // Each tooltip is looked up under "Logs.Table." + identifier + ".ShortHelp".
        tooltipTexts[i] = AdminMain.getNls("Logs.Table." + identifiers[i] + ".ShortHelp");
      }
    }

    @Override
    public String getToolTipText(MouseEvent e){
      // -1 means the pointer is not over any column, so no tooltip is shown.
      final int iColumn = columnModel.getColumnIndexAtX(e.getPoint().x);
      if (iColumn == -1){
        return null;
      } else {
        return tooltipTexts[columnModel.getColumn(iColumn).getModelIndex()];
      }
    }
  }

  // Private attributes.
  private DateComboBox fromDate_ = null;
  private DateComboBox toDate_ = null;
  private JComboBox<HostConnection> serverCombo_ = null;
  /**
   * Once the user picks a start or end date, refreshUI keeps it instead of resetting that end to
   * today.
   */
  private boolean forceStartDate_;
  private boolean forceEndDate_;
  private long startTime_;
  private long endTime_;
  private HostConnection currentHostConnection_;
  /**
   * Temporary log files still waiting to be deleted by clean.
   */
  private final List<File> tempFiles = new ArrayList<File>();
  private JScrollPane scrollPane_;
  // Indices for the 4 parts of the lines
  private final static int c1Start = 0;
  /**
   * Column boundaries in characters: date 0 to 23, severity 23 to 26, type 26 to 38, message from
   * 38. The model, renderer, sorter, search rectangle and severity lookup all rely on these
   * values.
   */
  private final static int c1End = 23;
  private final static int c2Start = 23;
  private final static int c2End = 26;
  private final static int c3Start = 26;
  private final static int c3End = 38;
  private final static int c4Start = 38;
  // Search ivars
  private JToolBar searchBar;
  private JButton searchClose_;
  private JLabel searchTitle_;
  private JTextField searchField_;
  private JButton searchPrev_;
  private JButton searchNext_;
  private JCheckBox searchAll_;
  private JCheckBox searchCase_;
  /**
   * Whether the search bar is shown; it is set by the search action and cleared by the close
   * button.
   */
  private boolean searchHere_;
  private SearchAction searchAction_ = new SearchAction();
  /**
   * Character index of the current match within its row, or -1 after a failed search;
   * searchCurrentLine is the view row that searches start from.
   */
  private int searchPosition = 0;
  private int searchCurrentLine;
  /**
   * These byte values equal the marker values the renderer writes as literals: -1 before the first
   * run, 0 plain, 1 other match, 2 current match.
   */
  private final static byte UND = -1;
  private final static byte NF = 0;
  private final static byte SV = 1;
  private final static byte PV = 2;
  // Table
  private LogsJTable table;
  private LogsTableModel tableModel;
  // Blank icon to fill table header
  private static final byte[] blankIconBytes = {71, 73, 70, 56, 57, 97, 8, 0, 8, 0, -128, 0, 0, -1, -1, -1, -1, -1, -1, 33, -7, 4, 1, 10, 0, 1, 0, 44, 0, 0, 0, 0, 8, 0, 8, 0, 0, 2, 7, -116, -113, -87,
  -53, -19, 93, 0, 0, 59,};
  /**
   * Icon used by the header renderer for columns that are not sorted.
   */
  private static final Icon blankIcon = new ImageIcon(blankIconBytes);
  // Constants
  private static final int MAXLOGSIZE = 1024 * 1024 * 1024;
}
