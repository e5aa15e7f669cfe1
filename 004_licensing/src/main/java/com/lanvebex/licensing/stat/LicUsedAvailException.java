/*
 * Checked exception that LicenseInfos constructors throw when usage figures are inconsistent.
 */
package com.lanvebex.licensing.stat;

public class LicUsedAvailException extends Exception {
	public LicUsedAvailException () {
	}
	
	public LicUsedAvailException (String message) {
		// The text is only printed; with the implicit super(), getMessage() returns null.
		System.out.println(message);
	}
}
