/*
 * Collects authentication certificates from license files and keeps only the newest one for each
 * customer. The first call to retrieve reads raw certificates through LicenseCertificate.extract,
 * parses each with CATLicenseDataParser and keeps entries of type Authentication. It stores them
 * in a static cache. Every later call copies that cache and filters it by customer id.
 */
package com.lanvebex.licensing.admin.util;

import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.LicenseType;
import com.lanvebex.licensing.util.CATLicenseDataParser;
import com.lanvebex.licensing.util.Misc;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AuthenticationCertificate {

	private final String customerId;
	private final String certificatePath;
	private final Date notBefore;
	private final Date notAfter;
	private final byte[] key;
	
	private AuthenticationCertificate(
			String customerId,
			Date notBefore,
			Date notAfter,
			byte[] key,
			String certificatePath) {
		this.customerId = customerId;
		this.notBefore = notBefore;
		this.notAfter = notAfter;
		this.key = key;
		this.certificatePath = certificatePath;
	}
	
	public final String getCustomerId() {
		return customerId;
	}

	public final String getCertificatePath() {
		return certificatePath;
	}
	
	public final Date getNotBefore() {
		return notBefore;
	}

	public final Date getNotAfter() {
		return notAfter;
	}
	
	public final byte[] getKey() {
		return key;
	}
	
	@Override
	public String toString() {
		return "Authentication for " + getCustomerId() + " path " + getCertificatePath() + " valid from " + getNotBefore() + " to " + getNotAfter();
	}
	
	/**
	 * Supply a callback for exception handling.
	 *
	 */	
	public interface ExceptionHandler {
		/**
		 * Called when an exception occurs.
		 * @param exc
		 * @param path
		 */
		public void handle(Exception exc, String path);
	}
	
	/**
	 * Shared by all calls and filled only once, so later changes to files or environment variables
	 * are not seen.
	 */
	private static List<AuthenticationCertificate> retrieved;
	
	/**
	 * Retrieve authentication certificates in license folder or from provided file.
	 * @param errorHandler exception handler
	 * @param customerId if non empty specifies the customer the certificate must be for  
	 * @return the matching certificates
	 */
	public static final List<AuthenticationCertificate> retrieve(
			ExceptionHandler errorHandler,
			String customerId) {
		if (retrieved == null) {
			retrieved = new ArrayList<AuthenticationCertificate>();
			
			//
			// Look both for LIC and LICZ
			//
			List<LicenseCertificate> licenseCertificates;
			// When this variable is set, only the named file is read, with zip entries expanded;
			// otherwise every .LIC or .LICZ file in the licenses folder is read.
			String path = System.getenv("DSLS_AUTH_PATHNAME");
			if (path == null) {
				licenseCertificates = LicenseCertificate.extract(new File(new SpecialFolders().getLicensesFolder()));
			}
			else {
				File file = new File(path);
				licenseCertificates = LicenseCertificate.extract(file.getParentFile(), new String[] {file.getName()});
			}
			
			//
			// Extract authentication certificates
			//
			Map<String, CATLicenseData> customerId2latestLicenseData = new LinkedHashMap<String, CATLicenseData>();
			// Updated together with the map above, so each customer's path is the path of the
			// certificate that won the newest check.
			Map<String, String> customerId2path = new HashMap<String, String>();
			for (LicenseCertificate licenseCertificate : licenseCertificates) {
				String licenseKeyPath = licenseCertificate.getPath();
				try {
					CATLicenseData curData = CATLicenseDataParser.getInstance().parse(
							licenseCertificate.getContent(),
							false);
					if ((curData.getLicenseType() == LicenseType.Authentication) &&
							curData.isNewer(customerId2latestLicenseData.get(curData.getCustomerId()))) {
						customerId2latestLicenseData.put(curData.getCustomerId(), curData);
						customerId2path.put(curData.getCustomerId(), licenseKeyPath);
					}	
				}
				catch (Exception exce) {
					// Any parse failure is reported with the certificate path and then that
					// certificate is skipped; with a null handler it is dropped silently.
					if (errorHandler != null) {
						errorHandler.handle(exce, licenseKeyPath);
					}
				}
			}
			// The LinkedHashMap keeps customers in the order they were first seen, so the result
			// follows file order.
			for (CATLicenseData curData : customerId2latestLicenseData.values()) {
				// The key is built from the second and third computer ids of the license data.
				byte[] key = Misc.longToByteArray(new long[]{
					curData.getComputerId2(),
					curData.getComputerId3()});
				retrieved.add(new AuthenticationCertificate(
						curData.getCustomerId(),
						new Date(curData.getStartDate()),
						new Date(curData.getEndDate()),
						key,
						customerId2path.get(curData.getCustomerId())));			
			}
		}
		// Returns a copy so that filtering here or changes by callers leave the cache intact.
		List<AuthenticationCertificate> result = new ArrayList<AuthenticationCertificate>(retrieved);
		// customerId must not be null; an empty string returns certificates for all customers.
		if (!customerId.isEmpty()) {
			for (Iterator <AuthenticationCertificate> itc = result.iterator(); itc.hasNext(); ) {
				if (!customerId.equals(itc.next().getCustomerId())) {
					itc.remove();
				}
			}
		}
		// Setting DSLicSrvTraces prints the returned list to standard output.
		if (System.getenv("DSLicSrvTraces") != null) {
			System.out.println(result);
		}
		return result;
	}

}
