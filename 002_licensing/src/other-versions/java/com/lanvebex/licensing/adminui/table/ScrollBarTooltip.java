package com.lanvebex.licensing.adminui.table;

import com.lanvebex.licensing.adminui.AdminMain;

import java.awt.Point;
import java.text.NumberFormat;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Adds tooltips to the vertical scrollbar to show which rows are currently visible.
 *
 */
public class ScrollBarTooltip implements ChangeListener {
	private JTable table;

	/**
	 * Constructor.
	 *
	 * @param table parent table this tooltip applies to
	 */
	public ScrollBarTooltip(JTable table) {
		this.table = table;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// Registered on the viewport by makeScrollPane, so events come from the viewport.
		if (e.getSource() instanceof JViewport) {
			JViewport vp = (JViewport) e.getSource();

			if (vp.getParent() instanceof JScrollPane) {
				JScrollBar vsb = ((JScrollPane) vp.getParent()).getVerticalScrollBar();

				if ((vsb != null) && vsb.isVisible()) {
					// Row count comes from the table's model, so it is the count of all rows and
					// not only the visible ones.
					int rowsTotal = table.getModel().getRowCount();

					Point p1 = vp.getViewPosition();
					// create a point just below the bottom of the view
					Point p2 = new Point(p1.x, p1.y + vp.getSize().height + 5);
					// find the row of the first and last visible rows
					int first = table.rowAtPoint(p1);
					// p2 lies 5 pixels below the view, so its 0-based row equals the 1-based
					// number of the last row shown. With 20-pixel rows and a view at y=0, h=200,
					// p2.y=205 gives row 10, and the tooltip shows rows 1 to 10.
					int last = table.rowAtPoint(p2);

					// last may be -1 if total rows do not fill window
					if (last == -1) {
						// rowAtPoint returns -1 below the final row, so the last row shown is the
						// total.
						last = rowsTotal;
					}

					// first is -1 when the view position is over no row, for example when the
					// table is empty.
					if (first > -1) {
						// add 1 as offset doesn't start at 1
						first++;
						// Formats with the default locale, including its grouping separators.
						NumberFormat n = NumberFormat.getInstance();
						String sFirst = n.format(first);
						String sLast = n.format(last);
						String sTotal = n.format(rowsTotal);
						vsb.setToolTipText(AdminMain.getNls("TableVerticalScrollBar.ShortHelp", sFirst, sLast, sTotal));
					} else { //not visible for some reason (table rows being re-laid out?)
						vsb.setToolTipText(null);
					}
				}
			}
		}
	}

	/**
	 * Adds scroll bars, shown as needed, to a table, and adds the tooltips to the vertical scroll bar.
	 *
	 * @param table table to add the scroll bar to
	 * @return JScrollPane with the table as the content
	 */
	public static JScrollPane makeScrollPane(JTable table) {
		JScrollPane sp = new JScrollPane(table);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Repainting the whole view on each scroll ensures a change event, and so a tooltip
		// update, on every move.
		sp.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE); // always redraw, for better tooltip
		sp.getViewport().addChangeListener(new ScrollBarTooltip(table));
		return sp;
	}
}
