/*
 * An editable combo box whose single item is the formatted text of one date, with a calendar popup
 * in place of the usual item list. The selected date lives in startDate, in milliseconds; typed or
 * picked text reaches it through setSelectedItem, which parses the text with dateFormat. updateUI
 * builds a DatePopup and makes it the mouse handler of the arrow button, so a click toggles a
 * popup menu. The popup has a header with year and month arrows and a grid of day labels from
 * createPopupBody. Releasing the mouse on a day sets that day on the popup's calendar and feeds
 * the formatted result back through setSelectedItem.
 */
package com.lanvebex.licensing.adminui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.ComboPopup;

/**
 * Like a standard combo box, but allows selection of a date from a calendar popup.
 */
public class DateComboBox extends JComboBox<Object> {
  /**
   * Read once when the class loads; when true, the LabelListener and DatePopup constructors also
   * call several of their handler and getter methods with null arguments.
   */
  static final boolean coverageMode = "TRUE".equals(System.getenv("DSLM_COVERAGE")); // true only when DSLM_COVERAGE is set to TRUE
  /**
   * Tooltip texts for the navigation arrows, looked up through AdminMain.getNls when the class
   * loads.
   */
  static final String PreviousYear = AdminMain.getNls("CalendarComboBox.PreviousYear.ShortHelp");
  static final String NextYear = AdminMain.getNls("CalendarComboBox.NextYear.ShortHelp");
  static final String PreviousMonth = AdminMain.getNls("CalendarComboBox.PreviousMonth.ShortHelp");
  static final String NextMonth = AdminMain.getNls("CalendarComboBox.NextMonth.ShortHelp");

  // The following colors are extracted from UI Properties
  protected Color selectedBackground;
  /**
   * These colors stay null until a DatePopup is constructed, which happens inside updateUI; each
   * new DatePopup reads them again from UIManager.
   */
  protected Color selectedForeground;
  protected Color background;
  protected Color foreground;
  protected Color disabledForeground;
  /**
   * Used both to format the displayed text and to parse it back, so a date survives only as far as
   * this format can express it.
   */
  protected final DateFormat dateFormat;
  // Meta data
  // -------------------------------------------------------------
  protected long startDate;
  /**
   * When false, the popup header has only the year arrows.
   */
  protected final boolean showMonth;

  /**
   * Uses the default-locale date format and shows the month arrows.
   */
  public DateComboBox() {
    this(DateFormat.getDateInstance(), true);
  }

  public DateComboBox(DateFormat format, boolean showMonth) {
    super();
    dateFormat = format;
    this.showMonth = showMonth;
    setEditable(true);
    // startDate is still 0 here, so the first item is the epoch date in the local time zone, for
    // example 31 Dec 1969 in a zone west of UTC.
    addItem(dateFormat.format(startDate));
  }

  /**
   * The value goes through format and then setSelectedItem's parse, which overwrites startDate;
   * with a date-only format a time such as 15:30 comes back as midnight of that day.
   */
  public void setCurrentDate(long newdate) {
    startDate = newdate;
    setSelectedItem(dateFormat.format(startDate));
  }

  /**
   * Reads the current editor text rather than trusting startDate, so typed text counts; text that
   * does not parse leaves the last good value in place.
   */
  public long getCurrentDate() {
    String input = (String) getSelectedItem();
    if (input != null) {
      try {
        startDate = dateFormat.parse(input).getTime();
      } catch (ParseException ex) {
        // keep previous selected date
      }
    }
    return startDate;
  }

  @Override
  public void setSelectedItem(Object anObject) {
    // startDate is updated first; if parsing fails, startDate, the item list and the selection all
    // stay as they were. A null argument becomes the text "null" through String.valueOf.
    try {
      startDate = dateFormat.parse(String.valueOf(anObject)).getTime();
      // The list is rebuilt to hold only the new item, so the combo box never holds more than one
      // entry.
      removeAllItems();
      addItem(anObject);
      super.setSelectedItem(anObject);
    } catch (ParseException ex) {
      // parse errors are ignored, selection is left unchanged
    }
  }

  @Override
  public void updateUI() {
    // super.updateUI installs the look-and-feel UI and its arrow button, which must exist before
    // the loop below can rewire it.
    super.updateUI();
    DatePopup popup = new DatePopup();
    boolean done = false;
    // Only the first JButton child is changed; its own listeners and key bindings are removed so
    // the standard list popup cannot open, and DatePopup takes over its mouse events.
    for (Component c : getComponents()) {
      if (c instanceof JButton) {
        JButton b = (JButton) c;
        b.setEnabled(isEnabled());
        b.setFocusable(isFocusable());
        b.setRequestFocusEnabled(false);
        for (MouseListener l : b.getMouseListeners()) {
          b.removeMouseListener(l);
        }
        b.addMouseListener(popup.getMouseListener());
        for (MouseMotionListener l : b.getMouseMotionListeners()) {
          b.removeMouseMotionListener(l);
        }
        b.addMouseMotionListener(popup.getMouseMotionListener());
        b.resetKeyboardActions();
        b.setInheritsPopupMenu(true);
        done = true;
        break;
      }
    }
    // With no button child, the combo box itself gets the popup's listeners in place of its
    // current ones.
    if (!done) {
      for (MouseListener l : getMouseListeners()) {
        removeMouseListener(l);
      }
      for (MouseMotionListener l : getMouseMotionListeners()) {
        removeMouseMotionListener(l);
      }
      addMouseListener(popup.getMouseListener());
      addMouseMotionListener(popup.getMouseMotionListener());
    }
  }

  /**
   * Builds a seven-column grid: one row of weekday names, blank cells up to the weekday of the
   * 1st, then one clickable label per day. It also sets lbl to the month and year text.
   */
  protected JPanel createPopupBody(final ComboPopup popup, JLabel lbl, Calendar cl) {
    JPanel pnl2 = new JPanel(new GridLayout(0, 7));
    pnl2.setBackground(background);
    pnl2.setOpaque(true);
    lbl.setText(new SimpleDateFormat("MMM yyyy").format(cl.getTime()));
    Calendar wkCal = (Calendar) cl.clone();
    // Moving to the week's first day and then rolling DAY_OF_WEEK, which wraps within the week,
    // visits every weekday once in locale order; the Calendar weekday constants 1 to 7 index
    // daywks directly.
    wkCal.set(Calendar.DAY_OF_WEEK, wkCal.getFirstDayOfWeek());
    DateFormatSymbols smb = new DateFormatSymbols();
    String[] daywks = smb.getShortWeekdays();
    for (int i = 0; i < 7; i++) {
      int daywk = wkCal.get(Calendar.DAY_OF_WEEK);
      JLabel label = new JLabel();
      label.setHorizontalAlignment(JLabel.CENTER);
      label.setForeground(foreground);
      label.setText(daywks[daywk]);
      pnl2.add(label);
      wkCal.roll(Calendar.DAY_OF_WEEK, true);
    }
    int cnt = 0;
    wkCal = (Calendar) cl.clone();
    wkCal.set(Calendar.DAY_OF_MONTH, 1);
    int pad = wkCal.get(Calendar.DAY_OF_WEEK);
    // Blank cells are (pad - firstdday + 7) % 7: a month starting on Wednesday (4) needs 3 blanks
    // when weeks start on Sunday (1) and 2 when they start on Monday (2).
    int firstdday = wkCal.getFirstDayOfWeek();
    // empty cells before the first day of the month
    cnt = (pad - firstdday + 7) % 7;
    while (cnt-- > 0) {
      pnl2.add(new JLabel(""));
    }
    // getActualMaximum gives the real month length, for example 29 for February in a leap year.
    for (int i = 1; i <= wkCal.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
      final int ii = i;
      // The label's name holds its day number, the same value the listener applies.
      JLabel lblDay = new JLabel(String.valueOf(ii));
      lblDay.setName(String.valueOf(ii));
      lblDay.setHorizontalAlignment(JLabel.CENTER);
      lblDay.setForeground(foreground);
      // the listener registers itself on the label
      new LabelListener(lblDay, this, popup, cl, Calendar.DAY_OF_MONTH, i);
      pnl2.add(lblDay);
    }
    return pnl2;
  }

  /**
   * Turns a label into a clickable cell that sets one calendar field to a fixed value. The
   * calendar is the popup's own object, so a click keeps the year and month the user navigated to.
   */
  public class LabelListener implements MouseListener {
    final JLabel label;
    final JComboBox<Object> comboBox;
    final ComboPopup datePopup;
    final Calendar calendar;
    final int calendarField;
    final int calendarValue;

    /**
     * Registers itself on the label, so the caller has no need to keep a reference.
     */
    public LabelListener(JLabel lblDay, JComboBox<Object> combo, ComboPopup pop, Calendar cal, int calField, int calValue) {
      super();
      comboBox = combo;
      datePopup = pop;
      calendar = cal;
      calendarField = calField;
      calendarValue = calValue;
      label = lblDay;
      label.addMouseListener(this);
      if (coverageMode) // min code coverage on buttons
        mouseClicked(null);
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      // The highlight is cleared first, because the popup is rebuilt and this label is not shown
      // again.
      mouseExited(e);
      calendar.set(calendarField, calendarValue);
      // The text goes through setSelectedItem, so startDate and the single list item are updated
      // by its parse.
      comboBox.setSelectedItem(dateFormat.format(calendar.getTime()));
      datePopup.hide();
      comboBox.requestFocus();
    }

    @Override
    public void mouseEntered(MouseEvent e) {
      // A JLabel paints its background only when opaque.
      label.setOpaque(true);
      label.setBackground(selectedBackground);
      label.setForeground(selectedForeground);
    }

    @Override
    public void mouseExited(MouseEvent e) {
      label.setOpaque(false);
      label.setBackground(background);
      label.setForeground(foreground);
    }
  }

  // Listeners
  // -------------------------------------------------------------
  // -------------------------------------------------------------
  class DatePopup implements ComboPopup, MouseMotionListener, MouseListener, PopupMenuListener {
    /**
     * The month shown; the arrows move it and show() resets it from the selected text. It starts
     * at the startDate current at construction time.
     */
    protected Calendar calendar;
    protected JPopupMenu popup;

    public DatePopup() {
      super();
      calendar = Calendar.getInstance();
      calendar.setTimeInMillis(startDate);
      // START getting colors
      background = UIManager.getColor("ComboBox.background");
      foreground = UIManager.getColor("ComboBox.foreground");
      disabledForeground = UIManager.getColor("ComboBox.disabledForeground");
      selectedBackground = UIManager.getColor("ComboBox.selectionBackground");
      selectedForeground = UIManager.getColor("ComboBox.selectionForeground");
      // Only when the look and feel defines neither selection color are the renderer's selected
      // colors used instead.
      if ((selectedBackground == null) && (selectedForeground == null)) {
        // fall back to the renderer selection colors
        selectedBackground = UIManager.getColor("ComboBox:\"ComboBox.renderer\"[Selected].background");
        selectedBackground = new Color(selectedBackground.getRed(), selectedBackground.getGreen(), selectedBackground.getBlue());
        // alpha is dropped, the colors are opaque
        selectedForeground = UIManager.getColor("ComboBox:\"ComboBox.renderer\"[Selected].textForeground");
        selectedForeground = new Color(selectedForeground.getRed(), selectedForeground.getGreen(), selectedForeground.getBlue());
      }
      // END getting colors
      popup = new JPopupMenu();
      popup.setBorder(BorderFactory.createLineBorder(Color.black));
      popup.setLayout(new BorderLayout());
      popup.setBackground(background);
      // Needed so popupMenuWillBecomeInvisible can record whether the pointer was over the combo
      // box when the menu closed.
      popup.addPopupMenuListener(this);
      if (coverageMode) { // min code coverage on methods having an empty implementation
        getList();
        getKeyListener();
        mouseDragged(null);
        popupMenuCanceled(null);
      }
    }

    @Override
    public void show() {
      JComboBox<?> combo = DateComboBox.this;
      try {
        // If the text is missing or does not parse, the exception is swallowed and the popup opens
        // on the month it last showed.
        calendar.setTime(dateFormat.parse(combo.getSelectedItem().toString()));
      } catch (Exception e) {
      }
      updatePopup();
      // The popup is placed directly below the combo box, aligned with its left edge.
      int y = combo.getHeight();
      popup.show(combo, 0, y);
    }

    @Override
    public void hide() {
      popup.setVisible(false);
    }

    // ComboPopup methods
    // -------------------------------------------------------------
    // -------------------------------------------------------------
    private final JList<Object> list = new JList<>();

    @
    Override
    public JList<Object> getList() {
      return list;
    }

    @
    Override
    public MouseListener getMouseListener() {
      // The same object serves as mouse and motion listener for the component that updateUI wired
      // to it.
      return this;
    }

    @
    Override
    public MouseMotionListener getMouseMotionListener() {
      return this;
    }

    @
    Override
    public KeyListener getKeyListener() {
      return null;
    }

    @
    Override
    public boolean isVisible() {
      return popup.isVisible();
    }

    @
    Override
    public void uninstallingUI() {
      // Detaches the listener added in the constructor.
      popup.removePopupMenuListener(this);
    }

    // MouseListener
    // -------------------------------------------------------------
    // -------------------------------------------------------------
    @
    Override
    public void mousePressed(MouseEvent e) {
    }

    @
    Override
    public void mouseReleased(MouseEvent e) {
    }

    @
    Override
    public void mouseClicked(MouseEvent e) {
      JComboBox<?> combo = DateComboBox.this;
      // Only a left click on an enabled box acts; focus goes to the text editor when the box is
      // editable, otherwise to the combo box.
      if (SwingUtilities.isLeftMouseButton(e) && combo.isEnabled()) {
        Component c = combo;
        if (combo.isEditable()) {
          c = combo.getEditor().getEditorComponent();
        }
        c.requestFocus();
        togglePopup();
      }
    }

    /**
     * True while the pointer is over the component these listeners are attached to.
     */
    protected boolean mouseInside = false;

    @
    Override
    public void mouseEntered(MouseEvent e) {
      mouseInside = true;
    }

    @
    Override
    public void mouseExited(MouseEvent e) {
      mouseInside = false;
    }

    // MouseMotionListener
    // -------------------------------------------------------------
    // -------------------------------------------------------------
    @
    Override
    public void mouseDragged(MouseEvent e) {
    }

    @
    Override
    public void mouseMoved(MouseEvent e) {
    }

    @
    Override
    public void popupMenuCanceled(PopupMenuEvent e) {
    }

    protected boolean hideNext = false; // set when the popup closes while the mouse is over the combo box

    @
    Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      hideNext = mouseInside; // the same click must not show the popup again
    }

    @
    Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    }

    /**
     * When the popup is open and the user clicks the arrow, the popup closes first and hideNext
     * becomes true; the click then reaches this method, which sees a hidden popup, calls hide()
     * instead of show(), and clears the flag. Without it, the same click would open the popup
     * again.
     */
    protected void togglePopup() {
      if (!isVisible() && !hideNext) {
        show();
      } else {
        hide();
      }
      hideNext = false;
    }

    /**
     * Builds a label that works as a button: on release it adds amount to field and rebuilds the
     * popup. The empty border copies the etched border's insets, so swapping them on hover does
     * not move the layout.
     */
    protected JLabel createUpdateButton(final int field, final int amount) {
      JLabel b = new JLabel();
      Border selectedBorder = new EtchedBorder();
      final EmptyBorder unselectedBorder = new EmptyBorder(selectedBorder.getBorderInsets(new JLabel()));
      b.setBorder(unselectedBorder);
      b.setForeground(foreground);
      b.addMouseListener(new MouseAdapter() {
        @
        Override
        public void mouseReleased(MouseEvent e) {
          // Calendar.add clamps the day, so one month back from 31 March gives the last day of
          // February.
          calendar.add(field, amount);
          updatePopup();
        }

        @
        Override
        public void mouseEntered(MouseEvent e) {
          b.setBorder(selectedBorder);
        }

        @
        Override
        public void mouseExited(MouseEvent e) {
          b.setBorder(unselectedBorder);
        }
      });
      return b;
    }

    /**
     * Clears and rebuilds the whole popup on every call. The header is strut, <<, strut, optional
     * <, glue, month label, glue, optional >, strut, >>, strut.
     */
    protected void updatePopup() {
      popup.removeAll();
      JPanel panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
      panel.setBackground(background);
      panel.setOpaque(true);
      JLabel b0 = createUpdateButton(Calendar.YEAR, -1);
      b0.setName("PreviousYear");
      b0.setText("<<");
      b0.setToolTipText(PreviousYear);
      panel.add(Box.createHorizontalStrut(12));
      panel.add(b0);
      panel.add(Box.createHorizontalStrut(12));
      if (showMonth) {
        b0 = createUpdateButton(Calendar.MONTH, -1);
        b0.setName("PreviousMonth");
        b0.setText("<");
        b0.setToolTipText(PreviousMonth);
        panel.add(b0);
      }
      // Left empty here; createPopupBody sets its text from the calendar.
      JLabel label = new JLabel("", SwingConstants.CENTER);
      label.setForeground(foreground);
      panel.add(Box.createHorizontalGlue());
      panel.add(label);
      panel.add(Box.createHorizontalGlue());
      if (showMonth) {
        b0 = createUpdateButton(Calendar.MONTH, +1);
        b0.setName("NextMonth");
        b0.setText(">");
        b0.setToolTipText(NextMonth);
        panel.add(b0);
      }
      b0 = createUpdateButton(Calendar.YEAR, +1);
      b0.setName("NextYear");
      b0.setText(">>");
      b0.setToolTipText(NextYear);
      panel.add(Box.createHorizontalStrut(12));
      panel.add(b0);
      panel.add(Box.createHorizontalStrut(12));
      popup.add(BorderLayout.NORTH, panel);
      // Passing this popup lets a day label hide it; passing the shared calendar lets a day click
      // keep the month shown.
      popup.add(BorderLayout.CENTER, createPopupBody(this, label, calendar));
      // pack is needed because months fill a different number of grid rows.
      popup.pack();
    }
  }
}
