/*
 * A sortable admin table with striped rows, cells aligned by value type and an optional per-row
 * colour. Column widths and order are restored from per-column info and saved again when the user
 * resizes or drags columns. Typed characters build a lowercase search string in the nested find
 * action, which scans cells row by row, scrolls the hit into view and repaints. The renderer then
 * highlights the match with HTML, and F3 jumps to the next match. Column layout runs once in the
 * constructor under a flag that stops its own column moves from being saved.
 */
package com.lanvebex.licensing.adminui.table;

import com.lanvebex.licensing.adminui.AdminUITransferHandler;
import com.lanvebex.licensing.adminui.LookAndFeelProperties;
import com.lanvebex.licensing.adminui.licenseusage.UsageCounter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class AdminUIJTable extends AdminUIJTableBase implements KeyListener
{
	/**
	 * Holds the type-ahead search state: the lowercase search string and the cell of the current
	 * match. A row and column of -1 mean there is no match.
	 */
	private static class FindAction extends AbstractAction
	{
		private String searchString;
		private int currentRow;
		private int currentColumn;
		private final JTable table;
		
		public FindAction(JTable table)
		{
			super("FindAction");
			this.table = table;
			clear();
		}

		/**
		 * F3 handler. It steps one cell past the current match, wrapping to the next row and from
		 * the last row back to row 0, then searches from there. It does nothing when no search is
		 * active or the last search found nothing.
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (!searchString.isEmpty() && currentRow != -1)
			{
				int nextRow = currentRow;
				int nextColumn = currentColumn + 1;
				if (nextColumn >= table.getColumnCount())
				{
					nextColumn = 0;
					nextRow++;
					if (nextRow >= table.getRowCount())
						nextRow = 0;
				}
				find(nextRow, nextColumn);
			}
		}

		void clear()
		{
			searchString = "";
			currentColumn = -1;
			currentRow = -1;
		}

		boolean isSearchActive()
		{
			return !searchString.isEmpty();
		}

		void find()
		{
			find(currentRow, currentColumn);
		}

		/**
		 * Scans from the start cell to the end of the table, then rows 0 up to the start row, then
		 * the start row again from column 0, so every cell is tried and the first hit wins.
		 * Example for a 3x4 table started at (1,2): cells (1,2) and (1,3), then row 2, then row 0,
		 * then row 1 columns 0 to 3. A negative row starts the scan at (0,0). With no hit, the
		 * current cell is reset to -1. The repaint refreshes the highlighting either way.
		 */
		void find(int initialRow, int initialColumn)
		{
			int startRow = initialRow;
			int startColumn = initialColumn;
			if (startRow < 0)
			{
				startRow = 0;
				startColumn = 0;
			}
			int endRow = startRow;
			int endColumn = startColumn;
			boolean found = false;
			for (int row=startRow; row<table.getRowCount(); row++)
			{
				int column = (row == startRow) ? startColumn : 0;
				for (; column<table.getColumnCount(); column++)
					if (test(row, column))
					{
						found = true;
						break;
					}
				if (found)
					break;
			}
			if (!found)
			{
				for (int row=0; row<endRow; row++)
				{
					for (int column=0; column<table.getColumnCount(); column++)
						if (test(row, column))
						{
							found = true;
							break;
						}
					if (found)
						break;
				}
			}
			if (!found)
			{
				for (int column=0; column<table.getColumnCount(); column++)
					if (test(endRow, column))
					{
						found = true;
						break;
					}
			}
			if (!found)
			{
				currentColumn = -1;
				currentRow = -1;
			}
			table.repaint();
		}
		
		/**
		 * Matches against the text a CustomRenderer would show, otherwise String.valueOf,
		 * lowercased so matching ignores case. A hit becomes the current cell and is scrolled into
		 * view.
		 */
		private boolean test(int row, int column)
		{
			Object value = table.getValueAt(row, column);
			String string;
			TableCellRenderer renderer = table.getCellRenderer(row, column);
			if (renderer instanceof CustomRenderer)
				string = ((CustomRenderer) renderer).valueToString(value);
			else
				string = String.valueOf(value);
			if (string != null && string.toLowerCase().indexOf(searchString) != -1)
			{
				currentRow = row;
				currentColumn = column;
				makeVisible(table, table.getCellRect(row, column, true));
				return true;
			}
			return false;
		}
		
		public final String getSearchString()
		{
			return searchString;
		}
		
		public final void setSearchString(String newSearchString)
		{
			searchString = newSearchString.toLowerCase();
		}
		
		public final int getCurrentRow()
		{
			return currentRow;
		}
		
		public final int getCurrentColumn()
		{
			return currentColumn;
		}
	}

	/**
	 * Scrolls only when the target is not fully visible, and places the cell roughly in the middle
	 * of the viewport; the passed rect is modified. Example in a tall table: viewport at y 500
	 * with height 200, cell at y 1000 with height 20. Top is 900, which is past 500, so the rect
	 * moves to the bottom value 1090. Scrolling that into view shows 910 to 1110, with the cell
	 * near the middle.
	 */
	public static final void makeVisible(JTable table, Rectangle visibleRect)
	{
		Rectangle visible = table.getVisibleRect();
		if (!visible.contains(visibleRect))
		{
			int top = Math.max(visibleRect.y - visible.height / 2, 0);
			int bottom = Math.min(visibleRect.y + (visible.height - visibleRect.height) / 2, table.getHeight() - visibleRect.height);
			if (top <= visible.y)
				visibleRect.y = top;
			else
				visibleRect.y = bottom;
			table.scrollRectToVisible(visibleRect);
		}
	}

	private final AdminUIModel<?> model;
	private final FindAction findAction;
	/**
	 * Set while layoutColumns runs, so columnMoved ignores the moves it makes.
	 */
	private boolean inLayoutColumns;
	/**
	 * Time of the last typed search character, compared against the reset interval below.
	 */
	private long lastTime;
	/**
	 * Pause in milliseconds after which typing starts a new search instead of extending the
	 * current one.
	 */
	private static final long maxTime = 2000L;

	/**
	 * The preferred width comes from layoutColumns, and auto-resize is turned off so those widths
	 * are kept and the table scrolls sideways instead. F3 is bound to the find action through the
	 * action's name in both the focused input map and the action map.
	 */
	public AdminUIJTable(final TableSorter newModel)
	{
		super(newModel);
		newModel.setTable(this);
		this.model = (AdminUIModel<?>) newModel.getTableModel();
		setShowVerticalLines(false);
		setShowHorizontalLines(false);
		setFillsViewportHeight(true);
		setIntercellSpacing(new Dimension(0, 0));

		new AdminUITransferHandler(this);
		
		setPreferredSize(new Dimension(layoutColumns(), getPreferredSize().height));

		setAutoResizeMode(AUTO_RESIZE_OFF);
		addKeyListener(this);

		findAction = new FindAction(this);
		KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0);
		InputMap inputMap = getInputMap(WHEN_FOCUSED);
		ActionMap actionMap = getActionMap();
		inputMap.put(key, findAction.getValue(AbstractAction.NAME));
		actionMap.put(findAction.getValue(AbstractAction.NAME), findAction);
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
	{
		Component component = super.prepareRenderer(renderer, row, column);

		// The sorter maps the view row to the model row, which is what the icon, tooltip and
		// colour lookups use.
		int modelRow = ((TableSorter) getModel()).viewToModel(row);
		
		if (component instanceof JLabel)
		{
			Icon icon = model.getIcon(modelRow);
			((JLabel) component).setIcon(icon);
			
			if(model.showToolTip())
				((JLabel) component).setToolTipText(model.getToolTipText(modelRow, convertColumnIndexToModel(column)));
		}
		if (isRowSelected(row))
		{
			component.setBackground(getSelectionBackground());
			component.setForeground(getSelectionForeground());
		}
		else
		{
			// An unselected row takes its per-row colour when one is given. Otherwise the table
			// foreground is restored, except in CustomRenderer cells, whose foreground is left as
			// the renderer set it.
			Color color = getForegroundColor(modelRow);
			if (color != null)
				component.setForeground(color);
			else if (!(renderer instanceof CustomRenderer))
				component.setForeground(getForeground());
			
			component.setBackground(model.isOdd(row, modelRow) ? LookAndFeelProperties.tableRowOddColor : LookAndFeelProperties.tableRowEvenColor);
		}

		if (component instanceof JLabel)
		{
			JLabel label = ((JLabel) component);

			label.setBorder(LookAndFeelProperties.tableCellBorder);

			Object object = getValueAt(row, column);
			if ("-".equals(object)) // No data
				label.setHorizontalAlignment(SwingConstants.CENTER);
			else if (object instanceof Number || object instanceof UsageCounter)
				label.setHorizontalAlignment(SwingConstants.RIGHT);
			else
				label.setHorizontalAlignment(SwingConstants.LEFT);

			// Only the first match in a cell is highlighted, and text that is already HTML is
			// skipped. The current match gets the darker green span and other matches the lighter
			// one. Example: text "Alpha<1>" with search "a<" matches at index 4, giving prefix
			// "Alph", match "a&lt;" and suffix "1&gt;".
			if (findAction.isSearchActive())
			{
				String text = label.getText();
				if (!text.startsWith("<html"))
				{
					String searchString = findAction.getSearchString();
					int index = text.toLowerCase().indexOf(searchString);
					if (index != -1)
					{
						String style = row == findAction.getCurrentRow() && column == findAction.getCurrentColumn() ?
								"<span style=\"background-color: #008000\"><font color=black>" :
								"<span style=\"background-color: #32CD32\"><font color=white>";
						String prefix = escapeHtml(text.substring(0, index));
						String searched = escapeHtml(text.substring(index, index + searchString.length()));
						String suffix = escapeHtml(text.substring(index + searchString.length()));
						label.setText("<html><nobr>" + prefix + style + searched + "</font></span>" + suffix + "</nobr></html>");
					}
				}
			}
		}
		return component;
	}

	/**
	 * The ampersand is replaced first so the entities produced by the later replacements are not
	 * escaped again.
	 */
	private static String escapeHtml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Acts only while the header is resizing a column. The new width is stored in the column's
	 * info, and the table and its viewport view are resized to the total column width because
	 * auto-resize is off. The infos are saved only when the width actually changed.
	 */
	@Override
	public void doLayout()
	{
		TableColumn resizedColumn = getTableHeader().getResizingColumn();
		boolean shouldSave = false;
		if (resizedColumn != null)
		{
			Object identifier = resizedColumn.getIdentifier();
			if (identifier != null && identifier instanceof ColumnInfo)
			{
				ColumnInfo columnInfo = (ColumnInfo) identifier;
				if (columnInfo.getColumnWidth() != resizedColumn.getWidth())
				{
					columnInfo.setColumnWidth(resizedColumn.getWidth());
					shouldSave = true;
				}
			}

			Dimension preferredSize = new Dimension(getColumnModel().getTotalColumnWidth(), getHeight());
			setSize(preferredSize);
			setPreferredSize(preferredSize);
			if (getParent() instanceof JViewport)
				((JViewport) getParent()).setViewSize(preferredSize);
			if (shouldSave)
				model.saveColumnInfos();
		}
		super.doLayout();
	}
	
	/**
	 * Sets each column's info as its identifier and applies the saved width. A width of -1 is
	 * replaced by the larger of the header text width plus a 21 pixel margin and the model's
	 * preferred width plus 5. Columns are then ordered by stored position and hidden ones removed,
	 * and the summed width of the rest is returned. Positions must form a permutation of 0 to n-1,
	 * since each is used as an array index.
	 */
	private final int layoutColumns()
	{
		inLayoutColumns = true;
		final int marginWidth = 21;
		int returnWidth = 0;
		TableColumnModel cm = tableHeader.getColumnModel();
		TableColumn column;
		int numCols = model.getColumnCount();
		for (int i = 0; i < numCols; i++)
		{
			column = cm.getColumn(i);
			column.setIdentifier(model.getColumnIdentifier(i));
		}
		FontMetrics fontMetrics = getFontMetrics(getFont());
		int visibleCols = -1;
		int[] colWidths = new int[numCols];
		for (int i = 0; i < cm.getColumnCount(); i++)
		{
			if (model.getColumnIdentifier(i).isColumnVisible())
			{
				int width = model.getColumnIdentifier(i).getColumnWidth();
				if (width == -1)
				{
					int headerWidth = fontMetrics.stringWidth(cm.getColumn(i).getHeaderValue().toString());
					width = Math.max(headerWidth + marginWidth, model.getPreferredWidth(fontMetrics, i) + 5);
				}
				cm.getColumn(i).setPreferredWidth(width);
				colWidths[i] = width;
			}
		}

		//ordering des colonnes
		int[] index = new int[colWidths.length];
		// Maps each position to a model column. Positions {2,0,1} give index {1,2,0}, and moving
		// each column in turn to place i yields the order 1, 2, 0.
		for (int i = 0; i < index.length; i++)
		{
			index[model.getColumnIdentifier(i).getColumnPosition()] = i;
		}
		for (int i = 0; i < index.length; i++)
		{
			int newPlace = cm.getColumnIndex(model.getColumnIdentifier(index[i]));
			cm.moveColumn(newPlace, i);
		}

		for (int i = 0; i < numCols; i++)
		{
			if (!model.getColumnIdentifier(i).isColumnVisible())
			{
				// on enleve la colonne
				cm.removeColumn(cm.getColumn(cm.getColumnIndex(model.getColumnIdentifier(i))));
			}
		}

		model.fixColumns(cm);

		// Hidden columns have been removed from the column model by now, so only the widths of the
		// remaining columns are summed.
		for (int i = 0; i < numCols; i++)
		{
			for (int j = 0; j < cm.getColumnCount(); j++)
			{
				if (model.getColumnIdentifier(i).equals(cm.getColumn(j).getIdentifier()))
					returnWidth += colWidths[i];
			}
		}
		inLayoutColumns = false;
		return returnWidth;
	}
	
	/**
	 * A user move swaps the stored positions of the two columns at the event's indices and saves
	 * them. A move with equal indices changes no order and is ignored.
	 */
	@Override
	public void columnMoved(TableColumnModelEvent e)
	{
		super.columnMoved(e);
		// we do not want to save columns order while laying out columns
		if (!inLayoutColumns && e.getFromIndex() != e.getToIndex())
		{
			TableColumnModel cm = (TableColumnModel) e.getSource();

			Object id1 = cm.getColumn(e.getFromIndex()).getIdentifier();
			Object id2 = cm.getColumn(e.getToIndex()).getIdentifier();

			ColumnInfo info1 = (ColumnInfo) id1;
			ColumnInfo info2 = (ColumnInfo) id2;

			int state = info1.getColumnPosition();
			info1.setColumnPosition(info2.getColumnPosition());
			info2.setColumnPosition(state);

			model.saveColumnInfos();
		}
	}

	/**
	 * Type-ahead search on printable characters. More than two seconds after the last key, the
	 * search restarts from the first cell. Otherwise the character is appended and the search
	 * resumes at the current match, so typing "ab" quickly refines the match found for "a".
	 */
	@Override
	public void keyTyped(KeyEvent ke)
	{
		if (getModel().getRowCount() > 0)
		{
			char key = ke.getKeyChar();
			if (key >= 0x20)
			{
				long time = System.currentTimeMillis();
				if (time - lastTime > maxTime)
					findAction.clear();
				lastTime = time;
				findAction.setSearchString(findAction.getSearchString() + key);
				findAction.find();
			}
		}
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
	}
}
