package com.lanvebex.licensing.admin.interfaces;

/**
 * Reads, or changes when a setter is called, the settings of the connected customer; the answer
 * carries them and whether a change completed.
 */
public interface IManageCustomerSettings extends IAdminMessage {

	boolean isOfflineEnabled();

	void setOfflineEnabled(boolean enabled);

	boolean isAutoRecyclingEnabled();

	void setAutoRecyclingEnabled(boolean enabled);

	String getFullCredentials();

	void setFullCredentials(String credentials);

	String getRestrictedCredentials();

	void setRestrictedCredentials(String credentials);

	boolean isLicenseStatsEnabled();

	long getCertificateExpiration();

	boolean isCompleted();
}
