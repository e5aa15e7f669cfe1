/*
 * Lists host name groups, each with the names of its member hosts, through the rendering in
 * ListAuthorizationItemGroups; getNeededAbility keeps its null default.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.TokenAdminView;

import java.io.IOException;

public class ListHostGroupsAction extends ListAuthorizationItemGroups<HostNameGroupAdminView>
{
	public ListHostGroupsAction(AdminConsole master)
	{
		super(master,"ListHostGroupsCommand");
	}
	
	@Override
	public HostNameGroupAdminView[] getItems() throws IOException
	{
		return AuthorizationHelper.getHostGroups().toArray(new HostNameGroupAdminView[0]);
	}
	
	@Override
	public TokenAdminView[] getSubItems(HostNameGroupAdminView item)
	{
		return item.getHostNames();
	}	
}
