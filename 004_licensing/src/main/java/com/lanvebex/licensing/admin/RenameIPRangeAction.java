/*
 * Renames an IP range using the shared rename flow of RenameAuthorizationItem, with
 * IPRangeAdminView as the item type looked up by name and the IP range authorization ability
 * required.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.authorization.IPRangeAdminView;

public class RenameIPRangeAction extends RenameAuthorizationItem<IPRangeAdminView>
{
	/**
	 * Base constructor
	 * @param master main console object
	 */
	public RenameIPRangeAction(AdminConsole master)
	{
		super(master, "RenameIPRangeCommand");
	}

	@Override
	protected Class<IPRangeAdminView> getItemClass()
	{
		return IPRangeAdminView.class;
	}

	@Override
	protected IAdminTransport.Abilities getNeededAbility()
	{
		return IAdminTransport.Abilities.IPRangeAuthorizations;
	}
}
