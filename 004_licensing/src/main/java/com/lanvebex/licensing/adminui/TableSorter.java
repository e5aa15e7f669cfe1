/*
 * Wraps another table model and presents its rows in sorted order, sorting by an ordered list of
 * sort keys that each hold a model column index and a direction. The row mapping is built lazily
 * by getViewToModel, dropped whenever the sort keys or the wrapped data change, and rebuilt on the
 * next row access. Clicks on the installed header change the sort keys, and the header renderer
 * shows an ascending or descending icon on sorted columns. When the wrapped model is an
 * AdminUIModelBase, each sort change is bracketed by its preSort and postSort so the row selection
 * survives the reorder.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.adminui.table.AdminUIModelBase;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.RowSorter.SortKey;
import javax.swing.SortOrder;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.UIResource;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Table model wrapper that sorts the rows of another table model by one or more columns.
 */
public class TableSorter extends AbstractTableModel {
	protected final TableModel tableModel;

	/**
	 * Returned by getSortKey for unsorted columns; callers compare against it by reference, so
	 * this one instance must be the only sentinel.
	 */
	static SortKey NOSORTKEY = new RowSorter.SortKey(-1, SortOrder.UNSORTED);
	/**
	 * Compared by reference with the header's current cursor to tell a click on a column border
	 * from a click on a title.
	 */
	static Cursor resizeCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);

	/**
	 * Chosen when the column class implements Comparable; both values are cast, so each must be
	 * Comparable with the other.
	 */
	public static final Comparator<Object> COMPARABLE_COMPARATOR = (o1, o2) -> (((Comparable<Object>) o1).compareTo(o2));

	/**
	 * Compares the String.valueOf forms, so numbers order as text: "10" sorts before "9".
	 */
	public static final Comparator<Object> LEXICAL_COMPARATOR = (o1, o2) -> (String.valueOf(o1).compareTo(String.valueOf(o2)));

	// sorting states (ascending, then descending, then unsorted)
	static SortOrder[] cycle = { SortOrder.UNSORTED, SortOrder.ASCENDING, SortOrder.DESCENDING };
	// sorting states (descending, then ascending, then unsorted)
	static SortOrder[] cycleShift = { SortOrder.UNSORTED, SortOrder.DESCENDING, SortOrder.ASCENDING };

	/**
	 * Cached view-to-model and model-to-view row maps; null means stale, and they are rebuilt on
	 * the next row access.
	 */
	Row[] viewToModel;
	int[] modelToView;

	transient MouseListener mouseListener;
	transient TableModelListener tableModelListener;
	/**
	 * Looked up by the exact column class, so a comparator registered for a superclass does not
	 * apply to subclass columns.
	 */
	final Map<Class<?>, Comparator<Object>> columnComparators = new HashMap<>();
	/**
	 * Order gives priority: the first key is compared first and later keys only break ties; the
	 * list passed to the constructor is used directly, not copied.
	 */
	final List<SortKey> sortingColumns;
	JTableHeader tableHeader;

	public TableSorter(TableModel tableModel) {
		this(tableModel, new ArrayList<>());
	}

	public TableSorter(TableModel tableModel, List<SortKey> sortKeys) {
		this.sortingColumns = sortKeys;
		mouseListener = new MouseHandler();
		tableModelListener = new TableModelHandler();
		this.tableModel = tableModel;
		// Registers on the wrapped model so its changes reach this sorter's listeners through
		// TableModelHandler.
		tableModel.addTableModelListener(tableModelListener);
		clearSortingState();
		fireTableStructureChanged();
	}

	public void clearSortingState() {
		viewToModel = null;
		modelToView = null;
	}

	public TableModel getTableModel() {
		return tableModel;
	}

	@Override
	public void fireTableDataChanged() {
		// Dropping the maps here means any full-data refresh forces a re-sort on the next row
		// lookup.
		clearSortingState();
		fireTableChanged(new TableModelEvent(this));
	}

	public void setTable(JTable table) {
		// Replaces the table's header with a TableHeader, which renders its own sort icons and
		// forwards clicks to mouseListener.
		ToolTipManager.sharedInstance().unregisterComponent(table.getTableHeader());
		table.setTableHeader(tableHeader = new TableHeader(table.getColumnModel()));
		tableHeader.addMouseListener(mouseListener);
	}

	/**
	 * Uses the given header of a table (which keeps its own name and renderer): its clicks change
	 * the sort and its renderer shows the sort icons.
	 */
	public void setTableHeader(JTableHeader header) {
		if (tableHeader != null) {
			modifyTableHeaderRenderer(false);
			tableHeader.removeMouseListener(mouseListener);
		}
		tableHeader = header;
		if (header != null) {
			header.addMouseListener(mouseListener);
			modifyTableHeaderRenderer(true);
		}
	}

	/**
	 * Wraps (true) or unwraps (false) the header's default renderer with the one that adds the
	 * sort icons; the look and feel switch unwraps it before the components are updated.
	 */
	public void modifyTableHeaderRenderer(boolean modify) {
		// Covers null and a TableHeader, whose getDefaultRenderer already returns itself, so
		// wrapping it would add the icon twice.
		if (tableHeader == null || tableHeader instanceof TableHeader) {
			return; // the own header renders the icons itself
		}
		TableCellRenderer renderer = tableHeader.getDefaultRenderer();
		if (modify && !(renderer instanceof SortIconRenderer)) {
			tableHeader.setDefaultRenderer(new SortIconRenderer(renderer));
		} else if (!modify && renderer instanceof SortIconRenderer) {
			tableHeader.setDefaultRenderer(((SortIconRenderer) renderer).delegate);
		}
	}

	class SortIconRenderer implements TableCellRenderer {
		final TableCellRenderer delegate;

		SortIconRenderer(TableCellRenderer delegate) {
			this.delegate = delegate;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component c = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (c instanceof JLabel && table != null) {
				JLabel l = (JLabel) c;
				// Sort keys hold model indices, so the view column is converted first; otherwise
				// icons would follow the wrong column after the user drags columns.
				l.setIcon(getHeaderRendererIcon(table.convertColumnIndexToModel(column), l.getFont().getSize()));
				l.setHorizontalTextPosition(JLabel.LEFT);
			}
			return c;
		}
	}

	public boolean isSorting() {
		return !sortingColumns.isEmpty();
	}

	/**
	 * Linear scan returning the first key for the column, or the shared NOSORTKEY if there is
	 * none.
	 */
	private SortKey getSortKey(int column) {
		for (SortKey sortKey : sortingColumns) {
			if (sortKey.getColumn() == column) {
				return sortKey;
			}
		}

		return NOSORTKEY;
	}

	public SortOrder getSortingStatus(int column) {
		return getSortKey(column).getSortOrder();
	}

	public List<SortKey> getSortingStatus() {
		return sortingColumns;
	}

	public void setSortingStatus(List<SortKey> sortingStatus) {
		// Copied first, so passing the list from getSortingStatus() (which is sortingColumns
		// itself) is not emptied by the clear that follows.
		List<SortKey> newKeys = new ArrayList<>(sortingStatus);
		sortingColumns.clear();
		sortingColumns.addAll(newKeys);
		sortingStatusChanged();
	}

	/**
	 * The order matters: preSort records the selection through the old row map before it is
	 * cleared, and postSort maps it back through the rebuilt one.
	 */
	protected void sortingStatusChanged() {
		if (tableModel instanceof AdminUIModelBase) {
			((AdminUIModelBase) tableModel).preSort(this, getTableModelListeners());
		}

		clearSortingState();
		fireTableDataChanged();

		if (tableModel instanceof AdminUIModelBase) {
			((AdminUIModelBase) tableModel).postSort(this, getTableModelListeners());
		}

		if (tableHeader != null) {
			tableHeader.repaint();
		}
	}

	public void setSortingStatus(int column, SortOrder status) {
		SortKey sortKey = getSortKey(column);

		// Removing and re-adding moves a re-sorted column to the end of the key list, making it
		// the lowest priority.
		if (sortKey != NOSORTKEY) {
			sortingColumns.remove(sortKey);
		}

		if (status != SortOrder.UNSORTED) {
			sortingColumns.add(new SortKey(column, status));
		}
		sortingStatusChanged();
	}

	protected Icon getHeaderRendererIcon(int column, int size) {
		SortKey sortKey = getSortKey(column);

		if (sortKey == NOSORTKEY) {
			return null;
		}

		return UIManager.getIcon((sortKey.getSortOrder() == SortOrder.DESCENDING) ? "Table.descendingSortIcon" : "Table.ascendingSortIcon");
	}

	void cancelSorting() {
		sortingColumns.clear();
		sortingStatusChanged();
	}

	public void setColumnComparator(Class<?> type, Comparator<Object> comparator) {
		columnComparators.put(type, comparator);
	}

	protected Comparator<Object> getComparator(int column) {
		Class<?> columnType = tableModel.getColumnClass(column);
		Comparator<Object> comparator = columnComparators.get(columnType);

		if (comparator != null) {
			return comparator;
		}

		// For example an Integer column with no registered comparator gets COMPARABLE_COMPARATOR;
		// a column typed Object falls through to LEXICAL_COMPARATOR.
		if (Comparable.class.isAssignableFrom(columnType)) {
			return COMPARABLE_COMPARATOR;
		}

		return LEXICAL_COMPARATOR;
	}

	private Row[] getViewToModel() {
		Row[] rows = viewToModel;
		if (rows == null) {
			// Built aside and published whole: a table refreshed from another thread never sees
			// a half-filled map.
			int tableModelRowCount = tableModel.getRowCount();
			rows = new Row[tableModelRowCount];

			for (int row = 0; row < tableModelRowCount; row++) {
				rows[row] = new Row(row);
			}

			if (isSorting()) {
				// Arrays.sort on objects is stable, so rows that tie on every key keep their model
				// order.
				Arrays.sort(rows);
			}

			int[] inverse = new int[rows.length];

			for (int row = 0; row < inverse.length; row++) {
				// Inverts the map: if view order holds model rows 2, 0, 1, then model 2 maps to
				// view 0, model 0 to view 1, and model 1 to view 2.
				inverse[rows[row].modelIndex] = row;
			}
			modelToView = inverse;
			viewToModel = rows;
		}

		return rows;
	}

	public int viewToModel(int viewIndex) {
		return getViewToModel()[viewIndex].modelIndex;
	}

	private int[] getModelToView() {
		if (modelToView == null) {
			int n = getViewToModel().length;
			modelToView = new int[n];

			for (int i = 0; i < n; i++) {
				modelToView[viewToModel(i)] = i;
			}
		}

		return modelToView;
	}

	public int modelToView(int modelIndex) {
		return getModelToView()[modelIndex];
	}

	@Override
	public int getRowCount() {
		// Taken from the wrapped model, not from the cached map, so it reflects the current row
		// count.
		return tableModel.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return tableModel.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		return tableModel.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return tableModel.getColumnClass(column);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		// Only rows are translated; column indices pass through unchanged.
		return tableModel.isCellEditable(viewToModel(row), column);
	}

	@Override
	public Object getValueAt(int row, int column) {
		return tableModel.getValueAt(viewToModel(row), column);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		tableModel.setValueAt(value, viewToModel(row), column);
	}

	private class Row implements Comparable<Object> {
		final int modelIndex;

		public Row(int modelIndex) {
			this.modelIndex = modelIndex;
		}

		@Override
		public int compareTo(Object o) {
			int row1 = modelIndex;
			int row2 = ((Row) o).modelIndex;

			for (SortKey column : sortingColumns) {
				int sorting = column.getColumn();
				Object value1 = null;
				Object value2 = null;
				int toss = 0;
				int nonNull = 0;

				// toss ends at +1 when only value1 is non-null, -1 when only value2 is non-null,
				// and 0 when both are null, in which case the next key decides.
				if ((value1 = tableModel.getValueAt(row1, sorting)) != null) {
					toss += 1;
					nonNull += 1;
				}

				if ((value2 = tableModel.getValueAt(row2, sorting)) != null) {
					toss -= 1;
					nonNull += 1;
				}

				// compare values only if both are non-null, otherwise non-null sorts after null
				int result = (nonNull == 2) ? getComparator(sorting).compare(value1, value2) : toss;

				if (result != 0) {
					// Negating also flips the null rule, so under DESCENDING non-null values come
					// before nulls.
					return (column.getSortOrder() == SortOrder.DESCENDING) ? -result : result;
				}
			}

			return 0;
		}
	}

	class TableModelHandler implements TableModelListener {
		@Override
		public void tableChanged(TableModelEvent e) {
			// Unsorted, view and model rows match, so the event can be forwarded as is; sorted,
			// its row indices would not match the view, so a whole-table change is fired instead.
			if (!isSorting()) {
				clearSortingState();
				fireTableChanged(e);
				return;
			}

			clearSortingState();
			fireTableDataChanged();
		}
	}

	class MouseHandler extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON1) {
				JTableHeader h = (JTableHeader) e.getSource();
				TableColumnModel columnModel = h.getColumnModel();
				int viewColumn = columnModel.getColumnIndexAtX(e.getX());

				if (viewColumn != -1) {
					TableColumn column = columnModel.getColumn(viewColumn);

					if (h.getCursor() == resizeCursor) {
						// Double-clicking a column border sizes the column to the widest of its
						// header and every cell, plus the column margin and 10 pixels.
						if (e.getClickCount() == 2) {
							JTable table = h.getTable();
							TableCellRenderer renderer = h.getDefaultRenderer();
							Component comp = renderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, viewColumn);
							int width = comp.getPreferredSize().width;
							renderer = column.getCellRenderer();

							// if no renderer find one
							if (renderer == null) {
								renderer = table.getDefaultRenderer(table.getColumnClass(viewColumn));
							}

							int rowCount = table.getRowCount();

							for (int row = 0; row < rowCount; row++) {
								width = Math.max(width, renderer.getTableCellRendererComponent(table, table.getValueAt(row, viewColumn), false, false, row, viewColumn).getPreferredSize().width);
							}

							h.setResizingColumn(column);
							column.setWidth(width + columnModel.getColumnMargin() + 10);
						}
					} else if (e.getClickCount() == 1) {
						int column1 = column.getModelIndex();
						// Read before cancelSorting runs, so the cycle advances from the column's
						// previous status even though the other keys are cleared first.
						SortOrder newSortingStatus = getSortingStatus(column1);

						// if control key is not down, clear other sorting
						if (!e.isControlDown()) {
							cancelSorting();
						}

						SortOrder[] cycles = e.isShiftDown() ? cycleShift : cycle;

						for (int i = 0; i < cycles.length; i++) {
							if (newSortingStatus == cycles[i]) {
								// For example, plain clicks on an ascending column give DESCENDING
								// (index 1 to 2), while shift-click uses cycleShift, where
								// ASCENDING is index 2 and wraps to UNSORTED.
								newSortingStatus = cycles[(i + 1) % cycles.length];
								break;
							}
						}

						setSortingStatus(column1, newSortingStatus);
						return;
					}
				}
			}
		}
	}

	class TableHeader extends JTableHeader implements TableCellRenderer, UIResource {
		private boolean inUpdate;

		public TableHeader(TableColumnModel cm) {
			super(cm);
		}

		@Override
		public void setDefaultRenderer(TableCellRenderer defaultRenderer) {
			super.setDefaultRenderer(defaultRenderer);
		}

		@Override
		public TableCellRenderer getDefaultRenderer() {
			// Outside updateUI the header reports itself as its renderer, so the look and feel's
			// renderer stays installed underneath while every cell gets the sort icon.
			return inUpdate ? super.getDefaultRenderer() : this;
		}

		@Override
		public void updateUI() {
			// While the flag is set, updateUI sees the real default renderer, so the look and feel
			// can replace it with its own.
			inUpdate = true;
			super.updateUI();
			inUpdate = false;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Delegates to the real default renderer, then adds the icon to the label it returns.
			Component c = super.getDefaultRenderer().getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if (c instanceof JLabel) {
				JLabel l = (JLabel) c;
				int modelColumnIndex = table.convertColumnIndexToModel(column);
				l.setIcon(getHeaderRendererIcon(modelColumnIndex, l.getFont().getSize()));
				l.setHorizontalTextPosition(JLabel.LEFT);
			}

			return c;
		}
	}
}
