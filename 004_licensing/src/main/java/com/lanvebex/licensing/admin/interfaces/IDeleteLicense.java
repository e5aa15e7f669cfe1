package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.UID;

/**
 * Asks the server to delete one license group, or several at once; the answer carries a return
 * code.
 */
public interface IDeleteLicense extends IAdminMessage {

	void setLicenseId(UID licenseId);

	void setGroupIndex(int groupIndex);

	void setLicenseIds(UID[] licenseIds);

	void setGroupIndices(int[] groupIndices);

	int getReturnCode();
}
