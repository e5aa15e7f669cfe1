/*
 * Shows the license tree (editors, model types, features and feature attribute values) as a Swing
 * tree for administering authorization rules. Construction walks the tree once with
 * expandAndScroll, which sorts nodes into expand and collapse lists. On the same walk,
 * write_rule_data can append one trace line per ruled feature to a file chosen by environment
 * variables. Clicks reach the inner TreeMouseAdapter: a double-click calls createRuleOnNode
 * directly, and a right-click opens a TreeMenu. Both paths open an AssignLicDialog and, on OK,
 * hand the rule to the owning tab's setRuleOnNode. The tab, its current server and the static
 * trace writer are shared by all these steps.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.authorization.AuthorizationListItem;
import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.FilterItemAdminView;
import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.authorization.IPRangeGroupAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;
import com.lanvebex.licensing.data.LicenseTreeEditor;
import com.lanvebex.licensing.data.LicenseTreeFeature;
import com.lanvebex.licensing.data.LicenseTreeFeatureAttributeValue;
import com.lanvebex.licensing.data.LicenseTreeModelType;
import com.lanvebex.licensing.data.LicenseTreeNode;

import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Authorization Tree view
 */
public class AuthorizationTree extends JTree
{	
	/**
	 * Connection taken from the tab at construction; it stays null if the tab is null, and later
	 * dialogs call getHostConnection on it.
	 */
	private ServerConnection server;
	private AuthorizeAdminTab mainTab;
	/**
	 * Nodes filled by expandAndScroll in post-order (children before parents); the constructor
	 * makes each one visible.
	 */
	private Vector<LicenseTreeNode> expandNodes = new Vector<LicenseTreeNode>();
	/**
	 * Nodes collapsed by the constructor after all expand-list nodes are shown; this always
	 * includes every attribute-value node.
	 */
	private Vector<LicenseTreeNode> collapseNodes = new Vector<LicenseTreeNode>();

	

	/**
	 * The four environment values are read once, when the class loads. Tracing runs only when this
	 * first one is non-null.
	 */
	public static String odtmode = System.getenv("ADL_ODT_TMP");
	public static String record  = System.getenv("CATRECORDCAPTURE");
	public static String replay  = System.getenv("CATRECORDREPLAY");
	public static String slash   = System.getenv("ADL_ODT_SLASH");
	/**
	 * Static, so every tree instance shares one trace writer. It is opened and closed inside a
	 * single constructor call.
	 */
	public static BufferedWriter output = null;
	
	/**
	 * Base file name for the trace when recording; it is joined to the record directory and the
	 * separator value.
	 */
	String refname = new String("rule_rec_data.txt");
	/**
	 * Base file name for the trace when replaying; it is joined to the odtmode directory rather
	 * than the replay one.
	 */
	String outname = new String("rule_out_data.txt");


	public AuthorizationTree(AuthorizeAdminTab tab, DefaultMutableTreeNode rootTree)
	{
		// The superclass builds its own model from the root, but it is replaced just below so a
		// local reference can serve getPathToRoot.
		super(rootTree);
		setName("Licenses");
		
		DefaultTreeModel model = new DefaultTreeModel(rootTree);
		setModel(model);
		setScrollsOnExpand(true);
		// A count of 0 means clicks never toggle expansion, so a double-click is left free to open
		// the rule dialog.
		setToggleClickCount(0);
		mainTab = tab;
		
		// The trace file is chosen only when exactly one of record and replay is set. If both or
		// neither is set, ficname stays null and nothing is written.
		if (odtmode != null)
		{
			String ficname = null;
			
			if (record != null && replay == null) {		
				// Example: record "/r" with separator "/" gives "/r/rule_rec_data.txt".
				ficname = new String(record).concat(slash).concat(refname);
			}else{
				if (replay != null && record == null) {	
					ficname = new String(odtmode).concat(slash).concat(outname);
				}
			}		
			if (ficname != null) {
			File ficrecord = new File(ficname);			
			try {
				ficrecord.createNewFile();
				// FileWriter truncates an existing file, so each tree construction starts the
				// trace afresh. If this fails, output stays null and write_rule_data returns at
				// once.
				output = new BufferedWriter(new FileWriter(ficrecord));
			} catch (IOException e2) {
				e2.printStackTrace();
			}		
			}
		}
	
		
		// With no tab, there is no server and no expand/collapse pass, but the listener and
		// rendering below are still installed.
		if (mainTab != null) // should not be null
		{
			server = mainTab.getCurrentServer();

			// Decide which nodes to expand and which to collapse
			for (int i = 0; i < rootTree.getChildCount(); i++)
			{
				LicenseTreeNode node = (LicenseTreeNode) rootTree.getChildAt(i);
				// Each top-level child is walked recursively. The walk fills both node lists and
				// writes trace lines as a side effect.
				expandAndScroll(node);
			}

			Enumeration<LicenseTreeNode> enumNodes = expandNodes.elements(); 
			while (enumNodes.hasMoreElements())
			{
				LicenseTreeNode node = enumNodes.nextElement();	
				TreeNode[] treeNode = model.getPathToRoot(node);
				TreePath path = new TreePath(treeNode);				
				// scrollPathToVisible expands every ancestor of the path so that node becomes
				// visible; it is not itself expanded by this call.
				scrollPathToVisible(path);
			}
			
			
			Enumeration<LicenseTreeNode> enumNodes1 = collapseNodes.elements();
			while (enumNodes1.hasMoreElements())
			{
				LicenseTreeNode node = enumNodes1.nextElement();	
				TreeNode[] treeNode = model.getPathToRoot(node);
				TreePath path = new TreePath(treeNode);
				// Collapsing runs after all expansions, so a node on both sides ends up collapsed.
				// Attribute values are collapsed even when their parent was just opened.
				collapsePath(path);				
			}
		}

		// Listener for double-click .. show dialog for modification
		addMouseListener(new TreeMouseAdapter(this));

		// Rendering
		AuthorizeTreeRender rend = new AuthorizeTreeRender();
		setCellRenderer(rend);
		setRootVisible(false);
		setShowsRootHandles(true);
		// Discontiguous selection lets the user pick several features at once, which leads to the
		// multi-node branch of createRuleOnNode.
		getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		// A JTree shows renderer tooltips only after being registered with the shared tooltip
		// manager.
		ToolTipManager.sharedInstance().registerComponent(this);
		
		if (output != null)
		{
			try {
				// The walk that writes trace lines only runs earlier in this constructor, so the
				// file can be closed here. A failure to close is ignored.
				output.close();
			} catch (IOException e1) {
			}
		}
	}
	
	/**
	 * Returns whether this subtree holds something that must be shown: an attribute value with an
	 * authorization list or offline restrictions, or any editor or model type. It adds the node to
	 * exactly one of the two lists.
	 */
	private boolean expandAndScroll(LicenseTreeNode node)
	{
		if (node == null)
			return false;

		// Trace output comes first, so lines follow depth-first pre-order.
		write_rule_data(node);
		
		// special case for last
		if (node instanceof LicenseTreeFeatureAttributeValue)
		{
			// Attribute values are leaves for this walk: their children are not visited and they
			// are always collapsed. Their result still tells the parent whether to open.
			collapseNodes.add(node);
			LicenseTreeFeatureAttributeValue attr = (LicenseTreeFeatureAttributeValue) node;
			return (attr.getFeatureAuthorizationListAdminView() != null || attr.getOfflineRestrictionsAdminView() != null);
		}
		
		// Only editors and model types are always opened. Features and any other node types open
		// only when a descendant returns true.
		boolean byDefaultExpandable = false; // Model and Editor expanded by default
		if (node instanceof LicenseTreeFeature)
			byDefaultExpandable = false;
		if (node instanceof LicenseTreeEditor)
			byDefaultExpandable = true;
		if (node instanceof LicenseTreeModelType)
			byDefaultExpandable = true;
		
		// expand all children
		boolean anyExpandable = false;
		for (LicenseTreeNode child : node.getChildren())
		{
			// The non-short-circuit |= visits every child, so each descendant is classified and
			// traced even after one returns true.
			anyExpandable |= expandAndScroll(child);
		}
		
		if (!byDefaultExpandable)
		{
			// is it mandatory to expand?
			if (anyExpandable)
				expandNodes.add(node);
			else
				collapseNodes.add(node);
		}
		else
		{
			expandNodes.add(node);
		}
		
		// Example: a feature with two attribute values, one of which has an authorization list,
		// gets true from that child. The feature goes to expandNodes, both values go to
		// collapseNodes, and true is returned upward.
		return byDefaultExpandable || anyExpandable;
	}

	/**
	 * Affiche dans une variable les regles au niveau de la feature dans le fichier de tracage odt/rec
	 * @param node
	 */	
	public void write_rule_data(LicenseTreeNode node)
	{
		FeatureAuthorizationListAdminView view = null;
		
		// Writes nothing unless tracing was set up and the file opened; nodes other than features
		// and attribute values carry no view and are skipped below.
		if (node == null || output == null || odtmode == null)
			return;
		
		if (node instanceof LicenseTreeFeature)
		{
			LicenseTreeFeature feature = (LicenseTreeFeature) node;
			view = feature.getFeatureAuthorizationListAdminView();
		}
		
		if (node instanceof LicenseTreeFeatureAttributeValue)					
		{
			LicenseTreeFeatureAttributeValue attr = (LicenseTreeFeatureAttributeValue) node;
			view = attr.getFeatureAuthorizationListAdminView();
		}
		
		if (view == null)
			return;
			
			String reg = System.getProperty("line.separator"); 	
			// Builds one line: the feature, then the view's name, model, rule type and editor
			// product id, then six bracketed lists of filter items.
			String line = new String().concat((String) view.getFeature()).concat(" => ");
			line = line.concat(" name = " + view.getName());
			line = line.concat(", model = " + view.getModelType());
			line = line.concat(", type = " + view.getRuleType());
			line = line.concat(", editorId = " + view.getEditorId().toProductId());
			
			List<String> mUserName = new ArrayList<String>();
			List<String> mHostName = new ArrayList<String>();
			List<String> mIPRange  = new ArrayList<String>();
			List<String> mUserGrp  = new ArrayList<String>();
			List<String> mHostGrp  = new ArrayList<String>();
			List<String> mIPGrp    = new ArrayList<String>();
			
			for (AuthorizationListItem item :  view.getItems())
			{
				// Each item's token is sorted by its filter class into one of six lists. A token
				// that matches none of the six classes is dropped from the line.
				FilterItemAdminView filter = (FilterItemAdminView)item.getToken();
				if (filter instanceof UserNameAdminView) 
				{
					UserNameAdminView userName = (UserNameAdminView) filter;
					// Item format by rule type: under a COMPOSITE view, "[name,number,ITEMTYPE]".
					// If the view is LIMIT or the item is RESERVE, "[name,number]". Otherwise just
					// the name. Example: a LIMIT view with user u1 and number 3 gives "[u1,3]".
					if (view.getRuleType() == RuleType.COMPOSITE)
					{
						mUserName.add("[" + userName.getName() + "," + item.getNumber() + "," + item.getRuleType().name() + "]");
					}else
					{
						if (view.getRuleType() == RuleType.LIMIT ||  item.getRuleType() == RuleType.RESERVE)
						{
							mUserName.add("[" + userName.getName() + "," + item.getNumber() + "]");
						}else
						{
							mUserName.add(userName.getName());
						}						
					}
				}else
				{
					if (filter instanceof HostNameAdminView)
					{
						HostNameAdminView hostName = (HostNameAdminView) filter;
						if (view.getRuleType() == RuleType.COMPOSITE)
						{
							mHostName.add("[" + hostName.getName() + "," + item.getNumber() + "," + item.getRuleType().name() + "]");
						}else
						{
							if (view.getRuleType() == RuleType.LIMIT ||  item.getRuleType() == RuleType.RESERVE)
							{
								mHostName.add("[" + hostName.getName() + "," + item.getNumber() + "]");
							}else
							{
								mHostName.add(hostName.getName());
							}							
						}
					}else
					{
						if (filter instanceof IPRangeAdminView)
						{
							IPRangeAdminView iprange = (IPRangeAdminView) filter;
							if (view.getRuleType() == RuleType.COMPOSITE)
							{
								mIPRange.add("[" + iprange.getName() + "," + item.getNumber() + "," + item.getRuleType().name() + "]");
							}else
							{
								if (view.getRuleType() == RuleType.LIMIT ||  item.getRuleType() == RuleType.RESERVE)
								{
									mIPRange.add("[" + iprange.getName() + "," + item.getNumber() + "]");
								}else
								{
									mIPRange.add(iprange.getName());
								}								
							}
						}else
						{
							if (filter instanceof UserNameGroupAdminView)
							{
								UserNameGroupAdminView usernamegrp = (UserNameGroupAdminView) filter;
								if (view.getRuleType() == RuleType.COMPOSITE)
								{
									mUserGrp.add("[" + usernamegrp.getName() + "," + item.getNumber() + "," + item.getRuleType().name() + "]");
								}else
								{
									if (view.getRuleType() == RuleType.LIMIT ||  item.getRuleType() == RuleType.RESERVE)
									{
										mUserGrp.add("[" + usernamegrp.getName() + "," + item.getNumber() + "]");
									}else
									{
										mUserGrp.add(usernamegrp.getName());
									}	
								}
							}else
							{
								if (filter instanceof HostNameGroupAdminView)
								{
									HostNameGroupAdminView hostnamegrp = (HostNameGroupAdminView) filter;
									if (view.getRuleType() == RuleType.COMPOSITE)
									{
										mHostGrp.add("[" + hostnamegrp.getName() + "," + item.getNumber() + "," + item.getRuleType().name() + "]");
									}else
									{
										if (view.getRuleType() == RuleType.LIMIT ||  item.getRuleType() == RuleType.RESERVE)
										{
											mHostGrp.add("[" + hostnamegrp.getName() + "," + item.getNumber() + "]");
										}else
										{
											mHostGrp.add(hostnamegrp.getName());
										}											
									}
								}else
								{
									if (filter instanceof IPRangeGroupAdminView)
									{
										IPRangeGroupAdminView iprangegrp = (IPRangeGroupAdminView) filter;
										if (view.getRuleType() == RuleType.COMPOSITE)
										{
											mIPGrp.add("[" + iprangegrp.getName() + "," + item.getNumber() + "," + item.getRuleType().name() + "]");
										}else
										{
											if (view.getRuleType() == RuleType.LIMIT ||  item.getRuleType() == RuleType.RESERVE)
											{
												mIPGrp.add("[" + iprangegrp.getName() + "," + item.getNumber() + "]");
											}else
											{
												mIPGrp.add(iprangegrp.getName());
											}											
										}
									}
								}
							}
						}
					}
				}
			}		
		 		
			// Each list is written inside brackets with a space after every entry, so users u1 and
			// u2 give "users : [u1 u2 ]". An empty list gives "[]".
			line = line.concat(", users : [");
			for (String msg : mUserName)
			{
				line = line.concat(msg).concat(" ");
			}
			
			line = line.concat("]").concat(", hosts : [");
			for (String msg : mHostName)
			{
				line = line.concat(msg).concat(" ");
			}
			
			line = line.concat("]").concat(", ips : [");
			for (String msg : mIPRange)
			{
				line = line.concat(msg).concat(" ");
			}
			
			line = line.concat("]").concat(", userGrp = [");
			for (String msg : mUserGrp)
			{
				line = line.concat(msg).concat(" ");
			}
			
			line = line.concat("]").concat(", hostGrp = [");
			for (String msg : mHostGrp)
			{
				line = line.concat(msg).concat(" ");
			}
			
			line = line.concat("]").concat(", ipGrp = [");
			for (String msg : mIPGrp)
			{
				line = line.concat(msg).concat(" ");
			}
			
			line = line.concat("]");
			try {
				output.write(line);
				// Each line ends with the platform line separator. A write failure is ignored, so
				// tracing never stops the tree from being built.
				output.write(reg);
			} catch (IOException e) {
			}
			
			return;
	}
	

	/**
	 * Creates a rule on a node cliked
	 * @param listSelection the selected nodes
	 * @param type the rule type
	 */
	public void createRuleOnNode(List<LicenseTreeNode> listSelection, RuleType type)
	{
		// A null list returns without refreshing. The list must not be empty, because the
		// single-node branch reads element 0.
		if (listSelection == null)
			return;
		
		if (listSelection.size() > 1)
		{
			// Several nodes share one dialog built from the whole list. The confirmed rule is then
			// applied node by node by the list overload of setRuleOnNode.
			AssignLicDialog dialog = new AssignLicDialog(mainTab.adminMain, server.getHostConnection(), listSelection, type);
			dialog.showDialog();
			if (dialog.isOKSelected())
			{
				setRuleOnNode(dialog, listSelection);
			}
		}else // Si on ne fait pas une selection multiple
		{
			LicenseTreeNode node = listSelection.get(0);
			if (node instanceof LicenseTreeEditor)
			{
				LicenseTreeEditor editor = (LicenseTreeEditor) node;
				if (editor != null)
				{
					AssignLicDialog dialog = null;
					// With no existing editor rule, the dialog starts from the requested type.
					// Otherwise it edits the existing authorization view.
					if (editor.getEditorAuthorizationListAdminView() == null)
						dialog = new AssignLicDialog(mainTab.adminMain, server.getHostConnection(), node.getNodeName(), type);
					else
						dialog = new AssignLicDialog(mainTab.adminMain, this.server.getHostConnection(), node.getNodeName(), editor.getEditorAuthorizationListAdminView());
					dialog.showDialog();
					if (dialog.isOKSelected())
					{
						mainTab.setRuleOnNode(dialog, editor);
					}
				}
			}
			else // Si l'on a selectionne une feature
			{
				if (node instanceof LicenseTreeFeature)
				{
					LicenseTreeFeature feature = (LicenseTreeFeature) node;
					if (feature != null)
					{
						// Starts at 0, which equals JOptionPane.YES_OPTION, so with type NONE (a
						// double-click) the confirmation is skipped and the dialog opens directly.
						int decision = 0;
						if(type != RuleType.NONE)
						{
							String title = feature.getFeature().concat(AdminMain.getString("Authorize.TitleAlert"));
							String msg = AdminMain.getString("Authorize.ListAlert");
							decision = JOptionPane.showConfirmDialog(mainTab.getFrame(), msg, title, JOptionPane.YES_NO_OPTION);					
						}
						if (decision == JOptionPane.YES_OPTION)
						{
							AssignLicDialog dialog = null;
							if (feature.getFeatureAuthorizationListAdminView() == null)
								dialog = new AssignLicDialog(mainTab.adminMain, this.server.getHostConnection(), feature.getFeature(), type);
							else
								dialog = new AssignLicDialog(mainTab.adminMain, this.server.getHostConnection(), feature.getFeature(), feature.getFeatureAuthorizationListAdminView());
							dialog.showDialog();
							if (dialog.isOKSelected())
							{
								mainTab.setRuleOnNode(dialog, feature);							
							}
						}
					}
				}// Sinon, si l'on a selectionne une handler
				else
				{
					if (node instanceof LicenseTreeFeatureAttributeValue)
					{
						LicenseTreeFeatureAttributeValue treeAttrValue = (LicenseTreeFeatureAttributeValue) node;
						if (treeAttrValue != null) // In this case, feature is also != null, but it's null only if user selected an Editor !
						{
							// The attribute value's parent is cast to a feature; its name labels
							// the dialog and the prompt, while the rule itself is stored on the
							// attribute value.
							LicenseTreeFeature feature = (LicenseTreeFeature) treeAttrValue.getParent();
							// Dialogue de confirmation d'ajout de regle
							int decision = 0;
							if(type != RuleType.NONE)
							{
								String title = feature.getFeature().concat(AdminMain.getString("Authorize.TitleAlert"));
								String msg = AdminMain.getString("Authorize.ListAlert2");
								decision = JOptionPane.showConfirmDialog(mainTab.getFrame(), msg, title, JOptionPane.YES_NO_OPTION);					
							}
							if (decision == JOptionPane.YES_OPTION)
							{
								AssignLicDialog dialog = null;
								if (treeAttrValue.getFeatureAuthorizationListAdminView() == null)
									dialog = new AssignLicDialog(mainTab.adminMain, this.server.getHostConnection(), feature.getFeature(), type);
								else
									dialog = new AssignLicDialog(mainTab.adminMain, this.server.getHostConnection(), feature.getFeature(), treeAttrValue.getFeatureAuthorizationListAdminView());
								dialog.showDialog();
								if (dialog.isOKSelected())
								{
									mainTab.setRuleOnNode(dialog, treeAttrValue);
								}
							}
						}
					}

				}
			}
		}
		// Refreshes after any non-null selection, including when a dialog or confirmation was
		// cancelled.
		mainTab.refreshUI();
	}

	/**
	 * Sets the rule on a selection of nodes
	 * @param dialog dialog containing the rule
	 * @param selection selection of nodes
	 * @return true if success
	 */
	public boolean setRuleOnNode(AssignLicDialog dialog, List<LicenseTreeNode> selection) {
		if (selection == null)
			return false;


		// Nodes are handled in order. Stopping at the first non-feature leaves the rule on
		// features earlier in the list, and the method returns false.
		for (LicenseTreeNode node : selection)
		{
			if (node instanceof LicenseTreeFeature) 
			{
				LicenseTreeFeature feature = (LicenseTreeFeature) node;
				mainTab.setRuleOnNode(dialog, feature);
			}
			else
			{
				String msg = AdminMain.getString("Authorize.Tree.MultiSelRule.Title");
				String title = AdminMain.getString("Authorize.Tree.MultiSelRule.Text");
				// The ".Text" string is shown as the message body and the ".Title" string as the
				// dialog title.
				JOptionPane.showMessageDialog(this.mainTab.adminMain.getFrame(), title, msg, JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
		}
		return true;
	}


	/**
	 * Padding of the tree
	 */
	public Insets getInsets()
	{
		// A fixed 5-pixel padding on every side; a new Insets object is returned on each call.
		return new Insets(5,5,5,5);
	}


	class TreeMouseAdapter extends MouseAdapter
	{
		/**
		 * The same tree as the enclosing instance; mainTab and server are read from the enclosing
		 * instance directly.
		 */
		private AuthorizationTree tree;


		/**
		 * Constructor
		 * @param t the containing tree
		 */
		public TreeMouseAdapter(AuthorizationTree t)
		{
			tree = t;
		}


		public void mouseClicked(final MouseEvent e)
		{
			List<LicenseTreeNode> listSelection = new ArrayList<LicenseTreeNode>();
			
			// Works on the current selection, not the click point. A null result means nothing is
			// selected, so the click is ignored.
			TreePath[] paths = tree.getSelectionModel().getSelectionPaths();
			if (paths == null) // nothing selected
				return;

			if (paths != null && paths.length > 0)
			{
				for (TreePath path : paths) {
					LicenseTreeNode node = (LicenseTreeNode)path.getLastPathComponent();
					listSelection.add(node);
				}
			} else { // if right-mouse only - select
				// Reached only when the selection model returns an empty array. It then falls back
				// to the node under the pointer.
				TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (path != null) {
                	Object obj = path.getLastPathComponent();
                	if (obj != null) {
                		LicenseTreeNode node = (LicenseTreeNode) obj;
                		listSelection.add(node);
                	}
                }
			}
			

			if (listSelection.size() == 0)
				return;

			// Si l'on a double-clique, ouverture de la fenetre d'edition de regles
			if (e.getClickCount()==2)
			{
				// The tab decides from the first selected node alone whether the rule dialog may
				// open for the whole selection.
				if (!mainTab.hasAuthorization(listSelection.get(0)))
					return;

				// Passing NONE skips the confirmation prompts in createRuleOnNode and opens the
				// rule dialog at once.
				tree.createRuleOnNode(listSelection, RuleType.NONE);
			}
			else // Ou si l'on n'a cliqué que une fois
			{
				if (e.getButton() == MouseEvent.BUTTON3) // click droit
				{
					// The menu is suppressed if any selected node is a model type. A single left
					// click does nothing here.
					boolean create = true;
					for (LicenseTreeNode node : listSelection)
					{
						if (node instanceof LicenseTreeModelType)
						{
							create = false;
						}
					}

					if (create)
					{					
						// Affichage du menu
						final TreeMenu menu = new TreeMenu(mainTab, tree, listSelection, server);
						menu.show(tree, e.getX(), e.getY());
					}
				}
			}
		}
	}
}
