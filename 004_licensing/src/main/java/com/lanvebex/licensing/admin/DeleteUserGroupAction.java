/*
 * Deletes a user-name group authorization item; the generic deletion base is parameterised with
 * UserNameGroupAdminView and receives that class along with the DeleteUserGroupCommand name.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.authorization.UserNameGroupAdminView;

import java.io.IOException;

/**
 * Action to handle the delete of an user-group
 */
public class DeleteUserGroupAction extends DeleteAuthorizationItem<UserNameGroupAdminView> {

	public DeleteUserGroupAction(AdminConsole master) {
		super(master, "DeleteUserGroupCommand"); //$NON-NLS-1$
	}

	@Override
	protected Class<UserNameGroupAdminView> getItemClass() throws IOException {
		return UserNameGroupAdminView.class;
	}

}
