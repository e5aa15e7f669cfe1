// Part of the license-server stand-in (the license server the admin console and UI administer).
package com.lanvebex.licensing.standin;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel.Abilities;
import com.lanvebex.licensing.admin.interfaces.ICleanupExpiredLicenses;
import com.lanvebex.licensing.admin.interfaces.IDeleteLicense;
import com.lanvebex.licensing.admin.interfaces.IDeleteSuperseded;
import com.lanvebex.licensing.admin.interfaces.IEnrollLicenses;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseData;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseTree;
import com.lanvebex.licensing.admin.interfaces.IGetLicenses;
import com.lanvebex.licensing.admin.interfaces.IGetTransitionPairs;
import com.lanvebex.licensing.admin.interfaces.IManageTestLicenses;
import com.lanvebex.licensing.admin.interfaces.ISetTransitionPairs;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.data.V5V6Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * The enrolled licenses (LicenseStore): enroll, list, license tree, download, delete (one,
 * expired, superseded), the test-licenses switch, the V5/V6 transition pairs. Changes are refused
 * while the server is a failover member whose cluster is down. Registers the failover cluster's
 * handlers (ClusterHandlers) too.
 */
final class LicenseHandlers {
	private LicenseHandlers() {
	}

	static void register(LicenseServer server) {
		server.changes(IEnrollLicenses.class, LicenseHandlers::enroll);
		server.reads(IGetLicenses.class, LicenseHandlers::getLicenses);
		server.reads(IGetLicenseTree.class, LicenseHandlers::getLicenseTree);
		server.reads(IGetLicenseData.class, LicenseHandlers::getLicenseData);
		server.changes(IDeleteLicense.class, LicenseHandlers::deleteLicense);
		server.changes(ICleanupExpiredLicenses.class, LicenseHandlers::deleteExpired);
		server.changes(IDeleteSuperseded.class, LicenseHandlers::deleteSuperseded);
		server.changes(IManageTestLicenses.class, LicenseHandlers::manageTestLicenses);
		server.reads(IGetTransitionPairs.class, LicenseHandlers::getPairs);
		server.changes(ISetTransitionPairs.class, LicenseHandlers::setPairs);
		server.abilities.add(Abilities.DeleteSuperseded);
		server.abilities.add(Abilities.LicenseData_multiDelete);
		server.abilities.add(Abilities.ManageTestLicenses);
		server.abilities.add(Abilities.TransitionPairing);
		ClusterHandlers.register(server);
	}

	private static LicenseStore store(Request r) {
		return LicenseStore.of(r.server);
	}

	/** A failover member is down without its peers (see LicenseServer.status): it changes nothing. */
	static boolean clusterDown(LicenseServer server) {
		return server.config.isFailoverMode() && (server.status() & 1) == 0;
	}

	/** Each license gets its status; the answer counts them: {total, failed}. */
	static void enroll(Request r) {
		byte[][] files = (byte[][]) r.get("Licenses");
		if (files == null)
			files = new byte[0][];
		byte[] status = store(r).enroll(files, r.server.config, clusterDown(r.server), System.currentTimeMillis());
		int failed = 0;
		for (byte s : status)
			if (s != LicenseStore.ENROLLED)
				failed++;
		r.put("LicenseEnrollmentStatus", status);
		r.put("NlsMessage", "EnrollLicenses");
		r.put("NlsMessageParameters", new String[] { String.valueOf(status.length), String.valueOf(failed) });
		r.server.log.add("enrolled " + (status.length - failed) + " of " + status.length + " licenses");
	}

	static void getLicenses(Request r) {
		r.put("Licenses", store(r).reports(r.server.config, System.currentTimeMillis()));
	}

	static void getLicenseTree(Request r) {
		r.put("Tree", store(r).tree(r.server.config, System.currentTimeMillis()));
	}

	/**
	 * The original files of the licenses matching the filters sent, with their ids and indices. A
	 * filter not sent (the console), -1 or the null UID (the UI) matches any.
	 */
	static void getLicenseData(Request r) {
		List<CATLicenseData> files = store(r).files(anyUid(r.get("EditorId")), anyInt(r.get("Release")), anyUid(r.get("LicenseId")),
				anyInt(r.get("GroupIndex")), anyInt(r.get("FileIndex")));
		int n = files.size();
		byte[][] datas = new byte[n][];
		UID[] ids = new UID[n];
		int[] groups = new int[n], indices = new int[n];
		for (int i = 0; i < n; i++) {
			CATLicenseData l = files.get(i);
			datas[i] = l.getRawData();
			ids[i] = l.getLicenseId();
			groups[i] = l.getRepGroupIndex();
			indices[i] = l.getRepFileIndex();
		}
		r.put("LicenseDatas", datas);
		r.put("LicenseIds", ids);
		r.put("GroupIndices", groups);
		r.put("FileIndices", indices);
	}

	private static UID anyUid(Object filter) {
		return UID.nullUID.equals(filter) ? null : (UID) filter;
	}

	private static Integer anyInt(Object filter) {
		return Integer.valueOf(-1).equals(filter) ? null : (Integer) filter;
	}

	/** Return code: 0 deleted, 1 no such license (group), 2 in use (kept), 3 cluster down. */
	static void deleteLicense(Request r) {
		if (clusterDown(r.server)) {
			r.put("ReturnCode", 3);
			return;
		}
		UID[] ids = (UID[]) r.get("LicenseIds");
		int[] groups = (int[]) r.get("GroupIndices");
		if (ids == null) {
			ids = new UID[] { (UID) r.get("LicenseId") };
			Integer group = (Integer) r.get("GroupIndex");
			groups = new int[] { group == null ? -1 : group };
		}
		if (ids[0] == null || groups == null || groups.length != ids.length) {
			r.put("ReturnCode", 1);
			return;
		}
		LicenseStore.Outcome outcome = store(r).delete(ids, groups);
		r.put("ReturnCode", outcome.ordinal());
		r.server.log.add("delete license " + describe(ids, groups) + ": " + outcome);
	}

	private static String describe(UID[] ids, int[] groups) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < ids.length; i++)
			items.add(ids[i].toProductId() + (groups[i] == -1 ? "" : " group " + groups[i]));
		return String.join(", ", items);
	}

	/** Return code: 0 deleted, 1 none expired, 2 cluster down, 3 some in use (kept). */
	static void deleteExpired(Request r) {
		if (clusterDown(r.server)) {
			r.put("ReturnCode", 2);
			return;
		}
		LicenseStore.Outcome outcome = store(r).deleteExpired(System.currentTimeMillis());
		r.put("ReturnCode", outcome == LicenseStore.Outcome.IN_USE ? 3 : outcome.ordinal());
		r.server.log.add("delete expired licenses: " + outcome);
	}

	/** Return code: 0 deleted, 1 none superseded, 2 some in use (kept), 3 cluster down. */
	static void deleteSuperseded(Request r) {
		if (clusterDown(r.server)) {
			r.put("ReturnCode", 3);
			return;
		}
		LicenseStore.Outcome outcome = store(r).deleteSuperseded(r.server.config, System.currentTimeMillis());
		r.put("ReturnCode", outcome.ordinal());
		r.server.log.add("delete superseded licenses: " + outcome);
	}

	/** activate(on, minutes). Return code: 0 done, 1 done but no test license enrolled, 2 cluster down. */
	static void manageTestLicenses(Request r) {
		List<Object[]> calls = r.message.getCalls("activate");
		if (clusterDown(r.server)) {
			r.put("ReturnCode", 2);
			return;
		}
		int rc = 0;
		for (Object[] call : calls) {
			boolean on = (Boolean) call[0];
			int minutes = (Integer) call[1];
			rc = store(r).manageTestLicenses(on, minutes, System.currentTimeMillis());
			r.server.log.add("test licenses " + (on ? "activated for " + minutes + " minutes" : "deactivated"));
		}
		r.put("ReturnCode", rc);
	}

	static void getPairs(Request r) {
		UsageState.of(r.server).advance(r.server);
		r.put("Pairs", store(r).pairs());
		r.put("RegisteredV6Ids", store(r).registeredV6Ids());
	}

	/** Return code: 0 the list sent replaces the pairs, 1 refused. */
	@SuppressWarnings("unchecked")
	static void setPairs(Request r) {
		List<V5V6Pair> sent = (List<V5V6Pair>) r.get("Pairs");
		int rc = store(r).setPairs(sent == null ? new ArrayList<>() : sent);
		r.put("ReturnCode", rc);
		r.server.log.add("transition pairs " + (rc == 0 ? "set: " + (sent == null ? 0 : sent.size()) + " pairs" : "refused"));
	}
}
