package com.lanvebex.licensing.admin.interfaces;

/**
 * Opens the administration session; the answer describes the server: identity, version, cluster
 * members, status and mode.
 */
public interface IConnect extends IAdminMessage {

	int getVersion();

	int getRelease();

	int getServicePack();

	long getGenerationDate();

	String getComputerName();

	long getComputerID();

	long getTargetID();

	/** @return server status bits; the low two tell how operational the server is. */
	int getStatus();

	boolean isFailoverMode();

	String getClusterName1();

	String getClusterName2();

	String getClusterName3();

	long getClusterID1();

	long getClusterID2();

	long getClusterID3();

	boolean hasCustomCertificate();

	boolean isInCloud();

	boolean isReadOnlyMode();

	String getOSName();

	String getOSVersion();

	String getOSArch();

	long getServerClock();

	/** @return true when the server clock agrees with this client's. */
	boolean getClockAgreement();

	long getUptime();
}
