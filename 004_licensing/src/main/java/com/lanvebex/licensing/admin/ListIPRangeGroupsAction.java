/*
 * Lists IP range groups with the names of their member ranges, using the group rendering in
 * ListAuthorizationItemGroups. Like ListIPRangeAction, it overrides getNeededAbility to require
 * IPRangeAuthorizations.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.authorization.IPRangeGroupAdminView;
import com.lanvebex.licensing.authorization.TokenAdminView;

import java.io.IOException;

public class ListIPRangeGroupsAction extends ListAuthorizationItemGroups<IPRangeGroupAdminView>
{
	public ListIPRangeGroupsAction(AdminConsole master)
	{
		super(master, "ListIPRangeGroupCommand");
	}

	@Override
	public IPRangeGroupAdminView[] getItems() throws IOException
	{
		return AuthorizationHelper.getIprangeGroups().toArray(new IPRangeGroupAdminView[0]);
	}

	@Override
	public TokenAdminView[] getSubItems(IPRangeGroupAdminView item)
	{
		return item.getIpRanges();
	}
	
	@Override
	protected IAdminTransport.Abilities getNeededAbility()
	{
		return IAdminTransport.Abilities.IPRangeAuthorizations;
	}
}
