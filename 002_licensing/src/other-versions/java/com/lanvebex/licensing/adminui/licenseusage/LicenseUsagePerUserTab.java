/*
 * Builds an admin tab that lists license users from every connected, selected server and shows the
 * license usages of the user picked in the list. refreshUI gathers, for each server, its
 * capabilities and its users, merging them into one sorted list of User entries keyed by name.
 * Selecting a row fills the right-hand usage table and, for servers that report usage per user,
 * fetches that user's usages on first selection. A context menu, enabled according to the merged
 * server capabilities, recycles named-user licenses and sets or clears user trace settings, each
 * of which ends by calling refreshUI again.
 */
package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel.Abilities;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsage;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsagePerUser;
import com.lanvebex.licensing.admin.interfaces.IRecycle;
import com.lanvebex.licensing.admin.interfaces.IUserTraceSetting;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUITab;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.adminui.LookAndFeelProperties;
import com.lanvebex.licensing.adminui.PopupTrigger;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.adminui.swing.SplitPane;
import com.lanvebex.licensing.adminui.table.AdminUIJTable;
import com.lanvebex.licensing.adminui.table.AdminUIModel;
import com.lanvebex.licensing.adminui.table.ScrollBarTooltip;
import com.lanvebex.licensing.adminui.table.TableSorter;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.ClientInfo;
import com.lanvebex.licensing.data.ClientInfoUsage;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.StringBooleanPair;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.util.Misc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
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

public final class LicenseUsagePerUserTab extends AdminUITab
implements ListSelectionListener, ActionListener
{


	// ---------------------------------------------------------------------
	// private definition
	// ---------------------------------------------------------------------

	static final private String preferencePrefix = "UsagePerUser";

	/**
	 * Both tables are recreated on each refresh, after setNotActive has removed every component
	 * from the tab.
	 */
	private AdminUIJTable userTable, usageTable;
	private UserTableModel userTableModel;
	private UsagePerUserTableModel usageTableModel;
	private JSplitPane splitPane;
	private JLabel usageForCurrentUser;
	private JScrollPane usageScrollPane;
	/**
	 * refreshUI reselects this name after rebuilding, so actions that set it beforehand decide
	 * which row is shown afterwards.
	 */
	private String currentUser;	// currently selected user or one that needs to be added
	/**
	 * Model index of the user whose usages are shown, or -1 when none is; menu actions read the
	 * user at this index.
	 */
	private int selectedRow;


	// ---------------------------------------------------------------------
	// inner classes
	// ---------------------------------------------------------------------

	/// server capabilities
	enum ServerCaps {

		/// full access to the server
		FullAccess,

		/// can query usages per user
		UsagePerUser,

		/// can set/clear user tracing
		UserTraceSetting,

		/// can clear a user tracing
		RemoveTraceSetting,

		/// can clear all user tracings
		RemoveAllSettings
	}


	/// Information about a server
	static class ServerInfos
	{
		/// server connection
		ServerConnection connection;

		/// host connection
		HostConnection hostConnection;

		/// capabilities
		EnumSet<ServerCaps> capabilities;

		/// constructor
		ServerInfos(ServerConnection c) {
			// Capabilities are computed once here, and every menu decision later reads this set
			// instead of asking the host connection again.
			connection = c;
			hostConnection = c.getHostConnection();
			capabilities = EnumSet.noneOf(ServerCaps.class);
			if (hostConnection.isFullAccess())
				capabilities.add(ServerCaps.FullAccess);
			if (hostConnection.hasAbility(Abilities.LicenseUsagePerUser))
				capabilities.add(ServerCaps.UsagePerUser);
			// Trace-related capabilities are added only for servers not managed by the customer,
			// so such servers never enable the trace or clear items.
			if (! hostConnection.isManagedByCustomer()) {
				if (hostConnection.hasAbility(Abilities.RemoveUserTraceSetting))
					capabilities.add(ServerCaps.UserTraceSetting);
				if (hostConnection.hasAbility(Abilities.RemoveUserTraceSetting))
					capabilities.add(ServerCaps.RemoveTraceSetting);
				if (hostConnection.hasAbility(Abilities.RemoveAllUserTraceSetting))
					capabilities.add(ServerCaps.RemoveAllSettings);
			}
		}

		/// get server name
		String serverName() { return connection.getConnectedServerName(); }

		/// merge server capabilities
		static EnumSet<ServerCaps> mergeCapabilities(Collection<ServerInfos> si) {
			// Union of all servers' capabilities; an empty collection gives an empty set.
			EnumSet<ServerCaps> e = EnumSet.noneOf(ServerCaps.class);
			for (ServerInfos s : si)
				for (ServerCaps c : s.capabilities) {
					e.add(c);
				}
			return e;
		}
	}

	/**
	 * Sort keys copied from the old usage table so makeUsageTable can put them on the table it
	 * builds to replace it.
	 */
	private final List<RowSorter.SortKey> sortingColumns = new ArrayList<RowSorter.SortKey>();

	// items of popup menu
	private JMenuItem recycleMenuItem, traceOnMenuItem, traceOffMenuItem,
		newUserMenuItem, clearUserMenuItem, clearTraceMenuItem, clearAllMenuItem;
	private JPopupMenu popupMenu;
	/**
	 * Vertical position of the last popup, used to place the cell editor of a newly added user
	 * row.
	 */
	private int yPopup;

	/**
	 * Keyed by connected server name; each User's inner lists and usage lists carry the same name,
	 * so lookups here find their server.
	 */
	private final Map<String,ServerInfos> serverMap = new HashMap<String,ServerInfos>();

	// --------------------------------------------------------------------
	// object
	// --------------------------------------------------------------------

	/// constructor
	public LicenseUsagePerUserTab(AdminMain frame) {
		super(frame, "LicenseUsagePerUser");
	}

	/// build UI
	public void buildUI() {
		// Passing a null preference prefix gives the user table no stored preferences, unlike the
		// usage table.
		userTableModel = new UserTableModel(this, null);
		usageTableModel = new UsagePerUserTableModel(this, preferencePrefix);
		setLayout(new BorderLayout());
		setBorder(new EtchedBorder());
		popupMenu = new JPopupMenu();
		popupMenu.setName("Context");
	}

	/**
	 * Builds the Swing components from the models that refreshUI has just filled; it must run
	 * after setNotActive, which removed the previous components.
	 */
	private void updateSwing() {
		// user table
		userTable = new AdminUIJTable(new TableSorter(userTableModel));
		userTable.setName("UserTable");
		JTableHeader header = userTable.getTableHeader();
		header.setName("UserTableHeader");
		header.setReorderingAllowed(false);
		userTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		userTable.getSelectionModel().addListSelectionListener(this);
		// Right clicks open the context menu through popup, with the click position relative to
		// the user table.
		userTable.addMouseListener(new PopupTrigger(userTable, this::popup));

		// usage table
		makeUsageTable();

		// full layout
		add(getServerCollection().getServerCheckBoxes(), BorderLayout.NORTH);
		JScrollPane scroll = ScrollBarTooltip.makeScrollPane(userTable);

		// right panel
		JPanel usagePanel = new JPanel();
		usagePanel.setLayout(new BorderLayout());
		usageForCurrentUser = new JLabel();
		usageForCurrentUser.setFont(LookAndFeelProperties.tableBoldFont);
		usageForCurrentUser.setHorizontalAlignment(SwingConstants.CENTER);
		usagePanel.add(usageForCurrentUser, BorderLayout.NORTH);
		usagePanel.add(usageScrollPane, BorderLayout.CENTER);

		splitPane = new SplitPane(JSplitPane.HORIZONTAL_SPLIT, scroll,
				 usagePanel, adminMain, preferencePrefix + ".splitDivider", "128");
		add(splitPane, BorderLayout.CENTER);

		forceRedraw();
		userTable.requestFocusInWindow();
	}

	/// force global redraw
	private void forceRedraw() {
		invalidate();
		validate();
		repaint();
	}


	// ---------------------------------------------------------------------
	// swing table creation
	// ---------------------------------------------------------------------

	private final void makeUsageTable() {
		// Sort keys of the usage table being replaced are captured first, so the user's chosen
		// sorting carries over to the new table.
		sortingColumns.clear();
		if (usageTable != null) {
			TableSorter sorter = (TableSorter) usageTable.getModel();
			sortingColumns.addAll(sorter.getSortingStatus());
		}
		usageTable = new AdminUIJTable(new TableSorter(usageTableModel));
		usageTable.setName("UsageTable");
		usageTable.getTableHeader().setName("UsageTableHeader");
		(new DetailedUsageTableCellRenderer()).initClassRendering(usageTable);
		TableSorter sorter = (TableSorter) usageTable.getModel();
		sorter.setSortingStatus(sortingColumns);

		usageScrollPane = ScrollBarTooltip.makeScrollPane(usageTable);
	}


	// ---------------------------------------------------------------------
	// model management
	// ---------------------------------------------------------------------

	@Override public void setNotActive() {
		// Drops all components and server and table data, leaving the tab empty until refreshUI
		// rebuilds it.
		removeAll();
		serverMap.clear();
		userTableModel.clear();
		usageTableModel.clear();
	}

	/**
	 * Linear search by name; returns null when nothing matches, including on an empty list.
	 */
	private static final StringBooleanPair search(List<StringBooleanPair> in, String name) {
		for (StringBooleanPair i : in) {
			if (i.get().equals(name))
				return i;
		}
		return null;
	}

	@Override public void refreshUI() {
		setNotActive();
		// Set when any connected, selected server runs in the cloud; it switches tool tips on for
		// the usage tables.
		boolean effectiveServer = false;
		// Only servers that are both connected and selected are taken into account; the others are
		// left out of every table and menu.
		for (ServerConnection c: adminMain.getServerCollection().getConnections()) {
			if (c.isConnected() && c.isSelected()) {
				if (c.isInCloud())
					effectiveServer = true;
				ServerInfos i = new ServerInfos(c);
				serverMap.put(i.serverName(), i);
			}
		}
		UsagePerTableModel.showToolTip = effectiveServer;

		// nota: final variables because of threading
		final List<User> users = new ArrayList<User>();
		// Maps each user name to its index in users, so a user seen on several servers becomes a
		// single row.
		final Map<String, Integer> hash = new HashMap<String, Integer>();

		// run through all servers
		for (ServerInfos i: serverMap.values()) {

			// try to avoid multiple calls to "capabilities.contains()"
			final EnumSet<ServerCaps> capabilities = i.capabilities;

			// run a thread per server
			i.connection.executeTask(() -> {

				// new license server
				if (capabilities.contains(ServerCaps.UsagePerUser)) {

					// get user settings
					List<StringBooleanPair> userTable = Collections.emptyList();
					// Without this capability userTable stays the empty list, so search never
					// finds a match and nothing is removed from it.
					if (capabilities.contains(ServerCaps.UserTraceSetting)) {
						IUserTraceSetting message =
							getMessageFactory().createMessage(IUserTraceSetting.class);
						message = i.connection.executeMessage(message);
						userTable = message.getSettings();
					}

					// get all user usages
					IGetLicenseUsagePerUser clientInfo =
						getMessageFactory().createMessage(IGetLicenseUsagePerUser.class);
					clientInfo = i.connection.executeMessage(clientInfo);

					// create TableView entries
					for (String name: clientInfo.getClientInfos().keySet()) {

						// create server's usage
						NamedList<ClientInfo> users_ =
							new NamedList<ClientInfo>(i.serverName());
						users_.addAll(clientInfo.getClientInfos().get(name));
						// Passes true so the user's usages are fetched lazily from this server
						// when the row is first shown.
						User u = createUser(name, users_, users, hash, true);

						// get data from user super entry
						StringBooleanPair found = search(userTable, name);

						// this user logged usage AND declared himself
						if (found != null) {
							u.userSetting = true;
							// A matched setting is taken out of the list so that the loop below
							// only sees users who have a setting but no usage.
							if (found.is()) u.usageTracing = true;
							// this user declared himself for tracing
							userTable.remove(found);
						}
					}

					// create entries for users that have declared themselves but have no usage yet
					for (StringBooleanPair uEntry: userTable) {
						NamedList<ClientInfo> users_ =
							new NamedList<ClientInfo>(i.serverName());
						User u = createUser(uEntry.get(), users_, users, hash, true);
						u.userSetting = true;
						if (uEntry.is()) u.usageTracing = true;
					}
				}

				// old license server
				else {
					// Servers without per-user queries are asked for their full usage, and the
					// per-user view is built here from the editor/product tree.
					IGetLicenseUsage message = (IGetLicenseUsage)
						getMessageFactory().createMessage(IGetLicenseUsage.class);
					message.setPartialFeaturesMode(false);
					message.setWithProcessesMode(true);
					final Server server = new Server(i.connection);
					message.setHelper(server);
					i.connection.executeMessage(message);

					// get each user/server
					Map<String, List<ClientInfo>> clientInfos = new LinkedHashMap<String, List<ClientInfo>>();
					Map<String, NamedList<ClientInfoUsage>> usages = new LinkedHashMap<String, NamedList<ClientInfoUsage>>();
					// Walks editors, then products, then usage records, grouping both the client
					// infos and the usages by display user name in insertion order.
					for (Editor e: server.getEditors()) {
						for (Product p: e.getProducts()) {
							for (ClientInfoUsage cu: p.getInfoUsages()) {
								ClientInfo ci = cu.getClientInfo();
								String name = userName(ci);
								List<ClientInfo> list = clientInfos.get(name);
								if (list == null) {
									list = new ArrayList<ClientInfo>();
									clientInfos.put(name, list);
								}
								list.add(ci);
								NamedList<ClientInfoUsage> u = usages.get(name);
								if (u == null) {
									u = new NamedList<ClientInfoUsage>(server.getServerName());
									usages.put(name, u);
								}
								u.add(cu);
							}
						}
					}
					for (List<ClientInfo> l: clientInfos.values()) {
						if (l.isEmpty()) continue;
						String name = userName(l.get(0));
						NamedList<ClientInfo> users_ =
							new NamedList<ClientInfo>(server.getServerName());
						users_.addAll(l);
						// Passes false because the usages are already known and attached just
						// below, so no later query is needed for this server.
						User u = createUser(name, users_, users, hash, false);

						// old license server usages
						NamedList<ClientInfoUsage> usages_ = usages.get(name);
						if (usages_ != null)
							u.usages.add(usages_);
					}
				}});
		}

		// sort entries
		Collections.sort(users, new UserComparator());
		userTableModel.setModelData(users);
		updateSwing();

		// Reselects the previous user by name, or the first row when the name is null or no longer
		// present.
		showUsageFor(currentUser);
	}

	// get user's name
	private String userName(ClientInfo clientInfo) {
		// Falls back to the internal id when the user name is empty; for example an empty user
		// name with internal id "x1" gives "x1".
		String name = clientInfo.getInternalId(), e = clientInfo.getUserName();
		if (! e.isEmpty())
			name = e;
		return name;
	}

	// find or create new user in global list
	private static final User createUser(String name, NamedList<ClientInfo> uList,
					  final List<User> users, Map<String, Integer> main, boolean newServer) {
		// create user entry
		Integer ix = main.get(name);
		Object coverity_warning = null;
		// A new name is appended and its index stored before lookup; for "alice" first seen on
		// server A with an empty list, she gets index 0, and a later call from server B reuses
		// index 0 and adds B's list to the same User.
		if (ix == null) {
			User u = new User(name);
			main.put(name, users.size());
			users.add(u);
			ix = main.get(name);
		}

		// merge usage for new user name
		User u = users.get(ix);
		u.add(uList);
		// Once any server flags the user, the flag stays set until showUsageFor clears it after
		// querying.
		if (newServer) u.queryServers = true;
		return u;
	}

	// ---------------------------------------------------------------------
	// grid handling
	// ---------------------------------------------------------------------

	@Override
	public void valueChanged(ListSelectionEvent evt) {
		// The selected view row is mapped to a model row; reselecting the row already shown does
		// nothing, so the usage table is not rebuilt needlessly.
		int ix = userTable.getSelectedRow();
		if ((ix >= 0 && (ix = ((TableSorter)userTable.getModel()).viewToModel(ix)) >= 0)
				&& ix != selectedRow)
			showUsageFor(ix);
	}

	// show usage for a given user via name
	private void showUsageFor(String currentUser) {
		int ix;
		if (currentUser != null) {
			// The comparator sorts declared users first, so the name is looked up first as an
			// undeclared user and, failing that, as a declared one; for a declared "bob", the
			// first search misses and the second finds him.
			User key = new User(currentUser);
			ix = Collections.binarySearch(userTableModel.getModelData(),
				key, new UserComparator());
			if (ix < 0) {
				key.userSetting = true;
				ix = Collections.binarySearch(userTableModel.getModelData(),
					key, new UserComparator());
			}
		} else
			ix = -1;
		// A missing user falls back to row 0; with an empty list, the call below finds nothing in
		// range and leaves no user selected.
		showUsageFor(ix < 0 ? 0 : ix);
	}

	/// show usage for a given user
	private void showUsageFor(int ix) {
		// Cleared first so that an out-of-range index leaves no user and no selected row.
		currentUser = null;
		selectedRow = -1;
		if (ix >= 0 && ix < userTableModel.getModelData().size()) {
			User u = userTableModel.getModelData().get(ix);
			currentUser = u.getName();
			selectedRow = ix;
			// Model and view order differ once the table is sorted, so the selection is made on
			// the converted view row.
			ix = ((TableSorter)userTable.getModel()).modelToView(ix);
			userTable.getSelectionModel().clearSelection();
			userTable.getSelectionModel().addSelectionInterval(ix, ix);

			// The flag is cleared before querying, so each user's usages are requested at most
			// once per refresh.
			if (u.queryServers) {
				u.queryServers = false;
				// Groups the user's client infos by server name, so each server is sent only the
				// client infos that came from it.
				Map<String, List<ClientInfo>> cis = new HashMap<String, List<ClientInfo>>();
				for (NamedList<ClientInfo> i: u) {
					List<ClientInfo> list = cis.get(i.getName());
					if (list == null) {
						list = new ArrayList<ClientInfo>();
						cis.put(i.getName(), list);
					}
					list.addAll(i);
				}

				// query each server
				for (ServerConnection c: adminMain.getServerCollection().getConnections()) {
					if (c.isConnected()
							&& c.isSelected()
							&& c.getHostConnection().hasAbility(Abilities.LicenseUsagePerUser)) {
						final List<ClientInfo> list = cis.get(c.getConnectedServerName());
						if (list != null) {
							c.executeTask(() -> {
								IGetLicenseUsagePerUser clientInfo =
									(IGetLicenseUsagePerUser) getMessageFactory().
									createMessage(IGetLicenseUsagePerUser.class);
								clientInfo.setClientInfos(list);
								clientInfo = c.executeMessage(clientInfo);
								List<ClientInfoUsage> us = clientInfo.getClientInfoUsages();
								// Only usages whose user name equals currentUser are kept; if
								// nothing remains, no list is added for this server.
								us.removeIf(e -> ! e.getClientInfo().getUserName().equals(currentUser));
								if (! us.isEmpty()) {
									NamedList<ClientInfoUsage> g = new NamedList<ClientInfoUsage>(
										c.getConnectedServerName());
									g.addAll(us);
									u.usages.add(g);
								}});
						}
					}
				}
			}

			// count usages for top banner
			int num = 0;
			// Sums the usage records of all servers for the banner title, counting only what
			// u.usages holds at this moment.
			for (NamedList<ClientInfoUsage> usages: u.usages)
				num += usages.size();
			usageForCurrentUser.setText(getNls("CurrentUser.Usage.Title", currentUser, num));

			// update usage table model
			SwingUtilities.invokeLater(() -> {
				JPanel usagePanel = (JPanel) splitPane.getRightComponent();
				usagePanel.remove(usageScrollPane);
				TableSorter sorter = (TableSorter) usageTable.getModel();
				sorter.clearSortingState();
				usageTableModel.setUsages(u.usages);
				makeUsageTable();
				usagePanel.add(usageScrollPane, BorderLayout.CENTER);
				userTable.scrollRectToVisible(
					userTable.getCellRect(
						((TableSorter)userTable.getModel()).modelToView(selectedRow), 0, true));
				invalidate();
				validate();
				repaint();});
		}
	}

	// do we have recyclable licenses to propose?
	private boolean hasRecyclableLicenses(NamedList<ClientInfoUsage> u) {
		// The list name is a server name, which selects the server's capabilities.
		ServerInfos i = serverMap.get(u.getName());
		boolean found = false;
		// Only servers with full access propose recycling, and only for named-user licenses whose
		// casual time is negative.
		if (i.capabilities.contains(ServerCaps.FullAccess))
			found = u.stream()
				.filter(c -> c.getLicense().getModelType() == ModelType.NamedUser)
				.anyMatch(c -> c.getCasualTime() < 0);
		return found;
	}

	// ---------------------------------------------------------------------
	// popup handling
	// ---------------------------------------------------------------------

	private void popup(Point pos) {

		// global features depending on server's capabilities
		boolean enableRecycle = false, enableTrace = false, enableNewUser = false, enableClearTrace = false, enableClearAll = false;

		// Global items need full access on every server; with an empty server map allMatch gives
		// true.
		final boolean fullAccess = serverMap.values().stream()
			.allMatch(i -> i.capabilities.contains(ServerCaps.FullAccess));
		final EnumSet<ServerCaps> capabilities = ServerInfos.mergeCapabilities(serverMap.values());

		if (fullAccess) {
			enableNewUser = capabilities.contains(ServerCaps.UserTraceSetting);
			// Clear all is enabled only when at least one listed user has a trace setting; the
			// labelled block stops the scan at the first one.
			if (capabilities.contains(ServerCaps.RemoveAllSettings)) {
				search: {
					for (User u: userTableModel.getModelData()) {
						if (u.userSetting) {
							enableClearAll = true;
							break search;
						}
					}
				}
			}
		}

		// create menu for this cell
		popupMenu.removeAll();
		yPopup = (int) pos.getY();

		// A click outside any row shows only the global items.
		int ix = userTable.rowAtPoint(pos);
		if (ix != -1) {

			// row of selected cell
			ix = ((TableSorter)userTable.getModel()).viewToModel(ix);
			// Right-clicking a row that is not shown yet selects it first, so every action works
			// on the clicked user.
			if (ix != selectedRow)
				showUsageFor(ix);
			User u = userTableModel.getModelData().get(selectedRow);
			currentUser = u.getName();

			// look for common features that could or not be recycled
			if (fullAccess) {
				for (NamedList<ClientInfoUsage> i: u.usages) {
					if (hasRecyclableLicenses(i))
						enableRecycle = true;
				}
				// Trace items are enabled when any server the user comes from can set traces;
				// clearing additionally requires the user to already have a setting.
				for (NamedList<ClientInfo> ul: u) {
					ServerInfos i = serverMap.get(ul.getName());
					if (i.capabilities.contains(ServerCaps.UserTraceSetting))
						enableTrace = true;
					if (u.userSetting
						&& i.capabilities.contains(ServerCaps.RemoveTraceSetting))
						enableClearTrace = true;
				}
			}

			recycleMenuItem = createPopupMenuItem("Recycle", enableRecycle);

			// clear/set user trace
			popupMenu.addSeparator();
			// One toggle item is shown, matching the user's current tracing state.
			if (u.usageTracing)
				traceOffMenuItem = createPopupMenuItem("TraceOff", enableTrace);
			else
				traceOnMenuItem = createPopupMenuItem("TraceOn", enableTrace);
			// A user with usages gets Clear tracing, one without gets Clear user; both send the
			// same remove-setting request.
			if (u.usages.stream().mapToInt(List::size).sum() > 0)
				clearTraceMenuItem = createPopupMenuItem("ClearTracing", enableClearTrace);
			else clearUserMenuItem = createPopupMenuItem("ClearUser", enableClearTrace);

			popupMenu.addSeparator();
		}

		// common global features
		newUserMenuItem = createPopupMenuItem("NewUser", enableNewUser);
		clearAllMenuItem = createPopupMenuItem("ClearAll", enableClearAll);

		// show menu
		SwingUtilities.updateComponentTreeUI(popupMenu);
		popupMenu.show(userTable, (int) pos.getX(), (int) pos.getY());
	}

	// helper for popup menu
	private JMenuItem createPopupMenuItem(String name, boolean enabled) {
		JMenuItem i = createPopupMenuItem(popupMenu, name,
						  "PopupMenu." + name + ".Title", null, this);
		i.setEnabled(enabled);
		return i;
	}


	// ---------------------------------------------------------------------
	// menu actions
	// ---------------------------------------------------------------------

	@Override
	public void actionPerformed(ActionEvent evt) {

		if (evt.getSource() == recycleMenuItem) {
			// recycle
			User u = userTableModel.getModelData().get(selectedRow);
			for (NamedList<ClientInfoUsage> i: u.usages) {
				if (hasRecyclableLicenses(i)) {
					// Recyclable usages are grouped by editor name, then customer id, then
					// internal client id; usages of licenses sharing all three go in one recycle
					// request.
					Map<String, Map<String, Map<String, List<ClientInfoUsage>>>> toRecycle =
						new HashMap<String, Map<String, Map<String, List<ClientInfoUsage>>>>();
					for (ClientInfoUsage c: i) {
						if (c.getLicense().getModelType() == ModelType.NamedUser
							&& c.getCasualTime() < 0) {

							// sort out usages
							Map<String, Map<String, List<ClientInfoUsage>>> m1 =
								toRecycle.get(c.getLicense().getEditorName());
							if (m1 == null) {
								m1 = new HashMap<String, Map<String, List<ClientInfoUsage>>>();
								toRecycle.put(c.getLicense().getEditorName(), m1);
							}
							Map<String, List<ClientInfoUsage>> m2 =
								m1.get(c.getLicense().getCustomerId());
							if (m2 == null) {
								m2 = new HashMap<String, List<ClientInfoUsage>>();
								m1.put(c.getLicense().getCustomerId(), m2);
							}
							List<ClientInfoUsage> l =
								m2.get(c.getClientInfo().getInternalId());
							if (l == null) {
								l = new ArrayList<ClientInfoUsage>();
								m2.put(c.getClientInfo().getInternalId(), l);
							}
							l.add(c);
						}
					}

					// recycle
					for (Map<String, Map<String, List<ClientInfoUsage>>> m1: toRecycle.values())
						for (Map<String, List<ClientInfoUsage>> m2: m1.values())
							for (List<ClientInfoUsage> l: m2.values())
								if (! l.isEmpty()) {
									ClientInfoUsage u0 = l.get(0);
									CATLicenseData lic = u0.getLicense();
									// Each group gets its own confirmation and request; the editor
									// id, customer id and internal id come from the group's first
									// usage.
									recycleLicense(serverMap.get(i.getName()).connection,
											       lic.getEditorId(), lic.getCustomerId(),
											       u0.getClientInfo().getInternalId(), l);
								}
				}
			}
			// Reloads every server afterwards so the tables show the state after recycling.
			refreshUI();
		}
		// new user
		else if (evt.getSource() == newUserMenuItem) {
			// A blank User row is appended and put into edit mode; the editor is moved to the
			// popup's y position so it appears where the user clicked.
			int ix = userTableModel.addNewRow();
			ix = ((TableSorter)userTable.getModel()).modelToView(ix);
			if (userTable.editCellAt(ix, 0)) {
				Component c = userTable.getEditorComponent();
				Rectangle r = c.getBounds();
				r.setLocation(r.x, yPopup);
				c.setBounds(r);
				c.requestFocus();
			} else
				userTableModel.removeNewRow();
		}
		// clear all
		else if (evt.getSource() == clearAllMenuItem) {
			// Applied on each server that has full access and the matching capability, through
			// userTraceSettingAction.
			userTraceSettingAction(ServerCaps.RemoveAllSettings,
								 IUserTraceSetting::removeAll);
		}
		// clear user tracing
		else if (evt.getSource() == traceOffMenuItem) {
			userTraceSettingAction(ServerCaps.UserTraceSetting,
								 m -> m.disableTrace(selectedUserName()));
		}
		// set user tracing
		else if (evt.getSource() == traceOnMenuItem) {
			userTraceSettingAction(ServerCaps.UserTraceSetting,
								 m -> m.enableTrace(selectedUserName()));
		}
		// clear user
		else if (evt.getSource() == clearUserMenuItem ||
				 evt.getSource() == clearTraceMenuItem) {
			userTraceSettingAction(ServerCaps.RemoveTraceSetting,
								 m -> m.removeSetting(selectedUserName()));
		}
	}

	/**
	 * Reads the user at selectedRow, which popup set to the clicked row before the menu was shown.
	 */
	private String selectedUserName() {
		return userTableModel.getModelData().get(selectedRow).getName();
	}

	/// iterate fct via all servers supporting user tracing
	private void userTraceSettingAction(
			ServerCaps capability, Consumer<IUserTraceSetting> fct) {
		// The consumer fills in the request; the message is then sent in a task on that server's
		// connection, and the tab is reloaded once every eligible server has been given its task.
		for (ServerInfos i: serverMap.values()) {
			if (i.capabilities.contains(ServerCaps.FullAccess)
				&& i.capabilities.contains(capability)) {
				IUserTraceSetting message = (IUserTraceSetting)
					getMessageFactory().createMessage(IUserTraceSetting.class);
				fct.accept(message);
				ServerConnection c = i.connection;
				c.executeTask(() -> c.executeMessage(message));
			}
		}
		refreshUI();
	}

	/// Declare a user to be traced
	public void declareUserTracingToServer(String userName) {
		// Setting currentUser first makes the reload reselect the newly declared user.
		currentUser = userName;
		userTraceSettingAction(ServerCaps.UserTraceSetting,
								 m -> m.enableTrace(userName));
	}



	// ---------------------------------------------------------------------
	// recycling
	// ---------------------------------------------------------------------


	private static String[] recycleErrorKeys = new String[9];

	static {
		Arrays.fill(recycleErrorKeys, "LockedByUnknown");
		recycleErrorKeys[6] = "LockedByProcess";
		recycleErrorKeys[5] = "LockedByOffline";
		recycleErrorKeys[7] = "LockedUntil";
		recycleErrorKeys[8] = "NotRecyclable";
	}

    private final void recycleLicense(ServerConnection connection,
    		UID editor, final String customer, final String user, final List<ClientInfoUsage> usage) {

		// confirm dialog
		final String title0 = getNls("Recycle.Confirm.Title");
		final String text0 = getNls("Recycle.Confirm.Text",
			user, customer, connection.getConnectedServerName());
		int ret0 = JOptionPane.showConfirmDialog(AdminMain.getFrame(),
				text0, title0, JOptionPane.YES_NO_OPTION);
		// The first yes/no question is asked on the calling thread; the feature list and the
		// recycle request follow in a task on this server's connection.
		if (ret0 == JOptionPane.YES_OPTION) {
			connection.executeTask(() -> {

			// info dialog
			final String title1 = getNls("Recycle.Info.Title");
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout(10, 10));
			JLabel label = new JLabel(getNls("Recycle.Info.Text",
					user, customer, connection.getConnectedServerName()));
			panel.add(label, BorderLayout.NORTH);

			// product list
			JTextArea products = new JTextArea();
			products.setBackground(panel.getBackground());
			products.setEditable(false);
			products.setBorder(new EmptyBorder(0, 10, 0, 10));
			products.setLineWrap(true);
			products.setWrapStyleWord(true);
			for (ClientInfoUsage u: usage) {
				products.append(u.getLicense().getFeature());
				products.append(" ");
			}
			products.setCaretPosition(0);

			// size dialog
			JScrollPane scroll = new JScrollPane(products);
			// Width is the text area's preferred width plus 20, and at least the label's width;
			// for 300 and 420 it becomes 420.
			int prefx = products.getPreferredScrollableViewportSize().width + 20;
			prefx = Math.max(prefx, (int) label.getPreferredSize().getWidth());
			scroll.setPreferredSize(new Dimension(prefx, 100));
			panel.add(scroll, BorderLayout.WEST);

			// ask for confirmation
			int ret1 = JOptionPane.showConfirmDialog(AdminMain.getFrame(),
				panel, title1, JOptionPane.OK_CANCEL_OPTION);
			if (ret1 == JOptionPane.OK_OPTION) {
				IRecycle recycle =
					getMessageFactory().createMessage(IRecycle.class);
				recycle.setEditorId(editor);
				recycle.setTenantId(customer);
				// The user's internal id is passed as the consolidation value, and the requested
				// products are the feature names of the grouped usages.
				recycle.setConsolidation(user);
				String[] products_ = usage.stream()
				.map(ClientInfoUsage::getLicense)
				.map(CATLicenseData::getFeature)
				.toArray(String[]::new);
				recycle.setProducts(products_);
				final String productsS =
					Arrays.stream(products_).collect(Collectors.joining(" "));

				recycle = connection.executeMessage(recycle);

				String[] notRecycled = recycle.getNotRecycledLicenses();
				int[] faults = recycle.getNotRecycledReasons();
				long[] tenFutureDates = recycle.getRecycleDates();
				String title2 = "Recycle.Done.Title";
				String text2 = "Recycle.Done.Text";
				int dialogType = JOptionPane.INFORMATION_MESSAGE;

				// build product list
				JPanel panel2 = new JPanel();
				panel2.setLayout(new BorderLayout(10, 10));
				JTextArea panel2Info = new JTextArea();
				panel2Info.setBackground(panel2.getBackground());
				panel2Info.setEditable(false);
				panel2Info.setBorder(new EmptyBorder(0, 10, 0, 10));
				// When every license was recycled, the dialog lists the requested features;
				// otherwise it becomes an error dialog with one line per license left over.
				if (notRecycled.length == 0) {
					panel2Info.setLineWrap(true);
					panel2Info.setWrapStyleWord(true);
					panel2Info.append(productsS);
				} else {

					title2 = "Recycle.Error.Title";
					text2 = "Recycle.Error.Text";
					dialogType = JOptionPane.ERROR_MESSAGE;
					String sep = "";
					for (int i = 0; i < notRecycled.length; i++) {
						int fault = faults[i];
						String title3 = recycleErrorKeys[fault];
						String name = notRecycled[i];
						// Fault code 7 shows the returned date in local format; every other fault
						// shows the numeric code instead.
						Object faultOrDate = Misc.toLocaleDateFormat(tenFutureDates[i]);
						if (fault != 7)
							faultOrDate = (Integer) fault;
						panel2Info.append(sep + getNls("Recycle." + title3 + ".Title",
								name, faultOrDate));
						sep = System.getProperty("line.separator");
					}
				}

				JLabel label2 = new JLabel(getNls(text2,
						user, customer, connection.getConnectedServerName()));
				panel2.add(label2, BorderLayout.NORTH);
				panel2Info.setCaretPosition(0);
				JScrollPane scroll2 = new JScrollPane(panel2Info);
				prefx = panel2Info.getPreferredScrollableViewportSize().width + 20;
				prefx = Math.max(prefx, (int) label2.getPreferredSize().getWidth());
				scroll2.setPreferredSize(new Dimension(prefx, 150));
				panel2.add(scroll2, BorderLayout.WEST);

				JOptionPane.showMessageDialog(AdminMain.getFrame(),
					panel2, getNls(title2), dialogType);
		}});}
    }


	// ---------------------------------------------------------------------
	// models
	// ---------------------------------------------------------------------

	/// User Table Model
	private static class UserTableModel extends AdminUIModel<User>
	{
		/**
		 * Icons showing trace state: a pencil when tracing is on, a greyed pencil when the user
		 * has a setting without tracing, and a blank icon when there is no setting.
		 */
		private final ImageIcon blankIcon = AdminMain.createImageIcon("blank.png");
		private final ImageIcon activePencil = AdminMain.createImageIcon("pencil.png");
		private final ImageIcon disactivePencil =
			new ImageIcon(GrayFilter.createDisabledImage(activePencil.getImage()));

		// meaning: no new row being edited
		private int newRowIndex = -1;

		/// constructor
		public UserTableModel(AdminUITab frame, String preferencePrefix) {
			super(frame, preferencePrefix,
				  new String[] { "User" },
				  true,
				  new boolean[] { true },
				  null);
		}

		@Override
		public Object getValueAt(int row, int col) {
			return modelData.get(row).getName();
		}

		/// icon showing the user's tracing state
		public Icon getIcon(int row) {
			User u = modelData.get(row);
			return u.userSetting
				? (u.usageTracing ? activePencil : disactivePencil)
				: blankIcon;
		}

		// group management
		public int addNewRow() {
			// The new row is appended at the end of the model data, so its index is the old size.
			newRowIndex = modelData.size();
			modelData.add(new User(""));
			fireTableDataChanged();
			return newRowIndex;
		}
		public void removeNewRow() {
			if (newRowIndex != -1) {
				modelData.remove(newRowIndex);
				fireTableDataChanged();
				newRowIndex = -1;
			}
		}
		@Override
		public boolean isCellEditable(int row, int col) {
			return row == newRowIndex;
		}
		@Override
		public void setValueAt(Object val, int row, int col) {
			// Empty or blank input discards the new row; anything else is sent as a trace
			// declaration, and the reload that follows lists the user.
			String s = ((String) val).trim();
			if (s.isEmpty())
				removeNewRow();
			else {
				newRowIndex = -1;
				((LicenseUsagePerUserTab)this.tab).declareUserTracingToServer(s);
			}
		}
	}

	// ---------------------------------------------------------------------

	/// One entry in User Table
	private static class User extends NamedList<NamedList<ClientInfo>> {
		// server name, user_info list

		// cumulated user distribution in servers
		final List<NamedList<ClientInfoUsage>> usages =
			new ArrayList<NamedList<ClientInfoUsage>>();

		/**
		 * Flags drive sorting, the row icon and which popup items are shown.
		 */
		boolean
			userSetting,	// user has a trace setting on a server
			usageTracing,	// user is declared as to be traced
			queryServers;	// need to query servers for user usage.
		public User(String initS) { super(initS); }
	}

	// ---------------------------------------------------------------------

	/// User entry sorter
	static class UserComparator implements Comparator<User> {
		@Override
		public int compare(User u1, User u2) {
			// declared users first
			int a = u1.userSetting ? 0 : 1, b =  u2.userSetting ? 0 : 1;
			if (a != b) return a - b;
			// rest by username
			return u1.getName().compareTo(u2.getName());
		}
	}
}
