package com.lanvebex.licensing.wa;

/**
 * Define the filter for a license list<br/>
 *
 */
public final class WAListFilter {

	/** LogonName array */
	private String[] logonNames;
	/** online trusted certificate array */
	private String[] onlineInstanceIDs;
	/** Server list array to restrict research */
	private String[] serverList;
	/** License product code */
	private String[] licenses;
	/** License model type array */
	private WALicModel[] licenseModels;
	/** License Commercial type array */
	private WALicComType[] commercialTypes;
	/** pricing structures array */
	private String[] pricingStructures;

	/**
	 * @return LogonName List
	 */
	public String[] getLogonNames() {

		// The array is returned exactly as stored, so a caller who modifies it also changes the
		// filter.
		return logonNames;
	}

	/**
	 * Set the logon names list to filter license list
	 *
	 * @param logonNameList
	 *            : logon names list
	 */
	public void setLogonNames(final String[] logonNameList) {

		logonNames = logonNameList;
	}

	/**
	 * Get the onlineInstanceIDs array to filter the list of licenses.
	 *
	 * @return onlineInstanceIDs array
	 */
	public final String[] getOnlineInstanceIDs() {
		return onlineInstanceIDs;
	}

	/**
	 * Set the onlineInstanceIDs array to filter list content
	 *
	 * @param instanceIDs
	 *            List of names
	 */
	public final void setOnlineInstanceIDs(final String[] instanceIDs) {

		onlineInstanceIDs = instanceIDs;
	}

	/**
	 * Get the server list array to filter the list of licenses.<br/>
	 * The array cannot be null and must contain at least one element
	 *
	 * @return server list array
	 */
	public final String[] getServerList() {

		// This is null until setServerList is called.
		return serverList;
	}

	/**
	 * Set the server list array to filter the license list.<br/>
	 * All servers in the array must be reachable and some of the servers in the
	 * array must have licenses if licenses array is defined.<br/>
	 * The array cannot be null and must contain at least one element
	 *
	 * @param servers
	 *            List of server
	 */
	public final void setServerList(final String[] servers) {

		// The array is stored as given. This setter does not check the non-null, non-empty rule
		// stated above.
		serverList = servers;
	}

	/**
	 * Get the licenses array to filter the list of licenses.
	 *
	 * @return licenses array : array of license product code
	 */
	public final String[] getLicenses() {
		return licenses;
	}

	/**
	 * Set the licenses array to filter list content
	 *
	 * @param lics
	 *            List of licenses (product code)
	 */
	public final void setLicenses(final String[] lics) {

		licenses = lics;
	}

	/**
	 * @return LicenseModel List
	 */
	public final WALicModel[] getLicenseModels() {
		return licenseModels;
	}

	/**
	 * Set licenseModels array to filter list
	 *
	 * @param licToAdd
	 *            List of license model
	 */
	public final void setLicenseModels(final String[] licToAdd) {

		// Convert license string into a WALicModel tab
		if (licToAdd.length > 0) {
			// A null argument throws NullPointerException at the length check above. An empty
			// array leaves any earlier licenseModels in place instead of clearing them. Otherwise
			// the new array always has the same length as the input.
			licenseModels = new WALicModel[licToAdd.length];
			for (int i = 0; i < licToAdd.length; i++) {
				final String licmodelToAdd = licToAdd[i];
				// The match is exact and case-sensitive against each constant's toString. A string
				// matching none of them leaves a null slot at that index, and a null element
				// throws NullPointerException here.
				if (licmodelToAdd
						.equals(WALicModel.CONCURRENT_USER.toString())) {
					licenseModels[i] = WALicModel.CONCURRENT_USER;
				} else if (licmodelToAdd.equals(WALicModel.NAMED_USER
						.toString())) {
					licenseModels[i] = WALicModel.NAMED_USER;
				} else if (licmodelToAdd
						.equals(WALicModel.OFFLINE_CONCURRENT_USER.toString())) {
					licenseModels[i] = WALicModel.OFFLINE_CONCURRENT_USER;
				} else if (licmodelToAdd.equals(WALicModel.OFFLINE_NAMED_USER
						.toString())) {
					licenseModels[i] = WALicModel.OFFLINE_NAMED_USER;
				} else if (licmodelToAdd.equals(WALicModel.CREDIT.toString())) {
					licenseModels[i] = WALicModel.CREDIT;
				} else if (licmodelToAdd.equals(WALicModel.TOKEN.toString())) {
					licenseModels[i] = WALicModel.TOKEN;
				}
			}
		}
	}

	/**
	 * @return LicenseComType List
	 */
	public final WALicComType[] getCommercialTypes() {
		return commercialTypes;
	}

	/**
	 * Set commercialTypes array to filter list
	 *
	 * @param licToAdd
	 *            List of commercial type
	 */
	public final void setCommercialTypes(final String[] licToAdd) {

		// Convert commercial type string into WALicComType tab
		if (licToAdd.length > 0) {
			// The rules are the same as for license models: null input throws, and an empty array
			// keeps the previous commercialTypes. The result has the same length as the input.
			commercialTypes = new WALicComType[licToAdd.length];

			for (int i = 0; i < licToAdd.length; i++) {
				final String licComToadd = licToAdd[i];
				// An unrecognised string leaves a null entry at its index, and a null element
				// throws NullPointerException.
				if (licComToadd.equals(WALicComType.ANY.toString())) {
					commercialTypes[i] = WALicComType.ANY;
				} else if (licComToadd.equals(WALicComType.STD.toString())) {
					commercialTypes[i] = WALicComType.STD;
				} else if (licComToadd.equals(WALicComType.EDU.toString())) {
					commercialTypes[i] = WALicComType.EDU;
				} else if (licComToadd.equals(WALicComType.DEMO.toString())) {
					commercialTypes[i] = WALicComType.DEMO;
				} else if (licComToadd.equals(WALicComType.LEGACY.toString())) {
					commercialTypes[i] = WALicComType.LEGACY;
				} else if (licComToadd.equals(WALicComType.A2X.toString())) {
					commercialTypes[i] = WALicComType.A2X;
				}
			}
		}
	}

	/**
	 * @return the pricingStructures
	 */
	public final String[] getPricingStructures() {
		return pricingStructures;
	}

	/**
	 * Set the pricing structure list restriction
	 *
	 * @param pReq
	 *            the pricingStructures to set
	 */
	public final void setPricingStructures(final String[] pReq) {
		// The array is stored as given, with no check.
		pricingStructures = pReq;
	}
}
