/*
 * Keeps the distinct license combinations of editor, model type, country and license id found in
 * statistics. It derives the choices for four selectors from them and holds the current choice of
 * each, where null stands for the any label at index 0. Editor names must be registered with
 * addEditor before fill, which adds combinations, sorts them, rebuilds the choice lists and drops
 * a choice whose list changed. Picking a concrete value in one selector resets any other choice
 * that no longer occurs among the matching combinations. It also holds the selected LicenseInfos
 * comparator and two display flags.
 */
package com.lanvebex.licensing.adminui.stat;

import com.lanvebex.licensing.admin.stats.LicenseForStats;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

class Filters {

	/**
	 * One distinct filter combination. Equality uses editorId instead of editorName, so two names
	 * for one id count as the same combination.
	 */
	static class License implements Comparable<License> {

		final String editorName;

		final UID editorId;

		final ModelType modelType;

		final String country;

		final UID licenseId;

		public License(String editorName, UID editorId, ModelType modelType, String country, UID licenseId) {
			this.editorName = editorName;
			this.editorId = editorId;
			this.modelType = modelType;
			this.country = country;
			this.licenseId = licenseId;
		}

		/**
		 * Orders by editor name, then model type declaration order, then country, then product id
		 * string. editorName must be non-null, which holds only when the editor was registered
		 * through addEditor before fill.
		 */
		@Override
		public int compareTo(License other) {
			int result = editorName.compareTo(other.editorName);
			if (result != 0)
				return result;
			result = modelType.ordinal() - other.modelType.ordinal();
			if (result != 0)
				return result;
			result = country.compareTo(other.country);
			if (result != 0)
				return result;
			result = licenseId.toProductId().compareTo(other.licenseId.toProductId());
			return result;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof License))
				return false;
			License other = (License) o;
			return editorId.equals(other.editorId) &&
					modelType == other.modelType &&
					country.equals(other.country) &&
					licenseId.equals(other.licenseId);
		}
	}


	/**
	 * The comparator list is a field initializer, so it is already built when this body runs, and
	 * feature order becomes the default.
	 */
	public Filters(String any) {
		this.any = any;
		licenseInfoComparator = comparatorList.get(0);
	}

	public int getSelectedComparator() {
		// Matches the stored comparator object in the list, so the index round-trips with
		// setSelectedComparator.
		return comparatorList.indexOf(licenseInfoComparator);
	}

	public void setSelectedComparator(int selectedComparator) {
		licenseInfoComparator = comparatorList.get(selectedComparator);
	}

	private final List<Comparator<LicenseInfos>> comparatorList = Arrays.asList(Filters::compareFeature,
			Filters::compareUsed, Filters::compareCount, Filters::comparePercent);

	private final List<License> licenseList = new ArrayList<>();
	private final Map<UID, String> editorMap = new HashMap<>();
	public final String any;
	private UID editorId;
	private UID licenseId;
	private ModelType modelType;
	private String country;
	private List<UID> editorIdList = Collections.emptyList();
	private List<ModelType> modelTypeList = Collections.emptyList();
	private List<String> countryList = Collections.emptyList();
	private List<UID> licenseIdList = Collections.emptyList();
	private Comparator<LicenseInfos> licenseInfoComparator;
	private boolean displayAll;
	private boolean extendedAttributes;

	/**
	 * Each predicate reads its selection field when evaluated, not when created, so every filter
	 * call uses the current choice. A null choice accepts every license.
	 */
	private Predicate<License> editorIdPred = l -> editorId == null || editorId.equals(l.editorId);
	private Predicate<License> modelTypePred = l -> modelType == null || modelType == l.modelType;
	private Predicate<License> countryPred = l -> country == null || country.equals(l.country);
	private Predicate<License> licenseIdPred = l -> licenseId == null || licenseId.equals(l.licenseId);

	private List<License> filter(List<License> l, Predicate<License> pred) {
		return l.stream().filter(pred).collect(Collectors.toList());
	}

	/**
	 * Resets the choice when no license in the given list carries it; a null choice simply stays
	 * null.
	 */
	private void updateEditorId(List<License> list) {
		if (!list.stream().map(l -> l.editorId).distinct().collect(Collectors.toList()).contains(editorId)) {
			editorId = null;
		}
	}

	private void updateModelType(List<License> list) {
		if (!list.stream().map(l -> l.modelType).distinct().collect(Collectors.toList()).contains(modelType)) {
			modelType = null;
		}
	}

	private void updateCountry(List<License> list) {
		if (!list.stream().map(l -> l.country).distinct().collect(Collectors.toList()).contains(country)) {
			country = null;
		}
	}

	private void updateLicenseId(List<License> list) {
		if (!list.stream().map(l -> l.licenseId).distinct().collect(Collectors.toList()).contains(licenseId)) {
			licenseId = null;
		}
	}

	public List<String> getAvailableEditors() {
		List<String> editors = new ArrayList<>();
		editors.add(any);
		for (UID id : editorIdList) {
			editors.add(editorMap.get(id));
		}
		return editors;
	}

	/**
	 * The selector index is the list position plus one because index 0 is the any label. A choice
	 * missing from the list gives -1 + 1 = 0, shown as any.
	 */
	public int getSelectedEditor() {
		if (editorId == null) {
			return 0;
		}
		return editorIdList.indexOf(editorId) + 1;
	}

	/**
	 * Only a concrete editor narrows the other choices; choosing any leaves them as they are.
	 * Example: index 2 selects editorIdList[1], then drops an earlier country choice if none of
	 * that editor's licenses has it.
	 */
	public void setSelectedEditor(int selectedEditor) {
		if (selectedEditor == 0) {
			editorId = null;
		} else {
			editorId = editorIdList.get(selectedEditor - 1);
		}
		if (editorId != null) {
			List<License> filteredList = filter(licenseList, editorIdPred);
			updateModelType(filteredList);
			updateCountry(filteredList);
			updateLicenseId(filteredList);
		}
	}

	public List<String> getAvailableModelTypes() {
		List<String> types = new ArrayList<>();
		types.add(any);
		for (ModelType type : modelTypeList) {
			types.add(type.name());
		}
		return types;
	}

	public int getSelectedModelType() {
		if (modelType == null) {
			return 0;
		}
		return modelTypeList.indexOf(modelType) + 1;
	}

	public void setSelectedModelType(int selectedModelType) {
		modelType = null;
		// Index 0 gives -1 and leaves the choice null; otherwise this follows the same scheme as
		// the editor selector.
		int modelTypeIndex = selectedModelType - 1;
		if (modelTypeIndex >= 0) {
			modelType = modelTypeList.get(modelTypeIndex);
		}
		if (modelType != null) {
			List<License> filteredList = filter(licenseList, modelTypePred);
			updateEditorId(filteredList);
			updateCountry(filteredList);
			updateLicenseId(filteredList);
		}
	}

	public List<String> getAvailableCountries() {
		// Leaves out the empty strings that fill stores for licenses without a country, so indices
		// here do not match countryList. The country getter and setter therefore go through this
		// list.
		List<String> countries = countryList.stream().filter(c -> !c.isEmpty()).collect(Collectors.toList());
		countries.add(0, any);
		return countries;
	}

	public int getSelectedCountry() {
		// A null choice looks up the any label and gives 0.
		return getAvailableCountries().indexOf((country == null) ? any : country);
	}

	public void setSelectedCountry(int selectedCountry) {
		String countryStr = getAvailableCountries().get(selectedCountry);
		country = countryStr.equals(any) ? null : countryStr;
		if (country != null) {
			List<License> filteredList = filter(licenseList, countryPred);
			updateEditorId(filteredList);
			updateModelType(filteredList);
			updateLicenseId(filteredList);
		}
	}

	public List<String> getAvailableLicenseIds() {
		// Drops UID.nullUID by identity, since fill stores it for licenses without an id, and
		// shows each remaining id as its product id string.
		List<String> licenseIds = licenseIdList.stream().filter(id -> id != UID.nullUID).map(UID::toProductId)
				.collect(Collectors.toList());
		licenseIds.add(0, any);
		return licenseIds;
	}

	public int getSelectedLicenseId() {
		return getAvailableLicenseIds().indexOf((licenseId == null) ? any : licenseId.toProductId());
	}

	public void setSelectedLicenseId(int selectedLicenseId) {
		String licenseIdStr = getAvailableLicenseIds().get(selectedLicenseId);
		// Parses the selected product id string back into a UID for the predicate and for
		// narrowing the other selectors.
		licenseId = licenseIdStr.equals(any) ? null : UID.fromString(licenseIdStr);
		if (licenseId != null) {
			List<License> filteredList = filter(licenseList, licenseIdPred);
			updateEditorId(filteredList);
			updateModelType(filteredList);
			updateCountry(filteredList);
		}
	}

	/**
	 * Empties only the combinations. The choice lists, selections and editor names stay until the
	 * next fill rebuilds them.
	 */
	public final void clear() {
		licenseList.clear();
	}

	public void addEditor(String editorName, UID editorId) {
		// Keeps the first name registered for an id and ignores later names for that id.
		if (!editorMap.containsKey(editorId)) {
			editorMap.put(editorId, editorName);
		}
	}

	public void fill(Collection<LicenseInfos> infos) {
		// Adds to the existing combinations without clearing them, so successive calls accumulate
		// unless clear runs first.
		for (LicenseInfos info : infos) {
			LicenseForStats license = info.getLicense();
			// Nulls become an empty country string and UID.nullUID, so sorting and the selector
			// lists never see null for these fields.
			String country = StringUtils.emptyForNull(license.getCustomerCountry());
			UID licenseId = license.getLicenseId() == null ? UID.nullUID : license.getLicenseId();
			License filter = new License(editorMap.get(license.getEditorId()), license.getEditorId(),
					license.getModelType(), country, licenseId);
			if (!licenseList.contains(filter)) {
				licenseList.add(filter);
			}
		}

		// Snapshots of the old choice lists, compared below with the rebuilt ones.
		List<UID> otherEditorIds = editorIdList;
		List<ModelType> otherModelTypes = modelTypeList;
		List<String> otherCountries = countryList;
		List<UID> otherLicenseIds = licenseIdList;

		// Sorts by License.compareTo, so each derived list below follows first appearance in
		// editor-name order rather than the natural order of its own values.
		licenseList.sort(null);
		editorIdList = licenseList.stream().map(l -> l.editorId).distinct().collect(Collectors.toList());
		// A choice is dropped if it is absent or if its list changed at all. Example: countries
		// [FR, US] becoming [DE, FR, US] resets a chosen FR even though FR is still offered.
		if (missing(editorId, editorIdList, otherEditorIds)) {
			editorId = null;
		}
		modelTypeList = licenseList.stream().map(l -> l.modelType).distinct().collect(Collectors.toList());
		if (missing(modelType, modelTypeList, otherModelTypes)) {
			modelType = null;
		}
		countryList = licenseList.stream().map(l -> l.country).distinct().collect(Collectors.toList());
		if (missing(country, countryList, otherCountries)) {
			country = null;
		}
		licenseIdList = licenseList.stream().map(l -> l.licenseId).distinct().collect(Collectors.toList());
		if (missing(licenseId, licenseIdList, otherLicenseIds)) {
			licenseId = null;
		}
	}

	private <T> boolean missing(T item, List<T> thisList, List<T> otherList) {
		return !thisList.contains(item) || !thisList.equals(otherList);
	}

	public final UID getEditorId() {
		return editorId;
	}

	public final UID getLicenseId() {
		return licenseId;
	}

	public final ModelType getModelType() {
		return modelType;
	}

	public final String getCountry() {
		return country;
	}

	public final Comparator<LicenseInfos> getLicenseInfoComparator() {
		return licenseInfoComparator;
	}

	public final boolean displayAll() {
		return displayAll;
	}

	public final void setDisplayAll(boolean displayAll) {
		// Clears all four choices whichever way the flag is set.
		this.editorId = null;
		this.modelType = null;
		this.country = null;
		this.licenseId = null;
		this.displayAll = displayAll;
	}

	public final boolean hasExtendedAttributes() {
		return extendedAttributes;
	}

	public final void setExtendedAttributes(boolean extendeAttributes) {
		this.extendedAttributes = extendeAttributes;
	}

	private static final int compareFeature(LicenseInfos i1, LicenseInfos i2) {
		return i1.getLicense().getFeature().compareTo(i2.getLicense().getFeature());
	}

	private static final int compareUsed(LicenseInfos i1, LicenseInfos i2) {
		return compareValue(i1, i2, i1.getUsed(), i2.getUsed());
	}

	private static final int compareCount(LicenseInfos i1, LicenseInfos i2) {
		return compareValue(i1, i2, i1.getCount(), i2.getCount());
	}

	private static final int compareValue(LicenseInfos i1, LicenseInfos i2, long v1, long v2) {
		// Larger values sort first. Equal values fall back to ascending feature name.
		if (v1 == v2) {
			return compareFeature(i1, i2);
		}
		return Long.compare(v2, v1);
	}

	/**
	 * Sorts by usage ratio in ascending order, unlike the used and count comparators. Ratios are
	 * scaled to thousandths and truncated: 3/4 gives 750 and 2/3 gives 666, so 3/4 comes after.
	 * Both 0.7501 and 0.7509 give 750 and fall back to feature name. A zero count counts as ratio
	 * 0.
	 */
	private static final int comparePercent(LicenseInfos i1, LicenseInfos i2) {
		double p1 = 0.;
		double p2 = 0.;
		if (i1.getCount() != 0) {
			p1 = (double) i1.getUsed() / i1.getCount();
		}
		if (i2.getCount() != 0) {
			p2 = (double) i2.getUsed() / i2.getCount();
		}
		int result = Double.valueOf(p1 * 1000.).intValue() - Double.valueOf(p2 * 1000.).intValue();
		if (result == 0) {
			result = compareFeature(i1, i2);
		}
		return result;
	}

}
