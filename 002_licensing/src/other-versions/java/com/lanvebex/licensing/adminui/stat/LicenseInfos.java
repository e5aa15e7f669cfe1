/*
 * Holds one license's usage and capacity for the statistics view. It narrows a collection of these
 * to the current Filters choices and merges entries that share a feature, model type and editor by
 * summing their used and count values.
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
		// Used never exceeds count: used 12 with count 10 is stored as 10.
		long usedCapped = Math.min(used, count);
		this.license = license;
		this.used = usedCapped;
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

	public static Collection<LicenseInfos> filter(Collection<LicenseInfos> maps, Filters filters) {
		Predicate<LicenseInfos> modelType = i -> filters.getModelType() == null
				? true
				: i.license.getModelType() == filters.getModelType();

		Predicate<LicenseInfos> editorId = i -> filters.getEditorId() == null
				? true
				: i.license.getEditorId().equals(filters.getEditorId());

		// A non-null country choice never matches a license whose customer country is null.
		Predicate<LicenseInfos> country = i -> filters.getCountry() == null
				? true
				: filters.getCountry().equals(i.license.getCustomerCountry());

		Predicate<LicenseInfos> licenseId = i -> filters.getLicenseId() == null
				? true
				: filters.getLicenseId().equals(i.license.getLicenseId());

		List<LicenseInfos> filteredList = maps.stream()
				.filter(modelType)
				.filter(editorId)
				.filter(country)
				.filter(licenseId)
				.collect(Collectors.toList());

		// Entries sharing a key are summed into a new object that keeps the last-seen license, and
		// the constructor caps the summed used again. Example: (used 3, count 5) and (used 4,
		// count 5) merge into used 7, count 10.
		Map<String, LicenseInfos> splittedFeatures;
		splittedFeatures = new HashMap<String, LicenseInfos>();
		for (LicenseInfos same : filteredList) {
			String featureKey = same.license.getFeature() + '.'
					+ same.license.getModelType().name() + '.'
					+ same.license.getEditorId().toString();

			LicenseInfos current = splittedFeatures.get(featureKey);
			if (current == null) {
				splittedFeatures.put(featureKey, same);
			} else {
				splittedFeatures.put(featureKey, new LicenseInfos(same.license, same.used + current.used, same.count + current.count));
			}
		}
		// The values of a HashMap have no defined order, so any ordering is left to the caller.
		return splittedFeatures.values();
	}
}
