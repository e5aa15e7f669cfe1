/*
 * Swing table that shows an AdminUIModel through a TableSorter and keeps the user's column layout
 * in the model's ColumnInfo objects. The constructor calls layoutColumns, which tags each column
 * with its ColumnInfo, applies stored or measured widths, orders and hides columns, and returns
 * the total width used as the preferred width. Later, user resizes reach doLayout and user drags
 * reach columnMoved; each writes the change into the ColumnInfo and asks the model to save it.
 * prepareRenderer styles every cell from model flags: font, selection, row colour, striping and
 * alignment by value type.
 */
package com.lanvebex.licensing.adminui.table;

import com.lanvebex.licensing.adminui.LookAndFeelProperties;
import com.lanvebex.licensing.adminui.TableSorter;
import com.lanvebex.licensing.adminui.impl.AdminUITransferHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JLabel;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class AdminUIJTable extends AdminUIJTableBase {
	/**
	 * Same object as the sorter's table model, held with its own type for the column and row style
	 * calls.
	 */
	private AdminUIModel<?> model	= null;
	/**
	 * True only while layoutColumns runs, so columnMoved ignores the moves it makes itself.
	 */
	private boolean			inLayoutColumns;

	public AdminUIJTable(TableSorter sorter) {
		super(sorter);
		model = (AdminUIModel<?>) sorter.getTableModel();

		setShowVerticalLines(false);
		setShowHorizontalLines(false);
		setFillsViewportHeight(true);

		setIntercellSpacing(new Dimension(0, 0));
		@SuppressWarnings ("unused")
		AdminUITransferHandler transferHandler = new AdminUITransferHandler(this);
		sorter.setTableHeader(getTableHeader());

		// Preferred width is the sum of the visible column widths; with auto resize off the
		// columns are not squeezed to fit, so an enclosing scroll pane can scroll sideways.
		setPreferredSize(new Dimension(layoutColumns(), getPreferredSize().height));
		// no auto resizing
		setAutoResizeMode(AUTO_RESIZE_OFF);
	}

	/**
	 * prepareRenderer override
	 *
	 * @param tableCellRenderer
	 * @param rowModel
	 * @param vColIndex
	 */
	@Override
	public Component prepareRenderer(TableCellRenderer tableCellRenderer, int rowModel, int vColIndex) {
		Component c = super.prepareRenderer(tableCellRenderer, rowModel, vColIndex);
		// viewToModel turns the row passed in into a model index; viewRow holds that model index
		// and is what the model style queries receive.
		int viewRow = ((TableSorter) this.getModel()).viewToModel(rowModel);

		c.setFont(model.isBold(viewRow) ? LookAndFeelProperties.tableBoldFont : LookAndFeelProperties.tableFont);

		boolean selected;
		// When the base class keeps its own selection it is asked by model row, otherwise the
		// JTable selection is asked by the passed row.
		if (manageSelection()) {
			selected = isSelected(viewRow);
		} else {
			selected = isRowSelected(rowModel);
		}
		if (selected) {
			c.setBackground(getSelectionBackground());
			// we use the Table color
			c.setForeground(getSelectionForeground());
		} else {
			Color col;
			if ((col = getForegroundColor(viewRow)) != null) {
				c.setForeground(col);
			} else if (tableCellRenderer instanceof CustomRenderer == false) {
				c.setForeground(getForeground());
			}
			// Striping is decided by the model from both indices.
			c.setBackground(model.isOdd(rowModel, viewRow) ? LookAndFeelProperties.tableRowOddColor : LookAndFeelProperties.tableRowEvenColor);
		}

		if (c instanceof JLabel) {
			JLabel l = (JLabel) c;
			l.setBorder(LookAndFeelProperties.tableCellBorder);
			Object value = getValueAt(rowModel, vColIndex);
			// A lone dash is centred, numbers are right aligned and anything else is left aligned.
			if (("-").equals(value)) {
				l.setHorizontalAlignment(SwingConstants.CENTER);
			} else if (value instanceof Number) {
				l.setHorizontalAlignment(SwingConstants.RIGHT);
			} else {
				l.setHorizontalAlignment(SwingConstants.LEFT);
			}
		}
		return c;
	}

    @Override
	public void doLayout() {
    	TableColumn   tc;
        // Only a header drag resize is handled here; a null resizing column means an ordinary
        // layout pass.
        if ((tc = tableHeader.getResizingColumn()) != null) {
        	Object ident = tc.getIdentifier();
        	boolean changed = false;
        	if (ident != null && ident instanceof ColumnInfo) {
        		if (((ColumnInfo) ident).getColumnWidth() != tc.getWidth()) {
                    ((ColumnInfo) ident).setColumnWidth(tc.getWidth());
                    changed = true;
        		}
        	}

            // Auto resize is off, so the table must itself grow or shrink to the new column total,
            // and the viewport view size follows so the scroll bars match; widening one column by
            // 40 makes the table 40 pixels wider.
            Dimension	dim = new Dimension(getColumnModel().getTotalColumnWidth(), getHeight());
            setSize(dim);
            setPreferredSize(dim);

            if (getParent() instanceof JViewport) {
            	JViewport vp = (JViewport) getParent();
            	vp.setViewSize(dim);
            }
            // Saves only when the stored width really changed, not on every layout pass during the
            // drag.
            if (changed) {
            	model.saveColumnInfos();
            }
        }
    	super.doLayout();
    }

    /**
     * Compute the column width, including column display, column sizing, column order
     *
     * @return the total width of the visible columns
     */
	private final int layoutColumns() {
		inLayoutColumns = true;
		// base value of field padding and (constant) margin
		int	padding = 21;
        int i, j, ncol;
        int totalWidth = 0;
        TableColumnModel tcm = tableHeader.getColumnModel();
        ncol = model.getColumnCount();

        for (i = 0; i < ncol; i++) {
        	tcm.getColumn(i).setIdentifier(model.getColumnIdentifier(i));
        }

        FontMetrics fm = this.getFontMetrics(getFont());

        int n = -1;
        int widths[] = new int[ncol];
        // compute width
        for (j = 0; j < tcm.getColumnCount(); j++) {
            if (model.getColumnIdentifier(j).isColumnVisible() == false) continue;
            int width = model.getColumnIdentifier(j).getColumnWidth();
            // compute preferred size
            if (width == -1) {
                // Width -1 means not set; the column then takes the larger of header text plus
                // padding and the model's content width plus 5, e.g. header 60 px and content 100
                // px give max(81, 105) = 105.
                width = Math.max(fm.stringWidth(tcm.getColumn(j).getHeaderValue().toString())+padding, model.getPreferredWidth(fm, j)+5);
            }
            // set width
            tcm.getColumn(j).setPreferredWidth(width);
            // widths is indexed by model column; hidden columns keep 0 and add nothing to the
            // total.
            widths[j] = width;
        }

        // compute order
        int order[] = new int[ncol];
        for (i = 0; i < order.length; i++) {
            // Inverts the stored positions so order[p] is the model column shown at position p,
            // e.g. positions {2,0,1} give order {1,2,0}; positions must be a permutation of
            // 0..ncol-1, or an index goes out of range or a slot stays 0.
            order[model.getColumnIdentifier(i).getColumnPosition()] = i;
        }

        // move columns in table depending on order
        TableColumn tc;
        for (i = 0; i < order.length; i++) {
            // Columns are moved while all are still present, so positions count hidden columns
            // too; each move fires columnMoved, which inLayoutColumns silences.
            tcm.moveColumn(tcm.getColumnIndex(model.getColumnIdentifier(order[i])), i);
        }

        for (i = 0; i < ncol; i++) {
            // Hidden columns are removed only after ordering, so the remaining ones keep their
            // relative order.
            if (model.getColumnIdentifier(i).isColumnVisible() == false) {
                tc = tcm.getColumn(tcm.getColumnIndex(model.getColumnIdentifier(i)));
                tcm.removeColumn(tc);
            }
        }

        // model specific fix visible columns
        model.fixColumns(tcm);

        // Sums the widths of the columns still in the column model after fixColumns, matched by
        // identifier.
        for (i = 0; i < ncol; i++) {
            for (j = 0; j < tcm.getColumnCount(); j++) {
            	if (model.getColumnIdentifier(i).equals(tcm.getColumn(j).getIdentifier())) {
            		totalWidth += widths[i];
            	}
            }
        }

    	inLayoutColumns = false;
    	return totalWidth;
    }

    /**
     * Called when a column move occurs
     *
     * @param e
     */
    @Override
	public void columnMoved(TableColumnModelEvent e){
        super.columnMoved(e);
        // Moves made by layoutColumns and events with equal indices change no stored order and are
        // skipped.
        if (inLayoutColumns || e.getFromIndex() == e.getToIndex()) {
        	return;
        }
        TableColumnModel tcm = (TableColumnModel) e.getSource();
        Object identFrom = tcm.getColumn(e.getFromIndex()).getIdentifier();
        Object identTo   = tcm.getColumn(e.getToIndex()).getIdentifier();
        ColumnInfo from = (ColumnInfo) identFrom;
        ColumnInfo to   = (ColumnInfo) identTo;
        // Swaps the stored positions of the two columns, which keeps the positions a permutation
        // as layoutColumns needs; e.g. positions 3 and 4 become 4 and 3.
        int tmp = from.getColumnPosition();
        from.setColumnPosition(to.getColumnPosition());
        to.setColumnPosition(tmp);

        model.saveColumnInfos();
    }

}
