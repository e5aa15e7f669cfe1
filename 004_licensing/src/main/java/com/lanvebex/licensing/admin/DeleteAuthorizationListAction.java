package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.authorization.AuthorizationListAdminView;

import java.io.IOException;

/**
 * Command to delete an authorization list in the administration console.
 */
public class DeleteAuthorizationListAction extends DeleteAuthorizationItem<AuthorizationListAdminView>
{
	/**
	 * Instantiates the action.
	 * @param master The master console.
	 */
	public DeleteAuthorizationListAction(AdminConsole master)
	{
		super(master, "DeleteAuthorizationListCommand");
	}

	@Override
	protected Class<AuthorizationListAdminView> getItemClass() throws IOException
	{
		// The lookup in the base class matches only authorization lists. No ability is overridden
		// here, so the default null is used.
		return AuthorizationListAdminView.class;
	}
}
