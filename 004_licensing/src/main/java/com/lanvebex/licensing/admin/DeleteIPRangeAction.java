/*
 * Deletes an IP-range authorization item through the generic deletion base, supplying
 * IPRangeAdminView as the item class and naming IPRangeAuthorizations as the transport ability the
 * deletion requires.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.authorization.IPRangeAdminView;

import java.io.IOException;

public class DeleteIPRangeAction extends DeleteAuthorizationItem<IPRangeAdminView> {

	public DeleteIPRangeAction(AdminConsole master) {
		super(master, "DeleteIPRangeCommand"); //$NON-NLS-1$
	}

	@Override
	protected Class<IPRangeAdminView> getItemClass() throws IOException {
		return IPRangeAdminView.class;
	}

	@Override
	protected IAdminTransport.Abilities getNeededAbility() {
		return IAdminTransport.Abilities.IPRangeAuthorizations;
	}

}
