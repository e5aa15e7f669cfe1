/*
 * Keeps the filter state for license statistics: fill turns LicenseInfos into deduplicated, sorted
 * License tuples and derives from them the distinct editors, model types, countries and license
 * ids offered as choices. Each choice list is exposed with the any label at index 0, and a
 * selected index maps to a field that is null for any. Choosing a value in one list re-checks the
 * other three selections against only the licenses matching that value, and resets those that no
 * longer occur. The current selections and the chosen comparator are then read through the
 * getters, as LicenseInfos.filter does.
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
	 * One distinct combination of editor, model type, country and license id; equality ignores
	 * editorName while ordering starts with it, so choice lists built from the sorted list follow
	 * editor names.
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
		 * Orders by editor name, then by the declaration order of the model type, then by country,
		 * then by the product id string of the license id.
		 */
		@Override
		public int compareTo(License other) {
			int compare = editorName.compareTo(other.editorName);
			if (compare != 0)
				return compare;
			
			compare = modelType.ordinal() - other.modelType.ordinal();
			if (compare != 0)
				return compare;
			
			compare = country.compareTo(other.country);
			if (compare != 0)
				return compare;
			
			return licenseId.toProductId().compareTo(other.licenseId.toProductId());
		}
		
		/**
		 * Uses editorId rather than editorName, so the contains check in fill treats entries with
		 * the same ids, type and country as duplicates whatever name was looked up.
		 */
		@Override
		public boolean equals(Object other) {
			boolean same = (other instanceof License);
			if (same) {
				License otherl = (License) other;
				same = editorId.equals(otherl.editorId) && modelType == otherl.modelType && country.equals(otherl.country) && licenseId.equals(otherl.licenseId);
			}
			
			return same;
		}
	}
	
	/**
	 * Index order matters: getSelectedComparator and setSelectedComparator map 0 to feature, 1 to
	 * used, 2 to count and 3 to percent, and the constructor starts at 0.
	 */
	private final List<Comparator<LicenseInfos>> comparatorList = Arrays.asList(Filters::compareFeature, Filters::compareUsed, Filters::compareCount,
			Filters::comparePercent);
	
	/**
	 * Deduplicated by License.equals and kept sorted by fill; it is the source both of the choice
	 * lists and of the narrowing done by each setter.
	 */
	private final List<License> licenseList = new ArrayList<>();
	/**
	 * Maps editor ids to display names; addEditor keeps the first name registered for an id, and
	 * fill reads names from it.
	 */
	private final Map<UID, String> editorMap = new HashMap<>();
	/**
	 * Label shown at index 0 of every choice list; choosing it sets the matching selection to
	 * null.
	 */
	public final String any;
	/**
	 * Current selections; null means no restriction, both in the predicates below and in
	 * LicenseInfos.filter.
	 */
	private UID editorId;
	private UID licenseId;
	private ModelType modelType;
	private String country;
	private Comparator<LicenseInfos> licenseInfoComparator; 
	private boolean displayAll;
	private boolean extendedAttributes;
	
	/**
	 * Distinct values in licenseList order, rebuilt by fill; they stay empty until the first fill.
	 */
	private List<UID> editorIdList = Collections.emptyList();
	private List<ModelType> modelTypeList = Collections.emptyList();
	private List<String> countryList = Collections.emptyList();
	private List<UID> licenseIdList = Collections.emptyList();
	
	public Filters(String any) {
		this.any = any;
		licenseInfoComparator = comparatorList.get(0);
	}
	
	public int getSelectedComparator() {
		return comparatorList.indexOf(licenseInfoComparator);
	}

	public void setSelectedComparator(int selectedComparator) {
		licenseInfoComparator = comparatorList.get(selectedComparator);
	}

	/**
	 * These read the selection fields when tested, not when created, so they always reflect the
	 * current selection.
	 */
	private Predicate<License> editorIdPred = license -> (editorId == null || editorId.equals(license.editorId));
	private Predicate<License> modelTypePred = license -> (modelType == null || modelType == license.modelType);
	private Predicate<License> countryPred = license -> (country == null || country.equals(license.country));
	private Predicate<License> licenseIdPred = license -> (licenseId == null || licenseId.equals(license.licenseId));
	
	private List<License> filter(List<License> listIn, Predicate<License> filter) {		
		return listIn.stream().filter(filter).collect(Collectors.toList());
	}
	
	/**
	 * Resets the selection when its value does not occur among the given licenses; a null
	 * selection is simply set to null again.
	 */
	private void updateEditorId(List<License> listIn) {
		List<UID> elist = listIn.stream().map(l -> l.editorId).distinct().collect(Collectors.toList());
		if (!elist.contains(editorId))
			editorId = null;
	}
	
	private void updateModelType(List<License> listIn) {
		List<ModelType> mlist = listIn.stream().map(l -> l.modelType).distinct().collect(Collectors.toList());
		if (!mlist.contains(modelType))
			modelType = null;
	}
	
	private void updateCountry(List<License> listIn) {
		List<String> clist = listIn.stream().map(l -> l.country).distinct().collect(Collectors.toList());
		if (!clist.contains(country))
			country = null;
	}
	
	private void updateLicenseId(List<License> listIn) {
		List<UID> llist = listIn.stream().map(l -> l.licenseId).distinct().collect(Collectors.toList());
		if (!llist.contains(licenseId))
			licenseId = null;
	}
	
	public List<String> getAvailableEditors() {
		List<String> availableEditors = new ArrayList<String>();
		availableEditors.add(any);
		for (UID id : editorIdList)
			availableEditors.add(editorMap.get(id));
		
		return availableEditors;
	}

	/**
	 * Position in editorIdList plus one, since index 0 of getAvailableEditors is the any label.
	 */
	public int getSelectedEditor() {
		if (editorId == null)
			return 0;
		
		return editorIdList.indexOf(editorId) + 1;
	}

	/**
	 * Index 0 clears the editor; any other index n picks editorIdList[n-1], and the other three
	 * selections are then reset if they do not occur among that editor's licenses. Example: if the
	 * chosen editor's licenses are all in one country, a different selected country is cleared.
	 */
	public void setSelectedEditor(int selectedEditor) {
		if (selectedEditor == 0)
			editorId = null;
		else
			editorId = editorIdList.get(selectedEditor - 1);
		
		if (editorId != null) {
			List<License> filteredList = filter(licenseList, editorIdPred);
			updateModelType(filteredList);
			updateCountry(filteredList);
			updateLicenseId(filteredList);
		}
	}
	
	public List<String> getAvailableModelTypes() {
		List<String> availableModelTypes = new ArrayList<>();
		availableModelTypes.add(any);
		for (ModelType type : modelTypeList)
			availableModelTypes.add(type.name());
		
		return availableModelTypes;
	}

	public int getSelectedModelType() {
		if (modelType == null)
			return 0;
		
		return modelTypeList.indexOf(modelType) + 1;
	}

	/**
	 * Same narrowing as setSelectedEditor, against the licenses of the chosen model type; the
	 * guard keeps index 0 from reading position -1.
	 */
	public void setSelectedModelType(int selectedModelType) {
		modelType = null;
		if (selectedModelType - 1 >= 0)
			modelType = modelTypeList.get(selectedModelType - 1);
		
		if (modelType != null) {
			List<License> filterList = filter(licenseList, modelTypePred);
			updateEditorId(filterList);
			updateCountry(filterList);
			updateLicenseId(filterList);
		}
	}

	/**
	 * Empty country strings are left out, so indices here count only non-empty countries; that is
	 * why getSelectedCountry and setSelectedCountry go through this list instead of countryList.
	 */
	public List<String> getAvailableCountries() {
		List<String> availableCountries = countryList.stream().filter(c -> !c.isEmpty()).collect(Collectors.toList());
		availableCountries.add(0, any);
		
		return availableCountries;
	}
	
	public int getSelectedCountry() {		
		return getAvailableCountries().indexOf(country == null ? any : country);
	}

	public void setSelectedCountry(int selectedCountry) {
		// Maps the index back through the same filtered list; a country equal to the any label is
		// read as no selection.
		String selectedCountryAsStr = getAvailableCountries().get(selectedCountry);
		country = selectedCountryAsStr.equals(any) ? null : selectedCountryAsStr; 
		
		if (country != null) {
			List<License> filterList = filter(licenseList, countryPred);
			updateEditorId(filterList);
			updateModelType(filterList);
			updateLicenseId(filterList);
		}	
	}

	public List<String> getAvailableLicenseIds() {
		// Entries identical to UID.nullUID, which fill uses for licenses without an id, are left
		// out and the rest are shown as product id strings.
		List<String> availablelicenseIds =  licenseIdList.stream().filter(l -> l != UID.nullUID).map(l -> l.toProductId()).collect(Collectors.toList());
		availablelicenseIds.add(0, any);
		
		return availablelicenseIds;
	}
	
	public int getSelectedLicenseId() {
		return getAvailableLicenseIds().indexOf(licenseId == null ? any : licenseId.toProductId());
	}

	public void setSelectedLicenseId(int selectedLicenseId) {
		String selectedLicenseIdStr = getAvailableLicenseIds().get(selectedLicenseId);
		// Turns the chosen product id string back into a UID with UID.fromString before narrowing
		// the other selections.
		licenseId = selectedLicenseIdStr.equals(any) ? null : UID.fromString(selectedLicenseIdStr);
		
		if (licenseId != null) {
			List<License> filterList = filter(licenseList, licenseIdPred);
			updateEditorId(filterList);
			updateModelType(filterList);
			updateCountry(filterList);
		}
	}

	/**
	 * Only empties licenseList; the choice lists and selections keep their values until the next
	 * fill rebuilds them.
	 */
	public final void clear() {
		licenseList.clear();
	}

	public void addEditor(String editorName, UID editorId) {
		if (!editorMap.containsKey(editorId))
			editorMap.put(editorId, editorName);
	}

	/**
	 * Adds licenses not already present, re-sorts, and rebuilds each choice list in sorted order.
	 * A selection is dropped whenever its value is gone or its list differs from before: if a new
	 * editor sorts between two existing ones, editorIdList changes and the selected editor is
	 * reset even though it is still present.
	 */
	public void fill(Collection<LicenseInfos> lic) {
		for (LicenseInfos licInfo : lic) {
			LicenseForStats lfs = licInfo.getLicense();
			String cCountry = StringUtils.emptyForNull(lfs.getCustomerCountry());
			// A missing license id becomes UID.nullUID, so the licenseId field is never null for
			// equals and compareTo.
			UID licId = lfs.getLicenseId() == null ? UID.nullUID : lfs.getLicenseId();
			
			// The name is looked up here, so editors should be added with addEditor before fill.
			License license = new License(editorMap.get(lfs.getEditorId()), lfs.getEditorId(), lfs.getModelType(), cCountry, licId);
			if (!licenseList.contains(license))
				licenseList.add(license);
		}
		
		// Kept to compare against the rebuilt lists in missing.
		List<UID> oldEditorIdList = editorIdList;
		List<ModelType> oldModelTypeList = modelTypeList;
		List<String> oldCountryList = countryList;
		List<UID> oldLicenseIdList = licenseIdList;
		
		// A null comparator sorts by License.compareTo.
		licenseList.sort(null);

		editorIdList = licenseList.stream().map(l -> l.editorId).distinct().collect(Collectors.toList());
		if (missing(editorId, editorIdList, oldEditorIdList))
			editorId = null;
		
		modelTypeList = licenseList.stream().map(l -> l.modelType).distinct().collect(Collectors.toList());
		if (missing(modelType, modelTypeList, oldModelTypeList))
			modelType = null;
		
		countryList = licenseList.stream().map(l -> l.country).distinct().collect(Collectors.toList());
		if (missing(country, countryList, oldCountryList))
			country = null; 
		
		licenseIdList = licenseList.stream().map(l -> l.licenseId).distinct().collect(Collectors.toList());
		if (missing(licenseId, licenseIdList, oldLicenseIdList))
			licenseId = null;
	}

	// True when the selection is no longer available or the list of choices has changed
	private <T> boolean missing (T obj, List<T> svgList, List<T> oldSvgList) {
		return (!svgList.contains(obj) || !svgList.equals(oldSvgList));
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
	
	public final boolean displayAll () {
		return displayAll;
	}
	
	/**
	 * Switching display mode drops all four selections, whatever the new value is.
	 */
	public final void setDisplayAll (boolean displayAll) {
		editorId = null;
		modelType = null;
		country = null;
		licenseId = null;
		this.displayAll = displayAll;
	}
	
	public final boolean hasExtendedAttributes() {
		return extendedAttributes;
	}
	
	public final void setExtendedAttributes (boolean extAttributes) {
		this.extendedAttributes = extAttributes;
	}
	
	private static final int compareFeature(LicenseInfos l1, LicenseInfos l2) {
		return l1.getLicense().getFeature().compareTo(l2.getLicense().getFeature());
	}
	
	private static final int compareUsed (LicenseInfos l1, LicenseInfos l2) {
		return compareValue (l1, l2, l1.getUsed(), l2.getUsed());
	}
	
	private static final int compareCount (LicenseInfos l1, LicenseInfos l2) {
		return compareValue(l1, l2, l1.getCount(), l2.getCount());
	}
	
	/**
	 * Larger values sort first: with used 5 and 3, Long.compare(3, 5) is negative, so the entry
	 * with 5 comes first; equal values fall back to feature order.
	 */
	private static final int compareValue (LicenseInfos l1, LicenseInfos l2, long cmp1, long cmp2) {
		if (cmp1 == cmp2)
			return compareFeature(l1, l2);
		
		return Long.compare(cmp2, cmp1);
	}
	
	/**
	 * Ascending by used/count, with a zero count treated as ratio 0 and the ratio truncated to
	 * thousandths: 1/3 gives 333 and 2/3 gives 666, so 1/3 sorts first, and ratios within the same
	 * thousandth are ordered by feature.
	 */
	private static final int comparePercent (LicenseInfos l1, LicenseInfos l2) {
		double p1 = 0, p2 = 0;
		if (l1.getCount() != 0)
			p1 = ((double) l1.getUsed())/l1.getCount();
		
		if (l2.getCount() != 0)
			p2 = ((double) l2.getUsed())/l2.getCount();
		
		int compare = Double.valueOf (p1 * 1000).intValue() - Double.valueOf(p2 * 1000).intValue();
		if (compare == 0)
			compare = compareFeature(l1, l2);
		
		return compare;
	}
}
