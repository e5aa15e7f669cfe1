package com.lanvebex.licensing.wa;

/**
 * Values of licenses commercial type.
 */
public enum WALicComType {

	/**
	 * WALicData.setCommercialType accepts ANY by name, like every other value.
	 */
	ANY ,
	
	/**
	 * Standard.
	 */
	STD,

	/**
	 * Education.
	 */
	EDU,

	/**
	 * Demonstration.
	 */
	DEMO,

	/**
	 * Legacy.
	 */
	LEGACY,

	/**
	 * A2X 
	 */
	A2X
}
