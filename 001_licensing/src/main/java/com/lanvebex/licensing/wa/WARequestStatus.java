package com.lanvebex.licensing.wa;

/**
 * Status of a License Request return.
 *
 */
public final class WARequestStatus extends WAStatus {

	/**
	 * Name of the license and its associated Error code<br/>
	 * <br/>
	 * The errors can be those of {@link WALicenserError}
	 */
	private String[] failedLicenses;

	/**
	 * Association between a license and its 3DS registry URL
	 * to diplay when a failure occurs
	 */
	private String[] s3DRegistryURL;

	/**
	 * Retrieve the list of failed license requests
	 * 
	 * @return the list of failed requests. The format of the elements is:
	 *         lic_name:local_errcode
	 */
	public final String[] getFailedLicenses() {

		// This is null until set. Each element pairs a license with its error code as
		// "lic_name:local_errcode".
		return failedLicenses;
	}

	/**
	 * Set the list of failed license requests
	 * 
	 * @param failedLicensesCode
	 *            the list of failed requests.
	 */
	public final void setFailedLicenses(final String[] failedLicensesCode) {

		failedLicenses = failedLicensesCode;
	}

	/**
	 * Retrieve the 3DS registry URL associated to the failed product
	 *
	 * @return the array of 3DSRegitry URL:
	 *         product_name:URL_To_3DSRegistry
	 */
	public final String[] get3DRegistryURL() {

		// Each entry is "product_name:URL". URLs normally contain ':' themselves, so split only at
		// the first ':' to keep the URL whole.
		return s3DRegistryURL;
	}

	/**
	 * Set the 3DS registry URL associated to the failed product
	 * @param s3DRegistryURL the s3DRegistryURL to set
	 */
	public final void set3DRegistryURL(final String[] s3DRegistryURL) {
		// The array is stored as given, not copied.
		this.s3DRegistryURL = s3DRegistryURL;
	}
}
