package com.lanvebex.licensing.adminui.table;

import com.lanvebex.licensing.util.Misc;

import java.awt.FontMetrics;

import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 * Base class of the table model for the AdminUI tables.
 *
 */
public abstract class AdminUIModelBase extends AbstractTableModel {
	/**
	 * Indicate which rows were originally selected, in model indexes. Must be set in preSort()
	 * and then used in postSort() to put the selected rows back after a sort occurs.
	 */
	protected int[] selectedRows;

	/**
	 * Allows the table model to adjust the columns of the table.
	 *
	 * @param tc table column model to fix
	 */
	protected void fixColumns(TableColumnModel tc) {
		// do nothing by default
	}

	/**
	 * Indicates if the row/column value within a table indicates an odd row.
	 *
	 * @param row row number to check
	 * @param column column number to check
	 * @return true if row is odd, false otherwise
	 */
	protected boolean isOdd(int row, int column) {
		// The column is ignored by default; subclasses can override this to use it.
		return Misc.bitsSet(row, 1);
	}

	/**
	 * Returns the preferred width for the column, if it is desired to specify a width for a certain
	 * column based on data found in the model. If -1 is returned, the default calculated width will
	 * be used.
	 *
	 * @param fm FontMetrics to use in the calculations
	 * @param column column number to get the width for, based on the model's column positions
	 * @return width desired for the column, in pixels, or -1 if no preference
	 */
	public int getPreferredWidth(FontMetrics fm, int column) {
		// -1 leaves the width to the table's own calculation.
		return -1;
	}

	/**
	 * Called before a sort occurs. Used to capture state as needed prior to when the table model
	 * has been modified.
	 *
	 * @param table table model about to be sorted
	 * @param tableModelListeners listeners that have been set to handle changes in the table data
	 */
	public abstract void preSort(TableSorter table, TableModelListener[] tableModelListeners);

	/**
	 * Called after a sort has occurred (and changeListener has been called). Used to reset the
	 * table state as needed.
	 *
	 * @param table table model that was just sorted
	 * @param tableModelListeners listeners that have been set to handle changes in the table data
	 */
	public abstract void postSort(TableSorter table, TableModelListener[] tableModelListeners);

	/**
	 * Sets the sorting for a table. If required by the model, ask the sorter to add the appropriate
	 * sorting columns and fields to add to the sorter. No return value - the sorter must contain
	 * the specifications for the sorting to perform.
	 *
	 * @param table sorter to use to perform the sort
	 */
	public void setSorting(TableSorter table) {
		// do nothing if not redefined
	}
}
