package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IGetAuthorizations;
import com.lanvebex.licensing.admin.interfaces.ISetAuthorizations;
import com.lanvebex.licensing.authorization.AuthorizationListItem;
import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.FilterItemAdminView;
import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;
import com.lanvebex.licensing.data.ConcurrentFeatureAdminView;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionListener;

public class AuthorizeAdminTab extends AdminUITab
							   implements TableModelListener,
							              ActionListener,
							              TreeSelectionListener,
							              ListSelectionListener 
{
	// the combo containing the list of known servers
	
	private JComboBox serverCombo;
	
	// the current host for which the tab is displayed/created
	
	private ServerConnection currentHost;
	
	// copies the rule subtree to the given server
	// returns the status of the execution
	
	private int copyRuleToServer(ServerConnection server, FeatureAuthorizationListAdminView copyRule)
	{
		// status stays 1 on every early exit (null arguments, a name clash, an IOException); only
		// a completed set-authorizations exchange replaces it with the server's return code.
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
					// Feature names are matched exactly with compareTo, so names that differ only
					// in case count as not found.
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
				
				int nbCopyUsers = 0;
				int nbCopyHosts = 0;
				int nbCopyUserGroups = 0;
				int nbCopyHostGroups = 0;
				
				for (int i = 0; i < items.length; i++) {
					// Every item token is cast to FilterItemAdminView; any other token type throws
					// a ClassCastException, which the IOException handler does not catch.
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
						// Group members are folded into the hosts table so the clash checks below
						// also cover hosts reached only through a group. For example, host A plus
						// group G holding A and B gives hosts {A, B} and nbCopyHosts 2.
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
						// Same folding as for host groups: members of the user group join the
						// users table, counted once per distinct name.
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
					// Checks run in this order: hosts, users, host groups, then user groups, so
					// the first failing category decides which name is shown.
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
				// Only the single copied list is sent, together with the collected users and user
				// groups.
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
		// With a connected current host, the selection is matched by computer name; if no combo
		// item matches, nothing is selected and null is returned, without falling back to the
		// first item. With no host or a disconnected one, the first item is used, and an empty
		// combo gives null. Callers must handle null.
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
	 * Appends an HTML fragment to the node label: the feature, editor or feature-and-product label
	 * in bold, centred and coloured by rule type. A null label is returned unchanged.
	 */
	private String addColorOfRule(String nodelabel, Object obj)
	{
		if (nodelabel==null) return nodelabel;
		// ALLOW is the default, so an object of none of the three node types gets the ALLOW colour
		// with an empty label.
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
				// For feature "F" with product id "P" this gives "F,P".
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
		
		// Each rgb value matches the hex colour in the table below, e.g. rgb(119,233,85) is
		// #77E955.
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
	 * True only when obj is an AllowDenyNodeValue, FeatureNodeValue or EditorNodeValue whose rule
	 * type is not null; null or any other object gives false.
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
