// Part of the license-server stand-in (the license server the admin console and UI administer).
package com.lanvebex.licensing.standin;

import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.LicenseDataReport;
import com.lanvebex.licensing.data.LicenseTreeEditor;
import com.lanvebex.licensing.data.LicenseTreeFeature;
import com.lanvebex.licensing.data.LicenseTreeFeatureAttributeValue;
import com.lanvebex.licensing.data.LicenseTreeForAuthorizations;
import com.lanvebex.licensing.data.LicenseTreeModelType;
import com.lanvebex.licensing.data.LicenseTreeNode;
import com.lanvebex.licensing.data.LicenseType;
import com.lanvebex.licensing.data.ServerParametersStruct;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.data.V5V6Pair;
import com.lanvebex.licensing.exceptions.LicenseParsingException;
import com.lanvebex.licensing.util.CATLicenseDataParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * The licenses a server holds, as the license files it received (parsed with the program's own
 * CATLicenseDataParser), and the rules it applies to them; also the test-licenses switch and the
 * V5/V6 transition pairs.
 * <p>
 * Rules. A license fits the server when its type and target ids match the server's identity: a
 * standalone server takes Floating licenses for its own computer id, a failover member takes
 * Failover licenses for the three ids of its cluster (in any order); Authentication licenses (a
 * customer's certificate) fit any server; other types (Nodelock, Cloud, none) fit none. Its
 * replication group and file index are valid when none is negative and the file index is below the
 * group's file quantity (0 when the quantity is 0), the same for every file of the group. An
 * enrolled file is replaced only by a newer file (later GenerationDate) of the same license, group
 * and file index; an Authentication license replaces the older one of the same customer.
 * <p>
 * Status of an enrolled license: Invalid when it no longer fits the server (its configuration
 * changed), else Expired after its end date, ForFuture before its start date, Available when a
 * higher replication group of the same license is active (superseded) or when it is a test license
 * while test licenses are off, else Active. A date of 0 sets no bound.
 */
final class LicenseStore {
	// statuses of enrolled licenses (LicenseDataReport.getStatus)
	static final byte EXPIRED = 0, AVAILABLE = 1, FOR_FUTURE = 2, INVALID = 3, ACTIVE = 4;
	// enrollment statuses (IEnrollLicenses.getLicenseEnrollmentStatus): the codes both the console
	// and the UI read (the console also reads 2-4 as 7-9, the UI only 7-14)
	static final byte ENROLLED = 0, CORRUPTED = 1, INVALID_TYPE = 7, INVALID_TARGET_IDS = 8, INVALID_TARGET_ID = 9,
			CLUSTER_DOWN = 12, NOT_REPLACED = 13, INVALID_GROUP = 14;
	// statuses of transition pairs
	static final byte PAIR_DEFINED = 0, PAIR_USED = 3;

	/** The editor of test licenses ("... for tests"), governed by the test-licenses switch. */
	static final UID TEST_EDITOR = UID.fromString("E0A71DBA-13CB-7037-99C5-F848F51B97C0");

	/** What a deletion did. */
	enum Outcome {
		DELETED, NONE, IN_USE
	}

	/** One enrolled license file. */
	static final class Enrolled {
		final CATLicenseData license;
		final long enrollDate;

		Enrolled(CATLicenseData license, long enrollDate) {
			this.license = license;
			this.enrollDate = enrollDate;
		}

		UID id() {
			return license.getLicenseId();
		}

		int group() {
			return license.getRepGroupIndex();
		}
	}

	private static final Map<LicenseServer, LicenseStore> STORES = new HashMap<>();

	private final List<Enrolled> enrolled = new ArrayList<>();
	/** Until when test licenses are active (0: off). */
	private long testLicensesUntil;
	private final TreeSet<String> registeredV6Ids = new TreeSet<>();
	private final List<V5V6Pair> pairs = new ArrayList<>();
	/** Tells whether a license is in use; usage is known only once a usage source is given. */
	Predicate<UID> usage = id -> false;

	static synchronized LicenseStore of(LicenseServer server) {
		return STORES.computeIfAbsent(server, s -> new LicenseStore());
	}

	/** @return true when a client holds the license, so that it must not be deleted */
	boolean inUse(UID licenseId) {
		return usage.test(licenseId);
	}

	/** @return the enrolled licenses, the same instances from call to call */
	List<CATLicenseData> licenses() {
		List<CATLicenseData> list = new ArrayList<>();
		for (Enrolled e : enrolled)
			list.add(e.license);
		return list;
	}

	// ------------------------------------------------------------------------------------------
	// Enrollment

	/** Enrolls license files one by one; @return the enrollment status of each */
	byte[] enroll(byte[][] files, ServerParametersStruct server, boolean clusterDown, long now) {
		byte[] status = new byte[files.length];
		for (int i = 0; i < files.length; i++)
			status[i] = enroll(files[i], server, clusterDown, now);
		return status;
	}

	private byte enroll(byte[] file, ServerParametersStruct server, boolean clusterDown, long now) {
		CATLicenseData license;
		try {
			license = CATLicenseDataParser.getInstance().parse(file);
		} catch (LicenseParsingException e) {
			return CORRUPTED;
		}
		byte fit = fit(license, server);
		if (fit != ENROLLED)
			return fit;
		Enrolled same = find(license.getLicenseId(), license.getRepGroupIndex(), license.getRepFileIndex());
		if (!validGroup(license, same))
			return INVALID_GROUP;
		if (clusterDown)
			return CLUSTER_DOWN;
		if (same != null && Arrays.equals(same.license.getRawData(), file))
			return ENROLLED;
		if (same != null && !license.isNewer(same.license))
			return NOT_REPLACED;
		Enrolled certificate = null;
		if (license.getLicenseType() == LicenseType.Authentication) {
			for (Enrolled e : enrolled)
				if (e.license.getLicenseType() == LicenseType.Authentication && e != same
						&& String.valueOf(e.license.getCustomerId()).equals(String.valueOf(license.getCustomerId())))
					certificate = e;
			if (certificate != null && !license.isNewer(certificate.license))
				return NOT_REPLACED;
		}
		enrolled.remove(same);
		enrolled.remove(certificate);
		enrolled.add(new Enrolled(license, now));
		return ENROLLED;
	}

	/** @return ENROLLED when the license's type and target ids fit the server, else why not */
	static byte fit(CATLicenseData license, ServerParametersStruct server) {
		LicenseType type = license.getLicenseType();
		if (type == LicenseType.Authentication)
			return ENROLLED;
		if (server.isFailoverMode()) {
			if (type != LicenseType.Failover)
				return INVALID_TYPE;
			long[] targets = { license.getComputerId(), license.getComputerId2(), license.getComputerId3() };
			long[] cluster = server.getClusterIDs();
			Arrays.sort(targets);
			Arrays.sort(cluster);
			return Arrays.equals(targets, cluster) ? ENROLLED : INVALID_TARGET_IDS;
		}
		if (type != LicenseType.Floating)
			return INVALID_TYPE;
		return license.getComputerId() == server.getComputerID() ? ENROLLED : INVALID_TARGET_ID;
	}

	/** @param replaced the enrolled file the license would replace, or null */
	private boolean validGroup(CATLicenseData license, Enrolled replaced) {
		int group = license.getRepGroupIndex(), index = license.getRepFileIndex(), quantity = license.getRepFileQuantity();
		if (group < 0 || index < 0 || quantity < 0 || (quantity == 0 ? index != 0 : index >= quantity))
			return false;
		for (Enrolled e : enrolled)
			if (e != replaced && e.id().equals(license.getLicenseId()) && e.group() == group
					&& e.license.getRepFileQuantity() != quantity)
				return false;
		return true;
	}

	private Enrolled find(UID id, int group, int file) {
		for (Enrolled e : enrolled)
			if (e.id().equals(id) && e.group() == group && e.license.getRepFileIndex() == file)
				return e;
		return null;
	}

	// ------------------------------------------------------------------------------------------
	// Status

	/** @return the status of an enrolled license now */
	byte status(Enrolled e, ServerParametersStruct server, long now) {
		byte status = baseStatus(e.license, server, now);
		if (status == ACTIVE && superseded(e, server, now))
			return AVAILABLE;
		return status;
	}

	/** @return the status of a license by itself, its other replication groups left aside */
	private byte baseStatus(CATLicenseData license, ServerParametersStruct server, long now) {
		if (fit(license, server) != ENROLLED)
			return INVALID;
		if (license.getEndDate() != 0 && license.getEndDate() < now)
			return EXPIRED;
		if (license.getStartDate() > now)
			return FOR_FUTURE;
		if (TEST_EDITOR.equals(license.getEditorId()) && !testLicensesActive(now))
			return AVAILABLE;
		return ACTIVE;
	}

	/** @return true when a higher replication group of the same license is active */
	private boolean superseded(Enrolled e, ServerParametersStruct server, long now) {
		for (Enrolled other : enrolled)
			if (other.id().equals(e.id()) && other.group() > e.group() && baseStatus(other.license, server, now) == ACTIVE)
				return true;
		return false;
	}

	/** @return the enrolled licenses with their status, by feature, license id, group, file index */
	List<LicenseDataReport> reports(ServerParametersStruct server, long now) {
		List<LicenseDataReport> reports = new ArrayList<>();
		for (Enrolled e : sorted())
			reports.add(new LicenseDataReport(e.license, status(e, server, now), e.enrollDate));
		return reports;
	}

	private List<Enrolled> sorted() {
		List<Enrolled> list = new ArrayList<>(enrolled);
		list.sort(Comparator.comparing((Enrolled e) -> e.license.getFeature()).thenComparing(Enrolled::id)
				.thenComparingInt(Enrolled::group).thenComparingInt(e -> e.license.getRepFileIndex()));
		return list;
	}

	/**
	 * @return the license files matching the filters (null: any), in the order of reports
	 */
	List<CATLicenseData> files(UID editorId, Integer release, UID licenseId, Integer group, Integer file) {
		List<CATLicenseData> found = new ArrayList<>();
		for (Enrolled e : sorted()) {
			CATLicenseData l = e.license;
			if ((editorId == null || editorId.equals(l.getEditorId())) && (release == null || release == l.getRelease())
					&& (licenseId == null || licenseId.equals(l.getLicenseId())) && (group == null || group == l.getRepGroupIndex())
					&& (file == null || file == l.getRepFileIndex()))
				found.add(l);
		}
		return found;
	}

	/**
	 * @return the licenses the server serves now or later (neither invalid nor expired) as a tree:
	 *         editor, model type, feature, license id
	 */
	LicenseTreeForAuthorizations tree(ServerParametersStruct server, long now) {
		LicenseTreeForAuthorizations root = new LicenseTreeForAuthorizations();
		for (Enrolled e : sorted()) {
			byte status = status(e, server, now);
			if (status == INVALID || status == EXPIRED)
				continue;
			CATLicenseData l = e.license;
			LicenseTreeNode editor = child(root, l.getEditorId().toString(), null);
			if (editor == null)
				root.add(editor = new LicenseTreeEditor(l.getEditorId(), l.getEditorName() != null ? l.getEditorName() : l.getEditorId().toString()));
			LicenseTreeNode model = child(editor, null, l.getModelType().name());
			if (model == null)
				editor.add(model = new LicenseTreeModelType(l.getModelType()));
			LicenseTreeNode feature = child(model, null, l.getFeature());
			if (feature == null)
				model.add(feature = new LicenseTreeFeature(l.getFeature()));
			if (child(feature, null, l.getLicenseId().toProductId()) == null)
				feature.add(new LicenseTreeFeatureAttributeValue(l.getLicenseId().toProductId()));
		}
		return root;
	}

	/** @return the child of that editor id (or, editorId null, of that name), null if none */
	private static LicenseTreeNode child(javax.swing.tree.DefaultMutableTreeNode parent, String editorId, String name) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			LicenseTreeNode node = (LicenseTreeNode) parent.getChildAt(i);
			if (editorId != null ? editorId.equals(((LicenseTreeEditor) node).getEditorId().toString()) : node.getNodeName().equals(name))
				return node;
		}
		return null;
	}

	// ------------------------------------------------------------------------------------------
	// Deletion

	/** Deletes a license, in one replication group or (group -1) in all */
	Outcome delete(UID licenseId, int group) {
		List<Enrolled> found = new ArrayList<>();
		for (Enrolled e : enrolled)
			if (e.id().equals(licenseId) && (group == -1 || e.group() == group))
				found.add(e);
		return delete(found);
	}

	/** Deletes the given groups of licenses (pairs at the same index) */
	Outcome delete(UID[] licenseIds, int[] groups) {
		Set<Outcome> outcomes = new HashSet<>();
		for (int i = 0; i < licenseIds.length; i++)
			outcomes.add(delete(licenseIds[i], groups[i]));
		return combined(outcomes);
	}

	/** Deletes the licenses whose end date is past */
	Outcome deleteExpired(long now) {
		List<Enrolled> found = new ArrayList<>();
		for (Enrolled e : enrolled)
			if (e.license.getEndDate() != 0 && e.license.getEndDate() < now)
				found.add(e);
		return delete(found);
	}

	/** Deletes the replication groups below the active group of the same license */
	Outcome deleteSuperseded(ServerParametersStruct server, long now) {
		Map<UID, Integer> active = new HashMap<>();
		for (Enrolled e : enrolled)
			if (status(e, server, now) == ACTIVE)
				active.merge(e.id(), e.group(), Math::max);
		List<Enrolled> found = new ArrayList<>();
		for (Enrolled e : enrolled)
			if (active.containsKey(e.id()) && e.group() < active.get(e.id()))
				found.add(e);
		return delete(found);
	}

	/** Deletes the files of the licenses not in use; @return IN_USE if some were kept */
	private Outcome delete(List<Enrolled> found) {
		Set<Outcome> outcomes = new HashSet<>();
		for (Enrolled e : found)
			if (inUse(e.id()))
				outcomes.add(Outcome.IN_USE);
			else {
				enrolled.remove(e);
				outcomes.add(Outcome.DELETED);
			}
		return combined(outcomes);
	}

	private static Outcome combined(Set<Outcome> outcomes) {
		return outcomes.contains(Outcome.IN_USE) ? Outcome.IN_USE : outcomes.contains(Outcome.DELETED) ? Outcome.DELETED : Outcome.NONE;
	}

	// ------------------------------------------------------------------------------------------
	// Test licenses

	/**
	 * Turns test licenses on for the given number of minutes, or off.
	 * @return 0, or 1 when no test license is enrolled (the switch is set all the same)
	 */
	int manageTestLicenses(boolean activate, int minutes, long now) {
		testLicensesUntil = activate ? now + Math.max(0, minutes) * 60_000L : 0;
		for (Enrolled e : enrolled)
			if (TEST_EDITOR.equals(e.license.getEditorId()))
				return 0;
		return 1;
	}

	boolean testLicensesActive(long now) {
		return now < testLicensesUntil;
	}

	// ------------------------------------------------------------------------------------------
	// V5/V6 transition pairs

	/** A V6 identity seen from a client (the usage source registers them). */
	void registerV6Id(String v6Id) {
		registeredV6Ids.add(v6Id);
	}

	/** @return the registered V6 ids, sorted */
	List<String> registeredV6Ids() {
		return new ArrayList<>(registeredV6Ids);
	}

	/** A V6 client took a license (usage file): its id is registered, and its pair, if any, used. */
	void v6ClientSeen(String v6Id) {
		registerV6Id(v6Id);
		pairUsed(v6Id);
	}

	/** A client used the pair of this V6 id: it is paired from now on. */
	void pairUsed(String v6Id) {
		for (V5V6Pair p : pairs)
			if (p.v6Id.equals(v6Id))
				p.status = PAIR_USED;
	}

	/** @return copies of the pairs */
	List<V5V6Pair> pairs() {
		List<V5V6Pair> copies = new ArrayList<>();
		for (V5V6Pair p : pairs)
			copies.add(pair(p.v6Id, p.v5User, p.status));
		return copies;
	}

	/**
	 * Replaces the pairs by the list sent, if valid: registered V6 ids, non-empty V5 users, no V6
	 * id or V5 user twice, and every used pair kept with its user. A pair kept keeps its status;
	 * a new one is defined.
	 * @return 0, or 1 when the list is refused
	 */
	int setPairs(List<V5V6Pair> sent) {
		Set<String> v6Ids = new HashSet<>(), users = new HashSet<>();
		for (V5V6Pair p : sent)
			if (p.v6Id == null || p.v5User == null || p.v5User.trim().isEmpty() || !registeredV6Ids.contains(p.v6Id)
					|| !v6Ids.add(p.v6Id) || !users.add(p.v5User.toLowerCase()))
				return 1;
		List<V5V6Pair> next = new ArrayList<>();
		for (V5V6Pair p : sent) {
			V5V6Pair kept = null;
			for (V5V6Pair o : pairs)
				if (o.v6Id.equals(p.v6Id) && o.v5User.equalsIgnoreCase(p.v5User))
					kept = o;
			next.add(pair(p.v6Id, p.v5User, kept != null ? kept.status : PAIR_DEFINED));
		}
		for (V5V6Pair o : pairs)
			if (o.status == PAIR_USED && !contains(next, o))
				return 1;
		pairs.clear();
		pairs.addAll(next);
		return 0;
	}

	private static boolean contains(List<V5V6Pair> list, V5V6Pair pair) {
		for (V5V6Pair p : list)
			if (p.v6Id.equals(pair.v6Id) && p.v5User.equalsIgnoreCase(pair.v5User))
				return true;
		return false;
	}

	private static V5V6Pair pair(String v6Id, String v5User, byte status) {
		V5V6Pair p = new V5V6Pair();
		p.v6Id = v6Id;
		p.v5User = v5User;
		p.status = status;
		return p;
	}
}
