/*
 * Lists user name groups with the names of their member users through ListAuthorizationItemGroups;
 * getNeededAbility keeps its null default.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;

import java.io.IOException;

public class ListUserGroupsAction extends ListAuthorizationItemGroups<UserNameGroupAdminView>
{
	
	public ListUserGroupsAction(AdminConsole master)
	{
		super(master,"ListUserGroupsCommand");
	}
	
	@Override
	public UserNameGroupAdminView[] getItems() throws IOException
	{
		return AuthorizationHelper.getUserGroups().toArray(new UserNameGroupAdminView[0]);
	}
	
	@Override
	public TokenAdminView[] getSubItems(UserNameGroupAdminView item)
	{
		return item.getUserNames();
	}
}
