package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.LicenseForStats;

/**
 * Usage statistics helper receiving each usage with its license as one object.
 */
public interface ILicenseUsageHelperAdvanced extends ILicenseUsageHelperBase {

	void put(long day, LicenseForStats license, int count, int inuse);
}
