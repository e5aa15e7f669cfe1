package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.authorization.UserNameGroupAdminView;

/**
 * Renames a user group
 * 
 */
public class RenameUserGroupAction extends RenameAuthorizationItem<UserNameGroupAdminView>
{
	/**
	 * Base constructor
	 * @param master main console object
	 */
	public RenameUserGroupAction(AdminConsole master)
	{
		super(master, "RenameUserGroupCommand");
	}

	/**
	 * Limits both name lookups to user groups. This class keeps the base class's null ability.
	 */
	@Override
	protected Class<UserNameGroupAdminView> getItemClass()
	{
		return UserNameGroupAdminView.class;
	}
}
