/*
 * Gives callers new, empty admin messages: createMessage takes any message interface by its class,
 * and each named method returns one specific message type. Callers set the request on the message,
 * pass it to executeMessage, and read the answer from the same object.
 */
package com.lanvebex.licensing.admin.interfaces;

/**
 * Creates empty messages, ready for their request setters.
 */
public interface IAdminMessageFactory {

	/** @return a new message implementing messageInterface */
	<T extends IAdminMessage> T createMessage(Class<T> messageInterface);

	/**
	 * ICleanupExpiredLicenses, like IConnect and IDeleteSuperseded, has no request setters, so it
	 * is sent as created and only its answer is read.
	 */
	ICleanupExpiredLicenses createCleanupExpiredLicensesMessage();

	IConnect createConnectMessage();

	/**
	 * IDeleteLicense takes either a single license id and group index, or arrays of them to delete
	 * several at once.
	 */
	IDeleteLicense createDeleteLicenseMessage();

	IDeleteSuperseded createDeleteSupersededMessage();

	/**
	 * IDeleteTenants answers with license ids and return codes as two arrays, one entry per
	 * deleted license.
	 */
	IDeleteTenants createDeleteTenantsMessage();

	IDiagnostics createDiagnosticsMessage();

	IEnrollLicenses createEnrollLicensesMessage();

	IExtractNomad createExtractNomadMessage();

	IGenerateMonthStats createGenerateMonthStatsMessage();

	IGetActiveConcurrentFeatures createGetActiveConcurrentFeaturesMessage();

	IGetActiveLicenses createGetActiveLicensesMessage();

	IGetAuthorizations createGetAuthorizationsMessage();

	IGetConfig createGetConfigMessage();

	IGetLicenseData createGetLicenseDataMessage();

	IGetLicenseTree createGetLicenseTreeMessage();

	IGetLicenseUsage createGetLicenseUsageMessage();

	IGetLicenseUsagePerUser createGetLicenseUsagePerUserMessage();

	IGetLicenseUsageTracingFlags createGetLicenseUsageTracingFlagsMessage();

	IGetLicenses createGetLicensesMessage();

	IGetLicensesUsageStats createGetLicensesUsageStatsMessage();

	IGetLogs createGetLogsMessage();

	IGetMailConfig createGetMailConfigMessage();

	IGetNamedUserInternalIds createGetNamedUserInternalIdsMessage();

	IGetStats createGetStatsMessage();

	IGetTransitionPairs createGetTransitionPairsMessage();

	IGetUsagePerAuthorization createGetUsagePerAuthorizationMessage();

	IManageCounters createManageCountersMessage();

	IManageCustomerAuthentications createManageCustomerAuthenticationsMessage();

	IManageCustomerSettings createManageCustomerSettingsMessage();

	IManageTestLicenses createManageTestLicensesMessage();

	IModifyClusterMember createModifyClusterMemberMessage();

	IRecycle createRecycleMessage();

	IReturnNomad createReturnNomadMessage();

	ISetAuthorizations createSetAuthorizationsMessage();

	ISetConfig createSetConfigMessage();

	ISetLicenseUsageTracingFlags createSetLicenseUsageTracingFlagsMessage();

	ISetMailConfig createSetMailConfigMessage();

	ISetTransitionPairs createSetTransitionPairsMessage();

	IStopLicenseServer createStopLicenseServerMessage();

	IUserTraceSetting createUserTraceSettingMessage();

	IUserTracing createUserTracingMessage();
}
