package com.lanvebex.licensing.wa;

/**
 * Enum Values of licenses models
 * 
 */
public enum WALicModel {

	/**
	 * Concurrent-user license model.
	 */
	CONCURRENT_USER,

	/**
	 * Named-user license model.
	 */
	NAMED_USER,

	/**
	 * Token license model.
	 */
	TOKEN,

	/**
	 * Offline-concurrent-user license model.
	 */
	OFFLINE_CONCURRENT_USER,

	/**
	 * Offline-named-user license model.
	 */
	OFFLINE_NAMED_USER,

	/**
	 * Credit license model.
	 */
	CREDIT
	
}
