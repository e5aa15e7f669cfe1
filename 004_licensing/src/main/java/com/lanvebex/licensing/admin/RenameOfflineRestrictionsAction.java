/*
 * Renames an offline restrictions item using the shared rename flow of RenameAuthorizationItem,
 * with OfflineRestrictionsAdminView as the item type.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;

public class RenameOfflineRestrictionsAction extends RenameAuthorizationItem<OfflineRestrictionsAdminView>
{
	/**
	 * Base constructor
	 * @param master main console object
	 */
	public RenameOfflineRestrictionsAction(AdminConsole master)
	{
		super(master, "RenameOfflineRestrictionsCommand");
	}

	@Override
	protected Class<OfflineRestrictionsAdminView> getItemClass()
	{
		return OfflineRestrictionsAdminView.class;
	}

	@Override
	protected IAdminTransport.Abilities getNeededAbility()
	{
		// Unlike the base default of null, this command requires the OfflineRestrictions ability.
		return IAdminTransport.Abilities.OfflineRestrictions;
	}
}
