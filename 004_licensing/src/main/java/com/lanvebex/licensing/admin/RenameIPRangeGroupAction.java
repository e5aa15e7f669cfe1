/*
 * Renames an IP range group using the shared rename flow of RenameAuthorizationItem, with
 * IPRangeGroupAdminView as the item type looked up by name.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.authorization.IPRangeGroupAdminView;

/**
 * Renames an IP range group
 * 
 */
public class RenameIPRangeGroupAction extends RenameAuthorizationItem<IPRangeGroupAdminView>
{
	/**
	 * Base constructor
	 * @param master main console object
	 */
	public RenameIPRangeGroupAction(AdminConsole master)
	{
		super(master, "RenameIPRangeGroupCommand");
	}

	@Override
	protected Class<IPRangeGroupAdminView> getItemClass()
	{
		return IPRangeGroupAdminView.class;
	}

	@Override
	protected IAdminTransport.Abilities getNeededAbility()
	{
		// Uses the same ability as the IP range rename, so both commands need the same transport
		// capability.
		return IAdminTransport.Abilities.IPRangeAuthorizations;
	}
}
