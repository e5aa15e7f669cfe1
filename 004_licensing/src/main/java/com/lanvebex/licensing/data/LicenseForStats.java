package com.lanvebex.licensing.data;

/**
 * The statistics license under the name the statistics code imports; all members are those of
 * com.lanvebex.licensing.admin.stats.LicenseForStats.
 */
public class LicenseForStats extends com.lanvebex.licensing.admin.stats.LicenseForStats
{
	public LicenseForStats(UID editorId, ModelType modelType, String feature, UID licenseId, String customerId, String customerSite,
			String customerCountry)
	{
		super(editorId, modelType, feature, licenseId, customerId, customerSite, customerCountry);
	}
}
