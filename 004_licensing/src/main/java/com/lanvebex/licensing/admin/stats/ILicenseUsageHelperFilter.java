package com.lanvebex.licensing.admin.stats;

/**
 * Lets a caller drop licenses from each slice that getStats or getIterator returns.
 */
public interface ILicenseUsageHelperFilter {
	
	/* @return true to discard */
	public boolean	filter(LicenseForStats license);
	
}
