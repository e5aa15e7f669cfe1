/*
 * Builds the right-click menu for the authorization tree and runs the chosen action on the nodes
 * that were selected. The constructor stores the selected nodes, the tab, the tree and the current
 * server connection, then calls buildMenu. buildMenu creates each item and turns it on or off
 * based on what kinds of nodes are selected, whether they already carry a rule, the server's
 * abilities and read-only mode. When an item is clicked, TreeMenuItem checks its label and passes
 * the same shared node list to the tree or the tab. TreeMenuCopyItem instead copies each node's
 * rule to another server connection.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.authorization.AuthorizationListAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.data.LicenseTreeEditor;
import com.lanvebex.licensing.data.LicenseTreeFeature;
import com.lanvebex.licensing.data.LicenseTreeFeatureAttributeValue;
import com.lanvebex.licensing.data.LicenseTreeModelType;
import com.lanvebex.licensing.data.LicenseTreeNode;
import com.lanvebex.licensing.data.ModelType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Context Menu for the Authorize Tree
 */
@SuppressWarnings("synthetic-access")
public class TreeMenu extends JPopupMenu
{
	/**
	 * Server that the selected nodes belong to; its read-only mode and abilities decide which
	 * items are built and enabled.
	 */
	private ServerConnection server;

	private AuthorizeAdminTab		authorizeTab;
	private JMenuItem				maddnew;
	private TreeMenuItem			allow;
	private TreeMenuItem			deny;
	private TreeMenuItem			reserve;
	private TreeMenuItem			limit;
	private TreeMenuItem			composite;
	private TreeMenuItem			medit;
	private TreeMenuItem			mdel;
	private AuthorizationTree		tree;
	/**
	 * Nodes selected when the menu was opened; every item's action works on this whole list.
	 */
	private List<LicenseTreeNode>	listNode;

	/**
	 * These localized labels are both the visible titles and the keys TreeMenuItem.actionPerformed
	 * compares against, so changing one at runtime changes which branch a click takes.
	 */
	public static String AddNewMenu = AdminMain.getString("Authorize.Tree.AddNew");
	public static String EditMenu = AdminMain.getString("Authorize.Tree.EditRule");
	public static String DeleteMenu = AdminMain.getString("Authorize.Tree.RemRule");
	public static String AllowSubMenu = AdminMain.getString("Authorize.Tree.AddAllow");
	public static String DenySubMenu = AdminMain.getString("Authorize.Tree.AddDeny");
	public static String ReserveSubMenu = AdminMain.getString("Authorize.Tree.AddResa");
	public static String LimitSubMenu = AdminMain.getString("Authorize.Tree.AddLimit");
	public static String CompositeSubMenu = AdminMain.getString("Authorize.Tree.AddCompo");
	public static String CopyRuleMenu = AdminMain.getString("Authorize.Tree.CopyRule");
	public static String OfflineMenu = AdminMain.getString("Authorize.Tree.OfflineMgt");

    @SuppressWarnings("javadoc")
	class TreeMenuCopyItem extends TreeMenuItem
    {
        private ServerConnection server;

        public TreeMenuCopyItem(ServerConnection server)
        {
            // The item is labelled with the target computer name, and name is then set to
            // CopyRuleMenu so that isAddMenu returns false for it.
            super(server.getComputerName(), null);           
            name = CopyRuleMenu;
            this.server = server;			
			// Copying is offered only to a target that is connected and writable.
			if (!this.server.isConnected() || this.server.isReadOnlyMode())
            {
				setEnabled(false);
            }
            else
            {
                setEnabled(true);
            }            
        }
        /**
         * This overrides TreeMenuItem.actionPerformed, which the base constructor registered as
         * the listener. A click therefore copies rules and does not run the add, edit or delete
         * dispatch.
         */
        public void actionPerformed(ActionEvent actionevent)
        {
            for (LicenseTreeNode node : listNode)
            {
                // Nodes without a rule are skipped, so a mixed selection copies only the rules
                // that exist.
                if (authorizeTab.hasAuthorization(node))
                {
                    authorizeTab.copyRuleToServer(node, this.server);
                }
            }
			// Refreshes once, after all copies are done, rather than once per node.
			authorizeTab.refreshUI();
        }
    }

    /**
     * Inner class TreeMenuItem
     */
    class TreeMenuItem extends JMenuItem implements ActionListener
    {
        protected String name;
        /**
         * Rule to create when this is an add item; the edit, delete and offline items pass NONE.
         */
        private RuleType rule;

        public TreeMenuItem(String title, RuleType ruleType)
        {
            super(title);
            // Keeps the original title for dispatch; label changes made through JMenuItem do not
            // affect it.
            this.name = new String(title);
            this.rule = ruleType;            
            addActionListener(this);
        }

        /**
         * @return true if this a submenu of addnew
         */
        public boolean isAddMenu()
        {
            // Matches by label text, so two rule labels that translate to the same string would be
            // treated alike.
            if ((name.equals(AllowSubMenu) || name.equals(DenySubMenu) ||
               name.equals(ReserveSubMenu) || name.equals(LimitSubMenu) || name.equals(CompositeSubMenu)))
                   return true;
            return false;
        }

        /**
         * @return RuleType of the menu
         */
        public RuleType getRuleType()
        {
            return rule;
        }

        /**
         * @return the name of the menu
         */
        public String getMenuName()
        {
            return name;
        }

        /**
         * @param string
         *            change the menu name
         */
        public void setMenuName(String string)
        {
            // Sets only the Swing component name; the name field used by isAddMenu and
            // actionPerformed keeps the title.
            setName(string);
        }

        /**
         * Create a new rule or view a rule on the node
         */
        @Override
        public void actionPerformed(ActionEvent event)
        {
            boolean hasAuthorized = false;
            boolean hasUnauthorized = false;

            // Works out whether the selection includes nodes with a rule and nodes without one;
            // either case disables add or delete on this menu after the click.
            for (LicenseTreeNode node : listNode)
            {
                if (authorizeTab.hasAuthorization(node))
                {
                    hasAuthorized = true;
                }
                else
                {
                    hasUnauthorized = true;
                }
            }
            if (hasAuthorized) maddnew.setEnabled(false);
            if (hasUnauthorized) mdel.setEnabled(false);

            if (isAddMenu())
            {
                tree.createRuleOnNode(listNode, rule);
            }
            else if (name.equals(EditMenu))
            {
                // Editing uses the same tree call as adding, passing NONE as the rule type.
                tree.createRuleOnNode(listNode, rule);
            }
            else if (name.equals(DeleteMenu))
            {
                authorizeTab.deleteRuleOnNode(listNode, true);
            }
            else if (name.equals(OfflineMenu) )
            {
            	// offline management only for a single selected node
            	if(listNode.size() <= 1) {
                authorizeTab.manageOfflineLicense(listNode);
            	}
            }
        }
    }

    /**
     * Constructor
     * @param authorizeTab
     * @param tree
     * @param listNode
     * @param server
     */
    public TreeMenu(AuthorizeAdminTab authorizeTab, AuthorizationTree tree,
    								List<LicenseTreeNode> listNode, ServerConnection server)
    {
        super();
        // Fixed component names such as "Context" and "AddNew" give each item a stable identifier
        // that does not depend on the localized labels.
        this.setName("Context");
        this.server = server;
        this.authorizeTab = authorizeTab;
        this.tree = tree;
        this.listNode = listNode;
        buildMenu();
    }

    /**
     * Build the Menu on the node
     */
    private void buildMenu()
    {    	
        maddnew = new JMenu(AddNewMenu);
        maddnew.setName("AddNew");
        maddnew.setEnabled(true);
        // Read-only servers never allow new rules; the later branches also keep add disabled in
        // this mode.
        if (server.isReadOnlyMode())
        {
        	maddnew.setEnabled(false);
        }

        allow = new TreeMenuItem(AllowSubMenu, RuleType.ALLOW);
        allow.setMenuName("AddAllow");
        maddnew.add(allow);

        deny = new TreeMenuItem(DenySubMenu, RuleType.DENY);
        deny.setMenuName("AddDeny");
        maddnew.add(deny);
			// reserve, limit and composite rules need advanced authorization support
			if (server.hasAbility(IAdminTransport.Abilities.Authorization_advanced))
			{
	        // These three items exist only when the server supports advanced authorization;
	        // otherwise the fields stay null, so later code checks them for null.
	        reserve = new TreeMenuItem(ReserveSubMenu, RuleType.RESERVE);
	    	reserve.setName("AddResa");
	        maddnew.add(reserve);

	        limit = new TreeMenuItem(LimitSubMenu, RuleType.LIMIT);
	        limit.setName("AddLimit");
	        maddnew.add(limit);

	        composite = new TreeMenuItem(CompositeSubMenu, RuleType.COMPOSITE);
	        composite.setName("AddCompo");
	        maddnew.add(composite);
			}
        add(maddnew);

        medit = new TreeMenuItem(EditMenu, RuleType.NONE);
        medit.setMenuName("EditRule");
        AuthorizationListAdminView authorizationList = null;
        boolean hasFeature = false;
        boolean hasAttributeValue = false;
        boolean hasEditor = false;
        // Starts as true, so an empty selection counts as fully authorized and leaves the copy
        // menu enabled.
        boolean allHaveAuthorization = true;
        boolean tokenType = false;
        boolean creditType = false;
        // authorizationList, tokenType and creditType are overwritten on each pass, so they
        // describe the last matching node in the list, not the whole selection.
        for (LicenseTreeNode node : listNode)
        {
            if (node instanceof LicenseTreeFeature)
            {
                LicenseTreeFeature lf = (LicenseTreeFeature)node;
                authorizationList = lf.getFeatureAuthorizationListAdminView();
				// A feature's parent must be a LicenseTreeModelType node, or the cast throws
				// ClassCastException.
				ModelType modeltype = ((LicenseTreeModelType)lf.getParent()).getModelType();
                tokenType = (modeltype == ModelType.Token)?true:false;
                creditType = (modeltype == ModelType.Credit)?true:false;
                
                hasFeature = true;
                if (authorizationList == null)
                {
                    allHaveAuthorization = false;
                }
            }
            else if (node instanceof LicenseTreeFeatureAttributeValue)
            {
                LicenseTreeFeatureAttributeValue lfav = (LicenseTreeFeatureAttributeValue)node;
                authorizationList = lfav.getFeatureAuthorizationListAdminView();
                // An attribute value sits two levels below the model type, under its feature.
                ModelType modeltype = ((LicenseTreeModelType)((LicenseTreeFeature)lfav.getParent()).
                		getParent()).getModelType();
                tokenType = (modeltype == ModelType.Token)?true:false;
                creditType = (modeltype == ModelType.Credit)?true:false;
                if (authorizationList == null)
                {
                    allHaveAuthorization = false;
                }
                hasAttributeValue = true;
            }
            else if (node instanceof LicenseTreeEditor)
            {
                LicenseTreeEditor lft = (LicenseTreeEditor)node;
                authorizationList = lft.getEditorAuthorizationListAdminView();
                if (authorizationList == null)
                {
                    allHaveAuthorization = false;
                }
                hasEditor = true;
                // Editor nodes have no model type, so token and credit are cleared; composite
                // rules cannot be added on an editor.
                creditType = tokenType = false;
                if (composite != null)
                {
                    composite.setEnabled(false);
                }
                
            }
        }
        add(medit);

        mdel = new TreeMenuItem(DeleteMenu, RuleType.NONE);
        mdel.setName("RemRule");
        // Example: a selection of a feature without a rule followed by a feature with a rule has a
        // non-null list here, so edit and delete are enabled even though the first node has no
        // rule.
        if (authorizationList != null)
        {
            // existing rule
			maddnew.setEnabled(false);
            medit.setEnabled(true);
            mdel.setEnabled(true);
        }
        else if (hasFeature && hasAttributeValue || hasFeature && hasEditor || hasAttributeValue && hasEditor)
        {
			maddnew.setEnabled(false);
            medit.setEnabled(false);
            if (allHaveAuthorization)
            {
                mdel.setEnabled(true);
            }
            else
                mdel.setEnabled(false);
        }
        else
        { // no authorization
			// Neither the last node nor a mix of node kinds has a rule, so add is offered unless
			// the server is read-only.
			maddnew.setEnabled(!server.isReadOnlyMode());
            medit.setEnabled(false);
            mdel.setEnabled(false);
        }
        add(mdel);
        // Done after the branches above so that read-only mode always wins for delete. Edit is
        // left as those branches set it.
        if (server.isReadOnlyMode())
        {
        	mdel.setEnabled(false);
        }

        JMenu menuCopy = new JMenu(CopyRuleMenu);
        menuCopy.setName("CopyRule");
        
        ServerConnection[] connections = authorizeTab.adminMain.getServerCollection().getConnections();
        Hashtable<String, ServerConnection> tableConnection = new Hashtable<String, ServerConnection>();
        for (int i = 0; i < connections.length; i++)
        {
            // don't add the current server in the list
            if (connections[i].getConnectionName().equals(server.getComputerName())) continue;

            tableConnection.put(connections[i].getConnectionName(), connections[i]);
            menuCopy.add(new TreeMenuCopyItem(connections[i]));
        }
        
        if (allHaveAuthorization)
        {
        	menuCopy.setEnabled(true);
        }
        else
        	menuCopy.setEnabled(false);        
        add(menuCopy);
        
        TreeMenuItem item = new TreeMenuItem(OfflineMenu, RuleType.NONE);
        item.setMenuName("OfflineMgt");
        // Offline management is offered only when the last feature-type node's model is neither
        // Token nor Credit.
        if (!tokenType && !creditType)
        	item.setEnabled(true);
        else 
        	item.setEnabled(false);
        add(item);

        // Editor nodes also rule out reserve, limit, copy and offline management, overriding the
        // choices made above.
        if (hasEditor)
        {
        	if (reserve != null)
        	{
        		reserve.setEnabled(false);
        	}
        	if (limit != null)
        	{
        		limit.setEnabled(false);
        	}
        	menuCopy.setEnabled(false);
            item.setEnabled(false);
        }
        else
        {
        	// Reapplies the earlier copy setting, so without an editor only allHaveAuthorization
        	// decides it.
        	menuCopy.setEnabled(allHaveAuthorization);
        }
        
		// desactivate edit menu if more than one element is selected
        if (listNode != null && listNode.size() > 1)
        {
        	medit.setEnabled(false);
        }
    }
}
