/*
 * Shows the server connections of the shared collection in a sortable seven-column table and
 * drives connect, restricted connect, disconnect, properties, remove and create actions from a
 * popup menu and from double clicks. Data flows from the collection's list into ServerTableModel,
 * through a TableSorter, into ServerJTable; collection changes arrive in stateChanged and every
 * sorter event reaches the model's tableChanged, which cancels editing and recomputes row heights.
 * buildUI must run before anything else, because it creates the model, sorter, table and menu
 * items that the other methods read. Failover rows are three lines tall, and the vertical pointer
 * position inside a row picks which host an action, tooltip or comment edit applies to. Rows can
 * be reordered by drag and drop while the table is unsorted.
 */
package com.lanvebex.licensing.adminui.servers;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUITab;
import com.lanvebex.licensing.adminui.AdminUITransferHandler;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.adminui.LookAndFeelProperties;
import com.lanvebex.licensing.adminui.ServerCollectionListener;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.adminui.ServerConnectionCollection;
import com.lanvebex.licensing.adminui.dialog.ServerConnectionParametersDialog;
import com.lanvebex.licensing.adminui.table.TableSorter;
import com.lanvebex.licensing.natives.Util;
import com.lanvebex.licensing.util.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Serves as the collection listener and as the action listener of every popup item;
 * actionPerformed tells the items apart by comparing the event source with the stored fields.
 */
public class ServerTab extends AdminUITab implements ServerCollectionListener, ActionListener
{
	/**
	 * Model column indexes. Header reordering is switched off in buildUI, so these also serve as
	 * view column indexes in the renderer, editor and mouse code.
	 */
	static final int STATUSPOSITION = 0;
	static final int HOSTNAMEPOSITION = 1;
	static final int HOSTIDPOSITION = 2;
	static final int RELEASEPOSITION = 3;
	static final int BUILDDATEPOSITION = 4;
	static final int HOSTOSNAMEPOSITION = 5;
	static final int COMMENTPOSITION = 6;

	/**
	 * All of these fields are set in buildUI and stay null until it runs.
	 */
	ServerTableModel serverTableModel;
	JTable table;
	ServerTabCellRenderer tableCellRenderer;
	TableSorter sorter;
	JPopupMenu popupMenu;
	JMenuItem newMenuItem;
	JMenuItem removeMenuItem;
	JMenuItem connectMenuItem;
	JMenuItem connectRestrictedMenuItem;
	JMenuItem disconnectMenuItem;
	JMenuItem propertyMenuItem;

	public ServerTab(AdminMain adminMain)
	{
		super(adminMain, "Servers");
	}

	/**
	 * The order of steps matters: the model and sorter must exist before the table, the column
	 * identifiers can only be set once the table has built its column model from the sorter, and
	 * the menu items are created last because maybePopup and actionPerformed use them.
	 */
	public void buildUI()
	{
		// Create the cell renderer shared by all columns
		tableCellRenderer = this.new ServerTabCellRenderer();

		// Set the layout
		this.setLayout(new BorderLayout());
		this.setBorder(new EtchedBorder());

		// Create the table model
		serverTableModel = this.new ServerTableModel(getServerCollection());

		// Wrap the model in a sorter and create the table on it
		sorter = new TableSorter(serverTableModel);
		// The model listens to its own sorter, so every sorter event, including those fired by
		// this tab, runs ServerTableModel.tableChanged.
		sorter.addTableModelListener(serverTableModel);
		// Later additions and removals in the collection come back through stateChanged.
		getServerCollection().addCollectionListener(this);

		table = new ServerJTable(sorter);
		sorter.setTable(table);
		table.setName("ServerTable");
		// The initial full change event runs tableChanged once, which sets the row heights before
		// the table is shown; it must come after the table field is assigned, since scale reads
		// table.getModel().
		sorter.fireTableChanged(new TableModelEvent(sorter));
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JTableHeader tableHeader = table.getTableHeader();
		tableHeader.setName("ServerTableHeader");
		// Column reordering is not allowed
		tableHeader.setReorderingAllowed(false);

		// Set the column's ids
		for (int i = 0; i < serverTableModel.getColumnCount(); i++)
		{
			// Gives each view column the language-independent id from getColumnId, for example
			// column 2 gets "HostId"; this relies on the seven model columns mapping one-to-one
			// onto view columns.
			table.getColumnModel().getColumn(i).setIdentifier(serverTableModel.getColumnId(i));
		}

		// Calculate the width of the status column (which is not resizable so
		// frozen)
		Object value = table.getColumnModel().getColumn(HOSTNAMEPOSITION - 1).getHeaderValue();
		JLabel xLabel = new JLabel(value.toString());
		// Width is the header label's preferred width plus 20 pixels scaled by the font
		// multiplier; for example a 40-pixel label with multiplier 1.5 gives 40 + 30 = 70.
		int width = (int) xLabel.getPreferredSize().getWidth() + (int) (LookAndFeelProperties.getFontSizeMultiplier() * 20f);

		// HOSTNAMEPOSITION - 1 is the status column; equal minimum and maximum widths keep it from
		// being resized.
		table.getColumnModel().getColumn(HOSTNAMEPOSITION - 1).setMinWidth(width);
		table.getColumnModel().getColumn(HOSTNAMEPOSITION - 1).setMaxWidth(width);
		// Set the comment cell editor
		table.getColumnModel().getColumn(COMMENTPOSITION).setCellEditor(new CommentCellEditor(new JTextField()));
		// Hide the grid lines
		table.setShowVerticalLines(false);
		// Grid lines are hidden and the cell spacing is zero, so rows are set apart only by the
		// alternating background colours of the renderer.
		table.setShowHorizontalLines(false);
		// Set the up and down drag&drop available on the table
		new ServerCollectionTransferHandler(table, sorter, tableCellRenderer, getServerCollection());
		// The transfer handler installs itself on the table in its constructor, so the instance
		// needs no field; INSERT_ROWS lets the drop point fall between rows.
		table.setDropMode(DropMode.INSERT_ROWS);
		// Create the default renderer for cell display
		table.setDefaultRenderer(Object.class, tableCellRenderer);
		// Set the renderer for cell having Icon as Class
		table.setDefaultRenderer(Icon.class, tableCellRenderer);
		// ServerJTable.setDefaultRenderer ignores its renderer argument, so each of these
		// registrations ends up with the shared tableCellRenderer.
		table.setDefaultRenderer(ImageIcon.class, tableCellRenderer);
		// Set the cell spacing
		table.setIntercellSpacing(new Dimension(0, 0));
		// Fill the available space of the component
		table.setFillsViewportHeight(true);
		// Sort the HTML string using a dedicated comparator
		sorter.setColumnComparator(HTMLString.class, new HTMLString());
		// Add the component to the panel
		this.add(new JScrollPane(table), BorderLayout.CENTER);
		// Build the popup menu
		popupMenu = new JPopupMenu();
		popupMenu.setName("Context");
		// Each item gets this tab as its listener; keep the field assignments, since
		// actionPerformed and the enable logic test against them.
		connectMenuItem = createPopupMenuItem(popupMenu, "Connect", "PopupMenu.Connect.Title", null, this);
		connectRestrictedMenuItem = createPopupMenuItem(popupMenu, "ConnectRestricted", "PopupMenu.ConnectRestricted.Title", null, this);
		disconnectMenuItem = createPopupMenuItem(popupMenu, "Disconnect", "PopupMenu.Disconnect.Title", null, this);
		propertyMenuItem = createPopupMenuItem(popupMenu, "Properties", "PopupMenu.Property.Title", null, this);
		removeMenuItem = createPopupMenuItem(popupMenu, "Remove", "PopupMenu.Remove.Title", null, this);
		newMenuItem = createPopupMenuItem(popupMenu, "New", "PopupMenu.New.Title", null, this);
		// Add the listener to compute the popup menu when needed
		table.addMouseListener(new TableMouseAdapter());
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == connectMenuItem)
		{
			connectServers(false);
		}
		else if (e.getSource() == connectRestrictedMenuItem)
		{
			connectServers(true);
		}
		else if (e.getSource() == disconnectMenuItem)
		{
			disconnectServers();
		}
		else if (e.getSource() == propertyMenuItem)
		{
			propertyServers();
		}
		else if (e.getSource() == removeMenuItem)
		{
			removeConnections();
		}
		else if (e.getSource() == newMenuItem)
		{
			// New opens the connection dialog with an empty name.
			createConnection("");
		}
	}

	/**
	 * Asks adminMain to refresh each active host connection of every server, then fires a data
	 * change so the table redraws with the state those refreshes left.
	 */
	public void refreshUI()
	{
		ServerConnection[] connections = getServerCollection().getConnections();
		for (int i = 0, m = connections.length; i < m; i++)
		{
			// Only refresh active connections
			List<HostConnection> hcs = connections[i].getActiveHostConnections();
			for (HostConnection hc : hcs)
			{
				adminMain.refreshConnection(hc);
			}
		}
		sorter.fireTableDataChanged();
	}

	/**
	 * Opens the parameters dialog with the given name. On OK or Connect the new connection is
	 * marked selected and the table redraws; on Connect only the first host of the connection is
	 * connected, and only if it is not connected already.
	 */
	public void createConnection(String name)
	{
		ServerConnectionParametersDialog dial = new ServerConnectionParametersDialog(adminMain, AdminMain.getFrame(), null, false, false);
		dial.showDialog(false, false, false, name);
		if (dial.isOKSelected() || dial.isConnectSelected())
		{
			ServerConnection connection = dial.getConnection();
			connection.setSelected(true);
			sorter.fireTableDataChanged();
			if (dial.isConnectSelected())
			{
				Iterator<HostConnection> it = connection.getHostConnections().iterator();
				if (it.hasNext())
				{
					HostConnection hostConnection = it.next();
					if (!hostConnection.isConnected())
					{
						adminMain.connectServer(hostConnection, false, true);
					}
				}
			}
		}
	}

	/**
	 * One confirmation covers the whole selection; each server is disconnected before it is taken
	 * out of the collection, and an empty selection does nothing.
	 */
	private void removeConnections()
	{
		// Do we have selected items ?
		List<ServerConnection> selected = getSelectedServerConnections();

		if (!selected.isEmpty())
		{
			int ret = JOptionPane.showConfirmDialog(AdminMain.getFrame(), getNls("RemoveConnection.Text"), getNls("RemoveConnection.Title"), JOptionPane.YES_NO_OPTION);
			if (ret == JOptionPane.OK_OPTION)
			{
				Iterator<ServerConnection> itSelected = selected.iterator();
				while (itSelected.hasNext())
				{
					ServerConnection sc = itSelected.next();
					adminMain.disconnectServer(sc);
					adminMain.getServerCollection().removeConnection(sc);
				}
				sorter.fireTableDataChanged();
			}
		}
	}

	/**
	 * Only selected hosts that are not connected are passed on; the thread flag is true only when
	 * there are two or more, for example three disconnected hosts give true and one gives false.
	 */
	private void connectServers(boolean restricted)
	{
		List<HostConnection> selectedConnections = getSelectedDisconnectedHostConnections(getSelectedHostConnections());

		HostConnection[] p = selectedConnections.toArray(new HostConnection[selectedConnections.size()]);
		boolean thread = (p.length > 1);
		adminMain.connectServers(p, restricted, thread);
		table.clearSelection();
	}

	/**
	 * Only selected hosts that are connected are passed on, and the selection is cleared
	 * afterwards.
	 */
	private void disconnectServers()
	{
		List<HostConnection> selectedConnections = getSelectedConnectedHostConnections(getSelectedHostConnections());

		HostConnection[] p = selectedConnections.toArray(new HostConnection[selectedConnections.size()]);
		adminMain.disconnectServers(p);
		table.clearSelection();
	}

	/**
	 * Acts only when exactly one server is selected: a connected chosen host takes priority,
	 * otherwise the server itself is shown if it is connected. The selection is cleared in every
	 * case.
	 */
	private void propertyServers()
	{
		List<ServerConnection> selected = getSelectedServerConnections();
		if (selected.size() == 1)
		{
			ServerConnection temp = selected.get(0);
			HostConnection hc = temp.getSelectedHostConnection();

			if (hc != null && hc.isConnected())
			{
				adminMain.propertyServer(hc);
			}
			else if (temp.isConnected())
			{
				adminMain.propertyServer(temp);
			}
		}
		table.clearSelection();
	}

	/**
	 * Collection change callback registered in buildUI; a full data change also runs tableChanged,
	 * so row heights follow the new rows.
	 */
	public void stateChanged()
	{
		sorter.fireTableDataChanged();
	}

	/**
	 * Rows are read directly from the collection's list, so row indexes here are model indexes;
	 * view rows must be mapped through sorter.viewToModel first.
	 */
	public class ServerTableModel extends AbstractTableModel implements TableModelListener
	{
		final List<ServerConnection> connections;

		public ServerTableModel(ServerConnectionCollection serverConnectionCollection)
		{
			this.connections = serverConnectionCollection.getServerConnectionList();
			// Registers scale with LookAndFeelProperties so row heights can be recomputed with a
			// new size factor.
			LookAndFeelProperties.register(ServerTableModel.this::scale);
		}

		public int getColumnCount()
		{
			return 7;
		}

		/**
		 * The status column reports ImageIcon so the icon renderer applies; every other column
		 * reports HTMLString so the sorter compares them with the HTMLString comparator set in
		 * buildUI.
		 */
		public Class<? extends Serializable> getColumnClass(int col)
		{
			if (col == STATUSPOSITION)
				return ImageIcon.class;
			return HTMLString.class;
		}

		public int getRowCount()
		{
			return connections.size();
		}

		/**
		 * Columns with no case return an empty string. The release column shows a localized
		 * not-connected text instead of the version while the server is disconnected.
		 */
		public Object getValueAt(int row, int column)
		{
			Object value = "";
			ServerConnection sc = connections.get(row);

			switch (column)
			{
			case STATUSPOSITION:
				value = sc.getIcon();
				break;
			case HOSTNAMEPOSITION:
				value = sc.getText();
				break;
			case HOSTIDPOSITION:
				value = sc.getTargetIdText();
				break;
			case RELEASEPOSITION:
				if (!sc.isConnected())
				{
					value = getNls("Table.NotConnected.Text");
				}
				else
				{
					value = sc.getVersionText();
				}
				break;
			case BUILDDATEPOSITION:
				value = sc.getGenerationDateText();
				break;
			case HOSTOSNAMEPOSITION:
				value = sc.getHostOSName();
				break;
			case COMMENTPOSITION:
				value = sc.getComment();
				break;
			default:
				break;
			}

			return value;
		}

		/**
		 * Only the comment column is written, and the text goes to the server's currently selected
		 * host; with no selected host the edit is dropped.
		 */
		public void setValueAt(Object value, int row, int col)
		{
			if (col == COMMENTPOSITION)
			{
				ServerConnection sc = connections.get(row);

				if (sc != null)
				{
					if (sc.getSelectedHostConnection() != null)
					{
						sc.getSelectedHostConnection().setComment(String.valueOf(value));
					}
				}
			}
		}

		public String getColumnName(int column)
		{
			String name = "";
			switch (column)
			{
			case STATUSPOSITION:
				name = "Table.Status.Title";
				break;
			case HOSTNAMEPOSITION:
				name = "Table.HostName.Title";
				break;
			case HOSTIDPOSITION:
				name = "Table.HostId.Title";
				break;
			case RELEASEPOSITION:
				name = "Table.Version.Title";
				break;
			case BUILDDATEPOSITION:
				name = "Table.GenerationDate.Title";
				break;
			case HOSTOSNAMEPOSITION:
				name = "Table.HostOSName.Title";
				break;
			case COMMENTPOSITION:
				name = "Table.Comment.Title";
				break;
			default:
				break;
			}
			return getNls(name);
		}

		/**
		 * These ids do not depend on language and are set as column identifiers in buildUI.
		 */
		public String getColumnId(int column)
		{
			String id = "";
			switch (column)
			{
			case STATUSPOSITION:
				id = "Status";
				break;
			case HOSTNAMEPOSITION:
				id = "HostName";
				break;
			case HOSTIDPOSITION:
				id = "HostId";
				break;
			case RELEASEPOSITION:
				id = "Version";
				break;
			case BUILDDATEPOSITION:
				id = "GenerationDate";
				break;
			case HOSTOSNAMEPOSITION:
				id = "HostOSName";
				break;
			case COMMENTPOSITION:
				id = "Comment";
				break;
			default:
				break;
			}
			return id;
		}

		public boolean isCellEditable(int row, int col)
		{
			// ServerJTable.editCellAt narrows this further to editing started by a mouse event.
			return col == COMMENTPOSITION;
		}

		// Used to change the heights of the cell according the table font size
		public void scale(float size)
		{
			// Base height is 11 * size + 5; failover rows use three times that, and both add twice
			// the padding plus 4. With size 1.0 and padding 2, a normal row is 16 + 4 + 4 = 24 and
			// a failover row 48 + 4 + 4 = 56.
			int singleRowHeights = (int) (11.0f * size + 5.0f);
			TableSorter tab = (TableSorter) table.getModel();

			for (int i = 0; i < connections.size(); i++)
			{
				// Each view row i is mapped to its model row, so heights follow the sorted order.
				ServerConnection sc = connections.get(tab.viewToModel(i));
				if (sc.isFailoverMode())
					table.setRowHeight(i, (singleRowHeights * 3) + (2 * LookAndFeelProperties.tableCellHeightPadding) + 4);
				else
					table.setRowHeight(i, singleRowHeights + (2 * LookAndFeelProperties.tableCellHeightPadding) + 4);
			}
		}

		public void tableChanged(TableModelEvent e)
		{
			// Any comment edit in progress is dropped without being saved before the heights
			// change.
			table.editingCanceled(null);
			// The size factor is the table font size divided by 11; a 14-point font gives about
			// 1.27, so a normal row base of (int)(14 + 5) = 19.
			scale(LookAndFeelProperties.tableFont.getSize() / 11.0f);
		}
	}

	/**
	 * A single label paints every cell. While drawForImage is set, all rows paint in the plain
	 * table colours; that is only the case during initDragImage.
	 */
	private class ServerTabCellRenderer extends JLabel implements TableCellRenderer
	{
		private boolean drawForImage;

		public void setDrawForImage(boolean drawForImage)
		{
			this.drawForImage = drawForImage;
		}

		public ServerTabCellRenderer()
		{
			setOpaque(true);
		}

		public boolean isVisible()
		{
			return false;
		}

		public Component getTableCellRendererComponent(JTable table, Object color, boolean isSelected, boolean hasFocus, int row, int column)
		{
			setBorder(LookAndFeelProperties.tableCellBorder);

			if (drawForImage)
			{
				setForeground(table.getForeground());
				setBackground(table.getBackground());
			}
			else if (isSelected)
			{
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			}
			else
			{
				setForeground(table.getForeground());
				// Unselected rows alternate by view row: even rows use tableRowEvenColor and odd
				// rows tableRowOddColor.
				setBackground(row % 2 == 0 ? LookAndFeelProperties.tableRowEvenColor : LookAndFeelProperties.tableRowOddColor);
			}

			// The host id column uses the monospaced table font.
			setFont(column == HOSTIDPOSITION ? LookAndFeelProperties.tableMonospacedFont : LookAndFeelProperties.tableFont);

			// Set the value for the column, ...
			if (color instanceof Icon)
			{
				// Icons, from the status column, are centred with no text.
				setIcon((Icon) color);
				setText("");
				setHorizontalAlignment(JLabel.CENTER);
			}
			else
			{
				// Any other value is shown through toString, and null shows as empty text.
				setIcon(null);
				String t = "";
				if (color != null)
					t = color.toString();
				setText(t);
				setHorizontalAlignment(JLabel.LEADING); // The case of a basic value
			}

			return this;
		}
	}

	/**
	 * Comparator used to sort HTML string inside the table
	 * 
	 */
	public static class HTMLString implements Serializable, Comparator<Object>
	{
		/**
		 * Compares the visible text once markup is removed, so "<B>b</B>" sorts after "a";
		 * String.compareTo is case-sensitive, so uppercase letters sort before lowercase.
		 */
		public int compare(Object o1, Object o2)
		{
			return clearHTML(o1).compareTo(clearHTML(o2));
		}

		/**
		 * Remove the HTML tags to retrieve the inner value of the string
		 * 
		 * @param o
		 * @return inner string
		 */
		private static final String clearHTML(Object o)
		{
			// Values that are not strings are compared by String.valueOf, so null becomes "null"
			// and no tags are stripped. The lazy pattern stops at the first '>', so "<a>x<b>"
			// keeps x.
			String ret = String.valueOf(o);
			if (o instanceof String)
			{
				// First replace all HTML tag using the pattern <.*?>
				ret = ret.replaceAll("\\<.*?\\>", "");
				// Then replace the HTML code by some symbols or letter
				if (ret.indexOf('&') != -1)
				{
					// &amp; is replaced last, so "&amp;lt;" ends as "&lt;" and not "<".
					ret = ret.replaceAll("&nbsp;", " ").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&");
				}
			}
			return ret;
		}
	}

	/**
	 * Forces the shared renderer, refreshes the sorter on look-and-feel changes, and maps mouse
	 * positions to individual hosts for tooltips and comment editing.
	 */
	private class ServerJTable extends JTable implements AdminUITransferHandler.HtmlRow
	{
		public ServerJTable(TableModel tm)
		{
			super(tm);
		}

		public void setDefaultRenderer(Class<?> columnClass, TableCellRenderer renderer)
		{
			// The renderer argument is ignored and the tab's tableCellRenderer is installed
			// instead.
			super.setDefaultRenderer(columnClass, tableCellRenderer);
		}

		public void updateUI()
		{
			super.updateUI();
			if (getTableHeader() != null)
			{
				getTableHeader().updateUI();
			}
			// JTable's constructor calls updateUI before table and sorter are assigned, so the
			// sorter is only refreshed on later look-and-feel changes.
			if ((table != null) && (sorter != null))
			{
				sorter.fireTableDataChanged();
			}
		}

		public boolean editCellAt(int row, int column, EventObject e)
		{
			// Keyboard-started editing never opens the editor; only mouse events on the comment
			// column do.
			if (!(e instanceof MouseEvent) || column != COMMENTPOSITION)
				return false;

			ServerConnection sc = getServerConnection(row);
			if (sc != null)
			{
				Rectangle rect = getCellRect(row, column, false);

				// Records which host of a failover row was clicked, so the editor and setValueAt
				// both work on that host.
				sc.setSelectedHost(getHostConnection(sc, rect, ((MouseEvent) e).getPoint()));
			}

			return super.editCellAt(row, column, e);
		}

		public String getToolTipText(MouseEvent event)
		{
			int row = rowAtPoint(event.getPoint());
			int column = columnAtPoint(event.getPoint());
			Rectangle rect = getCellRect(row, column, false);
			ServerConnection sc = getServerConnection(row);
			// Outside any row rowAtPoint gives -1, getServerConnection returns null and no tooltip
			// is shown.
			return sc == null ? null : sc.getToolTip(getHostConnection(sc, rect, event.getPoint()));
		}

		// Allow to transform the rendering value into text value
		public String transformValue(String value)
		{
			// Only these exact tag spellings are removed and <BR> becomes a newline; for example
			// "<html><B>a</B><BR>b</html>" becomes "a\nb".
			return value.replaceAll("<html>", "").replaceAll("</html>", "").replaceAll("&nbsp;", " ").replaceAll("<BR>", "\n").replaceAll("<body style=\"white-space:nowrap\">", "").replaceAll("<B>", "").replaceAll("</B>", "");
		}
	}

	/**
	 * Drag&drop for ServerCollection
	 * 
	 */
	private static class ServerCollectionTransferHandler extends AdminUITransferHandler
	{
		private JTable table;
		private TableSorter sorter;
		private ServerTabCellRenderer cellRenderer;
		private ServerConnectionCollection serverCollection;

		/**
		 * View rows kept between exportAsDrag, importData and moveRows; null means no drag from
		 * this table is in progress, and moveRows resets both.
		 */
		private Integer dragRow;
		private Integer dropRow;

		public ServerCollectionTransferHandler(JTable table, TableSorter sorter, ServerTabCellRenderer cellRenderer, ServerConnectionCollection serverCollection)
		{
			super(table);
			table.setTransferHandler(this);
			this.table = table;
			this.sorter = sorter;
			this.cellRenderer = cellRenderer;
			this.serverCollection = serverCollection;
		}

		/**
		 * MOVE is offered only for the table while the sorter is not sorting, because moveRows
		 * uses view rows directly as positions in the collection, and view and model rows match
		 * only without sorting.
		 */
		public int getSourceActions(JComponent c)
		{
			int actions = super.getSourceActions(c);

			// Allow move action for the table only if not sorted
			if (c == table && !sorter.isSorting())
			{
				actions |= MOVE;
			}
			return actions;
		}

		/**
		 * Records the dragged row and builds its image only for mouse-started MOVE drags over a
		 * row. In record-replay mode a transferable is created without starting a system drag.
		 */
		public void exportAsDrag(JComponent comp, InputEvent e, int action)
		{
			if (action == MOVE && e instanceof MouseEvent && comp == table)
			{
				int row = table.rowAtPoint(((MouseEvent) e).getPoint());

				if (row != -1)
				{
					dragRow = row;
					initDragImage();
				}
			}
			if (AdminMain.recordReplay)
			{
				createTransferable(comp);
			}
			else
			{
				super.exportAsDrag(comp, e, action);
			}
		}

		/**
		 * Paints the whole table into an image as wide as the table and as tall as the dragged
		 * row, translated so that row lands at the top; drawForImage is on only for this paint, so
		 * selection colours do not appear.
		 */
		private void initDragImage()
		{
			Rectangle r = table.getCellRect(dragRow, STATUSPOSITION, false);
			int x = table.getX();
			int y = r.y;
			int w = table.getWidth();
			int h = r.height;
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = image.createGraphics();
			g2d.translate(-x, -y);
			// Make the cellRenderer to paint the full image
			cellRenderer.setDrawForImage(true);
			table.paint(g2d);
			// Prevents cellRenderer to paint the full image for all future the JTable paints
			cellRenderer.setDrawForImage(false);
			g2d.dispose();
			setDragImage(image);
		}

		@Override
		public boolean importData(TransferSupport support)
		{
			// Drops are accepted only onto the table and only during a drag that exportAsDrag
			// started.
			if (dragRow != null && support.isDrop())
			{
				Component comp = support.getComponent();
				// Check if we have an user drop
				if (comp == table && support.getDropLocation() != null)
				{
					DropLocation dl = support.getDropLocation();
					// Retrieve the drop row, ...
					Point point = dl.getDropPoint();
					int dropRow = table.rowAtPoint(point);
					// Dropping below the last row targets the last row.
					if (dropRow == -1)
						dropRow = table.getRowCount() - 1;
					int dragRow = this.dragRow;
					if (dropRow != -1 && dropRow != dragRow)
					{
						Rectangle r = table.getCellRect(dropRow, STATUSPOSITION, true);
						int y = point.y;
						// How far down the target row the pointer is, in percent; a row at y 40
						// with height 20 and a pointer at y 45 gives 25. Moving down into the
						// upper half lands before the target (dropRow - 1), moving up into the
						// lower half lands after it (dropRow + 1); the result is then clamped to
						// the valid row range.
						int percentInRow = ((y - r.y) * 100) / r.height;
						int rowCount = table.getRowCount() - 1;
						if (dropRow > dragRow && percentInRow < 50)
						{
							dropRow -= 1;
						}
						else if (dropRow < dragRow && percentInRow >= 50)
						{
							dropRow += 1;
						}
						dropRow = Math.min(Math.max(dropRow, 0), rowCount);
					}
					// ... and select it
					this.dropRow = dropRow;
					// In record-replay mode the move is done here at once; otherwise it waits for
					// exportDone.
					if (AdminMain.recordReplay)
					{
						moveRows();
					}
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean canImport(TransferSupport support)
		{
			// Exactly one row must be selected, so multi-row drags are refused.
			return (table.getSelectedRowCount() == 1 && dragRow != null && support.isDrop() && support.getComponent() == table && support.getDropLocation() != null);
		}

		/**
		 * Removes the dragged connection and reinserts it at dropRow in a list copy of the
		 * collection's array, then hands the new order back; with A,B,C,D, dragRow 0 and dropRow 2
		 * the result is B,C,A,D. Any exception, including unboxing a null row when no drop
		 * happened, is ignored, and both rows are reset either way.
		 */
		private void moveRows()
		{
			try
			{
				ServerConnection[] connections = serverCollection.getConnections();
				// Move the server connection
				List<ServerConnection> scList = new ArrayList<ServerConnection>(Arrays.asList(connections));
				scList.add(dropRow, scList.remove((int) dragRow));
				serverCollection.updateConnections(scList.toArray(connections));
				// Refresh the view
				sorter.fireTableDataChanged();
			}
			catch (Exception e)
			{
				// Ignored
			}
			// Reset the drag and drop rows
			dropRow = null;
			dragRow = null;
		}

		/**
		 * Runs after each export, so a drag that ended without a drop still clears the drag state
		 * through moveRows.
		 */
		protected void exportDone(JComponent c, Transferable data, int action)
		{
			moveRows();
		}
	}

	/**
	 * The editor component is a CommentContainer holding a single text field for normal rows, or
	 * one component per host for failover rows, with the text field in the selected host's slot.
	 */
	public class CommentCellEditor extends DefaultCellEditor
	{
		private final JTextField textField;
		private boolean failover;
		private final JComponent container;

		public CommentCellEditor(JTextField textField)
		{
			super(textField);
			this.textField = textField;
			textField.setName("Editor");
			container = new CommentContainer();
		}

		public void setValue(ServerConnection sc)
		{
			// Expects the selected host that editCellAt set before editing began; its comment
			// fills the text field.
			HostConnection hostConnection = sc.getSelectedHostConnection();
			textField.setText(hostConnection.getComment());
			failover = sc.isFailoverMode();

			// Empty the container
			container.removeAll();

			// Display all hosts if necessary (failover mode)
			if (failover)
			{
				// Display as label the host connections
				for (Iterator<HostConnection> it = sc.getHostConnections().iterator(); it.hasNext();)
				{
					JComponent component;
					HostConnection h = it.next();
					// The selected host is displayed using the JTextField
					if (h == hostConnection)
					{
						component = textField;
					}
					else
					{
						component = new JLabel(h.getComment());
						// Indent the text
						component.setBorder(new EmptyBorder(0, 5, 0, 0));
						component.setOpaque(true);
					}
					setComponentFontAndAdd(h, component);
				}
			}
			else
			{
				setComponentFontAndAdd(hostConnection, textField);
			}
		}

		private void setComponentFontAndAdd(HostConnection connection, JComponent component)
		{
			// Connected hosts are shown in bold.
			component.setFont(connection.isConnected() ? LookAndFeelProperties.tableFont.deriveFont(Font.BOLD) : LookAndFeelProperties.tableFont);
			container.add(component);
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			// The value argument is ignored; the server is looked up by view row, so sorting is
			// respected.
			ServerConnection sc = getServerConnection(row);
			setValue(sc);

			Color fg = table.getForeground();
			// Misc.bitsSet with mask 0x01 chooses the odd-row colour, matching the renderer's
			// alternation; selection overrides both colours.
			Color bg = Misc.bitsSet(row, 0x01) ? LookAndFeelProperties.tableRowOddColor : LookAndFeelProperties.tableRowEvenColor;
			if (isSelected)
			{
				fg = table.getSelectionForeground();
				bg = table.getSelectionBackground();
			}
			container.setForeground(fg);
			container.setBackground(bg);

			return container;
		}
	}

	/**
	 * Sets no layout manager, so setBounds places its children by hand.
	 */
	public class CommentContainer extends JComponent
	{
		CommentContainer()
		{
			setName("CommentContainer");
		}

		/**
		 * A single child fills the container. With several, the height minus padding and 4 is
		 * shared evenly and the text field gets padding and 4 back; with height 56, padding 2 and
		 * three hosts, (56 - 8) / 3 = 16, so labels are 16 tall and the text field 24, 56 in
		 * total.
		 */
		public void setBounds(Rectangle bounds)
		{
			super.setBounds(bounds);

			int count = this.getComponentCount();
			// Element render inside a JLabel
			if (count == 1)
			{
				Component comp = getComponents()[0];
				comp.setBackground(table.getBackground());
				comp.setForeground(table.getForeground());
				comp.setBounds(0, 0, bounds.width, bounds.height);
			}
			else
			{
				int height = (bounds.height - (2 * LookAndFeelProperties.tableCellHeightPadding) - 4) / count;
				int y = 0;
				for (int i = 0; i < count; i++)
				{
					Component comp = getComponents()[i];
					// Text is rendered inside a JTextField
					if (comp instanceof JTextField)
					{
						comp.setBackground(table.getBackground());
						comp.setForeground(table.getForeground());
						comp.setBounds(0, y, bounds.width, height + (2 * LookAndFeelProperties.tableCellHeightPadding) + 4);
						y += height + (2 * LookAndFeelProperties.tableCellHeightPadding) + 4;
					}
					else
					{
						comp.setBackground(getBackground());
						comp.setForeground(getForeground());
						comp.setBounds(0, y, bounds.width, height);
						y += height;
					}
				}
			}
		}
	}

	/**
	 * Each press first clears the chosen host of every server, so a later host choice comes only
	 * from the current click.
	 */
	class TableMouseAdapter extends MouseAdapter
	{
		public void mousePressed(MouseEvent e)
		{
			// A mouse click unselect the selected host
			ServerConnection[] serverConnections = getServerCollection().getConnections();
			for (ServerConnection serverConnection : serverConnections)
			{
				serverConnection.clearSelectedHost();
			}
			maybePopup(e);
		}

		public void mouseReleased(MouseEvent e)
		{
			maybePopup(e);
		}

		// Compute the popup menu if needed
		public void maybePopup(MouseEvent e)
		{
			ServerConnection sc = null;
			Rectangle rect = null;
			if (e.isPopupTrigger())
			{
				int row = table.rowAtPoint(e.getPoint());
				boolean connected = false;

				// Right-clicking an unselected row selects just that row and sets the items from
				// the host under the pointer; right-clicking inside the selection keeps it and
				// sets the items from the whole selection.
				if (!table.getSelectionModel().isSelectedIndex(row))
				{
					sc = getServerConnection(row);
					if (sc == null)
					{
						table.clearSelection();
					}
					else
					{
						rect = table.getCellRect(row, STATUSPOSITION, false);
						sc.setSelectedHost(getHostConnection(sc, rect, e.getPoint()));
						connected = sc.getSelectedHostConnection().isConnected();
						table.setRowSelectionInterval(row, row);
					}
					newMenuItem.setEnabled(true);
					// Over no row (-1) only New stays enabled.
					removeMenuItem.setEnabled(row != -1);
					// Plain connect is disabled in audit mode
					connectMenuItem.setEnabled(row != -1 && !connected && !Util.isAudit());
					connectRestrictedMenuItem.setEnabled(row != -1 && !connected);
					disconnectMenuItem.setEnabled(row != -1 && connected);
					propertyMenuItem.setEnabled(row != -1 && connected);
				}
				else
				{
					updateMultiSelMenuItems();
				}
				// Applies the current look and feel to the menu before showing it, since it may
				// have changed after buildUI.
				SwingUtilities.updateComponentTreeUI(popupMenu);
				popupMenu.show(table, e.getX(), e.getY());
			}
			else
			{
				// A left double click outside the comment column connects a disconnected server at
				// the host under the pointer, passing Util.isAudit() as the second argument, then
				// opens that host's properties; a connected server shows its own properties.
				if (e.getID() == MouseEvent.MOUSE_RELEASED && e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 && table.columnAtPoint(e.getPoint()) != COMMENTPOSITION)
				{
					int row = table.rowAtPoint(e.getPoint());
					sc = getServerConnection(row);
					if (sc != null)
					{
						if (!sc.isConnected())
						{
							rect = table.getCellRect(row, STATUSPOSITION, false);
							HostConnection hc = getHostConnection(sc, rect, e.getPoint());
							adminMain.connectServer(hc, Util.isAudit(), true);
							adminMain.propertyServer(hc);
						}
						else
						{
							adminMain.propertyServer(sc);
						}
					}
				}
			}
		}
	}

	/**
	 * Remove needs any selection; Connect needs a selected disconnected host and no audit mode;
	 * Restricted Connect needs a disconnected host; Disconnect needs a connected one; Properties
	 * needs exactly one selected server and a connected host.
	 */
	void updateMultiSelMenuItems()
	{
		// Some of these items are disabled under certain conditions:
		// . some selected items are connected
		// . some selected items are not connected
		// . more than one server is selected
		// The most logical way is to find out if we can disable one by one.
		List<ServerConnection> selected = getSelectedServerConnections();
		List<HostConnection> selectedHost = getSelectedHostConnections(selected);
		List<HostConnection> selectedNotConnected = getSelectedDisconnectedHostConnections(selectedHost);
		List<HostConnection> selectedConnected = getSelectedConnectedHostConnections(selectedHost);

		newMenuItem.setEnabled(true);
		disableMenuItem(removeMenuItem, selected.isEmpty());
		disableMenuItem(connectMenuItem, selectedNotConnected.isEmpty() | Util.isAudit());
		disableMenuItem(connectRestrictedMenuItem, selectedNotConnected.isEmpty());
		disableMenuItem(disconnectMenuItem, selectedConnected.isEmpty());
		disableMenuItem(propertyMenuItem, selectedConnected.isEmpty() | selected.size() != 1);
	}

	private static final void disableMenuItem(JMenuItem item, boolean disable)
	{
		item.setEnabled(!disable);
	}

	/**
	 * Keeps the input order and drops connected hosts; the connected variant below is its mirror.
	 */
	private List<HostConnection> getSelectedDisconnectedHostConnections(List<HostConnection> listHosts)
	{
		List<HostConnection> selectedNotConnected = new ArrayList<HostConnection>();
		for (Iterator<HostConnection> it = listHosts.iterator(); it.hasNext();)
		{
			HostConnection hc = it.next();
			if (!hc.isConnected())
			{
				selectedNotConnected.add(hc);
			}
		}
		return selectedNotConnected;
	}

	private List<HostConnection> getSelectedConnectedHostConnections(List<HostConnection> listHosts)
	{
		List<HostConnection> selectedConnected = new ArrayList<HostConnection>();
		for (Iterator<HostConnection> it = listHosts.iterator(); it.hasNext();)
		{
			HostConnection hc = it.next();
			if (hc.isConnected())
			{
				selectedConnected.add(hc);
			}
		}
		return selectedConnected;
	}

	private List<HostConnection> getSelectedHostConnections()
	{
		List<ServerConnection> selected = getSelectedServerConnections();
		return getSelectedHostConnections(selected);
	}

	/**
	 * A server with a chosen host adds only that host, otherwise all its hosts; a failover server
	 * with three hosts and none chosen adds three.
	 */
	private List<HostConnection> getSelectedHostConnections(List<ServerConnection> selected)
	{
		List<HostConnection> result = new ArrayList<HostConnection>();
		for (Iterator<ServerConnection> itSelected = selected.iterator(); itSelected.hasNext();)
		{
			ServerConnection sc = itSelected.next();
			HostConnection hc = sc.getSelectedHostConnection();
			if (hc != null)
			{
				result.add(hc);
			}
			else
			{
				result.addAll(sc.getHostConnections());
			}
		}
		return result;
	}

	ServerConnection getServerConnection(int row)
	{
		// Takes a view row and maps it through the sorter; out-of-range rows, including -1 from
		// rowAtPoint, give null.
		return (row >= 0 && row < serverTableModel.getRowCount()) ? serverTableModel.connections.get(sorter.viewToModel(row)) : null;
	}

	private List<ServerConnection> getSelectedServerConnections()
	{
		// Walks view rows, so the list follows display order.
		List<ServerConnection> selected = new ArrayList<ServerConnection>();
		for (int i = 0; i < table.getRowCount(); i++)
		{
			if (table.getSelectionModel().isSelectedIndex(i))
			{
				ServerConnection tmp = getServerConnection(i);
				if (tmp != null)
				{
					selected.add(tmp);
				}
			}
		}
		return selected;
	}

	static HostConnection getHostConnection(ServerConnection sc, Rectangle rect, Point point)
	{
		// Splits the cell height into thirds to match three-line failover rows; with a cell at y
		// 100 and height 60, a pointer at y 145 gives (3 * 45) / 60 = 2. Normal rows are split
		// into thirds the same way.
		return sc.getHostConnection((3 * (point.y - rect.y)) / rect.height);
	}
}
