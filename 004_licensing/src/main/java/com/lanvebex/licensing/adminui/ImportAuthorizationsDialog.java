/*
 * Shows the server's authorization tokens beside the tokens read from an import file, and lets the
 * user copy chosen import differences into the server data and send the result back. init fetches
 * the active features and the server tokens into UID-keyed maps. If the server has no tokens, the
 * import tokens are saved at once and no dialog is needed. Otherwise colliding import UIDs get
 * fresh ones, and an ImportAuthorizationsElement tree is built from both sorted lists. buildUI and
 * then showUI must follow, in that order, because both use root, and the tree, the two tables and
 * the toolbar all track one current element. Apply and OK save root's merged tokens; Apply then
 * rebuilds the comparison from the saved data.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IGetActiveConcurrentFeatures;
import com.lanvebex.licensing.admin.interfaces.IGetAuthorizations;
import com.lanvebex.licensing.admin.interfaces.ISetAuthorizations;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.data.ConcurrentFeatureAdminView;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The dialog object is its own listener for the Apply/OK/Cancel buttons, for the structure tree's
 * selection, and for the one selection model shared by both tables.
 */
public class ImportAuthorizationsDialog extends AdminUIDialog implements ActionListener,
		TreeSelectionListener, ListSelectionListener {

	private static final ImageIcon copyDiffIcon = AdminMain.createImageIcon("impCopyDiff.png"); //$NON-NLS-1$
	private static final ImageIcon nextDiffIcon = AdminMain.createImageIcon("impNextDiff.png"); //$NON-NLS-1$
	private static final ImageIcon prevDiffIcon = AdminMain.createImageIcon("impPrevDiff.png"); //$NON-NLS-1$
	private static final ImageIcon userIcon = AdminMain.createImageIcon("nameduser.gif"); //$NON-NLS-1$
	private static final ImageIcon hostIcon = AdminMain.createImageIcon("computer.gif"); //$NON-NLS-1$
	private static final ImageIcon iprangeIcon = AdminMain.createImageIcon("iprange.png"); //$NON-NLS-1$
	private static final ImageIcon iprangegroupIcon = AdminMain.createImageIcon("iprangegroup.png"); //$NON-NLS-1$
	private static final ImageIcon usergroupIcon = AdminMain.createImageIcon("concurrentuser.gif");//$NON-NLS-1$
	private static final ImageIcon hostgroupIcon = AdminMain.createImageIcon("computers.gif"); //$NON-NLS-1$
	private static final ImageIcon editorIcon = AdminMain.createImageIcon("editor.gif");//$NON-NLS-1$
	private static final ImageIcon concurrentuserIcon = AdminMain.createImageIcon("concurrentuser.gif"); //$NON-NLS-1$
	private static final ImageIcon nameduserIcon = AdminMain.createImageIcon("nameduser.gif"); //$NON-NLS-1$
	private static final ImageIcon tokenIcon = AdminMain.createImageIcon("token.gif");//$NON-NLS-1$
	private static final ImageIcon siteIcon = AdminMain.createImageIcon("site.png"); //$NON-NLS-1$
	private static final ImageIcon creditIcon = AdminMain.createImageIcon("credit.png");//$NON-NLS-1$
	private static final ImageIcon licenceIcon = AdminMain.createImageIcon("licensenow.gif");//$NON-NLS-1$
	private static final ImageIcon certificateIcon = AdminMain.createImageIcon("file.gif"); //$NON-NLS-1$
	private static final ImageIcon ruleAllowIcon = AdminMain.createImageIcon("protect_green.png");//$NON-NLS-1$
	private static final ImageIcon ruleDenyIcon = AdminMain.createImageIcon("protect_red.png"); //$NON-NLS-1$
	private static final ImageIcon ruleReserveIcon = AdminMain.createImageIcon("protect_blue.png"); //$NON-NLS-1$
	private static final ImageIcon ruleLimitIcon = AdminMain.createImageIcon("protect_yellow.png"); //$NON-NLS-1$
	private static final ImageIcon ruleCompositeIcon = AdminMain.createImageIcon("protect_composite.png"); //$NON-NLS-1$
    private static final ImageIcon offlineLimitationIcon = AdminMain.createImageIcon("padlock.gif"); //$NON-NLS-1$
	private static final ImageIcon lessIcon = AdminMain.createImageIcon("lessImport.gif");//$NON-NLS-1$
	private static final ImageIcon moreIcon = AdminMain.createImageIcon("moreImport.gif");//$NON-NLS-1$
	private static final ImageIcon warningIcon = AdminMain.createImageIcon("warningImport.gif");//$NON-NLS-1$
	private static final ImageIcon errorIcon = AdminMain.createImageIcon("errorImport.gif");//$NON-NLS-1$
	/**
	 * Foreground for tree nodes whose two sides differ; the renderer uses it only on rows that are
	 * not selected, so selected rows keep the selection colors.
	 */
	private static final Color treeNonEqualColor = new Color(200, 22, 22);

	/**
	 * After each successful apply this map is replaced by the map that root.applyModifications
	 * returns, so the next buildModel compares against what was just saved.
	 */
	private Map<UID, TokenAdminView> serverTokenMap; // tokens in server's authorization settings
	private Map<UID, TokenAdminView> importTokenMap; // tokens to import
	private JDialog dialog;
	private JFrame parent;
	private HostConnection hostConnection;
	private JSplitPane mainSplitter;
	private JScrollPane structureTreeScrollPane;
	private JTree structureTree;
	private JPanel sectionPanel;
	private JToolBar sectionToolBar;
	private JSplitPane sectionSplitter;
	private JPanel serverSection;
	private JTable serverTable;
	private JPanel importSection;
	private JTable importTable;
	private JButton copyBtn;
	private JButton nextBtn;
	private JButton prevBtn;
	private JButton applyBtn;
	private JButton OKBtn;
	private JButton cancelBtn;
	private CopyAction copyAction = new CopyAction();
	private NextAction nextAction = new NextAction();
	private PrevAction prevAction = new PrevAction();
	/**
	 * Top of the comparison model, used as tree model root, token comparator and navigator between
	 * differences; buildModel replaces it, so everything holding the old root must be re-pointed.
	 */
	private ImportAuthorizationsElement root;
	private ConcurrentFeatureAdminView[] features;
	/**
	 * False when the table selection is cleared while currentSelectedElement is kept; copying is
	 * allowed only while it is true.
	 */
	private boolean currentSelectedElementEnabled;
	/**
	 * Raised by showPath while it selects a tree path itself, so the tree listener does not send
	 * that selection back into root.
	 */
	private boolean treeSelectedByCode;
	/**
	 * Set by CopyAction and cleared by apply; it drives the Apply button and tells apply whether
	 * anything must be sent.
	 */
	private boolean hasBeenModified;
	/**
	 * Becomes true after the first successful save from apply and never goes back; hasUpdated
	 * reports it.
	 */
	private boolean hasBeenUpdated;

	/**
	 * Last element reached by navigation or selection; it stays null until the first NextAction
	 * finds a selectable node, and it is the starting point for next/previous.
	 */
	private ImportAuthorizationsElement currentSelectedElement;

	/**
	 * Only stores its collaborators; init must run before buildUI because buildUI uses the root
	 * that init builds.
	 */
	public ImportAuthorizationsDialog(AdminMain adminMain, JFrame parentFrame, HostConnection hostConnection) {
		super(adminMain, "ImportAuthorizationsDialog");
		this.parent = parentFrame;
		this.hostConnection = hostConnection;
	}

	/**
	 * @param importTokens tokens in the file to import
	 * @return 0 if nothing on server, 1 if OK, 2 if no data to import
	 * @throws IOException
	 */
	public int init(List<TokenAdminView> importTokens) throws IOException {
		// retrieve all features and their properties
		IGetActiveConcurrentFeatures getConcurrentFeatureMessage = adminMain.getMessageFactory()
				.createGetActiveConcurrentFeaturesMessage();
		// Each executeMessage is a server round trip, and an IOException from either request ends
		// init and reaches the caller.
		IGetActiveConcurrentFeatures resultConcurrentFeatureMessage = hostConnection
				.executeMessage(getConcurrentFeatureMessage);
		// Kept so that buildModel can map each editor id to its editor name.
		features = resultConcurrentFeatureMessage.getFeatures();

		// Get current authorizations settings from server
		IGetAuthorizations getAuthMessage = adminMain.getMessageFactory().createGetAuthorizationsMessage();
		IGetAuthorizations resultAuthMessage = hostConnection.executeMessage(getAuthMessage);
		// retrieve authorization data from server, and put them in a modifiable map
		serverTokenMap = new LinkedHashMap<UID, TokenAdminView>();
		// Re-putting an existing key in a LinkedHashMap keeps the first position but the last
		// value, so tokens with the same id collapse into one entry.
		for (TokenAdminView tkn : resultAuthMessage.getTokenAdminViews()) {
			serverTokenMap.put(tkn.getId(), tkn);
		}

		// put data to import in a specific map
		importTokenMap = new LinkedHashMap<UID, TokenAdminView>();
		// Same for the import list; a later token with a repeated id replaces the earlier one.
		for (TokenAdminView tkn : importTokens) {
			importTokenMap.put(tkn.getId(), tkn);
		}
		
		// With an empty server there is nothing to compare: the import tokens are sent as they are
		// and the dialog is never built (result 0).
		if (serverTokenMap.isEmpty()) {
			// There is nothing in server authorization data => we can import
			saveAuthorizations(importTokenMap);
			return 0;
		} else {
			// Collisions are resolved before the model is built, so afterwards no import key is
			// also a server key.
			verifyUniqueUID();
			// buildModel returns what computeDifferences reports; false gives 2, and the caller is
			// not expected to show the dialog.
			return buildModel() ? 1 : 2;
		}
	}

	/**
	 * In case importTokens contains some Token with the same UID as server tokens, replace this UID by other one so that there
	 * will be no collision.
	 */
	@SuppressWarnings("unused")
    private final void verifyUniqueUID() {
		// The scan restarts after each change because removing and adding keys during keySet
		// iteration would make the iterator fail. Example: import keys A, B with A also on the
		// server; A is replaced by A2, the map becomes B, A2 (the new key goes last), and a second
		// pass finds nothing.
		boolean reloop = true;
		while (reloop) {
			reloop = false;
			for (UID uid : importTokenMap.keySet()) {
				if (serverTokenMap.get(uid) == null) {
					continue;
				}
				// here is a collision, we must change the UID of the imported Token
				UID newUid = null;
				// Draws new ids until one is not a server key.
				do {
					newUid = UID.generateUID();
				} while (serverTokenMap.get(newUid) != null);
				TokenAdminView token = importTokenMap.get(uid);
				// The token object itself gets the new id, so its id and its map key stay equal.
				token.setId(newUid);
				// replace item in map with new uid
				importTokenMap.remove(uid);
				importTokenMap.put(newUid, token);
				// we must re-do the verification as we just changed the UID in the map
				reloop = true;
				break; // exit the for loop
			}
		}
	}
	
	private boolean buildModel() {

		// put all resources in a properties for being easily used in renderers
		Properties resources = new Properties();
		// One Properties object carries two kinds of entries: string keys from enum names give
		// display texts, and enum or string keys given through put give icons, which getProperty
		// cannot return since it only yields String values.
		resources.setProperty(ImportAuthorizationsElement.Type.Root.name(), "root");
		resources.setProperty(ImportAuthorizationsElement.Type.UserContainer.name(), getNls("UserDefinitions.Text"));
		resources.setProperty(ImportAuthorizationsElement.Type.HostContainer.name(), getNls("HostDefinitions.Text"));
		resources.setProperty(ImportAuthorizationsElement.Type.IPRangeContainer.name(), getNls("IPRangeDefinitions.Text"));
		resources.setProperty(ImportAuthorizationsElement.Type.UserGroupContainer.name(),
				getNls("UserGroupDefinitions.Text"));
		resources.setProperty(ImportAuthorizationsElement.Type.HostGroupContainer.name(),
				getNls("HostGroupDefinitions.Text"));
		resources.setProperty(ImportAuthorizationsElement.Type.IPRangeGroupContainer.name(),
				getNls("IPRangeGroupDefinitions.Text"));
		resources.setProperty(ModelType.ConcurrentUser.name(), "ConcurrentUser"); // TODO proper NLS
		resources.setProperty(ModelType.NamedUser.name(), "NamedUser"); // TODO proper NLS
		resources.setProperty(ModelType.Token.name(), "Token"); //$NON-NLS-1$
		resources.setProperty(ModelType.Site.name(), "Site"); //$NON-NLS-1$
		resources.setProperty(ModelType.Credit.name(), "Credit"); //$NON-NLS-1$

		// put all icons in a properties for being easily used in renderers
		resources.put(ImportAuthorizationsElement.Type.UserContainer, userIcon);
		resources.put(ImportAuthorizationsElement.Type.UserGroupContainer, usergroupIcon);
		resources.put(ImportAuthorizationsElement.Type.HostContainer, hostIcon);
		resources.put(ImportAuthorizationsElement.Type.HostGroupContainer, hostgroupIcon);
		resources.put(ImportAuthorizationsElement.Type.IPRangeContainer, iprangeIcon);
		resources.put(ImportAuthorizationsElement.Type.IPRangeGroupContainer, iprangegroupIcon);
		resources.put(ImportAuthorizationsElement.Type.User, userIcon);
		resources.put(ImportAuthorizationsElement.Type.UserGroup, usergroupIcon);
		resources.put(ImportAuthorizationsElement.Type.Host, hostIcon);
		resources.put(ImportAuthorizationsElement.Type.HostGroup, hostgroupIcon);
		resources.put(ImportAuthorizationsElement.Type.IPRange, iprangeIcon);
		resources.put(ImportAuthorizationsElement.Type.IPRangeGroup, iprangegroupIcon);
		resources.put(ImportAuthorizationsElement.Type.Editor, editorIcon);
		resources.put(ImportAuthorizationsElement.Type.Feature, licenceIcon);
		resources.put(ImportAuthorizationsElement.Type.Certificate, certificateIcon);
		resources.put(ImportAuthorizationsElement.Type.OfflineLimitation, offlineLimitationIcon);
		resources.put(RuleType.ALLOW, ruleAllowIcon);
		resources.put(RuleType.DENY, ruleDenyIcon);
		resources.put(RuleType.RESERVE, ruleReserveIcon);
		resources.put(RuleType.LIMIT, ruleLimitIcon);
		resources.put(RuleType.COMPOSITE, ruleCompositeIcon);
		resources.put(ModelType.NamedUser, nameduserIcon);
		resources.put(ModelType.ConcurrentUser, concurrentuserIcon);
		resources.put(ModelType.Token, tokenIcon);
		resources.put(ModelType.Site, siteIcon);
		resources.put(ModelType.Credit, creditIcon);
		resources.put("warningIcon", warningIcon);
		resources.put("errorIcon", errorIcon);
		resources.put("missingIcon", lessIcon);
		resources.put("extraIcon", moreIcon);

		// put all editor names in the properties
		for (ConcurrentFeatureAdminView fa : features) {
			// Editor ids in their string form map to editor names; an id repeated across features
			// keeps the last name.
			resources.setProperty(fa.getEditorId().toString(), fa.getEditorName());
		}
		// A static field, so every element reads the same resources, and each buildModel replaces
		// them.
		ImportAuthorizationsElement.resources = resources;
		// intialize model in the tree structure
		root = new ImportAuthorizationsElement();
		// populate tokens from server authorizations
		List<TokenAdminView> serverTokens = new ArrayList<TokenAdminView>(serverTokenMap.values());
		// root doubles as the Comparator, so server and import lists are put in the same order
		// before being added.
		Collections.sort(serverTokens, root);
		root.addServer(serverTokens);
		// populate tokens from import
		List<TokenAdminView> importTokens = new ArrayList<TokenAdminView>(importTokenMap.values());
		Collections.sort(importTokens, root);
		root.addImport(importTokens);
		// The boolean result tells init and Apply whether any difference is left to show.
		return root.computeDifferences();
	}

	public void buildUI() {

		// The main panel at the dialog
		mainSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		// The custom divider ignores setBorder, so it is drawn without a border; the same is done
		// for the section splitter.
		mainSplitter.setUI(new BasicSplitPaneUI() {
			@Override
			public BasicSplitPaneDivider createDefaultDivider() {
				return new BasicSplitPaneDivider(this) {
					@Override
					public void setBorder(Border b) {
					}
				};
			}
		});
		mainSplitter.setBorder(new EmptyBorder(5, 5, 5, 5));
		// The panel containing the tree structure
		JPanel treePanel = new JPanel();
		treePanel.setLayout(new BorderLayout());
		// Label for the tree structure
		JLabel structureLabel = new JLabel(getNls("StructureCompare.Text"));
		Font fo = structureLabel.getFont();
		// Titles are drawn three points larger than the label's default font, keeping its name and
		// style.
		structureLabel.setFont(new Font(fo.getFontName(), fo.getStyle(), fo.getSize() + 3));
		// The tree structure
		structureTree = new JTree(new DefaultTreeModel(root, false));
		// Only the container nodes under root are shown, with handles so they can be expanded.
		structureTree.setRootVisible(false); // root is never visible
		structureTree.setShowsRootHandles(true);
		structureTree.setRowHeight(20);
		structureTree.setCellRenderer(new ImportTreeCellRenderer());
		structureTree.addTreeSelectionListener(this);
		// Scroll for the tree
		structureTreeScrollPane = new JScrollPane(structureTree);
		treePanel.add(structureLabel, BorderLayout.NORTH);
		treePanel.add(structureTreeScrollPane, BorderLayout.CENTER);
		mainSplitter.setLeftComponent(treePanel);
		mainSplitter.setDividerLocation(0.5);
		mainSplitter.setContinuousLayout(true);
		// Extra width on resize is shared equally between the tree and the tables.
		mainSplitter.setResizeWeight(0.5);
		// The panel containing the section to compare
		sectionPanel = new JPanel();
		sectionPanel.setLayout(new BorderLayout());
		// The toolbar of the section panel
		sectionToolBar = new JToolBar() {
			@Override
			public void setLayout(LayoutManager mgr) {
				if (getLayout() == null) {
					super.setLayout(mgr);
				}
			}
		};
		copyBtn = new JButton(copyAction);
		// Removes the text the action name would give, leaving only the icon and tooltip.
		copyBtn.setText(null);
		copyBtn.setName("Copy");
		copyBtn.setToolTipText(getNls("CopyDiff.ShortHelp"));
		copyBtn.setIcon(copyDiffIcon);
		nextBtn = new JButton(nextAction);
		nextBtn.setText(null);
		nextBtn.setName("Next");
		nextBtn.setToolTipText(getNls("NextDiff.ShortHelp"));
		nextBtn.setIcon(nextDiffIcon);
		prevBtn = new JButton(prevAction);
		prevBtn.setText(null);
		prevBtn.setName("Previous");
		prevBtn.setToolTipText(getNls("PrevDiff.ShortHelp"));
		prevBtn.setIcon(prevDiffIcon);
		// The glue pushes the three buttons to the right end of the toolbar.
		sectionToolBar.add(Box.createHorizontalGlue());
		sectionToolBar.add(copyBtn);
		sectionToolBar.add(nextBtn);
		sectionToolBar.add(prevBtn);
		sectionToolBar.setRollover(true);
		sectionToolBar.setFloatable(false);
		// The section comparison panel
		sectionSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		sectionSplitter.setDividerLocation(0.5);
		sectionSplitter.setContinuousLayout(true);
		sectionSplitter.setUI(new BasicSplitPaneUI() {
			@Override
			public BasicSplitPaneDivider createDefaultDivider() {
				return new BasicSplitPaneDivider(this) {
					@Override
					public void setBorder(Border b) {
					}
				};
			}
		});
		sectionSplitter.setBorder(null);
		sectionSplitter.setResizeWeight(0.5);
		sectionPanel.add(sectionSplitter, BorderLayout.CENTER);
		// Server section
		serverSection = new JPanel();
		serverSection.setLayout(new BorderLayout());
		// Server section - text
		JLabel serverLabel = new JLabel(getNls("ServerData.Text"));
		Font f = serverLabel.getFont();
		serverLabel.setFont(new Font(f.getFontName(), f.getStyle(), f.getSize() + 3));
		serverSection.add(serverLabel, BorderLayout.NORTH);
		// Server section - table
		ListSelectionModel selectionModel = new DefaultListSelectionModel(); // both tables will
																				// synchronize
																				// their
																				// selection
		selectionModel.addListSelectionListener(this);
		serverTable = new SectionTable();
		serverTable.setSelectionModel(selectionModel);
		serverTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		serverTable.setShowVerticalLines(false);
		serverTable.setShowHorizontalLines(false);
		serverTable.setDragEnabled(false);
		serverTable.setFillsViewportHeight(true);
		JScrollPane serverScrollPane = new JScrollPane(serverTable);
		// using the scrollbar only to draw the horizontal scrollbar
		serverScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		serverSection.add(serverScrollPane, BorderLayout.CENTER);

		sectionSplitter.setLeftComponent(serverSection);

		// Import section
		importSection = new JPanel();
		importSection.setLayout(new BorderLayout());
		// Import section - table
		importTable = new SectionTable();
		importTable.setSelectionModel(selectionModel);
		importTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		importTable.setShowVerticalLines(false);
		importTable.setShowHorizontalLines(false);
		importTable.setDragEnabled(false);
		importTable.setFillsViewportHeight(true);
		JScrollPane importScrollPane = new JScrollPane(importTable);
		// Import section - text
		JLabel importLabel = new JLabel(getNls("ImportData.Text"));
		f = importLabel.getFont();
		importLabel.setFont(new Font(f.getFontName(), f.getStyle(), f.getSize() + 3));
		importSection.add(importLabel, BorderLayout.NORTH);
		// Import section - table
		importSection.add(importScrollPane, BorderLayout.CENTER);
		// Use the same adjustment model for both scroll panes
		serverScrollPane.getVerticalScrollBar().setModel(importScrollPane.getVerticalScrollBar().getModel());

		sectionSplitter.setRightComponent(importSection);

		// complete section panel
		mainSplitter.setRightComponent(sectionPanel);

		// alt+left - copy the selected import difference
		KeyStroke copyKey = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK);
		// WHEN_IN_FOCUSED_WINDOW makes the Alt+arrow keys work wherever the focus is inside the
		// dialog.
		InputMap inputMap = sectionPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = sectionPanel.getActionMap();
		// The action's NAME value links the key binding to the action.
		inputMap.put(copyKey, copyAction.getValue(Action.NAME));
		actionMap.put(copyAction.getValue(Action.NAME), copyAction);
		// alt+down - next import difference
		KeyStroke nextKey = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK);
		inputMap.put(nextKey, nextAction.getValue(Action.NAME));
		actionMap.put(nextAction.getValue(Action.NAME), nextAction);
		// alt+up - previous import difference
		KeyStroke prevKey = KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK);
		inputMap.put(prevKey, prevAction.getValue(Action.NAME));
		actionMap.put(prevAction.getValue(Action.NAME), prevAction);

		// set both Tables on the root node to be used for synchronized refresh when repainting
		// objects
		root.setTables(serverTable, importTable);
	}

	public void showUI() {

		// Modal dialog: setVisible at the end blocks until the dialog is disposed.
		dialog = new JDialog(parent, getNls("Title"), true);
		dialog.setName("ImportAuthorizationsDialog");
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent event) {
				super.windowOpened(event);
				// Gives the tree the keyboard focus once the window is shown.
				structureTree.requestFocus();
			}

			@Override
			public void windowClosing(WindowEvent event) {
				// Remember the dialog dimensions.
				Dimension dimension = dialog.getSize();
				// Only windowClosing stores the size; closing through OK, Apply or Cancel calls
				// dispose, which does not fire windowClosing, so the size is saved only when the
				// window is closed by the window's own control.
				setPreference("ImportAuthorizationsDialog.Width", String.valueOf(dimension.width));
				setPreference("ImportAuthorizationsDialog.Height", String.valueOf(dimension.height));
			}
		});
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setResizable(true);
		dialog.getContentPane().add(sectionToolBar, BorderLayout.NORTH);
		dialog.getContentPane().add(mainSplitter, BorderLayout.CENTER);
		// buttons
		String[] buttonLabels = new String[] { "Apply", "OK", "Cancel" };
		DialogButtonPanel buttonPanel = new DialogButtonPanel(getAdminMain(), buttonLabels);
		applyBtn = buttonPanel.getButtons()[0];
		applyBtn.addActionListener(this);
		OKBtn = buttonPanel.getButtons()[1];
		OKBtn.addActionListener(this);
		cancelBtn = buttonPanel.getButtons()[2];
		cancelBtn.addActionListener(this);
		dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		// Set dialog dimensions. Reset from settings
		int width = 0;
		int height = 0;
		try {
			// A missing preference yields "0"; an unparsable one throws, leaving what was parsed
			// before it, e.g. a valid width with height still 0.
			width = Integer.parseInt(getPreference(dialog.getName() + ".Width", "0"));
			height = Integer.parseInt(getPreference(dialog.getName() + ".Height", "0"));
		} catch (NumberFormatException pref_ex) {
			// ignore.
		}

		// A saved size is used only when both values are positive; otherwise the dialog takes its
		// preferred size.
		if (width > 0 && height > 0) {
			dialog.setSize(width, height);
		} else {
			dialog.pack();
		}
		dialog.setLocationRelativeTo(parent);

		// set first difference
		nextAction.actionPerformed(null);
		dialog.setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == applyBtn) {
			// apply() is false when nothing was copied since the last save or the save failed;
			// then Apply does nothing more.
			if (apply()) {
				// Rebuilds the comparison from the tokens just saved and the unchanged import
				// tokens; false means no difference remains.
				if (buildModel()) {
					// set once again the tables and model as they were lost
					root.setTables(serverTable, importTable);
					// A new tree model is needed because the old one still points at the replaced
					// root.
					structureTree.setModel(new DefaultTreeModel(root, false));
					// recreate differences
					currentSelectedElement = null;
					currentSelectedElementEnabled = false;
					nextAction.actionPerformed(null);
				} else {
					// nothing to do anymore
					JOptionPane.showMessageDialog(dialog, getNls("Nomore.Text"), getNls("Nomore.Title"), JOptionPane.INFORMATION_MESSAGE);
					dialog.dispose();
				}
			}
		} else if (ae.getSource() == OKBtn) {
			// OK saves pending copies, if any, then closes whatever the result; a failed save has
			// already disposed the dialog inside apply.
			apply();
			dialog.dispose();
		} else if (ae.getSource() == cancelBtn) {
			// Cancel drops copies not yet applied; data saved by earlier Apply clicks stays on the
			// server.
			dialog.dispose();
		}
	}

	private boolean apply() {
		// Apply if something has to be done
		if (hasBeenModified) {
			// The flag is cleared before saving, so a save that fails leaves nothing pending.
			hasBeenModified = false;
			// Save current data
			serverTokenMap = root.applyModifications();
			if (!saveAuthorizations(serverTokenMap)) {
				// A lost connection closes the dialog at once.
				dialog.dispose();
				return false;
			}
			hasBeenUpdated = true; // once to true, means server data were modified
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param tokenMap to be sent to server
	 * @return true if the server accepted the data, false if the connection was lost
	 */
	private boolean saveAuthorizations(Map<UID, TokenAdminView> tokenMap) {
		// Tokens are listed in the map's iteration order.
		List<TokenAdminView> adminViewList = new ArrayList<TokenAdminView>(tokenMap.size());
		for (TokenAdminView adminView : tokenMap.values()) {
			adminViewList.add(adminView);
		}
		// Create set authorizations message
		ISetAuthorizations setAuthorizationsMessage = adminMain.getMessageFactory().createSetAuthorizationsMessage();
		// The "set" operation sends the whole list as the authorization data, not only the changed
		// tokens.
		setAuthorizationsMessage.setOperation("set");
		setAuthorizationsMessage.setTokenAdminViews(adminViewList);
		try {
			// The reply is not read; only an IOException counts as failure, and it is reported to
			// adminMain as a lost connection, while other exceptions reach the caller.
			hostConnection.executeMessage(setAuthorizationsMessage);
			return true;
		} catch (IOException io_ex) {
			adminMain.lostConnection(hostConnection);
			return false;
		}
	}

	public boolean hasUpdated() {
		return hasBeenUpdated;
	}

	@Override
	public void valueChanged(TreeSelectionEvent ase) {
		TreePath newPath = ase.getNewLeadSelectionPath();
		// getNewLeadSelectionPath is null when the tree selection is cleared; paths chosen by
		// showPath are ignored through treeSelectedByCode.
		if (!treeSelectedByCode && newPath != null) {
			// only react on actions coming from screen
			root.setSelectedTreeNode((ImportAuthorizationsElement) newPath.getLastPathComponent());
		}
		// Buttons are refreshed for programmatic and user selections alike.
		updateToolBarButtons();
	}

	@Override
	public void valueChanged(ListSelectionEvent lse) {
		// The selected element is read from root, not from the event, since root knows which node
		// the table row stands for.
		ImportAuthorizationsElement selected = root.getSelectedNode();
		if (selected == null) {
			currentSelectedElementEnabled = false;
		} else {
			currentSelectedElement = selected;
			currentSelectedElementEnabled = true;
			showPath(currentSelectedElement);
			// scroll selected row into view
			int index = serverTable.getSelectionModel().isSelectedIndex(lse.getFirstIndex()) ? lse.getFirstIndex() : lse.getLastIndex();
			Rectangle r = serverTable.getCellRect(index, 0, false);
			serverTable.scrollRectToVisible(r);
		}
		updateToolBarButtons();
	}

	private void updateSelection(ImportAuthorizationsElement selectedNode) {
		// A null node means there is nothing further in that direction, and the current selection
		// stays as it is.
		if (selectedNode != null) {
			currentSelectedElement = selectedNode;
			currentSelectedElementEnabled = true;
			showPath(currentSelectedElement);
			// Tree first, then the table row, so both views show the same element.
			root.setSelectedTableNode(currentSelectedElement);
		}
	}

	private void showPath(TreeNode treeNode) {
		// Raised until the path is set, so valueChanged(TreeSelectionEvent) does not send this
		// selection back into root.
		treeSelectedByCode = true;
		// create path
		List<TreeNode> trNodes = new ArrayList<TreeNode>();
		TreeNode treeNodeWell = treeNode;
		// Collects the node and its ancestors from the node upward. Example: a node under a
		// container under root gives [node, container, root].
		while (treeNodeWell != null) {
			trNodes.add(treeNodeWell);
			treeNodeWell = treeNodeWell.getParent();
		}
		Object[] path = new Object[trNodes.size()];
		for (int i = 0; i < path.length; ++i) {
			// Reverses the list into the root-first order TreePath needs, e.g. [root, container,
			// node].
			path[i] = trNodes.get(trNodes.size() - i - 1);
		}
		TreePath trPath = new TreePath(path);
		structureTree.setSelectionPath(trPath);
		// Expanding and scrolling make the selected node visible even inside a collapsed
		// container.
		structureTree.expandPath(trPath);
		structureTree.scrollPathToVisible(trPath);
		treeSelectedByCode = false;
	}

	private void updateToolBarButtons() {
		if (currentSelectedElement == null) {
			copyBtn.setEnabled(false);
			nextBtn.setEnabled(false);
			prevBtn.setEnabled(false);
		} else {
			// Copy needs an active selection whose element can be imported; next and previous are
			// enabled only when root finds a node in that direction.
			copyBtn.setEnabled(currentSelectedElementEnabled && currentSelectedElement.isImportable());
			nextBtn.setEnabled(root.getNextSelectableNode(currentSelectedElement) != null);
			prevBtn.setEnabled(root.getPreviousSelectableNode(currentSelectedElement) != null);
		}
		// Apply is enabled only while there are copies not yet saved.
		applyBtn.setEnabled(hasBeenModified);
	}

	/////////////////////////////////////////////////////////////////////////
	//// Inner classes
	/////////////////////////////////////////////////////////////////////////

	private class CopyAction extends AbstractAction {
		public CopyAction() {
			super("CopyAction");
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// The checks are repeated here because the Alt+Left binding calls this action
			// directly, whatever the button's enabled state.
			if (currentSelectedElement != null && currentSelectedElementEnabled
					&& currentSelectedElement.isImportable()) {
				// copyData changes the model; repainting the whole dialog refreshes the tree and
				// both tables.
				currentSelectedElement.copyData();
				dialog.repaint();
				hasBeenModified = true;
				applyBtn.setEnabled(true);
			}
		}
	}

	private class NextAction extends AbstractAction {
		public NextAction() {
			super("NextAction");
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// Starting from null, as showUI and Apply do, asks root for the first selectable node.
			updateSelection(root.getNextSelectableNode(currentSelectedElement));
		}
	}

	private class PrevAction extends AbstractAction {
		public PrevAction() {
			super("PrevAction");
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// Moves to the previous selectable node; at the first difference nothing changes.
			updateSelection(root.getPreviousSelectableNode(currentSelectedElement));
		}
	}

	@SuppressWarnings("serial")
	private class SectionTable extends JTable {

		public SectionTable() {
			super();
			// No header row is shown on either side.
			this.setTableHeader(null);
		}

		@Override
		public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
			// override the default colors: selection colors or alternating row colors
			Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
			// The shared selection model decides the highlight, so the same row is highlighted in
			// both tables.
			if (getSelectionModel().isSelectedIndex(rowIndex)) {
				c.setForeground(getSelectionForeground());
				c.setBackground(getSelectionBackground());
			} else {
				c.setForeground(getForeground());
				// Unselected rows alternate colors by index: row 0 uses the even color, row 1 the
				// odd color, and so on.
				c.setBackground(rowIndex % 2 == 0 ? LookAndFeelProperties.tableRowEvenColor
						: LookAndFeelProperties.tableRowOddColor);
			}
			return c;
		}
	}

	/**
	 * The icon field is set on each render call before the superclass runs, and the three
	 * overridden getters return it, so each node shows its own icon in every state.
	 */
	public static class ImportTreeCellRenderer extends DefaultTreeCellRenderer {
		private ImageIcon icon;

		@Override
		public Icon getOpenIcon() {
			return icon == null ? super.getOpenIcon() : icon;
		}

		@Override
		public Icon getClosedIcon() {
			return icon == null ? super.getClosedIcon() : icon;
		}

		@Override
		public Icon getLeafIcon() {
			return icon == null ? super.getLeafIcon() : icon;
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
				int row, boolean hasFocus) {
			ImportAuthorizationsElement elem = null;
			if (value instanceof ImportAuthorizationsElement) {
				elem = (ImportAuthorizationsElement) value;
				// The element's icon is cast to ImageIcon, so getIcon must return one.
				icon = (ImageIcon) elem.getIcon();
			}
			Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			if (elem != null) {
				// Nullified elements are drawn disabled.
				c.setEnabled(!elem.isNullified());
				// Differing nodes turn red only when unselected, so selected rows keep the
				// selection foreground.
				if (elem.isNotEqual() && !sel) {
					c.setForeground(treeNonEqualColor);
				}
			}
			return c;
		}

	}

}
