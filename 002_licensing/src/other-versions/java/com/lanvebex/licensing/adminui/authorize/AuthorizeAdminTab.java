/*
 * Builds the Authorize tab of the admin UI. It has a toolbar with a server selector and export,
 * clear and import buttons, user/host and group tables on the left, and a license tree on the
 * right, all backed by one shared TokenAdminViewContainer. refreshUI tears everything down and
 * rebuilds it, loading tokens and the license tree from the current server through
 * IGetAuthorizations and IGetLicenseTree messages run inside executeTask. Server switches, clear,
 * import and failed updates all end by calling refreshUI again. Writes send the complete token
 * list in an ISetAuthorizations message. Copying to another server temporarily rewires group
 * children and list items, then restores them.
 */
package com.lanvebex.licensing.adminui.authorize;

import com.lanvebex.licensing.admin.AuthorizationHelper;
import com.lanvebex.licensing.admin.interfaces.IGetAuthorizations;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseTree;
import com.lanvebex.licensing.admin.interfaces.ISetAuthorizations;
import com.lanvebex.licensing.admin.util.AuthorizationsSchema;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUITab;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.adminui.LookAndFeelProperties;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.adminui.ServerConnectionComboBox;
import com.lanvebex.licensing.adminui.swing.SplitPane;
import com.lanvebex.licensing.authorization.AuthorizationListAdminView;
import com.lanvebex.licensing.authorization.AuthorizationListItem;
import com.lanvebex.licensing.authorization.AuthorizationListWithFeature;
import com.lanvebex.licensing.authorization.EditorAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.FeatureAttribute;
import com.lanvebex.licensing.authorization.FilterItemAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.TokenGroupAdminView;
import com.lanvebex.licensing.authorization.XMLFormatter;
import com.lanvebex.licensing.authorization.XMLParser;
import com.lanvebex.licensing.data.LicenseTreeEditor;
import com.lanvebex.licensing.data.LicenseTreeForAuthorizations;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

public class AuthorizeAdminTab extends AdminUITab {

	/*
	 * Container of the token admin views shown in this tab
	 */
	private final TokenAdminViewContainer tokenAdminViewContainer = new TokenAdminViewContainer();

	/*
	 * The combo box containing the different servers
	 */
	private JComboBox serverCombo;

	/*
	 * Current host
	 */
	private ServerConnection currentHost;

	/**
	 * Sort keys for the user/host table, held by the tab rather than the table. The same list
	 * object is therefore handed to every UserHostIPTable that refreshUI recreates.
	 */
	private final List<RowSorter.SortKey> itemSortKeys = new ArrayList<>();

	/**
	 * Sort keys for the group table, shared across rebuilds in the same way as itemSortKeys.
	 */
	private final List<RowSorter.SortKey> groupSortKeys = new ArrayList<>();

	/*
	 * Toolbar icons
	 */
	private ImageIcon exportIcon;
	private ImageIcon clearIcon;
	private ImageIcon importIcon;

	/**
	 * Static, so the numbering continues across every instance of this tab. It is pre-incremented
	 * when used, so the first file written is checkpoint1.xml.
	 */
	private static int checkpointNumber;

	/**
	 * Return code of the last ISetAuthorizations call. It is a field because the lambda passed to
	 * executeTask cannot assign a local, and updateAuthorizations reads it after executeTask
	 * returns.
	 */
	private int updateRC;

	/**
	 * The authorization tab
	 * 
	 * @param adminMain
	 *            the main class
	 */
	public AuthorizeAdminTab(final AdminMain adminMain) {
		super(adminMain, "Authorize");
	}

	/**
	 * The token admin view container
	 * 
	 * @return the container
	 */
	public final TokenAdminViewContainer getTokenAdminViewContainer() {
		return this.tokenAdminViewContainer;
	}

	/**
	 * Besides removing the components, this empties the container and drops its listeners.
	 * Otherwise the content listener, which holds the old toolbar buttons, would keep firing into
	 * discarded widgets.
	 */
	@Override
	public void setNotActive() {
		// Delete components from the tab
		removeAll();
		this.tokenAdminViewContainer.clear();
		this.tokenAdminViewContainer.clearListeners();
	}

	/**
	 * Only sets the layout and border and loads the toolbar icons. All content is created later by
	 * refreshUI, which assigns these icons to its buttons.
	 */
	@Override
	public void buildUI() {
		setLayout(new BorderLayout());
		setBorder(new EtchedBorder());

		// Get the icons
		this.exportIcon = AdminMain.createImageIcon("exportAuth.gif");
		this.clearIcon = AdminMain.createImageIcon("redcross.gif");
		this.importIcon = AdminMain.createImageIcon("importAuth.gif");
	}

	/**
	 * Get the current server
	 *
	 * @return the current server
	 */
	public ServerConnection getCurrentServer() {
		return this.currentHost;
	}

	/**
	 * Generate the copy menu items using the given token supplier
	 *
	 * @param menu
	 *            the menu to be populated
	 * @param copyTokens
	 *            a supplier of tokens
	 */
	public void generateCopyMenuItems(final JMenu menu, final Supplier<List<? extends TokenAdminView>> copyTokens) {
		// Adds one item for each known connection except the current host. Only connected servers
		// with full access get an action; all others are added but disabled. The token supplier is
		// called only when an item is clicked, so the tokens copied are the ones selected at that
		// moment.
		for (final ServerConnection sc : this.adminMain.getServerCollection().getConnections()) {
			if (sc != this.currentHost) {
				final String name = sc.getComputerName();
				final JMenuItem mi = new JMenuItem(name);
				mi.setName(name);
				boolean enabled = false;
				if (sc.isConnected() && sc.isFullAccess()) {
					mi.addActionListener(ae -> copyToServer(copyTokens, sc));
					enabled = true;
				}
				mi.setEnabled(enabled);
				menu.add(mi);
			}
		}
	}

	/**
	 * Copy the tokens to the given server
	 *
	 * @param copyTokens
	 *            the tokens to be copied
	 * @param sc
	 *            the server to copy to
	 */
	private void copyToServer(final Supplier<List<? extends TokenAdminView>> copyTokens, final ServerConnection sc) {
		// Read-only or disconnected targets are skipped without any message, because the
		// connection state may have changed since the menu was built.
		if (sc.isConnected() && !sc.isReadOnlyMode()) {
			// Get the tokens
			final List<? extends TokenAdminView> allTokens = copyTokens.get();

			// Filter out tokens with other plugin or server ids
			final List<TokenAdminView> eliminated = AuthorizationHelper.filterByServer(allTokens,
					sc.getHostConnection());
			if (!eliminated.isEmpty()) {
				final JPanel mPanel = new JPanel();
				mPanel.setLayout(new BorderLayout(10, 10));
				final JLabel lab = new JLabel(getNls("Import.Eliminated.Text"));
				mPanel.add(lab, BorderLayout.NORTH);
				mPanel.add(TokenAdminViewUtils.buildTokenListScrollPane(eliminated, "",
						new Dimension(lab.getWidth(), 150)), BorderLayout.WEST);
				JOptionPane.showMessageDialog(AdminMain.getFrame(), mPanel, getNls("Import.Eliminated.Title"),
						JOptionPane.WARNING_MESSAGE);
			}
			// Removes the rejected tokens from the list the supplier returned, so that list must
			// be modifiable. If every token was rejected, the method stops after the warning.
			allTokens.removeAll(eliminated);
			if (allTokens.isEmpty()) {
				return;
			}

			// Save filter item children
			final Map<TokenGroupAdminView<FilterItemAdminView>, FilterItemAdminView[]> oldFilterChildren = new HashMap<>();

			// Save authorization list items
			final Map<AuthorizationListAdminView, AuthorizationListItem[]> oldAuthListItems = new HashMap<>();

			// The finally block restores the snapshots taken inside the task. This also covers the
			// early return when nothing is left to copy and the case where the task throws.
			try {

				// Perform copy
				sc.executeTask(() -> {
					// Get the tokens on the server
					@SuppressWarnings("unchecked")
					final List<TokenAdminView> toks = ((IGetAuthorizations) sc
							.executeMessage(getMessageFactory().createMessage(IGetAuthorizations.class)))
									.getTokenAdminViews();

					// Keep the original tokens
					final List<? extends TokenAdminView> originalTokens = new ArrayList<>(allTokens);

					// Filter out editors which are already on the server
					for (final Iterator<? extends TokenAdminView> iter = allTokens.iterator(); iter.hasNext();) {
						// An editor authorization list is dropped when the server already has an
						// editor list with the same editor id.
						final TokenAdminView tokenAdminView = iter.next();
						if (tokenAdminView instanceof EditorAuthorizationListAdminView) {
							final EditorAuthorizationListAdminView editorTokenAdminView = (EditorAuthorizationListAdminView) tokenAdminView;
							for (final TokenAdminView tav2 : toks) {
								if (tav2 instanceof EditorAuthorizationListAdminView && editorTokenAdminView
										.getEditorId().equals(((EditorAuthorizationListAdminView) tav2).getEditorId()))
									iter.remove();
							}
						} else if (tokenAdminView instanceof AuthorizationListWithFeature) {
							// Filter out authorization lists which are already on
							// the server
							final AuthorizationListWithFeature tokenAuthList = (AuthorizationListWithFeature) tokenAdminView;
							for (final TokenAdminView tav2 : toks) {
								// Only a server token of exactly the same class can match. A match
								// also needs equal editor id, model type and feature, plus one of
								// three things: the local attribute is None, the two attributes
								// differ, or the attribute values are equal. With attribute None,
								// for example, editor, model and feature alone decide.
								if (tav2.getClass() == tokenAdminView.getClass()) {
									final AuthorizationListWithFeature tavAuthList = (AuthorizationListWithFeature) tav2;
									if (tokenAuthList.getEditorId().equals(tavAuthList.getEditorId())
											&& tokenAuthList.getModelType() == tavAuthList.getModelType()
											&& tokenAuthList.getFeature().equals(tavAuthList.getFeature()) && (tokenAuthList
													.getFeatureAttribute() == FeatureAttribute.None
													|| tokenAuthList
															.getFeatureAttribute() != tavAuthList.getFeatureAttribute()
													|| tokenAuthList.getFeatureAttributeValue()
															.equals(tavAuthList.getFeatureAttributeValue()))) {
										iter.remove();
										break;
									}
								}
							}
						}
					}

					// Starts with the top-level tokens that survived the checks above. The loop
					// below appends the tokens they refer to, so the server receives groups and
					// lists together with their members.
					final List<TokenAdminView> tokensToCopy = new ArrayList<>(allTokens);

					// Add the tokens contained in the group tokens
					// or the authorization list items
					for (final TokenAdminView mve : allTokens) {
						if (mve instanceof TokenGroupAdminView) {
							final TokenGroupAdminView<FilterItemAdminView> tga = (TokenGroupAdminView) mve;

							// Save the old children
							oldFilterChildren.put(tga, tga.getChildren().clone());

							final List<FilterItemAdminView> children = Arrays.asList(tga.getChildren());
							tokensToCopy.addAll(children);
						} else if (mve instanceof AuthorizationListAdminView) {
							final AuthorizationListAdminView tal = (AuthorizationListAdminView) mve;
							// Lists whose rule type is NONE are copied without following their
							// items.
							if (tal.getRuleType() != RuleType.NONE) {

								// Save the old items
								oldAuthListItems.put(tal, tal.getItems().clone());

								for (final AuthorizationListItem ali : tal.getItems()) {
									// The contains check is only a first pass. Duplicates that
									// still get in are removed by the distinct step below.
									if (!tokensToCopy.contains(ali.getToken()))
										tokensToCopy.add(ali.getToken());
									if (ali.getToken() instanceof TokenGroupAdminView) {

										// Save the old children and get them
										@SuppressWarnings("unchecked")
										final TokenGroupAdminView<FilterItemAdminView> tga = (TokenGroupAdminView) ali
												.getToken();
										// Keeps the first snapshot. All snapshots are taken before
										// any rewiring happens, so whichever one is stored holds
										// the original children.
										if (!oldFilterChildren.containsKey(tga))
											oldFilterChildren.put(tga, tga.getChildren().clone());

										final List<FilterItemAdminView> children = Arrays.asList(tga.getChildren());
										tokensToCopy.addAll(children);
									}
								}
							}
						}
					}
					// Now the duplicates
					final List<TokenAdminView> distinctTokensToCopy = tokensToCopy.stream().distinct()
							.collect(Collectors.toList());

					// Filter out tokens which are identical to tokens on the server

					// Make a map of the existing tokens
					final Map<String, FilterItemAdminView> dataTokensToCopy = new HashMap<>();
					// Indexes the server's filter items by simple class name followed by token
					// name. Tokens of different classes that share a name therefore get different
					// keys.
					for (final TokenAdminView tav : toks) {
						if (tav instanceof FilterItemAdminView)
							dataTokensToCopy.put(tav.getClass().getSimpleName() + tav.getName(),
									(FilterItemAdminView) tav);
					}
					// Filter out existing tokens
					for (final Iterator<TokenAdminView> iter = distinctTokensToCopy.iterator(); iter.hasNext();) {
						final TokenAdminView tokenAdminView = iter.next();
						// Filter items already present on the server are not sent again. Groups
						// and lists that reference them are repointed below.
						if (tokenAdminView instanceof FilterItemAdminView
								&& dataTokensToCopy.containsKey(tokenAdminView.getClass().getSimpleName()
										+ tokenAdminView.getName()))
							iter.remove();
					}

					// Replace children of the group tokens and items of the
					// authorization lists with the matching tokens on the server
					for (final TokenAdminView mve : distinctTokensToCopy) {
						// Swaps each child or list item that matches a server token for the
						// server's own instance, so the copied group or list refers to the
						// existing entry instead of a duplicate. The swaps are undone by
						// restoreTokens once the task ends.
						if (mve instanceof TokenGroupAdminView) {
							final TokenGroupAdminView<FilterItemAdminView> tga = (TokenGroupAdminView) mve;
							final FilterItemAdminView[] children = tga.getChildren();
							for (int i = 0; i < children.length; i++) {
								// Check if it already exists on the server
								final TokenAdminView tav2 = dataTokensToCopy
										.get(children[i].getClass().getSimpleName() + children[i].getName());
								if (tav2 != null)
									children[i] = (FilterItemAdminView) tav2;
							}
							tga.setChildren(children);
						} else if (mve instanceof AuthorizationListAdminView) {
							final AuthorizationListAdminView tal = (AuthorizationListAdminView) mve;
							if (tal.getRuleType() != RuleType.NONE) {
								final AuthorizationListItem[] items = tal.getItems();
								for (int i = 0; i < items.length; i++) {
									// Check if it already exists on the server
									final FilterItemAdminView item = (FilterItemAdminView) items[i].getToken();
									final FilterItemAdminView tav2 = dataTokensToCopy.get(
											item.getClass().getSimpleName() + item.getName());
									if (tav2 != null)
										items[i] = new AuthorizationListItem(tav2, items[i].getNumber(),
												items[i].getRuleType());
								}
								tal.setItems(items);
							}
						}
					}

					// Nothing new is left to send, so the user sees the original selection
					// reported as already present. The finally block still restores the tokens.
					if (distinctTokensToCopy.isEmpty()) {
						final JPanel mPanel = new JPanel();
						mPanel.setLayout(new BorderLayout(10, 10));
						final JLabel lab = new JLabel(getNls("Copy.Existing.Text"));
						mPanel.add(lab, BorderLayout.NORTH);
						mPanel.add(TokenAdminViewUtils.buildTokenListScrollPane(originalTokens, "",
								new Dimension(lab.getWidth(), 150)), BorderLayout.WEST);
						JOptionPane.showMessageDialog(AdminMain.getFrame(), mPanel, getNls("Copy.Existing.Title"),
								JOptionPane.WARNING_MESSAGE);
						return;
					}

					// The server's current list plus the new tokens is sent as a whole, because
					// ISetAuthorizations carries the full set. clearAuthorizations clears a server
					// by sending an empty container.
					toks.addAll(distinctTokensToCopy);

					// Write to the server
					final ISetAuthorizations sa = (ISetAuthorizations) getMessageFactory()
							.createMessage(ISetAuthorizations.class);
					sa.setTokenAdminViews(toks);
					sc.getHostConnection().executeMessage(sa);

					// Message
					final JPanel mPanel = new JPanel();
					mPanel.setLayout(new BorderLayout(10, 10));
					final JLabel lab = new JLabel(getNls("Copy.Text"));
					mPanel.add(lab, BorderLayout.NORTH);
					mPanel.add(TokenAdminViewUtils.buildTokenListScrollPane(distinctTokensToCopy, "",
							new Dimension(lab.getWidth(), 150)), BorderLayout.WEST);
					JOptionPane.showMessageDialog(AdminMain.getFrame(), mPanel, getNls("Copy.Title"),
							JOptionPane.INFORMATION_MESSAGE);
				});
			} finally {
				restoreTokens(oldFilterChildren, oldAuthListItems);
			}
		}
	}

	/**
	 * Restore previous values
	 *
	 * @param oldFilterChildren
	 *            the filter children
	 * @param oldAuthListItems
	 *            the authorization list items
	 */
	private void restoreTokens(
			final Map<TokenGroupAdminView<FilterItemAdminView>, FilterItemAdminView[]> oldFilterChildren,
			final Map<AuthorizationListAdminView, AuthorizationListItem[]> oldAuthListItems) {
		// Puts the snapshot arrays back, undoing the in-place rewiring so the tab's own tokens
		// point at their original children and items again.
		for (final TokenGroupAdminView<FilterItemAdminView> tga : oldFilterChildren.keySet())
			tga.setChildren(oldFilterChildren.get(tga));
		for (final AuthorizationListAdminView tal : oldAuthListItems.keySet())
			tal.setItems(oldAuthListItems.get(tal));
	}

	/**
	 * Refresh the combobox of connections and set the current host
	 *
	 * @return the current host corresponding to the combobox, can be null if server
	 *         not connected
	 */
	private ServerConnection refreshConnection() {
		// The combo is rebuilt with fresh connection objects on each refresh, so the previous host
		// is found again by computer name. If no entry matches, the result is null. With no
		// connected current host, the first entry is chosen, and an empty combo gives null.
		ServerConnection newHost = null;
		if (this.currentHost != null && this.currentHost.isConnected()) {
			for (int i = 0; i < this.serverCombo.getItemCount(); i++) {
				final ServerConnection sc = (ServerConnection) this.serverCombo.getItemAt(i);
				if (sc.getComputerName().equals(this.currentHost.getComputerName())) {
					newHost = sc;
					break;
				}
			}
		} else if (this.serverCombo.getItemCount() > 0) {
			newHost = (ServerConnection) this.serverCombo.getItemAt(0);
		}
		if (newHost != null)
			this.serverCombo.setSelectedItem(newHost);
		return newHost;
	}

	@Override
	public void refreshUI() {
		// Get font size multiplier
		final float fsm = LookAndFeelProperties.getFontSizeMultiplier();

		// Clean any previous components
		removeAll();
		this.tokenAdminViewContainer.clear();
		this.tokenAdminViewContainer.clearListeners();

		// Setup the host combo
		this.serverCombo = new ServerConnectionComboBox(this.adminMain,
				getServerCollection().getConnections());
		this.serverCombo.setName("ServerCombo");
		final int height = (int) (25 * fsm);
		this.serverCombo.setMinimumSize(new Dimension(120, height));
		this.serverCombo.setMaximumSize(new Dimension(200, height));
		this.serverCombo.setPreferredSize(new Dimension(200, height));

		// Set up the toolbar
		final JToolBar tb = new JToolBar() {
			@Override
			public void setLayout(final LayoutManager mgr) {
				if (this.getLayout() == null)
					super.setLayout(mgr);
			}
		};
		tb.setName("ToolBar");
		tb.setFloatable(false);
		tb.setRollover(true);
		tb.add(this.serverCombo);
		tb.add(Box.createHorizontalGlue());
		// The checkpoint button only exists when odtOverride is set, which is the same condition
		// checkpoint() checks again.
		if (this.adminMain.odtOverride != null) {
			final JButton checkpoint = new JButton("Checkpoint");
			checkpoint.setName("Checkpoint");
			checkpoint.addActionListener(ae -> checkpoint());
			tb.add(checkpoint);
		}

		final JButton exportButton = new JButton();
		exportButton.setName("Export");
		// Export and clear start disabled. The container's content listener below enables them
		// once tokens are loaded.
		exportButton.setEnabled(false);
		exportButton.addActionListener(ae -> exportAuthorizations());
		exportButton.setIcon(this.exportIcon);
		exportButton.setToolTipText(getNls("ToolBar.Export.ShortHelp"));
		tb.add(exportButton);

		final JButton clearButton = new JButton();
		clearButton.setName("Clear");
		clearButton.setEnabled(false);
		clearButton.addActionListener(ae -> clearAuthorizations());
		clearButton.setIcon(this.clearIcon);
		clearButton.setToolTipText(getNls("ToolBar.Clear.ShortHelp"));
		tb.add(clearButton);

		final JButton importButton = new JButton();
		importButton.setName("Import");
		importButton.addActionListener(ae -> importAuthorizations());
		importButton.setIcon(this.importIcon);
		importButton.setToolTipText(getNls("ToolBar.Import.ShortHelp"));
		tb.add(importButton);

		// Add toolbar
		add(tb, BorderLayout.NORTH);

		// Update the local host variable
		this.currentHost = refreshConnection();

		// Disable import if there is no host or it is read-only
		if (this.currentHost == null || this.currentHost.isReadOnlyMode())
			importButton.setEnabled(false);

		// Set listener for any change on the tva container
		// Enable or disable toolbar when model changes
		this.tokenAdminViewContainer.setContentListener(hasItems -> {
			exportButton.setEnabled(hasItems);
			clearButton.setEnabled(hasItems && AuthorizeAdminTab.this.currentHost != null
					&& !AuthorizeAdminTab.this.currentHost.isReadOnlyMode());
		});

		// Add server combo listener
		this.serverCombo.addActionListener(ae -> changeCurrentServer());

		// Remove any listeners
		this.tokenAdminViewContainer.getUserHostIPModel().clearListeners();
		this.tokenAdminViewContainer.getUserHostIPGroupModel().clearListeners();

		// First table contains USERDEF and HOSTDEF
		final JPanel mePanel = new JPanel();
		mePanel.setBackground(Color.white);
		mePanel.setLayout(new BoxLayout(mePanel, BoxLayout.Y_AXIS));
		final JLabel lab = new JLabel(getNls("UserDef.Title"));
		lab.setFont(new Font("SansSerif", Font.BOLD, (int) (14 * fsm)));
		lab.setHorizontalAlignment(SwingConstants.CENTER);
		lab.setBackground(Color.white);
		mePanel.add(lab);
		final UserHostIPTable users = new UserHostIPTable(this, this.currentHost, false,
				this.tokenAdminViewContainer.getUserHostIPModel(), "UserHostDef", "UserHostDefHeader",
				this.itemSortKeys);
		final JScrollPane jsp = new JScrollPane(users);
		jsp.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
		mePanel.add(jsp);

		// Second table contains GROUPDEF
		final JPanel gPanel = new JPanel();
		gPanel.setBackground(Color.white);
		gPanel.setLayout(new BoxLayout(gPanel, BoxLayout.Y_AXIS));
		final JLabel gLab = new JLabel(getNls("GroupDef.Title"));
		gLab.setFont(new Font("SansSerif", Font.BOLD, (int) (14 * fsm)));
		gLab.setHorizontalAlignment(SwingConstants.CENTER);
		gPanel.add(gLab);
		final UserHostIPTable groupDefs = new UserHostIPTable(this, this.currentHost, true,
				this.tokenAdminViewContainer.getUserHostIPGroupModel(), "GroupDef", "GroupDefHeader",
				this.groupSortKeys);
		final JScrollPane jsp2 = new JScrollPane(groupDefs);
		jsp2.setColumnHeader(null); // Header displayed in first pane
		jsp2.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
		gPanel.add(jsp2);

		// Put both tables in the left split pane
		final JSplitPane leftSplitPane = new SplitPane(JSplitPane.VERTICAL_SPLIT, mePanel, gPanel, this.adminMain,
				"AuthorizeTab_LeftSplitPane", Integer.toString((int) (getSize().width / 3)));
		leftSplitPane.setBackground(Color.white);

		// Right panel for the licenses
		final JPanel authPanel = new JPanel();
		authPanel.setBackground(Color.white);
		authPanel.setLayout(new BorderLayout());

		// Create the SplitPane
		final JSplitPane splitPane = new SplitPane(JSplitPane.HORIZONTAL_SPLIT, leftSplitPane, authPanel,
				this.adminMain, "AuthorizeTab_MainSplitPane", Integer.toString((int) (getSize().width / 2)));
		splitPane.setOneTouchExpandable(false);

		// Finally add splitpane
		add(splitPane, BorderLayout.CENTER);

		// Without a connected host nothing is fetched, and the tables and the license panel stay
		// empty.
		if (this.currentHost != null && this.currentHost.isConnected()) {
			// Restore the original connection if the task is successful
			final ServerConnection original = this.currentHost;
			if (this.currentHost.executeTask(() -> {
				// Loads the server's tokens into the container, which fires the content listener
				// that enables the export and clear buttons.
				this.tokenAdminViewContainer.set(
						((IGetAuthorizations) this.currentHost.executeMessage(getMessageFactory()
								.createMessage(IGetAuthorizations.class))).getTokenAdminViews());

				// Create the Licenses tree
				final LicenseTreeForAuthorizations tree = ((IGetLicenseTree) this.currentHost
						.executeMessage(
								getMessageFactory().createMessage(IGetLicenseTree.class)))
										.getTree();
				tree.sort();
				for (final Iterator<LicenseTreeEditor> i = tree.iterator(); i.hasNext();) {
					final LicenseTreeEditor editor = i.next();
					// Registers each editor's id and name in a static map. That map is later read
					// through UID2EditorName when importing.
					TokenAdminViewContainer.setEditor(editor.getEditorId(), editor.getEditorName());
				}
				// The list returned after mapping the container onto the tree is shown in a
				// separate pane under the tree, but only when it is not empty.
				final List ghosts = tree.mapAuthorizations(this.tokenAdminViewContainer);

				// Create tree
				final LicenseTree licenseTree = new LicenseTree(AuthorizeAdminTab.this, tree);

				licenseTree.setName("Licenses");
				final JScrollPane jtreePane = new JScrollPane(licenseTree);
				authPanel.add(jtreePane, BorderLayout.CENTER);

				if (!ghosts.isEmpty()) {
					final GhostAuthorizationsPane ghostPane = new GhostAuthorizationsPane(AuthorizeAdminTab.this,
							this.currentHost.getHostConnection(), ghosts);
					final JScrollPane ghostScrollPane = new JScrollPane(ghostPane);
					// Make room for the horizontal scroll bar if needed
					final Dimension size = ghostScrollPane.getPreferredSize();
					// If the ghost pane is wider than the right side (tab width minus divider
					// location), a horizontal scroll bar will appear. The bar's height is added so
					// it does not cover the content.
					if (size.width > getWidth() - splitPane.getDividerLocation()) {
						size.height += ghostScrollPane.getHorizontalScrollBar().getPreferredSize().height;
						ghostScrollPane.setPreferredSize(size);
					}
					authPanel.add(ghostScrollPane, BorderLayout.SOUTH);
				}
			}))
				this.currentHost = original;
			// Re-selecting the current host fires the combo listener, but changeCurrentServer sees
			// no change and does nothing.
			this.serverCombo.setSelectedItem(this.currentHost);
		}
		// Force the updates
		revalidate();
		repaint();
	}

	/**
	 * Perform a checkpoint
	 */
	private void checkpoint() {
		HostConnection hc = null;
		// The host connection must exist and be connected. The counter is incremented only when
		// the checkpoint is actually written.
		if (this.currentHost != null)
			hc = this.currentHost.getHostConnection();
		if (this.adminMain.odtOverride != null && hc != null && hc.isConnected())
			this.adminMain.odtOverride.checkpoint(this.tokenAdminViewContainer, hc,
					"checkpoint" + (++AuthorizeAdminTab.checkpointNumber) + ".xml");
	}

	/**
	 * Change the current server based on the combo box selection
	 */
	private void changeCurrentServer() {
		// Selection changes are ignored while there is no current host. A real change clears the
		// model and rebuilds the whole tab for the new server.
		if (this.currentHost != null) {
			final ServerConnection sc = (ServerConnection) this.serverCombo.getSelectedItem();
			if (sc != null && sc != this.currentHost) {
				this.tokenAdminViewContainer.clear();
				this.currentHost = sc;

				// On change de host, il faut re-executer toute la methode refreshUI
				refreshUI();
			}
		}
	}

	/**
	 * Export the authorizations in the model.
	 */
	private void exportAuthorizations() {
		// Exports only when a host is selected, writing whatever the container currently holds.
		if (this.currentHost == null)
			return;
		final JFileChooser fc = new JFileChooser();
		final String xmlDir = this.adminMain.getPreference("XML.Directory", "");
		final String xmlFile = this.adminMain.getPreference("XML.FileName", "DSLSAuthorizations.xml");
		// The last directory and file name are preselected only when the saved directory still
		// exists.
		if (xmlDir.length() > 0) {
			final File fXmlDir = new File(xmlDir);
			if (fXmlDir.exists()) {
				fc.setCurrentDirectory(fXmlDir);
				fc.setSelectedFile(new File(xmlDir, xmlFile));
			}
		}
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		final FileNameExtensionFilter filter = new FileNameExtensionFilter(getNls("XMLFilter.Text"), "xml");
		fc.setFileFilter(filter);
		fc.setMultiSelectionEnabled(false);
		fc.setDialogTitle(getNls("Export.Title"));
		final int rc = fc.showSaveDialog(AdminMain.getFrame());
		if (rc == JFileChooser.APPROVE_OPTION) {
			File exportFile = fc.getSelectedFile();
			// Force filename to end with ".xml" if it doesn't already have a suffix
			if (!exportFile.exists()) {
				final String name = exportFile.getName();
				if (name.lastIndexOf('.') == -1) {
					final String newName = name + ".xml";
					exportFile = new File(exportFile.getParentFile(), newName);
				}
			}
			// Check if already exists
			if (!exportFile.exists() || JOptionPane.showConfirmDialog(AdminMain.getFrame(),
					getNls("Export.Existing.Text", exportFile), getNls("Export.Existing.Title"),
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

				// Save the preferences
				this.adminMain.setPreference("XML.Directory", fc.getCurrentDirectory().getAbsolutePath());
				this.adminMain.setPreference("XML.FileName", exportFile.getName());

				// Write
				try (OutputStream os = new FileOutputStream(exportFile)) {
					// XMLFormatter renders the whole container as one byte array. Any failure is
					// shown with its message rather than thrown.
					os.write(new XMLFormatter().format(this.tokenAdminViewContainer));
				} catch (final Exception ex) {
					JOptionPane.showMessageDialog(AdminMain.getFrame(), getNls("Export.Error.Text", ex.getMessage()),
							getNls("Export.Error.Title"), JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Clear all the authorizations in the model.
	 */
	private void clearAuthorizations() {
		if (this.currentHost == null)
			return;
		// Do they want to continue?
		final int rc = JOptionPane.showConfirmDialog(AdminMain.getFrame(), getNls("Clear.Text"), getNls("Clear.Title"),
				JOptionPane.YES_NO_OPTION);
		if (rc != JOptionPane.YES_OPTION)
			return;

		// The local container is emptied first and that empty container is what gets sent,
		// clearing the server. refreshUI then reloads whatever the server actually holds.
		final ISetAuthorizations sa = (ISetAuthorizations) getMessageFactory()
				.createMessage(ISetAuthorizations.class);
		this.tokenAdminViewContainer.clear();
		sa.setTokenAdminViews(this.tokenAdminViewContainer);
		this.currentHost.executeTask(() -> this.currentHost.executeMessage(sa));
		refreshUI();
	}

	/**
	 * Import XML file containing authorizations.
	 */
	private void importAuthorizations() {
		// There is no host check here. The import button is only enabled in refreshUI when a host
		// exists and is not read-only.
		final JFileChooser fc = new JFileChooser();
		final String xmlDir = this.adminMain.getPreference("XML.Directory", "");
		final String xmlFile = this.adminMain.getPreference("XML.FileName", "DSLSAuthorizations.xml");
		if (xmlDir.length() > 0) {
			final File fXmlDir = new File(xmlDir);
			if (fXmlDir.exists()) {
				fc.setCurrentDirectory(fXmlDir);
				fc.setSelectedFile(new File(xmlDir, xmlFile));
			}
		}
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		final FileNameExtensionFilter filter = new FileNameExtensionFilter(getNls("XMLFilter.Text"), "xml");
		fc.setFileFilter(filter);
		fc.setMultiSelectionEnabled(false);
		fc.setDialogTitle(getNls("Import.Title"));
		final int rc = fc.showOpenDialog(AdminMain.getFrame());
		if (rc != JFileChooser.APPROVE_OPTION) {
			return;
		}

		final File importFile = fc.getSelectedFile();
		// A name typed in the chooser may not exist. In that case the user is told so and nothing
		// else happens.
		if (!importFile.exists()) {
			JOptionPane.showMessageDialog(AdminMain.getFrame(),
					getNls("Import.NotExisting.Text", importFile), getNls("Import.NotExisting.Title"),
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// Save the preferences
		this.adminMain.setPreference("XML.Directory", fc.getCurrentDirectory().getAbsolutePath());
		this.adminMain.setPreference("XML.FileName", importFile.getName());

		// Try parsing
		List<TokenAdminView> tokens = null;
		try {
			// The file is validated against the schema whose URL AuthorizationsSchema supplies.
			// Any exception leaves tokens null, so the import stops after the error dialog.
			tokens = new XMLParser().parse(AuthorizationsSchema::getXsdURL, Files.readAllBytes(importFile.toPath()));
		} catch (final Exception ex) {
			// Format error message
			final JLabel label = new JLabel(ex.getMessage());
			final StringBuilder html = new StringBuilder();
			html.append("<html><div");
			// Measures the raw message as a plain label. Messages wider than 500 px get a
			// fixed-width div so the HTML wraps, and shorter ones keep their natural width.
			if (label.getPreferredSize().width > 500) {
				html.append(" style=\"width:500px;\"");
			}

			html.append('>').append(getNls("Import.Error.Text", "<br>" + ex.getMessage())).append("</div></html>");
			final JLabel message = new JLabel(html.toString());
			JOptionPane.showMessageDialog(AdminMain.getFrame(), message, getNls("Import.Error.Title"),
					JOptionPane.ERROR_MESSAGE);
		}

		if (tokens != null) {
			// Filter out tokens with other plugin or server ids
			final List<TokenAdminView> eliminated = AuthorizationHelper.filterByServer(tokens,
					this.currentHost.getHostConnection());
			if (!eliminated.isEmpty()) {
				final JPanel mPanel = new JPanel();
				mPanel.setLayout(new BorderLayout(10, 10));
				final JLabel lab = new JLabel(getNls("Import.Eliminated.Text"));
				mPanel.add(lab, BorderLayout.NORTH);
				mPanel.add(TokenAdminViewUtils.buildTokenListScrollPane(eliminated, "",
						new Dimension(lab.getWidth(), 150)), BorderLayout.WEST);
				JOptionPane.showMessageDialog(AdminMain.getFrame(), mPanel, getNls("Import.Eliminated.Title"),
						JOptionPane.WARNING_MESSAGE);
			}

			final ImportAuthorizationsDialog importDialog = new ImportAuthorizationsDialog(this.adminMain,
					this.currentHost.getHostConnection());
			// The dialog gets a copy of the current tokens and the static editor-name map. A
			// result of 0 means refresh at once, 1 means show the dialog and refresh only if it
			// reports an update, and any other value does nothing more.
			final int init = importDialog.init(new ArrayList<>(this.tokenAdminViewContainer),
					TokenAdminViewContainer.UID2EditorName(), tokens, "Nothing.Title", "Nothing.Text");
			if (init == 0)
				refreshUI();
			else if (init == 1) {
				importDialog.buildUI();
				importDialog.showUI();
				if (importDialog.hasUpdated())
					refreshUI();
			}
		}
	}

	/**
	 * Send the authorizations in the model to the current server
	 */
	public void updateAuthorizations() {
		// Sends the whole container as the new authorization set. A nonzero return code is
		// reported and followed by refreshUI, which reloads the server's state and discards the
		// unsent local changes.
		if (this.currentHost != null) {
			this.currentHost.executeTask(() -> {
				final ISetAuthorizations message = (ISetAuthorizations) getMessageFactory()
						.createMessage(ISetAuthorizations.class);

				message.setTokenAdminViews(this.tokenAdminViewContainer);
				this.updateRC = this.currentHost.executeMessage(message).getReturnCode();
			});
			if (this.updateRC != 0) {
				JOptionPane.showMessageDialog(AdminMain.getFrame(),
						getNls("UpdateFailed.Text", this.updateRC), getNls("UpdateFailed.Title"),
						JOptionPane.ERROR_MESSAGE);
				refreshUI();
			}
		}
	}
}
