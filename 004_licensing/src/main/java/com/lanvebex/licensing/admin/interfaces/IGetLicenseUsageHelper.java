package com.lanvebex.licensing.admin.interfaces;

/**
 * Receives the license usage of IGetLicenseUsage while the message executes.
 */
public interface IGetLicenseUsageHelper {

	void start();

	/**
	 * @param type code telling which administration object follows (editor, product, consumer,
	 *             process, authorization...)
	 */
	void put(byte type, Object administrationData);

	void stop();
}
