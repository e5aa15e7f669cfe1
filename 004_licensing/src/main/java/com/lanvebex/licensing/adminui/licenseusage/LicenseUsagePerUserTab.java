/*
 * Builds an admin tab that lists every user holding licenses on the selected, connected servers
 * and shows the chosen user's license usages in a split pane. refreshUI gathers users from each
 * server in one of two ways. Servers with the LicenseUsagePerUser ability are asked for per-user
 * client lists plus their traced users. Other servers return a full usage dump, which is parsed
 * and grouped by user name. Users with the same name on several servers are merged into one row,
 * sorted by name, and showUsageFor fetches per-user details lazily and rebuilds the usage table.
 * The user table's context menu sends tracing and recycle messages, and currentUser and
 * selectedRow carry the selection across each refreshUI rebuild.
 */
package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsage;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsagePerUser;
import com.lanvebex.licensing.admin.interfaces.IRecycle;
import com.lanvebex.licensing.admin.interfaces.IUserTracing;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUITab;
import com.lanvebex.licensing.adminui.LookAndFeelProperties;
import com.lanvebex.licensing.adminui.ScrollBarTooltip;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.adminui.TableSorter;
import com.lanvebex.licensing.adminui.table.AdminUIJTable;
import com.lanvebex.licensing.adminui.table.AdminUIModel;
import com.lanvebex.licensing.data.ClientInfo;
import com.lanvebex.licensing.data.ClientInfoUsage;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;

/**
 * One instance is its own listener for four kinds of events: split-pane divider changes, mouse
 * presses on the user table, selection changes in the user table, and clicks on the popup menu
 * items.
 */
public final class LicenseUsagePerUserTab
    extends AdminUITab
    implements PropertyChangeListener, MouseListener, ListSelectionListener, ActionListener
{
    /**
     * One row of the user table. Its elements are ClientInfo lists, each named after the server
     * that reported them. A user seen on two servers therefore holds two lists.
     */
    private static class User
        extends NamedList<NamedList<ClientInfo>>
    {
        /**
         * One ClientInfoUsage list per server, named after that server.
         * getServerConnection(NamedList) resolves that name back to a connection when recycling.
         */
        private final List<NamedList<ClientInfoUsage>>    usages       = new ArrayList<>();
        /**
         * True when a server reports this user as traced; UserTableModel.isBold uses it to show
         * the row in bold.
         */
        private boolean                                   usageTracing;
        /**
         * True when at least one server's data came from the per-user query, so usages are still
         * unknown. showUsageFor fetches them once and clears the flag.
         */
        private boolean                                   queryServers;

        public User(String aName)
        {
            super(aName);
        }
    }

    /**
     * Orders users by case-sensitive String.compareTo, so "Zoe" sorts before "adam". refreshUI
     * sorts with it and showUsageFor binary-searches with it, so both must keep using the same
     * ordering.
     */
    private static class UserComparator
        implements Comparator<User>
    {
        @Override
        public int compare(User aFirst, User aSecond)
        {
            return aFirst.getName().compareTo(aSecond.getName());
        }
    }

    /**
     * Single-column model of users. Only the blank row added through the New User menu item can be
     * edited, and committing it declares the typed name for tracing.
     */
    private static class UserTableModel
        extends AdminUIModel<User>
    {
        /**
         * Model index of the pending blank row, or -1 when there is none.
         */
        private int newRowIndex = -1;

        public UserTableModel(AdminUITab anAdminUITab, String aPreferencePrefix)
        {
            super(anAdminUITab, aPreferencePrefix, new String[] { "User" }, new boolean[] { true }, null);
        }

        @Override
        public boolean isBold(int aRow)
        {
            // Traced users are drawn in bold.
            return modelData.get(aRow).usageTracing;
        }

        @Override
        public Object getValueAt(int aRow, int aColumn)
        {
            // The column is ignored because the model has only the one user-name column.
            return modelData.get(aRow).getName();
        }

        /**
         * Appends an empty-named user at the end of the model data and returns its model index.
         * The caller must convert that index to a view index, since the table is sorted.
         */
        public int addNewRow()
        {
            newRowIndex = modelData.size();
            modelData.add(new User(""));
            fireTableDataChanged();
            return newRowIndex;
        }

        /**
         * Drops the blank row only when one is pending. actionPerformed calls it when no cell
         * editor could be opened.
         */
        public void removeNewRow()
        {
            if (newRowIndex != -1)
            {
                modelData.remove(newRowIndex);
                fireTableDataChanged();
                newRowIndex = -1;
            }
        }

        @Override
        public boolean isCellEditable(int aRow, int aColumn)
        {
            // Every row except the pending new one is read-only.
            return aRow == newRowIndex;
        }

        @Override
        public void setValueAt(Object aValue, int aRow, int aColumn)
        {
            // The pending index is cleared without removing the row. declareUserTracingToServer
            // always ends in refreshUI, which clears this model and reloads it from the servers.
            newRowIndex = -1;
            ((LicenseUsagePerUserTab) tab).declareUserTracingToServer((String) aValue);
        }
    }

    /**
     * Prefix for the stored split-divider position and for the usage table model's preferences.
     */
    private static final String                    preferencePrefix    = "UsagePerUser";

    private AdminUIJTable                          userTable;
    private AdminUIJTable                          usageTable;

    private final UserTableModel                   userTableModel;
    private final UsagePerUserTableModel           usageTableModel;

    private JSplitPane                             splitPane;

    private JLabel                                 usageForCurrentUser;
    private JScrollPane                            usageScrollPane;

    /**
     * Name of the user whose usage is shown. It survives refreshUI so the same user can be
     * reselected by name after the rebuild.
     */
    private String                                 currentUser;
    /**
     * Model index of the shown user, or -1. valueChanged and maybePopup compare against it to
     * avoid reloading the same user.
     */
    private int                                    selectedRow;

    /**
     * Scratch list that carries sort keys from the old usage table to the new one in
     * makeUsageTable.
     */
    private final List<RowSorter.SortKey>          sortingColumns            = new ArrayList<>();

    private JMenuItem                              recycleMenuItem;
    private JMenuItem                              traceOnMenuItem;
    private JMenuItem                              traceOffMenuItem;
    private JMenuItem                              newUserMenuItem;
    private JPopupMenu                             popupMenu;
    /**
     * Y coordinate of the click that opened the popup; the New User action places the cell editor
     * there.
     */
    private int                                    yPopup;

    /**
     * Only the models are created here. The tables and panels are rebuilt by updateSwing on every
     * refreshUI.
     */
    public LicenseUsagePerUserTab(AdminMain anAdminMain)
    {
        super(anAdminMain, "LicenseUsagePerUser");
        userTableModel = new UserTableModel(this, null);
        usageTableModel = new UsagePerUserTableModel(this, preferencePrefix);
    }

    @Override
    public void buildUI()
    {
        // buildUI sets only the layout and the popup menu. All table components are added later by
        // updateSwing.
        this.setLayout(new BorderLayout());
        this.setBorder(new EtchedBorder());

        popupMenu = new JPopupMenu();
        popupMenu.setName("Context");
    }

    /**
     * Rebuilds the whole tab content after setNotActive has removed it. The divider position is
     * read from preferences; a missing value gives "128", and a non-numeric stored value throws
     * NumberFormatException, which is caught and also gives 128.
     */
    private void updateSwing()
    {
        int aSplitDividerLocation;
        try
        {
            aSplitDividerLocation = Integer.parseInt(getPreference(preferencePrefix + ".splitDivider", "128"//$NON-NLS-1$
            ));
        }
        catch (RuntimeException e)
        {
            aSplitDividerLocation = 128;
        }

        // The model is wrapped in a TableSorter, so view and model row indexes differ. The rest of
        // the class converts between them with viewToModel and modelToView.
        userTable = new AdminUIJTable(new TableSorter(userTableModel));
        userTable.setName("UserTable");
        JTableHeader aTableHeader = userTable.getTableHeader();
        aTableHeader.setName("UserTableHeader");
        aTableHeader.setReorderingAllowed(false);
        userTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        userTable.getSelectionModel().addListSelectionListener(this);
        userTable.addMouseListener(this);

        // Must run before usageScrollPane is added to usagePanel, because it creates that scroll
        // pane.
        makeUsageTable();

        add(getServerCollection().getServerCheckBoxes(), BorderLayout.NORTH);

        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        final JScrollPane userScrollPane = ScrollBarTooltip.makeScrollPane(userTable);
        splitPane.setLeftComponent(userScrollPane);

        final JPanel usagePanel = new JPanel();
        usagePanel.setLayout(new BorderLayout());
        usageForCurrentUser = new JLabel();
        usageForCurrentUser.setFont(LookAndFeelProperties.tableBoldFont);
        usageForCurrentUser.setHorizontalAlignment(SwingConstants.CENTER);
        usagePanel.add(usageForCurrentUser, BorderLayout.NORTH);
        usagePanel.add(usageScrollPane, BorderLayout.CENTER);
        splitPane.setRightComponent(usagePanel);
        this.add(splitPane, BorderLayout.CENTER);
        // The divider is restored before the listener is attached, so restoring the saved position
        // does not write it straight back to preferences.
        splitPane.setDividerLocation(aSplitDividerLocation);
        splitPane.addPropertyChangeListener(this);
        forceRedraw();
    }

    private void forceRedraw()
    {
        invalidate();
        validate();
        repaint();
    }

    /**
     * Create the UsageTable, keeping the current sorting
     */
    private final void makeUsageTable()
    {
        // Replaces usageTable with a new table over the same usageTableModel. Any sort keys the
        // old sorter held are copied to the new one; on the first call there is no old table, so
        // the new table starts unsorted.
        sortingColumns.clear();
        if (usageTable != null)
        {
            sortingColumns.addAll(((TableSorter) usageTable.getModel()).getSortingStatus());
        }
        usageTable = new AdminUIJTable(new TableSorter(usageTableModel));
        usageTable.setName("UsageTable");
        usageTable.getTableHeader().setName("UsageTableHeader");
        final DetailedUsageTableCellRenderer aRenderer = new DetailedUsageTableCellRenderer();
        aRenderer.initClassRendering(usageTable);
        ((TableSorter) usageTable.getModel()).setSortingStatus(sortingColumns);

        // A new scroll pane is made each time. The caller must remove the previous one from the
        // panel and add this one, as showUsageFor does.
        usageScrollPane = ScrollBarTooltip.makeScrollPane(usageTable);
    }

    @Override
    public void setNotActive()
    {
        // Empties the component tree and both models. refreshUI starts with this, so each refresh
        // begins from nothing.
        removeAll();
        userTableModel.clear();
        usageTableModel.clear();
    }

    @Override
    public void refreshUI()
    {
        setNotActive();
        // users collects merged rows, and userIndexes maps each user name to its position in users
        // so createUser can find a user already seen on an earlier server.
        List<User> users = new ArrayList<>();
        Map<String, Integer> userIndexes = new HashMap<>();

        // Apply the action to all the servers that match the selection criteria
        for (ServerConnection aServerConnection : adminMain.getServerCollection().getConnections())
        {
            // Disconnected or unselected servers contribute nothing.
            if (aServerConnection.isConnected() && aServerConnection.isSelected())
            {
                // Servers with this ability are queried for users only, with usage details fetched
                // later. Other servers go through the full usage dump in the else branch.
                boolean aLicenseUsagePerUserAbility = aServerConnection.getHostConnection().hasAbility(IAdminTransport.Abilities.LicenseUsagePerUser);
                if (aLicenseUsagePerUserAbility)
                {
                    try
                    {
                        // Without the UserTracing ability the traced-name list stays empty, so no
                        // user from that server is marked as traced.
                        List<String> aTracedUserNames = Collections.emptyList();
                        if (aServerConnection.getHostConnection().hasAbility(IAdminTransport.Abilities.UserTracing))
                        {
                            IUserTracing aRequest = getMessageFactory().createUserTracingMessage();
                            IUserTracing aReply = aServerConnection.executeMessage(aRequest);
                            aTracedUserNames = aReply.getUsersTracing();
                        }
                        IGetLicenseUsagePerUser aRequest = getMessageFactory().createGetLicenseUsagePerUserMessage();
                        IGetLicenseUsagePerUser aReplyUser = aServerConnection.executeMessage(aRequest);
                        // The reply maps each user name to that user's ClientInfo list. Each list
                        // is wrapped in a NamedList named after the server and merged with
                        // isQueryServers true, so showUsageFor fetches the usages on first
                        // display.
                        for (String aUserName : aReplyUser.getClientInfos().keySet())
                        {
                            final NamedList<ClientInfo> aUserUsage = new NamedList<>(aServerConnection.getConnectedServerName());
                            aUserUsage.addAll(aReplyUser.getClientInfos().get(aUserName));
                            User aUser = createUser(aUserName, aUserUsage, users, userIndexes, true);

                            // If the user is traced, mark it
                            int aIndex = aTracedUserNames.indexOf(aUserName);
                            // A matched name is removed so the next loop sees only traced users
                            // with no license request. Example: traced [ann, bob] and a reply
                            // holding only ann marks ann bold here, and bob is added below with an
                            // empty list.
                            if (aIndex != -1)
                            {
                                aUser.usageTracing = true;
                                aTracedUserNames.remove(aIndex);
                            }
                        }
                        // For traced users that have no license request
                        for (String aUserName : aTracedUserNames)
                        {
                            User aUser = createUser(aUserName, new NamedList<ClientInfo>(aServerConnection.getConnectedServerName()), users, userIndexes, true);
                            aUser.usageTracing = true;
                        }
                    }
                    catch (OperationNotPermitted e)
                    {
                        // A refused request or a lost connection for this server is reported to
                        // adminMain, and the loop moves on to the next server.
                        adminMain.operationNotPermitted(aServerConnection.getHostConnection());
                    }
                    catch (IOException e)
                    {
                        adminMain.lostConnection(aServerConnection);
                    }
                }
                else
                {
                    // Fallback for servers without per-user queries: the whole usage report is
                    // fetched and split by user here, so those users need no lazy query.
                    try
                    {

                        IGetLicenseUsage aRequest = getMessageFactory().createGetLicenseUsageMessage();
                        aRequest.setPartialFeaturesMode(false);
                        aRequest.setWithProcessesMode(true);

                        // The Server object is passed to the request as its helper and then
                        // receives the parsed usage data. When the reply carries no bytes, extract
                        // is skipped.
                        Server aServer = new Server(aServerConnection);
                        aRequest.setHelper(aServer);

                        IGetLicenseUsage aReply = aServerConnection.executeMessage(aRequest);
                        byte[] anUsageInfo = aReply.getUsageInfo();

                        if (anUsageInfo != null)
                        {
                            aServer.extract(new DataInputStream(new ByteArrayInputStream(anUsageInfo)));
                        }

                        // Two maps keyed by user name, filled in the same step: one collects
                        // ClientInfo objects and the other collects usages. LinkedHashMap keeps
                        // users in the order they first appear while walking editors, then
                        // products, then usages.
                        Map<String, List<ClientInfo>> aClientInfoMap = new LinkedHashMap<String, List<ClientInfo>>();
                        Map<String, NamedList<ClientInfoUsage>> aUsageMap = new LinkedHashMap<String, NamedList<ClientInfoUsage>>();
                        for (Editor anEditor : aServer.getEditors())
                        {
                            for (Product aProduct : anEditor.getProducts())
                            {
                                for (ClientInfoUsage aUsage : aProduct.getInfoUsages())
                                {
                                    ClientInfo aClientInfo = aUsage.getClientInfo();
                                    String aUserName = aClientInfo.getUserName();
                                    List<ClientInfo> aClientInfos = aClientInfoMap.get(aUserName);
                                    if (aClientInfos == null)
                                    {
                                        aClientInfos = new ArrayList<ClientInfo>();
                                        aClientInfoMap.put(aUserName, aClientInfos);
                                    }
                                    aClientInfos.add(aClientInfo);

                                    NamedList<ClientInfoUsage> aUsages = aUsageMap.get(aUserName);
                                    if (aUsages == null)
                                    {
                                        aUsages = new NamedList<ClientInfoUsage>(aServer.getServerName());
                                        aUsageMap.put(aUserName, aUsages);
                                    }
                                    aUsages.add(aUsage);
                                }
                            }
                        }
                        for (List<ClientInfo> aClientInfos : aClientInfoMap.values())
                        {
                            // Each list was created together with its first element, so the check
                            // guards only the get(0) that reads the user name.
                            if (!aClientInfos.isEmpty())
                            {
                                // All clientInfo share the same user name
                                String aUserName = aClientInfos.get(0).getUserName();
                                NamedList<ClientInfo> anUserUsage = new NamedList<ClientInfo>(aServer.getServerName());
                                anUserUsage.addAll(aClientInfos);
                                // isQueryServers is false here because the usages are attached
                                // right away.
                                User aUser = createUser(aUserName, anUserUsage, users, userIndexes, false);
                                NamedList<ClientInfoUsage> aClientUsage = aUsageMap.get(aUserName);
                                if (aClientUsage != null)
                                {
                                    // A user may have many usages on a server
                                    aUser.usages.add(aClientUsage);
                                }
                            }
                        }
                    }
                    catch (OperationNotPermitted e)
                    {
                        adminMain.operationNotPermitted(aServerConnection.getHostConnection());
                    }
                    catch (IOException e)
                    {
                        adminMain.lostConnection(aServerConnection);
                    }
                }
            }
        }
        // Refresh the swing
        Collections.sort(users, new UserComparator());
        userTableModel.setModelData(users);
        updateSwing();
        // Reselects the previous user by name, or row 0 when that name is gone or none was
        // selected.
        showUsageFor(currentUser);
    }

    /**
     * Returns the existing User for aUserName, or creates and appends a new one, recording its
     * index. The per-server list is then added either way. Example: ann on server A gets index 0,
     * and ann on server B reuses index 0 and gains a second list. queryServers is only ever set to
     * true here, so a user merged from both kinds of server is still queried lazily.
     */
    private final static User createUser(String aUserName, NamedList<ClientInfo> anUserUsage, List<User> aList, Map<String, Integer> anIndexes, boolean isQueryServers)
    {
        Integer anIndex = anIndexes.get(aUserName);
        User aUser;
        if (anIndex == null)
        {
            aUser = new User(aUserName);
        }
        else
        {
            aUser = aList.get(anIndex);
        }
        aUser.add(anUserUsage);
        if (anIndex == null)
        {
            anIndexes.put(aUserName, aList.size());
            aList.add(aUser);
        }
        if (isQueryServers)
        {
            aUser.queryServers = true;
        }
        return aUser;

    }

    /**
     * Stores the divider position whenever the split pane reports a new positive integer location;
     * zero or negative values are not saved.
     */
    @Override
    public void propertyChange(PropertyChangeEvent anEvent)
    {
        // Save the divider location
        if (JSplitPane.LAST_DIVIDER_LOCATION_PROPERTY.equals(anEvent.getPropertyName()))
        {
            if (anEvent.getNewValue() instanceof Integer)
            {
                if (((Integer) anEvent.getNewValue()).intValue() > 0)
                {
                    setPreference(preferencePrefix + ".splitDivider", String.valueOf(anEvent.getNewValue()));
                }
            }
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent anEvent)
    {
        // Converts the view row to a model row and shows it only if it differs from selectedRow.
        // showUsageFor sets selectedRow before changing the selection, so the events it fires
        // itself are ignored here. A cleared selection does nothing.
        int aModelSelectedRow = -1;
        int aViewSelectedRow = userTable.getSelectedRow();
        if (aViewSelectedRow >= 0)
        {
            aModelSelectedRow = ((TableSorter) userTable.getModel()).viewToModel(aViewSelectedRow);
            if (aModelSelectedRow >= 0 && aModelSelectedRow != selectedRow)
            {
                showUsageFor(aModelSelectedRow);
            }
        }
    }

    private void showUsageFor(String aUserName)
    {
        // A null name, or a name not found by the binary search (negative result), falls back to
        // model row 0. With an empty model, row 0 then fails the bounds check in
        // showUsageFor(int).
        int aModelRow = aUserName != null ? Collections.binarySearch(userTableModel.getModelData(), new User(aUserName), new UserComparator()) : -1;
        showUsageFor(aModelRow < 0 ? 0 : aModelRow);
    }

    /**
     * Shows the user at aModelRow, selecting its view row and filling the usage pane. An
     * out-of-range row leaves currentUser null and selectedRow at -1 and changes nothing else.
     */
    private void showUsageFor(int aModelRow)
    {
        currentUser = null;
        selectedRow = -1;
        if (aModelRow >= 0 && aModelRow < userTableModel.getModelData().size())
        {
            final User aUser;
            aUser = userTableModel.getModelData().get(aModelRow);
            currentUser = aUser.getName();
            selectedRow = aModelRow;

            int aViewSelectedRow = ((TableSorter) userTable.getModel()).modelToView(selectedRow);
            userTable.getSelectionModel().clearSelection();
            userTable.getSelectionModel().addSelectionInterval(aViewSelectedRow, aViewSelectedRow);

            // The flag is cleared before querying, so a failed query is not retried on later
            // selections. The next refreshUI recreates the user and sets it again.
            if (aUser.queryServers)
            {
                aUser.queryServers = false;
                // Merges this user's ClientInfo lists by server name, so each server gets one
                // request carrying all of its clients for this user.
                Map<String, List<ClientInfo>> aServerListMap = new HashMap<>();
                for (NamedList<ClientInfo> aListClientInfo : aUser)
                {
                    List<ClientInfo> aServerList = aServerListMap.get(aListClientInfo.getName());
                    if (aServerList == null)
                    {
                        aServerList = new ArrayList<>();
                        aServerListMap.put(aListClientInfo.getName(), aServerList);
                    }
                    aServerList.addAll(aListClientInfo);
                }
                for (ServerConnection aServerConnection : adminMain.getServerCollection().getConnections())
                {
                    if (aServerConnection.isConnected() && aServerConnection.isSelected())
                    {
                        boolean aLicenseUsagePerUserAbility = aServerConnection.getHostConnection().hasAbility(IAdminTransport.Abilities.LicenseUsagePerUser);
                        if (aLicenseUsagePerUserAbility)
                        {
                            // Servers that never reported this user have no entry and are not
                            // queried.
                            List<ClientInfo> aClientList = aServerListMap.get(aServerConnection.getConnectedServerName());
                            if (aClientList != null)
                            {
                                try
                                {
                                    IGetLicenseUsagePerUser aRequest = getMessageFactory().createGetLicenseUsagePerUserMessage();
                                    aRequest.setClientInfos(aClientList);
                                    IGetLicenseUsagePerUser aReply = aServerConnection.executeMessage(aRequest);
                                    List<ClientInfoUsage> aClientInfoUsages = aReply.getClientInfoUsages();
                                    // An empty reply adds no list, so that server appears neither
                                    // in the count nor in the usage table.
                                    if (!aClientInfoUsages.isEmpty())
                                    {
                                        final NamedList<ClientInfoUsage> aUsage = new NamedList<>(aServerConnection.getConnectedServerName());
                                        aUsage.addAll(aClientInfoUsages);
                                        aUser.usages.add(aUsage);
                                    }
                                }
                                catch (OperationNotPermitted e)
                                {
                                    adminMain.operationNotPermitted(aServerConnection.getHostConnection());
                                }
                                catch (IOException e)
                                {
                                    adminMain.lostConnection(aServerConnection);
                                }
                            }
                        }
                    }
                }
            }
            // Total usages across servers. Example: lists of 3 and 1 usages from two servers give
            // 4 in the title.
            int aUsageCount = 0;
            for (NamedList<ClientInfoUsage> anUsage : aUser.usages)
            {
                aUsageCount += anUsage.size();
            }
            usageForCurrentUser.setText(getNls("CurrentUser.Usage.Title", currentUser, aUsageCount));
            // The usage table is swapped on a later event-thread turn. A new table is built over
            // the updated model, and the user table is scrolled to the row held in selectedRow
            // when the task runs.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run()
                {
                    JPanel aPanel = (JPanel) (splitPane.getRightComponent());

                    // The old scroll pane must leave the panel before makeUsageTable overwrites
                    // the usageScrollPane field.
                    aPanel.remove(usageScrollPane);
                    ((TableSorter) usageTable.getModel()).clearSortingState();
                    usageTableModel.setUsages(aUser.usages);
                    makeUsageTable();
                    aPanel.add(usageScrollPane, BorderLayout.CENTER);
                    userTable.scrollRectToVisible(userTable.getCellRect(((TableSorter) userTable.getModel()).modelToView(selectedRow), 0, true));
                    invalidate();
                    validate();
                    repaint();
                }
            });
        }
    }

    @Override
    public void mouseClicked(MouseEvent anEvent)
    {
        // Unused
    }

    @Override
    public void mouseEntered(MouseEvent anEvent)
    {
        // Unused
    }

    @Override
    public void mouseExited(MouseEvent anEvent)
    {
        // Unused
    }

    /**
     * Both press and release are checked because Swing reports the popup trigger on press on some
     * platforms and on release on others.
     */
    @Override
    public void mousePressed(MouseEvent anEvent)
    {
        maybePopup(anEvent);
    }

    @Override
    public void mouseReleased(MouseEvent anEvent)
    {
        maybePopup(anEvent);
    }

    /**
     * A popup menu is shown when aEvent tell it is required
     * @param aEvent
     */
    public void maybePopup(MouseEvent aEvent)
    {
        // The menu is rebuilt on each trigger. New User is always added, but it is enabled only
        // when getTheTracingEnabledServer finds a usable server.
        if (aEvent.isPopupTrigger() && aEvent.getSource() == userTable)
        {
            boolean aTraceOn = getTheTracingEnabledServer() != null;
            popupMenu.removeAll();

            newUserMenuItem = createPopupMenuItem(popupMenu, "NewUser", "PopupMenu.NewUser.Title", null, this);
            newUserMenuItem.setEnabled(aTraceOn);

            yPopup = aEvent.getPoint().y;

            // A click below the last row yields -1, and the menu then holds only New User.
            int aViewSelectedRow = userTable.rowAtPoint(aEvent.getPoint());
            if (aViewSelectedRow != -1)
            {
                int aModelSelectedRow = ((TableSorter) userTable.getModel()).viewToModel(aViewSelectedRow);
                // Right-clicking another row first selects that row and shows its usage, so
                // selectedRow below points at the clicked user.
                if (aModelSelectedRow != selectedRow)
                {
                    showUsageFor(aModelSelectedRow);
                }
                User aUser = userTableModel.getModelData().get(selectedRow);
                currentUser = aUser.getName();

                // Create all possible menu items
                boolean aRecycleEnabled = false;
                // Recycle is enabled only when a usage on a selected, connected, writable server
                // is NamedUser with a negative casual time. actionPerformed applies the same
                // filter to pick what to recycle.
                for (NamedList<ClientInfoUsage> anUsage : aUser.usages)
                {
                    ServerConnection aServerConnection = getServerConnection(anUsage);
                    if (aServerConnection != null && !aServerConnection.getHostConnection().isReadOnlyMode())
                    {
                        for (ClientInfoUsage aClientInfoUsage : anUsage)
                        {
                            // Look if the user has a NamedUser usage
                            if (aClientInfoUsage.getLicense().getModelType() == ModelType.NamedUser)
                            {
                                if (aClientInfoUsage.getCasualTime() < 0)
                                {
                                    // There is at least one NamedUser
                                    aRecycleEnabled = true;
                                }
                            }
                        }
                    }
                }

                // Only the item matching the current tracing state is created. actionPerformed
                // identifies items by event source, so whichever field was just set is the one
                // that can fire.
                if (aUser.usageTracing)
                {
                    traceOffMenuItem = createPopupMenuItem(popupMenu, "TraceOff", "PopupMenu.TraceOff.Title", null, this);
                }
                else
                {
                    traceOnMenuItem = createPopupMenuItem(popupMenu, "TraceOn", "PopupMenu.TraceOn.Title", null, this);
                }
                (aUser.usageTracing ? traceOffMenuItem : traceOnMenuItem).setEnabled(aTraceOn);

                recycleMenuItem = createPopupMenuItem(popupMenu, "Release", "PopupMenu.Recycle.Title", null, this);
                recycleMenuItem.setEnabled(aRecycleEnabled);
            }

            // Must update the component tree, because the
            // menu item may not exist at constructor time.
            SwingUtilities.updateComponentTreeUI(popupMenu);
            // Show the popup
            popupMenu.show(userTable, aEvent.getX(), aEvent.getY());
        }
    }

    @Override
    public void actionPerformed(ActionEvent anEvent)
    {
        // Items are told apart by identity with the field that was set when the popup was last
        // built.
        if (anEvent.getSource() == recycleMenuItem)
        {
            User aUser = userTableModel.getModelData().get(selectedRow);

            // Each usage list is handled on its own server; lists from servers now deselected,
            // disconnected or read-only are skipped.
            for (NamedList<ClientInfoUsage> aUsage : aUser.usages)
            {
                ServerConnection aServerConnection = getServerConnection(aUsage);
                if (aServerConnection != null && !aServerConnection.getHostConnection().isReadOnlyMode())
                {
                    // Groups recyclable usages by editor name, then by client internal id.
                    // Example: features f1 and f2 of editor E on client c1 and f3 on client c2
                    // give two groups and two recycleLicense calls, each with its own confirmation
                    // dialog.
                    Map<String/* editorName */, Map<String, List<ClientInfoUsage>>> aUsageMap = new HashMap<String, Map<String, List<ClientInfoUsage>>>();
                    for (ClientInfoUsage anUsage : aUsage)
                    {
                        if (anUsage.getLicense().getModelType() == ModelType.NamedUser)
                        {
                            if (anUsage.getCasualTime() < 0)
                            {
                                Map<String, List<ClientInfoUsage>> anEditorMap = aUsageMap.get(anUsage.getLicense().getEditorName());
                                if (anEditorMap == null)
                                {
                                    anEditorMap = new HashMap<String, List<ClientInfoUsage>>();
                                    aUsageMap.put(anUsage.getLicense().getEditorName(), anEditorMap);
                                }
                                List<ClientInfoUsage> aUsageList = anEditorMap.get(anUsage.getClientInfo().getInternalId());
                                if (aUsageList == null)
                                {
                                    aUsageList = new ArrayList<ClientInfoUsage>();
                                    anEditorMap.put(anUsage.getClientInfo().getInternalId(), aUsageList);
                                }
                                aUsageList.add(anUsage);
                            }
                        }
                    }

                    // Here we have all NamedUser usages from a single server
                    // that can be recycled, grouped by editor name / by client id
                    for (Map<String, List<ClientInfoUsage>> anEditorMap : aUsageMap.values())
                    {
                        for (List<ClientInfoUsage> anUsageList : anEditorMap.values())
                        {
                            recycleLicense(aServerConnection, anUsageList);
                        }
                    }
                }
            }
        }
        else if (anEvent.getSource() == traceOffMenuItem || anEvent.getSource() == traceOnMenuItem)
        {
            // Toggling works only through the single usable tracing server. The local flag is
            // flipped only after the message succeeds.
            ServerConnection aServerConnection = getTheTracingEnabledServer();
            if (aServerConnection != null)
            {
                IUserTracing aUserTracing = getMessageFactory().createUserTracingMessage();
                User aUser = userTableModel.getModelData().get(selectedRow);
                aUserTracing.setUserTracing(aUser.getName(), !aUser.usageTracing);
                try
                {
                    aServerConnection.executeMessage(aUserTracing);
                    aUser.usageTracing = !aUser.usageTracing;
                }
                catch (OperationNotPermitted e)
                {
                    adminMain.operationNotPermitted(aServerConnection.getHostConnection());
                }
                catch (IOException e)
                {
                    adminMain.lostConnection(aServerConnection);
                }
            }
        }
        else if (anEvent.getSource() == newUserMenuItem)
        {
            // The new row is appended in model order but placed by the sorter, so its view index
            // is needed for editing.
            int aNewRow = userTableModel.addNewRow();
            aNewRow = ((TableSorter) userTable.getModel()).modelToView(aNewRow);
            // Try to open a cell editor
            userTable.editCellAt(aNewRow, 0);
            final Component anEditedComponent = userTable.getEditorComponent();
            if (anEditedComponent != null)
            {
                // Initialize the editor location
                Rectangle aBounds = anEditedComponent.getBounds();
                // Moves the editor to the height where the popup was opened.
                aBounds.y = yPopup;
                anEditedComponent.setBounds(aBounds);
                // Set the focus
                anEditedComponent.requestFocus();
            }
            else
            {
                // If no editor could be opened, the blank row is removed again so it does not
                // linger as an empty user.
                userTableModel.removeNewRow();
            }
        }
    }

    /**
     * Return the selected ServerConnection if there is one and only one, and
     * it is writable and supports user tracing, else null
     * @return the selected ServerConnection if there is one and only one, and
     *         it is writable and supports user tracing, else null
     */
    private ServerConnection getTheTracingEnabledServer()
    {
        ServerConnection aServerConnection = null;
        // find the single selected connection
        for (ServerConnection aCandidate : adminMain.getServerCollection().getConnections())
        {
            if (aCandidate.isSelected() && aCandidate.isConnected())
            {
                if (aServerConnection == null)
                {
                    aServerConnection = aCandidate;
                }
                else
                {
                    // A second selected, connected candidate resets the result to null and stops
                    // the scan. Example: two selected servers give null, even if only one of them
                    // is writable.
                    aServerConnection = null;
                    break;
                }
            }
        }
        aServerConnection = (aServerConnection != null && !aServerConnection.getHostConnection().isReadOnlyMode() && aServerConnection.getHostConnection()
                .hasAbility(IAdminTransport.Abilities.UserTracing)) ? aServerConnection : null;
        return aServerConnection;
    }

    public void declareUserTracingToServer(String aUserName)
    {
        ServerConnection aServerConnection = getTheTracingEnabledServer();
        if (aServerConnection != null)
        {
            // Set before refreshUI so the rebuilt table selects the newly declared user by name.
            currentUser = aUserName;
            IUserTracing aUserTracing = getMessageFactory().createUserTracingMessage();
            aUserTracing.setUserTracing(aUserName, true);
            try
            {
                aServerConnection.executeMessage(aUserTracing);
            }
            catch (OperationNotPermitted e)
            {
                adminMain.operationNotPermitted(aServerConnection.getHostConnection());
            }
            catch (IOException e)
            {
                adminMain.lostConnection(aServerConnection);
            }
        }
        // Refresh anyway, because if no tracing enabled on server, just
        // select the UI that exists
        refreshUI();
    }

    /**
     * Return the ServerConnection associated to aServerName
     * @param aServerName
     * @return the ServerConnection associated to aServerName
     */
    private ServerConnection getServerConnection(String aServerName)
    {
        // Only selected, connected servers match, and the first connection with that name is
        // returned. A server deselected since the last refresh yields null, so its usages are
        // skipped by callers.
        for (ServerConnection aServerConnection : adminMain.getServerCollection().getConnections())
        {
            // Should never occur to have multiple selection with the same
            // aServerName.
            if (aServerConnection.isSelected() && aServerConnection.isConnected())
            {
                if (aServerConnection.getConnectedServerName().equals(aServerName))
                {
                    return aServerConnection;
                }
            }
        }
        return null;
    }

    /**
     * Return the ServerConnection of the usage items
     * @param aUsageList a list of ClientInfoUsage
     * @return the ServerConnection of the usage items
     */
    private ServerConnection getServerConnection(NamedList<ClientInfoUsage> aUsageList)
    {
        return getServerConnection(aUsageList.getName());
    }

    /**
     * Expects a non-empty list that shares one client id and one editor; the client id and editor
     * id are read from the first element. A first dialog asks yes/no, then a second lists the
     * features with OK/Cancel, and only then is the message sent. Answering No or Cancel returns
     * without a refresh; every other path ends in refreshUI.
     */
    private final void recycleLicense(ServerConnection aServerConnection, final List<ClientInfoUsage> anUsage)
    {
        String aClientInfoId = anUsage.get(0).getClientInfo().getInternalId();
        UID anEditorId = anUsage.get(0).getLicense().getEditorId();
        String aConfirmTitle = getNls("Recycle.Confirm.Title");
        String aConfirmText = getNls("Recycle.Confirm.Text", aClientInfoId, aServerConnection.getConnectedServerName());
        if (JOptionPane.showConfirmDialog(adminMain.getFrame(), aConfirmText, aConfirmTitle, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        {
            try
            {
                final String anInfoTitle = getNls("Recycle.Info.Title");

                JPanel aPanel = new JPanel();
                aPanel.setLayout(new BorderLayout(10, 10));
                JLabel aLabel = new JLabel(getNls("Recycle.Info.Text", aClientInfoId, aServerConnection.getConnectedServerName()));
                aPanel.add(aLabel, BorderLayout.NORTH);

                JTextArea aTextArea = new JTextArea();
                aTextArea.setBackground(aPanel.getBackground());
                aTextArea.setEditable(false);
                aTextArea.setBorder(new EmptyBorder(0, 10, 0, 10));
                aTextArea.setLineWrap(true);
                aTextArea.setWrapStyleWord(true);
                for (ClientInfoUsage anUsagenfo : anUsage)
                {
                    aTextArea.append(anUsagenfo.getLicense().getFeature());
                    aTextArea.append(" "); //$NON-NLS-1$
                }
                aTextArea.setCaretPosition(0);
                JScrollPane aScrollPane = new JScrollPane(aTextArea);
                // The scroll pane is as wide as the text plus 20 or the label, whichever is
                // larger, and 100 pixels high. Example: text 180 and label 150 give 200.
                int aWidth = Math.max(aTextArea.getPreferredScrollableViewportSize().width + 20, aLabel.getPreferredSize().width);
                aScrollPane.setPreferredSize(new Dimension(aWidth, 100));
                aPanel.add(aScrollPane, BorderLayout.WEST);
                // Cancelling leaves without refreshing
                if (JOptionPane.showConfirmDialog(adminMain.getFrame(), aPanel, anInfoTitle, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
                {
                    return;
                }
                IRecycle aRecycleRequest = getMessageFactory().createRecycleMessage();
                aRecycleRequest.setEditorId(anEditorId);
                aRecycleRequest.setConsolidation(aClientInfoId);
                List<String> aFeatures = new ArrayList<>();
                for (ClientInfoUsage aUsageItem : anUsage)
                {
                    aFeatures.add(aUsageItem.getLicense().getFeature());
                }
                aRecycleRequest.setProducts(aFeatures.toArray(new String[aFeatures.size()]));
                IRecycle aRecycleReply = aServerConnection.executeMessage(aRecycleRequest);
                // If some usages has not been recycled, inform user
                final String[] aNotRecycledLicense = aRecycleReply.getNotRecycledLicenses();
                final int[] aNotRecycledReason = aRecycleReply.getNotRecycledReasons();
                final long[] aDate = aRecycleReply.getRecycleDates();
                // An empty not-recycled list means every listed feature was recycled, and the
                // success dialog repeats the feature list.
                if (aNotRecycledLicense.length == 0)
                {
                    final String aDoneTitle = getNls("Recycle.Done.Title");
                    JPanel aDonePanel = new JPanel();
                    aDonePanel.setLayout(new BorderLayout(10, 10));
                    JLabel aDoneLabel = new JLabel(getNls("Recycle.Done.Text", aClientInfoId, aServerConnection.getConnectedServerName()));
                    aDonePanel.add(aDoneLabel, BorderLayout.NORTH);

                    JTextArea aDoneTextArea = new JTextArea();
                    aDoneTextArea.setBackground(aDonePanel.getBackground());
                    aDoneTextArea.setEditable(false);
                    aDoneTextArea.setBorder(new EmptyBorder(0, 10, 0, 10));
                    aDoneTextArea.setLineWrap(true);
                    aDoneTextArea.setWrapStyleWord(true);
                    for (ClientInfoUsage anUsagenfo : anUsage)
                    {
                        aDoneTextArea.append(anUsagenfo.getLicense().getFeature());
                        aDoneTextArea.append(" "); //$NON-NLS-1$
                    }
                    aDoneTextArea.setCaretPosition(0);
                    JScrollPane aDoneScrollPane = new JScrollPane(aDoneTextArea);
                    int aDoneWidth = Math.max(aDoneTextArea.getPreferredScrollableViewportSize().width + 20, aDoneLabel.getPreferredSize().width);
                    aDoneScrollPane.setPreferredSize(new Dimension(aDoneWidth, 100));
                    aDonePanel.add(aDoneScrollPane, BorderLayout.WEST);
                    JOptionPane.showMessageDialog(adminMain.getFrame(), aDonePanel, aDoneTitle, JOptionPane.INFORMATION_MESSAGE);
                }
                else
                {
                    final String anErrorTitle = getNls("Recycle.Error.Title");
                    JPanel aErrorPanel = new JPanel();
                    aErrorPanel.setLayout(new BorderLayout(10, 10));
                    JLabel anErrorLabel = new JLabel(getNls("Recycle.Error.Text", aClientInfoId, aServerConnection.getConnectedServerName()));
                    aErrorPanel.add(anErrorLabel, BorderLayout.NORTH);

                    JTextArea anErrorTextArea = new JTextArea();
                    anErrorTextArea.setBackground(aErrorPanel.getBackground());
                    anErrorTextArea.setEditable(false);
                    anErrorTextArea.setBorder(new EmptyBorder(0, 10, 0, 10));
                    for (int anIndex = 0; anIndex < aNotRecycledLicense.length; anIndex++)
                    {
                        String anErrorMessage = null;
                        // Reason codes 5 to 8 each have their own message key. Any other code uses
                        // a generic message that includes the numeric code. For code 7 the date at
                        // the same index is treated as epoch milliseconds.
                        switch (aNotRecycledReason[anIndex])
                        {
                            case 5:
                                anErrorMessage = getNls("Recycle.LockedByOffline.Title", aNotRecycledLicense[anIndex]);
                                break;
                            case 6:
                                anErrorMessage = getNls("Recycle.LockedByProcess.Title", aNotRecycledLicense[anIndex]);
                                break;
                            case 7:
                                anErrorMessage = getNls("Recycle.LockedUntil.Title", aNotRecycledLicense[anIndex], DateFormat.getInstance().format(new Date(aDate[anIndex])));
                                break;
                            case 8:
                                anErrorMessage = getNls("Recycle.NotRecyclable.Title", aNotRecycledLicense[anIndex]);
                                break;
                            default:
                                anErrorMessage = getNls("Recycle.LockedByUnknown.Title", aNotRecycledLicense[anIndex], String.valueOf(aNotRecycledReason[anIndex]));
                                break;
                        }
                        // The separator goes before every entry after the first, so the text has
                        // no trailing blank line.
                        if (anIndex > 0)
                        {
                            anErrorTextArea.append(System.getProperty("line.separator"));
                        }
                        anErrorTextArea.append(anErrorMessage);
                    }
                    anErrorTextArea.setCaretPosition(0);
                    JScrollPane anErrorScrollPane = new JScrollPane(anErrorTextArea);
                    int anErrorWidth = Math.max(anErrorTextArea.getPreferredScrollableViewportSize().width + 20, anErrorLabel.getPreferredSize().width);
                    // The error list is given 150 pixels of height instead of 100, because each
                    // reason takes its own line.
                    anErrorScrollPane.setPreferredSize(new Dimension(anErrorWidth, 150));
                    aErrorPanel.add(anErrorScrollPane, BorderLayout.WEST);
                    JOptionPane.showMessageDialog(adminMain.getFrame(), aErrorPanel, anErrorTitle, JOptionPane.ERROR_MESSAGE);
                }
            }
            catch (OperationNotPermitted e)
            {
                adminMain.operationNotPermitted(aServerConnection.getHostConnection());
            }
            catch (IOException e)
            {
                adminMain.lostConnection(aServerConnection);
            }
            // Also runs after a failed request, so the table reflects what the server holds after
            // the attempt.
            refreshUI();
        }
    }
}
