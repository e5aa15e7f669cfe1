package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.UID;

import java.net.Proxy;

/**
 * Connection to one license server for administration: where to reach it, with which
 * credentials, and what the connected server reports about itself. Obtained from
 * IAdminTransportFactory.
 */
public interface IAdminChannel extends IAdminExecuteMessage {

	/** Capabilities a server may have, tested with hasAbility before a message is sent. */
	enum Abilities {
		ActiveLicenses,
		Authorization_advanced,
		Authorization_perLicenseModel,
		AutomaticRecycle,
		CompositeAuthorizations,
		CreditModelType,
		DeleteSuperseded,
		DeleteTenants,
		DumpHeapExtended,
		Failover_repair,
		GenerateMonthStats,
		GetLicenseUsagePerFeature,
		GetNamedUserInternalIds,
		GetUsagePerAuthorization,
		GlobalOfflineDisabling,
		HashedPassword,
		IPRangeAuthorizations,
		LicenseData_multiDelete,
		LicenseUsagePerUser,
		LicenseUsage_lastUsed,
		LicenseUsage_perFeature,
		LicenseUsage_tracing,
		MailConfig,
		ManageNomad,
		ManageTestLicenses,
		ManagedByCustomer,
		Monitoring_adminTraffic,
		Monitoring_getCounters,
		Monitoring_resetCounters,
		OfflineAuthorizations,
		OfflineRestrictions,
		ReadOnlyCredentials,
		RemoveAllUserTraceSetting,
		RemoveUserTraceSetting,
		RestrictedRemoteAdmin,
		SiteModelType,
		TransferCustomer,
		TransitionPairing,
		UserTraceSetting,
		UserTracing
	}

	String getServerMachine();

	void setServerMachine(String serverMachine);

	int getAdminPort();

	void setAdminPort(int adminPort);

	Proxy getProxy();

	void setProxy(Proxy proxy);

	/** Sets the Basic credentials sent with each request; null clears them. */
	void setConnectionCredentials(String credentials);

	void setConnectionPassword(char[] password);

	/**
	 * Replaces the credentials of the open connection, as after a password change on the server;
	 * proxy true replaces the proxy's credentials instead.
	 */
	void forceConnectionCredentials(String secret, boolean proxy);

	/** Connects as the given customer, authenticated by that customer's certificate key. */
	void setCustomerParams(String customerId, byte[] key);

	/** Identifies this administrator to the server. */
	void setAdminId(UID adminId);

	/** Names the kind of client, "console" or "script". */
	void setAdminMode(String adminMode);

	boolean isReadOnlyMode();

	void setReadOnlyMode(boolean readOnly);

	boolean isConnected();

	void disconnect();

	void addDisconnectListener(IAdminDisconnectListener listener);

	void removeDisconnectListener(IAdminDisconnectListener listener);

	/** @return the generation date of the connected server's build. */
	long getGenerationDate();

	/** @return the host to reach for read-write access when this one is read only. */
	String getReadWriteHost();

	/** @return the customer this connection is bound to. */
	String getCustomer();

	boolean isCustomer();

	boolean isManagedByCustomer();

	boolean isInCloud();

	boolean isNomad();

	/** @return the id under which the server knows this client for nomad licenses. */
	String getNomadId();
}
