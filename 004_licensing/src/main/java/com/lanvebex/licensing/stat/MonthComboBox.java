/*
 * Provides an editable combo box whose value is a "MMM yyyy" month string. Its standard popup is
 * replaced through reflection by a month picker with a year header and a 3-by-4 month grid.
 * setSelectedItem keeps startDate equal to the parsed selection and the model down to that single
 * item. endDate bounds what the picker's buttons and month cells accept. Every use of the shared
 * static formatter synchronizes on it, since SimpleDateFormat keeps mutable parse state.
 */
package com.lanvebex.licensing.stat;

import com.lanvebex.licensing.adminui.AdminMain;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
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
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;

/**
 * This component is a JComboBox with a panel containing a calendar (month,year) to select a date date from
 */
public class MonthComboBox extends JComboBox<Object> {
	/**
	 * This is shared by all instances and the popup, so every format or parse must hold its lock.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("MMM yyyy");
	/**
	 * These are the tooltip texts for the year buttons, looked up once when the class loads.
	 */
	private static final String PreviousYear = AdminMain.getNls("CalendarComboBox.PreviousYear.ShortHelp", new Object[0]);
	private static final String NextYear = AdminMain.getNls("CalendarComboBox.NextYear.ShortHelp", new Object[0]);
	/**
	 * startDate holds the milliseconds of the parsed selection, which is midnight on the first of
	 * the month. endDate is the limit that the popup's range checks derive from.
	 */
	private long startDate,endDate;

	/**
	 * Creates a new calendar combo box, initialized with a currentDate and an endDate (month, year) which cannot be reached
	 * @param currentDate - the current date (shown by default in combo box field, highlighted in calendarWindow)
	 * @param endDate - the end date withwhich the current date shall never reach
	 */
	public MonthComboBox(long currentDate, long endDate) {
		// JComboBox's constructor calls updateUI, so the popup is first built while startDate and
		// endDate are still 0. setCurrentDate then replaces the item that popup added.
		super();
		setEditable(true);
		setCurrentDate(currentDate);
		this.endDate = endDate;
	}

	/**
	 * Initializes the current date with the one passed in param
	 * @param date - the date to initialize current date with
	 */
	public void setCurrentDate(long date) {
		// This value is immediately replaced by the parse in setSelectedItem, which truncates it
		// to the first of the month.
		startDate = date;
		synchronized (dateFormat) {
			setSelectedItem(dateFormat.format(new Date(date)));
		}
	}

	/**
	 * @return the current date as long
	 */
	public long getCurrentDate() {
		// This re-parses the shown text so that typed edits count. A parse failure keeps the
		// previous startDate.
		String selected = (String) getSelectedItem();
		if (selected != null) {
			synchronized (dateFormat) {
				try {
					startDate = dateFormat.parse(selected).getTime();
				} catch (ParseException e) {
				}
			}
		}
		return startDate;

	}

	@Override
	public void setSelectedItem(Object o) {
		// Parsing comes first, so text that is not "MMM yyyy" (including String.valueOf(null),
		// which is "null") returns early and leaves the items and startDate unchanged.
		synchronized (dateFormat) {
			try {
				startDate = dateFormat.parse(String.valueOf(o)).getTime();
			} catch (ParseException e) {
				return;
			}
		}
		// The model never holds more than the current month string.
		removeAllItems();
		addItem(o);
		super.setSelectedItem(o);
	}

	/**
	 * Reflection failures such as NoSuchMethodException propagate; updateUI catches them.
	 */
	private static final void invokeNotAccessibleMethod(Class<?> clazz, String methodName, Object o) throws Throwable {
		Method m = clazz.getDeclaredMethod(methodName);
		m.setAccessible(true);
		m.invoke(o);
	}

	private static final void setNotAccessibleField(Class<?> clazz, String fieldName, Object o, Object value)
			throws Throwable {
		Field field = clazz.getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(o, value);
	}

	/**
	 * Integrates the popup in the UI
	 */
	@Override
	public void updateUI() {
		// Swing also calls this on look-and-feel changes, so the replacement is redone each time a
		// new UI is installed.
		super.updateUI();
		DatePopup popup = new DatePopup(this);
		try {
			ComboBoxUI ui = getUI();
			// The private popup, listBox and listener members are looked up one class above the
			// installed UI, so the UI must directly extend the class that declares them.
			Class<?> clazz = ui.getClass().getSuperclass();

			// A UI that is not a BasicComboBoxUI throws ClassCastException here. The catch below
			// prints it and keeps the default popup.
			BasicComboBoxUI bui = (BasicComboBoxUI) ui;

			// The old popup's listeners are removed from the arrow button and the combo before the
			// swap. Reinstalling afterwards attaches the DatePopup's own listeners.
			bui.unconfigureArrowButton();
			invokeNotAccessibleMethod(clazz, "uninstallListeners", ui);
			setNotAccessibleField(clazz, "popup", ui, popup);
			// The UI receives the popup's empty placeholder list as its list box.
			setNotAccessibleField(clazz, "listBox", ui, popup.getList());
			invokeNotAccessibleMethod(clazz, "installListeners", ui);
			bui.configureArrowButton();

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * This is the combo's popup and also its mouse, key and popup-menu listener. calendar holds
	 * the month being browsed, independent of the selection until a month is picked.
	 */
	class DatePopup implements ComboPopup, MouseMotionListener, MouseListener, KeyListener, PopupMenuListener {
		protected JComboBox<Object> comboBox;
		protected Calendar calendar;
		protected JPopupMenu popup;
		protected JLabel monthLabel;
		protected JPanel days = null;
		/**
		 * This is used only for the year shown in the header.
		 */
		protected SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy");
		protected Color selectedBackground;
		protected Color selectedForeground;
		protected Color background;
		protected Color foreground;
		protected Color disabledForeground;

		/**
		 * Creates a new popup to display the calendar of the combo box usgin the date shown in combo box field...
		 *
		 * @param comboBox
		 */
		public DatePopup(JComboBox<Object> comboBox) {
			this.comboBox = comboBox;
			calendar = Calendar.getInstance();
			calendar.setTime(new Date(startDate));

			synchronized (MonthComboBox.dateFormat) {
				// During the call from the combo's constructor, startDate is 0, so this item is
				// the epoch month until setCurrentDate replaces it.
				comboBox.addItem(MonthComboBox.dateFormat.format(new Date(startDate)));
			}

			// Colors from UIManager
			background = UIManager.getColor("ComboBox.background");
			foreground = UIManager.getColor("ComboBox.foreground");
			disabledForeground = UIManager.getColor("ComboBox.disabledForeground");
			selectedBackground = UIManager.getColor("ComboBox.selectionBackground");
			selectedForeground = UIManager.getColor("ComboBox.selectionForeground");

			// Colors from Nimbus
			if (selectedBackground == null && selectedForeground == null) {
				Color colorTmp = UIManager.getColor("ComboBox:\"ComboBox.renderer\"[Selected].background");
				selectedBackground = new Color(colorTmp.getRed(), colorTmp.getGreen(), colorTmp.getBlue());
				colorTmp = UIManager.getColor("ComboBox:\"ComboBox.renderer\"[Selected].textForeground");
				selectedForeground = new Color(colorTmp.getRed(), colorTmp.getGreen(), colorTmp.getBlue());
			}

			initializePopup();
		}

		/**
		 * Shows the calendar popup below the combo box.
		 */
		public void show() {
			// This syncs the browsed year and month with the shown text. A failed parse or null
			// selection is swallowed and keeps the previous calendar.
			synchronized (MonthComboBox.dateFormat) {
				try {
					calendar.setTime(MonthComboBox.dateFormat.parse(comboBox.getSelectedItem().toString()));
				} catch (Exception e) {
				}
			}
			

			
			updatePopup();
			popup.show(comboBox, 0, comboBox.getHeight());
		}

		/**
		 * Hides the calendar popup.
		 */
		public void hide() {
			popup.setVisible(false);
		}

		// list is never actually used so we do not need to return a reference to the actually shown list
		private JList<Object> list = new JList<>(); // dummy, empty list

		//Return a reference to the list the popup uses to display the list of items
		public JList<Object> getList() {
			return list;
		}

		//Return a reference to the popup listener
		public MouseListener getMouseListener() {
			return this;
		}

		//Return an mouse motion listener to listen for mouse dragged events
		public MouseMotionListener getMouseMotionListener() {
			return this;
		}

		//Return a key listener to listen for key events in the selection list.
		public KeyListener getKeyListener() {
			return this;
		}

		//Indicates whether the popup is visible.
		public boolean isVisible() {
			return popup.isVisible();
		}

		//Detaches the popup from the component that it is providing a popup for
		public void uninstallingUI() {
			popup.removePopupMenuListener(this);
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
		}

		/**
		 * Only enabled left clicks toggle the popup. Focus goes to the editor field when the combo
		 * is editable.
		 */
		public void mouseClicked(MouseEvent e) {
			if (!SwingUtilities.isLeftMouseButton(e)) {
				return;
			}
			if (!comboBox.isEnabled()) {
				return;
			}
			if (comboBox.isEditable()) {
				comboBox.getEditor().getEditorComponent().requestFocus();
			} else {
				comboBox.requestFocus();
			}
			togglePopup();
		}

		/**
		 * Tracks whether the pointer is over a component this listener is installed on.
		 */
		protected boolean mouseInside = false;

		public void mouseEntered(MouseEvent e) {
			mouseInside = true;
		}

		public void mouseExited(MouseEvent e) {
			mouseInside = false;
		}

		public void mouseDragged(MouseEvent e) {
		}

		public void mouseMoved(MouseEvent e) {
		}

		public void keyPressed(KeyEvent e) {
		}

		public void keyTyped(KeyEvent e) {
		}

		public void keyReleased(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_SPACE || e.getKeyCode() == KeyEvent.VK_ENTER)
				togglePopup();
		}

		public void popupMenuCanceled(PopupMenuEvent e) {
		}

		/**
		 * This is set when the menu closes while the pointer is over the combo. In that case a
		 * click on the combo first closes the menu, and togglePopup then hides instead of
		 * reopening, swallowing that click.
		 */
		protected boolean hideNext = false;

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			hideNext = mouseInside;
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		}

		/**
		 * Toggles the calendar window
		 */
		protected void togglePopup() {
			if (!isVisible() && !hideNext)
				show();
			else
				hide();
			// This resets, so only the one click right after the close is swallowed.
			hideNext = false;
		}

		/**
		 * Builds a text label that acts as a button, adding increment to the given calendar field
		 * when released. The empty border copies the etched border's insets so hovering does not
		 * resize it.
		 */
		protected JLabel createUpdateButton(final int type, final int increment) {
			JLabel result = new JLabel();
			final Border selectedBorder = new EtchedBorder();
			final EmptyBorder unselectedBorder = new EmptyBorder(selectedBorder.getBorderInsets(new JLabel()));
			result.setBorder(unselectedBorder);
			result.setForeground(foreground);
			result.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent e) {
					Calendar lastSelectableDate = Calendar.getInstance();
					lastSelectableDate.setTimeInMillis(endDate);
					lastSelectableDate.set(Calendar.DATE, 1);
					Calendar tenYearsAgoCalendar = Calendar.getInstance();
					tenYearsAgoCalendar.setTimeInMillis(endDate);
					// Going back is limited to ten years before endDate's year.
					tenYearsAgoCalendar.set(Calendar.YEAR, lastSelectableDate.get(Calendar.YEAR) -10);
					final Calendar clonedCalendar = Calendar.getInstance();
					clonedCalendar.setTimeInMillis(calendar.getTimeInMillis());
					clonedCalendar.add(type, increment);
					lastSelectableDate = Calendar.getInstance();
					lastSelectableDate.setTimeInMillis(endDate);
					
					final int monthTmp 	= lastSelectableDate.get(Calendar.MONTH);
					int yearTmp 		= lastSelectableDate.get(Calendar.YEAR);
					// This sets the first of the month eleven months before endDate's month. For
					// example, endDate in June of year Y gives July 1 of Y-1, and December of Y
					// gives January 1 of Y.
					if(monthTmp != Calendar.DECEMBER)
						yearTmp--;
					lastSelectableDate.set( yearTmp, (monthTmp+1) % 12, 1, 0, 0, 0);
					lastSelectableDate.set(Calendar.MILLISECOND, 0);
					final int targetYear = clonedCalendar.get(Calendar.YEAR);
					// Only the target year is checked: backward moves need a year of at least
					// endDate's year minus 10, forward moves a year no later than
					// lastSelectableDate's year.
					final boolean selectable = increment < 0
							? targetYear >= tenYearsAgoCalendar.get(Calendar.YEAR)
							: targetYear <= lastSelectableDate.get(Calendar.YEAR);

					if (selectable) {
						// Out-of-range clicks change nothing and leave the popup open.
						calendar.add(type, increment);
						updatePopup();
					}
				}

				public void mouseEntered(MouseEvent e) {
					result.setBorder(selectedBorder);
				}

				public void mouseExited(MouseEvent e) {
					result.setBorder(unselectedBorder);
				}
			});
			return result;
		}

		/**
		 * Creates the main panel to be shown
		 */
		protected void initializePopup() {
			// Builds the header once: << with a tooltip, the centred year label, and >>. The month
			// grid is added by updatePopup on every show.
			JPanel header = new JPanel();
			header.setLayout(new BoxLayout(header, BoxLayout.X_AXIS));
			header.setBackground(background);
			header.setOpaque(true);
			JLabel previous = createUpdateButton(Calendar.YEAR, -1);
			previous.setName("PreviousYear");
			previous.setText("<<");
			previous.setToolTipText(MonthComboBox.PreviousYear);
			header.add(Box.createHorizontalStrut(12));
			header.add(previous);
			header.add(Box.createHorizontalStrut(12));
			monthLabel = new JLabel("", SwingConstants.CENTER);
			monthLabel.setForeground(foreground);
			header.add(Box.createHorizontalGlue());
			header.add(monthLabel);
			header.add(Box.createHorizontalGlue());
			JLabel next = createUpdateButton(Calendar.YEAR, 1);
			next.setName("NextYear");
			next.setText(">>");
			next.setToolTipText(MonthComboBox.NextYear);
			header.add(Box.createHorizontalStrut(12));
			header.add(next);
			header.add(Box.createHorizontalStrut(12));

			popup = new JPopupMenu();
			// To avoid having rounded corners drawn incorrectly.
			popup.setBorder(BorderFactory.createLineBorder(Color.black));
			popup.setLayout(new BorderLayout());
			popup.setBackground(background);
			popup.addPopupMenuListener(this);
			popup.add(BorderLayout.NORTH, header);
		}

		protected void updatePopup() {
			// Shows only the year, since the grid below holds the months.
			monthLabel.setText(monthFormat.format(calendar.getTime()));
			// The previous grid is removed so that only one sits in the centre.
			if (days != null)
				popup.remove(days);

			days = new JPanel(new GridLayout(3, 4));
			days.setBackground(background);
			days.setOpaque(true);

			Calendar currentDateBeingAdded = (Calendar) calendar.clone();
			currentDateBeingAdded.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
			// getShortMonths returns 13 entries with an empty last one, so the loop uses the first
			// 12 in the default locale.
			String allMonths[] = new DateFormatSymbols().getShortMonths();
			for (int i = 0; i < 12; i++) {
				// This is a final copy so the listener can capture the cell's month index.
				final int month = i;
				final String dayString = allMonths[i];
				final JLabel dayLabel = new JLabel(allMonths[i]);
				dayLabel.setName(dayString);
				dayLabel.setHorizontalAlignment(SwingConstants.CENTER);
				dayLabel.setForeground(foreground);
				dayLabel.addMouseListener(new MouseListener() {
					public void mousePressed(MouseEvent e) {
					}

					public void mouseClicked(MouseEvent e) {
					}

					public void mouseReleased(MouseEvent e) {
						dayLabel.setOpaque(false);
						dayLabel.setBackground(background);
						dayLabel.setForeground(foreground);

						// The candidate keeps the browsed year with the clicked month, set to day
						// 1.
						Calendar selectedDate = Calendar.getInstance();
						selectedDate.setTime(calendar.getTime());
						selectedDate.set(Calendar.MONTH, month);
						selectedDate.set(Calendar.DATE, 1);
												
						Calendar tenYearsAgoCalendar = Calendar.getInstance();
						tenYearsAgoCalendar.setTime(calendar.getTime());
						tenYearsAgoCalendar.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR) -10);
						
						Calendar lastSelectableDate = Calendar.getInstance();
						lastSelectableDate.setTimeInMillis(endDate);
						
						final int monthTmp 	= lastSelectableDate.get(Calendar.MONTH);
						int yearTmp 		= lastSelectableDate.get(Calendar.YEAR);
						if(monthTmp != Calendar.DECEMBER)
							yearTmp--;
						lastSelectableDate.set( yearTmp, (monthTmp+1) % 12, 1, 0, 0, 0);
						lastSelectableDate.set(Calendar.MILLISECOND, 0);
						
						
						// selectable requires the candidate to be no later than endDate and later
						// than ten years before the browsed date.
						final boolean selectable  = selectedDate.getTimeInMillis() <= endDate && selectedDate.getTimeInMillis() > tenYearsAgoCalendar.getTimeInMillis();
						// selectable2 requires the candidate to be no later than the first of the
						// month eleven months before endDate's month. If it fails, the click is
						// ignored and the popup stays open.
						final boolean selectable2  = selectedDate.getTimeInMillis() <= lastSelectableDate.getTimeInMillis();
						if(!selectable2)
							return;
						
						// If only this check fails, the browsed month stays as it was, but the
						// combo still takes the calendar's current month and the popup closes.
						if (selectable) {
							calendar.set(Calendar.MONTH, month);
							updatePopup();
						}
						synchronized (MonthComboBox.dateFormat) {
							// This goes through the overridden setSelectedItem, so startDate and
							// the single model item both follow the new month.
							comboBox.setSelectedItem(MonthComboBox.dateFormat.format(calendar.getTime()));
						}
						hide();
						comboBox.requestFocus(); // Prevent component to loose focus if button is pressed
					}

					public void mouseEntered(MouseEvent e) {
						dayLabel.setOpaque(true);
						dayLabel.setBackground(selectedBackground);
						dayLabel.setForeground(selectedForeground);
					}

					public void mouseExited(MouseEvent e) {
						dayLabel.setOpaque(false);
						dayLabel.setBackground(background);
						dayLabel.setForeground(foreground);
					}
				});
				days.add(dayLabel);
			}
			popup.add(BorderLayout.CENTER, days);
			// pack resizes the menu to fit the rebuilt grid.
			popup.pack();
		}
	}
}
