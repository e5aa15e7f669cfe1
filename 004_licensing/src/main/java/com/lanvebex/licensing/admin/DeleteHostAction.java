/*
 * Deletes a host-name authorization item by handing the generic deletion base its item class,
 * HostNameAdminView, under the DeleteHostCommand command name.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.authorization.HostNameAdminView;

import java.io.IOException;

public class DeleteHostAction extends DeleteAuthorizationItem<HostNameAdminView> {

	public DeleteHostAction(AdminConsole master) {
		super(master, "DeleteHostCommand"); //$NON-NLS-1$
	}

	@Override
	protected Class<HostNameAdminView> getItemClass() throws IOException {
		return HostNameAdminView.class;
	}

}
