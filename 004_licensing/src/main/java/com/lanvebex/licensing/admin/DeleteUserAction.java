/*
 * Deletes a user-name authorization item by giving the generic deletion base the UserNameAdminView
 * class and the DeleteUserCommand name.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.authorization.UserNameAdminView;

import java.io.IOException;

public class DeleteUserAction extends DeleteAuthorizationItem<UserNameAdminView> {

	public DeleteUserAction(AdminConsole master) {
		super(master, "DeleteUserCommand"); //$NON-NLS-1$
	}

	@Override
	protected Class<UserNameAdminView> getItemClass() throws IOException {
		return UserNameAdminView.class;
	}

}
