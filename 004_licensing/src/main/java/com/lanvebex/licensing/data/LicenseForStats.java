package com.lanvebex.licensing.data;

import java.io.Serializable;

/**
 * The statistics license under the name the statistics code imports; all members are those of
 * com.lanvebex.licensing.admin.stats.LicenseForStats.
 */
public class LicenseForStats extends com.lanvebex.licensing.admin.stats.LicenseForStats implements Serializable
{
	private static final long serialVersionUID = 1L;

	public LicenseForStats(UID editorId, ModelType modelType, String feature, UID licenseId, String customerId, String customerSite,
			String customerCountry)
	{
		super(editorId, modelType, feature, licenseId, customerId, customerSite, customerCountry);
	}

	/** Sent as its seven values (the statistics class it extends is not serializable). */
	private Object writeReplace()
	{
		return new Sent(new Object[] { getEditorId(), getModelType(), getFeature(), getLicenseId(), getCustomerId(), getCustomerSite(),
				getCustomerCountry() });
	}

	private static final class Sent implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private final Object[] v;

		Sent(Object[] v)
		{
			this.v = v;
		}

		private Object readResolve()
		{
			return new LicenseForStats((UID) v[0], (ModelType) v[1], (String) v[2], (UID) v[3], (String) v[4], (String) v[5], (String) v[6]);
		}
	}
}
