package com.lanvebex.licensing.wa;

/**
 * Status of a License List request return.<br/>
 *
 */
public class WAListStatus extends WAStatus {

	/** Liceneses found */
	private WALicData[] licenses;

	/**
	 * @return the licenses
	 */
	public WALicData[] getLicenses() {
		// This is null until setLicenses is called, and the array is not copied.
		return licenses;
	}

	/**
	 * @param licensesContainer
	 *            the licenses to set
	 */
	public final void setLicenses(final WALicData[] licensesContainer) {
		this.licenses = licensesContainer;
	}

}
