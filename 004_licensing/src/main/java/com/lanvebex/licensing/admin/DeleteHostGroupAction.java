/*
 * Deletes a host-name group authorization item; the generic deletion base is parameterised with
 * HostNameGroupAdminView and receives that class along with the DeleteHostGroupCommand name.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.authorization.HostNameGroupAdminView;

import java.io.IOException;

public class DeleteHostGroupAction extends DeleteAuthorizationItem<HostNameGroupAdminView> {

	public DeleteHostGroupAction(AdminConsole master) {
		super(master, "DeleteHostGroupCommand"); //$NON-NLS-1$
	}

	@Override
	protected Class<HostNameGroupAdminView> getItemClass() throws IOException {
		return HostNameGroupAdminView.class;
	}

}
