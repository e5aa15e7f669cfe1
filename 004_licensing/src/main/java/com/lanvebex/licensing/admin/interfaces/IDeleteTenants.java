package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.UID;

/**
 * Asks the server to delete the licenses of the given tenants; the answer carries, per license
 * deleted, its id and return code.
 */
public interface IDeleteTenants extends IAdminMessage {

	void setTenantIds(String[] tenantIds);

	UID[] getLicenseIds();

	int[] getReturnCodes();
}
