/*
 * Deletes an IP-range group authorization item through the generic deletion base, supplying
 * IPRangeGroupAdminView as the item class; it requires the same IPRangeAuthorizations transport
 * ability as single IP-range deletion.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.authorization.IPRangeGroupAdminView;

import java.io.IOException;

public class DeleteIPRangeGroupAction extends DeleteAuthorizationItem<IPRangeGroupAdminView> {

	public DeleteIPRangeGroupAction(AdminConsole master) {
		super(master, "DeleteIPRangeGroupCommand"); //$NON-NLS-1$
	}

	@Override
	protected Class<IPRangeGroupAdminView> getItemClass() throws IOException {
		return IPRangeGroupAdminView.class;
	}

	@Override
	protected IAdminTransport.Abilities getNeededAbility() {
		return IAdminTransport.Abilities.IPRangeAuthorizations;
	}

}
