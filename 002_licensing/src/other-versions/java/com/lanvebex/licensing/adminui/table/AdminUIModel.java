package com.lanvebex.licensing.adminui.table;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUITab;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JViewport;
import javax.swing.event.TableModelListener;

/**
 * Table model for AdminUI tables. To implement a new table, create a subclass of AdminUIModel
 * and a subclass of AdminUIJTable to associate with the AdminUIModel subclass.
 * <p>
 * Your subclass must implement the following method:
 * <ul>
 *   <li>Object getValueAt(int rowIndex, int columnIndex)</li>
 * </ul>
 * If you need special fonts or colors, look at the {@code AdminUIJTable} methods to override.
 *
 */
public abstract class AdminUIModel<T> extends AdminUIModelBase {
	/** Parent tab for this model */
	protected final AdminUITab tab;

	/** The data stored in this model */
	protected final List<T> modelData = new ArrayList<>();

	/** Name for the variables to store and retrieve preferences with */
	private final String prefName;

	/** The configuration of the columns of the table */
	private final List<ColumnInfo> columnInfos;

	/** A separator for items in multiple-value preferences */
	private static final String PREFSEP = ",";

	/**
	 * Constructor
	 *
	 * @param parentTab the UI container tab
	 * @param prefName name for the variables to store and retrieve preferences
	 * @param columnNames mnemonic names of columns
	 * @param onlyListed indicates if only the columns specified in the column names list are to be
	 *    used, or if any unspecified columns retrieved from the preferences should also be included
	 * @param defaultVisible array of booleans, in column name order, with true items indicating
	 *    which columns should be visible by default, or null if all columns should be visible
	 * @param singleSingleIdentifier if non-null, all column names starting with this string
	 *    share this string's title, and a column named exactly this string gets a "0" suffix
	 */
	public AdminUIModel(AdminUITab parentTab, String prefName, String[] columnNames, boolean onlyListed, boolean[] defaultVisible,
			String singleSingleIdentifier) {
		// Set true whenever the column setup differs from what was stored: defaults were built,
		// columns were appended, or positions were renumbered.
		boolean updatePrefs = false; //do not store preferences by default
		tab = parentTab;
		this.prefName = prefName;
		columnInfos = new ArrayList<>();

		Map<String, ColumnInfo> colInfosMap = new HashMap<>();

		if (prefName != null) {
			// This older preference is deleted on every start and never read.
			parentTab.removePreference(prefName + ".ColumnSettings"); //get rid of old value

			// see if there's a new preference to process
			String prefVal = parentTab.getPreference(prefName + ".ColumnDefs");

			// Lookup order is ColumnDefs, then Columns, then ColumnInfos; only the first one found
			// is decoded.
			if (prefVal == null) {
				// ...if not, see if there's an old preference to process
				prefVal = parentTab.getPreference(prefName + ".Columns");
			}

			if (prefVal == null) {
				// ...last chance - see if there's a really old preference to process
				prefVal = parentTab.getPreference(prefName + ".ColumnInfos");
			}

			if (prefVal != null) {
				// try to process the new or old preferences found
				try {
					// Entries are collected here and added only after every part decodes, so a
					// part that fails to decode leaves columnInfos empty and the defaults below
					// are built.
					List<ColumnInfo> tempColInfos = new ArrayList<>();

					String[] parts = prefVal.split(PREFSEP);
					for (String part : parts) {
						ColumnInfo ci = ColumnInfo.decode(part);
						// The first entry for a name wins. With onlyListed, names that are not in
						// columnNames are dropped.
						if (!colInfosMap.containsKey(ci.getColumnName()) &&
								(!onlyListed || Arrays.asList(columnNames).contains(ci.getColumnName()))) {
							// not a duplicate, add it
							colInfosMap.put(ci.getColumnName(), ci);
							tempColInfos.add(ci);
						}
					}

					columnInfos.addAll(tempColInfos);
				} catch (Exception e) {
					// ignore errors
				}
			}
		}

		// Also reached when every stored entry was a duplicate or was filtered out.
		if (columnInfos.isEmpty()) {
			// no preferences were found - set up the defaults
			updatePrefs = true;

			String s;
			String[] order = null;
			// Empty arrays make vis[i] and width[i] throw below, which leaves the default
			// visibility and width in place.
			String[] vis = new String[0];
			String[] width = new String[0];
			if (prefName != null) {
				if ((s = parentTab.getPreference(prefName + ".ColumnOrder")) != null) {
					order = s.split(PREFSEP);
				}
				if ((s = parentTab.getPreference(prefName + ".ColumnVisibility")) != null) {
					vis = s.split(PREFSEP);
				}
				if ((s = parentTab.getPreference(prefName + ".ColumnWidth")) != null) {
					width = s.split(PREFSEP);
				}
			}
			int[] newPos = new int[0];
			if (order != null) {
				try {
					newPos = new int[order.length];
					for (int i = 0; i < order.length; i++) {
						// Inverts the stored order. For "2,0,1", newPos becomes {1,2,0}, so column
						// 0 gets position 1. A bad entry stops the loop and leaves zeros, and the
						// resulting duplicate positions are renumbered further down.
						newPos[Integer.parseInt(order[i])] = i;
					}
				} catch (Exception e) {
					// ignore errors
				}
			}

			for (int i = 0; i < columnNames.length; i++) {
				ColumnInfo ci = new ColumnInfo();
				String colName = columnNames[i];
				if ((singleSingleIdentifier != null) && colName.equals(singleSingleIdentifier)) {
					colName += "0"; //has only a single column, so force ending in 0
				}
				ci.setColumnName(colName);
				// Any stored visibility value overrides this default. Only "T", in any case, means
				// visible.
				ci.setColumnVisible((defaultVisible == null) || defaultVisible[i]);

				ci.setColumnPosition(i);
				// Stays -1 unless a stored width parses as an int.
				ci.setColumnWidth(-1);
				try {
					ci.setColumnVisible("T".equalsIgnoreCase(vis[i]));
				} catch (Exception e) {
					// ignore errors
				}
				try {
					ci.setColumnPosition(newPos[i]);
				} catch (Exception e) {
					// ignore errors
				}
				try {
					ci.setColumnWidth(Integer.parseInt(width[i]));
				} catch (Exception e) {
					// ignore errors
				}
				columnInfos.add(ci);
			}
		}

		// Rebuilt from the final list, because the defaults path never filled the map.
		colInfosMap.clear();
		for (ColumnInfo ci : columnInfos) {
			colInfosMap.put(ci.getColumnName(), ci);
		}

		// see if any columns weren't found in the preferences, add them now
		for (String colName : Arrays.stream(columnNames).filter((s) -> !colInfosMap.containsKey(s)).toArray(String[]::new)) {
			// Names starting with the identifier are skipped, since that group is already covered
			// by its "0"-suffixed column or by stored entries.
			if ((singleSingleIdentifier != null) && colName.startsWith(singleSingleIdentifier)) {
				continue;
			}
			updatePrefs = true;
			ColumnInfo ci = new ColumnInfo();
			ci.setColumnName(colName);
			ci.setColumnVisible(true);
			ci.setColumnPosition(columnInfos.size());
			ci.setColumnWidth(-1);
			columnInfos.add(ci);
		}

		// make sure the column positions are valid
		int numPos = columnInfos.size();

		List<ColumnInfo> tempList = new ArrayList<>(columnInfos);
		// The sort works on a copy, so columnInfos keeps its list order.
		tempList.sort((a, b) -> (a.getColumnPosition() - b.getColumnPosition()));

		boolean needFix = false;
		for (int i = 0; i < tempList.size(); i++) {
			int value = tempList.get(i).getColumnPosition();

			// should not be greater than the number of columns
			// should not duplicate a column number used by an earlier entry
			for (int j = 0; j < i; j++) {
				// Flags any position at or past the column count, or any position repeated from an
				// earlier entry.
				if ((value >= numPos) || (tempList.get(j).getColumnPosition() == value)) {
					needFix = true;
				}
			}
		}

		if (needFix) {
			// Discards all stored positions and numbers the columns in list order.
			for (int i = 0; i < numPos; i++) {
				columnInfos.get(i).setColumnPosition(i);
			}
			updatePrefs = true;
		}

		for (ColumnInfo ci : columnInfos) {
			String name = ci.getColumnName();
			// Every column in the identifier group looks up the one shared title.
			if ((singleSingleIdentifier != null) && name.startsWith(singleSingleIdentifier)) {
				name = singleSingleIdentifier;
			}

			String value = AdminMain.getNls("TableColumn." + name + ".Title");
			// When no title exists, the internal column name is shown instead.
			if (!value.startsWith("!")) { //missing NLS entries start with !, and are not valid
				name = value; //valid title found, use it
			}
			ci.setColumnNlsName(name);
		}

		if (updatePrefs) {
			// Writes the ColumnDefs form, so later starts read the newest preference first.
			saveColumnInfos();
		}
	}

	/**
	 * Sets the data in the table model, replacing any data already held.
	 *
	 * @param newData model data to set
	 */
	public void setModelData(List<T> newData) {
		// No table event is fired here; callers must notify listeners. newData must not be the
		// list from getModelData(), because clear() would empty it before the copy.
		clear();

		modelData.addAll(newData);
	}

	/**
	 * Gets the model data held in this table model.
	 *
	 * @return the data
	 */
	public List<T> getModelData() {
		// This is the live list; changes to it show in the table without firing any event.
		return modelData;
	}

	/**
	 * Clears out the data stored in this table model.
	 */
	public final void clear() {
		modelData.clear();
	}

	@Override
	public int getRowCount() {
		return modelData.size();
	}

	/**
	 * Returns the configuration of the columns. Not made a part of {@code AdminUIJTable}, as
	 * some overridden methods need to know what the columns represent (and may be specific to
	 * the model in use).
	 *
	 * @return the column order
	 */
	public final List<ColumnInfo> getColumnInfos() {
		// This is the live list; call saveColumnInfos() to store any change made through it.
		return columnInfos;
	}

	/**
	 * Returns the column information for a specific column.
	 *
	 * @param colName name of the column
	 * @return the column information for the column, or null if no such column defined
	 */
	public final ColumnInfo getColumnInfo(String colName) {
		// colName must be non-null. When names repeat, the first match is returned.
		return columnInfos.stream().filter((ci) -> colName.equals(ci.getColumnName())).findFirst().orElse(null);
	}

	@Override
	public int getColumnCount() {
		return columnInfos.size();
	}

	@Override
	public String getColumnName(int column) {
		// The index is the list index in columnInfos, and the value is the translated title.
		return columnInfos.get(column).getColumnNlsName();
	}

	/**
	 * Gets information related to a table column.
	 *
	 * @param column position in the table for the column
	 * @return the column information for the column number requested
	 */
	public ColumnInfo getColumnIdentifier(int column) {
		return columnInfos.get(column);
	}

	/**
	 * Returns the image icon associated with the specified row. Must be overridden by a model
	 * using images in the tables.
	 *
	 * @param index index of the image to return
	 * @return null
	 */
	public Icon getIcon(int index) {
		return null;
	}

	/**
	 * Saves the configuration of the columns. Only saved if a preference name was provided.
	 */
	public void saveColumnInfos() {
		if (prefName != null) {
			try {
				StringBuilder prefVal = new StringBuilder();
				columnInfos.forEach((ci) -> prefVal.append(ci.encode()).append(","));
				// With no columns the length would go negative and throw; the catch means nothing
				// is saved in that case.
				prefVal.setLength(prefVal.length() - 1); //drop trailing separator
				tab.setPreference(prefName + ".ColumnDefs", prefVal.toString());
			} catch (Exception e) {
				// ignore errors
			}
		}
	}

	@Override
	public void preSort(TableSorter tableSorter, TableModelListener[] tableModelListeners) {
		// Selection is captured only when a single AdminUIJTable is listening. The rows are
		// converted to model indexes while the old sort mapping still exists.
		if ((tableModelListeners != null) && (tableModelListeners.length == 1) && (tableModelListeners[0] instanceof AdminUIJTable)) {
			selectedRows = ((AdminUIJTable) tableModelListeners[0]).getSelectedRows();
			for (int i = 0; i < selectedRows.length; i++) {
				selectedRows[i] = tableSorter.viewToModel(selectedRows[i]);
			}
		}
	}

	@Override
	public void postSort(TableSorter tableSorter, TableModelListener[] tableModelListeners) {
		// Runs before modelToView below, so any sort keys it adds are used when the mapping is
		// rebuilt lazily.
		setSorting(tableSorter);
		// tableModelListeners must be non-null here, unlike in preSort.
		for (int i = 0; i < tableModelListeners.length; i++) {
			if (tableModelListeners[i] instanceof AdminUIJTable) {
				AdminUIJTable table = (AdminUIJTable) tableModelListeners[i];

				// reset selected rows
				if (selectedRows != null) {
					for (int j = 0; j < selectedRows.length; j++) {
						selectedRows[j] = tableSorter.modelToView(selectedRows[j]);
						// Adds to the selection instead of replacing it; the data-changed event
						// fired during the sort has already cleared it.
						table.getSelectionModel().addSelectionInterval(selectedRows[j], selectedRows[j]);
					}
				}

				// try to scroll to keep first selected item visible
				int topSelection = Integer.MAX_VALUE;
				if (selectedRows != null) {
					for (int j = 0; j < selectedRows.length; j++) {
						topSelection = Math.min(topSelection, selectedRows[j]);
					}
				}

				if ((topSelection != Integer.MAX_VALUE) && (table.getParent() instanceof JViewport)) {
					JViewport vp = (JViewport) table.getParent();
					Rectangle visibleRect = vp.getViewRect();
					Rectangle cellRect = table.getCellRect(topSelection, 0, true);

					// If the cell is inside the view, the union equals the view and nothing moves.
					// If the cell is above, the view top moves to the cell. If it is below, the
					// bottoms are aligned: view y=100 h=200 with cell y=400 h=20 gives
					// bottomY=100+320-200=220, showing 220..420.
					Rectangle r = visibleRect.union(cellRect);
					int topY = r.y;
					// if size of row is bigger than visible, need to adjust
					int bottomY = topY + r.height - visibleRect.height;
					int visibleTop = visibleRect.y;
					vp.setViewPosition(new Point(visibleRect.x, ((r.equals(visibleRect) || (topY < visibleTop))) ? topY : bottomY));
				}
			}
		}

		// Cleared so a later postSort with no matching preSort cannot restore stale rows.
		selectedRows = null;
	}

	public String getToolTipText(int row, int column) {
		return null;
	}

	public boolean showToolTip() {
		return false;
	}
}
