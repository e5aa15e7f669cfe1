/*
 * Deletes offline-restriction authorization items through the generic deletion base, supplying
 * OfflineRestrictionsAdminView as the item class.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;

import java.io.IOException;

public class DeleteOfflineRestrictionsAction extends DeleteAuthorizationItem<OfflineRestrictionsAdminView> {

	public DeleteOfflineRestrictionsAction(AdminConsole master) {
		super(master, "DeleteOfflineRestrictionsCommand"); //$NON-NLS-1$
	}

	@Override
	protected Class<OfflineRestrictionsAdminView> getItemClass() throws IOException {
		return OfflineRestrictionsAdminView.class;
	}

	@Override
	protected IAdminTransport.Abilities getNeededAbility() {
		// Deletion is tied to the OfflineRestrictions transport ability rather than to an IP-range
		// or other authorization ability.
		return IAdminTransport.Abilities.OfflineRestrictions;
	}

}
