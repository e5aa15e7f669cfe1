/*
 * Shows license usage per editor and feature for the servers that are both connected and selected.
 * refreshTableUI sends one IGetLicenseUsage message through each such connection, collects a
 * Server per connection via addServer, and flattens their editors and products into
 * UsageTableModel rows; buildUI must run first, since it creates the table and the model. A
 * double-click on a row opens DetailedUsageDialog, and when every selected server supports
 * per-feature usage, that feature is first reloaded with processes. CellRenderer draws every cell
 * and sizes each row to its tallest cell.
 */
package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsage;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUITab;
import com.lanvebex.licensing.adminui.AdminUITransferHandler;
import com.lanvebex.licensing.adminui.LookAndFeelProperties;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.adminui.table.ScrollBarTooltip;
import com.lanvebex.licensing.adminui.table.TableSorter;
import com.lanvebex.licensing.util.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public final class LicenseUsagePerFeatureTab extends AdminUITab implements MouseListener {
	
	/**
	 * Shared with the inner Table, which installs it for every column class.
	 */
	final CellRenderer usageTableCellRenderer = new CellRenderer();
	private JTable table;
	private UsageTableModel usageTableModel;
	/**
	 * Reset to an empty array on each load, then grown one element at a time by addServer.
	 */
	private Server[] servers;
	
	protected List<RowSorter.SortKey> sortOrders;

	public LicenseUsagePerFeatureTab(AdminMain adminMain) {
		super(adminMain, "LicenseUsagePerFeature");
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2) {
			
	        Point p = new Point(e.getX(), e.getY());
	        int row = table.rowAtPoint(p); 
	        // The click point gives a view row, and the sorter maps it to the model row because
	        // sorting changes the order; only a non-negative model index is used.
	        int modelOffset = ((TableSorter)table.getModel()).viewToModel(row);
	        
	        if (modelOffset >= 0) {
	        	
	        	UsageTableRow usageTableRow = usageTableModel.getRow(modelOffset);
				
				ServerConnection[] serverConnections = adminMain.getServerCollection().getConnections();
				IGetLicenseUsage getLicenseUsagePerFeature = (IGetLicenseUsage) getMessageFactory().createMessage(IGetLicenseUsage.class);
			
				// allData is false when every selected server supports per-feature usage;
				// refreshTableUI then loaded the table without processes, so the clicked feature
				// is fetched again in partial mode with processes before the dialog opens.
				if (!allData(serverConnections)) {
					getLicenseUsagePerFeature.setPartialFeaturesMode(true);
					getLicenseUsagePerFeature.setWithProcessesMode(true);
					getLicenseUsagePerFeature.setFeatureName(usageTableRow.getProduct());
					
					// The editor id is looked up by name among the servers loaded so far; if
					// several editors share the name, the last one found wins.
					for (Server server : servers) {
						
						for (Editor editor : server.getEditors()) {
							if (editor.getEditorName().equals(usageTableRow.getEditor())) {
								getLicenseUsagePerFeature.setFeatureEditorId(editor.getEditorId());
							}
						}
					}
					
					// The reload replaces the whole table model and server list, not just the
					// clicked row.
					usageTableModel.reset();
					
					servers = new Server[0];
					for (ServerConnection serverConnection : serverConnections) {
						
						if (!serverConnection.isConnected() || !serverConnection.isSelected()) {
							continue;
						}
						
						// Each connection gets its own Server as helper to collect the reply,
						// while the same message object is reused for all connections.
						serverConnection.executeTask(() -> {
							Server server = new Server(serverConnection);
							getLicenseUsagePerFeature.setHelper(server);
							serverConnection.executeMessage(getLicenseUsagePerFeature);
							addServer(server);
						});
					}
					
					for (Server server : servers) {
						
						for (Editor editor : server.getEditors()) {
							
							for (Product product : editor.getProducts()) {
								
								usageTableModel.addData(
										editor.getEditorName(), 
										product.getProductName(), 
										product.getCommercialType(), 
										product.getCount(), 
										product.getInuse(),
										product.getInfoUsages());
							}
						}
					}
		
					usageTableModel.fireTableChanged(new TableModelEvent(usageTableModel));
					
					// search for the same usageTableRow with the new data
					for (int i = 0; i < usageTableModel.getRowCount(); i++) {
						
						UsageTableRow row2 = usageTableModel.getRow(i);
						// The old row object belonged to the model that was reset above, so a row
						// matching on editor, product and commercial type takes its place; when
						// nothing matches, the old row is kept.
						if (	row2.getEditor().equals(usageTableRow.getEditor()) &&
								row2.getProduct().equals(usageTableRow.getProduct()) &&
								row2.getCommercialType().equals(usageTableRow.getCommercialType())) {
							usageTableRow = row2;
							break;
						}
					}
				}
				
				// Rows without usages open no dialog.
				if (!usageTableRow.isEmpty()) {
				    buildAndShowDetailedUsage(usageTableRow);
				}
	        }
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}
	
	@Override
	public void buildUI() {
		
		setLayout(new BorderLayout());
		setBorder(new EtchedBorder());
		
		usageTableModel = new UsageTableModel();
	
		TableSorter tableSorter = new TableSorter(usageTableModel);		
		
		// Table sends every setDefaultRenderer call to usageTableCellRenderer, whatever renderer
		// is passed.
		table = new Table(tableSorter);
		tableSorter.setTable(table);
		table.setName("UsageTable");
		
		table.setShowVerticalLines(false);
		table.setShowHorizontalLines(false);
		table.setIntercellSpacing(new Dimension(0, 0));
		
		usageTableCellRenderer.initClassRendering(table);
		
		table.setFillsViewportHeight(true);
		
		// The tab itself receives the double-clicks handled in mouseClicked.
		table.addMouseListener(this);
		new AdminUITransferHandler(table);
		
		// Column identifiers come from UsageTableModel.getColumnId and are indexed by model
		// column.
		for (int i = 0; i < usageTableModel.getColumnCount(); i++) {
			table.getColumnModel().getColumn(i).setIdentifier(UsageTableModel.getColumnId(i));
		}
		
		final JTableHeader header = table.getTableHeader();
		header.setName("UsageTableHeader");
		// With reordering off, the user cannot drag columns, so view and model column positions
		// stay the same.
		header.setReorderingAllowed(false);
		
		add(getServerCollection().getServerCheckBoxes(), BorderLayout.NORTH);
		
		JScrollPane scrollPane2 = new JScrollPane(table);
		
		ScrollBarTooltip scrollBarTooltip = new ScrollBarTooltip(table);
		scrollPane2.getViewport().addChangeListener(scrollBarTooltip);
		
		add(scrollPane2, BorderLayout.CENTER);
	}
	
	@Override
	public void setNotActive() {
		// Leaving the tab drops the sort state, the table rows, the servers and the renderer's
		// cached heights, so the next activation starts from scratch.
		TableSorter model = (TableSorter) table.getModel();		
		model.clearSortingState();
		// for garbage
		usageTableModel.reset();
		servers = new Server[0];
		usageTableCellRenderer.reset();
	}
	
	public void buildAndShowDetailedUsage(UsageTableRow usageTableRow) {
		new DetailedUsageDialog(this, usageTableRow).showClients();
	}

	@Override
	public void refreshUI() {

		refreshTableUI();
		
		invalidate();
		validate();
		repaint();
	}
	
	public void refreshTableUI() {
		
		// Each refresh starts from an empty model and server list, so rows do not pile up across
		// refreshes.
		usageTableModel.reset();
		servers = new Server[0];
		
		ServerConnection[] serverConnections = adminMain.getServerCollection().getConnections();
		IGetLicenseUsage getLicenseUsagePerFeature = (IGetLicenseUsage) getMessageFactory().createMessage(IGetLicenseUsage.class);
	
		// Example: with two selected servers where one lacks the per-feature ability, allData is
		// true, so the message asks for all features with processes; when both servers have the
		// ability, it asks for partial features without processes, and processes are fetched later
		// on double-click.
		boolean allData = allData(serverConnections);
		
		getLicenseUsagePerFeature.setPartialFeaturesMode(!allData);
		getLicenseUsagePerFeature.setWithProcessesMode(allData);
		
		// tool tips are shown as soon as one selected server is in the cloud
		boolean inCloud = false;
		
		for (ServerConnection serverConnection : serverConnections) {
			
			// Unconnected or deselected servers are skipped, the same filter allData applies.
			if (!serverConnection.isConnected() || !serverConnection.isSelected()) {
				continue;
			}
			if (serverConnection.isInCloud()) { inCloud = true; }
			serverConnection.executeTask(() -> {
				Server server = new Server(serverConnection);
				getLicenseUsagePerFeature.setHelper(server);
				serverConnection.executeMessage(getLicenseUsagePerFeature);
				addServer(server);
			});
		}
		
		UsagePerTableModel.showToolTip = inCloud;
		
		for (Server server : servers) {
			
			for (Editor editor : server.getEditors()) {
				
				for (Product product : editor.getProducts()) {
					
					// Each row takes the product's name, commercial type, licensed count, in-use
					// count and the client usages built by Product.getInfoUsages.
					usageTableModel.addData(
							editor.getEditorName(), 
							product.getProductName(), 
							product.getCommercialType(), 
							product.getCount(), 
							product.getInuse(),
							product.getInfoUsages());
				}
			}
		}
		
		usageTableModel.fireTableChanged(new TableModelEvent(usageTableModel));
		
		// The panel is emptied and rebuilt, with the server check boxes on top and a new scroll
		// pane around the existing table.
		removeAll();
		
		add(getServerCollection().getServerCheckBoxes(), BorderLayout.NORTH);
		
		JScrollPane scrollPane = new JScrollPane(table);
		ScrollBarTooltip scrollBarTooltip = new ScrollBarTooltip(table);
		scrollPane.getViewport().addChangeListener(scrollBarTooltip);
		add(scrollPane, BorderLayout.CENTER);
	}
	
	/**
	 * Example: with two servers stored, the array is copied to length three and the new server
	 * goes to index 2.
	 */
	private final void addServer(Server server) {
		int len = servers.length;
		servers = Arrays.copyOf(servers, len + 1);
		servers[len] = server;
	}
	
	/**
	 * True as soon as one connected, selected server lacks the per-feature usage ability; false
	 * when all of them have it or when none is both connected and selected.
	 */
	private boolean allData(ServerConnection[] connections) {
		return Arrays.stream(connections)
				.filter(ServerConnection::isConnected)
				.filter(ServerConnection::isSelected)
				.anyMatch(Misc.not(conn -> conn.hasAbility(IAdminChannel.Abilities.LicenseUsage_perFeature)));
	}
	
	/**
	 * Ignores the renderer passed to setDefaultRenderer and always installs the tab's
	 * CellRenderer, so initClassRendering and any other caller end up with the same renderer.
	 */
	class Table extends JTable {
		
		public Table(TableModel dm) {
			super(dm);
		}
		
		@Override
		public void setDefaultRenderer(Class<?> columnClass, TableCellRenderer renderer) {
			super.setDefaultRenderer(columnClass, usageTableCellRenderer);
		}
	}
	
	class CellRenderer implements TableCellRenderer {
		
		private JLabel label = new JLabel();
		
		/**
		 * Variable for dynamically adjusting each cell height, the row height will be the maximum cell height of each row
		 */
		private int cellHeights[][];

		public void initClassRendering(JTable table) {
			table.setDefaultRenderer(Object.class, this);
			table.setDefaultRenderer(Number.class, this);
		}
		
		/**
		 * The array is reallocated, and its stored heights lost, whenever its size no longer
		 * matches the table's row or column count, for example after a reload or after reset.
		 */
		private void initCellHeights(JTable table){
			if(cellHeights == null || cellHeights.length != table.getRowCount() || cellHeights[0].length != table.getColumnCount()){
				cellHeights = new int[table.getRowCount()][];
				for(int i=0; i < cellHeights.length; i++)
					cellHeights[i] = new int[table.getColumnCount()];
			}
		}
		
		private void setCellHeight(int row, int column, int height){
			cellHeights[row][column] = height;
		}
		
		/**
		 * Starts below any height, so the result is the largest entry; columns not yet rendered
		 * hold 0. Example: heights 16, 32 and 0 give 32.
		 */
		private int getMaxCellHeight(int row){
			int tmpValue = Integer.MIN_VALUE;
			for(int i : cellHeights[row])
				tmpValue = Math.max(tmpValue, i);
			return tmpValue;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			 
			initCellHeights(table);
			
			label.setFont(chooseFont(table, row));
			
			// Unless the row is selected, even and odd view rows alternate between the two
			// look-and-feel colors.
			Color bgColor = isSelected? table.getSelectionBackground() : row % 2 == 0 ? LookAndFeelProperties.tableRowEvenColor : LookAndFeelProperties.tableRowOddColor;
			label.setBackground(bgColor);
			
			label.setForeground(isSelected? table.getSelectionForeground() : Color.black);
			
			drawJLabelValue(value);
			
			// The cell's preferred height is stored before the row maximum is read, so the current
			// cell counts toward its own row's height.
			setCellHeight(row, column, label.getPreferredSize().height);
			
			int maxCellHeightRow = getMaxCellHeight(row);
			
			int currRowHeight = table.getRowHeight(row);
			// setRowHeight is called only when the height changes, since setting a row height
			// makes the table resize and repaint.
			if(currRowHeight != maxCellHeightRow) 
				table.setRowHeight(row, maxCellHeightRow); 	

			return label;
		}
		
		/**
		 * Returns bold when the model row behind this view row is highlighted, and the plain table
		 * font otherwise or when the model is not a TableSorter over a UsageTableModel.
		 */
		private final Font chooseFont(JTable table, int row) {
			
			if (table.getModel() instanceof TableSorter) {
				TableSorter tableSorter = (TableSorter) table.getModel();

				if (tableSorter.getTableModel() instanceof UsageTableModel) {
					UsageTableModel usageTableModel = (UsageTableModel) tableSorter.getTableModel(); 	

					if (usageTableModel.isRowHighlighted(tableSorter.viewToModel(row))) {
						return LookAndFeelProperties.tableBoldFont;
					}
				}
		    }

			return LookAndFeelProperties.tableFont;
		}

		private final void drawJLabelValue(Object value) {
			label.setOpaque(true);
			label.setBorder(LookAndFeelProperties.tableCellBorder);
			label.setVerticalAlignment(SwingConstants.TOP);
			label.setHorizontalAlignment(value instanceof Number ? SwingConstants.RIGHT : SwingConstants.LEFT);
			// A null value shows as empty text instead of "null".
			String tmpVal = "";
			if(value != null){
				tmpVal = String.valueOf(value);
			}
			label.setText(tmpVal);
		}
		
		/**
		 * With the cache cleared, initCellHeights allocates a new array on the next rendered cell.
		 */
		public void reset(){
			cellHeights = null;
		}
	}
}
