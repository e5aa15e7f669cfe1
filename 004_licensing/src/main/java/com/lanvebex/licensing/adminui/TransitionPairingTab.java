/*
 * Swing admin tab that lists pairings between V6 internal ids and V5 user names for the server
 * chosen in a combo box, lets the user edit the V5 name, and sends the edited list back. refreshUI
 * fetches the pairs and registered V6 ids in a get message, TransitionPairingModel.fill turns them
 * into rows, and a TableSorter sits between that model and the table. Edits pass through the
 * text-field cell editor into setValueAt, which flags duplicate names and enables Save; saveAction
 * sends the rows with a name in a set message. buildUI must run before refreshUI, which uses the
 * combo, buttons, sorter and model that buildUI creates.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IGetTransitionPairs;
import com.lanvebex.licensing.admin.interfaces.ISetTransitionPairs;
import com.lanvebex.licensing.data.V5V6Pair;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public final class TransitionPairingTab extends AdminUITab implements ActionListener {

	private static final ImageIcon disconnectedIcon = AdminMain.createImageIcon("unpaired.png");
	private static final ImageIcon notYetConnectedIcon = AdminMain.createImageIcon("notYetPaired.png");
	private static final ImageIcon connectedIcon = AdminMain.createImageIcon("paired.png");

	/**
	 * Indexed directly by V5V6Pair.status, so status must be 0 to 3; status 2, used for the empty
	 * rows made by fill, shows no icon.
	 */
	private static final ImageIcon[] statusIcons = { notYetConnectedIcon,
		disconnectedIcon,
		null,
		connectedIcon };

	/**
	 * Tooltips indexed by status in the same way as statusIcons, so status 2 rows get no tooltip.
	 */
	private static final String[] tooltips = {
		AdminMain.getNls("TransitionPairing.Status.NotYetPaired.ShortHelp"),
		AdminMain.getNls("TransitionPairing.Status.Unpaired.ShortHelp"),
		null,
		AdminMain.getNls("TransitionPairing.Status.Paired.ShortHelp") };

	private static final String[] ColumnIdentifiers = { "Status", "V6InternalId", "V5UserName" };
	/**
	 * Localized headers, filled by the static block from the key
	 * TransitionPairing.Column.<identifier>.Title in the same order as ColumnIdentifiers.
	 */
	private static final String NLSNames[] = new String[ColumnIdentifiers.length];

	static {
		for (int i = 0; i < NLSNames.length; i++) {
			NLSNames[i] = AdminMain.getNls("TransitionPairing.Column." + ColumnIdentifiers[i] + ".Title");
		}
	}

	protected HostConnection currentHostConnection;
	private Box topPanel;
	private JComboBox<HostConnection> serverCombo;
	private JButton save;
	private JButton refresh;
	private TableSorter sorter;
	private TransitionPairingTable v5v6PairTable;
	private TransitionPairingModel transitionPairingModel;
	private JPopupMenu popupMenu;
	private JMenuItem editMenuItem;
	/**
	 * View row and column under the last popup click; maybePopup sets them and the Edit menu
	 * action passes them to editCellAt.
	 */
	private int editRow;
	private int editCol;

	public TransitionPairingTab(AdminMain adminMain) {
		super(adminMain, "TransitionPairing");
	}

	/**
	 * Pins preferred and maximum width to the minimum width plus 5 while keeping the preferred
	 * height, so the horizontal Box in topPanel does not stretch the combo across the row.
	 */
	private static void adjustComboSize(JComboBox<HostConnection> combo) {
		Dimension d = new Dimension(combo.getMinimumSize().width + 5, combo.getPreferredSize().height);
		combo.setPreferredSize(d);
		combo.setMaximumSize(d);
	}

	public boolean isVisibleByDefault() {
		return false;
	}

	@Override
	public void updateUI() {
		// serverCombo stays null until buildUI runs, and refreshUI dereferences it, so the refresh
		// is skipped for any updateUI call made before then.
		super.updateUI();
		if (serverCombo != null) {
			refreshUI();
		}
	}

	@Override
	public void buildUI() {

		serverCombo = getServerCollection().getServerCombo();
		serverCombo.addActionListener(this);
		serverCombo.setSelectedItem(currentHostConnection);

		save = new JButton(getNls("Save.Title"));
		save.setName("Save");
		save.addActionListener(this);
		refresh = new JButton(getNls("Refresh.Title"));
		refresh.setName("Refresh");
		refresh.addActionListener(this);

		// The table is built on the sorter rather than on the model, so table row indexes are view
		// indexes that getTransitionPairingRow must map back to model rows.
		transitionPairingModel = new TransitionPairingModel();
		sorter = new TableSorter(transitionPairingModel);
		v5v6PairTable = new TransitionPairingTable(sorter);
		v5v6PairTable.setName("TransitionPairingTable");
		v5v6PairTable.setShowVerticalLines(false);
		v5v6PairTable.setShowHorizontalLines(false);
		v5v6PairTable.setFillsViewportHeight(true);
		JTableHeader header = v5v6PairTable.getTableHeader();
		header.setName("TransitionPairingTableHeader");
		header.setReorderingAllowed(false);
		sorter.setTableHeader(header);

		TableColumnModel columnModel = header.getColumnModel();
		int cc = transitionPairingModel.getColumnCount();
		for (int i = 0; i < cc; i++) {
			// Sets each column's identifier to its fixed English name, which stays the same
			// whatever localized header title is shown.
			columnModel.getColumn(i).setIdentifier(transitionPairingModel.getColumnIdentifier(i));
		}

		// Status column width is bounded by the header text width plus 10 and the icon width plus
		// 2, whichever is smaller or larger; for example, a 40 px title and a 16 px icon give a
		// minimum of 18 and a maximum of 50.
		int width1 = v5v6PairTable.getFontMetrics(v5v6PairTable.getFont())
			.stringWidth(columnModel.getColumn(0).getHeaderValue().toString()) + 10;
		int width2 = connectedIcon.getIconWidth() + 2;
		v5v6PairTable.getColumnModel().getColumn(0).setMinWidth(Math.min(width1, width2));
		v5v6PairTable.getColumnModel().getColumn(0).setMaxWidth(Math.max(width1, width2));

		topPanel = Box.createHorizontalBox();
		topPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		topPanel.add(serverCombo);

		setLayout(new BorderLayout());
		setBorder(new EtchedBorder());
		add(topPanel, BorderLayout.NORTH);
		add(new JScrollPane(v5v6PairTable), BorderLayout.CENTER);

		popupMenu = new JPopupMenu();
		popupMenu.setName("Context");
		editMenuItem = createPopupMenuItem(popupMenu, "Edit", "PopupMenu.Edit.Title", null, this);

		v5v6PairTable.addMouseListener(new TransitionPairingTabMouseAdapter());
	}

	@Override
	public void setNotActive() {

		// Commits any edit in progress so a typed but unconfirmed name reaches the model before
		// the unsaved-changes check below.
		TransitionPairingCellEditor editor = (TransitionPairingCellEditor) v5v6PairTable.getDefaultEditor(String.class);
		if (editor.editorComponent.isValid())
			editor.stopCellEditing();

		// Save is enabled only after setValueAt has seen a change, so the prompt appears only when
		// there are unsaved edits.
		if (save.isEnabled()) {
			Object[] options = { getNls("OptionPane.Save.Title"),
						getNls("OptionPane.Discard.Title") };
			// Only option 0 (Save) saves; Discard or closing the dialog (result -1) drops the
			// edits when the model is cleared below.
			if (JOptionPane.showOptionDialog(getFrame(),
				getNls("OptionPane.Text"),
				getNls("OptionPane.Title"),
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				options,
				options[0]) == 0) {
				saveAction();
			}
		}
		sorter.clearSortingState();
		transitionPairingModel.clear();
	}

	@Override
	public void refreshUI() {
		// Both buttons start disabled; refresh is re-enabled only after a successful fetch, and
		// save stays off until the next edit.
		save.setEnabled(false);
		refresh.setEnabled(false);

		// The listener is detached while the combo is replaced and refreshConnection runs, so any
		// selection change made during that work does not reach actionPerformed.
		serverCombo.removeActionListener(this);
		serverCombo = getServerCollection().getServerCombo();
		adjustComboSize(serverCombo);
		currentHostConnection = AdminMain.refreshConnection(currentHostConnection, serverCombo);
		serverCombo.addActionListener(this);
		// Rebuilds the top bar in a fixed order: combo, spacer, status label, glue, then save and
		// refresh pushed to the right.
		topPanel.removeAll();
		topPanel.add(serverCombo);
		topPanel.add(Box.createHorizontalStrut(20));
		boolean isConnected = currentHostConnection != null && currentHostConnection.isConnected();
		if (isConnected) {
			// Servers without the TransitionPairing ability get a not-supported label and keep an
			// empty table.
			if (currentHostConnection.hasAbility(IAdminTransport.Abilities.TransitionPairing)) {
				transitionPairingModel.setReadOnly(currentHostConnection.isReadOnlyMode());
				try {
					sorter.clearSortingState();
					transitionPairingModel.clear();
					IGetTransitionPairs req = getMessageFactory().createGetTransitionPairsMessage();
					IGetTransitionPairs rsp = currentHostConnection.executeMessage(req);
					// The label shows only the count of existing pairs; the empty rows that fill
					// adds for unpaired registered ids are not counted.
					transitionPairingModel.fill(rsp.getPairs(), rsp.getRegisteredV6Ids());
					topPanel.add(new JLabel(getNls("CurrentState.Text", Integer.valueOf(rsp.getPairs().size()))));
					refresh.setEnabled(true);
				} catch (OperationNotPermitted e) {
					adminMain.operationNotPermitted(currentHostConnection);
				} catch (IOException e) {
					adminMain.lostConnection(currentHostConnection);
				}
			} else {
				topPanel.add(new JLabel(getNls("NotSupported.Text")));
			}
		}
		topPanel.add(Box.createHorizontalGlue());
		topPanel.add(save);
		topPanel.add(refresh);
		// The top bar's children were replaced, so layout is invalidated and redone before the
		// repaint.
		invalidate();
		validate();
		repaint();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == serverCombo) {
			HostConnection tlsc = (HostConnection) serverCombo.getSelectedItem();
			// Ignores null selections and re-selection of the current server, so the
			// unsaved-changes prompt and the reload run only on a real switch.
			if (tlsc != null && tlsc != currentHostConnection) {
				currentHostConnection = tlsc;
				setNotActive();
				refreshUI();
			}
		} else if (e.getSource() == save) {
			saveAction();
			// Reloads from the server after sending, which also disables save until the next edit.
			refreshUI();
		} else if (e.getSource() == refresh) {
			refreshUI();
		} else if (e.getSource() == editMenuItem) {
			if (v5v6PairTable.editCellAt(editRow, editCol)) {
				// Moves focus into the text field so the editor's focus listener records the edit
				// as started and commits it when focus leaves.
				v5v6PairTable.getEditorComponent().requestFocus();
			}
		}
	}

	private final void saveAction() {
		// Only rows with a non-empty V5 name are sent; rows still marked as duplicates are
		// included too.
		List<V5V6Pair> pairs = transitionPairingModel.extract();
		try {
			ISetTransitionPairs req = getMessageFactory().createSetTransitionPairsMessage();
			req.setPairs(pairs);
			currentHostConnection.executeMessage(req);
		} catch (OperationNotPermitted e) {
			adminMain.operationNotPermitted(currentHostConnection);
		} catch (IOException e) {
			adminMain.lostConnection(currentHostConnection);
		}
	}

	/**
	 * Calls maybePopup on both press and release because isPopupTrigger reports the trigger on
	 * different events depending on the platform.
	 */
	private class TransitionPairingTabMouseAdapter extends MouseAdapter {

		public void mousePressed(MouseEvent e) {
			maybePopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			maybePopup(e);
		}

		public void maybePopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				if (e.getSource() == v5v6PairTable) {
					editRow = v5v6PairTable.rowAtPoint(e.getPoint());
					editCol = v5v6PairTable.columnAtPoint(e.getPoint());
					// The popup opens only over an existing row in the V5 user name column, the
					// only column isCellEditable allows.
					if (editRow != -1 && editCol == 2) {
						ListSelectionModel model = v5v6PairTable.getSelectionModel();
						// A right click on an unselected row selects that row alone; a click
						// inside an existing selection leaves the selection as it is.
						if (!model.isSelectedIndex(editRow)) {
							model.clearSelection();
							model.addSelectionInterval(editRow, editRow);
						}
						TransitionPairingRow row = v5v6PairTable.getTransitionPairingRow(editRow);
						// Uses the same rule as isCellEditable: disabled in read-only mode or for
						// status 3 rows.
						editMenuItem.setEnabled(!transitionPairingModel.readOnlyMode && row.pair.status != 3);
						SwingUtilities.updateComponentTreeUI(popupMenu);
						popupMenu.show(v5v6PairTable, e.getX(), e.getY());
					}
				}
			}
		}
	}

	private static class TransitionPairingRow {

		public V5V6Pair pair;
		public String errorString;
		/**
		 * error and errorString are set by setValueAt when the row's V5 name matches another
		 * row's, ignoring case; getValueAt then renders the name in red with errorString.
		 */
		public boolean error;

		public TransitionPairingRow(V5V6Pair pair) {
			this.pair = pair;
		}
	}

	private class TransitionPairingModel extends AbstractTableModel {

		private final List<TransitionPairingRow> rows = new ArrayList<>();

		private boolean readOnlyMode;

		public void clear() {
			rows.clear();
		}

		public void setReadOnly(boolean readOnly) {
			readOnlyMode = readOnly;
		}

		public String getColumnName(int column) {
			return NLSNames[column];
		}

		public String getColumnIdentifier(int column) {
			return ColumnIdentifiers[column];
		}

		/**
		 * Empty placeholder rows from fill have v5User "", so they are left out unless the user
		 * has typed a name into them.
		 */
		public List<V5V6Pair> extract() {
			List<V5V6Pair> pairs = new ArrayList<>();
			for (TransitionPairingRow row : rows) {
				if (row.pair.v5User != null && !row.pair.v5User.isEmpty()) {
					pairs.add(row.pair);
				}
			}
			return pairs;
		}

		/**
		 * Arrays.binarySearch gives defined results only if the ids from the server are in
		 * ascending natural order. Example: ids [a, b, c] and one pair with v6Id b give
		 * potentialV6Ids [a, null, c], so empty status 2 rows are added for a and c after the real
		 * pairs.
		 */
		public void fill(List<V5V6Pair> pairs, List<String> v6Ids) {
			rows.clear();
			String[] ids = v6Ids.toArray(new String[v6Ids.size()]);
			String[] potentialV6Ids = ids.clone();
			for (V5V6Pair pair : pairs) {
				rows.add(new TransitionPairingRow(pair));
				int idx = Arrays.binarySearch(ids, pair.v6Id);
				if (idx >= 0) {
					potentialV6Ids[idx] = null;
				}
			}
			// registered V6 ids without a pair get an empty row
			for (String potential : potentialV6Ids) {
				if (potential != null) {
					V5V6Pair pair = new V5V6Pair();
					pair.v5User = "";
					pair.v6Id = potential;
					pair.status = 2;
					rows.add(new TransitionPairingRow(pair));
				}
			}
		}

		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
			case 0:
				return Icon.class;
			case 1:
				return String.class;
			case 2:
				return String.class;
			default:
				return String.class;
			}
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			if (!readOnlyMode && rowIndex < rows.size()) {
				// Only the V5 user name column can be edited, and never in read-only mode or for a
				// status 3 row.
				return columnIndex == 2 && rows.get(rowIndex).pair.status != 3;
			}
			return false;
		}

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return 3;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			if (rowIndex >= rows.size()) {
				return null;
			}
			TransitionPairingRow row = rows.get(rowIndex);
			switch (columnIndex) {
			case 0:
				return statusIcons[row.pair.status];
			case 1:
				return row.pair.v6Id;
			case 2:
				// A row in error returns HTML so the renderer shows the name in red, followed by
				// three spaces and the bold error text.
				if (row.error) {
					StringBuilder sbuilder = new StringBuilder();
					sbuilder.append("<html><font color=\"red\">");
					sbuilder.append(row.pair.v5User);
					sbuilder.append("&nbsp;&nbsp;&nbsp;<B>");
					sbuilder.append(row.errorString);
					sbuilder.append("</B></font></html>");
					return sbuilder.toString();
				}
				return row.pair.v5User;
			}
			return null;
		}

		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			if (rowIndex < rows.size()) {
				if (columnIndex == 2) {
					TransitionPairingRow row = rows.get(rowIndex);

					// The value is trimmed, so a blank entry becomes "" and that row is left out
					// by extract.
					String newValue = String.valueOf(value).trim();
					row.error = false;
					if (!newValue.isEmpty()) {
						for (TransitionPairingRow other : rows) {
							// Compares only against rows not already in error, so the first row
							// holding a name keeps it and later duplicates are flagged.
							if (other != row && !other.error && newValue.equalsIgnoreCase(other.pair.v5User)) {
								row.error = true;
								row.errorString = "already paired with " + other.pair.v6Id;
								break;
							}
						}
					}
					// Computed before v5User is overwritten: save becomes enabled when the trimmed
					// name differs from the old one, ignoring case, and once enabled it stays
					// enabled.
					boolean enable = save.isEnabled() || !newValue.equalsIgnoreCase(row.pair.v5User);
					row.pair.v5User = newValue;
					// Any committed edit, even one that leaves the name unchanged, resets status
					// to 0 and shows the icon at index 0.
					row.pair.status = 0;

					// re-check rows in error: keep the error if still duplicated, otherwise clear it
					boolean fireRowsUpdated = false;
					// Example: row A holds x and row B is edited to X, so B is flagged; if A is
					// later changed to y, this pass finds no non-error row named x and clears B's
					// error.
					for (TransitionPairingRow row1 : rows) {
						if (row1.error) {
							boolean clear = true;
							for (TransitionPairingRow row2 : rows) {
								if (row2 != row1 && !row2.error && row2.pair.v5User.equalsIgnoreCase(row1.pair.v5User)) {
									row1.errorString = "already paired with " + row2.pair.v6Id;
									fireRowsUpdated = true;
									clear = false;
									break;
								}
							}
							if (clear) {
								row1.error = false;
								fireRowsUpdated = true;
							}
						}
					}
					if (fireRowsUpdated) {
						// Calls the tab's repaint, since the model is an inner class of the tab,
						// so rows whose error state or text changed are redrawn.
						repaint();
					}
					save.setEnabled(enable);
				}
			}
		}
	}

	private static class TransitionPairingTable extends JTable {

		TransitionPairingCellEditor editor = new TransitionPairingCellEditor();

		public TransitionPairingTable(TableModel model) {
			super(model);
			setDefaultEditor(String.class, editor);
		}

		/**
		 * Selected rows use selection colours except in the editing row or column; getEditingRow
		 * and getEditingColumn return -1 when nothing is being edited. Other rows alternate the
		 * even and odd colours.
		 */
		public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
			Component comp = super.prepareRenderer(renderer, row, column);
			boolean isEditing = (getSelectionModel().isSelectedIndex(row) && row != getEditingRow() && column != getEditingColumn());
			if (isEditing) {
				comp.setForeground(getSelectionForeground());
				comp.setBackground(getSelectionBackground());
			} else {
				comp.setForeground(getForeground());
				comp.setBackground(row % 2 == 0 ? LookAndFeelProperties.tableRowEvenColor : LookAndFeelProperties.tableRowOddColor);
			}
			// Exceptions from this lookup are ignored, so a row that cannot be resolved, or whose
			// status has no tooltip, is drawn without a tooltip.
			try {
				((JComponent) comp).setToolTipText(tooltips[getTransitionPairingRow(row).pair.status]);
			} catch (Exception e) {
				// ignore
			}
			return comp;
		}

		/**
		 * Maps a view row through the sorter to the model row and reads the model's row list
		 * directly; returns null when the model is neither type or the index is out of range.
		 */
		public TransitionPairingRow getTransitionPairingRow(int rowIndex) {
			TransitionPairingModel model = null;
			int actualRowIndex = rowIndex;
			if (getModel() instanceof TableSorter) {
				TableSorter sorter = (TableSorter) getModel();
				actualRowIndex = sorter.viewToModel(rowIndex);
				if (sorter.getTableModel() instanceof TransitionPairingModel) {
					model = (TransitionPairingModel) sorter.getTableModel();
				}
			} else if (getModel() instanceof TransitionPairingModel) {
				model = (TransitionPairingModel) getModel();
			}
			if (model != null && actualRowIndex < model.rows.size()) {
				return model.rows.get(actualRowIndex);
			}
			return null;
		}
	}

	private static class TransitionPairingCellEditor extends AbstractCellEditor implements TableCellEditor, FocusListener {

		private JTextField editorComponent = new JTextField();
		private boolean editStarted;
		private boolean editStopped;

		public TransitionPairingCellEditor() {
			editorComponent.addFocusListener(this);
		}

		public Object getCellEditorValue() {
			return editorComponent.getText();
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

			String cellValue = String.valueOf(value);

			TransitionPairingRow tpRow = null;
			if (table instanceof TransitionPairingTable) {
				tpRow = ((TransitionPairingTable) table).getTransitionPairingRow(row);
			}

			if (tpRow != null) {
				// An empty name starts the editor with the row's V6 id as its text, so committing
				// it unchanged stores the V6 id as the V5 name.
				cellValue = tpRow.pair.v5User.isEmpty() ? tpRow.pair.v6Id : tpRow.pair.v5User;
			}
			editorComponent.setBorder(new LineBorder(Color.black));
			editorComponent.setText(cellValue);
			return editorComponent;
		}

		public boolean isCellEditable(EventObject e) {
			if (e instanceof MouseEvent) {
				// Mouse clicks start editing only on a double click; keyboard and other events,
				// including editCellAt from the Edit menu, start it at once.
				return ((MouseEvent) e).getClickCount() >= 2;
			}
			return true;
		}

		public boolean shouldSelectCell(EventObject e) {
			return super.shouldSelectCell(e);
		}

		/**
		 * Marks the edit as stopped so the focusLost that follows does not commit it a second
		 * time.
		 */
		public boolean stopCellEditing() {
			editStopped = true;
			return super.stopCellEditing();
		}

		public void cancelCellEditing() {
			super.cancelCellEditing();
		}

		public void focusGained(FocusEvent e) {
			editStarted = true;
			editStopped = false;
		}

		/**
		 * Commits the text when focus leaves an edit that was started by focus and not yet
		 * stopped, so clicking elsewhere keeps what was typed.
		 */
		public void focusLost(FocusEvent e) {
			if (editStarted && !editStopped) {
				stopCellEditing();
			}
		}
	}

}
