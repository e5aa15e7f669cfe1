package com.lanvebex.licensing.admin.interfaces;

/**
 * Asks the server to delete its expired licenses; the answer carries a return code (0 done, 1
 * none, 2 cluster down, 3 undeletable).
 */
public interface ICleanupExpiredLicenses extends IAdminMessage {

	int getReturnCode();
}
