import com.lanvebex.licensing.authorizations.WACheckPackaging;
import com.lanvebex.licensing.wa.WALicenser;
import com.lanvebex.licensing.wa.WAListStatus;
import com.lanvebex.licensing.wa.WARequestData;
import com.lanvebex.licensing.wa.WARequestStatus;
import java.util.Arrays;

/**
 * How a caller uses the licensing client: open a session asking for a licence, list the licences,
 * request a token product, check an authorisation and decode the return codes.
 * Every call returns a code: 0 (E_WAL_S_OK) is success, anything else is a refusal or an error,
 * and WALicenser.getErrorMsg(rc) names it.
 *
 * Run from the project root, after building (mvn -B -q -pl stubs/js0lcc,001_licensing -am verify):
 *   java -cp 001_licensing/target/classes -Djava.library.path=stubs/js0lcc/target/lib \
 *        001_licensing/src/example/java/WAExample.java
 */
public class WAExample {

	public static void main(String[] args) {
		String tenant = "tenant-1", role = "ROLE_A", passport = "my-passport";

		// 1. Open a session, asking for one licence. Each refused licence is reported as "name:rc".
		WARequestData request = new WARequestData();
		request.setLicenseName(role);
		request.setTenantId(tenant);
		WARequestStatus session = WALicenser.initSessionEx(passport, "0", new WARequestData[] {request});
		report("initSessionEx", session.getRc());
		System.out.println("    failed licences: " + Arrays.toString(session.getFailedLicenses()));

		// 2. List the licences of the tenant.
		WAListStatus list = WALicenser.list(tenant, new String[] {role}, null);
		report("list", list.getRc());
		// The array is null when the call itself failed (e.g. rc 436207753: library not found).
		System.out.println("    licences found: " + (list.getLicenses() == null ? 0 : list.getLicenses().length));

		// 3. Request one token of a product.
		report("requestTokens", WALicenser.requestTokens(tenant, "alice", role, 1, true, 0, null));
		System.out.println("    available tokens: " + WALicenser.getAvailableTokenNumber(tenant, null));

		// 4. Check an authorisation.
		System.out.println("isProductAuthorized(" + role + "): " + WACheckPackaging.isProductAuthorized(role, null));

		// 5. Release the native side.
		WALicenser.cleanup();
	}

	/** Prints a return code with its text from WALicenser.getErrorMsg. */
	private static void report(String call, int rc) {
		System.out.println(call + ": rc=" + rc + " (" + WALicenser.getErrorMsg(rc) + ")"
			+ (rc == 0 ? " granted" : " refused"));
	}
}
