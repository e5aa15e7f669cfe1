/*
 * Builds an admin tab that lists named-user licenses, one row per editor, server and internal user
 * id, gathered from every server connection that is connected and selected, and lets the operator
 * release the products held in a row. refreshTableUI empties the model and queries each connection
 * in one of two ways. Servers with the GetNamedUserInternalIds ability return id-to-product maps
 * that go straight into rows. Other servers return usage bytes; their named-user consumers with a
 * nonzero retention time are then grouped into rows. Rows collect in the model's filling list
 * until sortByName freezes them into the displayed array behind a TableSorter. A double-click or
 * the popup Release item sends one row to releaseNamedUserLicenses, which asks twice for
 * confirmation, sends a recycle message, reports the outcome and refreshes the table.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsage;
import com.lanvebex.licensing.admin.interfaces.IGetNamedUserInternalIds;
import com.lanvebex.licensing.admin.interfaces.IRecycle;
import com.lanvebex.licensing.admin.util.KeyValue;
import com.lanvebex.licensing.adminui.impl.AdminUITransferHandler;
import com.lanvebex.licensing.adminui.licenseusage.CellTokens;
import com.lanvebex.licensing.adminui.licenseusage.Consumer;
import com.lanvebex.licensing.adminui.licenseusage.Editor;
import com.lanvebex.licensing.adminui.licenseusage.Product;
import com.lanvebex.licensing.adminui.licenseusage.Server;
import com.lanvebex.licensing.adminui.licenseusage.UsageTableCellRenderer;
import com.lanvebex.licensing.data.EditorAdminView;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * The tab is the mouse listener for its own table and the action listener for its popup item.
 * buildUI must run before any mouse, action or refresh method, because those use table and
 * popupMenu, which buildUI creates.
 */
public final class RecycleLicenseTab extends AdminUITab implements MouseListener, ActionListener
{
    /* table of named user licenses that can be released */
    private JTable table;
    /**
     * Replaced by a fresh model in buildUI, and the table's sorter wraps that second instance.
     * Every method reads rows back from this field using model indices.
     */
    private RecycleLicenseModel releaseLicenseModel;
    /* Usage table cell renderer */
    private final UsageTableCellRenderer usageTableCellRenderer = new UsageTableCellRenderer();
    /* Popup menu */
    private JPopupMenu popupMenu;
    /**
     * actionPerformed compares the event source against this exact item, so it must be the
     * instance returned in buildUI.
     */
    private JMenuItem releaseMenuItem;
    /**
     * Grown one element at a time by addServer. refreshTableUI and setNotActive reset it to an
     * empty array; it stays null until one of them runs.
     */
    private Server[] servers;

    public RecycleLicenseTab(final AdminMain adminUI)
    {
        // Creates a model at construction so releaseLicenseModel is never null, even before
        // buildUI is called.
        super(adminUI, "ReleaseLicense");
        this.releaseLicenseModel = new RecycleLicenseModel();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseClicked(final MouseEvent event)
    {
        // Reacts only to left-button double-clicks. Single clicks fall through to the table's
        // normal selection handling.
        if (event.getButton() == MouseEvent.BUTTON1)
            if (event.getClickCount() == 2)
            {
                // Stays -1 when the event did not come from the table, and that case takes the
                // clearSelection branch.
                int viewRow = -1;
                if (event.getSource() == this.table)
                    viewRow = this.table.rowAtPoint(event.getPoint());

                // rowAtPoint returns -1 for a click below the last row, for example in the empty
                // area that setFillsViewportHeight makes clickable; such a click clears the
                // selection.
                if (viewRow == -1)
                    this.table.clearSelection();
                else
                {
                    // Narrows the selection to the clicked row, so the row being released is the
                    // one the user sees highlighted.
                    this.table.setRowSelectionInterval(viewRow, viewRow);
                    // translate row coordinates from view to model
                    final int modelRow = ((TableSorter) this.table.getModel()).viewToModel(viewRow);
                    final ReleaseLicenseRow row = this.releaseLicenseModel.getRow(modelRow);
                    // A row whose feature list is empty has nothing to release and shows null in
                    // every cell, so the double-click is ignored.
                    if (!row.isEmpty())
                        this.releaseNamedUserLicenses(row);
                }
            }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseEntered(final MouseEvent e)
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseExited(final MouseEvent e)
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */
    @Override
    public void mousePressed(final MouseEvent e)
    {
        // Popup handling is checked on both press and release because Swing's isPopupTrigger
        // reports the trigger on different events depending on the platform.
        this.maybePopup(e);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseReleased(final MouseEvent mouseEvent)
    {
        // Same check as mousePressed; only the event on which isPopupTrigger is true opens the
        // menu.
        this.maybePopup(mouseEvent);
    }

    public void maybePopup(final MouseEvent mouseEvent)
    {
        // Opens the Release menu only over a table row; clicks on empty space open nothing.
        if (mouseEvent.isPopupTrigger())
            if (mouseEvent.getSource() == this.table)
            {
                final int r = this.table.rowAtPoint(mouseEvent.getPoint());
                if (r != -1)
                {
                    final ListSelectionModel selectionModel = this.table.getSelectionModel();
                    // Right-clicking an unselected row replaces the selection with that row.
                    // Right-clicking inside a selection of more than one row opens no menu, so
                    // Release always acts on a single highlighted row.
                    if (!selectionModel.isSelectedIndex(r))
                    {
                        selectionModel.clearSelection();
                        selectionModel.addSelectionInterval(r, r);
                    }
                    else if (selectionModel.getMinSelectionIndex() != r || selectionModel.getMaxSelectionIndex() != r)
                        return;
                    // Updates the menu's look-and-feel delegates before each showing, so it
                    // matches the current look and feel even if that changed after buildUI.
                    SwingUtilities.updateComponentTreeUI(this.popupMenu);
                    // Shows the menu at the click point in table coordinates.
                    this.popupMenu.show(this.table, mouseEvent.getX(), mouseEvent.getY());
                }
            }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(final ActionEvent event)
    {
        // Only the Release item is handled; other action sources are ignored.
        if (event.getSource() == this.releaseMenuItem)
        {
            final TableSorter tableSorter = (TableSorter) this.table.getModel();
            final ListSelectionModel tableSelectionModel = this.table.getSelectionModel();

            // Walks the view rows in display order and handles only the first selected one. The
            // break that follows stops the loop even if more rows are selected, so one Release
            // releases at most one row.
            for (int viewRow = 0; viewRow < tableSorter.getRowCount(); viewRow++)
                if (tableSelectionModel.isSelectedIndex(viewRow))
                {
                    // translate row coordinates from view to model
                    final int modelRow = tableSorter.viewToModel(viewRow);
                    // viewToModel maps the sorted view row back to the model's rows array, as in
                    // mouseClicked.
                    final ReleaseLicenseRow row = this.releaseLicenseModel.getRow(modelRow);
                    if (!row.isEmpty())
                        this.releaseNamedUserLicenses(row);
                    // Also breaks after an empty row, so an empty first selected row means nothing
                    // is released.
                    break;
                }
        }
    }

    @Override
    public void buildUI()
    {
        this.popupMenu = new JPopupMenu();
        this.popupMenu.setName("Context");
        // The item's action listener is this tab, which ties the item's events to actionPerformed.
        this.releaseMenuItem = this.createPopupMenuItem(this.popupMenu, "Release", "PopupMenu.Release.Title",
                null, this);

        this.setLayout(new BorderLayout());
        this.setBorder(new EtchedBorder());

        // Replaces the constructor's model. The sorter and table below wrap this instance, and the
        // field must keep pointing at it for getRow to match the displayed rows.
        this.releaseLicenseModel = new RecycleLicenseModel();

        // build the table
        final TableSorter sorter = new TableSorter(this.releaseLicenseModel);
        // ReleaseLicenseJTable sends every setDefaultRenderer call to usageTableCellRenderer and
        // computes a tooltip for each row.
        this.table = new ReleaseLicenseJTable(sorter);
        this.table.setName("RecycleTable");
        this.table.getTableHeader().setName("RecycleTableHeader");
        this.table.setShowVerticalLines(false);
        this.table.setShowHorizontalLines(false);
        this.table.setFillsViewportHeight(true);
        this.table.setIntercellSpacing(new Dimension(0, 0));
        // Called only after the table exists, because the renderer is initialised against this
        // table.
        this.usageTableCellRenderer.initClassRendering(this.table);
        this.table.addMouseListener(this);
        // Several rows can be selected, but maybePopup and actionPerformed still limit a release
        // to one row.
        this.table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Support drag and drop
        new AdminUITransferHandler(this.table);
        // Column reordering is not allowed!
        final JTableHeader tableHeader = this.table.getTableHeader();
        // prepareColumnWidths assigns identifiers and minimum widths by column index, which stays
        // correct only while view columns keep model order.
        tableHeader.setReorderingAllowed(false);
        // Add listener 
        sorter.setTableHeader(tableHeader);
        // Avoid too little space for the tokens.
        ReleaseLicenseRow.prepareColumnWidths(this.table);
        // Put the table in a scrollpanel
        this.add(this.getServerCollection().getServerCheckBoxes(), BorderLayout.NORTH);
        final JScrollPane scrollPane = new JScrollPane(this.table);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Only the first layout. refreshTableUI rebuilds these components on each refresh, and
        // only that rebuilt scroll pane gets a ScrollBarTooltip.
        this.add(scrollPane, BorderLayout.CENTER);
    }

    @Override
    public void setNotActive()
    {
        ((TableSorter) this.table.getModel()).clearSortingState();
        // Clears sort state, rows, servers and the renderer's state when the tab stops being
        // active, so the next refresh starts empty.
        this.releaseLicenseModel.reset();
        this.servers = new Server[0];
        this.usageTableCellRenderer.reset();
    }

    @Override
    public void refreshUI()
    {
        // Rebuilds the model and components, then revalidate and repaint make Swing lay out and
        // draw the replaced children.
        this.refreshTableUI();
        this.revalidate();
        this.repaint();
    }

    /**
     * Converts lists of "key!value" strings into KeyValue lists, splitting at the first '!'. For
     * example "P1!T1" becomes (P1, T1), "P2" becomes (P2, "") and "A!B!C" becomes (A, "B!C"). The
     * outer keys pass through unchanged; addData later uses them as internal user ids. An empty
     * input list yields an empty KeyValue list, which produces an empty row.
     */
    private static final Map<String, List<KeyValue>> map(final Map<String, List<String>> input)
    {
        // Sized to the input so the HashMap holds every key without an early resize.
        final Map<String, List<KeyValue>> outputMap = new HashMap<>(input.size());
        int index;
        for (final String product : input.keySet())
        {
            final List<String> inputValue = input.get(product);
            final List<KeyValue> outputValue = new ArrayList<>(inputValue.size());
            for (final String v : inputValue)
            {
                // entries are "key!value"; without '!' the value is empty
                index = v.indexOf('!');
                final String key = index == -1 ? v : v.substring(0, index);
                final String value = index == -1 ? "" : v.substring(index + 1);
                outputValue.add(new KeyValue(key, value));
            }
            outputMap.put(product, outputValue);
        }

        return outputMap;
    }

    public void refreshTableUI()
    {
        // Starts from an empty model and server list each time, so the table shows only what this
        // refresh returns.
        this.releaseLicenseModel.reset();
        this.servers = new Server[0];

        final ServerConnectionCollection serverCollection = this.adminMain.getServerCollection();
        // Connections that are not both connected and selected contribute nothing, and their old
        // rows are gone after the reset above.
        for (final ServerConnection connection : serverCollection.getConnections())
            // Don't refresh unconnected or unselected servers
            if (connection.isConnected() && connection.isSelected())
                if (connection.hasAbility(IAdminTransport.Abilities.GetNamedUserInternalIds))
                    try
                    {
                        // The newer path: the server answers with a map from editor view to
                        // internal user ids, and each id maps to "product!tenant" strings.
                        final IGetNamedUserInternalIds message = connection
                                .<IGetNamedUserInternalIds> executeMessage(this.getMessageFactory()
                                        .createGetNamedUserInternalIdsMessage());
                        final Map<EditorAdminView, Map<String, List<String>>> resultMap = message.getMap();
                        final Server server = new Server(connection);
                        for (final EditorAdminView editorAdminView : resultMap.keySet())
                        {
                            // Each editor is registered on the server before its rows are added,
                            // because rows later reach the server and connection through
                            // editor.getServer().
                            final Editor editor = new Editor(editorAdminView, server);
                            server.addEditor(editor);
                            final Map<String, List<KeyValue>> data = RecycleLicenseTab.map(resultMap
                                    .get(editorAdminView));
                            // isInCloud becomes the row's hasTenant flag, which decides whether
                            // getToolTipText groups products by tenant.
                            this.releaseLicenseModel.addData(editor, data, message.isInCloud());
                        }
                        // Added only after every editor is processed. If the message throws, this
                        // server is not added and the loop moves to the next connection.
                        this.addServer(server);
                    }
                    catch (final OperationNotPermitted onp)
                    {
                        // A refused operation is reported and the loop continues, so one refusing
                        // server does not stop the others from loading.
                        this.adminMain.operationNotPermitted(connection.getHostConnection());
                    }
                    catch (final IOException io)
                    {
                        // An IOException marks this connection as lost; the other connections are
                        // still queried.
                        this.adminMain.lostConnection(connection);
                    }
                else
                    try
                    {
                        // The older path: the server sends raw usage data that Server.extract
                        // parses into editors, products and consumers.
                        final Server server = new Server(connection);
                        final IGetLicenseUsage message = this.getMessageFactory().createGetLicenseUsageMessage();
                        // Named-user filtering is requested on the outgoing message, and the
                        // Server object is attached as its helper before it is sent.
                        message.setNamedUserFiltering(true);
                        message.setHelper(server);
                        final IGetLicenseUsage response = connection.<IGetLicenseUsage> executeMessage(message);

                        final byte[] data = response.getUsageInfo();
                        // Null usage data leaves the server with no parsed editors. It is still
                        // added, but the second pass finds nothing in it.
                        if (data != null)
                            server.extract(new DataInputStream(new ByteArrayInputStream(data)));
                        // Servers added here lack the GetNamedUserInternalIds ability, which is
                        // how the loop below picks out those that still need their consumers
                        // grouped into rows.
                        this.addServer(server);
                    }
                    catch (final OperationNotPermitted onp)
                    {
                        this.adminMain.operationNotPermitted(connection.getHostConnection());
                    }
                    catch (final IOException io)
                    {
                        this.adminMain.lostConnection(connection);
                    }

        // Second pass over the older-path servers only. The newer-path servers already filled
        // their rows through addData with a map.
        for (final Server server : this.servers)
            if (!server.getServerConnection().hasAbility(IAdminTransport.Abilities.GetNamedUserInternalIds))
            {
                final Iterator<?> editors = server.getEditors().iterator();
                while (editors.hasNext())
                    for (final Product product : ((Editor) editors.next()).getProducts())
                    {
                        // Only named-user products can be released, so other products add no rows.
                        if (!product.isNamedUser())
                            continue;
                        for (final Consumer consumer : product.getConsumers())
                        {
                            // A retention time of zero means the consumer adds no row. Any other
                            // value makes it a row member, grouped by editor, server and
                            // consolidation.
                            if (consumer.getRetentionTime() == 0)
                                continue;
                            this.releaseLicenseModel.addData(consumer);
                        }
                    }
            }

        // Must run before fireTableChanged: getRowCount and getValueAt read the rows array, which
        // sortByName fills from the filling list.
        this.releaseLicenseModel.sortByName();
        // A TableModelEvent built with only the source announces that all data may have changed,
        // so the sorter and table reread every row.
        this.releaseLicenseModel.fireTableChanged(new TableModelEvent(this.releaseLicenseModel));

        // Rebuilds the tab's children each refresh, so the server checkboxes and a fresh scroll
        // pane with a ScrollBarTooltip listener replace what buildUI added.
        this.removeAll();
        this.add(this.getServerCollection().getServerCheckBoxes(), BorderLayout.NORTH);
        final JScrollPane scrollPane = new JScrollPane(this.table);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.getViewport().addChangeListener(new ScrollBarTooltip(this.table));
        this.add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Releases every product of one row on the row's own connection. A read-only host is reported
     * and nothing else happens. A failover connection that is not working shows an error.
     * Otherwise the user confirms twice, a recycle message is sent, and a success or per-license
     * error dialog appears. The selection is cleared and the table reloaded, except when the
     * second dialog is cancelled, which returns before that.
     */
    private final void releaseNamedUserLicenses(final ReleaseLicenseRow row)
    {
        final String[] products = row.getProducts();
        // For rows built from consumers this is the consolidation value; for rows built from maps
        // it is the internal user id key. Either way it is sent as the recycle consolidation.
        final String internalId = row.getInternalId();
        final Editor editor = row.getEditor();
        final ServerConnection connection = editor.getServer().getServerConnection();

        // Read-only mode is checked before any dialog, so such a host only gets the not-permitted
        // report and no refresh.
        boolean isReadOnly = connection.getHostConnection().isReadOnlyMode();
        if (isReadOnly)
            this.adminMain.operationNotPermitted(connection.getHostConnection());
        else
        {
            // A connection not in failover mode counts as working. In failover mode it must report
            // that failover is working, otherwise the error dialog is shown and no message is
            // sent.
            boolean isWorking = !connection.isFailoverMode() || connection.isFailoverWorking();
            if (!isWorking)
            {
                final String title = this.getNls("Release.FailoverDown.Title");
                final String text = this.getNls("Release.FailoverDown.Text", connection.getConnectedServerName());
                JOptionPane.showMessageDialog(this.adminMain.getFrame(), text, title, JOptionPane.ERROR_MESSAGE);
            }
            else
            {
                final UID editorId = editor.getEditorId();
                final String title = this.getNls("Release.Confirm.Title");
                final String text = this.getNls("Release.Confirm.Text", internalId,
                        connection.getConnectedServerName());
                // First dialog: any answer other than Yes skips the request but still clears the
                // selection and refreshes below.
                final int choice = JOptionPane.showConfirmDialog(this.adminMain.getFrame(), text, title,
                        JOptionPane.YES_NO_OPTION);
                if (choice == JOptionPane.YES_OPTION)
                    try
                    {
                        final String confirmTitle = this.getNls("Release.Info.Title");
                        final JPanel confirmPanel = new JPanel();
                        confirmPanel.setLayout(new BorderLayout(10, 10));
                        // Second dialog: the label names the id and server, and a read-only text
                        // area lists the products, each followed by a space.
                        final JLabel confirmLabel = new JLabel(this.getNls("Release.Info.Text", internalId,
                                connection.getConnectedServerName()));
                        confirmPanel.add(confirmLabel, BorderLayout.NORTH);
                        final JTextArea confirmTextArea = new JTextArea();
                        confirmTextArea.setBackground(confirmPanel.getBackground());
                        confirmTextArea.setEditable(false);
                        confirmTextArea.setBorder(new EmptyBorder(0, 10, 0, 10));
                        confirmTextArea.setLineWrap(true);
                        confirmTextArea.setWrapStyleWord(true);
                        for (final String product : products)
                        {
                            confirmTextArea.append(product);
                            confirmTextArea.append(" ");
                        }
                        // Caret at 0 makes the scroll pane open at the start of a long product
                        // list instead of the end.
                        confirmTextArea.setCaretPosition(0);
                        final JScrollPane confirmScrollPane = new JScrollPane(confirmTextArea);
                        // The scroll pane is as wide as the text plus 20 pixels or as wide as the
                        // label, whichever is larger. For example, text 300 and label 250 give
                        // 320; text 200 and label 260 give 260. Its height is fixed at 100.
                        final int preferredWidth = Math.max(confirmTextArea.getPreferredScrollableViewportSize().width
                                + 20, confirmLabel.getPreferredSize().width);
                        confirmScrollPane.setPreferredSize(new Dimension(preferredWidth, 100));
                        confirmPanel.add(confirmScrollPane, BorderLayout.WEST);
                        final int confirmchoice = JOptionPane.showConfirmDialog(this.adminMain.getFrame(),
                                confirmPanel, confirmTitle, JOptionPane.OK_CANCEL_OPTION);

                        // Cancel or close returns before anything is sent, and also skips the
                        // clearSelection and refreshUI at the end of the method.
                        if (confirmchoice != JOptionPane.OK_OPTION)
                            return;

                        final IRecycle message = this.getMessageFactory().createRecycleMessage();
                        message.setEditorId(editorId);
                        // The row's internal id is sent as the consolidation, together with the
                        // editor id and the full product array from getProducts.
                        message.setConsolidation(internalId);
                        message.setProducts(products);
                        final IRecycle response = connection.<IRecycle> executeMessage(message);

                        // The three response arrays are read in parallel by index, so reasons and
                        // dates need at least as many entries as the not-recycled license array.
                        final String[] notRecycledLicenses = response.getNotRecycledLicenses();
                        final int[] notRecycledReasons = response.getNotRecycledReasons();
                        final long[] recycleDates = response.getRecycleDates();
                        // An empty not-recycled list means every requested product was released,
                        // and the success dialog lists them all.
                        if (notRecycledLicenses.length == 0)
                        {
                            final String successTitle = this.getNls("Release.Done.Title");
                            final JPanel successPanel = new JPanel();
                            successPanel.setLayout(new BorderLayout(10, 10));
                            final JLabel successLabel = new JLabel(this.getNls("Release.Done.Text", internalId,
                                    connection.getConnectedServerName()));
                            successPanel.add(successLabel, BorderLayout.NORTH);
                            final JTextArea infoTextArea = new JTextArea();
                            infoTextArea.setBackground(successPanel.getBackground());
                            infoTextArea.setEditable(false);
                            infoTextArea.setBorder(new EmptyBorder(0, 10, 0, 10));
                            infoTextArea.setLineWrap(true);
                            infoTextArea.setWrapStyleWord(true);
                            for (final String product : products)
                            {
                                infoTextArea.append(product);
                                infoTextArea.append(" ");
                            }
                            infoTextArea.setCaretPosition(0);
                            final JScrollPane infoScrollPane = new JScrollPane(infoTextArea);
                            // Same width rule as the confirmation dialog: text width plus 20, or
                            // label width if that is larger.
                            final int successPreferredWidth = Math.max(
                                    infoTextArea.getPreferredScrollableViewportSize().width + 20, successLabel
                                            .getPreferredSize().width);
                            infoScrollPane.setPreferredSize(new Dimension(successPreferredWidth, 100));
                            successPanel.add(infoScrollPane, BorderLayout.WEST);
                            JOptionPane.showMessageDialog(this.adminMain.getFrame(), successPanel, successTitle,
                                    JOptionPane.INFORMATION_MESSAGE);
                        }
                        else
                        {
                            final String errorTitle = this.getNls("Release.Error.Title");
                            final JPanel errorPanel = new JPanel();
                            errorPanel.setLayout(new BorderLayout(10, 10));
                            final JLabel errorLabel = new JLabel(this.getNls("Release.Error.Text", internalId,
                                    connection.getConnectedServerName()));
                            errorPanel.add(errorLabel, BorderLayout.NORTH);
                            final JTextArea errorTextArea = new JTextArea();
                            errorTextArea.setBackground(errorPanel.getBackground());
                            errorTextArea.setEditable(false);
                            errorTextArea.setBorder(new EmptyBorder(0, 10, 0, 10));
                            // One line per license the server did not recycle, chosen by its
                            // reason code.
                            for (int i = 0; i < notRecycledLicenses.length; i++)
                            {
                                String notRecycledLicensesMessage = null;
                                // reason codes returned by the server
                                switch (notRecycledReasons[i])
                                {
                                    case 5:
                                        notRecycledLicensesMessage = this.getNls("Release.LockedByOffline.Title",
                                                notRecycledLicenses[i]);
                                        break;
                                    case 6:
                                        notRecycledLicensesMessage = this.getNls("Release.LockedByProcess.Title",
                                                notRecycledLicenses[i]);
                                        break;
                                    case 7:
                                        // recycleDates holds milliseconds since the epoch for the
                                        // Date constructor. DateFormat.getInstance formats it with
                                        // the default locale's short date and time style.
                                        final Date date = new Date(recycleDates[i]);
                                        notRecycledLicensesMessage = this.getNls("Release.LockedUntil.Title",
                                                notRecycledLicenses[i], DateFormat.getInstance().format(date));
                                        break;
                                    case 8:
                                        notRecycledLicensesMessage = this.getNls("Release.NotRecyclable.Title",
                                                notRecycledLicenses[i]);
                                        break;
                                    default:
                                        notRecycledLicensesMessage = this.getNls("Release.LockedByUnknown.Title",
                                                notRecycledLicenses[i], String.valueOf(notRecycledReasons[i]));
                                        break;
                                }
                                // The separator goes before every entry but the first, so the text
                                // has no trailing empty line.
                                if (i > 0)
                                {
                                    errorTextArea.append(System.getProperty("line.separator"));
                                }
                                errorTextArea.append(notRecycledLicensesMessage);
                            }
                            errorTextArea.setCaretPosition(0);
                            final JScrollPane errorScrollPane = new JScrollPane(errorTextArea);
                            final int errorPreferredWidth = Math.max(
                                    errorTextArea.getPreferredScrollableViewportSize().width + 20, errorLabel
                                            .getPreferredSize().width);
                            // Unlike the other dialogs this text area does not wrap lines, and its
                            // pane is taller, 150 pixels, to fit one reason per line.
                            errorScrollPane.setPreferredSize(new Dimension(errorPreferredWidth, 150));
                            errorPanel.add(errorScrollPane, BorderLayout.WEST);
                            JOptionPane.showMessageDialog(this.adminMain.getFrame(), errorPanel, errorTitle,
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    }
                    catch (final OperationNotPermitted onp)
                    {
                        // Failures of the recycle request are reported here and still lead to the
                        // refresh below, so the table shows the server's current state.
                        this.adminMain.operationNotPermitted(connection.getHostConnection());
                    }
                    catch (final IOException io)
                    {
                        this.adminMain.lostConnection(connection);
                    }
                // Runs after a No on the first dialog, after a success or error dialog, and after
                // a caught exception. refreshUI then reloads every selected server.
                this.table.clearSelection();
                this.refreshUI();
            }
        }
    }

    /**
     * Copies the array into one a single element longer and puts the server last. For example, two
     * servers become three, with the new one at index 2.
     */
    private final void addServer(final Server server)
    {
        final Server[] oldServers = this.servers;
        this.servers = new Server[oldServers.length + 1];
        // Skipping arraycopy for an empty array has no other effect; copying zero elements would
        // give the same result.
        if (oldServers.length > 0)
            System.arraycopy(oldServers, 0, this.servers, 0, oldServers.length);
        this.servers[oldServers.length] = server;
    }

    /**
     * Release Usage table model
     */
    private static class RecycleLicenseModel extends AbstractTableModel
    {
        /** List of ReleaseLicenseRow required to deal with filling. */
        private List<ReleaseLicenseRow> fillingRows;
        /** Map of ReleaseLicenseRow */
        private Map<String, ReleaseLicenseRow> mapRows;
        /** List of ReleaseLicenseRow required to display. */
        private ReleaseLicenseRow[] rows;

        /**
         * Constructor
         */
        private RecycleLicenseModel()
        {
            // fillingRows keeps insertion order while data is added, mapRows finds an existing row
            // by its composite name, and rows is what the table displays.
            this.fillingRows = new ArrayList<>();
            this.mapRows = new HashMap<>();
            this.rows = new ReleaseLicenseRow[0];
        }

        /**
         * Reset model
         */
        private void reset()
        {
            // Clears all three structures. The table sees no change until fireTableChanged is
            // called.
            this.fillingRows.clear();
            this.mapRows.clear();
            this.rows = new ReleaseLicenseRow[0];
        }

        /**
         * Despite its name, this sorts by internal id, using case-sensitive String.compareTo, so
         * "B" comes before "a". It copies the filling list into a new display array and clears
         * mapRows, so addData calls after it always create new rows instead of merging with the
         * ones already shown.
         */
        public void sortByName()
        {
            this.mapRows.clear();
            this.rows = new ReleaseLicenseRow[this.fillingRows.size()];
            this.fillingRows.toArray(this.rows);
            Arrays.sort(this.rows, new Comparator<ReleaseLicenseRow>() {
                @Override
                public int compare(final ReleaseLicenseRow o1, final ReleaseLicenseRow o2)
                {
                    final String o1String = o1.getInternalId();
                    final String o2String = o2.getInternalId();
                    return o1String.compareTo(o2String);
                }
            });
        }

        /**
         * Get a row from its index.
         */
        public ReleaseLicenseRow getRow(final int rowIndex)
        {
            // The index is a model index, so view rows must go through viewToModel first. An index
            // outside the array throws ArrayIndexOutOfBoundsException.
            return this.rows[rowIndex];
        }

        /**
         * Groups consumers by a composite name of editor name, server name and consolidation
         * joined with '_'. For example, consumers of products A and B under editor "Ed" on server
         * "s1" with consolidation "u7" share the name "Ed_s1_u7", so they fill one row with
         * products A and B.
         */
        public void addData(final Consumer consumer)
        {
            final StringBuilder builder = new StringBuilder();
            builder.append(consumer.getProduct().getEditor().getEditorName()).append('_');
            builder.append(consumer.getProduct().getEditor().getServer().getServerName()).append('_');
            builder.append(consumer.getConsolidation());
            final String name = builder.toString();
            // The first consumer for a name creates the row and adds it to the filling list, which
            // sortByName later turns into the displayed array.
            ReleaseLicenseRow row = this.mapRows.get(name);
            if (row == null)
            {
                row = new ReleaseLicenseRow();
                this.mapRows.put(name, row);
                this.fillingRows.add(row);
            }
            row.addConsumer(consumer);
        }

        /**
         * Builds one row per internal user id, named with the same editor_server_id scheme as the
         * consumer path. An id whose name already exists is ignored rather than merged, so the
         * first list seen for a name wins.
         */
        public void addData(final Editor editor, final Map<String, List<KeyValue>> data, final boolean isInCloud)
        {
            for (final String internalUserId : data.keySet())
            {
                final StringBuilder builder = new StringBuilder();
                builder.append(editor.getEditorName()).append('_');
                builder.append(editor.getServer().getServerName()).append('_');
                builder.append(internalUserId);
                final String name = builder.toString();
                ReleaseLicenseRow row = this.mapRows.get(name);
                if (row == null)
                {
                    final List<KeyValue> priority = data.get(internalUserId);
                    // Sorts the list from the map in place by key, so the row's products appear in
                    // key order. getKey results are cast to String and compared case-sensitively.
                    Collections.sort(priority, new Comparator<KeyValue>() {
                        @Override public int compare(final KeyValue o1, final KeyValue o2)
                        {
                            final String key1 = (String) o1.getKey();
                            final String key2 = (String) o2.getKey();
                            return key1.compareTo(key2);
                        }
                    });
                    // The row keeps a reference to this same list rather than a copy.
                    row = new ReleaseLicenseRow(editor, internalUserId, priority, isInCloud);
                    this.mapRows.put(name, row);
                    this.fillingRows.add(row);
                }
            }
        }

        @Override
        public int getColumnCount()
        {
            // Column count and names come from ReleaseLicenseRow's static tables, so model and row
            // agree on the column layout.
            return ReleaseLicenseRow.getColumnCount();
        }

        @Override
        public int getRowCount()
        {
            return this.rows.length;
        }

        @Override
        public String getColumnName(final int columnIndex)
        {
            return ReleaseLicenseRow.getColumnName(columnIndex);
        }

        @Override
        public Object getValueAt(final int rowIndex, final int columnIndex)
        {
            // Delegates to the row at a model index; empty rows return null for every column.
            return this.rows[rowIndex].getValueAt(columnIndex);
        }
    }

    /**
     * ReleaseLicenseRow
     */
    private static class ReleaseLicenseRow
    {
        /** Columns for release license. */
        private final static int COLEDITOR = 0;
        /**
         * Column indices used by the model, the renderer setup and prepareColumnWidths. NBCOLUMNS
         * must equal the number of indices.
         */
        private final static int COLSERVER = 1;
        private final static int COLCONSOLIDATION = 2;
        private final static int COLNAMEDUSERPRODUCT = 3;
        private final static int NBCOLUMNS = 4;

        /** The column names. */
        private final static String NLSEDITOR = AdminMain.getNls("ReleaseLicense.Table.Editor.Title");
        /**
         * Header titles are looked up once, when the class initialises, so they stay in the
         * language active at that moment.
         */
        private final static String NLSSERVER = AdminMain.getNls("ReleaseLicense.Table.Server.Title");
        private final static String NLSCONSOLIDATION = AdminMain.getNls("ReleaseLicense.Table.Consolidation.Title");
        private final static String NLSNAMEDUSERPRODUCT = AdminMain.getNls("ReleaseLicense.Table.NamedUserProducts.Title");

        /** The column identifiers. */
        private final static String COLEDITORID = "Editor";
        /**
         * Identifiers set on the table columns by prepareColumnWidths so columns can be found by
         * name instead of position.
         */
        private final static String COLSERVERID = "Server";
        private final static String COLCONSOLIDATIONID = "User";
        private final static String COLNAMEDUSERPRODUCTID = "GrantedLicenses";

        /** Editor. */
        private Editor editor;
        /** Internal Id */
        private String internalId;
        /** Product and tenant pairs */
        private List<KeyValue> featureList;
        /** Named User Product list */
        private String[] features = null;
        /** Server has tenant */
        private boolean hasTenant;
        /** ToolTip text */
        private String tooltipText;

        /** Constructor */
        public ReleaseLicenseRow()
        {
            // Used by the consumer path: editor and internalId stay null until the first
            // addConsumer, and hasTenant stays false, so such rows never show a tooltip.
            this.featureList = new ArrayList<>();
        }

        /** Main constructor */
        public ReleaseLicenseRow(final Editor editor, final String internalId, final List<KeyValue> featureList,
                final boolean hasTenant)
        {
            // Used by the map path; the row is complete as soon as it is built, and later
            // consumers are never added to it.
            this.editor = editor;
            this.internalId = internalId;
            this.featureList = featureList;
            this.hasTenant = hasTenant;
        }

        public boolean isEmpty()
        {
            // Empty means there are no product entries, so the row has nothing to release and
            // shows no values.
            return this.featureList.isEmpty();
        }

        public Editor getEditor()
        {
            return this.editor;
        }

        public String getInternalId()
        {
            return this.internalId;
        }

        public void addConsumer(final Consumer consumer)
        {
            // The first consumer fixes the row's editor and internal id. Later consumers must
            // match the editor id and consolidation, otherwise a RuntimeException is thrown. The
            // composite name in addData normally keeps mismatches out.
            final Editor aEditor = consumer.getProduct().getEditor();
            if (this.editor != null && !aEditor.getEditorId().equals(this.editor.getEditorId()))
                throw new RuntimeException("invalid editor");
            this.editor = aEditor;
            if (this.internalId != null && !this.internalId.equals(consumer.getConsolidation()))
                throw new RuntimeException("invalid internalId");
            this.internalId = consumer.getConsolidation();

            // Consumer-path products get an empty tenant value. All addConsumer calls must come
            // before the first getProducts, which caches the product array once.
            this.featureList.add(new KeyValue(consumer.getProduct().getProductName(), ""));
        }

        /**
         * Retourne le nombre de colonnes à généré
         */
        public static int getColumnCount()
        {
            // Always four, the number of column constants.
            return NBCOLUMNS;
        }

        /**
         * Retourne le nom d'une colonne
         */
        public static String getColumnName(final int columnIndex)
        {
            // An index outside 0 to 3 returns null.
            switch (columnIndex)
            {
                case COLEDITOR:
                    return NLSEDITOR;
                case COLSERVER:
                    return NLSSERVER;
                case COLCONSOLIDATION:
                    return NLSCONSOLIDATION;
                case COLNAMEDUSERPRODUCT:
                    return NLSNAMEDUSERPRODUCT;
            }
            return null;
        }

        /**
         * Returns column's identifier given its index.
         *
         * @return column's identifier.
         */
        public static String getColumnId(final int columnIndex)
        {
            // Same index mapping as getColumnName, returning stable identifiers instead of
            // translated titles. An unknown index returns null.
            switch (columnIndex)
            {
                case COLEDITOR:
                    return COLEDITORID;
                case COLSERVER:
                    return COLSERVERID;
                case COLCONSOLIDATION:
                    return COLCONSOLIDATIONID;
                case COLNAMEDUSERPRODUCT:
                    return COLNAMEDUSERPRODUCTID;
            }
            return null;
        }

        public static void prepareColumnWidths(final JTable table)
        {
            // Minimum widths come from the header renderer, so each column stays at least as wide
            // as its rendered title. For example, a title rendered 80 pixels wide sets that
            // column's minimum to 80.
            final JTableHeader aHeader = table.getTableHeader();

            final TableColumnModel columnModel = aHeader.getColumnModel();
            final TableCellRenderer defaultHeaderCellRenderer = aHeader.getDefaultRenderer();

            for (int i = 0; i < ReleaseLicenseRow.NBCOLUMNS; i++)
            {
                columnModel.getColumn(i).setIdentifier(ReleaseLicenseRow.getColumnId(i));
                // Row 0 and the hasFocus and isSelected flags are placeholders; only the title
                // text affects the preferred width measured here.
                final Component valueRenderer = defaultHeaderCellRenderer.getTableCellRendererComponent(table,
                        ReleaseLicenseRow.getColumnName(i), false, false, 0, i);
                final int minWidth = valueRenderer.getPreferredSize().width;
                columnModel.getColumn(i).setMinWidth(minWidth);
            }
            // Marks the products column as the header's resizing column.
            aHeader.setResizingColumn(columnModel.getColumn(ReleaseLicenseRow.COLNAMEDUSERPRODUCT));
        }

        /**
         * Retourne la valeur d'une cellue à un moment T
         */
        public Object getValueAt(final int columnIndex)
        {
            // Empty rows show null in every column, so they render as blank cells.
            if (this.isEmpty())
                return null;

            switch (columnIndex)
            {
                case COLEDITOR:
                    return this.editor.getEditorName();
                case COLSERVER:
                    return this.editor.getServer().getServerName();
                case COLCONSOLIDATION:
                    return this.internalId;
                case COLNAMEDUSERPRODUCT:
                    // Wraps the product names in CellTokens, a type that usageTableCellRenderer is
                    // set up to draw through initClassRendering.
                    return new CellTokens(this.getProducts());
            }
            return null;
        }

        public String[] getProducts()
        {
            // Built from the feature keys once and then reused. Later changes to featureList are
            // not reflected in the cached array.
            if (this.features == null)
            {
                final List<String> list = new ArrayList<>();
                for (final KeyValue kv : this.featureList)
                    list.add(kv.getKey());
                this.features = list.toArray(new String[list.size()]);
            }
            return this.features;
        }

        /**
         * Get ToolTipText
         * 
         * @return the tooltip
         */
        public String getToolTipText()
        {
            // An empty string caches that a tooltip was already computed and had nothing to show,
            // so the method returns null without rebuilding it.
            if (this.tooltipText != null)
                return this.tooltipText.isEmpty() ? null : this.tooltipText;

            // Rows without tenants return null each time without caching, which is cheap because
            // no map is built.
            if (!this.hasTenant)
                return null;

            // Product keys are grouped by their tenant value. For example, (P1,T1), (P2,T1),
            // (P3,T2) gives T1 -> "P1&nbsp;P2" and T2 -> "P3". An empty value still counts as a
            // tenant, while a null value is skipped. Lines follow HashMap order, so their order is
            // not fixed.
            final Map<String, String> features = new HashMap<>();
            for (final KeyValue kv : this.featureList)
            {
                // Entries with a null tenant value are left out of the grouping; an empty value
                // forms its own group.
                if (kv.getValue() == null)
                    continue;
                String value = features.get(kv.getValue());
                if (value == null)
                    value = kv.getKey();
                else
                    value = value.concat("&nbsp;").concat(kv.getKey());
                features.put(kv.getValue(), value);
            }
            // When every entry was skipped, the empty-string marker is cached so later calls
            // return null at once.
            if (features.isEmpty())
            {
                this.tooltipText = "";
                return null;
            }

            // Builds an HTML table with one line per tenant: the tenant in bold followed by its
            // products separated by non-breaking spaces. Swing renders tooltip text that starts
            // with "<html>" as HTML.
            final StringBuilder builder = new StringBuilder();
            builder.append("<html>");
            builder.append("<table border=\"0\"  cellpadding=\"0\" cellspacing=\"0\">");
            for (final String productTenant : features.keySet())
            {
                builder.append("<tr><td>");
                builder.append("<b>").append(productTenant).append(":&nbsp;").append("</b>");
                builder.append("</td>");
                builder.append("<td>");
                builder.append(features.get(productTenant));
                builder.append("</td></tr>");
            }
            builder.append("</table>");
            builder.append("</html>");
            // Cached, so rows built once per refresh reuse the same text on every hover.
            this.tooltipText = builder.toString();
            return this.tooltipText;
        }
    }

    /** Handle Tooltip */
    private class ReleaseLicenseJTable extends JTable
    {
        /**
         * The model passed in is the TableSorter, so all row indices this table reports are view
         * indices.
         */
        public ReleaseLicenseJTable(final TableModel tableModel)
        {
            super(tableModel);
        }

        @Override
        public void setDefaultRenderer(final Class<?> columnClass, final TableCellRenderer cellRenderer)
        {
            // Whatever renderer the caller supplies is replaced, so every default renderer,
            // including any JTable installs itself, is usageTableCellRenderer.
            super.setDefaultRenderer(columnClass, RecycleLicenseTab.this.usageTableCellRenderer);
        }

        @Override
        public String getToolTipText(final MouseEvent event)
        {
            // Row tooltips come from the model row under the mouse; points outside any row give no
            // tooltip.
            final java.awt.Point point = event.getPoint();
            final int viewRow = RecycleLicenseTab.this.table.rowAtPoint(point);
            // Accepts only points over a row; rowAtPoint returns -1 outside the rows.
            if (viewRow != -1 && viewRow <= RecycleLicenseTab.this.releaseLicenseModel.getRowCount())
            {
                // translate row coordinates from view to model
                final int modelRow = ((TableSorter) RecycleLicenseTab.this.table.getModel()).viewToModel(viewRow);
                final ReleaseLicenseRow row = RecycleLicenseTab.this.releaseLicenseModel.getRow(modelRow);
                return row.getToolTipText();
            }
            return null;
        }
    }
}
