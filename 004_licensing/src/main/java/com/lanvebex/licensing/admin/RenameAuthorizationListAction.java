package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.authorization.AuthorizationListAdminView;

/**
 * Renames an authorization list
 * 
 */
public class RenameAuthorizationListAction extends RenameAuthorizationItem<AuthorizationListAdminView>
{
	/**
	 * Base constructor
	 * @param master main console object
	 */
	public RenameAuthorizationListAction(AdminConsole master)
	{
		super(master, "RenameAuthorizationListCommand");
	}

	/**
	 * Both name lookups are limited to authorization lists, so a name used by another item type
	 * does not block the rename.
	 */
	@Override
	protected Class<AuthorizationListAdminView> getItemClass()
	{
		return AuthorizationListAdminView.class;
	}
}
