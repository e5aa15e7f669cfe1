package com.lanvebex.licensing.admin.interfaces;

/**
 * Sends license files to the server to enroll; the answer carries a status byte per license and an
 * NLS message with its parameters.
 */
public interface IEnrollLicenses extends IAdminMessage {

	void setLicenses(byte[][] licenses);

	byte[] getLicenseEnrollmentStatus();

	String getNlsMessage();

	String[] getNlsMessageParameters();
}
