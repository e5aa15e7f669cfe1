package com.lanvebex.licensing.wa;

/**
 * The WACheckStatus object is used to collect check-out results and encapsulate these results in a single object.
 */
public final class WACheckStatus {
	/**
	 * Array of license names.
	 */
    private String[] licenseNames;
	/**
	 * Status of the check-out for each license.
	 */
    private int[] checkStatus;
	/**
	 * Global return code of the check-out operation.
	 */
    private int rc;    

	/**
	 * Returns the stored array itself, so changes a caller makes to it show up in this object.
	 */
	public final String[] getLicenseNames() {
		return licenseNames;
	}

	public final void setLicenseNames(String[] licenseNames) {
		this.licenseNames = licenseNames;
	}

	public final int[] getCheckStatus() {
		return checkStatus;
	}

	/**
	 * Keeps the caller's array, not a copy, with no length check against licenseNames.
	 */
	public final void setCheckStatus(int[] checkStatus) {
		this.checkStatus = checkStatus;
	}

	public final int getRc() {
		return rc;
	}

	public final void setRc(int rc) {
		this.rc = rc;
	}
}
