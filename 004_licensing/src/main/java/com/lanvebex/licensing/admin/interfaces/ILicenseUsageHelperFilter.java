package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.LicenseForStats;

/**
 * Drops licenses from usage statistics.
 */
public interface ILicenseUsageHelperFilter {

	/** @return true to discard the license */
	boolean filter(LicenseForStats license);
}
