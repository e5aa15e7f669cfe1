/*
 * Exposes the admin console's operations to a Nashorn script as ordinary Java methods, each of
 * which forwards to an AdminAction held by the shared AdminConsole. A typical call clears the
 * console's error state, normalizes its arguments (trimming strings, parsing identifiers into UID
 * and names into RuleType or ModelType), then passes them to that action's executeVar and returns
 * its result unchanged. Because the error is cleared at the start of each call, getErrorCode,
 * getErrorString and getSuccessString describe only the most recent operation. Validation failures
 * set INVALIDDATA on the console and return null without running the action. All state lives in
 * the console, so this class only adapts arguments.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.MailConfigEvent;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.io.File;
import java.net.Proxy;
import java.util.Date;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class AdminScriptMethods {
	/**
	 * Console whose error state and action objects every method here uses; it is protected so
	 * subclasses can reach actions not wrapped here.
	 */
	protected final AdminConsole master;

	public AdminScriptMethods(AdminConsole master) {
		this.master = master;
	}

	/**
	 * The three getters read the outcome of the last call from the console, since many methods
	 * return only whatever the action produced.
	 */
	public String getSuccessString() {
		return this.master.getSuccessString();
	}

	public int getErrorCode() {
		return this.master.getErrorCode();
	}

	public String getErrorString() {
		return this.master.getErrorString();
	}

	/**
	 * Null passes through unchanged, so an omitted optional argument stays absent instead of
	 * becoming an empty string.
	 */
	private static final String trimString(String string) {
		return string == null ? null : string.trim();
	}

	/**
	 * Trims in place: the caller's array is changed and the same reference is returned. Null
	 * elements stay null, and a null array returns null.
	 */
	private static final String[] trimStringArray(String[] strings) {
		if (strings == null)
			return null;
		for (int i = 0; i < strings.length; i++)
			strings[i] = trimString(strings[i]);
		return strings;
	}

	/**
	 * The public connect overloads all funnel into the private form, filling what they don't take
	 * with no HTTP connection, no password, a false second password flag and no proxy.
	 */
	public Object connect(String host, int port) {
		return connect(host, port, false, null, false, null);
	}

	public Object connect(String host, int port, String password) {
		return connect(host, port, false, password, false, null);
	}

	public Object connect(boolean startHTTPConnection, String host, int port) {
		return connect(host, port, startHTTPConnection, null, false, null);
	}

	public Object connect(boolean startHTTPConnection, String host, int port,
			String password) {
		return connect(host, port, startHTTPConnection, password, false, null);
	}

	public Object connect(boolean startHTTPConnection, String host, int port, Proxy proxy) {
		return connect(host, port, startHTTPConnection, null, false, proxy);
	}

	/**
	 * Host comes first here, but executeVar receives the proxy before the password, so the order
	 * must match what connectAction reads. Every public overload passes false for
	 * redAdminPassword.
	 */
	private Object connect(String host, int port,
			boolean startHTTPConnection, String adminPassword, boolean redAdminPassword, Proxy proxy) {
		this.master.clearError();
		return this.master.connectAction.executeVar(trimString(host), port,
				startHTTPConnection, proxy, trimString(adminPassword), redAdminPassword);
	}

	/**
	 * The three action helpers share the clear-then-execute pattern for actions taking zero, one
	 * or two string arguments, trimming each string first.
	 */
	private Object action(AdminAction action) {
		this.master.clearError();
		return action.executeVar();
	}

	private Object action(AdminAction action, String arg) {
		this.master.clearError();
		return action.executeVar(trimString(arg));
	}
	
	private Object action(AdminAction action, String arg1, String arg2) {
		this.master.clearError();
		return action.executeVar(trimString(arg1), trimString(arg2));
	}

	public Object disconnect() {
		return action(this.master.disconnectAction);
	}

	public Object enrollLicense(String text) {
		return action(this.master.enrollLicensesAction, text);
	}

	/**
	 * The extra texts are trimmed in place, so the script's own array is changed.
	 */
	public Object enrollLicense(String text, String[] texts) {
		this.master.clearError();
		return this.master.enrollLicensesAction.executeVar(trimString(text), trimStringArray(texts));
	}

	public Object enrollLicense(CATLicenseData masterData) {
		this.master.clearError();
		return this.master.enrollLicensesAction.executeVar(masterData);
	}

	public Object enrollLicense(CATLicenseData[] masterData) {
		this.master.clearError();
		// The cast makes the array one argument; without it Java would treat the CATLicenseData[]
		// as the varargs array itself and spread its elements into separate arguments.
		return this.master.enrollLicensesAction.executeVar((Object) masterData);
	}

	public Object deleteExpiredLicenses() {
		return action(this.master.deleteExpiredLicensesAction);
	}

	public Object deleteSupersededLicenses() {
		return action(this.master.deleteSupersededLicensesAction);
	}

	public Object deleteLicense(String licenseID) {
		// The index is passed on as -1 when the caller gives none.
		return deleteLicense(licenseID, -1);
	}

	public Object deleteLicense(String licenseID, int index) {
		this.master.clearError();
		// The ID is trimmed and parsed before the call, so a null licenseID throws
		// NullPointerException here instead of reaching the action.
		return this.master.deleteLicenseAction.executeVar(UID.fromString(licenseID.trim()), index);
	}

	/**
	 * Each shorter getLicenseData overload fills one more parameter with a default (null for IDs,
	 * -1 for numbers) and calls the next longer form, ending at the seven-argument version.
	 */
	public Object getLicenseData(String licenseDataType, boolean onlyValidForUsage) {
		return getLicenseData(null, licenseDataType, onlyValidForUsage);
	}

	public Object getLicenseData(String userIDs, String licenseDataType, boolean onlyValidForUsage) {
		return getLicenseData(userIDs, -1, licenseDataType, onlyValidForUsage);
	}

	public Object getLicenseData(String userIDs, int modelSerial, String licenseDataType, boolean onlyValidForUsage) {
		return getLicenseData(userIDs, modelSerial, null, licenseDataType, onlyValidForUsage);
	}

	public Object getLicenseData(String userIDs, int modelSerial, String modelID, String licenseDataType,
			boolean onlyValidForUsage) {
		return getLicenseData(userIDs, modelSerial, modelID, -1, licenseDataType,
				onlyValidForUsage);
	}

	public Object getLicenseData(String userIDs, int modelSerial, String modelID, int count, String licenseDataType,
			boolean onlyValidForUsage) {
		return getLicenseData(userIDs, modelSerial, modelID, count, -1,
				licenseDataType, onlyValidForUsage);
	}

	/**
	 * Both IDs are trimmed and parsed when given, and licenseDataType is wrapped as a File path.
	 * The action's result is dropped and null is returned, so the script learns the outcome from
	 * the error getters. The last flag is always true.
	 */
	public Object getLicenseData(String userIDs, int modelSerial, String modelID, int count, int index,
			String licenseDataType, boolean onlyValidForUsage) {
		this.master.clearError();
		UID userUID = (userIDs == null) ? null : UID.fromString(userIDs.trim());
		UID modelUID = (modelID == null) ? null : UID.fromString(modelID.trim());
		this.master.getLicenseDataAction.executeVar(userUID, modelSerial, modelUID, count, index, new File(licenseDataType),
				onlyValidForUsage, true);
		return null;
	}

	public Object recycle(String userIDs, String thdLicenseDataFile, String licenseDataType) {
		this.master.clearError();
		// A null user stays null; otherwise the trimmed text must parse as a UID.
		UID userUID = (userIDs == null) ? null : UID.fromString(userIDs.trim());
		return this.master.recycleAction.executeVar(userUID,
				trimString(thdLicenseDataFile), trimString(licenseDataType));
	}

	public Object getLicenseInfo() {
		return getLicenseInfo(false);
	}

	/**
	 * The no-argument form calls this with verbose set to false.
	 */
	public Object getLicenseInfo(boolean verbose) {
		this.master.clearError();
		return this.master.getLicensesAction.executeVar(verbose);
	}

	public Object getLicenseUsageTracingFlags() {
		return action(this.master.getLicenseUsageTracingFlagsAction);
	}

	/**
	 * The flag names are trimmed in place, while the client ID arrives already parsed as a UID.
	 */
	public Object setLicenseUsageTracingFlags(String[] flags, boolean extended, UID flagClientID) {
		this.master.clearError();
		return this.master.setLicenseUsageTracingFlagsAction
				.executeVar(trimStringArray(flags), extended, flagClientID);
	}

	public Object getConfig() {
		return action(this.master.getConfigAction);
	}

	/**
	 * Asks for extended usage for the given users; the user text is passed untrimmed.
	 */
	public Object getLicenseUsageForUser(String userIDs) {
		this.master.clearError();
		return this.master.getLicenseUsageAction.executeVar(true, userIDs);
	}

	/**
	 * Passes null for the user so the request is not limited to one user.
	 */
	public Object getLicenseUsage(boolean extended) {
		this.master.clearError();
		return this.master.getLicenseUsageAction.executeVar(extended, null);
	}

	/**
	 * The four cluster methods map to fixed operation codes: repair 4, updateComputerId 2,
	 * changeComputerName 1, changeMachine 3. The single-name operations pass an empty string as
	 * target.
	 */
	public Object repair(String PCName) {
		return modifyCluster(4, PCName, "");
	}

	public Object updateComputerId(String client) {
		return modifyCluster(2, client, "");
	}

	public Object changeComputerName(String oldName, String newName) {
		return modifyCluster(1, oldName, newName);
	}

	public Object changeMachine(String PCName, String newMachineNo) {
		return modifyCluster(3, PCName, newMachineNo);
	}

	/**
	 * Both names are trimmed before the code and names reach modifyClusterAction.
	 */
	private Object modifyCluster(int action, String PCName, String targetPC) {
		this.master.clearError();
		return this.master.modifyClusterAction.executeVar(action, trimString(PCName), trimString(targetPC));
	}

	/**
	 * Each short setConfig overload sets only its own group of settings and passes null for all
	 * the rest.
	 */
	public Object setConfig(Integer monitorInterval, Integer maxIdleTime) {
		return setConfig(monitorInterval, maxIdleTime, null, null, null, null,
				null, null, null);
	}

	public Object setConfig(Byte logLevel, Boolean licenseUsageAllowed,
			Boolean errorMessagesAllowed, Boolean renewalContactsAllowed) {
		return setConfig(null, null, logLevel, licenseUsageAllowed,
				errorMessagesAllowed, renewalContactsAllowed, null, null, null);
	}

	public Object setConfig(String licenseMan, String licenseLogAnalyzer,
			String licenseMonitor) {
		return setConfig(null, null, null, null, null, null, licenseMan,
				licenseLogAnalyzer, licenseMonitor);
	}

	/**
	 * Passes null for the active timeout, the failover option and the adapter list, so only
	 * setFailoverConfig sends any failover values.
	 */
	public Object setConfig(Integer monitorInterval, Integer maxIdleTime,
			Byte logLevel, Boolean licenseUsageAllowed,
			Boolean errorMessagesAllowed, Boolean renewalContactsAllowed,
			String licenseMan, String licenseLogAnalyzer, String licenseMonitor) {
		return setConfig(monitorInterval, maxIdleTime, null, null, null,
				logLevel, licenseUsageAllowed, errorMessagesAllowed,
				renewalContactsAllowed, licenseMan, licenseLogAnalyzer,
				licenseMonitor);
	}

	public Object setFailoverConfig(
			Integer monitorInterval, Integer maxIdleTime,
			Integer activeTimeout, String[] failoverNetAdapterList,
			Byte logLevel, Boolean licenseUsageAllowed,
			Boolean errorMessagesAllowed, Boolean renewalContactsAllowed,
			String licenseMan, String licenseLogAnalyzer, String licenseMonitor) {
		// The only path that sets the failover option; it is true here and null, not false, on
		// every other path.
		return setConfig(monitorInterval, maxIdleTime, activeTimeout, true,
				failoverNetAdapterList, logLevel, licenseUsageAllowed,
				errorMessagesAllowed, renewalContactsAllowed, licenseMan,
				licenseLogAnalyzer, licenseMonitor);
	}

	/**
	 * The adapter list is trimmed in place and the three string settings are trimmed; boxed
	 * numbers and booleans pass as given, null included.
	 */
	private Object setConfig(Integer monitorInterval, Integer maxIdleTime,
			Integer activeTimeout, Boolean optFailoverOption, String[] failoverNetAdapterList,
			Byte logLevel, Boolean licenseUsageAllowed,
			Boolean errorMessagesAllowed, Boolean renewalContactsAllowed,
			String licenseMan, String licenseLogAnalyzer, String licenseMonitor) {
		this.master.clearError();
		return this.master.setConfigAction.executeVar(monitorInterval,
				maxIdleTime, activeTimeout, optFailoverOption, 
				trimStringArray(failoverNetAdapterList), logLevel,
				licenseUsageAllowed, errorMessagesAllowed,
				renewalContactsAllowed, trimString(licenseMan),
				trimString(licenseLogAnalyzer), trimString(licenseMonitor));
	}

	/**
	 * Times are epoch milliseconds turned into Date. Unlike getLicenseStats, a range whose end
	 * precedes its start is passed on as is.
	 */
	public Object showLog(long fromMillis, long toMillis) {
		this.master.clearError();
		return this.master.getLogsAction.executeVar(new Date(fromMillis), new Date(toMillis));
	}

	public Object stopServer() {
		return action(this.master.stopServerAction);
	}

	/**
	 * The group name must be non-blank, and the member array must be non-null and non-empty, with
	 * every entry non-blank. The loop stops at the first bad entry: for "g" with {"a", " "}, the
	 * second member trims to empty and the result is false. Any failure records INVALIDDATA with
	 * an empty message.
	 */
	private boolean verifyNames(String groupName, String[] names) {
		boolean allValid = verifyName(groupName);
		if (allValid) {
			allValid = names != null && names.length > 0;
			int i = 0;
			while (allValid && i < names.length)
				allValid = verifyName(names[i++]);
		}
		if (!allValid)
			this.master.setError(AdminAction.INVALIDDATA, "");
		return allValid;
	}

	/**
	 * Null, empty and whitespace-only names fail. The trimmed text is used only for the check;
	 * callers pass the original name on.
	 */
	private boolean verifyName(String name) {
		String trimmedName = trimString(name);
		return trimmedName == null || trimmedName.isEmpty() ? false : true;
	}

	public Object createUserGroup(String groupName, String[] groupMembers, boolean testOnly, boolean resolve) {
		// Validation runs before clearError, so on failure the INVALIDDATA error set by
		// verifyNames is what the error getters report.
		if (!verifyNames(groupName, groupMembers))
			return null;
		this.master.clearError();
		return this.master.createUserGroupAction.executeVar(groupName, groupMembers, testOnly, resolve);
	}

	public Object createHostGroup(String groupName, String[] groupMembers, boolean testOnly, boolean resolve) {
		if (!verifyNames(groupName, groupMembers))
			return null;
		this.master.clearError();
		return this.master.createHostGroupAction.executeVar(groupName, groupMembers, testOnly, resolve);
	}

	public Object createIPRange(String groupName, String ipRange, boolean testOnly, boolean resolve) {
		// Only the group name is checked; the range text goes to the action untrimmed and
		// unchecked.
		if (!verifyName(groupName)) {
			this.master.setError(AdminAction.INVALIDDATA, "");
			return null;
		}
		this.master.clearError();
		return this.master.createIPRangeAction.executeVar(groupName, ipRange, testOnly, resolve);
	}

	public Object createIPRangeGroup(String groupName, String[] groupMembers, boolean testOnly, boolean resolve) {
		if (!verifyNames(groupName, groupMembers))
			return null;
		this.master.clearError();
		return this.master.createIPRangeGroupAction.executeVar(groupName, groupMembers, testOnly, resolve);
	}

	/**
	 * Editor lists carry no per-user model type, model type or model ID, so those pass as null.
	 */
	public Object createEditorAuthorizationList(String name, String ruleType, String editorID, String[] userGroups,
			String[] hosts, String[] ipRanges, String[] perUserModelIDs, String[] ipRangeGroups, String[] products,
			boolean testOnly) {
		return createAuthorizationList(name, ruleType, editorID, null, null, null,
				userGroups, hosts, ipRanges, perUserModelIDs, ipRangeGroups, products, testOnly);
	}

	/**
	 * This form passes null for the per-user model IDs and the products.
	 */
	public Object createAuthorizationList(String name, String ruleType, String editorID, String perUserModelType, String modelType,
			String modelID, String[] userGroups, String[] hosts, String[] ipRanges, String[] ipRangeGroups, boolean testOnly) {
		return createAuthorizationList(name, ruleType, editorID, perUserModelType, modelType, modelID,
				userGroups, hosts, ipRanges, null, ipRangeGroups, null, testOnly);
	}

	public Object createAuthorizationList(String name, String ruleType, String editorID, String perUserModelType, String modelType,
			String modelID, String[] userGroups, String[] hosts, String[] ipRanges, String[] perUserModelIDs, 
			String[] ipRangeGroups, String[] products, boolean testOnly) {
		// Parsing failures are caught below, such as a null name, an unparsable editor or model
		// ID, or an unknown rule or model type. Failures from the action itself are caught too.
		// Each of these returns null without setting an error, and when the failure comes before
		// clearError the previous error is still reported.
		try {
			String trimmedName = trimString(name);
			UID editorUID = editorID == null ? null : UID.fromString(editorID);
			if (trimmedName.isEmpty() || editorUID == null) {
				this.master.setError(AdminAction.INVALIDDATA, "");
				return null;
			}
			UID modelUID = modelID == null ? null : UID.fromString(modelID);
			// The rule type is trimmed and upper-cased before lookup, so case in the script
			// doesn't matter. The model type must match a ModelType constant exactly, with no
			// trimming.
			RuleType ruleTypeL = RuleType.valueOf(trimString(ruleType).toUpperCase());
			ModelType modelTypeL = modelType == null ? null : ModelType.valueOf(modelType);
			this.master.clearError();
			return this.master.createAuthorizationListAction.executeVar(trimmedName, ruleTypeL, editorUID, perUserModelType, modelTypeL,
					modelUID, userGroups, hosts, ipRanges, perUserModelIDs, ipRangeGroups, products, testOnly);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The short form passes null for the rule type and every host, group, range, port and product
	 * list.
	 */
	public Object createOfflineRestrictions(String name, String perUserModel, String perUserModelID,
			String perSessionModel, String perSessionModelID, String validCharacters, int defaultLicensesRepository, boolean testOnly) {
		return createOfflineRestrictions(name, perUserModel, perUserModelID, perSessionModel, perSessionModelID, validCharacters,
				defaultLicensesRepository, null, null, null, null, null, null, null, testOnly);
	}

	public Object createOfflineRestrictions(String name, String perUserModel, String perUserModelID,
			String perSessionModel, String perSessionModelID, String validCharacters, int defaultLicensesRepository, String ruleType,
			String[] userGroups, String[] hosts, String[] ipRanges, String[] ipRangeGroups, String[] ports, String[] products, 
			boolean testOnly) {
		// Only the name is validated. Exceptions from the parsing below, such as ModelType.valueOf
		// on a null or unknown session model, are not caught and reach the script.
		if (!verifyName(name)) {
			this.master.setError(AdminAction.INVALIDDATA, "");
			return null;
		}
		this.master.clearError();
		return this.master.createOfflineRestrictionsAction.executeVar(name, UID.fromString(perUserModel),
				perUserModelID, ModelType.valueOf(perSessionModel), perSessionModelID == null ? null : UID.fromString(perSessionModelID),
						validCharacters, defaultLicensesRepository, ruleType == null ? null : RuleType.valueOf(ruleType),
								userGroups, hosts, ipRanges, ipRangeGroups, ports, products, testOnly);
	}

	/**
	 * The delete, list and rename wrappers that follow trim their name arguments through the
	 * action helpers.
	 */
	public Object deleteUser(String name) {
		return action(this.master.deleteUserAction, name);
	}

	public Object deleteUserGroup(String name) {
		return action(this.master.deleteUserGroupAction, name);
	}

	public Object deleteHost(String name) {
		return action(this.master.deleteHostAction, name);
	}

	public Object deleteHostGroup(String name) {
		return action(this.master.deleteHostGroupAction, name);
	}

	public Object deleteIPRange(String name) {
		return action(this.master.deleteIPRangeAction, name);
	}

	public Object deleteIPRangeGroup(String name) {
		return action(this.master.deleteIPRangeGroupAction, name);
	}

	public Object deleteAuthorizationList(String name) {
		return action(this.master.deleteAuthorizationListAction, name);
	}

	public Object deleteOfflineRestrictions(String name) {
		return action(this.master.deleteOfflineRestrictionsAction, name);
	}

	public Object listUsers() {
		return action(this.master.listUsersAction);
	}

	public Object listUserGroups() {
		return action(this.master.listUserGroupsAction);
	}

	public Object listHosts() {
		return action(this.master.listHostsAction);
	}

	public Object listHostGroups() {
		return action(this.master.listHostGroupsAction);
	}

	public Object listIPRanges() {
		return action(this.master.listIPRangeAction);
	}

	public Object listIPRangeGroups() {
		return action(this.master.listIPRangeGroupAction);
	}

	public Object listAuthorizationLists() {
		return action(this.master.listAuthorizationListsAction);
	}

	public Object listOfflineRestrictions() {
		return action(this.master.listOfflineRestrictionsAction);
	}

	/**
	 * Both the old and the new name are trimmed before the rename action runs.
	 */
	public Object renameUserGroup(String oldName, String newName) {
		return action(this.master.renameUserGroupAction, oldName, newName);
	}

	public Object renameHostGroup(String oldName, String newName) {
		return action(this.master.renameHostGroupAction, oldName, newName);
	}

	public Object renameIPRange(String oldName, String newName) {
		return action(this.master.renameIPRangeAction, oldName, newName);
	}

	public Object renameIPRangeGroup(String oldName, String newName) {
		return action(this.master.renameIPRangeGroupAction, oldName, newName);
	}

	public Object renameAuthorizationList(String oldName, String newName) {
		return action(this.master.renameAuthorizationListAction, oldName, newName);
	}

	public Object renameOfflineRestrictions(String oldName, String newName) {
		return action(this.master.renameOfflineRestrictionsAction, oldName, newName);
	}

	/**
	 * The file name is trimmed; the action uses it for both the export and the import below.
	 */
	public Object exportAuthorizations(String fileName) {
		return action(this.master.exportAuthorizationsAction, fileName);
	}

	public Object importAuthorizations(String fileName) {
		return action(this.master.importAuthorizationsAction, fileName);
	}

	/**
	 * The fourth flag is fixed at false and only the cluster host and port text is trimmed.
	 */
	public Object monitor(boolean minimal, boolean mean, boolean extended,
			String clusterHostPort) {
		this.master.clearError();
		return this.master.monitorAction.executeVar(minimal, mean, extended, false, trimString(clusterHostPort));

	}

	/**
	 * Reuses monitorAction with the sixth flag set to true and the extra arguments after it. The
	 * user text is parsed as a UID untrimmed, and the primitive ints are boxed into the varargs
	 * array, which the annotation acknowledges.
	 */
	@SuppressWarnings("boxing")
	public Object incCasual(String user, String userPC, String product,
			int majorVersion, String model, int validForDays) {
		this.master.clearError();
		return this.master.monitorAction.executeVar(false, false, false, false, null, true,
				UID.fromString(user), userPC, product,	majorVersion, model, validForDays);
	}

	public Object getV6V5Pairs() {
		return action(this.master.getV6V5PairsAction);
	}

	public Object setV6V5Pairs(String[] v6v5Pairs) {
		this.master.clearError();
		// Wrapping the trimmed array in an Object[] makes it arrive as one argument, not spread
		// into separate strings.
		return this.master.setV6V5PairsAction.executeVar(new Object[] { trimStringArray(v6v5Pairs) });
	}

	public Object activateTestLicenses() {
		return action(this.master.activateTestLicensesAction);
	}

	public Object deactivateTestLicenses() {
		return action(this.master.deactivateTestLicensesAction);
	}

	/**
	 * An end before the start is clamped to the start: start 1000 and end 500 both become 1000.
	 * The user text is first looked up as a well-known editor alias, and the alias's ID is parsed
	 * when one exists. Each model ID is trimmed and parsed, so a null entry throws. The filter
	 * mirror passes through untouched.
	 */
	public Object getLicenseStats(long startTimeInMillis, long endTimeInMillis, String userID, String modelType,
			String[] clientIDs, String[] modelIDs, String[] hosts, String[] userGroups, String[] ipRanges, char separatorCharacter, boolean verbose, ScriptObjectMirror filter) {
		Date timeStart = new Date(startTimeInMillis);
		if (endTimeInMillis < startTimeInMillis)
			endTimeInMillis = startTimeInMillis;
		Date timeEnd = new Date(endTimeInMillis);
		UID userIDL = null;
		if (userID != null) {
			String alias = AdminAction.getWellKnownEditorId(userID.trim());
			if (alias != null) {
				userIDL = UID.fromString(alias);
			} else
				userIDL = UID.fromString(userID.trim());
		}
		ModelType modelTypeL = null;
		if (modelType != null)
			modelTypeL = ModelType.valueOf(modelType.trim());
		UID[] modelIDsL = null;
		if (modelIDs != null) {
			modelIDsL = new UID[modelIDs.length];
			for (int i = 0; i < modelIDsL.length; i++)
				modelIDsL[i] = UID.fromString(modelIDs[i].trim());
		}
		return getLicenseStats(timeStart, timeEnd, userIDL, modelTypeL, clientIDs, modelIDsL, hosts, 
				userGroups, ipRanges, separatorCharacter, verbose, filter);
	}

	private Object getLicenseStats(Date startTime, Date endTime, UID user, ModelType modelType, String[] clientIds,
			UID[] modelIds, String[] hosts, String[] userGroups, String[] ipRanges, char separatorCharacter, boolean verbose, Object filter) {
		// The string filter arrays are trimmed in place here, so the caller's arrays change; model
		// IDs arrive already parsed.
		this.master.clearError();
		return this.master.getLicenseStatsAction.executeVar(startTime, endTime, user, modelType, trimStringArray(clientIds),
				modelIds, trimStringArray(hosts), trimStringArray(userGroups), trimStringArray(ipRanges), separatorCharacter, verbose, filter);
	}

	public Object getMailConfiguration() {
		return action(this.master.getMailConfigAction);
	}

	public Object setMailConfiguration(boolean sslEnable, String mailHost,
			String userName, String password, MailConfigEvent[] events, String sender) {
		this.master.clearError();
		// Host, user name, password and sender are trimmed; the event array passes as given.
		return this.master.setMailConfigAction.executeVar(sslEnable, trimString(mailHost),
				trimString(userName), trimString(password), events, trimString(sender));
	}

	public Object installSSLCertificates(String[] pathes, String password) {
		this.master.clearError();
		// Installing passes true then false for the first two flags, with the trimmed paths and
		// password. Uninstalling below flips those flags and passes null for both.
		return this.master.manageSSLCertificateAction.executeVar(true, false, trimStringArray(pathes), trimString(password), true, false);
	}

	public Object uninstallSSLCertificates() {
		this.master.clearError();
		return this.master.manageSSLCertificateAction.executeVar(false, true, null, null, true, false);
	}

	public Object getActiveConcurrentFeatures() {
		return action(this.master.getActiveConcurrentFeaturesAction);
	}
	
	public Object getNamedUserInternalIds() {
		return action(this.master.getNamedUserInternalIdsAction);
	}
	
	public Object getMonitoringData(int querySize) {
		this.master.clearError();
		// The query size is passed through without a range check.
		return this.master.getMonitoringDataAction.executeVar(querySize);
	}

	/**
	 * Public callers always get false for errorOnExistingItems; the protected overload lets a
	 * subclass request true. Tenant names are not trimmed.
	 */
	public Object deleteTenants(String[] tenants) {
		return deleteTenants(tenants, false);
	}
	
	protected Object deleteTenants(String[] tenants, boolean errorOnExistingItems) {
		this.master.clearError();
		return this.master.deleteTenantsAction.executeVar(tenants, errorOnExistingItems);
	}
	
	public Object generateMonthStatFiles() {
		this.master.clearError();
		return this.master.generateMonthStatFilesAction.executeVar();
	}
	
	public Object help(String[] params) {
		this.master.clearError();
		// Unlike the other methods, this calls execute with the whole parameter array, not
		// executeVar.
		return this.master.helpAction.execute(params);
	}
}
