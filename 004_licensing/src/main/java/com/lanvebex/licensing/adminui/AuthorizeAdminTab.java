/*
 * Builds and drives a Swing tab that edits the authorization data of one selected license server.
 * It shows a table of users, hosts and IP ranges, a table of groups of them, and a tree of
 * editors, optional model types, features and licenses. Tree nodes carry allow, deny, limit,
 * reserve or composite rules and offline restrictions. refreshUI rebuilds every component from
 * fresh server replies and registers all tokens, rule keys and identity-to-rule links in the
 * shared info store. Edit handlers change that store and the table models, then call
 * executeRequest, which sends the complete state back in one set message; most handlers then call
 * refreshUI again. Copy actions instead send selected identities, groups or rules to other
 * connected servers with add or set messages, checking names on the target first.
 */
package com.lanvebex.licensing.adminui;
import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.authorization.IPRangeGroupAdminView;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;
import com.lanvebex.licensing.data.UID;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IGetActiveConcurrentFeatures;
import com.lanvebex.licensing.admin.interfaces.IGetAuthorizations;
import com.lanvebex.licensing.authorization.AuthorizationListItem;
import com.lanvebex.licensing.authorization.FilterItemAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.data.ConcurrentFeatureAdminView;
import com.lanvebex.licensing.data.ConcurrentFeatureItemAdminView;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import com.lanvebex.licensing.admin.interfaces.ISetAuthorizations;
import com.lanvebex.licensing.authorization.schema.XMLUtil;
import javax.swing.JFileChooser;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.bind.JAXBException;
import java.util.Collections;

/**
 *	Main Panel for Authorization, which displays the identities and groups
 *	lists, the servers and the tree of authorization rules.
 */
public class AuthorizeAdminTab extends AdminUITab implements TableModelListener, ActionListener, TreeSelectionListener, ListSelectionListener
{

	/**
	 * Sorter for either table model that, before forwarding a data-changed event, detaches this
	 * tab as list-selection listener from both the identity and the group table, so a re-sort
	 * raises no selection events. tableChanged, which this tab registers on both sorters,
	 * re-attaches the listener to the table whose sorter fired.
	 */
	private static class AuthorizeTableSorter extends TableSorter
	{

		/**
		 * Tab whose two tables are reached through this reference in fireTableDataChanged; each
		 * constructor sets it from its first argument.
		 */
		private AuthorizeAdminTab	authorizeTab		= null;

		/**
		 * The two constructors differ only in the model type they wrap: the group model here, the
		 * identity model below.
		 */
		public AuthorizeTableSorter(AuthorizeAdminTab authTab, AuthorizeGroupModel grpModel)
		{
			super(grpModel);
			authorizeTab = authTab;
		}

		public AuthorizeTableSorter(AuthorizeAdminTab authTab, AuthorizeIdentModel identModel)
		{
			super(identModel);
			authorizeTab = authTab;
		}

		/**
		 * Runs whenever the sorter reports a full data change, including after a re-sort.
		 */
		@Override
		public void fireTableDataChanged()
		{
			/* Custom TableSorter to prevent valueChanged event during sorting */
			authorizeTab.listIdent.getSelectionModel().removeListSelectionListener(authorizeTab);
			// The listener is taken off both tables, not only the one this sorter feeds; super
			// then notifies the JTable and the tab's tableChanged, which puts the listener back on
			// the firing table.
			authorizeTab.listGroup.getSelectionModel().removeListSelectionListener(authorizeTab);
			super.fireTableDataChanged();
		}
	}

	/**
	 * Upper half of the left split, holding the identity title above the scrolled identity table
	 * on the Y axis.
	 */
	private JPanel							lPane;
	/**
	 * Model of the group table. executeRequest reads the host, user and IP groups it sends from
	 * this model, so a group must be in it to be part of the next request.
	 */
	private AuthorizeGroupModel				groupModel;

	/**
	 * Sorter over groupModel. Row numbers read from listGroup are view rows and must pass through
	 * its viewToModel before they index groupModel.
	 */
	private AuthorizeTableSorter			grpSorter;

	private JTable							listGroup;

	/**
	 * Model holding users, hosts and IP ranges in one list. executeRequest takes the identities it
	 * sends from getHosts, getUsers and getIPs of this model, so rows added or removed here change
	 * what the server receives next.
	 */
	private AuthorizeIdentModel				identModel;

	/**
	 * Sorter over identModel; every row index read from listIdent goes through its viewToModel
	 * before the model is read.
	 */
	private AuthorizeTableSorter			idSorter				= null;

	/**
	 * Identity table. Its selection model carries this tab as listener, which AuthorizeTableSorter
	 * removes during sorts and tableChanged restores.
	 */
	private JTable							listIdent;

	/**
	 * Vertical split of the identity panel over the group panel; its divider position is saved as
	 * a preference on every move.
	 */
	private JSplitPane						leftPane;

	/**
	 * Model of the tree built by the last refresh. setAllowDenyMultiList and manageOfflineLicense
	 * count and read the children of feature nodes through it, so they work on that tree.
	 */
	private DefaultTreeModel				treeModel;

	/**
	 * Server chooser recreated on every refresh; its action events switch the tab to the chosen
	 * connection.
	 */
	private JComboBox						serverCombo;
	/**
	 * Connection that every request of this tab goes to. It is null when no server is usable,
	 * which disables the toolbar buttons and makes most handlers return at once.
	 */
	private ServerConnection				currentHost;
	private JTree							tree;
	private JToolBar						topPanel;
	/**
	 * Working store for the current server: tokens by id, rule keys mapped to rule ids, identity
	 * or group ids mapped to the ids of rules, groups and offline restrictions that reference
	 * them, and offline keys. Dialogs receive it, and the ghost-rule handler replaces it with the
	 * store a dialog hands back.
	 */
	private TokenInfo						info					= new TokenInfo();
	/**
	 * Tokens removed as a side effect of the last deleteAndPropagate call. executeRequest fills it
	 * only when tokToDel is set; the remove handlers read the names from it and then drop the
	 * list.
	 */
	private List<TokenAdminView>			listTokDel;
	private JPanel							rPane;
	private JPanel							rightPane;
	/**
	 * Index of the feature node in a tree path: 3 when the server has the per-license-model
	 * ability, with paths root, editor, model type, feature, license; 2 otherwise, with no model
	 * type level. The license node therefore sits at featLevel + 1 and the editor always at index
	 * 1.
	 */
	private int								featLevel;
	/**
	 * Token the next executeRequest deletes with propagation; the remove handlers set it just
	 * before the call and reset it to null right after.
	 */
	private TokenAdminView					tokToDel				= null;
	/**
	 * Toolbar buttons recreated on each refresh. All three are off without a server; clear and
	 * import are also off in read-only mode, and export and clear go off when the server returns
	 * no authorizations.
	 */
	private JButton							exportBtn;
	private JButton							importBtn;
	private JButton							clearBtn;
	/**
	 * Editor id to editor name, filled from active licenses during refresh; used to name editor
	 * rules and to title rule and offline dialogs.
	 */
	private Hashtable<UID, String>			hashEditor				= new Hashtable<>();
	private OfflineRestrictionsAdminView[]	savedOfflineRestrictions;

	/**
	 * Default constructor, initialises the node value types
	 * @param aparent (AdminMain) the parent Admin UI
	 */
	public AuthorizeAdminTab(AdminMain aparent)
	{
		super(aparent, "Authorize");

		// The four node value classes used by the tree are initialised once per tab construction,
		// before buildUI can build any tree.
		ModelTypeNodeValue.init();
		FeatureNodeValue.init();
		AllowDenyNodeValue.init();
		EditorNodeValue.init();
	}

	/**
	 *	Override the base one to refresh from current LookAndFeel
	 */
	public void updateUI()
	{
		super.updateUI();

		// tree is null until refreshUI has built it and again while a rebuild is running, so a
		// look-and-feel change at those moments only updates the base component; otherwise a fresh
		// renderer picks up the new look.
		if (tree != null)
			tree.setCellRenderer(new AuthorizeTreeRender());
	}

	/* (non-Javadoc) @see javax.swing.JComponent#getMinimumSize() */
	public Dimension getMinimumSize()
	{
		// Minimum and maximum are both pinned to the preferred size, so layouts that honour them
		// neither shrink nor stretch the tab.
		return getPreferredSize();
	}

	/* (non-Javadoc) @see javax.swing.JComponent#getMaximumSize() */
	public Dimension getMaximumSize()
	{
		return getPreferredSize();
	}

	/**
	 * The BorderLayout must be set before the first refreshUI, which adds the toolbar and main
	 * split with NORTH and CENTER constraints; every later refresh reuses it.
	 */
	public void buildUI()
	{
		this.setLayout(new BorderLayout());
		this.setBorder(new EtchedBorder());
		refreshUI();
	}

	/**
	 *	Take the output-buffer to write each rule.
	 *	@param out (BufferedWriter) is the filehandler to write one rule.
	 *  @param aRule (FeatureAuthorizationListAdminView) represent one rule.
	 */
	private void write_rule_data(BufferedWriter out, FeatureAuthorizationListAdminView aRule)
	{
		// A null writer or rule writes nothing. Otherwise one line is built: for feature F, a rule
		// named N with model M, type T, editor product id E and users u1 and u2 only, the text is
		// F =>  name = N, model = M, type = T, editorId = E, users : [u1 u2 ], hosts : [], ips :
		// [], userGrp = [], hostGrp = [], ipGrp = []. The editor id and all six arrays must be
		// non-null.
		if (null == aRule || null == out)
			return;

		/* prepare content to be written to the file */
		String lineSep = System.getProperty("line.separator");

		String feature = new String();
		feature = feature.concat(aRule.getFeature())
						 .concat(" => ")
						 .concat(" name = " + aRule.getName())
						 .concat(", model = " + aRule.getModelType())
						 .concat(", type = " + aRule.getRuleType())
						 .concat(", editorId = " + aRule.getEditorId().toProductId());

		UserNameAdminView[] userNames = aRule.getUserNames();

		feature = feature.concat(", users : [");
		// Each name is followed by one space, so a non-empty list ends with a space before its
		// closing bracket; the same pattern is used for every list below.
		for (int j = 0; j < userNames.length; j++)
			feature = feature.concat(userNames[j].getName()).concat(" ");
		feature = feature.concat("]");

		HostNameAdminView[] hostNames = aRule.getHostNames();

		feature = feature.concat(", hosts : [");
		for (int j = 0; j < hostNames.length; j++)
			feature = feature.concat(hostNames[j].getName()).concat(" ");
		feature = feature.concat("]");

		IPRangeAdminView[] ipRanges = aRule.getIPRanges();

		feature = feature.concat(", ips : [");
		for (int j = 0; j < ipRanges.length; j++)
			feature = feature.concat(ipRanges[j].getName()).concat(" ");
		feature = feature.concat("]");

		/* get the list of userGroups */
		UserNameGroupAdminView[] userGroups = aRule.getUserNameGroups();

		/* append name of each group */
		feature = feature.concat(", userGrp = [");
		for (int j = 0; j < userGroups.length; j++)
			feature = feature.concat(userGroups[j].getName()).concat(" ");
		feature = feature.concat("]");

		/* get the list of hostGroups */
		HostNameGroupAdminView[] hostGroups = aRule.getHostNameGroups();

		/* append name of each group */
		feature = feature.concat(", hostGrp = [");
		for (int j = 0; j < hostGroups.length; j++)
			feature = feature.concat(hostGroups[j].getName()).concat(" ");
		feature = feature.concat("]");

		/* get the list of ipRanges Groups */
		IPRangeGroupAdminView[] ipRangeGroups = aRule.getIPRangeGroups();

		/* append name of each group */
		feature = feature.concat(", ipGrp = [");
		for (int j = 0; j < ipRangeGroups.length; j++)
			feature = feature.concat(ipRangeGroups[j].getName()).concat(" ");
		feature = feature.concat("]");

		/* now, write the buffer to the file */
		try
		{
			// The line is closed with the platform separator read above; opening and closing the
			// writer is left to the caller in refreshUI.
			out.write(feature);
			out.write(lineSep);
		}
		catch (IOException e)
		{}
	}

	/**
	 * Renderer shared by both tables: one JLabel reused for every cell, made opaque so the
	 * background colours set per call are painted.
	 */
	private class AuthorizeTabCellRenderer extends JLabel implements TableCellRenderer
	{

		public AuthorizeTabCellRenderer()
		{
			setOpaque(true);
		}

		/**
		 * Returns the same label each time after setting its border, colours and text for the cell
		 * being painted.
		 */
		public Component getTableCellRendererComponent(JTable table,
													   Object obj,
													   boolean isSelected,
													   boolean hasFocus,
													   int rowIndex,
													   int col)
		{
			// The border comes from the shared look-and-feel properties on every call, so cells
			// look the same whatever their focus.
			setBorder(LookAndFeelProperties.tableCellBorder);
			/* See if we are selected or not to change shown colors */
			if (isSelected)
			{
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			}
			else
			{
				// Unselected rows alternate by view row index: rows 0, 2, 4 take the even colour
				// and rows 1, 3, 5 the odd one, so the stripes stay in place when sorting reorders
				// the data.
				setForeground(table.getForeground());
				/*
				 * Give us different colors if the rows are even or odd.
				 */
				setBackground((rowIndex % 2 == 0) ? LookAndFeelProperties.tableRowEvenColor
												  : LookAndFeelProperties.tableRowOddColor);
			}
			// String.valueOf turns a null cell into the text null instead of failing.
			setText(String.valueOf(obj));
			return this;
		}
	}

	/**
	 * Vertical split with the identity panel on top and the group panel below, used as the left
	 * side of the main split.
	 */
	private class JAuthorizeSplitPane extends JSplitPane
	{

		public JAuthorizeSplitPane(JPanel lPane, JPanel rightPane)
		{
			super(JSplitPane.VERTICAL_SPLIT, lPane, rightPane);
			setBackground(Color.white);
		}

		/**
		 * Override the base one to refresh from current LookAndFeel
		 */
		public void updateUI()
		{
			super.updateUI();
		}
	}

	/**
	 * FlowLayout variant whose preferred size accounts for wrapped rows, so a container can report
	 * the height it needs when its components do not fit on one line.
	 */
	private class WrapLayout extends FlowLayout
	{
		private Dimension	preferredLayoutSize;

		public WrapLayout()
		{
			super();

		}

		/*
		 * (non-Javadoc)
		 * @see java.awt.FlowLayout#preferredLayoutSize(java.awt.Container)
		 */
		public Dimension preferredLayoutSize(Container target)
		{
			// Preferred sizes of the children are used; layoutSize also supports minimum sizes.
			return layoutSize(target, true);
		}

		/**
		 * Sums rows of visible components under the tree lock, wrapping a row when the next
		 * component would pass the usable width, then adds insets and gaps around the result.
		 */
		private Dimension layoutSize(Container target, boolean preferred)
		{
			synchronized (target.getTreeLock())
			{
				// Each row must fit with the width allocated to the container.
				// When the container width = 0, the preferred width of the
				// container has not yet been calculated so lets ask for the
				// maximum.

				int targetWidth = target.getSize().width;

				// A width of 0 means the container has not been laid out; Integer.MAX_VALUE lets
				// every component fit on a single row.
				if (targetWidth == 0) targetWidth = Integer.MAX_VALUE;

				int hgap = getHgap();
				int vgap = getVgap();
				Insets insets = target.getInsets();
				int horizontalInsetsAndGap = insets.left + insets.right + (hgap * 2);
				// Usable width excludes both insets and two horizontal gaps: a 300-pixel target
				// with insets 2 and 2 and hgap 5 leaves 300 - (2 + 2 + 10) = 286.
				int maxWidth = targetWidth - horizontalInsetsAndGap;

				//	 Fit components into the allowed width

				Dimension dim = new Dimension(0, 0);
				int rowWidth = 0;
				int rowHeight = 0;

				int nmembers = target.getComponentCount();

				for (int i = 0; i < nmembers; i++)
				{
					Component m = target.getComponent(i);

					if (m.isVisible())
					{
						Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();

						//	 Can't add the component to current row. Start a new row.

						if (rowWidth + d.width > maxWidth)
						{
							// Wrap example: with rowWidth 250 and a component 50 wide against 286,
							// 300 > 286, so the current row is closed here and the component
							// starts the next one. A component wider than maxWidth still ends up
							// on a row of its own.
							addRow(dim, rowWidth, rowHeight);
							rowWidth = 0;
							rowHeight = 0;
						}

						//	 Add a horizontal gap for all components after the first

						if (rowWidth != 0)
						{
							rowWidth += hgap;
						}

						rowWidth += d.width;
						rowHeight = Math.max(rowHeight, d.height);
					}
				}

				// The last row is added after the loop, since rows are closed only when a later
				// component overflows.
				addRow(dim, rowWidth, rowHeight);

				dim.width += horizontalInsetsAndGap;
				// Height adds the vertical insets and two vertical gaps, mirroring the width.
				dim.height += insets.top + insets.bottom + vgap * 2;

				//	 When using a scroll pane we need to make sure the preferred
				//	 size is less than the size of the target container so
				//	 shrinking the container size works correctly. Removing the
				//	 horizontal gap is an easy way to do this.

				Container scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane.class,
																		 target);

				// Only targets that are already valid are trimmed, so a container not yet laid out
				// reports its full width.
				if (scrollPane != null && target.isValid())
				{
					dim.width -= (hgap + 1);
				}

				return dim;
			}
		}

		/**
		 * Merges a finished row into the running size: width becomes the widest row, height grows
		 * by the row height plus one vgap for each row after the first. Two rows 20 and 30 high
		 * with vgap 5 give 20 + 5 + 30 = 55.
		 */
		private void addRow(Dimension dim, int rowWidth, int rowHeight)
		{
			dim.width = Math.max(dim.width, rowWidth);

			if (dim.height > 0)
			{
				dim.height += getVgap();
			}

			dim.height += rowHeight;
		}
	}

	/**
	 * Discards every child and rebuilds the tab from the server: toolbar, identity and group
	 * tables, split panes, then, when connected, the license tree and the ghost panels. Handlers
	 * call it after most edits, so state held only in components does not survive; what persists
	 * lives in info, hashEditor and the saved preferences.
	 */
	public void refreshUI() {

		removeAll();
		// Clearing tree first keeps updateUI away from the old tree during the rebuild and leaves
		// tree null when the rebuild stops before a new tree is made.
		tree=null;
		//Combo box pour choix du serveur de travail
		ServerConnection[] list = getServerCollection().getConnections();
		// The combo is recreated from the current connection list on every refresh, so added or
		// removed servers show up; refreshConnection below picks the entry to select.
		serverCombo = new ServerConnectionComboBox(adminMain,list);
		serverCombo.setName("ServerCombo");

		// This tab listens before refreshConnection selects an entry, so that selection can reach
		// actionPerformed, which acts only when the chosen connection differs from currentHost.
		serverCombo.addActionListener(this);
		serverCombo.setMinimumSize(new Dimension(120, 25));
		serverCombo.setMaximumSize(new Dimension(200, 25));
		serverCombo.setPreferredSize(new Dimension(200, 25));
		// Toolbar that keeps only its first layout manager: JToolBar sets one while constructing,
		// and any later setLayout call is ignored.
		topPanel = new JToolBar() {
			public void setLayout(LayoutManager l) {
				if (getLayout() == null) {
					super.setLayout(l);
				}
			}
		};
		topPanel.setFloatable(false);
		topPanel.setRollover(true);

		// ajoute la combo de choix de serveur
		topPanel.add(serverCombo);
		// Horizontal glue takes the free space, pushing the export, clear and import buttons to
		// the right of the server combo.
		topPanel.add(Box.createHorizontalGlue());

		//les boutons export, clear et import
		//export
		exportBtn = new JButton();
		exportBtn.setName("export");
		exportBtn.addActionListener(this);
		ImageIcon exportIcon = AdminMain.createImageIcon("exportAuth.gif");
		exportBtn.setIcon(exportIcon);
		exportBtn.setToolTipText(getString("ToolBar.Export.ShortHelp"));

		//clear
		clearBtn = new JButton();
		clearBtn.setName("clear");
		clearBtn.addActionListener(this);
		ImageIcon clearIcon = AdminMain.createImageIcon("redcross.gif");
		clearBtn.setIcon(clearIcon);
		clearBtn.setToolTipText(getString("ToolBar.Clear.ShortHelp"));

		//import
		importBtn = new JButton();
		importBtn.setName("import");
		importBtn.addActionListener(this);
		ImageIcon importIcon = AdminMain.createImageIcon("importAuth.gif");
		importBtn.setIcon(importIcon);
		importBtn.setToolTipText(getString("ToolBar.Import.ShortHelp"));

		topPanel.add(exportBtn);
		topPanel.add(clearBtn);
		topPanel.add(importBtn);

		add(topPanel, BorderLayout.NORTH);

		// se connecte a Admin avec le serveur retenu et récupère les données d'authorization
		boolean perLicenseModel=false;
		// Selects the connection to show, keeping the previously shown computer when it is still
		// connected; null means no usable server.
		currentHost = refreshConnection();

		// Without a server all three buttons are off; in read-only mode export stays on while
		// clear and import are off.
		if(currentHost==null)
		{
			exportBtn.setEnabled(false);
			clearBtn.setEnabled(false);
			importBtn.setEnabled(false);
		}
		else if(currentHost!=null)
		{
			if(currentHost.isReadOnlyMode())
			{
				clearBtn.setEnabled(false);
				importBtn.setEnabled(false);
			}

			// The per-license-model ability decides whether the tree gets a model type level and
			// with it the value of featLevel.
			perLicenseModel = currentHost.hasAbility(IAdminTransport.Abilities.Authorization_perLicenseModel);
		}

		if(perLicenseModel)
			featLevel=3;
		else
			featLevel=2;

		//left panel 
		lPane = new JPanel();
		lPane.setBackground(Color.white);
		lPane.setLayout(new BoxLayout(lPane, BoxLayout.Y_AXIS));

		//table des identificateurs USER or HOST
		String identcolNameList[] = { AdminMain.getString("Authorize.Column1") ,
				AdminMain.getString("Authorize.Column2") };
		// Fixed English identifiers for the two columns, set on the header below, while the
		// displayed titles come from the localized names above.
		String identColNameList[] = {"Name","Type"};
		identModel = new AuthorizeIdentModel (identcolNameList);
		// The table shows the sorter, not identModel, so every row number read from listIdent is a
		// view index.
		idSorter = new AuthorizeTableSorter(this, identModel);
		idSorter.addTableModelListener(this);

		listIdent = new JTable(idSorter);
		listIdent.setName("UserHostDef");

		//set up col header
		JTableHeader tbHeader = listIdent.getTableHeader();
		tbHeader.setName("UserHostDefHeader");

		tbHeader.setReorderingAllowed(false);
		// Header reordering is off, and the sorter receives the header so it can react to it.
		idSorter.setTableHeader(tbHeader);

		// Both columns get their fixed identifier by position: Name for column 0, Type for column
		// 1.
		TableColumnModel tableColModel = tbHeader.getColumnModel();
		for (int i = 0; i < tableColModel.getColumnCount(); i++) {
			TableColumn tableColumn = tableColModel.getColumn(i);
			tableColumn.setIdentifier(identColNameList[i]);
		}

		//formatage de la table
		listIdent.setFillsViewportHeight(true);
		// Row-only multiple selection lets several identities be removed or copied at once.
		listIdent.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		listIdent.setRowSelectionAllowed(true); // Ligne : true, Cellule : false;
		listIdent.setColumnSelectionAllowed(false);
		listIdent.setDragEnabled(false);
		// This tab is the selection listener that AuthorizeTableSorter detaches during sorts.
		listIdent.getSelectionModel().addListSelectionListener(this);
		listIdent.setShowVerticalLines(false);
		listIdent.setShowHorizontalLines(false);
		listIdent.setIntercellSpacing(new Dimension(0,0));

		AuthorizeTabCellRenderer tabRend = new AuthorizeTabCellRenderer();
		// The striped renderer is registered for Object, so it paints every column.
		listIdent.setDefaultRenderer(java.lang.Object.class, tabRend);

		int identListNumCol=2;
		for(int i=0; i<identListNumCol; i++) {
			listIdent.getColumnModel().getColumn( i ).setPreferredWidth( 100 );
		}

		// Double click edits the identity under the pointer. Any other click first clears the
		// selection when it lands below the last row; the right button then builds a context menu
		// with add, edit, remove and copy entries, enabled from the selection, the click position
		// and the read-only mode.
		listIdent.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() == 2) {
					editIdentDialog(identModel,listIdent,e.getPoint());
				} else {
					Dimension rect = listIdent.getSize();
					Dimension prefSize = listIdent.getPreferredSize();
					// The rectangle spans the table width but only the height of its rows, so with
					// fillsViewportHeight a click in the empty area below the rows counts as
					// outside and clears the selection.
					Rectangle boundS = new Rectangle(0,0,rect.width, prefSize.height);

					// Computed before the selection may be cleared; true when the click hits no
					// row, which disables edit, remove and copy.
					boolean outsideRow = (listIdent.rowAtPoint(e.getPoint()) == -1);
					if(!boundS.contains(e.getPoint())) {
						listIdent.clearSelection();
					}

					// Saved as final because the menu actions run later and need the original
					// click position to find the row under it.
					final Point selPt = e.getPoint();

					if(e.getButton() == MouseEvent.BUTTON3)
					{
						// No menu at all while no server is current.
						if(currentHost == null)
							return;
						JPopupMenu cxtMenu = new JPopupMenu();
						cxtMenu.setName("Context");

						JMenuItem addMI = new JMenuItem(AdminMain.getString("Authorize.Menu.Add"));
						addMI.setName("Add");
						if(currentHost.isReadOnlyMode())
							addMI.setEnabled(false);
						// Add: after OK in the identity dialog, creates a user, host or IP range
						// view with a fresh UID, registers it in info, appends it to the identity
						// model, sends the full state and rebuilds the tab. An empty name shows
						// the exists error and adds nothing.
						addMI.addActionListener(new AbstractAction() {
							public void actionPerformed(ActionEvent e) {
								JFrame f = adminMain.getFrame();
								IdentDialog ret = new IdentDialog(f, adminMain, currentHost.getHostConnection(),info);
								ret.showDialog();


								if(ret.isOKSelected())
								{
									String varName=ret.getIdentName();
									TypeIdent identSelect = ret.getIdentType();

									if(!varName.isEmpty())
									{
										//create object regarding selected type user|host|ip
										//put them in hashtable info et ident model
										TokenAdminView ident=null;
										// The type chosen in the dialog picks the view class; an
										// IP range also takes its low and high address from the
										// dialog.
										if(identSelect == TypeIdent.USER)
										{
											ident = new UserNameAdminView();
										}
										else if(identSelect == TypeIdent.HOST)
										{
											ident = new HostNameAdminView();
										}
										else if(identSelect == TypeIdent.IP)
										{
											ident = new IPRangeAdminView();
											((IPRangeAdminView)ident).setLowAddress(ret.getLowAddress());
											((IPRangeAdminView)ident).setHighAddress(ret.getHighAddress());
										}

										UID newID = UID.generateUID();

										ident.setId(newID);
										ident.setName(varName);

										// Registered in info before being appended, so lookups by
										// id work for the new identity as soon as it is in the
										// table.
										info.put_IDToken(newID,ident);

										identModel.addRow(ident);

										// A return code above zero is reported as an error; the
										// refresh below runs either way and reloads the tables
										// from the server.
										int res = executeRequest();
										if(res > 0){
											String errorTitle = getString("UserDef.Error.Title");
											String errorText = getString("UserDef.Error.Text");
											JOptionPane.showMessageDialog(adminMain.getFrame(), 
													errorText,
													errorTitle,
													JOptionPane.ERROR_MESSAGE);
										}
										refreshUI();
									}
									else
									{
										String erTitle= new String(getString("UserDef.Error.Title"));
										String erText= new String(getString("UserDef.ErrorExist.Text"));

										JOptionPane.showMessageDialog(adminMain.getFrame(), erText,erTitle,JOptionPane.ERROR_MESSAGE);
									}
								}
							}
						});

						JMenuItem editMI = new JMenuItem(AdminMain.getString("Authorize.Menu.Edit"));
						editMI.setName("Edit");
						// Edit needs exactly one target: it is off for several selected rows or a
						// click outside any row.
						if(listIdent.getSelectedRowCount() > 1 || outsideRow)
							editMI.setEnabled(false);

						editMI.addActionListener(new AbstractAction() {
							public void actionPerformed(ActionEvent e) {
								editIdentDialog(identModel,listIdent,selPt);
								refreshUI();
							}
						});
						cxtMenu.add(addMI);
						cxtMenu.add(editMI);

						JMenuItem remMI = new JMenuItem(AdminMain.getString("Authorize.Menu.Rem"));
						remMI.setName("Rem");
						if(outsideRow)
							remMI.setEnabled(false);

						if(currentHost.isReadOnlyMode())
							remMI.setEnabled(false);

						// Remove: lists each target identity with the rules and groups linked to
						// it in an HTML confirmation, then on OK deletes each one through
						// executeRequest with propagation, collects the names of the tokens
						// removed along with them, reports those names and refreshes.
						remMI.addActionListener(new AbstractAction() {
							public void actionPerformed(ActionEvent e) {
								String title = new String("<html>").concat("<center><b>"); 
								title = title.concat(AdminMain.getString("Authorize.UserDef.ConfirmRem.Text"));

								String msgTitle =  AdminMain.getString("Authorize.UserDef.ConfirmRem.Title");

								String listTitle = title.concat("</b></center><p>").concat("<ol>");
								// Targets are the selected rows, or the single row under the click
								// when nothing is selected.
								int[] rows=null;
								if(listIdent.getSelectedRowCount() > 0){

									rows= listIdent.getSelectedRows();
								}
								else
								{
									rows = new int[1];
									rows[0] = listIdent.rowAtPoint(selPt);
								}

								if(rows != null && rows.length>0 )
								{
									for(int i=0; i<rows.length; i++)
									{
										// Selected rows are view indexes; viewToModel converts
										// them before the model is read.
										int row = idSorter.viewToModel(rows[i]);
										TokenAdminView fname = identModel.getValueAt(row);

										listTitle = listTitle.concat("<li>").concat(" ").concat(fname.getName()).concat(" : ");
										// The link list holds the rules, groups and offline
										// entries that reference this identity; a null list is
										// shown as a bold none.
										List<TokenAdminView> linkList = info.getListOfLinkToken(fname.getId());
										if(linkList!=null)
										{
											listTitle = listTitle.concat("<ul>");

											for(int j=0; j<linkList.size(); j++)
											{
												TokenAdminView view = linkList.get(j);
												if(view instanceof FeatureAuthorizationListAdminView)
												{
													FeatureAuthorizationListAdminView allow_deny = (FeatureAuthorizationListAdminView) view;
													// Rule entries are coloured by rule type with the
													// same four colours addColorOfRule uses; other
													// linked tokens are listed in plain bold.
													if(allow_deny.getRuleType() == RuleType.ALLOW)
														listTitle = listTitle.concat("<li><b style='color:rgb(119,233,85);'> ");
													else if(allow_deny.getRuleType() == RuleType.DENY)
														listTitle = listTitle.concat("<li><b style='color:rgb(255,180,167);'> ");
													else if(allow_deny.getRuleType() == RuleType.LIMIT)
														listTitle = listTitle.concat("<li><b style='color:rgb(237,204,3);'> ");
													else if(allow_deny.getRuleType() == RuleType.RESERVE)
														listTitle = listTitle.concat("<li><b style='color:rgb(134,210,248);'> ");
												}
												else
												{
													listTitle = listTitle.concat("<li><b> ");
												}
												listTitle = listTitle.concat(view.getName()).concat("</b></li>");
											}
											listTitle = listTitle.concat("</ul>");
										}
										else
										{
											listTitle = listTitle.concat("<b>none</b>");
										}
										listTitle = listTitle.concat("</li>");
									}
								}
								listTitle = listTitle.concat(" </ol>").concat("</html>");

								JLabel myLabel = new JLabel(listTitle);

								int returnVal = JOptionPane.showConfirmDialog (adminMain.getFrame(),
										myLabel,
										msgTitle,
										JOptionPane.OK_CANCEL_OPTION);

								// YES_OPTION and OK_OPTION are both 0, so this test accepts the OK
								// button of the OK/Cancel dialog.
								if(returnVal == JOptionPane.YES_OPTION)
								{
									List<String> remFeat= new ArrayList<String>();
									List<TokenAdminView> feats= new ArrayList<TokenAdminView>();

									if(rows != null && rows.length>0)
									{
										int cptRow=0;

										for(int i=0; i<rows.length; i++)
										{
											// Each removal shortens the model by one row, so the
											// count already removed is subtracted first: with view
											// rows 2 and 5 selected, row 2 goes first and the
											// former row 5 is then read at 4. This relies on
											// getSelectedRows listing rows in increasing order.
											int row = idSorter.viewToModel(rows[i]-cptRow);
											TokenAdminView ruleToDel = identModel.getValueAt(row);

											// Rows without a token or holding the null UID are
											// skipped and not counted in cptRow.
											if (ruleToDel == null || ruleToDel.getId() == UID.nullUID )
												continue;

											UID fId = ruleToDel.getId();

											feats.add(ruleToDel);

											// When something references this identity,
											// info.removeAll drops those references from the store
											// before the request is built.
											if(info.containsKey_link(fId))
											{
												//alors directement supprimer les rules associées
												info.removeAll(ruleToDel);
											}
											// tokToDel must be set before executeRequest, which
											// hands it to deleteAndPropagate and stores the
											// returned list in listTokDel.
											tokToDel = ruleToDel;
											executeRequest();	

											// The row leaves the model only after the request has
											// been sent.
											identModel.removeRow(row);							
											if(!listTokDel.isEmpty())
											{
												for(int z=0; z<listTokDel.size(); z++)
												{
													// Each removed token name is kept once across all
													// removed identities, for the single information
													// dialog shown afterwards.
													String name = listTokDel.get(z).getName();
													if(!remFeat.contains(name))
													{
														remFeat.add(name);
													}
												}
											}

											cptRow++;
											// Shared deletion state is reset after every identity,
											// so the next executeRequest, from this or any other
											// handler, deletes nothing extra.
											listTokDel.clear();
											listTokDel=null;
											tokToDel = null;
										}

										// The information dialog appears only when something
										// besides the identities themselves was removed.
										if(remFeat.size()>0)
										{
											String feattitle = new String("<html>");

											feattitle = feattitle.concat(AdminMain.getString("Authorize.UserDef.InfoObjDel.Text"));
											String infoTitle= new String(AdminMain.getString("Authorize.UserDef.InfoObjDel.Title"));

											feattitle = feattitle.concat("<br><center>");
											for(int f=0; f<remFeat.size();f++)
												feattitle =feattitle.concat("<br> <b> "+ remFeat.get(f)+" </b>");

											feattitle = feattitle.concat("</center></html>");

											JOptionPane.showMessageDialog(adminMain.getFrame(),
													feattitle,
													infoTitle,
													JOptionPane.INFORMATION_MESSAGE);
										}
										refreshUI();
									}
								}
							}
						});
						cxtMenu.add(remMI);



						//menu copy ident to other server(s)
						ServerConnection[] servList = getServerCollection().getConnections();

						// Copy is a submenu with one item per other server; the current server is
						// left out by comparing each connection name with the current computer
						// name.
						JMenuItem copyMI = new JMenu(AdminMain.getString("Authorize.Menu.Copy"));
						copyMI.setName("Copy");
						if(outsideRow)
							copyMI.setEnabled(false);

						//Hashtable pour les hosts
						final Hashtable<String, Object> hashServer= new Hashtable<String, Object>();

						for(int i=0; i<servList.length; i++) {

							if(!servList[i].getConnectionName().equals(currentHost.getComputerName())) {
								hashServer.put(servList[i].getConnectionName(),servList[i]);
								JMenuItem host = new JMenuItem(servList[i].getConnectionName());
								host.setName(servList[i].getConnectionName());


								// Servers that are disconnected or read-only are listed but
								// disabled.
								if((!servList[i].isConnected()) || servList[i].isReadOnlyMode()) {
									host.setEnabled(false);
								}

								host.addActionListener(new AbstractAction() {
									public void actionPerformed(ActionEvent e) {
										// A menu item's action command defaults to its text, here
										// the connection name, which is the key into hashServer.
										String serverHost=e.getActionCommand();
										ServerConnection myHost = (ServerConnection) hashServer.get(serverHost);

										// Counts per type size the arrays passed to the per-type
										// copy calls. Tokens of any other type are ignored, and an
										// IOException from a copy reports the lost connection.
										int nbUser=0, nbHost=0, nbIP=0 ;

										// Targets are chosen again when the item is clicked, from
										// the selection at that moment or the row under the saved
										// click point.
										int[] rows=null;
										if(listIdent.getSelectedRowCount() > 0){
											rows= listIdent.getSelectedRows();
										}
										else
										{
											rows = new int[1];
											rows[0] = listIdent.rowAtPoint(selPt);
										}

										// Selected tokens are collected once and counted per type
										// so each typed array below is sized exactly.
										List<TokenAdminView> tabSelecIdent = new ArrayList<TokenAdminView>();
										
										for(int i=0; i<rows.length; i++)
										{
											TokenAdminView varToRec = identModel.getValueAt(idSorter.viewToModel(rows[i]));
											tabSelecIdent.add(varToRec);
											if(varToRec instanceof UserNameAdminView)
												nbUser++;
											else if(varToRec instanceof HostNameAdminView)
												nbHost++;
											else if(varToRec instanceof IPRangeAdminView)
												nbIP++;
										}

										// Users, hosts and IP ranges go to the target in separate
										// calls; a call failing with an IOException reports the
										// lost target connection and the remaining types are still
										// tried.
										if(nbUser > 0)
										{
											UserNameAdminView[] userTabToCop = new UserNameAdminView[nbUser];
											int u=0;

											for (TokenAdminView f:tabSelecIdent) {
												if(f instanceof UserNameAdminView) {
													userTabToCop[u]=(UserNameAdminView) f;
													u++;
												}
											}

											try {
												copyUserToServer(myHost,userTabToCop);
											} catch (IOException e1) {
												adminMain.lostConnection(myHost);
											}
										}
										if(nbHost > 0)
										{
											HostNameAdminView[] hosTabToCop = new HostNameAdminView[nbHost];
											int h=0;
											for (TokenAdminView f:tabSelecIdent) {
												if(f instanceof HostNameAdminView) {
													hosTabToCop[h]=(HostNameAdminView) f;
													h++;
												}
											}
											try {
												copyHostToServer(myHost,hosTabToCop);
											} catch (IOException e1) {
												adminMain.lostConnection(myHost);
											}
										}
										if(nbIP > 0)
										{
											IPRangeAdminView[] ipTabToCop = new IPRangeAdminView[nbIP];
											int h=0;
											for (TokenAdminView f:tabSelecIdent) {
												if(f instanceof IPRangeAdminView) {
													ipTabToCop[h]=(IPRangeAdminView) f;
													h++;
												}
											}
											try {
												copyIPToServer(myHost,ipTabToCop);
											} catch (IOException e1) {
												adminMain.lostConnection(myHost);
											}
										}
									}
								});
								copyMI.add(host);
							}
						}

						cxtMenu.add(copyMI);
						cxtMenu.setEnabled(true);

						cxtMenu.show(listIdent,e.getX(), e.getY());
					}
				}
			}
		});

		// ajout du titre et de la table des identificateurs, sans header
		JLabel IdentTavTitle = new JLabel(AdminMain.getString("Authorize.UserDef.Title"));
		IdentTavTitle.setFont(new Font("SansSerif", Font.BOLD, 14));
		IdentTavTitle.setHorizontalAlignment(SwingConstants.CENTER);
		IdentTavTitle.setBackground(Color.white);
		lPane.add(IdentTavTitle);
		JScrollPane bPane = new JScrollPane(listIdent);

		// A null column header leaves the scroll pane without a header row, so the table shows
		// only its cells under the title label.
		bPane.setColumnHeader(null);
		JViewport viewport = bPane.getViewport();
		// Simple scroll mode repaints the whole viewport on each scroll instead of copying pixels.
		viewport.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

		lPane.add(bPane);

		//Right panel **************************************************************************************************************
		rPane = new JPanel();
		rPane.setBackground(Color.white);
		rPane.setLayout(new BoxLayout(rPane, BoxLayout.Y_AXIS));

		// ajout title table
		JLabel GroupTabTitle = new JLabel(AdminMain.getString("Authorize.GroupDef.Title"));
		Font font = new Font("SansSerif",Font.BOLD,14);
		GroupTabTitle.setHorizontalAlignment(SwingConstants.CENTER);
		GroupTabTitle.setFont(font);
		rPane.add(GroupTabTitle);

		//table des groupes
		String GroupColNameList[] = { AdminMain.getString("Authorize.Column1" ),
				AdminMain.getString("Authorize.Column2") };

		// The group table is set up like the identity table: a sorter in front of groupModel,
		// multiple row selection, the shared striped renderer and this tab as listener.
		groupModel = new AuthorizeGroupModel(GroupColNameList);
		grpSorter = new AuthorizeTableSorter(this, groupModel);
		grpSorter.addTableModelListener(this);
		listGroup = new JTable(grpSorter);
		listGroup.setName("GroupDef");
		listGroup.setFillsViewportHeight(true);
		listGroup.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		listGroup.setRowSelectionAllowed(true); // Ligne : true, Cellule : false;
		listGroup.setColumnSelectionAllowed(false);
		listGroup.setDragEnabled(false);
		listGroup.getSelectionModel().addListSelectionListener(this);
		listGroup.setShowVerticalLines(false);
		listGroup.setShowHorizontalLines(false);
		listGroup.setIntercellSpacing(new Dimension(0,0));
		listGroup.setDefaultRenderer(java.lang.Object.class, tabRend);

		// Same gestures as the identity table: double click edits the group under the pointer,
		// clicks below the rows clear the selection, and the right button opens add, edit, remove
		// and copy entries.
		listGroup.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() == 2) {
					editGroupDialog(groupModel,grpSorter,e.getPoint());
				} else {
					Dimension rect = listGroup.getSize();
					Dimension prefSize = listGroup.getPreferredSize();
					Rectangle boundSize = new Rectangle(0,0,rect.width, prefSize.height);
					if(!boundSize.contains(e.getPoint())) {
						listGroup.clearSelection();
					}
					if(e.getButton() == MouseEvent.BUTTON3) {

						if(currentHost==null)
							return;

						JPopupMenu cxtMenu = new JPopupMenu();
						cxtMenu.setName("Context");				    	

						JMenuItem addMI = new JMenuItem(AdminMain.getString("Authorize.Menu.Add"));
						addMI.setName("Add");
						// Adding a group is allowed only with no row selected and a writable
						// server.
						if((listGroup.getSelectedRowCount() > 0) || (currentHost.isReadOnlyMode()) )
							addMI.setEnabled(false);

						final Point selPt = e.getPoint();
						boolean outsideRow = (listGroup.rowAtPoint(e.getPoint()) == -1);
						addMI.addActionListener(new AbstractAction() {
							public void actionPerformed(ActionEvent e) {

								JFrame f = adminMain.getFrame();
								GroupDialog ret = new GroupDialog(f, adminMain, currentHost.getHostConnection(),info);
								ret.showDialog();

								if(ret.isOKSelected())
								{
									// Row -1 tells setGroup to create a new group rather than edit
									// one; setGroup also sends the state.
									setGroup(ret,-1);
								}
								// The tab is rebuilt whether the dialog was accepted or cancelled.
								refreshUI();
							}
						});
						cxtMenu.add(addMI);

						JMenuItem editMI = new JMenuItem(AdminMain.getString("Authorize.Menu.Edit"));
						editMI.setName("Edit");
						if(listGroup.getSelectedRowCount() > 1)
							editMI.setEnabled(false);
						if(outsideRow)
							editMI.setEnabled(false);

						editMI.addActionListener(new AbstractAction() {
							public void actionPerformed(ActionEvent e) {
								editGroupDialog(groupModel,grpSorter,selPt);
								refreshUI();
							}
						});
						cxtMenu.add(editMI);

						JMenuItem remMI = new JMenuItem(AdminMain.getString("Authorize.Menu.Rem"));
						remMI.setName("Rem");
						// Remove needs a connected, writable server and a target, either a
						// selected row or a row under the click.
						if(currentHost.isReadOnlyMode() || !currentHost.isConnected())
							remMI.setEnabled(false);

						if(listGroup.getSelectedRowCount() == 0 && (listGroup.rowAtPoint(selPt)== -1) )
							remMI.setEnabled(false);

						// Remove: confirms with the linked rules of every target group, then
						// deletes each through executeRequest with tokToDel set, shows the names
						// of the tokens removed along with them and refreshes.
						remMI.addActionListener(new AbstractAction() {
							public void actionPerformed(ActionEvent e) {
								String title = new String("<html>").concat("<center><b>"); 
								title = title.concat(AdminMain.getString("Authorize.GroupDef.ConfirmRem.Text"));

								String msgTitle = new String(AdminMain.getString("Authorize.GroupDef.ConfirmRem.Title"));
								String listTitle = title.concat("</b></center><p>").concat("<ol>");

								int[] rows = null;
								if(listGroup.getSelectedRowCount() > 0){
									rows= listGroup.getSelectedRows();
								}
								else
								{
									rows = new int[1];
									rows[0] = listGroup.rowAtPoint(selPt);
									// A click on empty space with nothing selected removes
									// nothing.
									if(rows[0] == -1)
										return;
								}

								listTokDel = new ArrayList<TokenAdminView>();

								if(rows.length>0 )
								{
									for(int i=0; i<rows.length; i++)
									{
										int row = grpSorter.viewToModel(rows[i]);
										TokenAdminView fname = groupModel.getValueAt(row);

										listTitle = listTitle.concat("<li>").concat(fname.getName()).concat(" : ");
										List<TokenAdminView> linkList = info.getListOfLinkToken(fname.getId());
										if(linkList!=null)
										{
											listTitle = listTitle.concat("<ul>");
											for(int j=0; j<linkList.size(); j++)
											{
												TokenAdminView view = linkList.get(j);
												if(view instanceof FeatureAuthorizationListAdminView)
												{
													FeatureAuthorizationListAdminView allow_deny = (FeatureAuthorizationListAdminView) view;
													if(allow_deny.getRuleType() == RuleType.ALLOW)
														listTitle = listTitle.concat("<li><b style='color:rgb(119,233,85);'> ");
													else if(allow_deny.getRuleType() == RuleType.DENY)
														listTitle = listTitle.concat("<li><b style='color:rgb(255,180,167);'> ");
													else if(allow_deny.getRuleType() == RuleType.LIMIT)
														listTitle = listTitle.concat("<li><b style='color:rgb(237,204,3);'> ");
													else if(allow_deny.getRuleType() == RuleType.RESERVE)
														listTitle = listTitle.concat("<li><b style='color:rgb(134,210,248);'> ");
												}
												listTitle = listTitle.concat(view.getName()).concat(" </b></li>");
											}
											listTitle = listTitle.concat("</ul>");
										}
										else
										{
											listTitle = listTitle.concat("<b>none</b>");
										}
									}
									listTitle = listTitle.concat("</li>");
								}
								listTitle = listTitle.concat(" </ol>").concat("</html>");
								JLabel myLabel = new JLabel(listTitle);

								int returnVal = JOptionPane.showConfirmDialog (adminMain.getFrame(),
										myLabel,
										msgTitle,
										JOptionPane.OK_CANCEL_OPTION);

								if(returnVal == JOptionPane.YES_OPTION)
								{
									List<String> remFeat= new ArrayList<String>();
									if(rows.length>0 )
									{
										int cptRow=0;
										for(int i=0; i<rows.length; i++)
										{
											// Same index shift as for identities: the count of
											// groups already removed is subtracted from the next
											// selected view row before conversion.
											int row = grpSorter.viewToModel(rows[i]-cptRow);
											TokenAdminView ruleToDel = groupModel.getValueAt(row);

											tokToDel = ruleToDel;
											executeRequest();
											groupModel.removeRow(row);
											cptRow++;
											if(!listTokDel.isEmpty())
											{
												for(int z=0; z<listTokDel.size(); z++)
												{
													String name = listTokDel.get(z).getName();
													if(!remFeat.contains(name))
													{
														remFeat.add(name);
													}
												}
											}
											listTokDel=null;
											tokToDel = null;
										}

										if(remFeat.size()>0)
										{
											String feattitle = new String("<html>");

											feattitle = feattitle.concat(AdminMain.getString("Authorize.GroupDef.InfoObjDel.Text"));

											String infoTitle= new String(AdminMain.getString("Authorize.GroupDef.InfoObjDel.Title"));

											feattitle = feattitle.concat("<br><center>");
											for(int f=0; f<remFeat.size();f++)
												feattitle =feattitle.concat("<br><b>"+remFeat.get(f)+"</b>");
											feattitle = feattitle.concat("</center></html>");
											JOptionPane.showMessageDialog(adminMain.getFrame(),
													feattitle,
													infoTitle,
													JOptionPane.INFORMATION_MESSAGE);
										}
										refreshUI();
									}
								}
							}
						});
						cxtMenu.add(remMI);

						//menu copy group to other server(s)
						ServerConnection[] servList = getServerCollection().getConnections();

						JMenuItem copyMI = new JMenu(AdminMain.getString("Authorize.Menu.Copy"));
						copyMI.setName("Copy");
						final Hashtable<String, Object> hashServer= new Hashtable<String, Object>();

						for(int i=0; i<servList.length; i++) 
						{
							if(!servList[i].getConnectionName().equals(currentHost.getComputerName())) 
							{
								JMenuItem host = new JMenuItem(servList[i].getConnectionName());
								host.setName(servList[i].getConnectionName());
								hashServer.put(servList[i].getConnectionName(),servList[i]);

								if((!servList[i].isConnected()) || servList[i].isReadOnlyMode()) 
								{
									host.setEnabled(false);
								}

								host.addActionListener(new AbstractAction() {
									public void actionPerformed(ActionEvent e) {

										String serverHost=e.getActionCommand();
										ServerConnection myHost = (ServerConnection) hashServer.get(serverHost);

										// copyGroupToServer works on the rows selected at that
										// moment, not on the row under the click.
										copyGroupToServer(myHost);
									}
								});
								copyMI.add(host);
							}
						}

						cxtMenu.add(copyMI);
						cxtMenu.setEnabled(true);

						cxtMenu.show(listGroup,e.getX(), e.getY());
					}
				}
			}
		});

		//set up col header
		JTableHeader tableHeader1 = listGroup.getTableHeader();
		tableHeader1.setName("GroupDefHeader");

		TableColumnModel tableColModel1 = tableHeader1.getColumnModel();
		for (int i = 0; i < tableColModel1.getColumnCount(); i++) {
			TableColumn tableColumn = tableColModel1.getColumn(i);
			// Group columns get the same Name and Type identifiers as the identity table.
			tableColumn.setIdentifier(identColNameList[i]);
		}

		tableHeader1.setReorderingAllowed(false);
		grpSorter.setTableHeader(tableHeader1);

		//ajout de la table des groupes
		JScrollPane gPane = new JScrollPane(listGroup);

		gPane.setColumnHeader(null);
		JViewport viewport1 = gPane.getViewport();
		viewport1.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
		rPane.add(gPane);

		//*******************
		//ajustement de la taille de la fenetre et des  split panes
		int imax = (int) (this.getSize().getWidth() );
		// Size at the time of the refresh; on the first build the tab may not be laid out yet,
		// which gives 0 and a zero minimum below.
		int jmax = (int) (this.getSize().getHeight());

		//ajustement de la dimension du panel
		Dimension maxLeftPane = new Dimension(imax/4, jmax/2);

		// Saved divider positions are stored as text and parsed back as integers; without one the
		// divider goes to a third of the tab width and the identity panel gets a minimum of a
		// quarter width by half height.
		String pref = adminMain.getPreference("AuthorizeTab_LeftSplitPane");

		leftPane = new JAuthorizeSplitPane(lPane, rPane);

		if (pref != null) {
			leftPane.setDividerLocation(Integer.parseInt(pref));
		} else {
			leftPane.setDividerLocation(getSize().width/3);
			lPane.setMinimumSize(maxLeftPane);
		}

		// Each divider move stores the new position, so the next refresh restores it.
		leftPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY,
				new PropertyChangeListener() {
			public void propertyChange(
					PropertyChangeEvent pce) {

				adminMain.setPreference("AuthorizeTab_LeftSplitPane",
						pce.getNewValue().toString());
			}
		});

		//create Right Panel
		rightPane = new JPanel();
		rightPane.setBackground(Color.white);
		BorderLayout rLayout = new BorderLayout();
		rightPane.setLayout(rLayout);

		//main split vertical
		JSplitPane mainPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPane, rightPane);

		// Main horizontal split: identity and group tables on the left, license tree and ghost
		// panels on the right; without a saved position the divider starts at half the width.
		mainPane.setOneTouchExpandable(false);

		String mainPref = adminMain.getPreference("AuthorizeTab_MainSplitPane");

		if (mainPref != null) {
			mainPane.setDividerLocation(Integer.parseInt(mainPref));
		} else {
			mainPane.setDividerLocation(getSize().width/2);
		}

		mainPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY,
				new PropertyChangeListener() {
			public void propertyChange(
					PropertyChangeEvent pce) {

				adminMain.setPreference("AuthorizeTab_MainSplitPane",
						pce.getNewValue().toString());
			}
		});

		add(mainPane, BorderLayout.CENTER);

		// ajout des rules data
		try {
			// ajout des identificateurs et groupes dans les tab
			setIPUserHostNameGroup();   //set User/Host/IP and Group in JTable
		} catch (IOException e1) {
			// An IOException while loading the tables means the server was lost: it is reported,
			// currentHost is cleared and the combo shows no selection, so no tree is built below.
			adminMain.lostConnection(currentHost);
			currentHost = null;
			rightPane.removeAll();
			this.serverCombo.setSelectedItem(null);
		}

		// Only a connected server gets a tree; the right pane is emptied in both branches before
		// anything is added.
		if(currentHost == null || (!currentHost.isConnected()))
			rightPane.removeAll();
		else
		{
			rightPane.removeAll();

			// Active features are fetched first; if that request fails nothing else is loaded and
			// the right pane stays empty.
			IGetActiveConcurrentFeatures getLicendMsg = this.getMessageFactory().createGetActiveConcurrentFeaturesMessage();
			// Ghosts are rules and offline restrictions whose feature or license is not among the
			// active licenses. Offline entries all start in ghostOfflineHash and are taken out as
			// licenses match them; rules are added later when their feature is not active.
			Hashtable<String,FeatureAuthorizationListAdminView> ghostRuleHash = new Hashtable<String,FeatureAuthorizationListAdminView>();		//liste des regles fantomes
			Hashtable<String,OfflineRestrictionsAdminView> ghostOfflineHash = new Hashtable<String,OfflineRestrictionsAdminView>();	//liste des offline fantomes

			//tableaux editeurs et licences
			Vector<TreeNode> editor= new Vector <TreeNode>();
			// License nodes collected while building, so each can be made visible once the tree
			// exists.
			Vector<TreeNode> features= new Vector <TreeNode>();

			//création de l'arbre
			DefaultMutableTreeNode root = new DefaultMutableTreeNode("All licenses : ");
			
			// Stays null when the request fails, which skips the whole tree below.
			IGetActiveConcurrentFeatures myActFeat=null;

			try
			{
				myActFeat = (IGetActiveConcurrentFeatures) currentHost.executeMessage(getLicendMsg);
			} catch (OperationNotPermitted e) {
				adminMain.operationNotPermitted(currentHost.getHostConnection());
			} catch (IOException e) {
				adminMain.lostConnection(currentHost);
			}
			
			//requete pour recuperer la liste des auth du serveur
			if(myActFeat != null) {
				IGetAuthorizations getAuth = this.getMessageFactory().createGetAuthorizationsMessage();
				IGetAuthorizations auth = null;
				try
				{
					auth = (IGetAuthorizations) currentHost.executeMessage(getAuth);
				} catch (OperationNotPermitted e) {
					adminMain.operationNotPermitted(currentHost.getHostConnection());
				} catch (IOException e) {
					adminMain.lostConnection(currentHost);
				}


				// With no authorizations there is nothing to export or clear.
				if ((auth == null) || (auth.getTokenAdminViews().isEmpty())) {
					exportBtn.setEnabled(false);
					clearBtn.setEnabled(false);
				}
				// Without an authorizations reply the method stops here, leaving the right pane
				// empty.
				if (auth == null) {
					revalidate();
					repaint();
					return;
				}

				//add offline restriction
				info.clear_hashOffline();
				// Offline data was cleared just before, so it is rebuilt from this reply on each
				// refresh.
				OfflineRestrictionsAdminView [] offlineList = auth.getOfflineRestrictions();

				for(int o=0; offlineList != null && o<offlineList.length; o++)
				{
					String feat = new String (offlineList[o].getFeature());

					UID editID = offlineList[o].getEditorId();
					UID licId = offlineList[o].getLicenseId();
					UID offId = offlineList[o].getId();
					String offName = offlineList[o].getName();
					ModelType modType = offlineList[o].getModelType();

					// Each filter item of the restriction is linked to the restriction id, at most
					// once per item, and the restriction is registered by id.
					AuthorizationListItem[] it = offlineList[o].getItems();
					if(it != null){
						for(int i=0; i<it.length; i++){
							FilterItemAdminView offIt = (FilterItemAdminView) it[i].getToken();
							UID launchID = offIt.getId();

							if(info.containsKey_link(launchID))
							{
								List<UID> idList = info.get_link(launchID);
								if (!idList.contains(offId))
								{
									idList.add(offId);
								}
								info.put_link(launchID,idList);
								info.put_IDToken(offId,offlineList[o]);
							}
							else
							{
								List<UID> idList = new ArrayList<UID>();
								idList.add(offId);
								info.put_link(launchID,idList);
								info.put_IDToken(offId,offlineList[o]);
							}
						}
					}

					// Offline keys join the word offline, the feature, the license product id or,
					// without a license, the editor product id, and the model's string form:
					// feature F, license L, model M give offline,F,L,M. The same format is rebuilt
					// when licenses are matched below.
					if(licId != null)
					{	
						String unikOffId = new String("offline,").concat(feat).concat(",");
						unikOffId = unikOffId.concat(licId.toProductId()).concat(",").concat(modType.toString());

						if(!info.containsKey_offline(offName))
						{
							UID idLic = offlineList[o].getId();
							info.put_offline(unikOffId,idLic, offlineList[o]); 
							ghostOfflineHash.put(unikOffId, offlineList[o]);		//ajout dans la liste des fantomes
						}
					}
					else
					{
						String unikOffId = new String("offline,").concat(feat).concat(",");
						unikOffId = unikOffId.concat(editID.toProductId()).concat(",").concat(modType.toString());

						if(!info.containsKey_offline(offName))
						{
							UID idLic = offlineList[o].getId();
							info.put_offline(unikOffId,idLic, offlineList[o]); 
							ghostOfflineHash.put(unikOffId, offlineList[o]);		//ajout dans la liste des fantomes
						}	
					}

				}

				// Every item of every active feature becomes one AuthorizeLicense carrying the
				// feature, the editor and the per-license-model flag.
				ConcurrentFeatureAdminView[] cfv  = myActFeat.getFeatures();
				List<AuthorizeLicense> aList = new ArrayList<AuthorizeLicense>();

				boolean perLicestat = currentHost.hasAbility(IAdminTransport.Abilities.Authorization_perLicenseModel);
				if(cfv != null)
				{
					for(int c=0; c<cfv.length; c++)
					{
						ConcurrentFeatureItemAdminView [] itemv = cfv[c].getItems();

						for(int i=0; i<itemv.length; i++){
							aList.add(new AuthorizeLicense(perLicestat,itemv [i],cfv[c].getFeature(),cfv[c].getEditorId(),cfv[c].getEditorName()));
						}
					}
				}

				Iterator<AuthorizeLicense> it = aList.iterator();

				List<String> activeFeat = new ArrayList<String>();		//array des featurenames

				//variables d'environnement de capture/replay pour les comparaisons de rules
				String cdl = System.getenv("CATRECORDCAPTURE");
				// Capture and replay support: when ADL_ODT_TMP is set, capture mode
				// (CATRECORDCAPTURE set, CATRECORDREPLAY unset) writes rule_rec_data.txt under the
				// capture directory, and replay mode (only CATRECORDREPLAY set) writes
				// rule_out_data.txt under the ADL_ODT_TMP directory; both paths use the separator
				// from ADL_ODT_SLASH. Every rule matched below is then written with
				// write_rule_data.
				String sortie = System.getenv("CATRECORDREPLAY");
				String platf =System.getenv("ADL_ODT_SLASH");
				String cdl_sortie = System.getenv("ADL_ODT_TMP");

				String fic = new String("rule_rec_data.txt");
				String fic_treated = new String("rule_out_data.txt");
				String path = new String("");

				if(cdl_sortie != null)
				{
					if(cdl != null && sortie == null)
						path = new String(cdl).concat(platf).concat(fic);
					else if((sortie != null && cdl == null))
						path = new String(cdl_sortie).concat(platf).concat(fic_treated);
				}

				//Creation du fichier de sortie pour comparaisons entre rules
				BufferedWriter out = null;
				// The output file is opened only when the temporary directory variable is set;
				// when opening fails out stays null, which write_rule_data ignores.
				if(cdl_sortie != null)
				{
					File file = new File(path);
					try{
						file.createNewFile();
						out=new BufferedWriter(new FileWriter(file));
					}catch (IOException e){
						e.printStackTrace();
					}					
				}			
				
				// For each active license: remember the editor name, look up its rule, find or
				// create the editor, model and feature nodes, check both offline keys, and hang a
				// license node under the feature.
				while (it.hasNext()) {	//liste des licences actives
					AuthorizeLicense ac = it.next();
					String licId=null;
					String feat = ac.getFeature();

					UID editID = ac.getEditorId();	

					// The first name seen for an editor id is kept.
					if(editID != null) {
						if(!hashEditor.containsKey(ac.getEditorId()))
							hashEditor.put(ac.getEditorId(), ac.getEditorName());
					}			

					// When the item has no model type, the rule key leaves the model field empty
					// while the offline keys use this fixed fallback text.
					String modelType = new String("ConccurentUser");
					if(ac.getItem().getModelType()!= null)
						modelType = ac.getItem().getModelType().name();

					// Rule keys: feature F, model M, editor E give F,M,E; licAsso appends the
					// license product id, F,M,E,L. A null editor uses the null UID's product id.
					licId = new String (feat).concat(",");
					if(ac.getItem().getModelType() != null)
						licId = licId.concat(modelType);
					licId = licId.concat(",");
					licId=(editID==null)?licId.concat(UID.nullUID.toProductId() ):licId.concat(editID.toProductId());

					String licAsso = new String(licId).concat(",").concat(ac.getItem().getLicenseId().toProductId());
					
					activeFeat.add(feat);			

					RuleType rulT = null;
					RuleType ruleGp=null;
					UID rulId = UID.nullUID;

					//on verifie si la feature appartient à une règle associée à un editeur uniquement => rulT
					if(info.containsKey_rule(licId)){
						// A feature-level rule wins: the license-level key is looked up only when
						// no rule exists for the feature as a whole. The feature rule's type and
						// id go on the feature node, the license rule's type on the license node.
						UID id = info.get_rule(licId);
						TokenAdminView token =info.get_tokenFromID(id);

						if(token instanceof FeatureAuthorizationListAdminView)
						{
							FeatureAuthorizationListAdminView ruleadd = (FeatureAuthorizationListAdminView) token;
							rulT = ruleadd.getRuleType();
							rulId = ruleadd.getId();		    				
							// updateHashRel registers the rule's relations in info, as is done for
							// each rule created in this class.
							info.updateHashRel(ruleadd);    					
							
							if(cdl_sortie != null)
							{
									write_rule_data(out,ruleadd);
							}
						}
					} 
					else
					{
						//recherche si la feature appartient a une regle de type licId_asso
						if(info.containsKey_rule(licAsso)){
	
							UID id = info.get_rule(licAsso);
							TokenAdminView token =info.get_tokenFromID(id);
	
							if(token instanceof FeatureAuthorizationListAdminView)
							{				
								FeatureAuthorizationListAdminView ruleadd = (FeatureAuthorizationListAdminView) token;
								ruleGp = ruleadd.getRuleType();
								info.updateHashRel(ruleadd);  
								
								if(cdl_sortie != null)
								{
									write_rule_data(out,ruleadd);
								}
							}
						}
					}
					
					// Finds the editor node under the root or creates it, so each editor appears
					// once however many licenses it has.
					DefaultMutableTreeNode root4Feat = getEditor(ac.getEditorId(),ac.getEditorName(),root);
					
					// Editor-scope offline key for this feature; a match marks the feature node
					// and removes the entry from the ghosts. editID must be non-null here.
					String unikLOffId = new String("offline,").concat(feat).concat(",");
					unikLOffId = unikLOffId.concat(editID.toProductId()).concat(",").concat(modelType);			
					
					boolean offlineEd = false;
					if(info.containsKey_offline(unikLOffId))
					{
						offlineEd = true;
						ghostOfflineHash.remove(unikLOffId);
					}
					DefaultMutableTreeNode featNode = sortFeatureByModelType(feat,ac.getItem().getModelType(),rulT,rulId,root4Feat,offlineEd);

					// License-scope offline key; a match marks the license node and likewise
					// removes it from the ghosts.
					String unikOffId = new String("offline,").concat(feat).concat(",");
					unikOffId = unikOffId.concat(ac.getItem().getLicenseId().toProductId()).concat(",").concat(modelType);
					
					boolean offlineLic = false;
					if(info.containsKey_offline(unikOffId))
					{
						offlineLic = true;
						ghostOfflineHash.remove(unikOffId);
					}

					DefaultMutableTreeNode licenceNode;
					// Without a license-level rule the node carries no rule type; otherwise it
					// carries the type and the rule id.
					if(ruleGp == null)
					{
						AllowDenyNodeValue allDeLocal = new AllowDenyNodeValue(ac.getItem(), feat,offlineLic);
						licenceNode = new DefaultMutableTreeNode(allDeLocal,true);
					}
					else
					{
						AllowDenyNodeValue allDeLocal = new AllowDenyNodeValue(ac.getItem(), ruleGp, feat, offlineLic);
						allDeLocal.setRuleId(info.get_rule(licAsso));
						licenceNode = new DefaultMutableTreeNode(allDeLocal,true);
					}
					//et ajout des licences au feature node
					features.addElement(licenceNode);
					featNode.add(licenceNode);
				}
					
				// The capture file is closed once all licenses have been written.
				if(out != null)
				{
					try {
						out.close();
					} catch (IOException e) {
					}
				}

				// Second pass over all rules: an empty feature marks an editor rule, applied to
				// the matching editor node and registered under the editor product id; a feature
				// not among the active licenses makes the rule a ghost whose host, user, host
				// group and user group ids are linked to it.
				FeatureAuthorizationListAdminView [] listAli = auth.getAllowDenyLists();
				
				for(int l=0; l<listAli.length; l++)	{
					
						//si la regle ne contient pas de nom de feature, on est sur que c'est un editeur
						if(listAli[l].getFeature().compareTo("") == 0)	{
								FeatureAuthorizationListAdminView edRule = listAli[l];
								UID ided = edRule.getEditorId();
			
								// Only editor nodes created from active licenses are marked; an
								// editor with no active license has no node.
								setEditorRule(root,ided,edRule.getRuleType());
								
								//ajout info Editor
								info.put_rule(ided.toProductId(),edRule.getId());
								info.put_IDToken(edRule.getId(), edRule);


								// et ajout des relations qui existent pour cet editeur
								AuthorizationListItem[] relist = listAli[l].getItems();
								// Each filter item is linked to the editor rule id once.
								for(int y=0; y<relist.length; y++){
									FilterItemAdminView var = (FilterItemAdminView) relist[y].getToken();
									UID varName = var.getId();

									if(info.containsKey_link(varName))
									{
										List<UID> tabID = info.get_link(varName);
										if(tabID!= null)
										{
											if (!tabID.contains(listAli[l].getId()))
												tabID.add(listAli[l].getId());
										}
									}
									else
									{
										List<UID> tabID = new ArrayList<UID>();
										tabID.add(listAli[l].getId());
										info.put_link(varName,tabID);									
									}
								}
							}

							else	//deuxieme cas, rule associe a une feature
							{
								// Rules on active features are not linked here; their relations
								// were registered through updateHashRel while licenses were
								// processed.
								if(!activeFeat.contains(listAli[l].getFeature()))
								{
									// Ghost rules are keyed by rule name, so two ghost rules with
									// one name keep only the last.
									ghostRuleHash.put(listAli[l].getName(),listAli[l]);

									FeatureAuthorizationListAdminView allDe = listAli[l];
									HostNameAdminView[] hostFComp= allDe.getHostNames();
									UID FeatId = allDe.getId();

									for(int i=0; i<hostFComp.length; i++)
									{
										UID var = hostFComp[i].getId();
										if(!info.containsKey_link(var))
										{
											List<UID> tabName = new ArrayList<UID>();
											tabName.add(allDe.getId());
											info.put_link(var,tabName);
										}
										else
										{
											List<UID> tabName = info.get_link(var);
											if (!tabName.contains(FeatId))
												tabName.add(FeatId);
										}
									}
									UserNameAdminView[] userFComp= allDe.getUserNames();
									for(int i=0; i<userFComp.length; i++)
									{
										UID var = userFComp[i].getId();
										if(!info.containsKey_link(var))
										{
											List<UID> tabName = new ArrayList<UID>();
											tabName.add(allDe.getId());
											info.put_link(var,tabName);
										}
										else
										{
											List<UID> tabName = info.get_link(var);
											if (!tabName.contains(FeatId))
												tabName.add(FeatId);
										}
									}
									HostNameGroupAdminView[] hostGFComp= allDe.getHostNameGroups();
									for(int i=0; i<hostGFComp.length; i++)
									{
										UID var = hostGFComp[i].getId();
										if(!info.containsKey_link(var))
										{
											List<UID> tabName = new ArrayList<UID>();
											tabName.add(allDe.getId());
											info.put_link(var,tabName);
										}
										else
										{
											List<UID> tabName = info.get_link(var);
											if (!tabName.contains(FeatId))
												tabName.add(FeatId);
										}
									}
									UserNameGroupAdminView[] groupFComp= allDe.getUserNameGroups();
									for(int i=0; i<groupFComp.length; i++)
									{
										UID var = groupFComp[i].getId();
										if(!info.containsKey_link(var))
										{
											List<UID> tabName = new ArrayList<UID>();
											tabName.add(allDe.getId());
											info.put_link(var,tabName);
										}
										else
										{
											List<UID> tabName = info.get_link(var);
											if (!tabName.contains(FeatId))
												tabName.add(FeatId);
										}
									}
						}
					}
				}

				// Tree with a fixed 5-pixel margin on every side.
				tree = new JTree(root) {
					@Override
					public Insets getInsets() {
						return new Insets(5, 5, 5, 5);
					}
				};
				tree.setName("Licenses");
				// treeModel is kept so later methods can read paths and children of this tree.
				treeModel = new DefaultTreeModel(root);
				tree.setModel(treeModel);
				Enumeration feats = features.elements();
				// Making each license path visible expands its editor, model type and feature
				// ancestors, so the tree opens fully down to the licenses.
				while (feats.hasMoreElements()) {
					//on reconstruit le chemin de feature licence (proprieteaire)
					TreeNode[] nodePath = treeModel.getPathToRoot((TreeNode) feats.nextElement());
					tree.scrollPathToVisible(new TreePath(nodePath));
				}

				Enumeration edit = editor.elements();
				while (edit.hasMoreElements()) {
					//on reconstruit le chemin des éditeurs (proprieteaire)
					TreeNode edi = (TreeNode) edit.nextElement();
					TreeNode[] nodePath = treeModel.getPathToRoot(edi);
					tree.collapsePath(new TreePath(nodePath));
				}
				// add some more listeners and stuff to the tree.
				tree.setScrollsOnExpand(true);
				// A toggle click count of 0 stops clicks from expanding or collapsing nodes,
				// leaving double click to the rule editor below.
				tree.setToggleClickCount(0);

				//listener mouse pour lancer dialog ou menu
				tree.addMouseListener(new MouseAdapter() {
					// Left button: a click on empty space clears the selection, and a double click
					// on a node that has a rule opens it for editing. Right button: builds the
					// rule context menu and enables its entries from the node level, the rule
					// state of the selection and the server abilities.
					public void mouseClicked(MouseEvent e) {
						final Point pt = e.getPoint();
						if(e.getButton() == MouseEvent.BUTTON1)
						{
							TreePath path = tree.getPathForLocation(e.getX(), e.getY());

							if (path == null)
							{
								tree.setSelectionPaths(null);
								tree.repaint();
								return;
							}

							TreePath[] treePath = tree.getSelectionModel().getSelectionPaths();										
							if (treePath != null && treePath.length == 0)
							{
								tree.setSelectionPaths(null);
								tree.repaint();
								return;
							}
							
							if(e.getClickCount() == 2)
							{
								DefaultMutableTreeNode myNode = (DefaultMutableTreeNode) path.getPathComponent(path.getPathCount()-1);								
								Object leaf = myNode.getUserObject();
								// Double click only edits; nodes without a rule are not opened.
								if(!hasRule(leaf))
									return;
								createRule(pt,null,true);								
							}
						}

						if(e.getButton() == MouseEvent.BUTTON3)
						{
							TreePath path = tree.getPathForLocation(e.getX(), e.getY());

							if (path == null)
							{
								tree.setSelectionPaths(null);
								tree.repaint();
								return;
							}

							JPopupMenu cxtMenu = new JPopupMenu();
							cxtMenu.setName("Context");				    				

							// Reserve and limit rules need the advanced authorization ability;
							// without it their entries stay disabled.
							final boolean hasAdvanced = currentHost.hasAbility(IAdminTransport.Abilities.Authorization_advanced);

							JMenuItem addRuleMI = new JMenu(AdminMain.getString("Authorize.Tree.AddNew"));
							addRuleMI.setName("AddNew");
							if(currentHost.isReadOnlyMode())
								addRuleMI.setEnabled(false);

							//ajout des differentes rules existantes Allow/Deny, Limit, Compo,Resa
							JMenuItem addAllowRule = new JMenuItem(AdminMain.getString("Authorize.Tree.AddAllow"));
							addAllowRule.setName("AddAllow");
							addAllowRule.addActionListener(new AbstractAction() {
								public void actionPerformed(ActionEvent e) {
									createRule(pt,RuleType.ALLOW,false);
								}
							});
							addRuleMI.add(addAllowRule);

							JMenuItem addDenyRule = new JMenuItem(AdminMain.getString("Authorize.Tree.AddDeny"));
							addDenyRule.setName("AddDeny");
							addDenyRule.addActionListener(new AbstractAction() {
								public void actionPerformed(ActionEvent e) {
									createRule(pt,RuleType.DENY,false);
								}
							});
							addRuleMI.add(addDenyRule);

							JMenuItem addResaMI = new JMenuItem(AdminMain.getString("Authorize.Tree.AddResa"));
							addResaMI.setName("AddResa");
							addResaMI.addActionListener(new AbstractAction() {
								public void actionPerformed(ActionEvent e) {
									createRule(pt,RuleType.RESERVE,false);
								}
							});
							if(!hasAdvanced)
								addResaMI.setEnabled(false);

							addRuleMI.add(addResaMI);

							JMenuItem addLimitMI = new JMenuItem(AdminMain.getString("Authorize.Tree.AddLimit"));
							addLimitMI.setName("AddLimit");
							addLimitMI.addActionListener(new AbstractAction() {
								public void actionPerformed(ActionEvent e) {
									createRule(pt,RuleType.LIMIT,false);
								}
							});
							if(!hasAdvanced)
								addLimitMI.setEnabled(false);
							addRuleMI.add(addLimitMI);

							// The composite entry appears only when this environment variable is
							// set.
							String  addComposite = System.getenv("DSLS_OptionComposite");
							if(addComposite != null)
							{
								JMenuItem addCompositeMI = new JMenuItem(AdminMain.getString("Authorize.Tree.AddCompo"));
								addCompositeMI.setName("AddCompo");
								addCompositeMI.addActionListener(new AbstractAction() {
									public void actionPerformed(ActionEvent e) {
										createRule(pt,RuleType.COMPOSITE,false);
									}
								});
								addRuleMI.add(addCompositeMI);
							}
							cxtMenu.add(addRuleMI);
							
							JMenuItem editRuleMI = new JMenuItem(AdminMain.getString("Authorize.Tree.EditRule"));
							editRuleMI.setName("EditRule");
							editRuleMI.addActionListener (new AbstractAction() {
								public void actionPerformed(ActionEvent e) {
									createRule(pt,null,true);
								}
							});
							
							JMenuItem remRuleMI = new JMenuItem(AdminMain.getString("Authorize.Tree.RemRule"));
							remRuleMI.setName("RemRule");

							// Remove rule: confirms with a coloured list of the selected nodes,
							// then for each builds the rule key matching its node type, clears the
							// node's rule, removes the rule from info and finally sends the state
							// once.
							remRuleMI.addActionListener(new AbstractAction() {
								public void actionPerformed(ActionEvent e) {

									//recuperer la liste des selection (remove multiple regles)
									String title = new String("<html>").concat("<center><b>");
									title = title.concat((AdminMain.getString("Authorize.Tree.Rule.ConfirmRem.Text"))).concat("</b></center><p>");

									String msgTitle = AdminMain.getString("Authorize.Tree.Rule.ConfirmRem.Title");
									
									List<DefaultMutableTreeNode> rowTab= new ArrayList<DefaultMutableTreeNode>();
									TreePath[] paths = tree.getSelectionModel().getSelectionPaths();
									if (paths == null)
										return;
									
									for (int i = 0; i < paths.length; i++) {
										int cc = paths[i].getPathCount();
										DefaultMutableTreeNode leafSel = (DefaultMutableTreeNode) paths[i].getPathComponent(cc-1);
										Object leaf = leafSel.getUserObject();
										// addColorOfRule appends the node's label in its rule
										// colour to the confirmation HTML.
										title = addColorOfRule(title,leaf);						
										rowTab.add(leafSel);								
									}

									//dans le cas ou il n'y a rien de selectionne, on prend le noeud sous le curseur
									if(paths.length == 0) {
										TreePath otherPath = tree.getPathForLocation(pt.x,pt.y);

										if(otherPath != null) {
											DefaultMutableTreeNode leafSel = (DefaultMutableTreeNode) otherPath.getPathComponent(otherPath.getPathCount()-1);
											Object leaf = leafSel.getUserObject();
											title = addColorOfRule(title,leaf);							
											rowTab.add(leafSel);
										}
									}

									JLabel myLabel = new JLabel(title);
									int returnVal = JOptionPane.showConfirmDialog (adminMain.getFrame(),
											myLabel,
											msgTitle,
											JOptionPane.OK_CANCEL_OPTION);

									if(returnVal == JOptionPane.YES_OPTION) {
										//construction de la cle de la regle selon le type de noeud
										ListIterator<DefaultMutableTreeNode> it= rowTab.listIterator();
										while(it.hasNext()){
											DefaultMutableTreeNode leafSel = it.next();

											String ruleToRem= new String();
											Object leaf = leafSel.getUserObject();

											// dans le cas d'une regle sur une licence
											if(leaf instanceof AllowDenyNodeValue) {									

												// License node: key F,M,E,L, with the editor id read
												// from the parent feature node; the node's rule type
												// and rule id are reset first.
												AllowDenyNodeValue ad = (AllowDenyNodeValue) leaf;
												ad.setRuleType(null);
												ad.setRuleId(UID.nullUID);
												String featN =ad.getFeature() ;
												String modelT =ad.getModelType().name();

												ruleToRem = ruleToRem.concat(featN).concat(",").concat(modelT).concat(",");

												TreeNode parentNode = leafSel.getParent();
												if (parentNode instanceof DefaultMutableTreeNode) {
													Object parentValue = ((DefaultMutableTreeNode) parentNode).getUserObject();
													if (parentValue instanceof FeatureNodeValue) {
														FeatureNodeValue fNode = (FeatureNodeValue) parentValue;
														UID editorIDs= fNode.getEditorID();
														ruleToRem = ruleToRem.concat(editorIDs.toProductId()).concat(",").concat(ad.getLicenseID().toProductId());
													}
												}	
											} else 
												//dans le cas d'une feature => Allow/Deny
												if(leaf instanceof FeatureNodeValue) {    								
													// Feature node: key F,M,E, and the node's rule type
													// and id are reset.
													FeatureNodeValue feat = (FeatureNodeValue) leaf;
													String featName = feat.getFeatureName();
													ruleToRem = ruleToRem.concat(featName);
													UID editor = feat.getEditorID();
													String modelType = feat.getModelType().name();
													ruleToRem = ruleToRem.concat(",").concat(modelType).concat(",").concat(editor.toProductId());
													feat.setRuleType(null);
													feat.setRuleId(UID.nullUID);
												} else //pour le CAS d'une editeur
													if(leaf instanceof EditorNodeValue)  {							
														// Editor node: the key is the editor product id
														// alone.
														EditorNodeValue ed = (EditorNodeValue) leaf;
														UID editor=  ed.getEditorID();
														ruleToRem = ruleToRem.concat(editor.toProductId());
														//reset du rule type
														ed.setRuleType(null);
													}									
											
											//recherche dans la hash
											//suppression de linformation
											if(info.containsKey_rule(ruleToRem))
											{
												// Only keys known to info are removed, taking out
												// the rule's links, its token and the key itself.
												UID ruleId = info.get_rule(ruleToRem);
												info.removeLicID_fromLink(ruleId);
												info.removeID(ruleId);
												info.removeRule(ruleToRem);
											}
										}
										// One request carries all removals, and the tree is
										// repainted to show the cleared rule types.
										executeRequest();

										tree.repaint();
									}
								}
							});

							cxtMenu.add(editRuleMI);
							cxtMenu.add(remRuleMI);
														
							//menu copy rule to other server(s)
							ServerConnection[] servList = getServerCollection().getConnections();
							JMenuItem copyRuleMI = new JMenu(AdminMain.getString("Authorize.Tree.CopyRule"));														
							// Copy rule: for each selected feature node with a rule, copies that
							// rule to the chosen server; with nothing selected it uses the node
							// under the click, which may also be a license node.
							if(servList != null)
							{
								copyRuleMI.setName("CopyRule");

								Hashtable<String,Object> hashServer = new Hashtable<String,Object>();
								for(int i=0; i<servList.length; i++)
								{
									if(!servList[i].getConnectionName().equals(currentHost.getComputerName())) 
									{
										hashServer.put(servList[i].getConnectionName(),servList[i]);

										JMenuItem host = new JMenuItem(servList[i].getConnectionName());
										host.setName(servList[i].getConnectionName());

										if((!servList[i].isConnected()) || servList[i].isReadOnlyMode()) 
										{
											host.setEnabled(false);
										}

										host.addActionListener(new AbstractAction() {
											public void actionPerformed(ActionEvent e) {
												// Only feature nodes pass the type test in this
												// loop; selected license nodes are not copied.
												final TreePath[] treePath = tree.getSelectionModel().getSelectionPaths();
												if (treePath == null)
													return;
												
												final TreePath path = tree.getPathForLocation(pt.x,pt.y);
												
												for(int p=0; p< treePath.length; p++)
												{
													int cc = treePath[p].getPathCount();
													String serverHost=e.getActionCommand();
													ServerConnection myHost = (ServerConnection) hashServer.get(serverHost);													
													DefaultMutableTreeNode leaf = (DefaultMutableTreeNode) treePath[p].getPathComponent(cc-1);

													if(leaf == null)
														continue;
													
													Object iter = leaf.getUserObject();
													if(iter instanceof FeatureNodeValue)
													{
														FeatureNodeValue featVal = (FeatureNodeValue) iter;		        				
														UID ruleID = featVal.getRuleId();
													
														if(ruleID != null && ruleID != UID.nullUID ) 
														{
															if(info.containsKey_id(ruleID))
															{
																FeatureAuthorizationListAdminView rulAdd = (FeatureAuthorizationListAdminView) info.get_tokenFromID(ruleID);
																copyRuleToServer(myHost,rulAdd);
															}
														}
													}
												}
												
												if(treePath.length == 0 && path != null) 
												{
													DefaultMutableTreeNode leaf = (DefaultMutableTreeNode) path.getPathComponent(path.getPathCount()-1);
													String serverHost=e.getActionCommand();
													ServerConnection myHost = (ServerConnection) hashServer.get(serverHost);

													Object iter = leaf.getUserObject();
													UID ruleID = UID.nullUID;
													if(iter instanceof FeatureNodeValue) 
														ruleID = ((FeatureNodeValue)iter).getRuleId();
													else if(iter instanceof AllowDenyNodeValue)
														ruleID = ((AllowDenyNodeValue) iter).getRuleId();
													
													if(ruleID != null && ruleID != UID.nullUID ) 
													{
														if(info.containsKey_id(ruleID))
														{
															FeatureAuthorizationListAdminView rulAdd = (FeatureAuthorizationListAdminView) info.get_tokenFromID(ruleID);
															copyRuleToServer(myHost,rulAdd);
														}
													}
												}
											}
										});
										copyRuleMI.add(host);
									}
								}

								// A read-only current server cannot copy rules out.
								if(currentHost.isReadOnlyMode())
									copyRuleMI.setEnabled(false);

								cxtMenu.add(copyRuleMI);
							}
							else
							{
								copyRuleMI.setEnabled(false);
							}

							// Offline management opens for the node under the click; it is
							// disabled below at editor level.
							JMenuItem offlineManageMI = new JMenuItem(AdminMain.getString("Authorize.Tree.OfflineMgt"));
							offlineManageMI.setName("OfflineMgt");
							offlineManageMI.setEnabled(true);

							offlineManageMI.addActionListener(new AbstractAction() {
								public void actionPerformed(ActionEvent e) {
									manageOfflineLicense(pt,currentHost);
								}
							});

							cxtMenu.add(offlineManageMI);
							
							final TreePath[] treePath = tree.getSelectionModel().getSelectionPaths();
							// With at most one node selected the menu follows the node under the
							// pointer: a three-node path shows no menu, and a two-node path is an
							// editor, where offline, limit and reserve are off.
							if (treePath == null || treePath.length == 0 || treePath.length == 1) 
							{
								TreePath sPath = tree.getPathForLocation(e.getX(), e.getY());
								if (sPath != null)
								{
									int cpt = sPath.getPathCount();
									if(cpt == 3)
										return;
									else if(cpt== 2)    //niveau editeur
									{
										offlineManageMI.setEnabled(false);
										addLimitMI.setEnabled(false);
										addResaMI.setEnabled(false);
									}

									DefaultMutableTreeNode leaf = (DefaultMutableTreeNode) sPath.getPathComponent(cpt-1);
									Object iter = leaf.getUserObject();

									// Editor rules cannot be copied.
									if(iter instanceof EditorNodeValue) {
										copyRuleMI.setEnabled(false);
									}

									// A node with a rule can be edited, removed or copied but not
									// given another; a node without one can only get a new rule.
									boolean lastChild = hasRule(iter);

									if (lastChild) {
										addRuleMI.setEnabled(false);
									} else {
										editRuleMI.setEnabled(false);  //edition disabled
										remRuleMI.setEnabled(false);   //suppression disabled
										copyRuleMI.setEnabled(false);  //remove copy
									}
								}
							} 
							else 
							{
								// With several nodes selected, any node with a rule disables add,
								// any without disables remove, and edit is always off.
								boolean I_Rule_Num = false;
								boolean I_Not_Rule = false;
								//multiselection : on verifie si la selection contient des noeuds avec ou sans regle
								for(int p=0; p<treePath.length; p++)
								{
									treePath[p].getPath();
									int cc = treePath[p].getPathCount();
									DefaultMutableTreeNode leaf = (DefaultMutableTreeNode) treePath[p].getPathComponent(cc-1);
									Object iter = leaf.getUserObject();
									if(hasRule(iter))
									{
										I_Rule_Num = true;
									}
									else
										I_Not_Rule = true;					
								}

								if(I_Rule_Num)
									addRuleMI.setEnabled(false);

								if(I_Not_Rule)
									remRuleMI.setEnabled(false);
								
								editRuleMI.setEnabled(false);	//edit disabled
							}

							if(currentHost.isReadOnlyMode())
								remRuleMI.setEnabled(false);
							
							if(tree.getSelectionCount() >1)
								editRuleMI.setEnabled(false);
							
							cxtMenu.setEnabled(true);
							cxtMenu.show(tree, e.getX(), e.getY());
						}

					}	            	
				});

				// end of create tree and display ***************************************************************************

				//renderer et mode de selection
				AuthorizeTreeRender rd = new AuthorizeTreeRender();
				tree.setCellRenderer(rd);     		
				// The root is hidden, so editors appear as top-level nodes with handles.
				tree.setRootVisible(false);
				tree.setShowsRootHandles(true);

				// Discontiguous selection allows picking several features for one rule or one
				// removal.
				tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
				// Selection changes are routed to valueChanged, and registering with the tooltip
				// manager lets the renderer's tooltips show.
				tree.addTreeSelectionListener(this);

				//definiton du tooltip 
				ToolTipManager.sharedInstance().registerComponent(tree);

				//ajout de l'arbre dans le panel
				JScrollPane bsPane = new JScrollPane(tree);

				rightPane.add(bsPane, BorderLayout.CENTER);
				// Bottom panel listing ghost rules and ghost offline restrictions, each with a
				// clickable label and, on writable servers, a delete icon.
				JPanel panGhost = new JPanel();
				panGhost.setLayout(new BoxLayout(panGhost, BoxLayout.Y_AXIS));

				JScrollPane sPG = new JScrollPane(panGhost);
				sPG.setBackground(Color.white);

				//Ajout des ghosts rules
				if(ghostRuleHash.size() > 0)
				{
					//title et images
					FlowLayout gLayout = new FlowLayout(FlowLayout.LEFT);

					// The title label is added first, at index 0 of jPGhost, which the delete
					// handler relies on when the last ghost is gone.
					String ghRule = new String(AdminMain.getString("Authorize.GhostRule.Title"));

					ImageIcon red = AdminMain.createImageIcon("errorIcon.png");

					final JLabel titleGhostRule= new JLabel(ghRule);

					final JPanel jPGhost = new JPanel();

					jPGhost.setLayout(gLayout);
					titleGhostRule.setToolTipText(AdminMain.getString("Authorize.GhostRule.TooltipText"));
					jPGhost.setBackground(Color.white);		
					jPGhost.add(titleGhostRule);

					// One label per ghost rule, keyed by rule name; clicking it reopens the rule
					// dialog, clicking the icon deletes the rule.
					for (Enumeration<String> e=ghostRuleHash.keys(); e.hasMoreElements(); ) {

						final String varName = e.nextElement();
						FeatureAuthorizationListAdminView grule = ghostRuleHash.get(varName);
						final UID edID = grule.getEditorId();
						final String feature = grule.getFeature();

						final JLabel myLabel = new JLabel(varName);
						jPGhost.add(myLabel);

						myLabel.addMouseListener( new MouseAdapter(){
							public void mouseEntered(MouseEvent e){
								adminMain.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
							}
							public void mouseExited(MouseEvent e){
								adminMain.getFrame().setCursor(Cursor.getDefaultCursor());
							}
							public void mouseClicked(MouseEvent me) {
								String edName=null;
								if(hashEditor.containsKey(edID)) {
									edName=hashEditor.get(edID);
								}

								//lancement d'une nouvelle boite de dialogue pour une nouvelle valeur
								AssignLicDialog licD = new AssignLicDialog(adminMain,edName,feature,info,0,currentHost.getHostConnection(), ghostRuleHash.get(varName),true);

								licD.showDialog();
								// On OK the dialog's token store replaces info, the rule is
								// rebuilt by setAllowDenyMultiList and, when a rule type was
								// chosen, the rebuilt rule replaces the entry in the ghost table.
								if(licD.isOKSelected()) {
									info = licD.getTokenInfo();
									FeatureAuthorizationListAdminView render = setAllowDenyMultiList(licD,ghostRuleHash.get(varName));

									if(licD.getRuleType() != null) 	//on remplace dans la hastable
									{
										ghostRuleHash.remove(varName);
										ghostRuleHash.put(varName, render);
									}
								}
							}
						});

						if(!currentHost.isReadOnlyMode())
						{
							final JLabel remLabel = new JLabel(red, JLabel.RIGHT);
							jPGhost.add(remLabel);
							
							remLabel.addMouseListener( new MouseAdapter(){
								public void mouseEntered(MouseEvent e){
									adminMain.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
									jPGhost.setToolTipText("Delete ghost rule "  + feature);
								}
								public void mouseExited(MouseEvent e){
									adminMain.getFrame().setCursor(Cursor.getDefaultCursor());
								}
	
								public void mouseClicked(MouseEvent me) {
									FeatureAuthorizationListAdminView toRem = ghostRuleHash.get(varName);
									String featL = new String (feature).concat(",").concat(toRem.getEditorId().toProductId());
									UID ruleID=toRem.getId();
									
									// Deletion is sent only for rules still in info, and labels
									// are removed only when the request returns 0. When the last
									// ghost goes, the title label at index 0 and the right pane's
									// second component, the ghost scroll pane, are removed.
									if(info.containsKey_id(ruleID))
									{
										info.removeLicID_fromLink(ruleID);
										info.removeID(ruleID);
										int err = executeRequest();
										if(err == 0)
										{
											jPGhost.remove(myLabel);
											ghostRuleHash.remove(varName);

											jPGhost.remove(remLabel);
											if(ghostRuleHash.size() == 0)
											{
												jPGhost.remove(0);
												jPGhost.repaint();
												rightPane.remove(1);
												rightPane.repaint();
											}
										}
									}
								}
							});
						}
					}
					panGhost.add(jPGhost);
				}

				//Ajout des ghosts Offline
				if(ghostOfflineHash.size() > 0) {
					// Offline ghosts get their own row, labelled with the feature name and keyed
					// by the offline key.
					final JPanel offPane = new JPanel();
					offPane.setBackground(Color.white);
					offPane.setLayout(new FlowLayout(FlowLayout.LEFT));

					String ghOff= new String(AdminMain.getString("Authorize.GhostOffline.Title"));

					//ajout images et title ghostOff
					ImageIcon red = AdminMain.createImageIcon("errorIcon.png");
					JLabel label = new JLabel(ghOff);
					label.setToolTipText(AdminMain.getString("Authorize.GhostOffline.TooltipText"));
					offPane.add(label);

					for (Enumeration<String> e=ghostOfflineHash.keys(); e.hasMoreElements(); ) {
						final String varName = e.nextElement();

						final OfflineRestrictionsAdminView grule = ghostOfflineHash.get(varName);
						final UID edID = grule.getEditorId();

						// Null when the editor had no active license in this refresh.
						final String editName = hashEditor.get(edID);

						final JLabel myLabel = new JLabel(grule.getFeature());  //nom de la feature
						offPane.add(myLabel);

						myLabel.addMouseListener( new MouseAdapter(){
							public void mouseEntered(MouseEvent e){
								adminMain.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
							}
							public void mouseExited(MouseEvent e){
								adminMain.getFrame().setCursor(Cursor.getDefaultCursor());
							}
							public void mouseClicked(MouseEvent me) {

								OfflineManagementDialog offLDialog = new OfflineManagementDialog(adminMain, currentHost.getHostConnection(), info,grule, editName,null);
								offLDialog.showDialog();

								if(offLDialog.isOKSelected()) {
									int maxDur = offLDialog.getMaxDuration();
									String keyw = offLDialog.getKeyword();

									boolean trueRemove=false;
									// A maximum duration of 30 with a blank keyword counts as no
									// restriction: the entry is removed from info and the ghost
									// table instead of being saved, and no request is sent for
									// that case.
									if((maxDur == 30) && ((keyw==null) || ((keyw.trim()).isEmpty())))
										trueRemove=true;

									if(!trueRemove)	{
										setOfflineConfig(offLDialog,null,grule,trueRemove);
										executeRequest();
									} 
									else 
									{
										String offname = grule.getName();
										info.removeOffline(offname);
										
										ghostOfflineHash.remove(offname);
									}
								}
							}
						});
						
						if(!currentHost.isReadOnlyMode())
						{
							final JLabel remLabel = new JLabel(red, JLabel.RIGHT);
							offPane.add(remLabel);
							remLabel.addMouseListener( new MouseAdapter(){
								public void mouseEntered(MouseEvent e){
									adminMain.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
									offPane.setToolTipText("Delete ghost offline "  + grule.getFeature());
								}
								public void mouseExited(MouseEvent e){
									adminMain.getFrame().setCursor(Cursor.getDefaultCursor());
								}
	
								public void mouseClicked(MouseEvent me) {
									OfflineRestrictionsAdminView toRem = ghostOfflineHash.get(varName);
									// Rebuilds the editor-scope key offline,F,E,M and removes it
									// from info when present; as with rules, labels go only after
									// a 0 return code.
									String offName = new String("offline,").concat(toRem.getFeature()).concat(",");
									offName = offName.concat(toRem.getEditorId().toProductId()).concat(",").concat(toRem.getModelType().toString());
									if(info.containsKey_offline(offName))
									{
										info.removeOffline(offName);

										int err = executeRequest();
										if(err == 0)
										{
											offPane.remove(myLabel);   //on nettoie cela aussi
											ghostOfflineHash.remove(varName);

											offPane.remove(remLabel);
											if(ghostOfflineHash.size() == 0)
											{
												offPane.remove(0);
												offPane.repaint();
												rightPane.remove(1);
												rightPane.repaint();
											}
										}
									}
								}
							});
						}
					}
					panGhost.add(offPane);
				}
				// The ghost panel is added even when empty, at the bottom of the right pane.
				rightPane.add(sPG,BorderLayout.PAGE_END);
			}
		}
		// Components were replaced, so layout and painting are redone.
		revalidate();
		repaint();
	}

    /**
     * Selection changes in either table need no handling here.
     */
    @Override
    public void valueChanged(ListSelectionEvent arg0) {
    }

    /**
     * Runs after either sorter has fired. It works on the selection model of the table whose
     * sorter changed, with this tab detached meanwhile, and re-attaches the tab at the end,
     * undoing the removal done in AuthorizeTableSorter for that table.
     */
    @Override
    public void tableChanged(TableModelEvent e) {
        if (e.getSource() == idSorter)
        {
              ListSelectionModel selection = listIdent.getSelectionModel();
              selection.removeListSelectionListener(this);
              selection.clearSelection();
              for (int ii = 0; ii < identModel.getRowCount() - 1; ii++)
              {
                  int vi = idSorter.modelToView(ii);
                  if (selection.isSelectedIndex(vi)) {
                      selection.setSelectionInterval(vi, vi);
                  }
              }
              selection.addListSelectionListener(this);
        }
        if (e.getSource() == grpSorter)
        {
            ListSelectionModel selection = listGroup.getSelectionModel();
            selection.removeListSelectionListener(this);
            selection.clearSelection();
            for (int ii = 0; ii < groupModel.getRowCount() - 1; ii++)
            {
                int vi = grpSorter.modelToView(ii);
                if (selection.isSelectedIndex(vi)) {
                    selection.setSelectionInterval(vi, vi);
                }
            }
            selection.addListSelectionListener(this);
        }
    }
    
    /**
     * Edits the identity under the point. Only IP ranges are changed here: when the range is known
     * in info it is rebuilt with the same id and name and the dialog's addresses, swapped into the
     * model in place of the old row and sent.
     */
    private void editIdentDialog(AuthorizeIdentModel model, JTable table, Point point) {
        JFrame frame = adminMain.getFrame();

        int viewRow = table.rowAtPoint(point);
        if (viewRow == -1) return;

        int modelRow = idSorter.viewToModel(viewRow);
        TokenAdminView identity = model.getValueAt(modelRow);
        if (identity != null) {
            // The dialog receives the rules and groups that reference this identity.
            List<TokenAdminView> list = info.getListOfLinkToken(identity.getId());
            IdentDialog dlg = new IdentDialog(frame, adminMain, currentHost.getHostConnection(), identity, list, hashEditor, info);
            dlg.showDialog();
            if (dlg.isOKSelected()) {
                if (identity instanceof IPRangeAdminView) {
                    IPRangeAdminView local = (IPRangeAdminView)identity;
                    if (info.containsKey_id(local.getId()))
                    {
                        IPRangeAdminView range = new IPRangeAdminView();
                        UID lid = local.getId();
                        range.setId(lid);
                        range.setName(identity.getName());
                        range.setLowAddress(dlg.getLowAddress());
                        range.setHighAddress(dlg.getHighAddress());
    
                        // The old token leaves info; the rebuilt range is reached through the
                        // model, which executeRequest reads.
                        info.removeID(lid);
                        // update table : remove and then addRow
                        model.removeRow(modelRow);
                        model.addRow(range);
                        // issue authorize module to change it
                        executeRequest();
                    }
                }
            }
        }
    }

    
    /**
     * Edits the group under the point: opens the group dialog with the group's linked tokens and,
     * on OK, applies it with setGroup and sends the state.
     */
    private void editGroupDialog(AuthorizeGroupModel model, AuthorizeTableSorter sorter, Point point) {
        JFrame frame = adminMain.getFrame();

        int viewRow = listGroup.rowAtPoint(point);
        if (viewRow == -1) return;
        
        int row = sorter.viewToModel(viewRow);
        // Guards against a view row that the sorter maps outside the model.
        if (row < 0 || row >= model.getRowCount()) return;
        
        TokenAdminView tokenAdmin = model.getValueAt(row);
        if (tokenAdmin != null) {
            List<TokenAdminView> list = info.getListOfLinkToken(tokenAdmin.getId());
            GroupDialog dialog = new GroupDialog(frame, adminMain, currentHost.getHostConnection(), tokenAdmin, list, hashEditor, info);
            dialog.showDialog();
            if (dialog.isOKSelected()) {

                setGroup(dialog, row);
                // setGroup has already sent the state; this sends it once more after the edit.
                executeRequest();
            }
        }
    }


    @Override
    public void actionPerformed(ActionEvent evt) {

        // Handles the server combo and the three toolbar buttons, told apart by event source.
        if (evt.getSource() == serverCombo) {
            ServerConnection newHost = (ServerConnection)serverCombo.getSelectedItem();
            // Switching is ignored while no server is current. A different connection clears the
            // id, relation and rule maps of info before the tab is rebuilt for it.
            if (currentHost == null) return;

            if (newHost != null && newHost != currentHost) {
                info.clear_hashNameID();
                info.clear_hashRel();
                info.clear_hashRule();
                currentHost = newHost;
                refreshUI();
            }

        } else if (evt.getSource() == exportBtn) {
            if (currentHost == null) return;

            JFileChooser fileDlg = new JFileChooser();
            // The last directory and file name are remembered as preferences and preselected when
            // the directory still exists.
            String dir = adminMain.getPreference("XML.Directory", "");
            String file = adminMain.getPreference("XML.FileName", "DSLSAuthorizations.xml");
            if (dir.length() > 0) {
                if (new File(dir).exists()) {
                    fileDlg.setCurrentDirectory(new File(dir));
                    fileDlg.setSelectedFile(new File(dir, file));
                }
            }
            fileDlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fileDlg.setFileFilter(new FileNameExtensionFilter(getString("XMLFilter.Text"),
                                                              "xml"));
            fileDlg.setMultiSelectionEnabled(false);
            fileDlg.setDialogTitle(getString("Export.Title"));

            if (fileDlg.showSaveDialog(adminMain.getFrame()) != JFileChooser.APPROVE_OPTION) return;

            File f = fileDlg.getSelectedFile();
            if (!f.exists()) {
                String fileName = f.getName();
                // A new file without an extension gets .xml: auth becomes auth.xml, while auth.v1
                // or an existing file is kept as chosen.
                if (fileName.lastIndexOf('.') == -1) { // no extension
                    fileName = fileName.concat(".xml");
                    f = new File(f.getParentFile(), fileName);
                }
            }
            if (f.exists()) {
                // Overwriting an existing file needs a YES answer, which is 0.
                if (JOptionPane.showConfirmDialog(adminMain.getFrame(), getNls("Export.Existing.Text", f), getNls("Export.Existing.Title"), JOptionPane.YES_NO_OPTION) != 0)
                {
                    return;
                }
            }
            // store it into the preference
            adminMain.setPreference("XML.Directory", fileDlg.getCurrentDirectory().getAbsolutePath());
            // Preferences are stored before the export runs, so they are kept even if it fails.
            adminMain.setPreference("XML.FileName", f.getName());

            // get the data and store it into xml file
            IGetAuthorizations authMsg = getMessageFactory().createGetAuthorizationsMessage();
            IGetAuthorizations authAns = null;
            try {
                // Fresh authorizations are read from the server rather than from info, so unsent
                // edits are not exported.
                authAns = currentHost.executeMessage(authMsg);
            }
            catch (OperationNotPermitted e) {
                adminMain.operationNotPermitted(currentHost.getHostConnection());
            }
            catch (IOException e) {
                adminMain.lostConnection(currentHost);
            }
            if (authAns != null) {
                try
                {
                    // Any failure while writing is shown with its message.
                    XMLUtil.writeXML(authAns.getTokenAdminViews(), f);
                }
                catch (Exception e)
                {
                    JOptionPane.showMessageDialog(getFrame(), getNls("Export.Error.Text", e.getMessage())
                                                            , getString("Export.Error.Title"), JOptionPane.ERROR_MESSAGE);
                }
            }

        } else if (evt.getSource() == clearBtn) {
            if (currentHost == null) return;

            // confirm dialog before clear all authorizations
            if (JOptionPane.showConfirmDialog(adminMain.getFrame(), getNls("Clear.Text"), getNls("Clear.Title"), JOptionPane.YES_NO_OPTION) == 0) {
                // After confirmation, one message with operation clear is sent and the tab reloads
                // whatever the outcome.
                ISetAuthorizations msg = getMessageFactory().createSetAuthorizationsMessage();
                msg.setOperation("clear");
                try {
                    currentHost.executeMessage(msg);
                }
                catch (OperationNotPermitted e) {
                    adminMain.operationNotPermitted(currentHost.getHostConnection());
                }
                catch (IOException e) {
                    adminMain.lostConnection(currentHost);
                }
                refreshUI();
            }

        } else if (evt.getSource() == importBtn) {

            JFileChooser fileDlg = new JFileChooser();
            String dir = adminMain.getPreference("XML.Directory", "");
            String file = adminMain.getPreference("XML.FileName", "DSLSAuthorizations.xml");
            if (dir.length() > 0) {
                if (new File(dir).exists()) {
                    fileDlg.setCurrentDirectory(new File(dir));
                    fileDlg.setSelectedFile(new File(dir, file));
                }
            }
            fileDlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fileDlg.setFileFilter(new FileNameExtensionFilter(getString("XMLFilter.Text"),
                                                              "xml"));
            fileDlg.setMultiSelectionEnabled(false);
            fileDlg.setDialogTitle(getString("Import.Title"));

            // Import reads the chosen file, shows a readable parse error if that fails, and hands
            // the tokens to the import dialog.
            if (fileDlg.showOpenDialog(adminMain.getFrame()) != JFileChooser.APPROVE_OPTION) return;
            File f = fileDlg.getSelectedFile();
            if (f.exists()) {

                // store it into the preference
                adminMain.setPreference("XML.Directory", fileDlg.getCurrentDirectory().getAbsolutePath());
                adminMain.setPreference("XML.FileName", f.getName());

                List<TokenAdminView> tokenList = null;
                try {
                    tokenList = XMLUtil.readXML(f);
                }
                catch (Exception e) {
                    // get the exception reason
                    String errorString = null;
                    // Error text: the linked exception of a JAXBException first, then the
                    // exception's own message, then its cause's message.
                    if (e instanceof JAXBException) {
                        JAXBException je = (JAXBException)e;
                        Throwable otherE = je.getLinkedException();
                        if (otherE != null)
                            errorString = otherE.toString();
                    }
                    if (errorString == null)
                        errorString = e.getMessage();
                    if (errorString == null && e.getCause() != null)
                        errorString = e.getCause().getMessage();
                    String half = "";
                    JLabel lbl = new JLabel(errorString);
                    // The text is measured in a label; wider than 500 pixels, an HTML width makes
                    // the dialog wrap it.
                    int w = lbl.getPreferredSize().width;
                    // wrap long messages at 500 pixels
                    if (w > 500) half = " style=\"width:500px;\"";
                    StringBuilder html = new StringBuilder();
                    html.append("<html><div").append(half).append(">");
                    html.append(getNls("Import.Error.Text", "<br>" + errorString));
                    html.append("</div></html>");
                    lbl = new JLabel(html.toString());
                    JOptionPane.showMessageDialog(getFrame(), lbl
                                                  , getString("Import.Error.Title"), JOptionPane.ERROR_MESSAGE);
                }
                
                if (tokenList != null) {
                    int ret = 0;
                    ImportAuthorizationsDialog import1 = new ImportAuthorizationsDialog(adminMain, getFrame(), currentHost.getHostConnection());
                    try {
                        // init result: 0 means imported without questions and the tab reloads; 1
                        // means choices are needed, so the dialog is shown and the tab reloads if
                        // it changed anything; 2 means nothing to import. An IOException leaves 0
                        // and so also reloads.
                        ret = import1.init(tokenList);
                    }
                    catch (IOException e) {
                        adminMain.lostConnection(currentHost);
                    }
                    if (ret == 0) {
                        refreshUI();
                    }
                    else if (ret == 1) {
                        import1.buildUI();
                        import1.showUI();
                        if(import1.hasUpdated()) {
                            refreshUI();
                        }
                    }
                    else if (ret == 2) {
                        JOptionPane.showMessageDialog(getFrame(), 
                                                      getString("Import.Nothing.Text")
                                                      , getString("Import.Nothing.Title")
                                                      , JOptionPane.INFORMATION_MESSAGE );
                    }
                }
                
            }
            else {
                JOptionPane.showMessageDialog(getFrame(), 
                                              getNls("Import.NotExisting.Text", f)
                                              , getString("Import.NotExisting.Title")
                                              , JOptionPane.INFORMATION_MESSAGE );
            }
        }

        return;
    }

    /**
     * Tree selection needs no handling here; the menus read the selection when they open.
     */
    @Override
    public void valueChanged(TreeSelectionEvent evt) {
        return;
    }

    /**
     * Adds the group's id to the link list of each member, once.
     */
    private void linkToGroup(FilterItemAdminView[] members, UID groupId) {
        for (int i=0; i < members.length; i++) {
            // The list stored in info is changed in place, so no put is needed when the key
            // exists.
            if (info.containsKey_link(members[i].getId())) {
                List<UID> groupList = info.get_link(members[i].getId());
                if (!groupList.contains(groupId))
                    groupList.add(groupId);
            } else {
                List<UID> groupList = new ArrayList<UID>();
                groupList.add(groupId);
                info.put_link(members[i].getId(), groupList);
            }
        }
    }

    /**
     * Creates a group when row is -1, otherwise edits the group at model row row, keeping info's
     * member links in step, then sends the state. Names that are empty or consist only of spaces
     * change nothing, but the request is still sent.
     */
    public void setGroup(GroupDialog dialog, int row) {
        String groupName = dialog.getGroupName();
        TypeIdent type = dialog.getGroupType();
        TokenAdminView data = null;
        // Spaces are stripped only for the emptiness test; the group keeps the name as typed.
        String groupNameHolder = groupName.replace(" ", "");

        if (!groupName.isEmpty() && !groupNameHolder.isEmpty()) {
            // New group: a fresh UID, the members from the dialog, registration in info and a link
            // from each member to the new group.
            if (row == -1) { // new group
                data = null;
                if (type == TypeIdent.USER) {
                    data = new UserNameGroupAdminView();
                    UID holder = UID.generateUID();
                    data.setId(holder);
                    data.setName(groupName);
                    UserNameAdminView[] newGroupList = dialog.getUserGroupList();
                    ((UserNameGroupAdminView)data).setUserNames(newGroupList);
                    
                    info.put_IDToken(holder, data);
                    // relation: user in a group
                    for (int i=0; i < newGroupList.length; i++) {
                        // The group id is new, so it can be appended without a duplicate check.
                        UID name_id = newGroupList[i].getId();
                        if (info.containsKey_link(name_id)) {
                            List<UID> linkGroup = info.get_link(name_id);
                            if (linkGroup != null) {
                                linkGroup.add(holder);
                            }
                        }
                        else {
                            List<UID> group = new ArrayList<UID>();
                            group.add(holder);
                            info.put_link(name_id, group);
                        }
                    }
                } else if (type == TypeIdent.HOST) {
                    data = new HostNameGroupAdminView();
                    UID holder = UID.generateUID();
                    data.setId(holder);
                    data.setName(groupName);
                    HostNameAdminView[] newGroupList = dialog.getHostGroupList();
                    ((HostNameGroupAdminView)data).setHostNames(newGroupList);

                    info.put_IDToken(holder, data);
                    // relation: host in a group
                    for (int i=0; i < newGroupList.length; i++) {
                        // Null entries in the host and IP lists are skipped.
                        if(newGroupList[i] != null)
                        {
                            UID gid = newGroupList[i].getId();
                            if (info.containsKey_link(gid)) {
                                List<UID> halfGroup = info.get_link(gid);
                                if(halfGroup != null)
                                {
                                    halfGroup.add(holder);
                                }
                            }
                            else {
                                List<UID> group = new ArrayList<UID>();
                                group.add(holder);
                                info.put_link(newGroupList[i].getId(), group);
                            }
                        }
                    }
                } else if (type == TypeIdent.IP) {
                    data = new IPRangeGroupAdminView();
                    UID holder = UID.generateUID();
                    data.setId(holder);
                    data.setName(groupName);
                    IPRangeAdminView[] newGroupList = dialog.getIPRangeGroupList();
                    ((IPRangeGroupAdminView)data).setIpRanges(newGroupList);
                    
                    info.put_IDToken(holder, data);
                    
                    // relation: ip range in a group
                    for (int i=0; i < newGroupList.length; i++) {
                        if(newGroupList[i] != null)
                        {
                            UID gid = newGroupList[i].getId();
                            if (info.containsKey_link(gid)) {
                                List<UID> halfGroup = info.get_link(gid);
                                if(halfGroup != null)
                                {
                                    halfGroup.add(holder);
                                }
                            }
                            else {
                                List<UID> group = new ArrayList<UID>();
                                group.add(holder);
                                info.put_link(newGroupList[i].getId(), group);
                            }
                        } // if not null(groupList[i] != null)
                    }
                }
                else { // if group type not defined
                    String erTitle = new String("");
                    String msg = new String("");
                    if (type == TypeIdent.USER)
                    {
                        erTitle = new String(getString("GroupDef.Error.Title"));
                        msg = new String(getString("GroupDef.ErrorExist.Text"));
                    }
                    else if (type == TypeIdent.HOST)
                    {
                        erTitle = getString("GroupDef.Error.Title");
                        msg = getString("GroupDef.ErrorExist.Text");
                    }
                    JOptionPane.showMessageDialog(adminMain.getFrame(),msg,erTitle,JOptionPane.ERROR_MESSAGE);
                }
                // The new group is appended to the table model, which executeRequest reads.
                groupModel.addRow(data);
            } else {
                data = groupModel.getValueAt(row);
                String originalName = data.getName();
                UID lic_id = data.getId();
                // check if it changed
                if(originalName.compareTo(groupName) != 0)
                {
                    // Renaming drops every link that points to the group id; members are linked
                    // again below.
                    data.setName(groupName);
                    // remove the group links
                    info.removeLicID_fromLink(lic_id);
                }

                if (type == TypeIdent.USER)
                {
                    // Edit: the group id is first unlinked from its old members, then the new
                    // member list is stored and each member linked again, so removed members lose
                    // the link.
                    UserNameGroupAdminView group = (UserNameGroupAdminView) groupModel.getValueAt(row);
                    // user might remove some User Name within a group
                    UserNameAdminView[] groupList = group.getUserNames();
                    for (int i=0;i<groupList.length;i++)
                    {
                        if(info.containsKey_link(groupList[i].getId()))
                        {
                            List<UID> group2LicList = info.get_link(groupList[i].getId());
                            
                            if(group2LicList != null)
                                if(group2LicList.contains(data.getId()))
                                {
                                    group2LicList.remove(data.getId());
                                }
                        }
                    }

                    group.setName(groupName);
                    UserNameAdminView[] newGroupList = dialog.getUserGroupList();

                    group.setUserNames(newGroupList);

                    groupModel.setValueAt(group,row);
                    
                    if (newGroupList != null) {
                        for (int i=0; i < newGroupList.length; i++) {
                            if(newGroupList[i] != null)
                            {
                                if (info.containsKey_link(newGroupList[i].getId())) 
                                {
                                  //key found in hashMap
                                    List<UID> groupLicList = info.get_link(newGroupList[i].getId());
                                    
                                    if(!groupLicList.contains(lic_id)) {
                                        groupLicList.add(lic_id);
                                    }
                                    
                                } else 
                                {
                                  //key not found
                                    List<UID> groupLicList = new ArrayList<UID>();
                                    groupLicList.add(lic_id);
                                    info.put_link(newGroupList[i].getId(), groupLicList);
                                }
                            } // not null
                        } // for
                    } // if
                }
                else if (type == TypeIdent.HOST)
                {
                    // Host and IP groups follow the same unlink-then-relink order, with
                    // linkToGroup doing the relinking.
                    HostNameGroupAdminView group = (HostNameGroupAdminView) groupModel.getValueAt(row);
                    group.setName(groupName);
                    HostNameAdminView[] newGroupList = dialog.getHostGroupList();
                    HostNameAdminView[] groupList = group.getHostNames();                    
                    
                    //remove the relationship of the edited item
                    for(int i=0; i < groupList.length;i++)
                    {
                        if(info.containsKey_link(groupList[i].getId()))
                        {
                            List<UID> groupLicList = info.get_link(groupList[i].getId());
                            
                            if(groupLicList != null)
                                if(groupLicList.contains(data.getId()))
                                    groupLicList.remove(data.getId());
                        }
                    }
                    group.setHostNames(newGroupList);
                    groupModel.setValueAt(group, row);
                    
                    /* update the link table */
                    linkToGroup(newGroupList, lic_id);
                }
                else if (type == TypeIdent.IP)
                {
                    IPRangeGroupAdminView group = (IPRangeGroupAdminView) groupModel.getValueAt(row);
                    group.setName(groupName);
                    IPRangeAdminView[] groupList = group.getIpRanges();                    
                    
                    //remove the relationship of the edited item
                    for(int i=0; i < groupList.length;i++)
                    {
                        if(info.containsKey_link(groupList[i].getId()))
                        {
                            List<UID> groupLicList = info.get_link(groupList[i].getId());
                            
                            if(groupLicList != null)
                                if(groupLicList.contains(data.getId()))
                                    groupLicList.remove(data.getId());
                        }
                    }
                    
                    IPRangeAdminView[] newGroupList = dialog.getIPRangeGroupList();
                    group.setIpRanges(newGroupList);
                    groupModel.setValueAt(group, row);
                    
                    /* update the link table */
                    linkToGroup(newGroupList, lic_id);

                }
            }// if Row = -1
        }// if groupName is valid


        // ret starts at 0, so the request is always sent; a code above zero shows the group error.
        int ret = 0;
        if (ret == 0)
            ret = executeRequest();
        if (ret > 0) { // failed
            String title = getString("GroupDef.Error.Title");
            String msg = getString("GroupDef.Error.Text");
            JOptionPane.showMessageDialog(adminMain.getFrame(),msg,title,JOptionPane.ERROR_MESSAGE);
        }
    }

	/**
	 * read the authorizations and fill the lists and the token info
	 */
	public void setIPUserHostNameGroup() throws IOException 
	{
		// With a connected server: clears names in info and both tables, fetches the
		// authorizations, fills the identity table with users, hosts and IP ranges and the group
		// table with user, host and IP groups, each kind sorted, registers tokens in info, links
		// group members and registers every rule key. An IOException is passed on to refreshUI.
		if (currentHost != null && currentHost.isConnected()) {
			IGetAuthorizations request = getMessageFactory().createGetAuthorizationsMessage();

			info.clear_hashNameID();
			identModel.removeAll();
			groupModel.removeAll();
			listIdent.removeAll();
			listGroup.removeAll();

			TokenAdminView[] users = null;
			TokenAdminView[] hosts = null;
			TokenAdminView[] ip = null;
			TokenAdminView[] AuthToken = null;

			IGetAuthorizations adminView = null;
			try {
				adminView = (IGetAuthorizations) currentHost.executeMessage(request);
			} catch (IOException e) {
				throw e;
			}
			if (adminView != null) {
				hosts = adminView.getHostNames();
				users = adminView.getUserNames();
				ip = adminView.getIPRanges();
				// if null don't fill the table
				if (users != null) {
					List listUser = new ArrayList();

					for (int i = 0; i < users.length; i++)
						listUser.add(users[i]);

					// Collections.sort uses the views' natural order, so they must be Comparable;
					// users come first in the table, then hosts, then IP ranges.
					Collections.sort(listUser);
					for (int i = 0; i < listUser.size(); i++) {
						identModel.addRow((TokenAdminView) listUser.get(i));

						UserNameAdminView user = (UserNameAdminView) listUser.get(i);
						// Tokens already in info are kept, so ids registered earlier keep their
						// objects.
						if (!info.containsKey_id(user.getId()))
							info.put_IDToken(user.getId(), user);
					}
				}
				if (hosts != null) {
					List listHost = new ArrayList();

					for (int i = 0; i < hosts.length; i++)
						listHost.add(hosts[i]);

					Collections.sort(listHost);
					for (int i = 0; i < listHost.size(); i++) {
						HostNameAdminView host = (HostNameAdminView) listHost.get(i);
						identModel.addRow(host);
						if (!info.containsKey_id(host.getId()))
							info.put_IDToken(host.getId(), host);
					}

				}
				if (ip != null) {
					List listIP = new ArrayList();

					for (int i = 0; i < ip.length; i++)
						listIP.add(ip[i]);
					Collections.sort(listIP);

					for (int i = 0; i < listIP.size(); i++) {
						IPRangeAdminView ipRange = (IPRangeAdminView) listIP.get(i);
						identModel.addRow(ipRange);
						if (!info.containsKey_id(ipRange.getId()))
							info.put_IDToken(ipRange.getId(), ipRange);
					}
				}

				TokenAdminView[] Htemp = null;
				TokenAdminView[] Utemp = null;
				TokenAdminView[] IPtemp = null;

				Htemp = adminView.getHostNameGroups();
				Utemp = adminView.getUserNameGroups();
				IPtemp = adminView.getIPRangeGroups();

				if (Utemp != null) {
					List listHG = new ArrayList();
					for (int i = 0; i < Utemp.length; i++)
						listHG.add(Utemp[i]);
					Collections.sort(listHG);
					for (int i = 0; i < listHG.size(); i++) {
						UserNameGroupAdminView Ug = (UserNameGroupAdminView) listHG.get(i);
						groupModel.addRow(Ug);
						if (!info.containsKey_id(Ug.getId()))
							info.put_IDToken(Ug.getId(), Ug);

						/* link each known user of the group to the group */
						UserNameAdminView lstUFromGrp[] = Ug.getUserNames();

						// Only members already registered in info are linked to the group.
						for (int j = 0; j < lstUFromGrp.length; j++)
							if (info.containsKey_id(lstUFromGrp[j].getId())) {

								UserNameAdminView u = lstUFromGrp[j];

								List g = info.get_link(u.getId());

								if (g != null && !g.contains(Ug.getId()))
									g.add(Ug.getId());
								else {
									g = new ArrayList();
									g.add(Ug.getId());
									info.put_link(u.getId(), g);
								}
							}
					}
				}
				if (Htemp != null) {
					List listHG = new ArrayList();
					for (int i = 0; i < Htemp.length; i++)
						listHG.add(Htemp[i]);
					Collections.sort(listHG);
					for (int i = 0; i < listHG.size(); i++) {
						HostNameGroupAdminView Hg = (HostNameGroupAdminView) listHG.get(i);
						groupModel.addRow(Hg);
						if (!info.containsKey_id(Hg.getId()))
							info.put_IDToken(Hg.getId(), Hg);

						/* link each known host of the group to the group */
						HostNameAdminView lstHFromGrp[] = Hg.getHostNames();

						for (int j = 0; j < lstHFromGrp.length; j++)
							if (info.containsKey_id(lstHFromGrp[j].getId())) {

								HostNameAdminView h = lstHFromGrp[j];

								List g = info.get_link(h.getId());

								if (g != null && !g.contains(Hg.getId()))
									g.add(Hg.getId());
								else {
									g = new ArrayList();
									g.add(Hg.getId());
									info.put_link(h.getId(), g);
								}
							}
					}
				}
				if (IPtemp != null) {
					List listIPG = new ArrayList();

					for (int i = 0; i < IPtemp.length; i++)
						listIPG.add(IPtemp[i]);
					Collections.sort(listIPG);
					for (int i = 0; i < listIPG.size(); i++) {

						IPRangeGroupAdminView IPg = (IPRangeGroupAdminView) listIPG.get(i);

						groupModel.addRow(IPg);
						if (!info.containsKey_id(IPg.getId()))
							info.put_IDToken(IPg.getId(), IPg);

						/* link each known ip range of the group to the group */
						IPRangeAdminView lstIPFromGrp[] = IPg.getIpRanges();

						for (int j = 0; j < lstIPFromGrp.length; j++)
							if (info.containsKey_id(lstIPFromGrp[j].getId())) {

								IPRangeAdminView range = lstIPFromGrp[j];

								List g = info.get_link(range.getId());

								if (g != null && !g.contains(IPg.getId()))
									g.add(IPg.getId());
								else {
									g = new ArrayList();
									g.add(IPg.getId());
									info.put_link(range.getId(), g);
								}
							}
					}

				}

				// Rule keys registered here are what refreshUI and the rule handlers look up.
				FeatureAuthorizationListAdminView[] advLic = adminView.getAllowDenyLists();

				if (advLic != null) {
					for (int i = 0; i < advLic.length; i++) {
						FeatureAuthorizationListAdminView f = advLic[i];

						String featName_id_editId_licId = new String();

						if (f.getFeature().compareTo("") == 0)
							/* With the feature EMPTY an editor rule is built */
							featName_id_editId_licId = featName_id_editId_licId.concat(f.getEditorId().toProductId());
						else {
							// Rule key: an editor rule, with an empty feature, is keyed by the
							// editor product id alone; a feature rule by F,M,E and, when it names
							// a license, F,M,E,L.
							UID id = f.getLicenseId();
							featName_id_editId_licId = featName_id_editId_licId.concat(f.getFeature()).concat(",").concat(f.getModelType().name()).concat(",").concat(f.getEditorId().toProductId());
							if (id != null)
								featName_id_editId_licId = featName_id_editId_licId.concat(",").concat(id.toProductId());
						}

						// The first rule with a given id wins; a second one is neither stored nor
						// keyed.
						if (!info.containsKey_id(f.getId())) {

							info.put_IDToken(f.getId(), f);
							info.put_rule(featName_id_editId_licId, f.getId());
						}
					}
				}
			}
		} 
		else {
			// Without a connection the tables and the id map are emptied.
			info.clear_hashNameID();
			identModel.removeAll();
			groupModel.removeAll();
		}
	}

	/**
	 * Add a rule when a user validate the AssignLicDialog
	 * @param dial
	 * @param tpath
	 * @param value
	 * @return false if the path or the value is missing
	 */
	public boolean setAllowDenyList(AssignLicDialog dial, TreePath tpath, EditorNodeValue value) 
	{
		// Applies an AssignLicDialog result to an editor node or a license node and sends the
		// state.
		if (tpath == null)
			return false;
		if (tpath.getPathCount() == 0)
			return false;
		if (value == null)
			return false;

		// Paths shorter than featLevel are editor level: with featLevel 3, an editor path of two
		// nodes lands in the first branch. Longer paths reach a license node.
		UID editId = value.getEditorID();
		/**
		 * select editor , get one of the UID and build the rule <editorID>
		 */
		if (tpath.getPathCount() < featLevel){

			// A null rule type from the dialog leaves the editor rule unchanged, but the request
			// below is still sent.
			if (dial.getRuleType() != null) {
				/*set rule type*/
				value.setRuleType(dial.getRuleType());

				String FullEntry = editId.toProductId();
				// Existing editor rule: its items are unlinked from it, and an item whose link
				// list becomes empty loses its entry and resets the editor node's rule type. The
				// rule then takes the dialog's items or, with none, is removed entirely.
				if (info.containsKey_rule(FullEntry)){

					UID idFol = info.get_rule(FullEntry); 
					if (info.containsKey_id(idFol)){
						TokenAdminView tokenFol = info.get_tokenFromID(idFol);
						if (tokenFol instanceof FeatureAuthorizationListAdminView){

							/* Remove the rule from the links of its items */
							FeatureAuthorizationListAdminView aldLEdToDel = (FeatureAuthorizationListAdminView) tokenFol;
							UID toDel = aldLEdToDel.getId();

							AuthorizationListItem[] tmp = aldLEdToDel.getItems();

							if (tmp != null)
								for (int i=0; i<tmp.length; i++)
								{
									UID id = ((FilterItemAdminView)tmp[i].getToken()).getId();

									if(info.containsKey_link(id))
									{
										List ids = info.get_link(id);
										if (ids.contains(toDel))
										{
											ids.remove(toDel);
											if (ids.size() == 0)
											{
												info.removeLink(id);
												value.setRuleType(null);
											}
										}
									}
								}


							if (dial.getListItems() != null)
								aldLEdToDel.setItems(dial.getListItems());
							else     
							{
								info.removeLicID_fromLink(toDel);
								info.removeID(toDel);
								info.removeRule(FullEntry);
							}
						}
					}
				}
				else
				{
					// A new editor rule has an empty feature and no license, which is how
					// refreshUI and setIPUserHostNameGroup recognise editor rules, and it is named
					// after the editor.
					String licenseName = null;

					if (hashEditor.containsKey(editId))
						licenseName = hashEditor.get(editId);

					FeatureAuthorizationListAdminView aldLEd = new FeatureAuthorizationListAdminView();

					aldLEd.setFeature("");
					aldLEd.setId(UID.generateUID());
					aldLEd.setLicenseId(null);
					aldLEd.setItems(dial.getListItems());
					aldLEd.setEditorId(editId);
					aldLEd.setName(licenseName);
					aldLEd.setRuleType(dial.getRuleType());

					info.put_IDToken(aldLEd.getId(), aldLEd);
					info.put_rule(FullEntry, aldLEd.getId());
					info.updateHashRel(aldLEd);
				}
			}
			executeRequest();
		}
		/*LicId selected in editor*/
		else {
			/* To build the rule <feature>,<modelType>,<editorID>,<licenseID>*/

			UID licenseID = UID.generateUID();
			UID RuleId = UID.nullUID;
			String feat = null;
			ModelType mT = ModelType.ConcurrentUser;
			Object objLicUid = null;
			AllowDenyNodeValue aldnv = null;
			if (tpath.getPathComponent(featLevel+1) instanceof DefaultMutableTreeNode) {
				objLicUid = ((DefaultMutableTreeNode) tpath.getPathComponent(featLevel+1)).getUserObject();

				if (objLicUid instanceof AllowDenyNodeValue) {
					aldnv = (AllowDenyNodeValue) objLicUid;
					// The license node's rule type is cleared when the dialog returns no items,
					// otherwise set to the dialog's type.
					licenseID = aldnv.getLicenseID();
					feat = aldnv.getFeature();
					mT = aldnv.getModelType();

					if (dial.getListItems() == null)
						aldnv.setRuleType(null);
					else
						aldnv.setRuleType(dial.getRuleType());
					aldnv.setRuleId(licenseID);

				}
			}

			// Feature key F,M,E; a null editor uses the null UID.
			String FullEntry = new String(feat).concat(",").concat(mT.name()).concat(",").concat((editId==null)?UID.nullUID.toProductId():editId.toProductId());

			// Any feature-level rule on the parent feature is dropped and the feature node
			// cleared, since refreshUI looks up license rules only for features without a feature
			// rule.
			if (tpath.getPathComponent(featLevel) instanceof DefaultMutableTreeNode) {
				Object objFeatUid = ((DefaultMutableTreeNode) tpath.getPathComponent(featLevel)).getUserObject();

				FeatureNodeValue fnv = null;
				if (objFeatUid instanceof FeatureNodeValue) {
					fnv = (FeatureNodeValue) objFeatUid;
					fnv.setRuleType(null);
					feat = fnv.getFeatureName();
					RuleId = fnv.getRuleId();

				}
				if (info.containsKey_id(RuleId)){
					TokenAdminView tokenFol = info.get_tokenFromID(RuleId);
					if (tokenFol instanceof FeatureAuthorizationListAdminView){
						FeatureAuthorizationListAdminView aldLEdToDel = (FeatureAuthorizationListAdminView) tokenFol;
						UID toDel = aldLEdToDel.getId();
						info.removeRule(FullEntry);
						info.removeID(toDel);
						info.removeLicID_fromLink(toDel);
					}
				}

				// License key F,M,E,L; an existing rule under it is replaced by a new rule with a
				// new id.
				String full = FullEntry.concat(",").concat(licenseID.toProductId());

				if (dial.getListItems() != null) {
					FeatureAuthorizationListAdminView aldLEd = new FeatureAuthorizationListAdminView();
					aldLEd.setFeature(feat);
					aldLEd.setId(UID.generateUID());
					aldLEd.setLicenseId(licenseID);
					aldLEd.setItems(dial.getListItems());
					aldLEd.setEditorId(editId);
					aldLEd.setModelType(mT);
					aldLEd.setRuleType(dial.getRuleType());
					aldLEd.setName(full);

					if (info.containsKey_rule(full)) {
						UID Nid = info.get_rule(full);
						info.removeID(Nid);
						info.removeRule(full);
						info.removeLicID_fromLink(Nid);
					}
					info.put_rule(full, aldLEd.getId());
					info.put_IDToken(aldLEd.getId(), aldLEd);
					info.updateHashRel(aldLEd);
				}
				// The request is sent even when the dialog returned no items, which then only
				// removes rules.
				executeRequest();
			}
		}

		return true;
	}



	/**
	 * this method sort the authorization by model type in a tree
	 * @param featureName
	 * @param modelType
	 * @param ruleType
	 * @param ruleId
	 * @param mtNode
	 * @param perModelStyle
	 * @return the feature node
	 */
	private DefaultMutableTreeNode sortFeatureByModelType(String featureName, ModelType modelType, RuleType ruleType, UID ruleId,  DefaultMutableTreeNode mtNode, boolean perModelStyle){

		// Returns the feature node for a license, creating missing levels. With the
		// per-license-model ability it first finds or creates the model type node under the editor
		// node; then it looks for a feature node of that name under it. Without the ability the
		// feature goes straight under the editor.
		boolean bFeature = false;
		DefaultMutableTreeNode featNode = null;

		/** adapt a hidden ModelType Node on the demand */
		DefaultMutableTreeNode mNode = null;

		if (currentHost.hasAbility(IAdminTransport.Abilities.Authorization_perLicenseModel)){

			Enumeration en = mtNode.children();
			while (en.hasMoreElements())
			{
				featNode = (DefaultMutableTreeNode) en.nextElement();
				Object objUid = featNode.getUserObject();
				if (objUid  instanceof ModelTypeNodeValue)
				{	
					ModelTypeNodeValue lnv = (ModelTypeNodeValue)objUid;
					if (lnv.getModelType().compareTo(modelType) == 0)
					{
						mNode = featNode;
						break;
					}
				}
			}
			if (mNode == null) {
				mNode = new DefaultMutableTreeNode(new ModelTypeNodeValue(modelType));
			}
			// DefaultMutableTreeNode.add moves a node that is already a child to the end of the
			// children, so a found model node is moved last and a new one appended.
			mtNode.add(mNode);
		}
		else {
			mNode = mtNode;
		}

		featNode = mNode;
		Enumeration en = mNode.children();
		while (en.hasMoreElements())
		{
			featNode = (DefaultMutableTreeNode) en.nextElement();
			Object objUid = featNode.getUserObject();
			if (objUid  instanceof FeatureNodeValue)
			{	
				FeatureNodeValue lnv = (FeatureNodeValue)objUid;
				if (featureName.compareTo(lnv.getFeatureName()) == 0)
				{
					// The matching feature node is likewise moved to the end of its parent's
					// children.
					mNode.add(featNode);
					mNode = featNode;
					bFeature = true;
					break;
				}
			}
		}
		// A new feature node is created only under an editor node and takes the given rule type,
		// rule id and offline flag.
		if (!bFeature)
		{
			Object objUid = mtNode.getUserObject();

			if (objUid instanceof EditorNodeValue) {
				EditorNodeValue env = (EditorNodeValue)objUid;

				FeatureNodeValue fnv = new FeatureNodeValue(featureName, ruleType, ruleId, modelType, env, perModelStyle);
				featNode = new DefaultMutableTreeNode(fnv);
				mNode.add(featNode);
				mNode = featNode;
			}
		}
		return mNode;
	}


	/**
	 * Sets the rule type on the editor node whose id equals editorId; the null UID object itself
	 * is ignored.
	 */
	private void setEditorRule(DefaultMutableTreeNode defaultMutableTreeNode, UID editorId, RuleType ruleStyle){

		if (defaultMutableTreeNode != null && editorId != UID.nullUID){
			Enumeration en = defaultMutableTreeNode.children();
			while (en.hasMoreElements()){
				DefaultMutableTreeNode dmtnEditor = (DefaultMutableTreeNode) en.nextElement();
				Object objEditor = dmtnEditor.getUserObject();
				if (objEditor instanceof EditorNodeValue){
					EditorNodeValue env = (EditorNodeValue)objEditor;
					if (editorId.equals(env.getEditorID()))
						env.setRuleType(ruleStyle);
				}
			}
		}
	}

	/**
	 * Returns the root child for the editor, creating and appending one named after licenseName
	 * when none exists; editId must be non-null.
	 */
	private DefaultMutableTreeNode getEditor(UID editId, String licenseName, DefaultMutableTreeNode dmtnParent){

		boolean bExist = false;
		DefaultMutableTreeNode dmtnChild = null;
		Enumeration enu = dmtnParent.children();
		while (enu.hasMoreElements())
		{
			dmtnChild = (DefaultMutableTreeNode) enu.nextElement();
			Object eObj = dmtnChild.getUserObject();
			if (eObj instanceof EditorNodeValue){
				EditorNodeValue env = (EditorNodeValue)eObj;
				if (editId.equals(env.getEditorID())){
					bExist = true;
					break;
				}
			}
		}

		if (!bExist){
			dmtnChild = new DefaultMutableTreeNode(new EditorNodeValue(licenseName, editId));
			dmtnParent.add(dmtnChild);
		}
		return dmtnChild;
	}


	/**
	 * Sends the whole current state as one set message: identities and groups from the table
	 * models, every rule in info and every offline restriction. When tokToDel is set,
	 * deleteAndPropagate is called on the message and its result stored in listTokDel. Returns the
	 * server's code, or 0 without a server or when the connection fails.
	 */
	private int executeRequest() 
	{
		int returnCode = 0;

		if (currentHost != null) {

			ISetAuthorizations req = getMessageFactory().createSetAuthorizationsMessage();
			req.setOperation("set");
			req.setHostNames(identModel.getHosts());
			req.setUserNames(identModel.getUsers());
			req.setIPRanges(identModel.getIPs());

			req.setHostNameGroups(groupModel.getHostsGroup());
			req.setUserNameGroups(groupModel.getUsersGroup());
			req.setIPRangeGroups(groupModel.getIPsGroup());

			FeatureAuthorizationListAdminView[] adv = null;

			List unionRules = info.get_allrulesFromID();

			// Rules go as an array, an empty one rather than null when info holds none.
			if (unionRules.size() >0)
				adv = (FeatureAuthorizationListAdminView[])unionRules.toArray(new FeatureAuthorizationListAdminView[unionRules.size()]);
			else
				adv = new FeatureAuthorizationListAdminView[0];

			req.setAllowDenyLists(adv);

			List unionOfflineRestrictions  = info.getOfflineRestrictions();

			if (unionOfflineRestrictions.size() ==0)
				req.setOfflineRestrictions(new OfflineRestrictionsAdminView[0]);
			else{
				int k_idx=0;
				OfflineRestrictionsAdminView offres[] =  new OfflineRestrictionsAdminView[unionOfflineRestrictions.size()];
				// Each restriction is placed in the array and its items set again from the same
				// object.
				for (int k=0; k < unionOfflineRestrictions.size(); k++){
					OfflineRestrictionsAdminView tmp = (OfflineRestrictionsAdminView)unionOfflineRestrictions.get(k);
					offres[k_idx] = (OfflineRestrictionsAdminView)unionOfflineRestrictions.get(k);
					offres[k_idx].setItems(tmp.getItems());
					k_idx++;
				}
				req.setOfflineRestrictions(offres);
			}

			if (tokToDel != null) {
				listTokDel = req.deleteAndPropagate(tokToDel);
			}

			try {
				// An IOException reports the lost connection and returns 0, the same code as
				// success.
				returnCode = currentHost.executeMessage(req).getReturnCode();

			} catch (IOException e1) {
				e1.printStackTrace();
				adminMain.lostConnection(currentHost);
			}
		}

		return returnCode;
	}
	
	/**
	 * Rebuilds a ghost rule from the dialog: unlinks the old rule's items, drops any rule under
	 * the key F,E, creates a rule with a new id, no license and the dialog's items and type,
	 * registers it and sends the state. Returns the new rule, or null when the old id is the null
	 * UID, in which case only the request is sent.
	 */
	private FeatureAuthorizationListAdminView setAllowDenyMultiList(
			AssignLicDialog ald, FeatureAuthorizationListAdminView newTok) {
		RuleType type = ald.getRuleType();
		UID licID = newTok.getId();
		String featName = newTok.getFeature();
		String parent = newTok.getName();
		UID editID = newTok.getEditorId();
		ModelType modeType = newTok.getModelType();
		FeatureAuthorizationListAdminView res = null;
		
		if(UID.nullUID != licID) {
			//remove registration if necessary
			if(info.containsKey_id(licID))
			{
				TokenAdminView tok = info.get_tokenFromID(licID);
				if(tok instanceof FeatureAuthorizationListAdminView)
				{
					AuthorizationListItem[] items = ((FeatureAuthorizationListAdminView)tok).getItems();
					if(items != null)
					{
						for(int i = 0; i < items.length; i ++)
						{
							FilterItemAdminView it = (FilterItemAdminView)items[i].getToken();
							UID fID = it.getId();
							if(info.containsKey_link(fID))
							{
								List<UID> ids = info.get_link(fID);
								if(ids.contains(licID)){
									ids.remove(licID);
									if(ids.size() == 0)
										info.removeLink(fID);
								}
							}			
						}
					}
				}
			}
			
			// Ghost key is feature and editor only, without model: feature F, editor E give F,E.
			String key = "";
			key = key.concat(featName);
			key = key.concat(",");
			key = key.concat(editID.toProductId());
			
			if(info.containsKey_rule(key))
			{
				UID id = info.get_rule(key);
				info.removeID(id);
				info.removeRule(key);
			}
			
			//create new list
			FeatureAuthorizationListAdminView ml = new FeatureAuthorizationListAdminView();
			ml.setFeature(featName);
			ml.setId(UID.generateUID());
			ml.setLicenseId(null);
			ml.setItems(ald.getListItems());
			ml.setEditorId(editID);
			ml.setName(parent);
			ml.setRuleType(type);
			ml.setModelType(modeType);
			
			info.put_IDToken(ml.getId(), ml);	
			info.put_rule(key, ml.getId());
			
			// clear_hashRel removes all registered relations before this rule's are added.
			info.clear_hashRel();
			info.updateHashRel(ml);
			
			res = ml;
		}
		this.executeRequest();
		return res;
	}
	
	/**
	 * Applies a feature-level rule: sets the feature node's rule type, clears the rule type of
	 * each license below it and removes their license rules F,M,E,L with their links, removes any
	 * old feature rule F,M,E, then, when the dialog returned items, registers a new feature rule
	 * and sends the state.
	 */
	private void setAllowDenyMultiList(AssignLicDialog ald, TreePath tpath, EditorNodeValue editor_obj)
	{
		if(ald == null || tpath == null || editor_obj == null)
			return;

		Object[] pathObjs = tpath.getPath();
		String key = new String();

		UID editorID = editor_obj.getEditorID();
		ModelType modeType = ModelType.ConcurrentUser;

		Object comp = tpath.getPathComponent(featLevel);
		if(comp instanceof DefaultMutableTreeNode) {
			Object featureNode = ((DefaultMutableTreeNode)comp).getUserObject();
			if(featureNode instanceof FeatureNodeValue) {
				FeatureNodeValue obj = (FeatureNodeValue)featureNode;
				if(ald.getListItems() == null)
					obj.setRuleType(null);
				else
					obj.setRuleType(ald.getRuleType());
				
				String featureName = obj.getFeatureName();
				modeType = obj.getModelType();
				
				key = new String(featureName);
				key = key.concat(",");
				key = key.concat(modeType.name());
				key = key.concat(",");
				key = key.concat(editorID.toProductId());
				
				if(pathObjs != null) {
					// Children are counted in treeModel, so the path must belong to the tree built
					// by the last refresh.
					int count = treeModel.getChildCount(pathObjs[featLevel]);
					
					UID[] lab_ids = null;
					
					if(count > 0)
					{
						lab_ids = new UID[count];
						for(int i = 0; i < count; i ++)
						{
							comp = treeModel.getChild(pathObjs[featLevel], i);
							if(comp instanceof DefaultMutableTreeNode) {
								Object cval = ((DefaultMutableTreeNode)comp).getUserObject();
								if(cval instanceof AllowDenyNodeValue) {
									AllowDenyNodeValue labVal = (AllowDenyNodeValue)cval;
									labVal.setRuleType(null);
									lab_ids[i] = labVal.getLicenseID();
								}
							}
							String key2 = new String(key);
							key2 = key2.concat(",");
							// lab_ids[i] is set only for license children, so every child of the
							// feature node is expected to be a license node.
							key2 = key2.concat(lab_ids[i].toProductId());
							if(info.containsKey_rule(key2))
							{
								UID id = info.get_rule(key2);
								if(info.containsKey_id(id))
								{
									TokenAdminView tok = info.get_tokenFromID(id);
									if(tok instanceof FeatureAuthorizationListAdminView)
									{
										AuthorizationListItem[] items = ((FeatureAuthorizationListAdminView)tok).getItems();
										if(items != null)
										{
											for(int j = 0; j < items.length; j ++)
											{
												FilterItemAdminView it = (FilterItemAdminView)items[j].getToken();
												UID fID = it.getId();
												if(info.containsKey_link(fID))
												{
													List<UID> ids = info.get_link(fID);
													if(ids.contains(tok.getId())){
														ids.remove(tok.getId());
														if(ids.size() == 0)
															info.removeLink(fID);
													}
												}			
											}
										}
									}
									info.removeID(tok.getId());
									info.removeRule(key2);
								}
							}
						}
					}
					if(info.containsKey_rule(key))
					{
						UID id = info.get_rule(key);
						TokenAdminView tok = info.get_tokenFromID(id);
						
						if(tok instanceof FeatureAuthorizationListAdminView)
						{
							AuthorizationListItem[] items = ((FeatureAuthorizationListAdminView)tok).getItems();
							if(items != null)
							{
								for(int i = 0; i < items.length; i ++)
								{
									FilterItemAdminView it = (FilterItemAdminView)items[i].getToken();
									UID fID = it.getId();
									if(info.containsKey_link(fID))
									{
										List<UID> ids = info.get_link(fID);
										if(ids.contains(id)){
											ids.remove(id);
											if(ids.size() == 0)
												info.removeLink(fID);
										}
									}			
								}
							}
						}
						info.removeRule(key);
						info.removeID(id);
					}
					if(ald.getListItems() != null)
					{
						FeatureAuthorizationListAdminView ml = new FeatureAuthorizationListAdminView();
						ml.setFeature(featureName);
						ml.setId(UID.generateUID());
						ml.setLicenseId(null);
						ml.setItems(ald.getListItems());
						ml.setEditorId(editorID);
						ml.setRuleType(ald.getRuleType());
						ml.setName(key);
						ml.setModelType(modeType);
						// The key was freed just above, so this test passes and the new rule is
						// registered.
						if(!info.containsKey_rule(key)){
							info.put_rule(key, ml.getId());
							info.put_IDToken(ml.getId(), ml);	
							info.updateHashRel(ml);
						}
					}
				}
			}
			// The request is sent only when the feature-level path component is a tree node.
			executeRequest();
		}
	}
	
	/**
	 * Updates an existing offline restriction from the dialog: keyword, duration, items with links
	 * and restriction type. If info holds its key, none_selected removes the entry and clears the
	 * node's offline flag; otherwise the entry is replaced by this object.
	 */
	public void setOfflineConfig(OfflineManagementDialog dlg, TreePath tpath, OfflineRestrictionsAdminView rest_obj, boolean none_selected) {
		if(rest_obj == null || dlg == null)
			return;
		
		Object obj = null;
		if(tpath != null) {
			int path_count = tpath.getPathCount();
			if(tpath.getPathComponent(path_count - 1) instanceof DefaultMutableTreeNode)
				obj = ((DefaultMutableTreeNode)tpath.getPathComponent(path_count - 1)).getUserObject();
		}
		rest_obj.setKeyword(dlg.getKeyword());
		rest_obj.setMaxDuration(dlg.getMaxDuration());
		
		// Restriction type NONE stores an empty item list; other types take the dialog items and
		// link each item id to the restriction once.
		if(dlg.getRestrictionType() == RuleType.NONE)
			rest_obj.setItems(new AuthorizationListItem[0]);
		else
		{
			//set up filters here
			rest_obj.setItems(dlg.getListItems());
			//map into token reference
			AuthorizationListItem[] items = dlg.getListItems();
			for(int i = 0; i < items.length; i ++)
			{
				UID fId = ((FilterItemAdminView)items[i].getToken()).getId();
				if(info.containsKey_link(fId))
				{
					List<UID> ids = info.get_link(fId);
					if(!ids.contains(rest_obj.getId()))
						ids.add(rest_obj.getId());
					info.put_link(fId, ids);
				}
				else
				{
					List<UID> ids = new ArrayList<UID>();
					ids.add(rest_obj.getId());
					info.put_link(fId, ids);
				}
			}
			info.put_IDToken(rest_obj.getId(), rest_obj);	
		}

		rest_obj.setRuleType(dlg.getRestrictionType());

		String offlineKey = new String("offline");
		offlineKey = offlineKey.concat(",").concat(rest_obj.getFeature());
		offlineKey = offlineKey.concat(",");
		//license-level key if a license is set, editor-level otherwise
		UID licenseID = rest_obj.getLicenseId();
		// License-level key when a license is set, editor-level otherwise: feature F, editor E and
		// model M with no license give offline,F,E,M.
		if(licenseID != null)	
			offlineKey = offlineKey.concat(licenseID.toProductId());
		else
			offlineKey = offlineKey.concat(rest_obj.getEditorId().toProductId());

		offlineKey = offlineKey.concat(",").concat(rest_obj.getModelType().toString());
		if(info.containsKey_offline(offlineKey))
		{
			if(none_selected) {
				info.removeOffline(offlineKey);

				if(obj != null) {
					if(obj instanceof FeatureNodeValue)
						((FeatureNodeValue)obj).setOfflineConfig(false);
					else if(obj instanceof AllowDenyNodeValue)
						((AllowDenyNodeValue)obj).setOfflineConfig(false);
				}
			}
			else
			{
				info.removeOffline(offlineKey); 
				info.put_offline(offlineKey, rest_obj.getId(), rest_obj);						
			}
		}
	}

	/**
	 * Creates or updates the offline entry stored under key for the node at the end of tpath, then
	 * sets the offline flags shown in the tree. A feature node gives an entry without license; a
	 * license node gives one with the license, and the editor is taken from its parent feature.
	 */
	public void setOfflineConfig(OfflineManagementDialog dlg, TreePath tpath, boolean none_selected, String key, List<String> all_offline_keys) {

		int path_count = tpath.getPathCount();
		String feat_name = new String();
		UID editor_id = UID.nullUID, lic_id = UID.nullUID;
		ModelType modeType = ModelType.NamedUser;
		Object obj = null;
		DefaultMutableTreeNode node = null;

		if(tpath.getPathComponent(path_count - 1) instanceof DefaultMutableTreeNode) {
			node = (DefaultMutableTreeNode)tpath.getPathComponent(path_count - 1);
			obj = node.getUserObject();
		}

		if(obj instanceof FeatureNodeValue) {
			FeatureNodeValue label_val = (FeatureNodeValue)obj;
			//a feature-level rule carries no license
			lic_id = null;
			editor_id = label_val.getEditorID();
			feat_name = label_val.getFeatureName();
			modeType = label_val.getModelType();
		}
		else if(obj instanceof AllowDenyNodeValue) {
			AllowDenyNodeValue label_val = (AllowDenyNodeValue)obj;
			label_val.setOfflineConfig(true);
			feat_name = label_val.getFeature();
			lic_id = label_val.getLicenseID();
			modeType = label_val.getModelType();
			Object obj_1 = ((DefaultMutableTreeNode)tpath.getPathComponent(path_count - 2)).getUserObject();
			if(obj_1 instanceof FeatureNodeValue) {
				editor_id = ((FeatureNodeValue)obj_1).getEditorID();
			}
		}

		// Existing entry: unless none_selected, the stored restriction is updated in place and
		// stored again under the same key; with none_selected it is removed.
		if(info.containsKey_offline(key)) {
			OfflineRestrictionsAdminView old_res = null;
			if(!none_selected) {
				old_res = info.getToken_offline(key);
				old_res.setKeyword(dlg.getKeyword());
				old_res.setMaxDuration(dlg.getMaxDuration());

				if(dlg.getRestrictionType() == RuleType.NONE)
					old_res.setItems(new AuthorizationListItem[0]);
				else
				{
					//set up filters here
					old_res.setItems(dlg.getListItems());
					//map into token reference
					AuthorizationListItem[] items = dlg.getListItems();
					for(int i = 0; i < items.length; i ++)
					{
						UID fId = ((FilterItemAdminView)items[i].getToken()).getId();
						if(info.containsKey_link(fId))
						{
							List<UID> ids = info.get_link(fId);
							if(!ids.contains(old_res.getId()))
								ids.add(old_res.getId());
							info.put_link(fId, ids);
						}
						else
						{
							List<UID> ids = new ArrayList<UID>();
							ids.add(old_res.getId());
							info.put_link(fId, ids);
						}
					}
					info.put_IDToken(old_res.getId(), old_res);	
				}

				old_res.setRuleType(dlg.getRestrictionType());
				UID key_id = old_res.getId();		

				info.removeOffline(key);
				info.put_offline(key, key_id, old_res);
			}
			else
				info.removeOffline(key);
		}
		else
		{
			// A new entry is created only when the settings are not the default ones.
			if(!none_selected) {
				//add object
				OfflineRestrictionsAdminView rest_obj = new OfflineRestrictionsAdminView();
				rest_obj.setFeature(feat_name);
				UID rest_id = UID.generateUID();
				rest_obj.setId(rest_id);
				rest_obj.setEditorId(editor_id);
				rest_obj.setLicenseId(lic_id);
				rest_obj.setModelType(modeType);
				
				rest_obj.setName(key);
				rest_obj.setKeyword(dlg.getKeyword());
				rest_obj.setMaxDuration(dlg.getMaxDuration());
				rest_obj.setRuleType(dlg.getRestrictionType());
				if(dlg.getRestrictionType() == RuleType.NONE)
					rest_obj.setItems(new AuthorizationListItem[0]);
				else
				{
					//set up filters here
					rest_obj.setItems(dlg.getListItems());
					//map into token reference
					AuthorizationListItem[] items = dlg.getListItems();
					for(int i = 0; i < items.length; i ++)
					{
						UID fId = ((FilterItemAdminView)items[i].getToken()).getId();
						if(info.containsKey_link(fId))
						{
							List<UID> ids = info.get_link(fId);
							if(!ids.contains(rest_obj.getId()))
								ids.add(rest_obj.getId());
							info.put_link(fId, ids);
						}
						else
						{
							List<UID> ids = new ArrayList<UID>();
							ids.add(rest_obj.getId());
							info.put_link(fId, ids);
						}
					}
					info.put_IDToken(rest_obj.getId(), rest_obj);	
				}
				info.put_offline(key, rest_id, rest_obj);
				// The new entry supersedes the keys in all_offline_keys: for a feature, the
				// offline keys of its licenses; for a license, the key of its feature. Only the
				// new scope keeps an entry.
				for(int i = 0; i < all_offline_keys.size(); i ++) {
					String offKey = all_offline_keys.get(i);
					if(info.containsKey_offline(offKey))
						info.removeOffline(offKey);
				}
			}
		}

		// Flags follow the same rule: setting a feature clears its licenses' flags, and setting a
		// license clears its feature's flag.
		if(obj instanceof FeatureNodeValue) {
			FeatureNodeValue label_val = (FeatureNodeValue)obj;
			if(none_selected)
				label_val.setOfflineConfig(false);
			else
				label_val.setOfflineConfig(true);
			if(node != null) {
				for(int i = 0; i < node.getChildCount(); i ++) {
					Object obj_1 = ((DefaultMutableTreeNode)node.getChildAt(i)).getUserObject();
					if(obj_1 instanceof AllowDenyNodeValue)
						((AllowDenyNodeValue)obj_1).setOfflineConfig(false);
				}
			}
		}
		else if(obj instanceof AllowDenyNodeValue) {
			AllowDenyNodeValue label_val = (AllowDenyNodeValue)obj;
			if(none_selected)
				label_val.setOfflineConfig(false);
			else
				label_val.setOfflineConfig(true);
			if(node != null) {
				Object obj_1 = ((DefaultMutableTreeNode)node.getParent()).getUserObject();
				if(obj_1 instanceof FeatureNodeValue)
					((FeatureNodeValue)obj_1).setOfflineConfig(false);
			}
		}
	}

    /**
     * Opens offline management for the node nearest the click. Several selected nodes are refused.
     * A license node uses the key offline,F,L,M; a feature node, after a confirmation, uses
     * offline,F,E,M and collects the ids and keys of its licenses. An existing entry opens the
     * dialog in edit mode.
     */
    public void manageOfflineLicense(Point mousePos, ServerConnection currSeverHost) {
        if (mousePos == null) {
            return;
        }
        // The closest path is used, so a click beside a node still picks it.
        TreePath path = tree.getClosestPathForLocation(mousePos.x, mousePos.y);

        TreePath[] selPaths = this.tree.getSelectionModel().getSelectionPaths();

        if (selPaths != null && selPaths.length > 1) {
            String title = AdminMain.getString("Authorize.OfflineMultiSel.Title");
            String message = AdminMain.getString("Authorize.OfflineMultiSel.Text");

            JOptionPane.showMessageDialog(adminMain.getFrame(), message, title, JOptionPane.INFORMATION_MESSAGE);
            return;

        }
        Object[] objects = path.getPath();
        if (objects != null) {

            int objectsCount = path.getPathCount();
            // objects[featLevel] needs a path reaching the feature level; its text starts the
            // confirmation title.
            String feature = objects[featLevel].toString();

            UID editorID = UID.nullUID;
            String featName = null;
            FeatureNodeValue fnv;
            ModelType model = ModelType.ConcurrentUser;
            UID licID = UID.nullUID;
            List<UID> listLicense = new ArrayList<UID>();
            List<String> lstNamOffline = new ArrayList<String>();
            String tempEntryOffInfo = new String("offline,");
            String tokInfoOffKey = new String("offline,");
            boolean boolfeatureSelected = false;
            // detection selected FEATURE or ALLOWDENY
            if (path.getPathComponent(objectsCount - 1) instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getPathComponent(objectsCount - 1);
                Object obj = node.getUserObject();
                AllowDenyNodeValue allowDeny;
                // detection selected ALLOWDENY
                if (obj instanceof AllowDenyNodeValue) {
                    allowDeny = (AllowDenyNodeValue) obj;
                    featName = allowDeny.getFeature();
                    model = allowDeny.getModelType();
                    licID = allowDeny.getLicenseID();
                    listLicense.add(licID);

                    tokInfoOffKey = tokInfoOffKey.concat(featName).concat(",").concat(licID.toProductId());

                    // entry built from the parent feature node
                    DefaultMutableTreeNode pNode = (DefaultMutableTreeNode) node.getParent();
                    if (pNode != null) {
                        obj = pNode.getUserObject();
                        if (obj instanceof FeatureNodeValue) {
                            fnv = (FeatureNodeValue) obj;
                            editorID = fnv.getEditorID();
                            tempEntryOffInfo = tempEntryOffInfo.concat(featName).concat(",").concat(editorID.toProductId())
                                                               .concat(",").concat(model.toString());
                            // The feature-scope key is kept so that saving a license entry removes
                            // it.
                            lstNamOffline.add(tempEntryOffInfo);
                        }
                    }
                    if (model != null) {
                        tokInfoOffKey = tokInfoOffKey.concat(",").concat(model.toString());
                    }
                    // detection selected FEATURE
                } else if (obj instanceof FeatureNodeValue) {
                    String title = feature.concat(AdminMain.getString("Authorize.OfflineTitle"));
                    String message = AdminMain.getString("Authorize.OfflineAlert");

                    if (JOptionPane.showConfirmDialog(adminMain.getFrame(), message, title, JOptionPane.YES_NO_OPTION) != JOptionPane.OK_OPTION) {
                        return;
                    }
                    boolfeatureSelected = true;
                    fnv = (FeatureNodeValue) obj;
                    editorID = fnv.getEditorID();
                    featName = fnv.getFeatureName();
                    model = fnv.getModelType();

                    tempEntryOffInfo = tempEntryOffInfo.concat(featName).concat(",").concat(editorID.toProductId())
                                                       .concat(",").concat(model.toString());

                    // Every license under the feature is collected, its id for the dialog and its
                    // key for removal when the feature entry is saved.
                    int childCount = treeModel.getChildCount(objects[featLevel]);

                    if (childCount > 0) {
                        for (int i = 0; i < childCount; i++) {
                            Object objChild = treeModel.getChild(objects[featLevel], i);
                            if (objChild instanceof DefaultMutableTreeNode) {
                                obj = ((DefaultMutableTreeNode) objChild).getUserObject();
                                if (obj instanceof AllowDenyNodeValue) {
                                    allowDeny = (AllowDenyNodeValue) obj;
                                    listLicense.add(allowDeny.getLicenseID());
                                    lstNamOffline.add(new String("offline,").concat(allowDeny.getFeature()).concat(",")
                                                                            .concat(allowDeny.getLicenseID().toProductId())
                                                                            .concat(",").concat(allowDeny.getModelType().toString()));
                                }
                            }
                        }
                    }
                    // detection selected EDITOR
                } else if (obj instanceof EditorNodeValue) {}
            }

            EditorNodeValue editorNodeVal = null;
            String editorName = null;
            if (hashEditor.containsKey(editorID)) {
                editorName = hashEditor.get(editorID);
            }

            String scopeOffline = new String();

            if (boolfeatureSelected) {

                scopeOffline = String.copyValueOf(tempEntryOffInfo.toCharArray());

            } else {

                scopeOffline = String.copyValueOf(tokInfoOffKey.toCharArray());
            }
            boolean editMode = false;
            OfflineRestrictionsAdminView offlineEditor = null;
            OfflineManagementDialog offMgtDlg;
            // An entry under the chosen key means an edit of that restriction; otherwise a new one
            // is prepared for the feature.
            if (info.containsKey_offline(scopeOffline)) {
                offlineEditor = info.getToken_offline(scopeOffline);

                editMode = true;
                offMgtDlg = new OfflineManagementDialog(adminMain, currentHost.getHostConnection(), info, offlineEditor,
                                                        editorName, listLicense);
            } else {
                offMgtDlg = new OfflineManagementDialog(adminMain, currentHost.getHostConnection(), info, featName, editorName,
                                                        listLicense);
            }

            offMgtDlg.showDialog();

            if (offMgtDlg.isOKSelected()) {
                boolean isDefaultOffline = true;
                // default value
                int newOfflineDuration = 30;
                // The result is default when the duration is 30, the keyword blank and the type
                // NONE; a duration of 45, for example, is not default.
                int provDuration = offMgtDlg.getMaxDuration();
                String strPattern = offMgtDlg.getKeyword();
                RuleType typeR = offMgtDlg.getRestrictionType();
                if (provDuration != newOfflineDuration || (strPattern != null) && !strPattern.trim().isEmpty()
                    || typeR != RuleType.NONE) {
                    isDefaultOffline = false;

                }
                // A restriction type other than NONE needs filter items; otherwise an error is
                // shown and nothing is saved.
                if (offMgtDlg.getListItems() == null && typeR != RuleType.NONE) {
                    String title = AdminMain.getString("Authorize.OfflineRestrictions.Title");
                    String message = AdminMain.getString("Authorize.OfflineRestrictions.Text");

                    JOptionPane.showMessageDialog(adminMain.getFrame(), message, title, JOptionPane.ERROR_MESSAGE);
                    return;
                }

                if (editMode) {
                    // isDefaultOffline goes in as none_selected, so default settings remove the
                    // offline entry instead of storing it.
                    setOfflineConfig(offMgtDlg, path, offlineEditor, isDefaultOffline);
                } else {
                    setOfflineConfig(offMgtDlg, path, isDefaultOffline, scopeOffline, lstNamOffline);

                }
                // The state is sent; the tree is not rebuilt here.
                executeRequest();
            }
        }
        return;
    }

    // creates a new authorization rule
    public void createRule(Point mousePos, RuleType typeRules, boolean bEditRul) {

        // Open AssignLic dialog
        if (mousePos == null) {
            return;
        }
        // Path under the click, used for the editor and model type even when several nodes are
        // selected.
        TreePath path = tree.getPathForLocation(mousePos.x, mousePos.y);

        List<DefaultMutableTreeNode> lstselPaths = new ArrayList<DefaultMutableTreeNode>();
        TreePath[] selPaths = this.tree.getSelectionModel().getSelectionPaths();

        // Several nodes: all must be feature nodes, otherwise a message is shown and nothing
        // changes. Each gets the key F,M,E with editor and model type taken from the clicked path,
        // and one dialog supplies items and type for all.
        if (selPaths != null && selPaths.length > 1) {
            List<String> lst = new ArrayList<String>();
            List<String> lstAllow = new ArrayList<String>();
            List<UID> lstUid = new ArrayList<UID>();
            List<Object> lstFnv = new ArrayList<Object>();
            for (int i = 0; i < selPaths.length; i++) {
                int selPathCount = selPaths[i].getPathCount();
                UID editorID = UID.nullUID;
                ModelType m = ModelType.NamedUser;
                EditorNodeValue editorNodeVal;
                if (path.getPathComponent(1) instanceof DefaultMutableTreeNode) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getPathComponent(1);
                    Object obj = node.getUserObject();
                    if (obj instanceof EditorNodeValue) {
                        editorNodeVal = (EditorNodeValue) obj;
                        editorID = editorNodeVal.getEditorID();
                    }
                }
                if (path.getPathComponent(2) instanceof DefaultMutableTreeNode) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getPathComponent(2);
                    Object obj = node.getUserObject();
                    if (obj instanceof ModelTypeNodeValue) {
                        ModelTypeNodeValue MTNVal = (ModelTypeNodeValue) obj;
                        m = MTNVal.getModelType();
                    }
                }
                Object[] objsSelPath = selPaths[i].getPath();
                String rulLkey = new String();

                String feature = objsSelPath[featLevel].toString();

                DefaultMutableTreeNode node = (DefaultMutableTreeNode) selPaths[i].getPathComponent(selPathCount - 1);
                Object obj = node.getUserObject();
                FeatureNodeValue fnv;
                if (obj instanceof FeatureNodeValue) {
                    fnv = (FeatureNodeValue) obj;
                    m = fnv.getModelType();
                } else {
                    String title = AdminMain.getString("Authorize.Tree.MultiSelRule.Title");
                    String message = AdminMain.getString("Authorize.Tree.MultiSelRule.Text");

                    JOptionPane.showMessageDialog(adminMain.getFrame(), message, title, JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                lstFnv.add(fnv);
                lstselPaths.add(node);
                rulLkey = new String(feature).concat(",").concat(m.name()).concat(",")
                                             .concat(editorID == null ? UID.nullUID.toProductId() : editorID.toProductId());
                lstAllow.add(rulLkey);
                lstUid.add(editorID);
                lst.add(feature);

            }

            AssignLicDialog rulDialog = null;
            rulDialog = new AssignLicDialog(adminMain, lst, lstAllow, info, currentHost.getHostConnection(), typeRules);
            rulDialog.showDialog();

            if (rulDialog.isOKSelected()) {

                for (int i = 0; i < lstAllow.size(); i++) {
                    String rulLkey = lstAllow.get(i);
                    // The model type is read back from the second key field: F,Token,E gives
                    // Token; any other name leaves the model unset.
                    String[] parts = rulLkey.split(",");
                    FeatureAuthorizationListAdminView featurAuthorview = new FeatureAuthorizationListAdminView();
                    featurAuthorview.setFeature(lst.get(i));
                    featurAuthorview.setId(UID.generateUID());
                    featurAuthorview.setLicenseId(null);
                    featurAuthorview.setItems(rulDialog.getListItems());
                    // The rule stores the requested type, while the node takes the dialog's type.
                    featurAuthorview.setRuleType(typeRules);
                    featurAuthorview.setName(rulLkey);
                    featurAuthorview.setEditorId(lstUid.get(i));
                    if (parts[1].compareTo("ConcurrentUser") == 0) {

                        featurAuthorview.setModelType(ModelType.ConcurrentUser);
                    } else
                        if (parts[1].compareTo("Token") == 0) {

                            featurAuthorview.setModelType(ModelType.Token);
                        } else
                            if (parts[1].compareTo("NamedUser") == 0) {

                                featurAuthorview.setModelType(ModelType.NamedUser);
                            }

                    info.put_rule(rulLkey, featurAuthorview.getId());
                    info.put_IDToken(featurAuthorview.getId(), featurAuthorview);
                    info.updateHashRel(featurAuthorview);
                    FeatureNodeValue featureNode = (FeatureNodeValue) lstFnv.get(i);
                    featureNode.setRuleType(rulDialog.getRuleType());

                }
                // After all rules are registered, the dialog is confirmed, the state sent once and
                // the tab rebuilt.
                rulDialog.validRule();
                executeRequest();
                this.refreshUI();
            } else {
                return;
            }

        } else {

            // Single node: the editor comes from the path's second node. Paths longer than
            // featLevel end at a feature or license node; a path one shorter than featLevel ends
            // at an editor node.
            int selPathCount = path.getPathCount();
            Object[] objsSel = path.getPath();
            EditorNodeValue editorNodeVal;

            UID editorID = null;
            ModelType modelT = ModelType.NamedUser;
            String rulLkey = null, editorName = null;
            if (path.getPathComponent(1) instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getPathComponent(1);
                Object obj = node.getUserObject();
                if (obj instanceof EditorNodeValue) {
                    editorNodeVal = (EditorNodeValue) obj;
                    editorID = editorNodeVal.getEditorID();
                    editorName = editorNodeVal.getEditorName();
                    if (objsSel != null) {
                        if (selPathCount > featLevel) {
                            if (path.getPathComponent(2) instanceof DefaultMutableTreeNode) {
                                node = (DefaultMutableTreeNode) path.getPathComponent(2);
                                obj = node.getUserObject();
                                if (obj instanceof ModelTypeNodeValue) {
                                    ModelTypeNodeValue MTNVal = (ModelTypeNodeValue) obj;
                                    modelT = MTNVal.getModelType();
                                }
                            }

                            // The feature name is the text of the node at featLevel.
                            String feature = objsSel[featLevel].toString();

                            rulLkey = new String(feature).concat(",").concat(modelT.name()).concat(",")
                                                         .concat(editorID == null ? UID.nullUID.toProductId()
                                                                                 : editorID.toProductId());
                            boolean curentUserModel = true;
                            // Addind Only Model case
                            int resuHide = 1;
                            if (selPathCount == 2) {
                                curentUserModel = false;
                            }

                            // Addind by FEATURE
                            if (selPathCount == featLevel + 1) {
                                // Feature node: a new rule needs confirmation first; editing goes
                                // straight to the dialog preloaded with the feature rule.
                                if (!bEditRul) {
                                    String title = feature.concat(AdminMain.getString("Authorize.TitleAlert"));
                                    String message = AdminMain.getString("Authorize.ListAlert");

                                    resuHide = JOptionPane.showConfirmDialog(adminMain.getFrame(), message, title, JOptionPane.YES_NO_OPTION);
                                }

                                // treat case new rules or add allow/deny to the
                                // selected rules
                                if ((resuHide == JOptionPane.OK_OPTION) || (bEditRul)) {
                                    AssignLicDialog rulDialog = null;

                                    TokenAdminView tokenInfo = null;
                                    if (!bEditRul) {
                                        rulDialog = new AssignLicDialog(adminMain, editorName, objsSel[featLevel].toString(), info, 0,
                                                                        currentHost.getHostConnection(), typeRules);
                                    } else {

                                        if (info.containsKey_rule(rulLkey)) {
                                            boolean bAutoadd = false;
                                            UID uIDt = info.get_rule(rulLkey);
                                            if (info.containsKey_id(uIDt)) {
                                                tokenInfo = info.get_tokenFromID(uIDt);
                                            }
                                        }
                                        rulDialog = new AssignLicDialog(adminMain, editorName, objsSel[featLevel].toString(), info,
                                                                        0, currentHost.getHostConnection(), tokenInfo, curentUserModel);
                                    }
                                    rulDialog.showDialog();

                                    if (rulDialog.isOKSelected()) {
                                        // Leave if Read Only Hosts
                                        if (currentHost.isReadOnlyMode()) {
                                            // Read-only servers leave after the dialog, so nothing
                                            // is stored.
                                            return;
                                        }
                                        setAllowDenyMultiList(rulDialog, path, editorNodeVal);
                                        rulDialog.validRule();

                                        this.refreshUI();
                                    }
                                }
                                // Addind by FEATURE LEVEL 2 ALLOW
                            } else if (selPathCount == featLevel + 2) {
                                boolean dialogNeedConfirm = false;
                                TokenAdminView tokenInfo = null;
                                // License node: the key gets the first space-separated word of the
                                // license node's text, so for text L 5 the key becomes F,M,E,L.
                                rulLkey = rulLkey.concat(",").concat(objsSel[featLevel + 1].toString().split(" ")[0]);

                                if (info.containsKey_rule(rulLkey)) {
                                    UID uIDt = info.get_rule(rulLkey);
                                    tokenInfo = info.get_tokenFromID(uIDt);

                                } else {
                                    dialogNeedConfirm = true;

                                }
                                // A license without a rule asks for confirmation before the dialog
                                // opens.
                                if (dialogNeedConfirm) {
                                    String title = rulLkey.concat(AdminMain.getString("Authorize.TitleAlert"));
                                    String message = AdminMain.getString("Authorize.ListAlert2");
                                    resuHide = JOptionPane.showConfirmDialog(adminMain.getFrame(), message, title, JOptionPane.YES_NO_OPTION);
                                }
                                if ((resuHide == JOptionPane.OK_OPTION) || (!dialogNeedConfirm)) {
                                    AssignLicDialog rulDialog = null;
                                    if (bEditRul) {
                                        rulDialog = new AssignLicDialog(adminMain, editorName, feature, info, 0,
                                                                        currentHost.getHostConnection(), tokenInfo, curentUserModel);
                                    } else {
                                        rulDialog = new AssignLicDialog(adminMain, editorName, feature, info, 0,
                                                                        currentHost.getHostConnection(), typeRules);
                                    }
                                    rulDialog.showDialog();
                                    if (rulDialog.isOKSelected()) {
                                        // The tab is rebuilt only when setAllowDenyList accepted
                                        // the path.
                                        if (setAllowDenyList(rulDialog, path, editorNodeVal)) {
                                            rulDialog.validRule();
                                            this.refreshUI();
                                        }
                                    }
                                }
                            }

                        } else {
                            // selection in the tree at editor level
                            if ((featLevel == selPathCount + 1)) {

                                // Editor node: the dialog edits or creates the editor rule keyed
                                // by the editor product id.
                                if (hashEditor.containsKey(editorID)) {
                                    editorName = hashEditor.get(editorID);
                                }
                                AssignLicDialog rulDialog = null;

                                if (bEditRul) {
                                    TokenAdminView tokenInfo = null;
                                    if (info.containsKey_rule(editorID.toProductId())) {
                                        UID uIDt = info.get_rule(editorID.toProductId());
                                        tokenInfo = info.get_tokenFromID(uIDt);

                                    }

                                    rulDialog = new AssignLicDialog(adminMain, editorName, currentHost.getHostConnection(), info,
                                                                    tokenInfo);
                                } else {
                                    rulDialog = new AssignLicDialog(adminMain, editorName, currentHost.getHostConnection(), info,
                                                                    typeRules);
                                }
                                rulDialog.showDialog();
                                if (rulDialog.isOKSelected()) {
                                    setAllowDenyList(rulDialog, path, editorNodeVal);
                                    rulDialog.validRule();
                                    this.refreshUI();
                                }
                            }
                        }
                    }
                }
            }
        }
        return;
    }

    /**
     * Adds users to another server. Names already there, compared as name plus class name such as
     * u1-UserNameAdminView, are reported in one dialog each; the rest are sent with operation add
     * as new views keeping the id and name. IOException goes to the caller.
     */
    private void copyUserToServer(ServerConnection newServ, UserNameAdminView[] lstUsers) throws IOException {

        if (lstUsers == null) {
            return;
        }
        if (newServ == null) {
            return;
        }

        IGetAuthorizations getAutMessage = this.getMessageFactory().createGetAuthorizationsMessage();
        IGetAuthorizations getAutResponse = null;
        try {
            getAutResponse = (IGetAuthorizations) newServ.executeMessage(getAutMessage);
            getAutResponse.getHostNames();
            UserNameAdminView[] arrUsers = getAutResponse.getUserNames();
            getAutResponse.getIPRanges();
            getAutResponse.getHostNameGroups();
            getAutResponse.getUserNameGroups();

            String strKey;
            Hashtable<String, UserNameAdminView> hashUser = new Hashtable<String, UserNameAdminView>();

            if (arrUsers != null) {

                for (int i = 0; i < arrUsers.length; i++) {
                    strKey = new String(arrUsers[i].getName()).concat("-").concat(arrUsers[i].getClass().getSimpleName());
                    hashUser.put(strKey, arrUsers[i]);
                }

            }
            // arrCpy marks which inputs are new, so the copy array can be sized exactly with tot.
            boolean[] arrCpy = new boolean[lstUsers.length];
            int tot = 0;
            for (int i = 0; i < lstUsers.length; i++) {

                arrCpy[i] = false;
                strKey = new String(lstUsers[i].getName()).concat("-").concat(lstUsers[i].getClass().getSimpleName());
                if (!hashUser.containsKey(strKey)) {
                    arrCpy[i] = true;
                    tot++;
                } else {
                    String warnMessage1 = AdminMain.getString("AssignLic.Dialog.CopyUser");
                    String title = AdminMain.getString("AssignLic.Dialog.CopyTitle");
                    String warnMessage2 = warnMessage1.concat(lstUsers[i].getName());
                    JOptionPane.showMessageDialog(adminMain.getFrame(), warnMessage2, title, JOptionPane.ERROR_MESSAGE);
                }
            }

            if (tot > 0) {
                UserNameAdminView[] toSet = new UserNameAdminView[tot];
                int k = 0;
                for (int i = 0; i < lstUsers.length; i++) {
                    if (arrCpy[i]) {
                        toSet[k] = new UserNameAdminView();
                        toSet[k].setId(lstUsers[i].getId());
                        toSet[k].setName(lstUsers[i].getName());
                        k++;
                    }
                }

                ISetAuthorizations setAutMessage = this.getMessageFactory().createSetAuthorizationsMessage();
                setAutMessage.setOperation("add");

                setAutMessage.setUserNames(toSet);
                newServ.executeMessage(setAutMessage);

            }

        } catch(IOException ioE) {
            throw ioE;
        }
        return;
    }

    /**
     * Same as copyUserToServer for host names, with the host-specific warning text.
     */
    private void copyHostToServer(ServerConnection newServ, HostNameAdminView[] lstHosts) throws IOException {

        if (lstHosts == null) {
            return;
        }
        if (newServ == null) {
            return;
        }

        IGetAuthorizations getAutMessage = this.getMessageFactory().createGetAuthorizationsMessage();
        IGetAuthorizations getAutResponse = null;
        try {
            getAutResponse = (IGetAuthorizations) newServ.executeMessage(getAutMessage);
            HostNameAdminView[] arrHosts = getAutResponse.getHostNames();
            getAutResponse.getUserNames();
            getAutResponse.getIPRanges();

            String strKey;
            Hashtable<String, HostNameAdminView> hashHost = new Hashtable<String, HostNameAdminView>();

            if (arrHosts != null) {

                for (int i = 0; i < arrHosts.length; i++) {
                    strKey = new String(arrHosts[i].getName()).concat("-").concat(arrHosts[i].getClass().getSimpleName());
                    hashHost.put(strKey, arrHosts[i]);
                }

            }
            boolean[] arrCpy = new boolean[lstHosts.length];
            int tot = 0;
            for (int i = 0; i < lstHosts.length; i++) {

                arrCpy[i] = false;
                strKey = new String(lstHosts[i].getName()).concat("-").concat(lstHosts[i].getClass().getSimpleName());
                if (!hashHost.containsKey(strKey)) {
                    arrCpy[i] = true;
                    tot++;
                } else {
                    String warnMessage1 = AdminMain.getString("AssignLic.Dialog.CopyHost");
                    String title = AdminMain.getString("AssignLic.Dialog.CopyTitle");
                    String warnMessage2 = warnMessage1.concat(lstHosts[i].getName());
                    JOptionPane.showMessageDialog(adminMain.getFrame(), warnMessage2, title, JOptionPane.ERROR_MESSAGE);
                }
            }

            if (tot > 0) {
                HostNameAdminView[] toSet = new HostNameAdminView[tot];
                int k = 0;
                for (int i = 0; i < lstHosts.length; i++) {
                    if (arrCpy[i]) {
                        toSet[k] = new HostNameAdminView();
                        toSet[k].setId(lstHosts[i].getId());
                        toSet[k].setName(lstHosts[i].getName());
                        k++;
                    }
                }

                ISetAuthorizations setAutMessage = this.getMessageFactory().createSetAuthorizationsMessage();
                setAutMessage.setOperation("add");

                setAutMessage.setHostNames(toSet);
                newServ.executeMessage(setAutMessage);

            }
        } catch(IOException ioE) {
            throw ioE;
        }
        return;
    }

    /**
     * Adds IP ranges to another server: existing names are gathered into one error message
     * separated by spaces, and the rest are sent with add, keeping id, name and both addresses.
     */
    private void copyIPToServer (ServerConnection connection, IPRangeAdminView[] ipRangeCopy)
    throws IOException
    {
        if(ipRangeCopy == null)
            return;
        if(connection == null)
            return;
        // Get the current authorizations on the server and add the IP ranges not there yet
        IGetAuthorizations pGetAuthorizations =
           this.getMessageFactory().createGetAuthorizationsMessage();

        String errorText = AdminMain.getString("AssignLic.Dialog.CopyIP");
        String errorTitle = AdminMain.getString("AssignLic.Dialog.CopyTitle");
        boolean duplicate = false;
        try
        {
            IGetAuthorizations results = connection.executeMessage (pGetAuthorizations);
            results.getHostNames();
            results.getUserNames();
            IPRangeAdminView[] currentIPs = results.getIPRanges();
            Hashtable currentAuthHash = new Hashtable();

            if(currentIPs != null)
            {
                for(int i = 0; i < currentIPs.length; i++)
                {
                    currentAuthHash.put(new String(currentIPs[i].getName()).concat("-").concat(currentIPs[i].getClass().getSimpleName()), currentIPs[i]);
                }
            }

            IPRangeAdminView[] newAuthCopy;
            boolean copyAD[] = new boolean[ipRangeCopy.length];
            int copyCount = 0;
            for(int i = 0; i < ipRangeCopy.length; i++)
            {
                copyAD[i] = false;
                if( !(currentAuthHash.containsKey( new String(ipRangeCopy[i].getName()).concat("-").concat(ipRangeCopy[i].getClass().getSimpleName()))) )
                {
                    copyAD[i] = true;
                    copyCount ++;
                }
                else
                {
                    duplicate = true;
                    errorText = errorText.concat(ipRangeCopy[i].getName()).concat(" ");
                }
            }

            if(copyCount>0)
            {
               newAuthCopy = new IPRangeAdminView[copyCount];
               int j = 0;
               for(int i = 0; i < ipRangeCopy.length; i++)
               {
                   if(copyAD[i])
                   {
                       newAuthCopy[j] = new IPRangeAdminView();
                       newAuthCopy[j].setId((ipRangeCopy[i]).getId());
                       newAuthCopy[j].setName((ipRangeCopy[i]).getName());
                       newAuthCopy[j].setLowAddress((ipRangeCopy[i]).getLowAddress());
                       newAuthCopy[j].setHighAddress((ipRangeCopy[i]).getHighAddress());
                       j++;
                   }
               }

               ISetAuthorizations pSetAuthorizations =
                        this.getMessageFactory().createSetAuthorizationsMessage();
               pSetAuthorizations.setOperation("add");
               pSetAuthorizations.setIPRanges(newAuthCopy);
               connection.executeMessage (pSetAuthorizations);
            }
            if(duplicate==true)
               JOptionPane.showMessageDialog(adminMain.getFrame(), errorText, errorTitle,
                                             JOptionPane.ERROR_MESSAGE);
        }
        catch (IOException ioe)
        {
           throw ioe;
        }
    }

    /**
     * Copies group definitions. For each host group its hosts are copied first through
     * copyHostToServer, then the group is sent with add as a one-element array. User groups copy
     * their users through copyUserToServer and fill the message's user group field.
     */
    private void copyUserHostGroupToServer(ServerConnection connection, HostNameGroupAdminView[] hostGroupCopy, UserNameGroupAdminView[] userGroupCopy)
    {
        if(connection != null)
        {
            try
            {
                ISetAuthorizations pSetAuthorizations =
                        getMessageFactory().createSetAuthorizationsMessage();
                pSetAuthorizations.setOperation("add");
                if(hostGroupCopy != null)
                {
                  for(int i = 0; i < hostGroupCopy.length; i++)
                  {
                      copyHostToServer(connection,(hostGroupCopy[i]).getHostNames());
                      HostNameGroupAdminView[] hostCopyList = new HostNameGroupAdminView[1];
                      HostNameGroupAdminView hostCopy = new HostNameGroupAdminView();
                      hostCopy.setId((hostGroupCopy[i]).getId());
                      hostCopy.setName((hostGroupCopy[i]).getName());
                      hostCopy.setHostNames((hostGroupCopy[i]).getHostNames());
                      hostCopyList[0] = hostCopy;
                      pSetAuthorizations.setHostNameGroups(hostCopyList);
                      connection.executeMessage (pSetAuthorizations);
                  }
                }
                if(userGroupCopy != null)
                {
                  for(int i = 0; i < userGroupCopy.length; i++)
                  {
                      copyUserToServer(connection,(userGroupCopy[i]).getUserNames());
                      UserNameGroupAdminView[] userCopyList = new UserNameGroupAdminView[1];
                      UserNameGroupAdminView userCopy = new UserNameGroupAdminView();
                      userCopy.setId((userGroupCopy[i]).getId());
                      userCopy.setName((userGroupCopy[i]).getName());
                      userCopy.setUserNames((userGroupCopy[i]).getUserNames());
                      userCopyList[0] = userCopy;
                      pSetAuthorizations.setUserNameGroups(userCopyList);
                  }
                }
            }
            catch (IOException ioe)
            {
            }
        }
    }

    /**
     * Copies the selected groups to another server. Every identity and group on the target is
     * keyed as name plus class name; a selected group whose key exists stops the copy with an
     * error and returns 1. Otherwise the target's whole state is sent back with set, plus the
     * group under a new UID and its members.
     */
    private int copyGroupToServer (ServerConnection connection)
    {
      int returnCode = 1;
      if(connection != null)
      {
          IGetAuthorizations pGetAuthorizations =
           this.getMessageFactory().createGetAuthorizationsMessage();
          Hashtable currentAuthHash = new Hashtable();
          try
          {
              IGetAuthorizations results = connection.executeMessage (pGetAuthorizations);
              HostNameGroupAdminView[] currentHostGroups = results.getHostNameGroups();
              UserNameGroupAdminView[] currentUserGroups = results.getUserNameGroups();
              IPRangeGroupAdminView[] currentIPRangeGroups = results.getIPRangeGroups();
              UserNameAdminView[] currentUsers = results.getUserNames();
              HostNameAdminView[] currentHosts = results.getHostNames();
              IPRangeAdminView[] currentIPs = results.getIPRanges();

              for(int i = 0; i < currentUsers.length; i++)
              {
                  currentAuthHash.put(new String(currentUsers[i].getName()).concat("-").concat(currentUsers[i].getClass().getSimpleName()), currentUsers[i]);
              }
              for(int i = 0; i < currentHosts.length; i++)
              {
                  currentAuthHash.put(new String(currentHosts[i].getName()).concat("-").concat(currentHosts[i].getClass().getSimpleName()), currentHosts[i]);
              }
              for(int i = 0; i < currentIPs.length; i++)
              {
                  currentAuthHash.put(new String(currentIPs[i].getName()).concat("-").concat(currentIPs[i].getClass().getSimpleName()), currentIPs[i]);
              }
              for(int i = 0; i < currentHostGroups.length; i++)
              {
                  currentAuthHash.put(new String(currentHostGroups[i].getName()).concat("-").concat(currentHostGroups[i].getClass().getSimpleName()), currentHostGroups[i]);
              }
              for(int i = 0; i < currentUserGroups.length; i++)
              {
                  currentAuthHash.put(new String(currentUserGroups[i].getName()).concat("-").concat(currentUserGroups[i].getClass().getSimpleName()), currentUserGroups[i]);
              }
              for(int i = 0; i < currentIPRangeGroups.length; i++)
              {
                  currentAuthHash.put(new String(currentIPRangeGroups[i].getName()).concat("-").concat(currentIPRangeGroups[i].getClass().getSimpleName()), currentIPRangeGroups[i]);
              }
              int[] rowVals = listGroup.getSelectedRows();
              // Uses the rows selected now, converted through grpSorter.
              for(int i = 0; i < listGroup.getSelectedRowCount(); i++)
              {
                  TokenAdminView groupValue = groupModel.getValueAt(grpSorter.viewToModel(rowVals[i]));
                  String sName = groupValue.getName();
                  if( currentAuthHash.containsKey( new String(groupValue.getName()).concat("-").concat(groupValue.getClass().getSimpleName()) ))
                  {
                      String errorTitle = AdminMain.getString("AssignLic.Dialog.CopyTitle");
                      String errorText = new String();
                      if(groupValue instanceof HostNameGroupAdminView)
                        errorText = errorText.concat(AdminMain.getString("AssignLic.Dialog.CopyHostGroup"));
                      else if(groupValue instanceof HostNameAdminView)
                        errorText = errorText.concat(AdminMain.getString("AssignLic.Dialog.CopyHost"));
                      else if(groupValue instanceof UserNameGroupAdminView)
                        errorText = errorText.concat(AdminMain.getString("AssignLic.Dialog.CopyUserGroup"));
                      else if(groupValue instanceof UserNameAdminView)
                        errorText = errorText.concat(AdminMain.getString("AssignLic.Dialog.CopyUser"));
                      else if(groupValue instanceof IPRangeGroupAdminView)
                        errorText = errorText.concat(AdminMain.getString("AssignLic.Dialog.CopyIPGroup"));
                      else if(groupValue instanceof IPRangeAdminView)
                        errorText = errorText.concat(AdminMain.getString("AssignLic.Dialog.CopyIP"));
                      errorText = errorText.concat(sName);
                      JOptionPane.showMessageDialog(adminMain.getFrame(), errorText, errorTitle,
                                                    JOptionPane.ERROR_MESSAGE);
                      return returnCode;
                  }
                  else
                  {
                      if(groupValue instanceof HostNameGroupAdminView)
                      {
                          HostNameGroupAdminView[] currentHostGroupAdd = results.getHostNameGroups();
                          if(currentHostGroupAdd!=null)
                          {
                              ISetAuthorizations pSetAuthorizations =
                                    this.getMessageFactory().createSetAuthorizationsMessage();
                              pSetAuthorizations.setOperation("set");

                              Hashtable currentHostAuthHash = new Hashtable();
                              // Host groups stop with an error if any member host name is already
                              // on the target; user and IP groups instead add only their missing
                              // members.
                              for(int j = 0; j < currentHosts.length; j++)
                              {
                                  currentHostAuthHash.put(currentHosts[j].getName(), currentHosts[j]);
                              }
                              HostNameAdminView[] selectedHosts = ((HostNameGroupAdminView)groupValue).getHostNames();
                              for(int j = 0; j < selectedHosts.length; j++)
                              {
                                  if( currentHostAuthHash.containsKey( selectedHosts[j].getName() ))
                                  {
                                      String errorTitle = AdminMain.getString("Authorize.GroupDef.ErrorDup");
                                      String errorText = AdminMain.getString("Authorize.GroupDef.Error.Text");
                                      errorTitle = errorTitle.concat(selectedHosts[j].getName());
                                      JOptionPane.showMessageDialog (adminMain.getFrame(), errorTitle, errorText, JOptionPane.ERROR_MESSAGE);
                                      return returnCode;
                                  }
                                  else
                                      currentHostAuthHash.put(selectedHosts[j].getName(),selectedHosts[j]);
                              }

                              // The target's groups are kept and one slot appended for the new
                              // group.
                              HostNameGroupAdminView[] newHostGroups = new HostNameGroupAdminView[currentHostGroupAdd.length+1];
                              int j = 0;
                              for(j = 0; j < currentHostGroupAdd.length; j++)
                              {
                                  newHostGroups[j] = currentHostGroupAdd[j];
                              }
                              newHostGroups[currentHostGroupAdd.length] = new HostNameGroupAdminView();
                              newHostGroups[currentHostGroupAdd.length].setId(UID.generateUID());
                              newHostGroups[currentHostGroupAdd.length].setName(sName);
                              newHostGroups[currentHostGroupAdd.length].setHostNames(selectedHosts);
                              //
                              // Get the Hosts
                              //
                              HostNameAdminView[] newHosts = new HostNameAdminView[currentHostAuthHash.size()];
                              // The host array is sized from the table after the new hosts were
                              // added.
                              j = 0;
                              Enumeration hEnum = currentHostAuthHash.elements();
                              while( hEnum.hasMoreElements() )
                              {
                                  newHosts[j] = (HostNameAdminView)hEnum.nextElement();
                                  j++;
                              }
                              pSetAuthorizations.setHostNames(newHosts);
                              pSetAuthorizations.setHostNameGroups(newHostGroups);
                              pSetAuthorizations.setIPRanges(results.getIPRanges());
                              pSetAuthorizations.setIPRangeGroups(results.getIPRangeGroups());
                              pSetAuthorizations.setUserNameGroups(results.getUserNameGroups());
                              pSetAuthorizations.setUserNames(results.getUserNames());
                              pSetAuthorizations.setAllowDenyLists(results.getAllowDenyLists());
                              pSetAuthorizations.setOfflineRestrictions(results.getOfflineRestrictions());
                              connection.executeMessage (pSetAuthorizations);
                          }
                      }
                      else if(groupValue instanceof UserNameGroupAdminView)
                      {
                          ISetAuthorizations pSetAuthorizations =
                                this.getMessageFactory().createSetAuthorizationsMessage();
                          pSetAuthorizations.setOperation("set");

                          Hashtable currentUserAuthHash = new Hashtable();
                          for(int j = 0; j < currentUsers.length; j++)
                          {
                              currentUserAuthHash.put(currentUsers[j].getName(), currentUsers[j]);
                          }
                          UserNameAdminView[] selectedUsers = ((UserNameGroupAdminView)groupValue).getUserNames();
                          for(int j = 0; j < selectedUsers.length; j++)
                          {
                              if(!currentUserAuthHash.containsKey(selectedUsers[j].getName()))
                              {
                                  currentUserAuthHash.put(selectedUsers[j].getName(),selectedUsers[j]);
                              }
                          }

                          UserNameGroupAdminView[] newUserGroups = new UserNameGroupAdminView[currentUserGroups.length + 1];
                          for(int j = 0; j < currentUserGroups.length; j++)
                          {
                              newUserGroups[j] = currentUserGroups[j];
                          }
                          newUserGroups[currentUserGroups.length] = new UserNameGroupAdminView();
                          newUserGroups[currentUserGroups.length].setId(UID.generateUID());
                          newUserGroups[currentUserGroups.length].setName(sName);
                          newUserGroups[currentUserGroups.length].setUserNames(selectedUsers);
                          //
                          // Get the Users
                          //
                          UserNameAdminView[] newUsers = new UserNameAdminView[currentUserAuthHash.size()];
                          int j = 0;
                          Enumeration uEnum = currentUserAuthHash.elements();
                          while( uEnum.hasMoreElements() )
                          {
                              newUsers[j] = (UserNameAdminView)uEnum.nextElement();
                              j++;
                          }
                          pSetAuthorizations.setUserNames(newUsers);
                          pSetAuthorizations.setUserNameGroups(newUserGroups);

                          pSetAuthorizations.setIPRanges(results.getIPRanges());
                          pSetAuthorizations.setIPRangeGroups(results.getIPRangeGroups());
                          pSetAuthorizations.setHostNameGroups(results.getHostNameGroups());
                          pSetAuthorizations.setHostNames(results.getHostNames());
                          pSetAuthorizations.setAllowDenyLists(results.getAllowDenyLists());
                          pSetAuthorizations.setOfflineRestrictions(results.getOfflineRestrictions());

                          returnCode = connection.executeMessage (pSetAuthorizations).getReturnCode();
                      }
                      else if(groupValue instanceof IPRangeGroupAdminView)
                      {
                          ISetAuthorizations pSetAuthorizations =
                                this.getMessageFactory().createSetAuthorizationsMessage();
                          pSetAuthorizations.setOperation("set");

                          Hashtable currentIPRangeAuthHash = new Hashtable();
                          for(int j = 0; j < currentIPs.length; j++)
                          {
                              currentIPRangeAuthHash.put(currentIPs[j].getName(), currentIPs[j]);
                          }
                          IPRangeAdminView[] selectedIPRanges = ((IPRangeGroupAdminView)groupValue).getIpRanges();
                          for(int j = 0; j < selectedIPRanges.length; j++)
                          {
                              if(!currentIPRangeAuthHash.containsKey(selectedIPRanges[j].getName()))
                              {
                                  currentIPRangeAuthHash.put(selectedIPRanges[j].getName(),selectedIPRanges[j]);
                              }
                          }

                          IPRangeGroupAdminView[] newIPGroups = new IPRangeGroupAdminView[currentIPRangeGroups.length + 1];
                          for(int j = 0; j < currentIPRangeGroups.length; j++)
                          {
                              newIPGroups[j] = currentIPRangeGroups[j];
                          }
                          newIPGroups[currentIPRangeGroups.length] = new IPRangeGroupAdminView();
                          newIPGroups[currentIPRangeGroups.length].setId(UID.generateUID());
                          newIPGroups[currentIPRangeGroups.length].setName(sName);
                          newIPGroups[currentIPRangeGroups.length].setIpRanges(selectedIPRanges);
                          //
                          // Get the IPRanges
                          //
                          IPRangeAdminView[] newIPRanges = new IPRangeAdminView[currentIPRangeAuthHash.size()];
                          int j = 0;
                          Enumeration iEnum = currentIPRangeAuthHash.elements();
                          while( iEnum.hasMoreElements() )
                          {
                              newIPRanges[j] = (IPRangeAdminView)iEnum.nextElement();
                              j++;
                          }

                          pSetAuthorizations.setUserNames(results.getUserNames());
                          pSetAuthorizations.setUserNameGroups(results.getUserNameGroups());
                          pSetAuthorizations.setIPRanges(newIPRanges);
                          pSetAuthorizations.setIPRangeGroups(newIPGroups);
                          pSetAuthorizations.setHostNameGroups(results.getHostNameGroups());
                          pSetAuthorizations.setHostNames(results.getHostNames());
                          pSetAuthorizations.setAllowDenyLists(results.getAllowDenyLists());
                          pSetAuthorizations.setOfflineRestrictions(results.getOfflineRestrictions());

                          returnCode = connection.executeMessage (pSetAuthorizations).getReturnCode();
                      }
                  }
              }
              return returnCode;
          }
          catch (IOException ioe)
          {
              return returnCode;
          }
      }
      return returnCode;
    }
	
	// copies the rule subtree to the given server
	// returns the status of the execution
	
	private int copyRuleToServer(ServerConnection server, FeatureAuthorizationListAdminView copyRule)
	{
		// Copies one rule to another server. A feature not active there is reported but the copy
		// goes on. Users and hosts named in the rule, directly or through groups, are collected by
		// name, and any name already on the target stops the copy. Hosts, users and groups are
		// then added and the rule sent with add. Returns the server's code, or 1 when nothing was
		// sent.
		int status = 1;
		
		// test if there is a valid rule to copy
		
		if (server != null && copyRule != null) {
			try {
				// get the active features from the server
				ConcurrentFeatureAdminView[] fList = server.executeMessage(getMessageFactory().createGetActiveConcurrentFeaturesMessage()).getFeatures();
				// test if the copied rule feature is active on the server
				boolean featureFound = false;
				String featureName = copyRule.getFeature();
				for (int i = 0; i < fList.length; i++) {
					if (featureName.compareTo(fList[i].getFeature()) == 0) {
						// the feature has been found
						featureFound = true;
						break;
					}
				}
				
				// display help box in case the feature has not been found on the destination server
				if (!featureFound) {
					String errorMessage = AdminMain.getString("Authorize.Tree.CopyListNoFeat");
					String errorTitle = AdminMain.getString("Authorize.Tree.CopyListTitle");
					JOptionPane.showMessageDialog(adminMain.getFrame(), errorMessage, errorTitle, JOptionPane.ERROR_MESSAGE);
				}
				
				// now iterate through the rule items to collect all users and hosts and create groups
				// collected user names, group names, host names and group names are placed into hashtables
				// to eliminate duplicates
			
				Hashtable hosts = new Hashtable();
				Hashtable users = new Hashtable();
				Hashtable userGroups = new Hashtable();
				Hashtable hostGroups = new Hashtable();
				
				// first get all existing users, hosts on the server to be sure not to override them
				IGetAuthorizations getAuth = server.executeMessage(getMessageFactory().createGetAuthorizationsMessage());
				UserNameGroupAdminView[] userNameGroups = getAuth.getUserNameGroups();
				HostNameGroupAdminView[] hostNameGroups = getAuth.getHostNameGroups();
				UserNameAdminView[] userNames = getAuth.getUserNames();
				HostNameAdminView[] hostNames = getAuth.getHostNames();
				
				// now iterate trough the rules
				AuthorizationListItem[] items = copyRule.getItems();
				
				// Counters size the copy arrays built from the tables below.
				int nbCopyUsers = 0;
				int nbCopyHosts = 0;
				int nbCopyUserGroups = 0;
				int nbCopyHostGroups = 0;
				
				for (int i = 0; i < items.length; i++) {
					FilterItemAdminView view = (FilterItemAdminView) items[i].getToken();
					if (view instanceof UserNameAdminView) {
						if (!users.containsKey(view.getName())) {
							users.put(view.getName(), (UserNameAdminView)view);
							nbCopyUsers++;
						}
					} else if (view instanceof HostNameAdminView) {
						if (!hosts.containsKey(view.getName())) {
							hosts.put(view.getName(), (HostNameAdminView)view);
							nbCopyHosts++;
						}
					} else if (view instanceof HostNameGroupAdminView) {
						if (!hostGroups.containsKey(view.getName()))
							hostGroups.put(view.getName(), (HostNameGroupAdminView)view);
						HostNameAdminView hostGroup[] = ((HostNameGroupAdminView)view).getHostNames();
						// add all hosts from the host group in the hosts table
						for (int index = 0; index < hostGroup.length; index++) {
							if (!hosts.containsKey(hostGroup[index].getName())) {
								hosts.put(hostGroup[index].getName(), hostGroup[index]);
								nbCopyHosts++;
							}
						}
						nbCopyHostGroups++;
					} else if (view instanceof UserNameGroupAdminView) {
						if (!userGroups.containsKey(view))
							userGroups.put(view.getName(), (UserNameGroupAdminView)view);
						UserNameAdminView userGroup[] = ((UserNameGroupAdminView)view).getUserNames();
						// add all users from the user group in the users table
						for (int index = 0; index < userGroup.length; index++) {
							if (!users.containsKey(userGroup[index].getName())) {
								users.put(userGroup[index].getName(), userGroup[index]);
								nbCopyUsers++;
							}
						}
						nbCopyUserGroups++;
					} // if
				} // for
				
				// now iterate trough the users, hosts and groups to check of duplicates with the current server
				for (int index = 0; index < hostNames.length; index++) {
					// Any overlap with the target's hosts, users, host groups or user groups is
					// reported and returns 1 before anything is written.
					if (hosts.containsKey(hostNames[index].getName())) {
						// this host already exists on the server
						String errorMessage = AdminMain.getString("Authorize.Tree.CopyRuleError.Text");
						String errorTitle = AdminMain.getString("Authorize.Tree.CopyRuleError.Title");
						errorMessage = errorMessage.concat(hostNames[index].getName());
						JOptionPane.showMessageDialog(adminMain.getFrame(), errorMessage, errorTitle, JOptionPane.ERROR_MESSAGE);
						return status;
					}
				}
				// now iterate trough the users to check of duplicates with the current server
				for (int index = 0; index < userNames.length; index++) {
					if (users.containsKey(userNames[index].getName())) {
						// this user already exists on the server
						String errorMessage = AdminMain.getString("Authorize.Tree.CopyRuleError.Text");
						String errorTitle = AdminMain.getString("Authorize.Tree.CopyRuleError.Title");
						errorMessage = errorMessage.concat(userNames[index].getName());
						JOptionPane.showMessageDialog(adminMain.getFrame(), errorMessage, errorTitle, JOptionPane.ERROR_MESSAGE);
						return status;
					}
				}
				// now iterate trough the host groups to check of duplicates with the current server
				for (int index = 0; index < hostNameGroups.length; index++) {
					HostNameAdminView[] list = hostNameGroups[index].getHostNames();
					// first check if the server already possesses a group with the same name
					if (hostGroups.containsKey(hostNameGroups[index].getName())) {
						String errorMessage = AdminMain.getString("Authorize.Tree.CopyRuleError.Text");
						String errorTitle = AdminMain.getString("Authorize.Tree.CopyRuleError.Title");
						errorMessage = errorMessage.concat(hostNameGroups[index].getName());
						JOptionPane.showMessageDialog(adminMain.getFrame(), errorMessage, errorTitle, JOptionPane.ERROR_MESSAGE);
						return status;
					}
					// now also check if any of the hosts in the group is also existing on the server
					for (int n = 0; n < list.length; n++) {
						if (hosts.containsKey(list[n].getName())) {
							// this host already exists on the server
							String errorMessage = AdminMain.getString("Authorize.Tree.CopyRuleError.Text");
							String errorTitle = AdminMain.getString("Authorize.Tree.CopyRuleError.Title");
							errorMessage = errorMessage.concat(list[n].getName());
							JOptionPane.showMessageDialog(adminMain.getFrame(), errorMessage, errorTitle, JOptionPane.ERROR_MESSAGE);
							return status;
						} // if
					} // for
				} // for
				
				// now iterate trough the user groups to check of duplicates with the current server
				for (int index = 0; index < userNameGroups.length; index++) {
					UserNameAdminView[] list = userNameGroups[index].getUserNames();
					// first check if the server already possesses a group with the same name
					if (userGroups.containsKey(userNameGroups[index].getName())) {
						String errorMessage = AdminMain.getString("Authorize.Tree.CopyRuleError.Text");
						String errorTitle = AdminMain.getString("Authorize.Tree.CopyRuleError.Title");
						errorMessage = errorMessage.concat(userNameGroups[index].getName());
						JOptionPane.showMessageDialog(adminMain.getFrame(), errorMessage, errorTitle, JOptionPane.ERROR_MESSAGE);
						return status;
					}
					// now also check if any of the users in the group is also existing on the server
					for (int n = 0; n < list.length; n++) {
						if (users.containsKey(list[n].getName())) {
							// this user already exists on the server
							String errorMessage = AdminMain.getString("Authorize.Tree.CopyRuleError.Text");
							String errorTitle = AdminMain.getString("Authorize.Tree.CopyRuleError.Title");
							errorMessage = errorMessage.concat(list[n].getName());
							JOptionPane.showMessageDialog(adminMain.getFrame(), errorMessage, errorTitle, JOptionPane.ERROR_MESSAGE);
							return status;
						} // if
					} // for
				} // for
				
				// now build the final list of users, usergroups, hosts and hostgroups
				// that will be created on the destination server
				UserNameAdminView copyUsers[] = new UserNameAdminView[nbCopyUsers];
				HostNameAdminView copyHosts[] = new HostNameAdminView[nbCopyHosts];
				UserNameGroupAdminView copyUserGroups[] = new UserNameGroupAdminView[nbCopyUserGroups];
				HostNameGroupAdminView copyHostGroups[] = new HostNameGroupAdminView[nbCopyHostGroups];
				
				// Arrays are filled from the tables in their enumeration order.
				Enumeration elements = users.keys();
				int pos = 0;
				while (elements.hasMoreElements()) {
					UserNameAdminView view = (UserNameAdminView)users.get((String) elements.nextElement());
					copyUsers[pos++] = view;
				}
				elements = hosts.keys();
				pos = 0;
				while (elements.hasMoreElements()) {
					HostNameAdminView view = (HostNameAdminView)hosts.get((String) elements.nextElement());
					copyHosts[pos++] = view;
				}
				elements = hostGroups.keys();
				pos = 0;
				while (elements.hasMoreElements()) {
					HostNameGroupAdminView view = (HostNameGroupAdminView)hostGroups.get((String) elements.nextElement());
					copyHostGroups[pos++] = view;
				}
				elements = userGroups.keys();
				pos = 0;
				while (elements.hasMoreElements()) {
					UserNameGroupAdminView view = (UserNameGroupAdminView)userGroups.get((String) elements.nextElement());
					copyUserGroups[pos++] = view;
				}
				
				// users, hosts, usergroups and hostgroups will now be copied to the destination server
				
				copyHostToServer(server, copyHosts);
				copyUserToServer(server, copyUsers);
				copyUserHostGroupToServer(server, copyHostGroups, copyUserGroups);
				
				// now the rule will be copied to the destination server
				
				ISetAuthorizations setAuth = getMessageFactory().createSetAuthorizationsMessage();
				setAuth.setOperation("add");
				FeatureAuthorizationListAdminView copyList[] = new FeatureAuthorizationListAdminView[1];
				copyList[0] = copyRule;
				setAuth.setAllowDenyLists(copyList);
				setAuth.setUserNames(copyUsers);
				setAuth.setUserNameGroups(copyUserGroups);
				
				// send the message to the destination server
				
				status = server.executeMessage(setAuth).getReturnCode();
			} catch (IOException exception) {
				// the copy failed; the failure status is returned
			}
		} else {
			String errorMessage = AdminMain.getString("Authorize.Tree.CopyListError");
			String errorTitle = AdminMain.getString("Authorize.Tree.CopyListTitle");
			JOptionPane.showMessageDialog(adminMain.getFrame(), errorMessage, errorTitle, JOptionPane.ERROR_MESSAGE);
		}
		return status;
	}

	// refreshes the server combo to display a new set of servers
	// it will try to select the new server having the same computer name as the former
	// currently selected one
	// will return the instance of the server selected
	
	private ServerConnection refreshConnection()
	{
		// Prefers the combo entry with the same computer name as the connected current host;
		// otherwise takes the first entry. The choice is selected in the combo and returned; null
		// when the combo is empty or the connected computer is no longer listed.
		ServerConnection newServer = null;
		if (currentHost != null && currentHost.isConnected()) {
			ServerConnection server = null;
			// search for the connection having the same name
			for (int i = 0; i < serverCombo.getItemCount(); i++) {
				ServerConnection conn = (ServerConnection)serverCombo.getItemAt(i);
				if (conn.getComputerName().equals(currentHost.getComputerName())) {
					server = conn;
					break;
				}
			}				
			if (server != null) {
				newServer = server;
			}
		} else {
			// use the first one
			if (serverCombo.getItemCount() > 0)
				newServer = (ServerConnection)serverCombo.getItemAt(0);
		}
		
		if (newServer != null) {
			serverCombo.setSelectedItem(newServer);
			return newServer;
		}
		return null;
	}
	
	/**
	 * Appends an HTML label for a tree node to nodelabel: the feature name, feature,license for
	 * license nodes, or the editor name, inside a bold centred tag coloured by rule type. A null
	 * label is returned unchanged.
	 */
	private String addColorOfRule(String nodelabel, Object obj)
	{
		if (nodelabel==null) return nodelabel;
		// Objects of another type keep the ALLOW colour and an empty label.
		RuleType type = RuleType.ALLOW;
		String featureLabel = new String();
		
		if (obj instanceof FeatureNodeValue)
		{
			FeatureNodeValue nodevalue = (FeatureNodeValue)obj;
			featureLabel =nodevalue.getFeatureName();
			type = nodevalue.getRuleType();
		}
		else 
		{
			if (obj instanceof AllowDenyNodeValue)
			{
				AllowDenyNodeValue nodevalue = (AllowDenyNodeValue)obj;
				type = nodevalue.getRuleType();
				featureLabel =nodevalue.getFeature().concat(",").concat(nodevalue.getLicenseID().toProductId());
			}
			else
				if (obj instanceof EditorNodeValue)
				{
					EditorNodeValue nodevalue = (EditorNodeValue)obj;
					type = nodevalue.getRuleType();
					featureLabel =nodevalue.getEditorName();
				}
		}
		
		if (type == RuleType.ALLOW)
			nodelabel = nodelabel.concat("<center><b style='color:rgb(119,233,85);'>");
		else if (type == RuleType.DENY)
			nodelabel = nodelabel.concat("<center><b style='color:rgb(255,180,167);'>");
		else if (type == RuleType.LIMIT)
			nodelabel = nodelabel.concat("<center><b style='color:rgb(237,204,3);'>");	
		else if (type == RuleType.RESERVE)
			nodelabel = nodelabel.concat("<center><b style='color:rgb(134,210,248);'>");			
		
		nodelabel = nodelabel.concat(featureLabel);		
		
		nodelabel = nodelabel.concat("</b></center>");
		
		/*HTML convert table
		 * ALLOW	#77E955
		 * DENY		#FFB4A7
		 * LIMIT	#EDCC03
		 * RESERVE	#86D2F8*/

		return nodelabel;
	}
	
	/**
	 * True when a license, feature or editor node value carries a rule type; false for null, for
	 * those values without one, and for any other object.
	 */
	private boolean hasRule(Object obj)
	{
		if (obj==null) return false;
		if (obj instanceof AllowDenyNodeValue)
		{
			AllowDenyNodeValue nodevalue = (AllowDenyNodeValue)obj;
			if (nodevalue.getRuleType()==null)
				return false;
		} else
		{
			if (obj instanceof FeatureNodeValue)
			{
				FeatureNodeValue nodevalue = (FeatureNodeValue)obj;
				if (nodevalue.getRuleType()==null)
					return false;
			}
			else
			{
				if (obj instanceof EditorNodeValue)
				{
					EditorNodeValue nodevalue = (EditorNodeValue)obj;
					return nodevalue.getRuleType()==null?false:true;
				}
				else
					return false;
			}
				
		}

		return true;
	}
}
