/*
 * Abstract table model that holds a list of rows and the per-column settings the admin table uses
 * for order, visibility and width. The constructor reads those settings from the tab's
 * preferences, falling back to separate order, visibility and width entries or to defaults, then
 * writes them back in the single ColumnInfos form and looks up each column title. AdminUIJTable
 * uses the ColumnInfo objects as column identifiers and calls saveColumnInfos after the user
 * resizes or moves a column. preSort and postSort bracket a sort so the row selection survives the
 * reordering and the top selected row stays in view.
 */
package com.lanvebex.licensing.adminui.table;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUITab;
import com.lanvebex.licensing.adminui.TableSorter;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JViewport;
import javax.swing.event.TableModelListener;

public abstract class AdminUIModel<T> extends AdminUIModelBase {

	/**
	 * Upper tab
	 */
	protected final AdminUITab		tab;
	private final String				prefPrefix;
	/**
	 * One entry per column in model order; its size is the column count, and the same objects
	 * serve as table column identifiers.
	 */
	private final List<ColumnInfo>		columnInfos;

	protected final List<T>			modelData		= new ArrayList<T>();

	/**
	 * State information
	 */
	protected int[] selectedRows;

	/**
	 * Separator of stored lists; encoded ColumnInfo strings must not contain it, since loading
	 * splits on it.
	 */
	private static final String		PREFSEP			= ",";

	/**
	 * Constructor for the model class
	 *
	 */
	public AdminUIModel(AdminUITab tab, String prefPrefix, String[] columnNlsName, boolean[] visible, String keyColumnPrefix) {

		this.tab			= tab;
		this.prefPrefix		= prefPrefix;
		columnInfos		= new ArrayList<ColumnInfo>();
		boolean err = false;
		if (prefPrefix != null) {
			String	str = tab.getPreference(prefPrefix + ".ColumnInfos");
			try {
				if (str != null) {
					String[] tokens = str.split(PREFSEP);
					for (String token : tokens) {
						ColumnInfo colInfo = ColumnInfo.decode(token);
						columnInfos.add(colInfo);
					}
				}
			} catch (Exception e) {
				// A token that fails to decode discards the whole stored list, so the separate
				// entries or defaults are used instead.
				columnInfos.clear();
				err = true;
			}
		}
		if (err || columnInfos.isEmpty()) {
			String[] columnOrders = null, columnVisibilities = null, columnWidthStr = null;
			if (prefPrefix != null) {
				String str;
				if ((str = tab.getPreference(prefPrefix + ".ColumnOrder")) != null) {
					columnOrders = str.split(PREFSEP);
				}
				if ((str = tab.getPreference(prefPrefix + ".ColumnVisibility")) != null) {
					columnVisibilities = str.split(PREFSEP);
				}
				if ((str = tab.getPreference(prefPrefix + ".ColumnWidth")) != null) {
					columnWidthStr = str.split(PREFSEP);
				}
			}

			// compute order
			int order[] = null;
			if (columnOrders != null) {
				try {
					order = new int[columnOrders.length];
					for (int i = 0; i < columnOrders.length; ++i) {
						int col = Integer.parseInt(columnOrders[i]);
						// columnOrders[i] names the model column at position i, so this inverts
						// it, e.g. "2,0,1" gives order {1,2,0}; a bad number or an index out of
						// range drops the whole order.
						order[col] = i;
					}
				} catch (Exception e) {
					order = null;
				}
			}

			// create/recreate default values
			for (int i = 0; i < columnNlsName.length; ++i) {
				ColumnInfo colInfo = new ColumnInfo();
				String		nlsColumnName	= columnNlsName[i];
				// The column named exactly keyColumnPrefix is stored as that name plus 0; the
				// title lookup below maps every name starting with the prefix back to the prefix.
				if (keyColumnPrefix != null && nlsColumnName.equals(keyColumnPrefix)) {
					nlsColumnName = nlsColumnName + "0";
				}
				colInfo.setColumnName(nlsColumnName);

				try {
					boolean bContinue;
					if (columnVisibilities != null && columnVisibilities.length > i) {
						// A stored visibility entry wins over the visible argument and only T, in
						// any case, counts as visible; with neither, the column is visible.
						bContinue = "T".equalsIgnoreCase(columnVisibilities[i]);
					} else {
						bContinue = visible == null?true:visible[i];
					}
					colInfo.setColumnVisible(bContinue);
					colInfo.setColumnPosition(order == null?i:order[i]);
					int h = -1;
					if (columnWidthStr != null) {
						// Width -1 leaves the width to be measured by the table.
						h = Integer.parseInt(columnWidthStr[i]);
					}
					colInfo.setColumnWidth(h);
				} catch (Exception e) {
					// Any failure for one column, such as a short width list, a bad number or a
					// short visible array, hides it at its natural position with automatic width.
					colInfo.setColumnVisible(false);
					colInfo.setColumnPosition(i);
					colInfo.setColumnWidth(-1);
				}
				columnInfos.add(colInfo);
			}
			// save values
			saveColumnInfos();
		}
		// recompute LangString
		for (ColumnInfo colInfo : columnInfos) {
			String columnName = colInfo.getColumnName();
			// All prefix-named columns share the prefix's title key.
			if (keyColumnPrefix != null && columnName.startsWith(keyColumnPrefix)) {
				columnName = keyColumnPrefix;
			}
			String nls = AdminMain.getNls(tab.getName() + ".Column." + columnName + ".Title");
			// A lookup result starting with ! is treated as missing and the raw column name is
			// shown.
			colInfo.setColumnNlsName(nls.startsWith("!")?columnName:nls);
		}
	}

	public void setModelData(List<T> newState) {
		clear();
		// Copies the element references into the model's own list, so later changes to the
		// newState list are not seen.
		modelData.addAll(newState);
	}

	public List<T> getModelData() {
		// Returns the live list, not a copy.
		return this.modelData;
	}

	public final void clear() {
		modelData.clear();
	}

	@Override
	public int getRowCount() {
		return modelData.size();
	}

	public final List<ColumnInfo> getColumnInfos() {
		return columnInfos;
	}

	public final ColumnInfo getColumnInfo(String columnName) {
		for (ColumnInfo colIn : columnInfos) {
			// Matches the internal name, not the displayed title; returns null when no column has
			// it.
			if (columnName.equals(colIn.getColumnName())) {
				return colIn;
			}
		}
		return null;
	}

	@Override
	public int getColumnCount() {
		return columnInfos.size();
	}

	@Override
	public String getColumnName(int col) {
		// Header text is the looked-up title, not the internal name.
		return columnInfos.get(col).getColumnNlsName();
	}

	public ColumnInfo getColumnIdentifier(int col) {
		return columnInfos.get(col);
	}

	public boolean isBold(int row) {
		// No row is bold here; the table asks this per model row when choosing the font.
		return false;
	}

	public void saveColumnInfos() {

		if (prefPrefix != null) {
			// save the column config
			try {
				StringBuilder build = new StringBuilder();
				for (ColumnInfo colIn : columnInfos) {
					build.append(colIn.encode()).append(PREFSEP);
				}
				// Drops the trailing separator; with no columns setLength gets -1 and throws, and
				// the catch leaves the preference unchanged.
				build.setLength(build.length() - PREFSEP.length());
				tab.setPreference(prefPrefix + ".ColumnInfos", build.toString());
			} catch (Exception e) {
				// ignore
			}
		}
	}

	@Override
	public void preSort(TableSorter sorter, TableModelListener[] listListeners) {
		// Saves the selection only when exactly one listener is an AdminUIJTable using JTable
		// selection; view rows become model rows because the sort is about to change the view
		// order.
		if (listListeners != null && listListeners.length == 1 && listListeners[0] instanceof AdminUIJTable) {
			AdminUIJTable	table	= (AdminUIJTable) listListeners[0];
			if (table.manageSelection() == false) {
				selectedRows = table.getSelectedRows();
				for (int i = 0; i < selectedRows.length; i++) {
					selectedRows[i] = sorter.viewToModel(selectedRows[i]);
				}
			}
		}
	}

	@Override
	public void postSort(TableSorter sorter, TableModelListener[] listListeners) {
		setSorting(sorter);
		for (int i = 0; i < listListeners.length; i++) {
			if (listListeners[i] instanceof AdminUIJTable) {
				AdminUIJTable	table	= (AdminUIJTable) listListeners[i];

				// restore the selection saved before sorting
				if (table.manageSelection() == false && selectedRows != null) {
					for (int j = 0; j < selectedRows.length; j++) {
						// Maps each saved model row to its new view row and re-adds it to the
						// selection; the array then holds view rows for the scroll step.
						selectedRows[j] = sorter.modelToView(selectedRows[j]);
						table.getSelectionModel().addSelectionInterval(selectedRows[j], selectedRows[j]);
					}
				}
				if (table.manageSelection()) {
					// collect the view positions of the selected rows
					int idx[] = new int[sorter.getTableModel().getRowCount()];
					// For tables keeping their own selection, every model row is checked and the
					// selected ones stored as view rows, then the array is trimmed to the count
					// found.
					this.selectedRows = new int[idx.length];
					int count =  0;
					for (int j = 0; j < idx.length; j ++) {
						if (table.isSelected(j)) {
							selectedRows[count++] = sorter.modelToView(j);
						}
					}
					selectedRows = Arrays.copyOf(selectedRows, count);
				}
				// scroll so that the topmost selected row is visible
				int topRow = Integer.MAX_VALUE;
				for (int j = 0; selectedRows != null && j < selectedRows.length; j++) {
					topRow = Math.min(topRow, selectedRows[j]);
				}
				if (topRow != Integer.MAX_VALUE && table.getParent() instanceof JViewport) {
					JViewport vp = (JViewport) table.getParent();
					Rectangle r	= vp.getViewRect();
					final Rectangle	rect = table.getCellRect(topRow, 0, true);
					int	x=r.x,y=r.y;
					// Scrolls only when the row lies outside the view: up to put it at the top,
					// down to put it at the bottom, e.g. view y 200 height 300 and row y 600
					// height 20 give y = 600 - 300 + 20 = 320.
					if (rect.y < r.y || rect.y > r.y + r.height - rect.height) {
						if (rect.y < r.y) {
							y = rect.y;
						} else if (rect.y > r.y + r.height - rect.height) {
							y = rect.y - r.height + rect.height;
						}
					}
					vp.setViewPosition(new Point(x, y));
				}
			}
		}
		// Cleared so the next sort starts without stale rows.
		selectedRows = null;
	}
}
