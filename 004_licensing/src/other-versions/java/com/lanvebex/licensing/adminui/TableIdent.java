/*
 * Wraps an AuthorizeIdentModel in a sortable JTable and also listens for mouse clicks on that
 * table. A double click goes to the tab's edit method for single or group models, and any other
 * click may clear the selection and, on the right button, opens a TableMenu at the pointer.
 * getData maps the selected view rows, or the row under a point, back to model rows through the
 * sorter; TableMenu's copy items use it. The array getters turn the model's host, user and IP
 * collections into typed arrays.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.authorization.IPRangeGroupAdminView;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class TableIdent extends MouseAdapter implements ListSelectionListener 
{
	// Members
	private JTable table;
	/**
	 * The table displays the sorter, not this model, so a view row index must go through
	 * sorter.viewToModel before it is used here.
	 */
	private AuthorizeIdentModel model;
	private TableSorter sorter;
	private AuthorizeAdminTab authorizeTab;
  private ServerConnection currentHost;

	/**
	 * A single label instance draws every cell and returns itself, so each call must set every
	 * property again or the previous cell's colours carry over.
	 */
	private class AuthorizeTabCellRenderer extends JLabel implements TableCellRenderer
	{
		public AuthorizeTabCellRenderer()
		{
			this.setOpaque(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable jTable, Object value,
				                                           boolean isSelected, boolean hasFocus, int row, int column)
		{
			this.setBorder(LookAndFeelProperties.tableCellBorder);

			if (isSelected)
			{
				this.setForeground(jTable.getSelectionForeground());
				this.setBackground(jTable.getSelectionBackground());
			}
			else
			{
				this.setForeground(jTable.getForeground());
				// Striping uses the view row, so it follows the sorted order: view row 0 gets the
				// even colour and view row 1 the odd colour, whatever model rows they show.
				this.setBackground(((row % 2) == 0) ? LookAndFeelProperties.tableRowEvenColor
						                               : LookAndFeelProperties.tableRowOddColor);
			}

			// String.valueOf turns a null cell value into the text "null" rather than failing.
			this.setText(String.valueOf(value));
			return this;
		}
	}

	// Constructor
	public TableIdent(AuthorizeAdminTab value, ServerConnection currentHost, AuthorizeIdentModel ident, String tab, String header)
	{
		authorizeTab = value;
    this.currentHost = currentHost;
		
		model = ident;
		sorter	= new TableSorter(model);
		// The table is built on the sorter so that sorting changes only the displayed order and
		// leaves the model's row order alone.
		table = new JTable(sorter);
		table.setFillsViewportHeight(true);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setRowSelectionAllowed(true);
		table.setColumnSelectionAllowed(false);
		table.setDragEnabled(false);
		table.setShowVerticalLines(false);
		table.setShowHorizontalLines(false);
		table.setIntercellSpacing(new Dimension(0, 0));
		table.setName(tab);
		
		JTableHeader Header = table.getTableHeader();
		Header.setName(header);
		// Columns cannot be dragged, so a view column index stays equal to the model column index.
		Header.setReorderingAllowed(false);
		sorter.setTableHeader(Header);

		/**
		 * Set up our custom cell renderer here.
		 */
		AuthorizeTabCellRenderer renderer = new AuthorizeTabCellRenderer();
		table.setDefaultRenderer(Object.class, renderer);

		// Make the 2 columns with a width of 100 pixels.
		int defaultSize = 100 ;
		// getColumn throws if the model has fewer than two columns.
		for (int i = 0 ; i < 2 ; i++)
		{
			TableColumn col = table.getColumnModel().getColumn(i);
			col.setPreferredWidth(defaultSize);
		}

		// Enable menu
		table.addMouseListener(this);
	}
	
	// Getters in order to access the model and the table
	public AuthorizeIdentModel getIdentModel()
	{
	  return model;    
	}
	
	public boolean addData(TokenAdminView data)
	{
		return model.addToken(data);
	}

	public boolean removeData(TokenAdminView data)
	{
		boolean result = false;

		result = model.removeToken(data);
		// Notifying through the sorter makes the table redraw against the shortened model.
		sorter.fireTableDataChanged();
		return result;
	}

	public List<TokenAdminView> getData(Point p)
	{
		TokenAdminView data = null;
		List<TokenAdminView> result = new ArrayList<TokenAdminView>();
		int[] selRows;
		
		// An existing selection takes priority over the point; the point matters only when nothing
		// is selected, and then yields one row at most. Example: if the sorter shows model row 2
		// first, selected view row 0 yields model row 2.
		if (table.getSelectedRowCount() > 0)
		{
			selRows = table.getSelectedRows();
		}
		else
		{
			selRows = new int[1];
			selRows[0] = table.rowAtPoint(p);
		}
		
		if (selRows != null && selRows.length > 0)
		{
			for (int i = 0; i < selRows.length; i++)
			{
				int row = sorter.viewToModel(selRows[i]);
				data = model.getValueAt(row);
				result.add(data);
			}
		}

		return result;
	}

	public JTable getTableIdent()
	{
		return table;
	}
	
	public void removeAll(){}

	// Group model

	public HostNameAdminView[] getHosts()
	{
		int size = model.getHosts().size();
		HostNameAdminView[] result;
		
		if (size == 0)
			result = new HostNameAdminView[0];
		else
			result = model.getHosts().toArray(new HostNameAdminView[size]);
		
		return result;
	}
	
	/**
	 * This reads the same host collection as getHosts, and toArray requires every element to be a
	 * HostNameGroupAdminView; getUserGroups and getIPGroups follow the same rule for users and
	 * IPs.
	 */
	public HostNameGroupAdminView[] getHostGroups()
	{
		int size = model.getHosts().size();
		HostNameGroupAdminView[] result;
		
		if (size == 0)
			result = new HostNameGroupAdminView[0];
		else
			result = model.getHosts().toArray(new HostNameGroupAdminView[size]);
		
		return result;
	}
	
	public UserNameAdminView[] getUsers()
	{
		int size = model.getUsers().size();
		UserNameAdminView[] result;
		
		if (size == 0)
			result = new UserNameAdminView[0];
		else
			result = model.getUsers().toArray(new UserNameAdminView[size]);
		
		return result;
	}
	
	public UserNameGroupAdminView[] getUserGroups()
	{
		int size = model.getUsers().size();
		UserNameGroupAdminView[] result;
		
		if (size == 0)
			result = new UserNameGroupAdminView[0];
		else
			result = model.getUsers().toArray(new UserNameGroupAdminView[size]);
		
		return result;
	}
	
	public IPRangeAdminView[] getIPs()
	{
		int size = model.getIPs().size();
		IPRangeAdminView[] result;
		
		if (size == 0)
			result = new IPRangeAdminView[0];
		else
			result = model.getIPs().toArray(new IPRangeAdminView[size]);
		
		return result;
	}
	
	public IPRangeGroupAdminView[] getIPGroups()
	{
		int size = model.getIPs().size();
		IPRangeGroupAdminView[] result;
		
		if (size == 0)
			result = new IPRangeGroupAdminView[0];
		else
			result = model.getIPs().toArray(new IPRangeGroupAdminView[size]);
		
		return result;
	}

	@Override
	public void valueChanged(ListSelectionEvent arg0) 
	{	
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		// Models of neither type ignore the double click. The return stops it from also clearing
		// the selection or opening a menu.
		if (e.getClickCount() == 2)
		{
			if (model instanceof AuthorizeSingleModel)
			{
				authorizeTab.editIdent(e.getPoint());
			}
			else if (model instanceof AuthorizeGroupModel)
			{
				authorizeTab.editGroup(e.getPoint());
			}
			
			return;
		}
		
		/**
		 * A click outside the rows clears the selection; the context menu
		 * is told whether no row was hit or several rows are selected.
		 */
		Dimension tableSize = table.getSize();
		Dimension moz = table.getPreferredSize();
		// The rectangle covers only the area taken by rows, because the table fills the viewport
		// and can be taller. With 5 rows 16 pixels high the preferred height is 80, so a click at
		// y = 120 clears the selection.
		Rectangle mozRect = new Rectangle(0, 0, tableSize.width, moz.height);
		
		// Both flags are read before clearSelection below, so they describe the selection at the
		// moment of the click.
		boolean noselect = table.rowAtPoint(e.getPoint()) == -1;
		boolean multisel = table.getSelectedRowCount() > 1;
		boolean isInside = mozRect.contains(e.getPoint());
		
		if (!isInside)
		{
			table.clearSelection();
		}
		
		if (e.getButton() == MouseEvent.BUTTON3)
		{
		  // noselect becomes the menu's enable argument, which disables Edit, Delete and Copy when
		  // no row was hit.
		  TableMenu tm = new TableMenu(authorizeTab, currentHost, this, noselect, multisel, e);			
			tm.setEnabled(true);
			tm.show(table, e.getX(), e.getY());
		}
	}
}
