/*
 * Pairs a license statistic with its used and total counts, and offers filter, which applies the
 * selections held by Filters and then merges matching entries that share feature, model type and
 * editor.
 */
package com.lanvebex.licensing.adminui.stat;

import com.lanvebex.licensing.admin.stats.LicenseForStats;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class LicenseInfos {
	private final LicenseForStats license;
    private final long used;
    private final long count;

    public LicenseInfos(LicenseForStats license, long used, long count) {
    	// Clamps used to count, so used 7 with count 5 is stored as 5; this also applies to the
    	// sums built by filter.
    	used = Math.min(used, count);
        this.license = license;
        this.used = used;
        this.count = count;
    }

    public LicenseForStats getLicense() {
        return license;
    }

    public long getUsed() {
        return used;
    }

    public long getCount() {
        return count;
    }

	public static Collection<LicenseInfos> filter(Collection<LicenseInfos> licenseList, Filters filters) {
		Predicate<LicenseInfos> pModelType = li -> (filters.getModelType() == null ? true : li.license.getModelType() == filters.getModelType());
		Predicate<LicenseInfos> pEditor = li -> (filters.getEditorId() == null ? true : li.license.getEditorId().equals(filters.getEditorId()));
		// A null customer country never matches a selected country.
		Predicate<LicenseInfos> pCountry = li -> (filters.getCountry() == null ? true : filters.getCountry().equals(li.license.getCustomerCountry()));
		Predicate<LicenseInfos> pLicenseId = li -> (filters.getLicenseId() == null ? true : filters.getLicenseId().equals(li.license.getLicenseId()));
				
		List<LicenseInfos> filteredList = licenseList.stream()
				.filter(pModelType)
				.filter(pEditor)
				.filter(pCountry)
				.filter(pLicenseId)
				.collect(Collectors.toList());
		
		Map<String, LicenseInfos> licenseMap = new HashMap<>();
		for (LicenseInfos licInfo : filteredList) {
			// Country and license id are not part of the key, so entries differing only in those
			// are merged into one.
			String key = licInfo.license.getFeature() + "." + licInfo.license.getModelType().name() + "." + licInfo.license.getEditorId().toString();
			LicenseInfos l = licenseMap.get(key);
			if (l == null)
				licenseMap.put(key, licInfo);
			else {
				// Sums both counts and keeps the newer entry's license; for 2 of 5 and 3 of 4 the
				// merged entry holds 5 of 9.
				long used = licInfo.used + l.used;
				long count = licInfo.count + l.count;
				licenseMap.put(key,  new LicenseInfos(licInfo.license, used, count));
			}
		}
		
		// Returns the map's values view, in HashMap order, which is unspecified.
		return licenseMap.values();
	}
}
