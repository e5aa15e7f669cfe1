package com.lanvebex.licensing.admin.stats;

import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

/**
 * A license as the usage statistics know it. Instances are shared (pooled), so they are compared
 * by identity. Two mutable slots serve the statistics code as caches: the usage cache (null, a
 * LicenseUsage or a LicenseUsage[]) and a rank.
 */
public class LicenseForStats
{
	private final UID editorId;
	private final ModelType modelType;
	private final String feature;
	private final UID licenseId;
	private final String customerId;
	private final String customerSite;
	private final String customerCountry;
	private Object usageCache;
	private int rankCache;

	public LicenseForStats(UID editorId, ModelType modelType, String feature, UID licenseId, String customerId, String customerSite,
			String customerCountry)
	{
		this.editorId = editorId;
		this.modelType = modelType;
		this.feature = feature;
		this.licenseId = licenseId;
		this.customerId = customerId;
		this.customerSite = customerSite;
		this.customerCountry = customerCountry;
	}

	public UID getEditorId()
	{
		return editorId;
	}

	public ModelType getModelType()
	{
		return modelType;
	}

	public String getFeature()
	{
		return feature;
	}

	/** UID.nullUID when the statistics do not know the license. */
	public UID getLicenseId()
	{
		return licenseId;
	}

	public String getCustomerId()
	{
		return customerId;
	}

	public String getCustomerSite()
	{
		return customerSite;
	}

	public String getCustomerCountry()
	{
		return customerCountry;
	}

	public Object getUsageCache()
	{
		return usageCache;
	}

	public void setUsageCache(Object usageCache)
	{
		this.usageCache = usageCache;
	}

	public int getRankCache()
	{
		return rankCache;
	}

	public void setRankCache(int rankCache)
	{
		this.rankCache = rankCache;
	}
}
