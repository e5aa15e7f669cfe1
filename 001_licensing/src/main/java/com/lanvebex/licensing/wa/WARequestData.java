package com.lanvebex.licensing.wa;

/**
 * Generic data for a license request.<br/>
 *
 */
public final class WARequestData {

	/** License name */
	private String licenseName;

	/** local online instance ID */
	private String onlineInstanceId;

	/** tenantId */
	private String tenantId;

	/** Pricing structure to be applied */
	private String pricingStructure;

	/** Enable or not the casual usage feature */
	private int casualUsage;

	/**
	 * @return the onlineInstanceId
	 */
	public final String getOnlineInstanceId() {
		return onlineInstanceId;
	}

	/**
	 * @param pOnlineInstanceId
	 *            the onlineInstanceId to set
	 */
	public final void setOnlineInstanceId(final String pOnlineInstanceId) {
		this.onlineInstanceId = pOnlineInstanceId;
	}

	/**
	 * @return the tenantId
	 */
	public final String getTenantId() {
		return tenantId;
	}

	/**
	 * @param pTenantId
	 *            the tenantId to set
	 */
	public final void setTenantId(final String pTenantId) {
		this.tenantId = pTenantId;
	}

	/**
	 * @return the pricingStructure
	 */
	public final String getPricingStructure() {
		return pricingStructure;
	}

	/**
	 * @param pPricingStructure
	 *            the pricingStructure to set
	 */
	public final void setPricingStructure(final String pPricingStructure) {
		this.pricingStructure = pPricingStructure;
	}

	/**
	 * @return the licenseName (unique name)
	 */
	public final String getLicenseName() {
		return licenseName;
	}

	/**
	 * @param pLogonName
	 *            the licenseName to set
	 */
	public final void setLicenseName(final String pLogonName) {
		this.licenseName = pLogonName;
	}

	/**
	 * Get the threshold used for casual usage:<BR>
	 * -1 : Disable casual usage<br>
	 * 0&nbsp;&nbsp;&nbsp;: Casual usage enabled for default delay<br>
	 * &gt;0&nbsp;&nbsp;&nbsp;: Casual usage enabled with the specified delay<br>
	 *
	 * @return the castual usage
	 */
	public final int getCasualUsage() {
		// An instance that never calls setCasualUsage reports 0, which means casual usage is
		// enabled with the default delay. To disable it, set -1 explicitly.
		return casualUsage;
	}

	/**
	 * Set the threshold used for casual usage:<BR>
	 * -1 : Disable casual usage<br>
	 * 0&nbsp;&nbsp;&nbsp;: Casual usage enabled for default delay<br>
	 * &gt;0&nbsp;&nbsp;&nbsp;: Casual usage enabled with the specified delay<br>
	 *
	 * @param casual
	 *            the casual usage to te set
	 */
	public final void setCasualUsage(final int casual) {
		casualUsage = casual;
	}

	@Override
	public String toString() {

		// The online instance ID is shown when present. The tenant ID is used only when the
		// instance ID is null or empty.
		String displayTenant = onlineInstanceId;

		// support of tenant id
		if ((onlineInstanceId == null) || (onlineInstanceId.length() <= 0)) {
			displayTenant = tenantId;
		}

		String displayPricing = pricingStructure;
		if ((pricingStructure == null) || (pricingStructure.length() <= 0)) {
			displayPricing = "No Pricing.Struct";
		}

		// This placeholder applies when both the instance ID and the tenant ID are null or empty.
		if ((displayTenant == null) || (displayTenant.length() == 0)) {
			displayTenant = "No tenant";
		}

		// For example, name "ABC", no instance ID, tenant "T1", casual usage -1 and no pricing
		// structure give "(ABC/T1/-1/No Pricing.Struct)". A null licenseName prints as "null".
		return "(" + licenseName + "/" + displayTenant + "/" + casualUsage
				+ "/" + displayPricing + ")";
	}
}
