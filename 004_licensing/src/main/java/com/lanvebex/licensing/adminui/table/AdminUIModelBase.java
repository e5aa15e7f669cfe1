package com.lanvebex.licensing.adminui.table;

import com.lanvebex.licensing.adminui.TableSorter;

import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;

import javax.swing.JViewport;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 * Table model base that keeps the user selection across a sort for AdminUIJTableBase listeners.
 */
public abstract class AdminUIModelBase extends AbstractTableModel{

    /**
     * Holds model indices from preSort until postSort, and view indices during postSort. It is
     * null outside a sort.
     */
    protected int[] selectedRows;
    /**
     * hook allowing subclasses to adjust the table columns; does nothing by default.
     * 
     * @param model
     */
    protected void fixColumns(TableColumnModel model) {
    }

    protected boolean isOdd(int rowCount, int columnCount) {
        // Only the row count matters; columnCount is ignored. For example, 1, 3 and 5 rows give
        // true.
        return rowCount % 2 == 1;
    }

    /**
     * this method allows the specification of the column width based on criterions known only in this model.<br>
     * do not implement the method or return -1 to use the default approach.<br>
     * 
     * @param fm a font metrics to calculate widths if required.
     * @param column
     * @return a hint, in pixels, for the width of the column specified by the column argument.
     */
    public int getPreferredWidth(FontMetrics fm, int column) {
        return -1;
    }

    public void preSort(TableSorter ts, TableModelListener[] listeners)
    {
        // Each AdminUIJTableBase listener overwrites selectedRows, so with several tables only the
        // last one's selection is kept.
        for (final TableModelListener _listener : listeners) {
            if (_listener instanceof AdminUIJTableBase) {
                final AdminUIJTableBase slave = (AdminUIJTableBase) _listener;
                if (!slave.manageSelection()) {
                    this.selectedRows = slave.getSelectedRows();
                    // map view indices to model indices
                    for (int k = 0; k < this.selectedRows.length; k++) {
                        this.selectedRows[k] = ts.viewToModel(this.selectedRows[k]);
                    }                
                }
            }
        }
    }
    
    /**
     * No-op hook, called first by postSort.
     */
    public void setSorting(TableSorter ts) { };

    public void postSort(TableSorter ts, TableModelListener[] listeners) {
        // setSorting runs before any selection is restored.
        this.setSorting(ts);
        // map model indices to view indices once for all tables
        if (this.selectedRows != null) {
            for (int k = 0; k < this.selectedRows.length; k++) {
                this.selectedRows[k] = ts.modelToView(this.selectedRows[k]);
            }
        }
        for (final TableModelListener _listener : listeners) {
            if (_listener instanceof AdminUIJTableBase) {
                final AdminUIJTableBase slave = (AdminUIJTableBase) _listener;
                // restore selection
                if (!slave.manageSelection() && this.selectedRows != null) {
                    for (int k = 0; k < this.selectedRows.length; k++) {
                        slave.getSelectionModel().addSelectionInterval(this.selectedRows[k], this.selectedRows[k]);
                    }
                }
                // retrieve selection
                if (slave.manageSelection()) {
                    // For self-managing tables, selectedRows is rebuilt as the view indices of the
                    // selected model rows.
                    final int[] indexes = new int[ts.getTableModel().getRowCount()];
                    this.selectedRows = new int[indexes.length]; // in view indexes
                    int count = 0;
                    for (int k = 0; k < indexes.length; k++) {
                        if (slave.isSelected(k)) {
                            this.selectedRows[count++] = ts.modelToView(k);
                        }
                    }
                    this.selectedRows = Arrays.copyOf(this.selectedRows, count);

                }
                // scroll to first selected
                int idx = Integer.MAX_VALUE;
                for (final int element : this.selectedRows) {
                    idx = Math.min(idx, element);
                }
                if (idx != Integer.MAX_VALUE && slave.getParent() instanceof JViewport) {
                    final JViewport viewport = (JViewport) slave.getParent();
                    final Rectangle viewRect = viewport.getViewRect();
                    final Rectangle cellRect = slave.getCellRect(idx, 0, true);
                    int x = viewRect.x;
                    int y = viewRect.y;

                    // Same rule as in AdminUIModel: scroll vertically only when the topmost
                    // selected row is not fully visible.
                    if (cellRect.y < viewRect.y || cellRect.y > viewRect.y + viewRect.height - cellRect.height) {
                        if (cellRect.y < viewRect.y)
                            y = cellRect.y;
                        else if (cellRect.y > viewRect.y + viewRect.height - cellRect.height)
                            y = cellRect.y - viewRect.height + cellRect.height;
                    }
                    viewport.setViewPosition(new Point(x, y));
                }
            }
        }
        // Reset so the next sort starts without stale rows.
        this.selectedRows = null;
    }

}
