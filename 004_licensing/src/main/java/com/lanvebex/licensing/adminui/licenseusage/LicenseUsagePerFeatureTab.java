/*
 * Swing tab that asks every connected and selected server for its license usage and shows one
 * table row per editor and product. buildUI must run first: it creates the table, the model and
 * the sorter that the other methods cast to or reset. refreshTableUI clears the model and the
 * servers array, sends one reused usage message per selected server, appends each decoded Server
 * through addServer, then fills the model from servers. A double-click opens a DetailedUsage view
 * for the clicked row. If every selected server supports per-feature queries, it first refetches
 * that one feature with process detail.
 */
package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsage;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUITab;
import com.lanvebex.licensing.adminui.ScrollBarTooltip;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.adminui.TableSorter;
import com.lanvebex.licensing.adminui.impl.AdminUITransferHandler;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Tab showing the license usage per feature of the selected servers.
 */
public final class LicenseUsagePerFeatureTab extends AdminUITab implements
        MouseListener {

    /**
     * Its model is the TableSorter made in buildUI, not usageTableModel, so view rows must be
     * converted to model rows before usageTableModel.getRow.
     */
    private JTable table;

    /**
     * Unsorted model under the sorter; the refresh paths and setNotActive reset and refill it in
     * place and never replace it.
     */
    private UsageTableModel usageTableModel;

    /**
     * Shared by every column class: LicenseUsageJTable registers this instance whatever renderer
     * it is given, and setNotActive resets it.
     */
    private final UsageTableCellRenderer usageTableCellRenderer = new UsageTableCellRenderer();

    /**
     * List of servers involved in this license page.
     */
    private Server servers[];

    protected List<RowSorter.SortKey> sortOrders;

    protected List<RowSorter.SortKey> detailedSortOrders;

    /**
     * Ctor.
     * 
     * @param adminMain
     */
    public LicenseUsagePerFeatureTab(final AdminMain adminMain) {
        super(adminMain, "LicenseUsagePerFeature");
    }

    /**
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    public void mouseClicked(final MouseEvent mouseEvent) {
        // Only double-clicks act; single clicks leave selection and sorting to the table.
        if (mouseEvent.getClickCount() == 2) {
            final Point p = new Point(mouseEvent.getX(), mouseEvent.getY());
            final int rowAt = table.rowAtPoint(p);
            // rowAtPoint gives -1 when the click falls below the last row, and sorting reorders
            // the view, so the index is mapped back to the model before use.
            final int rowAtModel=((TableSorter)table.getModel()).viewToModel(rowAt);
            if (rowAtModel >= 0) {
                // Captured before any reset; after a refetch only its editor and product strings
                // are used to find the matching new row.
                final UsageTableRow currentRow = usageTableModel.getRow(rowAtModel);
                final ServerConnection[] connections = adminMain
                        .getServerCollection().getConnections();

                // connections without ability IAdminTransport.LicenseUsage_perFeature
                boolean canChooseProcesses = false;
                // One message object is reused for every server, with setHelper switching its
                // target Server before each send.
                final IGetLicenseUsage msg = getMessageFactory()
                        .createGetLicenseUsageMessage();
                // A single connected, selected server without the per-feature ability is enough:
                // refreshTableUI then fetched process detail for everything, so the current rows
                // can be shown as they are.
                for (int i = 0; i < connections.length; i++) {
                    if (connections[i].isConnected() && connections[i].isSelected()
                            && !connections[i]
                                    .hasAbility(IAdminTransport.Abilities.LicenseUsage_perFeature)) {
                        canChooseProcesses = true;
                        break;
                    }
                }
                if (!canChooseProcesses) {
                    // Every selected server supports per-feature queries, so the table holds
                    // summary data only and this feature is refetched with its processes.
                    msg.setPartialFeaturesMode(true);  // Get a first detail of consumption
                    msg.setWithProcessesMode(true);    // ...with process detail
                    msg.setFeatureName(currentRow.getProduct());
                    // find editor Id :
                    for (final Server server : servers) {
                        for (final Editor editor : server.getEditors()) {
                            if (editor.getEditorName().equals(currentRow.getEditor())) {
                                msg.setFeatureEditorId(editor.getEditorId());
                            }
                        }
                    }
                    // data collecting
                    // reset data
                    usageTableModel.reset();
                    // Emptied so the addServer calls below rebuild the list from the servers that
                    // answer this query.
                    servers = new Server[0];
                    // refresh data
                    for (final ServerConnection serverConnection : connections) {
                        if (serverConnection.isConnected() && serverConnection.isSelected()) {
                            try {
                                final Server server = new Server(serverConnection);
                                msg.setHelper(server);
                                final byte[] info = serverConnection
                                        .executeMessage(msg).getUsageInfo();
                                if (info != null) {
                                    // A null payload is skipped, but the Server is still added
                                    // below with whatever it holds after construction.
                                    server.extract(new DataInputStream(new ByteArrayInputStream(info))); // may
                                                                              // throw
                                                                              // IOException
                                }
                                // Reached only when executeMessage and extract succeed; a failing
                                // server is reported below and the loop moves on to the next
                                // connection.
                                addServer(server);
                            } catch (final OperationNotPermitted ex) {
                                adminMain.operationNotPermitted(serverConnection
                                        .getHostConnection());
                            } catch (final IOException e) { // lost connection
                                adminMain.lostConnection(serverConnection);
                            }
                        }
                    }
                    // build the table's Model
                    for (final Server server : servers) {
                        for (final Editor editor : server.getEditors()) {
                            for (final Product product : editor.getProducts()) {
                                usageTableModel.addData(editor.getEditorName(),
                                        product.getProductName(), product.getCount(), product
                                                .getInuse(), product.getInfoUsages());
                            }
                        }
                    }
                    // One whole-table change event after all rows are added, so the view refreshes
                    // once.
                    usageTableModel.fireTableChanged(new TableModelEvent(
                            usageTableModel));
                    // Rows are matched by editor and product name, and the first match ends the
                    // search. An empty match shows nothing, and when no row matches no dialog
                    // opens.
                    for (int i = 0; i < usageTableModel.getRowCount(); i++) {
                        final UsageTableRow row = usageTableModel.getRow(i);
                        if (row.getEditor().equals(currentRow.getEditor())
                                && row.getProduct().equals(currentRow.getProduct())) {
                            if (!row.isEmpty()) {
                                buildAndShowDetailedUsage(row);
                            }
                            break;
                        }
                    }
                } else {
                    // currentRow is the same model row fetched again below, so its data already
                    // carries the process detail requested at refresh.
                    if (!currentRow.isEmpty()) {
                        // show directly, no need to refresh UI
                        buildAndShowDetailedUsage(usageTableModel.getRow(rowAtModel));
                    }
                }
            }
        } // if(mouseEvent.getClickCount()==2)
    }

    /**
     * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
     */
    public void mouseEntered(final MouseEvent arg0) {
    }

    /**
     * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
     */
    public void mouseExited(final MouseEvent arg0) {
    }

    /**
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */
    public void mousePressed(final MouseEvent arg0) {
    }

    /**
     * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
     */
    public void mouseReleased(final MouseEvent arg0) {
    }


/**
 * Table that always uses the usage renderer, whatever renderer is requested.
 */private class LicenseUsageJTable extends JTable
    {

        /**
         * Wraps the TableSorter, so the columns and sort order seen by the user come from it.
         */
        public LicenseUsageJTable(final TableModel tableModel)
        {
            super(tableModel);
        }

        @Override
        public void setDefaultRenderer(final Class<?> columnClass,final TableCellRenderer renderer)
        {
            // The passed renderer is ignored. Every call, including those from initClassRendering,
            // maps the class to usageTableCellRenderer.
            super.setDefaultRenderer(columnClass,usageTableCellRenderer);
        }
    }


    /**
     * Creates the table with usages.
     */
    @Override
    public void buildUI() {
        setLayout(new BorderLayout());
        setBorder(new EtchedBorder());

        // Model and sorter are built once here; refresh paths reuse them, so listeners the sorter
        // installs are never duplicated.
        usageTableModel = new UsageTableModel();
        final TableSorter sortModel = new TableSorter(usageTableModel);
        table = new LicenseUsageJTable(sortModel);

        table.setName("UsageTable");
        table.setShowVerticalLines(false);
        table.setShowHorizontalLines(false);
        table.setIntercellSpacing(new Dimension(0, 0));

        // Must follow table creation; it registers the renderer for the cell classes through the
        // overridden setDefaultRenderer.
        usageTableCellRenderer.initClassRendering(table);

        table.setFillsViewportHeight(true);
        table.addMouseListener(this);

        new AdminUITransferHandler(table);

        // Identifiers are set by model column index, which stays valid because column reordering
        // is disabled on the header below.
        for (int i = 0; i < usageTableModel.getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setIdentifier(
                    UsageTableModel.getColumnId(i));
        }

        final JTableHeader tableHeader = table.getTableHeader();
        tableHeader.setName("UsageTableHeader");
        tableHeader.setReorderingAllowed(false);
        sortModel.setTableHeader(tableHeader);

        // The same checkbox panel is added again by refreshTableUI after removeAll.
        add(getServerCollection().getServerCheckBoxes(),
                BorderLayout.NORTH);

        JScrollPane jScrollPane = new JScrollPane(table);
        jScrollPane.getViewport().addChangeListener(
                new ScrollBarTooltip(table));
        add(jScrollPane, BorderLayout.CENTER);
    }

    /**
     * @see com.lanvebex.licensing.adminui.AdminUITab#setNotActive()
     */
    public void setNotActive() {
        // Cast holds only after buildUI, which installed a TableSorter; called earlier, table is
        // null.
        final TableSorter model = (TableSorter) table.getModel();

        // Sorting is cleared together with the data, so an inactive tab keeps neither rows nor
        // sort state.
        model.clearSortingState();

        // reset the display
        usageTableModel.reset();

        // reset servers
        servers = new Server[0];

        // reset colors
        usageTableCellRenderer.reset();
    }

    /**
     * A fresh DetailedUsage is built per call and disposed as soon as showClients returns, so none
     * is kept between double-clicks.
     */
    public void buildAndShowDetailedUsage(final UsageTableRow row) {
        final String editor = row.getEditor();
        final String product = row.getProduct();
        final DetailedUsage detailedUsage = new DetailedUsage(this, editor,
                product, row);
        detailedUsage.showClients();
        detailedUsage.dispose();
    }

    /**
     * @see com.lanvebex.licensing.adminui.AdminUITab#refreshUI()
     */
    @Override
    public void refreshUI() {
        // refreshTableUI swaps child components, so the container is invalidated and validated to
        // lay out the new scroll pane before repainting.
        refreshTableUI();
        invalidate();
        validate();
        repaint();
    }

    public void refreshTableUI() {
        // reset the display
        usageTableModel.reset();

        // reset servers
        servers = new Server[0];

        // Connections come from adminMain's server collection, the same list mouseClicked scans,
        // so both agree on which servers are selected.
        final ServerConnection[] connections = adminMain.getServerCollection()
                .getConnections();

        // connections without ability IAdminTransport.LicenseUsage_perFeature
        boolean canChooseProcesses = false;
        final IGetLicenseUsage msg = getMessageFactory()
                .createGetLicenseUsageMessage();
        for (int i = 0; i < connections.length; i++) {
            if (connections[i].isConnected() && connections[i].isSelected()
                    && !connections[i]
                            .hasAbility(IAdminTransport.Abilities.LicenseUsage_perFeature)) {
                canChooseProcesses = true;
                break;
            }
        }
        // The two modes are always opposite. If one of two selected servers lacks the ability,
        // partial is false and processes is true. If both have it, partial is true and processes
        // is false, and a double-click fetches details later.
        msg.setPartialFeaturesMode(!canChooseProcesses);
        msg.setWithProcessesMode(canChooseProcesses);
        // refresh data
        for (final ServerConnection serverConnection : connections) {
            if (serverConnection.isConnected() && serverConnection.isSelected()) {
                try {
                    final Server server = new Server(serverConnection);
                    msg.setHelper(server);
                    final byte[] info = serverConnection
                            .executeMessage(msg).getUsageInfo();
                    // Servers answering with no payload still appear in servers, contributing no
                    // rows unless construction already gave them editors.
                    if (info != null) {
                        server.extract(new DataInputStream(new ByteArrayInputStream(info))); // may
                                                                  // throw
                                                                  // IOException
                    }
                    addServer(server);
                } catch (final OperationNotPermitted e) {
                    // Per-server failures are handed to adminMain and do not abort the refresh of
                    // the remaining connections.
                    adminMain.operationNotPermitted(serverConnection
                            .getHostConnection());
                } catch (final IOException e) { // lost connection
                    adminMain.lostConnection(serverConnection);
                }
            }
        }
        // build the table's Model
        for (final Server server : servers) {
            for (final Editor editor : server.getEditors()) {
                for (final Product product : editor.getProducts()) {
                    usageTableModel.addData(editor.getEditorName(), product
                            .getProductName(), product.getCount(), product
                            .getInuse(), product.getInfoUsages());
                }
            }
        }

        // Fired before the components are rebuilt, so the sorter sees the new rows before the
        // table is shown again.
        usageTableModel.fireTableChanged(new TableModelEvent(usageTableModel));

        // remove table and (re)set col widths according to available space
        removeAll();

        add(getServerCollection().getServerCheckBoxes(),
                BorderLayout.NORTH);
        JScrollPane jScrollPane = new JScrollPane(table);
        jScrollPane.getViewport().addChangeListener(
                new ScrollBarTooltip(table));
        add(jScrollPane, BorderLayout.CENTER);
    }

    /**
     * @param server
     */
    private final void addServer(final Server server) {
        // Grows the array by one per call, keeping answer order. With 2 servers the new array has
        // length 3, indexes 0 and 1 are copied, and the new server goes to index 2.
        final Server[] tmpServer = servers; // shallow array copy
        servers = new Server[servers.length + 1]; // reconstructing
        if (tmpServer.length > 0) { // eventually copying content
            System.arraycopy(tmpServer, 0, servers, 0, tmpServer.length);
        }
        servers[tmpServer.length] = server; // new server at last position
    }
}
