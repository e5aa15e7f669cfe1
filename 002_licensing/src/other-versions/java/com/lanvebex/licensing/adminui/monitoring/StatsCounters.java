/*
 * Shows a host's monitoring counters as a two-column name/value table inside a dialog. The
 * constructor wraps the counter array in a Model with localized column headers and records the
 * current host name. showDialog then builds a Table over that model, sizes the table to its
 * content, and passes a header label and a scroll pane to createAndShowDialog. Table renders every
 * cell in a monospaced font with alternating row colors and a tooltip for text wider than its
 * cell. Its sizing overrides make it stretch to a wide viewport but scroll sideways in a narrow
 * one.
 */
package com.lanvebex.licensing.adminui.monitoring;

import com.lanvebex.licensing.admin.util.KeyValue;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.LookAndFeelProperties;
import com.lanvebex.licensing.adminui.dialog.AdminUIDialog;
import com.lanvebex.licensing.adminui.licenseusage.DetailedUsageTableCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

final class StatsCounters extends AdminUIDialog {
	
	/**
	 * Model for {@link Table} to have 2 columns to show different Key Value of an array of {@link KeyValue}.
	 */
	static class Model extends AbstractTableModel {
		
		/**
		 * The array is kept as given, so the row count is its length.
		 */
		private final KeyValue[] data;
		final String nlsName, nlsValue;
		
		Model(final KeyValue[] data, final String nlsName, final String nlsValue) {
			this.data=data;
			this.nlsName=nlsName;
			this.nlsValue=nlsValue;
		}
		
		@Override
		public int getColumnCount() {
			return 2;
		}
		
		@Override
		public String getColumnName(final int column) {
			// Column 0 gets the name header, and every other index gets the value header.
			return column==0 ? nlsName : nlsValue;
		}
		
		@Override
		public Class<?> getColumnClass(final int columnIndex) {
			return String.class;
		}
		
		@Override
		public int getRowCount() {
			return data.length;
		}
		
		@Override
		public Object getValueAt(final int rowIndex, final int columnIndex) {
			// Column 0 shows the key and any other column the value, so the table never reads past
			// two fields.
			return columnIndex==0 ? data[rowIndex].getKey() : data[rowIndex].getValue();
		}
		
	}
	
	/**
	 * Table to show Key Value of an array of {@link KeyValue} with some render fix.
	 */
	static class Table extends JTable {
		
		public Table(final Model model) {
			super(model);
		}
		
		@Override
		public void updateUI() {
			super.updateUI();
			final JLabel l=new JLabel("Z"); // dummy label to calc preferred height
			l.setFont(getFont());
			l.setBorder(LookAndFeelProperties.tableCellBorder);
			// updateUI also runs when the look and feel changes, so the row height follows the
			// current font and cell border.
			setRowHeight(l.getPreferredSize().height);
		}
		
		@Override
		public Component prepareRenderer(final TableCellRenderer renderer, final int row, final int column) {
			final Component c=super.prepareRenderer(renderer, row, column);
			c.setFont(LookAndFeelProperties.tableMonospacedFont);
			if(c instanceof JLabel) {
				final JLabel l=(JLabel)c;
				// check if the value is larger than column width to show as tooltip
				final int stringWidth=getFontMetrics(LookAndFeelProperties.tableMonospacedFont)
								.stringWidth(l.getText());
				final Rectangle rect=getCellRect(row, column, true);
				final String tip;
				// Text measuring 300 pixels in a 200-pixel cell gets a paragraph 200 pixels wide,
				// so the tooltip wraps to the cell width. A cell that fits sets a null tip, which
				// clears the tip left on the shared renderer by an earlier cell.
				if(stringWidth>rect.width) {
					final StringBuilder sb=new StringBuilder("<html><p width=\"").append(rect.width)
									.append("\">").append(l.getText()).append("</p></html>");
					tip=sb.toString();
				}
				else tip=null;
				l.setToolTipText(tip);
			}
			Color fg=getSelectionForeground(), backColor=getSelectionBackground();
			// Unselected rows alternate by parity: row 2 takes the even color and row 3 the odd
			// one.
			if(!isRowSelected(row)){
				fg=getForeground();
	        	backColor=(row&1)==0?LookAndFeelProperties.tableRowEvenColor:LookAndFeelProperties.tableRowOddColor;
	        }
			c.setForeground(fg);
			c.setBackground(backColor);
			return c;
		}
		
		@Override
		public boolean getScrollableTracksViewportWidth() {
			// The table stretches only when auto-resize is on, the parent is a viewport, and that
			// viewport is wider than the table. Otherwise it keeps its own width and the scroll
			// pane scrolls horizontally.
			return autoResizeMode==AUTO_RESIZE_OFF || !(getParent() instanceof JViewport) ? false
							: ((JViewport)getParent()).getWidth()>getPreferredSize().width;
		}
		
		@Override
		public Dimension getPreferredSize() {
			// In a viewport narrower than its natural width, the table reports its minimum size
			// instead. showDialog sets that minimum to the initial preferred size.
			return (getParent() instanceof JViewport
							&& ((JViewport)getParent()).getWidth()<super.getPreferredSize().width)
											? getMinimumSize() : super.getPreferredSize();
		}
		
	}
	
	private final Model model;
	private final String hostName;
	
	/**
	 * Dialog to show list of {@link KeyValue}
	 * 
	 * @param array Array of Key Value to show
	 * @param monitoringTab tab giving the admin main and the current host name
	 */
	public StatsCounters(final KeyValue[] array, final StatsTab monitoringTab) {
		super(monitoringTab.adminMain, "Monitoring.Counters");
		model=new Model(array, getNls("Name.Text"), getNls("Value.Text"));
		// The host name is read once here and used in both the dialog text and the title.
		hostName=monitoringTab.currentHostConnection.getHostName();
	}
	
	public void showDialog() {
		final Table table=new Table(model);
		table.setShowVerticalLines(false);
		table.setShowHorizontalLines(false);
		table.setIntercellSpacing(new Dimension(0, 0));
		new DetailedUsageTableCellRenderer().initClassRendering(table);
		table.getTableHeader().setReorderingAllowed(false);
		final JPanel panel=new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		final String nlsDialogText=getNls("Dialog.Text", hostName);
		panel.add(new JLabel(nlsDialogText, SwingConstants.CENTER));
		// This is measured before the table is placed in a viewport, so it is the table's full
		// content size. Using it as the minimum and viewport size opens the dialog large enough to
		// show the whole table.
		final Dimension prefSize=table.getPreferredSize();
		table.setMinimumSize(prefSize);
		table.setPreferredScrollableViewportSize(prefSize);
		table.setFillsViewportHeight(true);
		createAndShowDialog(AdminMain.getFrame(), "CountersDialog"
						, getNls("Dialog.Title", hostName), panel, new JScrollPane(table)
						, 3);
	}
}
