/*
 * Tests LicenseStore rules with license texts built by license and floating, enrolled against a
 * fixed server whose computer id is 0x1234. Time is always passed explicitly, NOW or an offset
 * from it, so start, end and timeout checks are deterministic. enroll returns one status byte per
 * file, in input order. reports returns one status per stored license, and the tests compare them
 * as byte arrays.
 */
package com.lanvebex.licensing.standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel.Abilities;
import com.lanvebex.licensing.data.LicenseDataReport;
import com.lanvebex.licensing.data.ServerParametersStruct;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.data.V5V6Pair;
import com.lanvebex.licensing.util.Misc;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The stand-in's license rules: enrollment checks, status, supersession, expiry, deletion. */
public class LicenseStoreTest {
	/**
	 * DAY is one day in milliseconds, and NOW is a fixed instant in epoch milliseconds.
	 */
	static final long DAY = 86_400_000L, NOW = 1_750_000_000_000L;
	/**
	 * Three product-form license ids that differ only in their last character.
	 */
	static final String A = "00000-00000-00000-00000-0000A", B = "00000-00000-00000-00000-0000B", C = "00000-00000-00000-00000-0000C";

	/** @return a license file: the required keys, the given Key=Value lines, the block marker */
	public static String license(String licenseId, String feature, String... lines) {
		// Extra lines come after Feature and Model. A later line for the same key takes effect:
		// C's file passes its own EditorId and Editor, and it appears under "Tests" in the tree.
		return "LicenseId=" + licenseId + "\nEditorId=5E756A80-1C80-478D-B83A-1D5913677621\nEditor=Sample Vendor\nFeature="
				+ feature + "\nModel=ConcurrentUser\n" + String.join("\n", lines) + "\n-----BLOCK 2.1-----\nsigned\n";
	}

	/** @return the computer id the stand-in uses for a server */
	public static String computerId(LicenseServer server) {
		return Misc.longToHexString(server.computerId);
	}

	/** @return the computer id the stand-in uses for a computer name, as the console prints it */
	public static String targetId(String computerName) {
		return Misc.formatTargetId(LicenseServer.computerId(computerName));
	}

	/** The server no longer handles (nor advertises) this ability, so clients take their other path. */
	public static void withoutAbility(LicenseServer server, String ability) {
		server.abilities.remove(Abilities.valueOf(ability));
	}

	/** A V6 client identity the server has seen (what a usage source registers). */
	public static void registerV6Id(LicenseServer server, String v6Id) {
		LicenseStore.of(server).registerV6Id(v6Id);
	}

	/**
	 * Its computer id 0x1234 matches the ComputerId that floating writes.
	 */
	private static final ServerParametersStruct SERVER = new ServerParametersStruct("me", 0x1234L);

	private static byte[][] files(String... texts) {
		// ISO-8859-1 maps each character to one byte, so these ASCII texts pass through unchanged.
		return Arrays.stream(texts).map(t -> t.getBytes(StandardCharsets.ISO_8859_1)).toArray(byte[][]::new);
	}

	private static String floating(String id, String feature, String... lines) {
		// Appends the type and ComputerId 0000000000001234 as the last entry, so a floating
		// license fits SERVER.
		String[] all = Arrays.copyOf(lines, lines.length + 1);
		all[lines.length] = "LicenseType=Floating\nComputerId=0000000000001234";
		return license(id, feature, all);
	}

	@Test
	public void enrollmentChecksTypeTargetsGroupsAndReplacement() throws CloneNotSupportedException {
		LicenseStore store = new LicenseStore();
		// Nine files, one status each. A later A file with Quantity=7 replaces the first A file,
		// so the store holds only two licenses, that A and the authentication license. An older
		// generation date for A and an older authentication license for the same customer both get
		// the same non-zero status.
		byte[] status = store.enroll(files(floating(A, "F", "GenerationDate=2024-01-01"), "no license",
				license(B, "F", "LicenseType=Floating\nComputerId=0000000000009999"), license(B, "F", "LicenseType=Nodelock"),
				floating(B, "F", "RepFileIndex=2\nRepFileQuantity=2"), floating(A, "F", "GenerationDate=2023-01-01"),
				floating(A, "F", "GenerationDate=2024-02-01\nQuantity=7"),
				license(B, "AUTH", "LicenseType=Authentication\nCustomerId=C1\nGenerationDate=2024-01-01"),
				license(C, "AUTH", "LicenseType=Authentication\nCustomerId=C1\nGenerationDate=2023-01-01")), SERVER, false, NOW);
		assertArrayEquals(new byte[] { 0, 1, 9, 7, 14, 13, 0, 0, 13 }, status);
		assertEquals(7, store.licenses().get(0).getQuantity());
		assertEquals(2, store.licenses().size());

		// The clone leaves SERVER unchanged. Cluster slots 1 to 3 get 0x10, 0x20 and 0x30, which
		// are the values the cluster file lists as ComputerId1, ComputerId2 and ComputerId.
		ServerParametersStruct failover = (ServerParametersStruct) SERVER.clone();
		failover.setFailoverMode(true);
		for (int i = 1; i <= 3; i++)
			failover.setClusterID(i, 0x10L * i);
		String cluster = license("00000-00000-00000-00000-0000D", "F", "LicenseType=Failover\nComputerId=0000000000000030\nComputerId1=0000000000000010\nComputerId2=0000000000000020");
		assertArrayEquals(new byte[] { 7, 12 }, store.enroll(files(floating(B, "F"), cluster), failover, true, NOW));
		// Changing 0030 to 0031 makes the first file's ComputerId differ from cluster slot 3, and
		// it gets a non-zero status. The unchanged file then gets 0.
		assertArrayEquals(new byte[] { 8, 0 }, store.enroll(files(cluster.replace("0030", "0031"), cluster), failover, false, NOW));
		// the Floating licenses no longer fit the server once it is a failover member
		assertEquals(LicenseStore.INVALID, store.reports(failover, NOW).get(1).getStatus());
	}

	@Test
	public void statusFollowsDatesGroupsAndTestSwitch() {
		LicenseStore store = new LicenseStore();
		store.enroll(files(floating(A, "F1", "RepGroupIndex=1"), floating(A, "F1", "RepGroupIndex=2"),
				floating(A, "F1", "RepGroupIndex=3\nStartDate=" + (NOW + DAY)), floating(B, "F2", "EndDate=" + (NOW - DAY)),
				floating(C, "F3", "EditorId=E0A71DBA-13CB-7037-99C5-F848F51B97C0", "Editor=Tests")), SERVER, false, NOW);
		// Statuses follow enrollment order. Group 3 of A has not started at NOW, and B ended a day
		// earlier.
		assertArrayEquals(new byte[] { 1, 4, 2, 0, 1 }, statuses(store, NOW));
		// tree: expired licenses are left out
		assertEquals("Sample Vendor\n\tConcurrentUser\n\t\tF1\n\t\t\t" + A + "\nTests\n\tConcurrentUser\n\t\tF3\n\t\t\t" + C + "\n",
				store.tree(SERVER, NOW).toString().replace(System.lineSeparator(), "\n"));
		// The call returns 0 and changes the fifth license's status until 50 minutes after NOW: 49
		// * 60 000 ms is still inside, and 51 minutes is past.
		assertEquals(0, store.manageTestLicenses(true, 50, NOW));
		assertEquals(4, statuses(store, NOW + 49 * 60_000L)[4]);
		assertEquals(1, statuses(store, NOW + 51 * 60_000L)[4]);
		// the next day group 3 is active and supersedes group 2
		assertArrayEquals(new byte[] { 1, 1, 4, 0, 1 }, statuses(store, NOW + 2 * DAY));
	}

	/**
	 * Copies each report's status in report order.
	 */
	private static byte[] statuses(LicenseStore store, long now) {
		List<LicenseDataReport> reports = store.reports(SERVER, now);
		byte[] s = new byte[reports.size()];
		for (int i = 0; i < s.length; i++)
			s[i] = reports.get(i).getStatus();
		return s;
	}

	@Test
	public void deletionKeepsLicensesInUse() {
		LicenseStore store = new LicenseStore();
		store.enroll(files(floating(A, "F1", "RepGroupIndex=1"), floating(A, "F1", "RepGroupIndex=2"),
				floating(B, "F2", "EndDate=" + (NOW - DAY))), SERVER, false, NOW);
		// usage decides which license ids count as in use. While B is in use, deleteExpired
		// answers IN_USE. Once nothing is in use it deletes B, and a third call finds nothing to
		// delete.
		store.usage = id -> id.equals(UID.fromString(B));
		assertEquals(LicenseStore.Outcome.IN_USE, store.deleteExpired(NOW));
		store.usage = id -> false;
		assertEquals(LicenseStore.Outcome.DELETED, store.deleteExpired(NOW));
		assertEquals(LicenseStore.Outcome.NONE, store.deleteExpired(NOW));
		// Removes group 1 of A, the one superseded by group 2; repeating the call finds nothing
		// more.
		assertEquals(LicenseStore.Outcome.DELETED, store.deleteSuperseded(SERVER, NOW));
		assertEquals(LicenseStore.Outcome.NONE, store.deleteSuperseded(SERVER, NOW));
		assertEquals(2, store.licenses().get(0).getRepGroupIndex());
		// Group 1 no longer exists, so deleting it gives NONE. The array form with -1 then removes
		// the remaining group 2 license and empties the store.
		assertEquals(LicenseStore.Outcome.NONE, store.delete(UID.fromString(A), 1));
		assertEquals(LicenseStore.Outcome.DELETED, store.delete(new UID[] { UID.fromString(A) }, new int[] { -1 }));
		assertEquals(0, store.licenses().size());
	}

	@Test
	public void transitionPairsNeedRegisteredIdsAndKeepUsedPairs() {
		LicenseStore store = new LicenseStore();
		store.registerV6Id("v6b");
		store.registerV6Id("v6a");
		// Registered ids come back sorted, whatever the order in which they were registered.
		assertEquals(Arrays.asList("v6a", "v6b"), store.registeredV6Ids());
		// An unregistered V6 id makes setPairs return 1. So does mapping two ids to u1 and U1, so
		// V5 users are compared ignoring case. Two ids mapped to u1 and u2 give 0.
		assertEquals(1, store.setPairs(Arrays.asList(pair("v6c", "u1"))));
		assertEquals(1, store.setPairs(Arrays.asList(pair("v6a", "u1"), pair("v6b", "U1"))));
		assertEquals(0, store.setPairs(Arrays.asList(pair("v6a", "u1"), pair("v6b", "u2"))));
		store.pairUsed("v6a");
		// Once v6a is marked used, a set that leaves it out is refused. Mapping it to U1, which
		// differs from u1 only in case, is accepted, and the pair keeps its PAIR_USED status.
		assertEquals(1, store.setPairs(Arrays.asList(pair("v6b", "u2"))));
		assertEquals(0, store.setPairs(Arrays.asList(pair("v6a", "U1"))));
		assertEquals(LicenseStore.PAIR_USED, store.pairs().get(0).status);
	}

	private static V5V6Pair pair(String v6, String v5) {
		// Only the two fields the pairing rules look at are set.
		V5V6Pair p = new V5V6Pair();
		p.v6Id = v6;
		p.v5User = v5;
		return p;
	}
}
