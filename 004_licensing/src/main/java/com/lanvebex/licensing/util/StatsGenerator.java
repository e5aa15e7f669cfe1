package com.lanvebex.licensing.util;

import com.lanvebex.licensing.data.LicenseForStats;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Gives the statistics their licenses: one shared LicenseForStats per license and owner (the
 * statistics object that decodes them), so that the statistics may compare licenses by identity
 * and keep their per-owner caches on them.
 * <br>The key of a license (getKey) is its text form next to editor id and model:
 * licenseId TAB feature TAB customerId TAB customerSite TAB customerCountry (null as empty; read back as empty, which the statistics' field lists need).
 * A text without TAB is a bare feature name, for licenses whose id is UID.nullUID.
 */
public final class StatsGenerator
{
	private static final StatsGenerator instance = new StatsGenerator();

	private final Map<Object, Map<String, LicenseForStats>> pools = new WeakHashMap<Object, Map<String, LicenseForStats>>();

	private StatsGenerator()
	{
	}

	public static StatsGenerator getInstance()
	{
		return instance;
	}

	/** The key of a license, read back by getLicense. */
	public String getKey(LicenseForStats license)
	{
		return license.getLicenseId() + "\t" + license.getFeature() + "\t" + StringUtils.emptyForNull(license.getCustomerId()) + "\t"
			+ StringUtils.emptyForNull(license.getCustomerSite()) + "\t" + StringUtils.emptyForNull(license.getCustomerCountry());
	}

	/**
	 * The shared license of owner for an editor, a model and a key (getKey) or bare feature name.
	 * @throws IllegalArgumentException when the key is not of getKey's form
	 */
	public synchronized LicenseForStats getLicense(Object owner, UID editorId, ModelType modelType, String key)
	{
		Map<String, LicenseForStats> pool = pools.get(owner);
		if( pool == null )
			pools.put(owner, pool = new HashMap<String, LicenseForStats>());
		String poolKey = editorId + "\t" + modelType + "\t" + key;
		LicenseForStats license = pool.get(poolKey);
		if( license == null )
		{
			String[] f = key.split("\t", -1);
			if( f.length == 1 )
				license = new LicenseForStats(editorId, modelType, key, UID.nullUID, null, null, null);
			else if( f.length == 5 )
				license = new LicenseForStats(editorId, modelType, f[1], UID.fromString(f[0]), f[2], f[3], f[4]);
			else
				throw new IllegalArgumentException("invalid license key: " + key);
			pool.put(poolKey, license);
		}
		return license;
	}
}
