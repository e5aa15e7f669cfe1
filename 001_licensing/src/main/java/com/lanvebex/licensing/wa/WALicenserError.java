/*
 * Defines the integer return codes of two layers: each code carries its layer's facility value in
 * the top byte (0x1a for WAL, 0x1b for WAPkg) and a specific number in the low bits. Callers
 * compare a status code against these public static final int fields. Two reflection helpers
 * convert between a field name and its value: errorFromString reads one declared field by name,
 * and errorToString scans every declared field for a matching value and falls back to hexadecimal
 * text. Both helpers read fields with getInt(null), so every field declared here must stay a
 * static int.
 */
package com.lanvebex.licensing.wa;

import java.lang.reflect.Field;

/**
 * internal WALicenser error definition<br/>
 * do not use directly those errors
 * 
 */
@SuppressWarnings("javadoc")
public final class WALicenserError {

	/* WAL Layer */
	public static final int E_WAL_FACILITY = 0x1a00_0000;
	/**
	 * The facility constants are ordinary fields too, so errorToString(0x1b000000) returns
	 * "E_WAPKG_FACILITY" rather than hex text.
	 */
	public static final int E_WAPKG_FACILITY = 0x1b00_0000;

	/**
	 * Success is zero and carries no facility byte; the status classes document a return code of 0
	 * as success.
	 */
	public static final int E_WAL_S_OK = 0x0000_0000;
	/**
	 * The low 16 bits are all set, which puts this generic failure outside the numbered WAL range
	 * 0x0001 to 0x00a6.
	 */
	public static final int E_WAL_FAILED = 0x1a00_ffff;

	/**
	 * WAL codes are the facility 0x1a00_0000 plus a sequence number; for example, 0x1a00_0000 +
	 * 0x34 gives E_WAL_NO_LICENSE. Keep every value unique. errorToString returns the first field
	 * it finds with a value, and getDeclaredFields does not guarantee an order, so a duplicate
	 * value would make the returned name unpredictable.
	 */
	public static final int E_WAL_CERTIFICATE_OPEN_ERROR = 0x1a00_0001;
	public static final int E_WAL_LOCAL_COPY_ERROR = 0x1a00_0002;
	public static final int E_WAL_LOCAL_OPEN_ERROR = 0x1a00_0003;
	public static final int E_WAL_INVALID_VENDOR_ID = 0x1a00_0004;
	/**
	 * Numbers 0x0005 and 0x0006 are not assigned in this facility, so errorToString renders them
	 * as hex text, for example "1a000005".
	 */
	public static final int E_WAL_INVALID_SERIAL_NUMBER = 0x1a00_0007;
	public static final int E_WAL_INVALID_LICENSE = 0x1a00_0008;
	public static final int E_WAL_CERTIFICATE_NOT_FOUND = 0x1a00_0009;
	public static final int E_WAL_INVALID_START_DATE = 0x1a00_000a;
	public static final int E_WAL_INVALID_EXPIRATION_DATE = 0x1a00_000b;
	public static final int E_WAL_INVALID_CERTIFICATE = 0x1a00_000c;
	public static final int E_WAL_LICENSE_NOT_YET_AVAILABLE = 0x1a00_000d;
	public static final int E_WAL_LICENSE_HAS_EXPIRED = 0x1a00_000e;
	public static final int E_WAL_INVALID_TARGET_ID = 0x1a00_000f;
	public static final int E_WAL_DECRYPT_ERROR = 0x1a00_0010;
	public static final int E_WAL_INVALID_LICENSE_TYPE = 0x1a00_0011;
	public static final int E_WAL_INVALID_UPDATE_LICENSE = 0x1a00_0012;
	public static final int E_WAL_NO_INITIAL_LICENSE = 0x1a00_0013;
	public static final int E_WAL_DUPLICATE_INITIAL_LICENSE = 0x1a00_0014;
	public static final int E_WAL_DUPLICATE_LICENSE = 0x1a00_0015;
	public static final int E_WAL_EXTRACT_SUCCESS = 0x1a00_0016;
	public static final int E_WAL_RESTITUTE_SUCCESS = 0x1a00_0017;
	public static final int E_WAL_ALREADY_OFFLINE = 0x1a00_0018;
	public static final int E_WAL_BAD_RESERVE_PERIOD = 0x1a00_0019;
	public static final int E_WAL_OFFLINE_INVALID_DRIVE = 0x1a00_001a;
	public static final int E_WAL_MISSING_OFFLINE_LICENSE = 0x1a00_001b;
	public static final int E_WAL_INVALID_TIMESTAMP = 0x1a00_001c;
	public static final int E_WAL_INVALID_OFFLINE_LICENSE = 0x1a00_001d;
	public static final int E_WAL_MEM_ALLOC_FAILED = 0x1a00_001e;
	public static final int E_WAL_BAD_CERTIF_FORMAT = 0x1a00_001f;
	public static final int E_WAL_DUPLICATE_PRODUCT = 0x1a00_0020;
	public static final int E_WAL_DUPLICATE_OFFLINE_LICENSE = 0x1a00_0021;
	public static final int E_WAL_NOD_PERM_DENY = 0x1a00_0022;
	/**
	 * Numbers 0x0023 and 0x0024 are skipped here as well.
	 */
	public static final int E_WAL_NO_SERVER_AVAILABLE = 0x1a00_0025;
	public static final int E_WAL_NO_SERVER_IN_CFG_FILE = 0x1a00_0026;
	public static final int E_WAL_SERVER_NOT_FOUND = 0x1a00_0027;
	public static final int E_WAL_NOT_ENOUGH_MEMORY = 0x1a00_0028;
	public static final int E_WAL_INVALID_RDK = 0x1a00_0029;
	public static final int E_WAL_INVALID_DEVICE = 0x1a00_002a;
	public static final int E_WAL_DEVICE_NOT_FOUND = 0x1a00_002b;
	public static final int E_WAL_NO_VALID_DEVICE = 0x1a00_002c;
	public static final int E_WAL_REGISTRY_UPDATE_FAILED = 0x1a00_002d;
	public static final int E_WAL_REGISTRY_OPEN_FAILED = 0x1a00_002e;
	public static final int E_WAL_INVALID_RELEASE_DATE = 0x1a00_002f;
	public static final int E_WAL_CONCUR_USER_NOT_AVAILABLE = 0x1a00_0030;
	public static final int E_WAL_NAMED_USER_NOT_AVAILABLE = 0x1a00_0031;
	public static final int E_WAL_GRANTED_ON_ANOTHER_HOST = 0x1a00_0032;
	public static final int E_WAL_BADFOOD_LICENSE = 0x1a00_0033;
	public static final int E_WAL_NO_LICENSE = 0x1a00_0034;
	public static final int E_WAL_USER_NOT_AUTHORIZED = 0x1a00_0035;
	public static final int E_WAL_FAILOVER_ERROR = 0x1a00_0036;
	public static final int E_WAL_CLEAR_SUCCESS = 0x1a00_0037;
	public static final int E_WAL_INVALID_SERVER_LEVEL = 0x1a00_0038;
	public static final int E_WAL_OFFLINE_WRITE_FAILED = 0x1a00_0039;
	public static final int E_WAL_NO_MORE_LICENSE = 0x1a00_003a;
	public static final int E_WAL_HOST_NOT_AUTHORIZED = 0x1a00_003b;
	public static final int E_WAL_LICENSE_NOT_RELEASEABLE = 0x1a00_003c;
	public static final int E_WAL_NO_LICENSE_TO_RELEASE = 0x1a00_003d;
	public static final int E_WAL_INIT_FAILED = 0x1a00_003e;
	public static final int E_WAL_DLL_LOAD_FAILED = 0x1a00_003f;
	public static final int E_WAL_SERVER_NOT_SYNCHRONIZED = 0x1a00_0040;
	public static final int E_WAL_ALREADY_INITIALIZED = 0x1a00_0041;
	public static final int E_WAL_NULL_FEATURE = 0x1a00_0042;
	public static final int E_WAL_INVALID_FEATURE_NAME = 0x1a00_0043;
	public static final int E_WAL_NULL_INTERNAL_ID = 0x1a00_0044;
	public static final int E_WAL_INVALID_INTERNAL_ID = 0x1a00_0045;
	public static final int E_WAL_STATUS_NOT_GRANTED = 0x1a00_0046;
	public static final int E_WAL_SERVER_RUNNING = 0x1a00_0047;
	public static final int E_WAL_SERVER_NOT_RUNNING = 0x1a00_0048;
	public static final int E_WAL_SERVER_HOST_NOT_FOUND = 0x1a00_0049;
	public static final int E_WAL_SERVER_HOST_FOUND = 0x1a00_004a;
	public static final int E_WAL_SERVER_UNDEF_STATUS = 0x1a00_004b;
	public static final int E_WAL_SERVER_OBSOLETE = 0x1a00_004c;
	public static final int E_WAL_LICENSE_IN_USE = 0x1a00_004d;
	public static final int E_WAL_INVALID_ARG = 0x1a00_004e;
	public static final int E_WAL_TOKEN_NOT_SUPPORTED_BY_SERVER = 0x1a00_004f;
	public static final int E_WAL_INVALID_SESSION_ID = 0x1a00_0050;
	public static final int E_WAL_INVALID_CUSTOMER_ID = 0x1a00_0051;
	public static final int E_WAL_INVALID_EDITOR_ID = 0x1a00_0052;
	public static final int E_WAL_SSL_SOCKET_ERROR = 0x1a00_0053;
	public static final int E_WAL_SSL_DECRYPT_ERROR = 0x1a00_0054;
	public static final int E_WAL_SSL_CRYPT_ERROR = 0x1a00_0055;
	public static final int E_WAL_SSL_UNSUPPORTED_MSG = 0x1a00_0056;
	public static final int E_WAL_TOO_LONG_OFFLINE_DURATION = 0x1a00_0057;
	public static final int E_WAL_SRV_CFG_FILE_NOT_FOUND = 0x1a00_0058;
	public static final int E_WAL_FAILED_TO_OPEN_SRV_CFG_FILE = 0x1a00_0059;
	public static final int E_WAL_INVALID_NFUZE_CUSTOMER_ID = 0x1a00_005a;
	public static final int E_WAL_UNLINK_FILE_FAILED = 0x1a00_005b;
	public static final int E_WAL_NOT_UNIQUE_CUSTOMER_ID = 0x1a00_005c;
	public static final int E_WAL_INVALID_NFUZE_MODE = 0x1a00_005d;
	public static final int E_WAL_INVALID_CASUAL_DURATION = 0x1a00_005e;
	public static final int E_WAL_SERVER_INTERNAL_ERROR = 0x1a00_005f;
	public static final int E_WAL_SERVER_MESSAGE_TIMEOUT = 0x1a00_0060;
	public static final int E_WAL_SERVER_CANNOT_CONNECT = 0x1a00_0061;
	public static final int E_WAL_SERVER_NO_RESPONSE = 0x1a00_0062;
	public static final int E_WAL_SERVER_ALREADY_DECLARED = 0x1a00_0063;
	public static final int E_WAL_SERVER_INVALID_NAME = 0x1a00_0064;
	public static final int E_WAL_SERVER_INVALID_PORT = 0x1a00_0065;
	public static final int E_WAL_SERVER_INVALID_FAILOVER_DECLARATION = 0x1a00_0066;
	public static final int E_WAL_INVALID_TIMEOUT = 0x1a00_0067;
	public static final int E_WAL_INVALID_RELEASE_NUMBER = 0x1a00_0068;
	public static final int E_WAL_SERVER_HEARTBEAT_FAILED = 0x1a00_0069;
	public static final int E_WAL_INVALID_OFFLINE_PASSWORD = 0x1a00_006a;
	public static final int E_WAL_OFFLINE_DISABLED_BY_ADMIN = 0x1a00_006b;
	public static final int E_WAL_LICENSE_FOR_TENANT_NOT_FOUND = 0x1a00_006c;
	public static final int E_WAL_CASUAL_LIC_NOT_AVAILABLE = 0x1a00_006d;
	public static final int E_WAL_MISSING_CUSTOMER_ID = 0x1a00_006e;
	public static final int E_WAL_INVALID_TOKEN_PRIORITY = 0x1a00_006f;
	public static final int E_WAL_LOCAL_LIC_DIR_NOT_FOUND = 0x1a00_0070;
	public static final int E_WAL_LOCAL_LIC_DIR_NOT_WRITEABLE = 0x1a00_0071;
	public static final int E_WAL_REVOKE_KO_NOT_EXISTING = 0x1a00_0072;
	public static final int E_WAL_REVOKE_KO_NOT_NAMEDUSER = 0x1a00_0073;
	public static final int E_WAL_REVOKE_KO_NOT_OWNED = 0x1a00_0074;
	public static final int E_WAL_REVOKE_KO_LOCKED_BY_OFFLINE = 0x1a00_0075;
	public static final int E_WAL_REVOKE_KO_LOCKED_BY_RUNNING_PROCESS = 0x1a00_0076;
	public static final int E_WAL_IP_NOT_AUTHORIZED = 0x1a00_0077;
	public static final int E_WAL_TOKEN_NOT_EXTRACTABLE = 0x1a00_0078;
	public static final int E_WAL_OFFLINE_SERVER_NOT_FOUND = 0x1a00_0079;
	public static final int E_WAL_LOCAL_LIC_DIR_CREATE_KO = 0x1a00_007a;
	public static final int E_WAL_LICENSE_NOT_OFFLINEABLE = 0x1a00_007b;
	public static final int E_WAL_LICENSE_NEVER_RELEASEABLE = 0x1a00_007c;
	public static final int E_WAL_CASUAL_THRESHOLD_REACHED = 0x1a00_007d;
	public static final int E_WAL_CASUAL_DURATION_EXCEEDED = 0x1a00_007e;
	public static final int E_WAL_INCOMPATIBLE_CASUAL_DURATIONS = 0x1a00_007f;
	public static final int E_WAL_OFFLINE_RESTRICTED_BY_ADMIN = 0x1a00_0080;
	public static final int E_WAL_TRANSFER_NO_CUSTOMER_ID = 0x1a00_0081;
	public static final int E_WAL_TRANSFER_NO_NAMED_USER_LIC = 0x1a00_0082;
	public static final int E_WAL_TRANSFER_NOT_YET_RELEASABLE = 0x1a00_0083;
	public static final int E_WAL_TRANSFER_CASUAL_IN_USE = 0x1a00_0084;
	public static final int E_WAL_TRANSFER_NEW_USER_NOT_AUTH = 0x1a00_0085;
	public static final int E_WAL_HEARTBEAT_FAILED = 0x1a00_0086;
	public static final int E_WAL_GRANTED_LIC_FAILED = 0x1a00_0087;
	public static final int E_WAL_JNI_CALL_FAILED = 0x1a00_0088;
	public static final int E_WAL_JNI_LINK_ERROR = 0x1a00_0089;
	public static final int E_WAL_REVOKE_KO_RECENTLY_DETACHED = 0x1a00_008a;
	public static final int E_WAL_REQUESTED_SERVER_NOT_FOUND = 0x1a00_008b;
	public static final int E_WAL_SERVER_UNAVAILABLE_SERVICE = 0x1a00_008c;
	public static final int E_WAL_SERVER_INVALID_AUTH_PARAMS = 0x1a00_008d;
	public static final int E_WAL_SERVER_AUTH_REQUIRED = 0x1a00_008e;
	public static final int E_WAL_SERVER_AUTH_NOT_REGISTERED = 0x1a00_008f;
	public static final int E_WAL_SERVER_AUTH_NOT_YET_AVAILABLE = 0x1a00_0090;
	public static final int E_WAL_SERVER_AUTH_EXPIRED = 0x1a00_0091;
	public static final int E_WAL_SERVER_AUTH_REVOKED = 0x1a00_0092;
	public static final int E_WAL_SERVER_AUTH_FAILURE = 0x1a00_0093;
	public static final int E_WAL_SERVER_AUTH_NOT_AUTHENTICATED = 0x1a00_0094;
	public static final int E_WAL_SERVER_AUTH_NOT_PERMITTED = 0x1a00_0095;
	public static final int E_WAL_ONLY_CASUAL_LIC_AVAILABLE = 0x1a00_0096;
	public static final int E_WAL_SERVER_AUTH_MULTIPLE_LICS = 0x1a00_0097;
	public static final int E_WAL_SERVER_AUTH_SUPERSEDED_LIC = 0x1a00_0098;
	public static final int E_WAL_SERVER_AUTH_REQUIRED_WITH_VAR = 0x1a00_0099;
	public static final int E_WAL_SERVER_RESPONSE_EMPTY = 0x1a00_009a;
	public static final int E_WAL_DUPLICATE_LICS_REQUESTED = 0x1a00_009b;
	public static final int E_WAL_ONLY_NAMED_USER_AVAILABLE = 0x1a00_009c;
	public static final int E_WAL_ONLY_CONCUR_USER_AVAILABLE = 0x1a00_009d;
	public static final int E_WAL_ONLY_TOKEN_AVAILABLE = 0x1a00_009e;
	public static final int E_WAL_ONLY_CREDIT_AVAILABLE = 0x1a00_009f;
	public static final int E_WAL_COMMERCIAL_TYPE_UNAVAILABLE = 0x1a00_00a0;
	public static final int E_WAL_SERVER_INTERNAL_ERR_BIND = 0x1a00_00a1;
	public static final int E_WAL_SERVER_INTERNAL_ERR_NOMA = 0x1a00_00a2;
	public static final int E_WAL_SERVER_INTERNAL_ERR_TRNS = 0x1a00_00a3;
	public static final int E_WAL_SERVER_INTERNAL_ERR_PAIR = 0x1a00_00a4;
	public static final int E_WAL_PRICING_STRUCT_UNAVAILABLE = 0x1a00_00a5;
	/**
	 * This is the highest WAL number declared. A new WAL code would take the next free value after
	 * 0x00a6, or one of the unassigned gaps.
	 */
	public static final int E_WAL_CUSTOMER_SITE_UNAVAILABLE = 0x1a00_00a6;

	/* WAPkg Layer */
	public static final int E_WAL_INVALID_ARGUMENTS = 0x1b00_0001;
	/**
	 * These WAPkg codes use facility 0x1b but keep the E_WAL_ name prefix, so only the value's top
	 * byte tells the two layers apart.
	 */
	public static final int E_WAL_INVALID_CONTEXT = 0x1b00_0002;
	public static final int E_WAL_REQUEST_ERROR = 0x1b00_0003;
	public static final int E_WAL_RELEASE_ERROR = 0x1b00_0004;
	public static final int E_WAL_UNKNOWN_PRODUCT = 0x1b00_0005;
	public static final int E_WAL_REQUEST_PROD_FAILED = 0x1b00_0006;
	public static final int E_WAL_MISSING_PROD_PREQ = 0x1b00_0007;
	public static final int E_WAL_NO_AUTHORIZING_PRD = 0x1b00_0008;
	public static final int E_WAL_NO_AUTHORIZED_PRD = 0x1b00_0009;
	public static final int E_WAL_NO_PREREQ_PRD = 0x1b00_000a;
	public static final int E_WAL_INVALID_PACKAGING = 0x1b00_000b;
	/**
	 * The E_WALM_ names share the same 0x1b facility and the same numbering sequence as the E_WAL_
	 * names around them.
	 */
	public static final int E_WALM_INIT_FAILED = 0x1b00_000c;
	public static final int E_WALM_NOT_TOKEN_PRD = 0x1b00_000d;
	public static final int E_WALM_NOT_CREDIT_PRD = 0x1b00_000e;
	public static final int E_WALM_INVALID_JSON_DATA = 0x1b00_000f;
	/**
	 * This is the last declared field. errorToString walks this whole list on each call, so a
	 * lookup costs one reflective read per field.
	 */
	public static final int E_WAL_INVALID_WU_PRODUCT_REQUESTED = 0x1b00_0010;

	/**
	 * The result is the value of the static field whose exact name is errorName. For example,
	 * "E_WAL_NO_LICENSE" returns 0x1a000034. The match is case-sensitive and the facility prefix
	 * is not added, so "NO_LICENSE" does not match.
	 */
	public static final int errorFromString(final String errorName) {

		try {
			// The argument to getInt is null because the fields are static. getDeclaredField
			// throws NoSuchFieldException for an unknown name, and that exception is a
			// ReflectiveOperationException.
			return WALicenserError.class.getDeclaredField(errorName).getInt(
					null);
		} catch (final ReflectiveOperationException e) {
			// -1 is 0xffffffff, and no constant above has that value, so callers can read -1 as
			// "no such name" without colliding with a real code.
			return -1;
		}
	}

	/**
	 * The method reverses errorFromString. For example, errorToString(0x1a000034) returns
	 * "E_WAL_NO_LICENSE", and errorToString(0) returns "E_WAL_S_OK". A value with no matching
	 * field comes back as lowercase hex without leading zeros, so 0x2a returns "2a" and -1 returns
	 * "ffffffff".
	 */
	public static final String errorToString(final int errorCode) {

		try {
			// find the field from int value
			for (final Field field : WALicenserError.class
					.getDeclaredFields()) {
				// Each field is read as a static int. A declared field of another type would make
				// getInt throw IllegalArgumentException, which the catch below does not handle.
				if (field.getInt(null) == errorCode)
					return field.getName();
			}
		} catch (final ReflectiveOperationException e) {
			// A reflective failure part way through the scan gives the same hex text as a value
			// that no field matches. From the result alone, a caller cannot tell these two cases
			// apart.
			return Integer.toHexString(errorCode);
		}

		// Unknown error ... return the hex value
		return Integer.toHexString(errorCode);
	}
}
