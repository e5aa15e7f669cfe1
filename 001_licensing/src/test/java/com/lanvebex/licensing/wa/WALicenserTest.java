/*
 * Asserts that every WALicenser entry point comes back refused or empty. Each test gathers the
 * overloads of one family (list, usage, session, check, tokens and credits, release), then loops
 * over them against a single expected code. The loop index goes into each message, so a failure
 * names the form. StdErr confirms that BuildData and cleanup print nothing on System.err.
 */
package com.lanvebex.licensing.wa;

import static com.lanvebex.licensing.wa.WALicenserError.*;
import static org.junit.Assert.*;

import com.lanvebex.licensing.StdErr;
import java.util.EnumSet;
import java.util.Map;
import org.junit.Test;

/** WALicenser's public calls against the refusing stand-in of libJS0LCC: nothing is ever granted. */
@SuppressWarnings("deprecation")
public class WALicenserTest {

	/**
	 * ROLES holds a single name, so each release-status map below is expected to have exactly one
	 * entry.
	 */
	private static final String[] TENANTS = {"t1"}, ROLES = {"ROLE_A"}, SERVERS = {"srv1"}, USERS = {"alice"};

	/** Compares codes by name, so a failure reads e.g. "expected E_WAL_NO_LICENSE but was 1a000089". */
	static void assertRc(String call, int expected, int rc) {
		assertEquals(call, errorToString(expected), errorToString(rc));
	}

	/**
	 * Builds a filter that sets only the online instance ids. list(filter) uses it as is, and the
	 * usage test adds logon names to it.
	 */
	private static WAListFilter tenantFilter() {
		WAListFilter filter = new WAListFilter();
		filter.setOnlineInstanceIDs(TENANTS);
		return filter;
	}

	@Test
	public void everyListFormFindsNoLicence() {
		WAListStatus[] results = {
			WALicenser.list("t1", ROLES, SERVERS),
			WALicenser.listWithoutFilter("t1", ROLES, SERVERS),
			WALicenser.listTokens("t1", ROLES, SERVERS),
			WALicenser.list(TENANTS, ROLES, EnumSet.of(WALicModel.TOKEN), SERVERS),
			WALicenser.list(TENANTS, ROLES, SERVERS),
			WALicenser.list(tenantFilter()),
			WALicenser.listStorage(TENANTS) };
		for (int i = 0; i < results.length; i++) {
			assertRc("list form " + i, E_WAL_NO_LICENSE, results[i].getRc());
			// A refused list still returns a non-null empty licence array, so length is read
			// without a null check.
			assertEquals("list form " + i, 0, results[i].getLicenses().length);
		}
	}

	@Test
	public void everyUsageFormFindsNoUsage() {
		WAListFilter filter = tenantFilter();
		filter.setLogonNames(USERS);
		// The second form passes a null tenant, cast to String to pick that overload, and still
		// expects E_WAL_NO_LICENSE rather than another error.
		WAUsageStatus[] results = {
			WALicenser.getUsage("t1", USERS, ROLES, SERVERS),
			WALicenser.getUsage((String) null, USERS, ROLES, SERVERS),
			WALicenser.getUsageWithoutFilter("t1", USERS, ROLES, SERVERS),
			WALicenser.getUsage(TENANTS, USERS, ROLES, SERVERS),
			WALicenser.getUsage(filter) };
		for (int i = 0; i < results.length; i++) {
			assertRc("usage form " + i, E_WAL_NO_LICENSE, results[i].getRc());
			assertEquals("usage form " + i, 0, results[i].getUsages().length);
		}
	}

	@Test
	public void sessionsAndProductRequestsAreRefused() {
		WARequestData role = new WARequestData();
		role.setLicenseName("ROLE_A");
		role.setTenantId("t1");
		// The trailing null element adds nothing to the failed list, which is why failed holds one
		// entry only.
		WARequestData[] data = {role, null};
		// The code is concatenated as a decimal int, giving "ROLE_A:" followed by the number, not
		// its name.
		String[] failed = {"ROLE_A:" + E_WAL_NO_LICENSE};

		WARequestStatus session = WALicenser.initSessionEx("passport", "0", data);
		assertRc("initSessionEx", E_WAL_NO_LICENSE, session.getRc());
		assertArrayEquals(failed, session.getFailedLicenses());
		WARequestStatus products = WALicenser.requestProducts("passport", "0", data);
		assertRc("requestProducts", E_WAL_NO_LICENSE, products.getRc());
		assertArrayEquals(failed, products.getFailedLicenses());
		// initSession returns the bare code instead of a status object, so it is compared
		// directly.
		assertRc("initSession", E_WAL_NO_LICENSE, WALicenser.initSession("passport", "0", data));
		// An unknown session id gets a code of its own instead of the no-licence code used by the
		// other session calls.
		assertRc("endSession", E_WAL_INVALID_SESSION_ID, WALicenser.endSession("s1"));
		assertRc("set3DRegistryUrl", E_WAL_FAILED, WALicenser.set3DRegistryUrl("https://registry.invalid").getRc());
	}

	@Test
	public void orderChecksAreRefused() {
		WACheckStatus status = WALicenser.checkEx("ORDER-1");
		assertRc("checkEx", E_WAL_NO_LICENSE, status.getRc());
		// On refusal checkEx returns empty name and status arrays, not null ones.
		assertEquals(0, status.getLicenseNames().length);
		assertEquals(0, status.getCheckStatus().length);
		assertRc("check", E_WAL_NO_LICENSE, WALicenser.check("ORDER-1"));
	}

	@Test
	public void noTokenOrCreditIsGrantedOrAvailable() {
		assertRc("requestTokens", E_WAL_NO_LICENSE, WALicenser.requestTokens("t1", "alice", "ROLE_A", 1, true, 0, "s1"));
		// Releasing tokens that were never granted gives E_WAL_NO_LICENSE_TO_RELEASE, and the
		// credit release below does the same.
		assertRc("releaseTokens", E_WAL_NO_LICENSE_TO_RELEASE, WALicenser.releaseTokens("t1", "alice", "ROLE_A", 1, "s1"));
		assertRc("requestCredits", E_WAL_NO_LICENSE, WALicenser.requestCredits("t1", "alice", "ROLE_A", 1, "s1"));
		assertRc("releaseCredits", E_WAL_NO_LICENSE_TO_RELEASE, WALicenser.releaseCredits("t1", "alice", "ROLE_A", 1, "s1", true));
		// The availability queries return plain counts, so zero is the expected value, not a
		// return code.
		assertEquals("available tokens", 0, WALicenser.getAvailableTokenNumber("t1", "s1"));
		assertEquals("available credits", 0, WALicenser.getAvailableCreditNumber("t1", "s1"));
	}

	@Test
	public void nothingIsReleasableReleasedOrTransferred() {
		WAReleaseStatus releasable = WALicenser.isReleasable("passport", "s1", TENANTS, ROLES);
		WAReleaseStatus released = WALicenser.release("passport", "s1", TENANTS, ROLES);
		WAReleaseStatus transferred = WALicenser.transfer("passport", "s1", "alice", "bob", ROLES);
		// One state per requested licence name, none for the instance ids.
		assertRc("isReleasable", E_WAL_NO_LICENSE_TO_RELEASE, releasable.getRc());
		assertEquals(Map.of("ROLE_A", E_WAL_NO_LICENSE_TO_RELEASE), releasable.getAllLicensesStatus());
		assertRc("release", E_WAL_NO_LICENSE_TO_RELEASE, released.getRc());
		assertEquals(Map.of("ROLE_A", E_WAL_NO_LICENSE_TO_RELEASE), released.getAllLicensesStatus());
		// transfer refuses with E_WAL_TRANSFER_NO_NAMED_USER_LIC, and the same code appears as the
		// per-licence state.
		assertRc("transfer", E_WAL_TRANSFER_NO_NAMED_USER_LIC, transferred.getRc());
		assertEquals(Map.of("ROLE_A", E_WAL_TRANSFER_NO_NAMED_USER_LIC), transferred.getAllLicensesStatus());
	}

	@Test
	public void errorMessageNamesTheCode() {
		// getErrorMsg yields the constant's own name for this code.
		assertEquals("E_WAL_NO_LICENSE", WALicenser.getErrorMsg(E_WAL_NO_LICENSE));
	}

	@Test
	public void buildDataBuildsNothing() throws Exception {
		// The cell starts non-null, so the assertNull below proves BuildData really returned null.
		// The array also lets the lambda assign a result.
		byte[][] built = {{1}};
		// An empty capture means BuildData printed no stack trace while returning.
		assertEquals("", StdErr.of(() -> built[0] = WALicenser.BuildData("payload")));
		assertNull(built[0]);
	}

	@Test
	public void cleanupCompletesSilently() throws Exception {
		assertEquals("", StdErr.of(WALicenser::cleanup));
	}
}
