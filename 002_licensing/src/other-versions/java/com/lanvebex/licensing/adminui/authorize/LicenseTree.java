/*
 * Shows the license hierarchy of the current host as a Swing tree and lets an administrator add,
 * edit, delete and copy authorization lists on its nodes, and set offline restrictions on them.
 * The nodes are editors, then model types, then features, then attribute values. A right click or
 * double click fills selectedNodes, and the context menu actions read that list later, so it is
 * the state shared between the mouse listener and every action method. New lists are built by
 * generateAuthList from the node's place in the hierarchy and edited in a dialog. Only after the
 * dialog reports success are they swapped into the token admin view container and onto the node.
 * Deletions made elsewhere come back through authorizationListDeleted, which clears the matching
 * references in the tree.
 */
package com.lanvebex.licensing.adminui.authorize;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel.Abilities;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.authorization.AuthorizationListAdminView;
import com.lanvebex.licensing.authorization.AuthorizationListItem;
import com.lanvebex.licensing.authorization.AuthorizationListWithFeature;
import com.lanvebex.licensing.authorization.EditorAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.LicenseTreeEditor;
import com.lanvebex.licensing.data.LicenseTreeFeature;
import com.lanvebex.licensing.data.LicenseTreeFeatureAttributeValue;
import com.lanvebex.licensing.data.LicenseTreeForAuthorizations;
import com.lanvebex.licensing.data.LicenseTreeModelType;
import com.lanvebex.licensing.data.LicenseTreeNode;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * JTree whose visible nodes are all LicenseTreeNode instances; the casts in the listeners rely on
 * no other node type being placed below the hidden root.
 */
public class LicenseTree extends JTree
{
	/**
	 * Connection to the selected host, read once in the constructor; its abilities and access
	 * flags decide which menu entries are offered and enabled.
	 */
	HostConnection server;

	final AuthorizeAdminTab			authorizeTab;
	final TokenAdminViewContainer 	tokenAdminViewContainer;
	/**
	 * Nodes that the current menu or double click acts on; the mouse listener clears and refills
	 * it before each menu is built, and action methods read it when a menu item fires.
	 */
	final List<LicenseTreeNode> 	selectedNodes  = new ArrayList<>();
	
	/**
	 * The tab must already have a current server and a token admin view container, since both are
	 * read here.
	 */
	public LicenseTree(AuthorizeAdminTab auth, DefaultMutableTreeNode treeNode) {
		super(treeNode);
		setName("Licenses");
		tokenAdminViewContainer = auth.getTokenAdminViewContainer();
		// The model is kept in a local variable because getPathToRoot is needed below to turn the
		// collected nodes into paths.
		DefaultTreeModel model = new DefaultTreeModel(treeNode);
		setModel(model);
		setScrollsOnExpand(true);
		// A toggle click count of zero stops double clicks from expanding or collapsing rows, so a
		// double click is free to open the edit dialog.
		setToggleClickCount(0);
		authorizeTab = auth;
		// Lists removed through the container are reported back here, so that nodes stop referring
		// to them.
		auth.getTokenAdminViewContainer().addAuthorizationListDeleteListener(this::authorizationListDeleted);
		server = auth.getCurrentServer().getHostConnection();
		
		// Collects every feature node, plus every attribute value node that carries a list or an
		// offline view. Scrolling to each one expands its ancestors, so the tree opens down to
		// those nodes. For example, an attribute value with an offline view opens its editor,
		// model type and feature rows.
		List<LicenseTreeNode> toSelect = new ArrayList<>();
		for (int i = 0 ; i < treeNode.getChildCount() ; i++)
		{
			LicenseTreeNode entry = (LicenseTreeNode) treeNode.getChildAt(i);
			getExpandedNodes(entry, toSelect);
		}
		for (LicenseTreeNode node : toSelect)
			scrollPathToVisible(new TreePath(model.getPathToRoot(node)));

		setCellRenderer(new DefaultTreeCellRenderer() {
	
			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

				ImageIcon icon = null;
				String text = "";
				if (value instanceof LicenseTreeNode)
				{
					LicenseTreeNode node = (LicenseTreeNode)value;
					text = node.getNodeName();
					icon = TokenAdminViewUtils.getIcon(node);
					// The same icon is set as leaf, open and closed icon, so a node looks the same
					// whatever its expansion state; the node name rather than the node object is
					// passed on as the value to draw.
					setLeafIcon(icon);
					setOpenIcon(icon);
					setClosedIcon(icon);
				}

				return super.getTreeCellRendererComponent(tree, text, sel, expanded, leaf, row,  hasFocus);
			}
		});
		setRootVisible(false);
		setShowsRootHandles(true);
		// Discontiguous selection lets several features be picked at once so that they can share
		// one new list.
		getSelectionModel().setSelectionMode ( TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION );
		// A JTree has to be registered with the shared ToolTipManager before it can show tooltips
		// for its rows.
		ToolTipManager.sharedInstance().registerComponent(this);
		this.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e)
			{				
				// Button 3 is the right button. A right click does not change the selection: if
				// rows are selected, the clicked row is ignored, and the row under the pointer is
				// used only when nothing is selected.
				if (e.getClickCount() == 1 && e.getButton() == 3) {
					selectedNodes.clear();
					TreePath[] selectionPaths = getSelectionModel().getSelectionPaths();
					if( selectionPaths == null || selectionPaths.length == 0)
					{
						TreePath clickedPath = getPathForLocation(e.getX(), e.getY());
						if(clickedPath != null)
							selectedNodes.add( (LicenseTreeNode) clickedPath.getLastPathComponent() );
					}
					else
					{
						for (TreePath path : selectionPaths) {
							selectedNodes.add((LicenseTreeNode) path.getLastPathComponent());
						}
					}
					// Model type nodes are always dropped, and editor nodes are dropped when the
					// host lacks the editor authorization ability; when nothing remains, no menu
					// appears.
					boolean canWriteOnEditors = server.hasAbility(Abilities.AuthorizationOnEditor);
					for (Iterator<LicenseTreeNode> iterator = selectedNodes.iterator(); iterator.hasNext();) {
						LicenseTreeNode node = iterator.next();
						if (node instanceof LicenseTreeModelType)
							iterator.remove();
						else if ((node instanceof LicenseTreeEditor) && !canWriteOnEditors)
							iterator.remove();
					}
					if (!selectedNodes.isEmpty()) {
						buildContextMenu().show(LicenseTree.this, e.getX(), e.getY());
					}
				}
				else if(e.getClickCount() == 2 && e.getButton() == 1 ) {
					//Switch to edit view
					TreePath selPath = getPathForLocation(e.getX(), e.getY());
					if(selPath != null) {
						// Only a node that already holds an authorization list is opened; that
						// node then becomes the whole selection, so editAuthorizationList finds
						// its list.
						LicenseTreeNode selectedNode = (LicenseTreeNode)selPath.getLastPathComponent();
						AuthorizationListAdminView listToOpen = null;
						if(selectedNode instanceof LicenseTreeEditor)
							listToOpen = ((LicenseTreeEditor)selectedNode).getEditorAuthorizationListAdminView();
						else if(selectedNode instanceof LicenseTreeFeature)
							listToOpen = ((LicenseTreeFeature)selectedNode).getFeatureAuthorizationListAdminView();
						else if(selectedNode instanceof LicenseTreeFeatureAttributeValue)
							listToOpen = ((LicenseTreeFeatureAttributeValue)selectedNode).getFeatureAuthorizationListAdminView();
						if(listToOpen != null) {
							selectedNodes.clear();
							selectedNodes.add(selectedNode);
							editAuthorizationList();
						}
					}
				}
			}
		});

	}
	
	/**
	 * Collects the feature nodes, and the attribute value nodes holding a list, so that they can be
	 * made visible.
	 */
	private void getExpandedNodes(LicenseTreeNode entry, List<LicenseTreeNode> toSelect)
	{
		// Children are visited before the node itself, so deeper nodes are added first; the double
		// cast only changes the generic type of the returned child list.
		for (LicenseTreeNode entry2 : (List<LicenseTreeNode>) (List) entry.getChildren())
			getExpandedNodes(entry2, toSelect);
		if (entry instanceof LicenseTreeFeatureAttributeValue)
		{
			LicenseTreeFeatureAttributeValue entry2 = (LicenseTreeFeatureAttributeValue)entry;
			if (entry2.getFeatureAuthorizationListAdminView() != null || 
					entry2.getOfflineRestrictionsAdminView() != null)
				toSelect.add(entry2);
		}
		if (entry instanceof LicenseTreeFeature)
				toSelect.add(entry);
	}
	
	
	@Override
	public Insets getInsets()
	{
		// Fixed five-pixel margin on every side, returned in place of the border's insets.
		return new Insets(5, 5, 5, 5);
	}

	
	/**
	 * Walks the editor, model type, feature and attribute value levels and clears every reference
	 * that is the same object as the deleted list, compared by identity rather than equals. Both
	 * authorization lists and offline restriction views are covered. Repaint draws the rows again,
	 * since this method only changes node fields and sends no model event.
	 */
	private void authorizationListDeleted(AuthorizationListAdminView deletedList) {
		LicenseTreeForAuthorizations root = (LicenseTreeForAuthorizations)getModel().getRoot();
		for (Iterator<LicenseTreeEditor> iterator = root.iterator(); iterator.hasNext();) {
			LicenseTreeEditor editorNode = iterator.next();
			if (deletedList == editorNode.getEditorAuthorizationListAdminView())
				editorNode.setEditorAuthorizationListAdminView(null);
			Iterator<LicenseTreeModelType> iterator2 = editorNode.iterator();
			while (iterator2.hasNext()) {
				LicenseTreeModelType entryModel = iterator2.next();
				for (Iterator<LicenseTreeFeature> iterator3 = entryModel.iterator(); iterator3
						.hasNext();) {
					LicenseTreeFeature featureNode = iterator3.next();
					if (deletedList == featureNode.getFeatureAuthorizationListAdminView())
						featureNode.setFeatureAuthorizationListAdminView(null);
					if(deletedList == featureNode.getOfflineRestrictionsAdminView())
						featureNode.setOfflineRestrictionsAdminView(null);
					for (Iterator<LicenseTreeFeatureAttributeValue> iterator4 = featureNode.iterator(); iterator4.hasNext();) {
						LicenseTreeFeatureAttributeValue attrValueNode = iterator4.next();
						if (deletedList == attrValueNode.getFeatureAuthorizationListAdminView())
							attrValueNode.setFeatureAuthorizationListAdminView(null);
						if (deletedList == attrValueNode.getOfflineRestrictionsAdminView())
							attrValueNode.setOfflineRestrictionsAdminView(null);
					}
				}
			}			
		}
		repaint();
	}

	/**
	 * node must be a feature or an attribute value node whose ancestors are a model type and then
	 * an editor, or a cast fails. The list gets a fresh id and the editor, model type and feature
	 * read by climbing parents. For attribute value nodes it also gets the attribute and the
	 * value.
	 */
	private <T extends AuthorizationListWithFeature> T generateAuthList(LicenseTreeNode node, RuleType ruleType, T newList) {
		LicenseTreeFeatureAttributeValue attributeValueNode = null;
		LicenseTreeFeature featureNode = null;
		if (node instanceof LicenseTreeFeatureAttributeValue) {
			attributeValueNode = (LicenseTreeFeatureAttributeValue)node;
			featureNode = (LicenseTreeFeature) node.getParent();
		} else {
			featureNode = (LicenseTreeFeature) node;
		}
		LicenseTreeModelType modelNodeType = (LicenseTreeModelType) featureNode.getParent();
		LicenseTreeEditor editorNode = (LicenseTreeEditor) modelNodeType.getParent();
		newList.setId(UID.generateUID());
		newList.setEditorId(editorNode.getEditorId());
		newList.setModelType(modelNodeType.getModelType());
		newList.setFeature(featureNode.getFeature());
		if (attributeValueNode != null) {
			newList.setFeatureAttribute(attributeValueNode.getFeatureAttribute());
			newList.setFeatureAttributeValue(attributeValueNode.getFeatureAttributeValue());
		}
		newList.setRuleType(ruleType);

		// The name joins the feature, the editor and the attribute and value with commas. The
		// editor is left out for V6, shown as V5 for V5, and shown as its id text otherwise. For
		// example, feature F on the V5 editor with attribute A and value x gives "F,V5,A,x".
		StringJoiner joiner = new StringJoiner(",");
		joiner.add(newList.getFeature());
		UID editorId = newList.getEditorId();
		if (!editorId.equals(CATLicenseData.EditorV6UID))
		{
			String editorName = editorId.toString();
			if (editorId.equals(CATLicenseData.EditorV5UID))
				editorName = "V5";
			joiner.add(editorName);
		}
		if (attributeValueNode != null) {
			joiner.add(attributeValueNode.getFeatureAttribute().name()).add(attributeValueNode.getFeatureAttributeValue());
		}
		newList.setName(joiner.toString());
		return newList;
	}



	/**
	 * Takes one of three paths by selection: several features share one list that is edited once,
	 * or a single editor, feature or attribute value node gets its own list. Old lists are
	 * replaced only after the dialog succeeds, and refresh makes updateAuthorizations run only in
	 * that case.
	 */
	private void createAuthorizationList(RuleType ruleType) {
		boolean refresh = false;
		if (selectedNodes.size() > 1) {
			// The menu allows a multiple selection only when every node is a feature, so each cast
			// holds; names are joined with spaces, so F1 and F2 give "F1 F2".
			String featureNames = selectedNodes.stream().map(LicenseTreeFeature.class::cast).map(LicenseTreeFeature::getFeature).collect(Collectors.joining(" "));
			// With several features the warning is always shown, without checking whether any
			// attribute value below them has a list.
			String title = featureNames + authorizeTab.getNls("TitleAlert");
			String message = authorizeTab.getNls("ListAlert");
			int response = JOptionPane.showConfirmDialog(AdminMain.getFrame(), message,
					title, JOptionPane.YES_NO_OPTION);
			if (response == JOptionPane.YES_OPTION) {
				// Only the items of this list are used afterwards: each selected feature gets its
				// own generated list, which receives a copy of the item array.
				FeatureAuthorizationListAdminView newList = new FeatureAuthorizationListAdminView();
				newList.setFeature(featureNames);
				newList.setRuleType(ruleType);
				if (AuthorizationRowsDialog.showDialogAndTestUpdate(authorizeTab, server, newList, false)) {
					refresh = true;
					AuthorizationListItem[] items = newList.getItems();
					for (LicenseTreeNode node : selectedNodes) {
						final LicenseTreeFeature featureNode = (LicenseTreeFeature) node;
						tokenAdminViewContainer.remove(featureNode.getFeatureAuthorizationListAdminView());
						FeatureAuthorizationListAdminView List2 = generateAuthList(featureNode, ruleType,
								new FeatureAuthorizationListAdminView());
						// clone gives each list its own array, while the item objects inside it
						// are shared.
						List2.setItems(items.clone());
						tokenAdminViewContainer.add(List2);
						featureNode.setFeatureAuthorizationListAdminView(List2);
						// A feature-level list replaces the lists on every attribute value below
						// that feature, so those lists are removed from the container.
						for (Iterator<LicenseTreeFeatureAttributeValue> iterator4 = featureNode.iterator(); iterator4.hasNext();) {
							LicenseTreeFeatureAttributeValue featureValNode = iterator4.next();
							tokenAdminViewContainer.remove(featureValNode.getFeatureAuthorizationListAdminView());
						}
					}
				}
			}

		} else {
			// A single node is taken here; the menu is only shown when at least one node remains
			// selected.
			LicenseTreeNode aAuthorizeNode = selectedNodes.get(0);
			if (aAuthorizeNode instanceof LicenseTreeEditor) {
				// An editor list carries only the editor's name, its id, a fresh id and the rule
				// type, with no feature fields.
				EditorAuthorizationListAdminView newList = new EditorAuthorizationListAdminView();
				LicenseTreeEditor editorNode = (LicenseTreeEditor) aAuthorizeNode;
				newList.setName(editorNode.getEditorName());
				newList.setEditorId(editorNode.getEditorId());
				newList.setId(UID.generateUID());
				newList.setRuleType(ruleType);
				if (AuthorizationRowsDialog.showDialogAndTestUpdate(authorizeTab, server, newList, false)) {
					refresh = true;
					tokenAdminViewContainer.remove(editorNode.getEditorAuthorizationListAdminView());
					editorNode.setEditorAuthorizationListAdminView(newList);
					tokenAdminViewContainer.add(newList);
				}
			} else if (aAuthorizeNode instanceof LicenseTreeFeature) {
				boolean confirmed = false;
				LicenseTreeFeature featureNode = (LicenseTreeFeature) aAuthorizeNode;
				String message;
				String featureName = featureNode.getFeature();
				String title = featureName + authorizeTab.getNls("TitleAlert");
				// A feature list conflicts with any list already held by one of its attribute
				// values. Confirmation is asked only when such a list exists, and No leaves
				// everything unchanged.
				boolean containExistingList = false;
				Iterator<LicenseTreeFeatureAttributeValue> iterator4 = featureNode.iterator();
				message = authorizeTab.getNls("ListAlert");
				while (iterator4.hasNext()) {
					LicenseTreeFeatureAttributeValue featureValNode = iterator4.next();
					if (featureValNode.getFeatureAuthorizationListAdminView() != null)
						containExistingList = true;
				}

				if (containExistingList) {
					int response = JOptionPane.showConfirmDialog(AdminMain.getFrame(), message,
							title, JOptionPane.YES_NO_OPTION);
					if (response == JOptionPane.YES_OPTION) {
						confirmed = true;
					}
				} else {
					confirmed = true;
				}
				if (confirmed) {
					FeatureAuthorizationListAdminView newList = generateAuthList(featureNode, ruleType,
							new FeatureAuthorizationListAdminView());
					if (AuthorizationRowsDialog.showDialogAndTestUpdate(authorizeTab, server, newList, false)) {
						refresh = true;
						tokenAdminViewContainer.remove(featureNode.getFeatureAuthorizationListAdminView());
						tokenAdminViewContainer.add(newList);
						featureNode.setFeatureAuthorizationListAdminView(newList);
						// After success, the feature's old list and every attribute value list
						// beneath it are removed, so the feature is governed by the new list
						// alone.
						iterator4 = featureNode.iterator();
						while (iterator4.hasNext()) {
							LicenseTreeFeatureAttributeValue featureValNode = iterator4.next();
							tokenAdminViewContainer.remove(featureValNode.getFeatureAuthorizationListAdminView());
						}
					}
				}

			} else if (aAuthorizeNode instanceof LicenseTreeFeatureAttributeValue) {
				boolean confirmed = false;
				LicenseTreeFeatureAttributeValue featureValNode = (LicenseTreeFeatureAttributeValue) aAuthorizeNode;
				LicenseTreeFeature featureNode = (LicenseTreeFeature) featureValNode.getParent();
				String message;
				String featureName = featureNode.getFeature();
				String title = featureName + authorizeTab.getNls("TitleAlert");
				boolean containExistingList = false;
				// For an attribute value, the conflicts are the parent feature's own list and
				// lists on siblings for a different attribute; siblings for the same attribute
				// keep theirs. Example: with lists on A=x and B=y, adding A=z warns because of
				// B=y.
				if (featureNode.getFeatureAuthorizationListAdminView() != null) {
					containExistingList = true;
				}
				Iterator<LicenseTreeFeatureAttributeValue> iterator4 = featureNode.iterator();
				message = authorizeTab.getNls("ListAlert2");
				while (iterator4.hasNext()) {
					LicenseTreeFeatureAttributeValue childFeatureValNode = iterator4.next();
					if (childFeatureValNode.getFeatureAttribute() != featureValNode.getFeatureAttribute()
							&& childFeatureValNode.getFeatureAuthorizationListAdminView() != null)
						containExistingList = true;
				}

				if (containExistingList) {
					int response = JOptionPane.showConfirmDialog(AdminMain.getFrame(), message,
							title, JOptionPane.YES_NO_OPTION);
					if (response == JOptionPane.YES_OPTION) {
						confirmed = true;
					}
				} else {
					confirmed = true;
				}
				if (confirmed) {
					FeatureAuthorizationListAdminView newList = generateAuthList(featureValNode, ruleType,
							new FeatureAuthorizationListAdminView());
					if (AuthorizationRowsDialog.showDialogAndTestUpdate(authorizeTab, server, newList, false)) {
						refresh = true;
						// On success, the node's old list and the feature's list are removed, and
						// so are lists on siblings for other attributes. What remains is lists on
						// values of this one attribute only.
						tokenAdminViewContainer.remove(featureValNode.getFeatureAuthorizationListAdminView());
						tokenAdminViewContainer.add(newList);
						featureValNode.setFeatureAuthorizationListAdminView(newList);
						tokenAdminViewContainer.remove(featureNode.getFeatureAuthorizationListAdminView());
						iterator4 = featureNode.iterator();
						while (iterator4.hasNext()) {
							LicenseTreeFeatureAttributeValue childFeatureValNode = iterator4.next();
							if (childFeatureValNode.getFeatureAttribute() != featureValNode.getFeatureAttribute())
								tokenAdminViewContainer.remove(childFeatureValNode.getFeatureAuthorizationListAdminView());
						}
					}
				}
			}
		}

		// Only a confirmed and successful dialog refreshes the tab; a cancelled one leaves it
		// unchanged.
		if (refresh)
			authorizeTab.updateAuthorizations();

	}

	/**
	 * Edits the first non-null authorization list of the selection. get(0) throws on an empty
	 * result, and both callers, the menu item and the double click, run this only when the
	 * selection holds a list. The last dialog argument is true only for feature-type lists.
	 */
	protected void editAuthorizationList() {
		AuthorizationListAdminView authListAdminView = authorizationListsFromSelection(false).get(0);
		if (AuthorizationRowsDialog.showDialogAndTestUpdate(authorizeTab, server, authListAdminView, authListAdminView instanceof FeatureAuthorizationListAdminView))
		{
			authorizeTab.updateAuthorizations();
		}
	}
	
	protected void deleteAuthorizationList() {
		AuthorizationListAdminView listToDelete = null;
		List<AuthorizationListAdminView> lists = authorizationListsFromSelection(false);
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout(10,10));
		JLabel confirmMsg = new JLabel(authorizeTab.getNls("Delete.Confirmation.Text"));
		panel.add(confirmMsg, BorderLayout.NORTH);
		// The confirmation shows every non-null authorization list of the selection in a scroll
		// pane under the message.
		JScrollPane listsPane = TokenAdminViewUtils.buildTokenListScrollPane(lists, "", new Dimension(confirmMsg.getWidth(), 150));
		panel.add(listsPane, BorderLayout.WEST);
		

		int n = JOptionPane.showConfirmDialog(AdminMain.getFrame(), 
				panel, 
				authorizeTab.getNls("Delete.Confirmation.Title"),
				JOptionPane.OK_CANCEL_OPTION);
		// Cancel leaves listToDelete null, so nothing is removed and the tab is not refreshed.
		if (n == JOptionPane.OK_OPTION){
			for (LicenseTreeNode aAuthorizeNode : selectedNodes)
			{
				if (aAuthorizeNode instanceof LicenseTreeEditor)
					listToDelete = ((LicenseTreeEditor) aAuthorizeNode).getEditorAuthorizationListAdminView();
				else if (aAuthorizeNode instanceof LicenseTreeFeature)
					listToDelete = ((LicenseTreeFeature) aAuthorizeNode).getFeatureAuthorizationListAdminView();
				else if (aAuthorizeNode instanceof LicenseTreeFeatureAttributeValue)
					listToDelete = ((LicenseTreeFeatureAttributeValue) aAuthorizeNode).getFeatureAuthorizationListAdminView();
			}
		}	
		if (listToDelete != null)
		{
			tokenAdminViewContainer.remove(listToDelete);
			authorizeTab.updateAuthorizations();
		}
	}

	/**
	 * Opens the offline restrictions dialog for the single selected node, which must be a feature
	 * or an attribute value; other node types do nothing. For a feature, any attribute value with
	 * offline restrictions is a conflict. For an attribute value, the feature's own restrictions
	 * and those on siblings for another attribute are conflicts.
	 */
	private void manageOffline() {
		LicenseTreeNode aAuthorizeNode = selectedNodes.get(0);
		LicenseTreeFeatureAttributeValue featureValNode = null;
		LicenseTreeFeature featureNode = null;
		String message;

		boolean containExistingList = false;
		if (aAuthorizeNode instanceof LicenseTreeFeature || aAuthorizeNode instanceof LicenseTreeFeatureAttributeValue) {
			OfflineRestrictionsAdminView offlineRestrictionAdminView;
			if (aAuthorizeNode instanceof LicenseTreeFeature) {
				featureNode = (LicenseTreeFeature) aAuthorizeNode;
				message = authorizeTab.getNls("OfflineAlert");
				Iterator<LicenseTreeFeatureAttributeValue> iterator4 = featureNode.iterator();
				while (iterator4.hasNext()) {
					LicenseTreeFeatureAttributeValue featureValNode2 = iterator4.next();
					if (featureValNode2.getOfflineRestrictionsAdminView() != null)
						containExistingList = true;
				}
				offlineRestrictionAdminView = featureNode.getOfflineRestrictionsAdminView();
			} else {
				featureValNode = (LicenseTreeFeatureAttributeValue) aAuthorizeNode;
				featureNode = (LicenseTreeFeature) featureValNode.getParent();
				message = authorizeTab.getNls("OfflineAlert2");
				if (featureNode.getOfflineRestrictionsAdminView() != null) {
					containExistingList = true;
				}
				Iterator<LicenseTreeFeatureAttributeValue> iterator4 = featureNode.iterator();
				while (iterator4.hasNext()) {
					LicenseTreeFeatureAttributeValue childFeatureValNode = iterator4.next();
					if (childFeatureValNode.getFeatureAttribute() != featureValNode.getFeatureAttribute()
							&& childFeatureValNode.getOfflineRestrictionsAdminView() != null)
						containExistingList = true;
				}
				offlineRestrictionAdminView = featureValNode.getOfflineRestrictionsAdminView();
			}
			String title = featureNode.getFeature() + authorizeTab.getNls("OfflineTitle");
			boolean confirmed = false;
			if (containExistingList) {
				int response = JOptionPane.showConfirmDialog(AdminMain.getFrame(), message,
						title, JOptionPane.YES_NO_OPTION);
				if (response == JOptionPane.YES_OPTION) {
					confirmed = true;
				}
			} else {
				confirmed = true;
			}
			if (confirmed) {
				// An existing view is edited in place; only when none exists is a new one
				// generated, with RuleType.NONE.
				OfflineRestrictionsAdminView restrictionsView = offlineRestrictionAdminView;
				if (restrictionsView == null)
					restrictionsView = generateAuthList(aAuthorizeNode, RuleType.NONE, new OfflineRestrictionsAdminView());
				if (OfflineRestrictionsDialog.showDialogAndTestUpdate(authorizeTab, server, restrictionsView))
				{
					// A valid result removes the conflicting offline views in the same pattern as
					// createAuthorizationList. For a feature that means all views below it; for an
					// attribute value, the feature's view and views on siblings for other
					// attributes.
					if (restrictionsView.isValid()) {
						if (featureValNode == null) {
							Iterator<LicenseTreeFeatureAttributeValue> iterator = featureNode.iterator();
							while (iterator.hasNext()) {
								LicenseTreeFeatureAttributeValue featureValNode2 = iterator.next();
								tokenAdminViewContainer.remove(featureValNode2.getOfflineRestrictionsAdminView());
							}
						} else {
							tokenAdminViewContainer.remove(featureNode.getOfflineRestrictionsAdminView());
							Iterator<LicenseTreeFeatureAttributeValue> iterator4 = featureNode.iterator();
							while (iterator4.hasNext()) {
								LicenseTreeFeatureAttributeValue childFeatureValNode = iterator4.next();
								if (childFeatureValNode.getFeatureAttribute() != featureValNode.getFeatureAttribute())
									tokenAdminViewContainer.remove(childFeatureValNode.getOfflineRestrictionsAdminView());
							}
						}
						// A newly generated list still has to be registered and attached to its node
						if (offlineRestrictionAdminView == null) {
							tokenAdminViewContainer.add(restrictionsView);
							if (featureValNode != null)
								featureValNode.setOfflineRestrictionsAdminView(restrictionsView);
							else
								featureNode.setOfflineRestrictionsAdminView(restrictionsView);
						}
					}
					else
						tokenAdminViewContainer.remove(offlineRestrictionAdminView);
					// An invalid result instead drops the node's existing view from the container,
					// and a newly generated invalid view is never registered. Either way the tab
					// is refreshed after a successful dialog.
					authorizeTab.updateAuthorizations();
				}

			}
		}
	}

	/**
	 * Supplier for the copy menu; unlike the other callers, it includes offline restriction views.
	 */
	private List<AuthorizationListAdminView> allAuthorizationListsFromSelection()
	{
		return authorizationListsFromSelection(true);
	}

	/**
	 * Gathers lists in selection order: one per editor node, and one or two per feature or
	 * attribute value node. Nulls are then dropped, so nodes without lists contribute nothing, and
	 * an empty result means no selected node holds a list.
	 */
	private List<AuthorizationListAdminView> authorizationListsFromSelection(boolean includeOffline) {
		List<AuthorizationListAdminView> list = new ArrayList<>();
		for (LicenseTreeNode node : selectedNodes) {
			if (node instanceof LicenseTreeEditor)
				list.add(((LicenseTreeEditor) node).getEditorAuthorizationListAdminView());
			else if (node instanceof LicenseTreeFeature) {
				LicenseTreeFeature node2 = (LicenseTreeFeature)node;
				list.add(node2.getFeatureAuthorizationListAdminView());
				if (includeOffline)
					list.add(node2.getOfflineRestrictionsAdminView());
			} else if (node instanceof LicenseTreeFeatureAttributeValue) {
				LicenseTreeFeatureAttributeValue node2 = (LicenseTreeFeatureAttributeValue)node;
				list.add(node2.getFeatureAuthorizationListAdminView());
				if (includeOffline)
					list.add(node2.getOfflineRestrictionsAdminView());
			}
		}
		return list.stream().filter(Objects::nonNull).collect(Collectors.toList());
	}
	
	
	protected boolean containsAuthorizationLists(boolean withOffline)
	{
		return !authorizationListsFromSelection(withOffline).isEmpty();
	}

	/**
	 * Returns the model type above a feature or attribute value node, or null for any other node,
	 * such as an editor.
	 */
	private ModelType getModelType(LicenseTreeNode node)
	{
		LicenseTreeFeature featureNode = null;
		if (node instanceof LicenseTreeFeatureAttributeValue) {
			featureNode = (LicenseTreeFeature) node.getParent();
		} else if (node instanceof LicenseTreeFeature) {
			featureNode = (LicenseTreeFeature) node;
		} else
			return null;

		return ((LicenseTreeModelType) featureNode.getParent()).getModelType();
	}


	/**
	 * Builds a fresh menu from selectedNodes and the host state each time it opens. Entries that
	 * do not apply are added disabled rather than left out, except the advanced rule types and the
	 * offline entry, which appear only when the host has the matching ability.
	 */
	JPopupMenu buildContextMenu() {
		JPopupMenu menu = new JPopupMenu();
		menu.setName("Context");

		
		// Creating and removing lists needs a connected host with full access.
		boolean canEdit = server.isConnected() && server.isFullAccess();
		boolean selEnable = canEdit;
		
		if (selEnable)
		{
			// selection Rules
			if (selectedNodes.size() > 1) {
				// Adding is allowed for several nodes only when all are features, and for one node
				// only when it holds no authorization list yet; offline views are not counted.
				Optional<LicenseTreeNode> sel = selectedNodes.stream().filter(node -> !(node instanceof LicenseTreeFeature)).findFirst();
				if (sel.isPresent())
					selEnable = false;
			}
			else if (selectedNodes.size() == 1)
			{
				if (containsAuthorizationLists(false))
					selEnable = false;
			}
		}
		JMenuItem item = new JMenu(authorizeTab.getNls("Tree.AddNew"));
		item.setName("AddNew");
		item.setEnabled(selEnable);
		menu.add(item);
		if(selEnable) {
			JMenuItem subItem = new JMenuItem(authorizeTab.getNls("Tree.AddAllow"));
			subItem.setName("AddAllow");
			subItem.addActionListener(event -> createAuthorizationList(RuleType.ALLOW));
			item.add(subItem);

			subItem = new JMenuItem(authorizeTab.getNls("Tree.AddDeny"));
			subItem.setName("AddDeny");
			subItem.addActionListener(event -> createAuthorizationList(RuleType.DENY));
			item.add(subItem);
			
			// The first node's model type decides for the whole selection; an editor node, which
			// gives null, or a Site model type disables the RESERVE, LIMIT and COMPOSITE entries.
			ModelType modelType = getModelType(selectedNodes.get(0));
			boolean specialRules = modelType == null || modelType == ModelType.Site;
			if(server.hasAbility(Abilities.Authorization_advanced)) {
				subItem = new JMenuItem(authorizeTab.getNls("Tree.AddResa"));
				subItem.setName("AddResa");
				if (specialRules)
					subItem.setEnabled(false);
				else
					subItem.addActionListener(event -> createAuthorizationList(RuleType.RESERVE));
				item.add(subItem);

				subItem = new JMenuItem(authorizeTab.getNls("Tree.AddLimit"));
				subItem.setName("AddLimit");
				if (specialRules)
					subItem.setEnabled(false);
				else
					subItem.addActionListener(event -> createAuthorizationList(RuleType.LIMIT));
				item.add(subItem);
				
				if (server.hasAbility(Abilities.CompositeAuthorizations))
				{
					subItem = new JMenuItem(authorizeTab.getNls("Tree.AddCompo"));
					subItem.setName("AddCompo");
					if (specialRules)
						subItem.setEnabled(false);
					else
						subItem.addActionListener(event -> createAuthorizationList(RuleType.COMPOSITE));
					item.add(subItem);
				}
			}			
		}

		item = new JMenuItem(authorizeTab.getNls("Tree.EditRule"));
		item.setName("EditRule");
		// Edit needs exactly one selected node with a list, which is what editAuthorizationList
		// relies on.
		if (selectedNodes.size() == 1 && containsAuthorizationLists(false))
		{
			item.addActionListener(event -> editAuthorizationList());
		}
		else
			item.setEnabled(false);
		menu.add(item);

		item = new JMenuItem(authorizeTab.getNls("Tree.RemRule"));
		item.setName("RemRule");
		if (!canEdit || selectedNodes.isEmpty() || !containsAuthorizationLists(false))
			item.setEnabled(false);
		else
			item.addActionListener(event -> deleteAuthorizationList());
		menu.add(item);

		JMenu copyMenu = new JMenu(authorizeTab.getNls("Tree.CopyRule"));
		copyMenu.setName("CopyRule");
		// Copying also counts offline views, so a node with only offline restrictions can still be
		// copied from; the supplier is passed so the lists are gathered when a copy item needs
		// them.
		if (selectedNodes.isEmpty() || !containsAuthorizationLists(true))
			copyMenu.setEnabled(false);
		else
		{
			authorizeTab.generateCopyMenuItems(copyMenu, this::allAuthorizationListsFromSelection);
		}
		menu.add(copyMenu);

		if (server.hasAbility(Abilities.OfflineRestrictions)) {
			item = new JMenuItem(authorizeTab.getNls("Tree.OfflineMgt"));
			item.setName("OfflineMgt");
			// Offline management works on one feature or attribute value node and is disabled for
			// editors, for multiple selections and for nomad hosts.
			if (!(selectedNodes.size() == 1) || (selectedNodes.get(0) instanceof LicenseTreeEditor) || server.isNomad())
				item.setEnabled(false);
			else
				item.addActionListener(event -> manageOffline());
			menu.add(item);
		}
		return menu;


	}

}
