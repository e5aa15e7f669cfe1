/*
 * Pairs one license record from each of two sources and summarizes how they differ. A
 * thirteen-slot tag array marks each compared field as EQUAL or CHANGE, and a weighted distance
 * scores the overall mismatch for the matching step in LicenseDataDiff. The constructor fills
 * every tag with EQUAL and then does one of two things: it runs computeDistance on a complete
 * pair, or, when one side is null, it marks all slots DELETE (second slot null) or INSERT (first
 * slot null). Row reduction later overwrites the distance through setDistance, so getDistance
 * returns the last value set, not necessarily the raw score.
 */
package com.lanvebex.licensing.admin.util;

import com.lanvebex.licensing.data.CATLicenseData;

import java.util.Arrays;

public class DiffLicense {

	private final CATLicenseData dlicZ;
	private final CATLicenseData dlicInternal; // Internal format
	/**
	 * Stays 0.0 when either side is null, because computeDistance only runs for complete pairs.
	 */
	private double distance;
	private final LicenseDataDiff.Tag[] listTAG;

	public final CATLicenseData getLicZ() {
		return dlicZ;
	}

	public final CATLicenseData getLicInternal() {
		return dlicInternal;
	}

	/**
	 * The first parameter fills the internal slot and the second the Z slot; either may be null.
	 */
	public DiffLicense(CATLicenseData d_licinternal, CATLicenseData d_licZ) {
		this.dlicZ = d_licZ;
		this.dlicInternal = d_licinternal;

		// The array is sized from nbTAG at construction time, and the index constants below assume
		// thirteen slots.
		this.listTAG = new LicenseDataDiff.Tag[nbTAG];
		Arrays.fill(listTAG, LicenseDataDiff.Tag.EQUAL);
		if (this.dlicZ != null && this.dlicInternal != null) {
			this.distance = computeDistance(this.dlicZ, this.dlicInternal);
		} else {
			if (this.dlicZ == null)
				Arrays.fill(this.listTAG, LicenseDataDiff.Tag.DELETE);

			// This is checked after the DELETE fill, so if both arguments are null every slot ends
			// up INSERT.
			if (this.dlicInternal == null)
				Arrays.fill(this.listTAG, LicenseDataDiff.Tag.INSERT);
		}

	}

	public LicenseDataDiff.Tag getTag(int indice) {
		// Indices outside 0..12 report CHANGE instead of throwing. infosTAG is never written by
		// computeDistance, so it keeps the EQUAL set in the constructor.
		return indice >= 0 && indice <= 12 ? listTAG[indice] : LicenseDataDiff.Tag.CHANGE;
	}

	static public int nbTAG = 13;
	static public final int modelTAG = 0;
	static public final int countryTAG = 1;
	static public final int customerIdTAG = 2;
	static public final int siteTAG = 3;
	static public final int quantityTAG = 4;
	static public final int commercialTAG = 5;
	static public final int releaseDateTAG = 6;
	static public final int releaseNumberTAG = 7;
	static public final int pricingTAG = 8;
	static public final int durationTAG = 9;
	static public final int groupIndexTAG = 10;
	static public final int endDateTAG = 11;
	static public final int infosTAG = 12;

	public double getDistance() {
		return distance;
	}

	public void setDistance(double valeur) {
		distance = valeur;
	}

	/**
	 * Adds a weight for each mismatching field and rewrites listTAG as a side effect, so calling
	 * it on an existing object replaces its tags. Example: same editor and license type, different
	 * model and country, and quantities 5 and 3 give 8 + 4 + 2/5 = 12.4.
	 */
	public double computeDistance(CATLicenseData licZ, CATLicenseData licI) {
		double val_somme = 0.0;
		if (licZ.getEditorId().compareTo(licI.getEditorId()) != 0)
			val_somme += 10.0;

		if (licZ.getModelType() != licI.getModelType()) {
			val_somme += 8.0;
			listTAG[modelTAG] = LicenseDataDiff.Tag.CHANGE;
		} else
			listTAG[modelTAG] = LicenseDataDiff.Tag.EQUAL;

		if (licZ.getLicenseType() != licI.getLicenseType())
			val_somme += 5.0;

		// End date only changes the tag and adds nothing to the distance. Customer id, commercial
		// type, pricing, duration, group index and the release fields below work the same way.
		if (licZ.getEndDate() != licI.getEndDate()) // Date droit ( en forme number)
			listTAG[endDateTAG] = LicenseDataDiff.Tag.CHANGE;
		else
			listTAG[endDateTAG] = LicenseDataDiff.Tag.EQUAL;

		if (licZ.getCustomerCountry() != null && licI.getCustomerCountry() != null) {
			if (licZ.getCustomerCountry().compareTo(licI.getCustomerCountry()) != 0) {
				val_somme += 4.0;
				listTAG[countryTAG] = LicenseDataDiff.Tag.CHANGE;
			} else
				listTAG[countryTAG] = LicenseDataDiff.Tag.EQUAL;
		} else {
			// A null country on either side counts as CHANGE but adds no weight, even when both
			// are null.
			listTAG[countryTAG] = LicenseDataDiff.Tag.CHANGE;
		}

		if (licZ.getCustomerId() != null && licI.getCustomerId() != null) {
			if (licZ.getCustomerId().compareTo(licI.getCustomerId()) != 0) {
				listTAG[customerIdTAG] = LicenseDataDiff.Tag.CHANGE;
			} else
				listTAG[customerIdTAG] = LicenseDataDiff.Tag.EQUAL;
		} else
			listTAG[customerIdTAG] = LicenseDataDiff.Tag.CHANGE;

		if (licZ.getCustomerSite() != null && licI.getCustomerSite() != null) {
			if (licZ.getCustomerSite().compareTo(licI.getCustomerSite()) != 0) {
				val_somme += 3.0;
				listTAG[siteTAG] = LicenseDataDiff.Tag.CHANGE;
			} else
				listTAG[siteTAG] = LicenseDataDiff.Tag.EQUAL;

		} else
			listTAG[siteTAG] = LicenseDataDiff.Tag.CHANGE;

		if (licZ.getQuantity() != licI.getQuantity()) {
			double max = Math.max(licZ.getQuantity(), licI.getQuantity());
			// The gap is measured relative to the larger quantity, which is held as a double, so
			// the division is not integer division. For positive quantities this stays below 1;
			// for example, 10 versus 4 adds 0.6.
			val_somme += (Math.abs(licZ.getQuantity() - licI.getQuantity()) / max);
			listTAG[quantityTAG] = LicenseDataDiff.Tag.CHANGE;
		} else
			listTAG[quantityTAG] = LicenseDataDiff.Tag.EQUAL;

		if (licZ.getCommercialType() != null && licI.getCommercialType() != null) {
			if (licZ.getCommercialType().compareTo(licI.getCommercialType()) == 0)
				listTAG[commercialTAG] = LicenseDataDiff.Tag.EQUAL;
			else
				listTAG[commercialTAG] = LicenseDataDiff.Tag.CHANGE;
		} else
			listTAG[commercialTAG] = LicenseDataDiff.Tag.CHANGE;

		// Two absent pricing entries count as EQUAL and one absent entry counts as CHANGE; two
		// present values are compared with compareTo.
		if (licZ.getKeyValue("PricingStruct", null) == null
				&& licI.getKeyValue("PricingStruct", null) == null) {
			listTAG[pricingTAG] = LicenseDataDiff.Tag.EQUAL;
		} else {
			if (licZ.getKeyValue("PricingStruct", null) != null
					&& licI.getKeyValue("PricingStruct", null) != null) {
				if (licZ.getKeyValue("PricingStruct", null)
						.compareTo(licI.getKeyValue("PricingStruct", null)) == 0)
					listTAG[pricingTAG] = LicenseDataDiff.Tag.EQUAL;
				else
					listTAG[pricingTAG] = LicenseDataDiff.Tag.CHANGE;
			} else
				listTAG[pricingTAG] = LicenseDataDiff.Tag.CHANGE;
		}

		if (licZ.getMaxUsageDuration() == licI.getMaxUsageDuration())
			listTAG[durationTAG] = LicenseDataDiff.Tag.EQUAL;
		else
			listTAG[durationTAG] = LicenseDataDiff.Tag.CHANGE;

		if (licZ.getRepGroupIndex() == licI.getRepGroupIndex())
			listTAG[groupIndexTAG] = LicenseDataDiff.Tag.EQUAL;
		else
			listTAG[groupIndexTAG] = LicenseDataDiff.Tag.CHANGE;

		if (licZ.getMaxReleaseDate() == licI.getMaxReleaseDate())
			listTAG[releaseDateTAG] = LicenseDataDiff.Tag.EQUAL;
		else
			listTAG[releaseDateTAG] = LicenseDataDiff.Tag.CHANGE;

		if (licZ.getRelease() == licI.getRelease())
			listTAG[releaseNumberTAG] = LicenseDataDiff.Tag.EQUAL;
		else
			listTAG[releaseNumberTAG] = LicenseDataDiff.Tag.CHANGE;

		return val_somme;
	}

}
