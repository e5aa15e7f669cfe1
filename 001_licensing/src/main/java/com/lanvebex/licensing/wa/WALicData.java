package com.lanvebex.licensing.wa;

/**
 * WALicData class contains details relative to a license (license
 * quantity, check-out quantity, expiration date...).
 * 
 */
public final class WALicData {

	/**
	 * Model of the license.
	 */
	private WALicModel licenseModel;
    /**
     * Commercial type of the license. 
     */
    private WALicComType commercialType;
	/**
	 * Name of the license.
	 */
	private String licenseName;
	/**
	 * Customer id.
	 */
	private String customerId; 
	/**
	 * Global quantity of the license.
	 */
	private int licenseQuantity;
	/**
	 * Quantity checked out on the license.
	 */
	private int inUseLicenseQuantity;
	/**
	 * Expiration date of the license.
	 */
	private long expirationDate;
	/**
	 * Maximum duration (hours) accepted for a check-out on the license.
	 */
	private int maxUsageDurationInHours;
	/**
	 * Defines if the license is recyclable.
	 */
	private int recyclableStatus;
	/**
	 * Pricing structure.
	 */
	private String pricingStructure;

	/**
	 * Returns the model of the license.
	 * 
	 * @return The license model.
	 * @see WALicModel
	 */
	public final WALicModel getModel() {
		// Null until setLicenseModel receives a recognised name.
		return licenseModel;
	}

	/**
	 * Sets the model of the license. Unknown names leave the model unchanged.
	 * 
	 * @param modelName
	 *            The license model.
	 * @see WALicModel
	 */
	public final void setLicenseModel(String modelName) {
		// Matching is exact and case-sensitive against the constant name, since WALicModel keeps
		// the default toString(): "credit" or " CREDIT" matches nothing. A null modelName throws
		// NullPointerException before anything is assigned. Each name matches at most one
		// constant, so the branch order has no effect.
		if (modelName.equals(WALicModel.CONCURRENT_USER.toString())) {
			licenseModel = WALicModel.CONCURRENT_USER;
		} else if (modelName.equals(WALicModel.NAMED_USER.toString())) {
			licenseModel = WALicModel.NAMED_USER;
		} else if (modelName.equals(WALicModel.OFFLINE_CONCURRENT_USER.toString())) {
			licenseModel = WALicModel.OFFLINE_CONCURRENT_USER;
		} else if (modelName.equals(WALicModel.OFFLINE_NAMED_USER.toString())) {
			licenseModel = WALicModel.OFFLINE_NAMED_USER;
		} else if(modelName.equals(WALicModel.CREDIT.toString())) {
			licenseModel = WALicModel.CREDIT;
		} else if(modelName.equals(WALicModel.TOKEN.toString())) {
			licenseModel = WALicModel.TOKEN;
		}
	}

    /**
     * Returns the commercial type of the license.
     *
     * @return The commercial type.
     * @see WALicComType
     */
    public final WALicComType getCommercialType() {
        // Null until setCommercialType receives a recognised name.
        return commercialType;
    }

    /**
     * Sets the commercial type of the license. Unknown names leave the type unchanged.
     *
     * @param typeName
     *            The commercial type.
     * @see WALicComType
     */
    public final void setCommercialType(String typeName) {
        // Same rules as setLicenseModel: exact, case-sensitive match on constant names. A null
        // typeName throws NullPointerException, and an unrecognised name keeps the previous type.
        if (typeName.equals(WALicComType.ANY.toString())) {
            commercialType = WALicComType.ANY;
        } else if (typeName.equals(WALicComType.STD.toString())) {
            commercialType = WALicComType.STD;
        } else if (typeName.equals(WALicComType.EDU.toString())) {
            commercialType = WALicComType.EDU;
        } else if (typeName.equals(WALicComType.DEMO.toString())) {
            commercialType = WALicComType.DEMO;
        } else if (typeName.equals(WALicComType.LEGACY.toString())) {
            commercialType = WALicComType.LEGACY;
        } else if (typeName.equals(WALicComType.A2X.toString())) {
            commercialType = WALicComType.A2X;
        }
    }

	/**
	 * Returns the name of the license.
	 * 
	 * @return The license name.
	 */
	public final String getLicenseName() {
		return licenseName;
	}

	/**
	 * Sets the name of the license.
	 * 
	 * @param licenseName
	 *            The license name.
	 */
	public final void setLicenseName(String licenseName) {
		this.licenseName = licenseName;
	}

	/**
	 * Returns the quantity of the license.
	 * 
	 * @return The license quantity.
	 */
	public final int getLicenseQuantity() {
		return licenseQuantity;
	}

	/**
	 * Sets the quantity of the license .
	 * 
	 * @param licenseQuantity
	 *            The license quantity.
	 */
	public final void setLicenseQuantity(int licenseQuantity) {
		// Stored as given; zero and negative values are not rejected.
		this.licenseQuantity = licenseQuantity;
	}

	/**
	 * Returns the quantity checked out on the license.
	 * 
	 * @return The quantity checked out on the license.
	 */
	public final int getInUseLicenseQuantity() {
		return inUseLicenseQuantity;
	}

	/**
	 * Sets the number of check-out on the license.
	 * 
	 * @param inUseLicenseQuantity
	 *            The quantity checked out on the license.
	 */
	public final void setInUseLicenseQuantity(int inUseLicenseQuantity) {
		// Not checked against licenseQuantity, so an in-use count above the total is stored as
		// given.
		this.inUseLicenseQuantity = inUseLicenseQuantity;
	}

	/**
	 * Returns the ending date of the license.
	 * 
	 * @return The expiration date of the license.
	 */
	public final long getExpirationDate() {
		return expirationDate;
	}

	/**
	 * Sets the ending date of the license.
	 * 
	 * @param expirationDate
	 *            The expiration date of the license.
	 */
	public final void setExpirationDate(long expirationDate) {
		// Stored unchanged; this class applies no unit or range check to the value.
		this.expirationDate = expirationDate;
	}

	/**
	 * Returns the maximum duration, in hours, of a check-out on the license.
	 * 
	 * @return The maximum duration, in hours, of a check-out on the license.
	 */
	public final int getMaxUsageDurationInHours() {
		return maxUsageDurationInHours;
	}

	/**
	 * Sets the duration, in hours, of a check-out on the license.
	 * 
	 * @param maxUsageDurationInHours
	 *            The maximum duration, in hours, of a check-out on the license.
	 */
	public final void setMaxUsageDurationInHours(int maxUsageDurationInHours) {
		// Stored as given with no range check, so zero and negative hours pass through.
		this.maxUsageDurationInHours = maxUsageDurationInHours;
	}

	/**
	 * Returns the recyclable status of the license.
	 * 
	 * @return The recyclable status of the license.
	 */
	public final int getRecyclableStatus() {
		return recyclableStatus;
	}

	/**
	 * Sets the recyclable status of the license.
	 * 
	 * @param recyclableStatus
	 *            The recyclable status of the license.
	 */
	public final void setRecyclableStatus(int recyclableStatus) {
		// Kept as a raw int; this class gives no meaning to particular values.
		this.recyclableStatus = recyclableStatus;
	}

	/**
	 * Returns the pricing structure of the license.
	 * 	 
	 */
	public String getPricingStructure() {
		return pricingStructure;
	}
    
	/**
	 * Sets the pricing structure of the license. 
	 *
	 */
	public void setPricingStructure(String pricingStructure) {
		this.pricingStructure = pricingStructure;
	}

	/**
	 * Get Customer Id.
	 * 
	 */
	public String getCustomerId() {
		return customerId;
	}

	/**
	 * Set customer Id.
	 * 
	 */
	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

}
