/*
 * Holds a serializable row for one license that gives a concurrent feature: its count, the rdk
 * text and three dates. The constructor sets every field once, and the getters only read them.
 */
package com.lanvebex.licensing.data;

import java.io.Serializable;

/**
 * One license providing a concurrent feature. Dates are milliseconds since the epoch; rdk is the
 * maximum release number.
 */
public class ConcurrentFeatureItemAdminView implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final UID licenseId;
	/**
	 * This is the count for this license alone. Nothing here checks it against the total in
	 * ConcurrentFeatureAdminView.
	 */
	private final int count;
	private final String rdk;
	private final long startDate;
	private final long endDate;
	private final long maxReleaseDate;
	/**
	 * The constructor accepts null here, and getModelType returns it unchanged.
	 */
	private final ModelType modelType;

	public ConcurrentFeatureItemAdminView(UID licenseId, int count, String rdk, long startDate, long endDate, long maxReleaseDate,
			ModelType modelType)
	{
		this.licenseId = licenseId;
		this.count = count;
		this.rdk = rdk;
		this.startDate = startDate;
		this.endDate = endDate;
		this.maxReleaseDate = maxReleaseDate;
		this.modelType = modelType;
	}

	public UID getLicenseId()
	{
		return licenseId;
	}

	public int getCount()
	{
		return count;
	}

	public String getRdk()
	{
		return rdk;
	}

	public long getStartDate()
	{
		return startDate;
	}

	public long getEndDate()
	{
		return endDate;
	}

	public long getMaxReleaseDate()
	{
		return maxReleaseDate;
	}

	/** May be null. */
	public ModelType getModelType()
	{
		return modelType;
	}
}
