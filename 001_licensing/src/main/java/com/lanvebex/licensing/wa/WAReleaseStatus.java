package com.lanvebex.licensing.wa;

import java.util.HashMap;

/**
 * Status of a License Release return.<br/>
 *
 */
public final class WAReleaseStatus extends WAStatus {

	/** store license status <licensename, status> */
	private HashMap<String, Integer> licenses_status;

	/** WAResult constructor */
	public WAReleaseStatus() {

		super();
		// The map starts empty and is never replaced, so the getters below never see null.
		licenses_status = new HashMap<String, Integer>();
	}

	/**
	 * Retrieve status for the given license
	 *
	 * @param licenseKey
	 *            name of the license from which we get the state
	 * @return status related to the license
	 */
	public final int getLicenseStatus(final String licenseKey) {

		// Status for the given license
		if (licenses_status.get(licenseKey) != null) {
			// A license with no entry reports E_WAL_NO_LICENSE. An unrecorded license and a
			// genuine "no license" status therefore look the same to a caller.
			return licenses_status.get(licenseKey);
		}

		// Other return "no license"
		return WALicenserError.E_WAL_NO_LICENSE;
	}

	/**
	 * @return all license status container
	 */
	public final HashMap<String, Integer> getAllLicensesStatus() {
		// This returns the live map, not a copy. Entries added or removed through it change what
		// getLicenseStatus returns.
		return licenses_status;
	}

	public final void setLicenseState(final String featureName,
			final int status) {

		// A second call for the same feature name replaces the earlier status.
		licenses_status.put(featureName, status);
	}
}
