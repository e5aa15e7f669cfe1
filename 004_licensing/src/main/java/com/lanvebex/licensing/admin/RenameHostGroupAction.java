package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.authorization.HostNameGroupAdminView;

/**
 * Renames a host group
 * 
 */
public class RenameHostGroupAction extends RenameAuthorizationItem<HostNameGroupAdminView>
{
	/**
	 * Base constructor
	 * @param master main console object
	 */
	public RenameHostGroupAction(AdminConsole master)
	{
		super(master, "RenameHostGroupCommand");
	}

	/**
	 * Limits both name lookups to host groups. This class keeps the base class's null ability.
	 */
	@Override
	protected Class<HostNameGroupAdminView> getItemClass()
	{
		return HostNameGroupAdminView.class;
	}
}
