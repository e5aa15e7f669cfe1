package com.lanvebex.licensing.admin.interfaces;

/**
 * Asks the server to delete the licenses superseded by newer ones; the answer carries a return
 * code (0 done, 1 none, 2 undeletable, other cluster down).
 */
public interface IDeleteSuperseded extends IAdminMessage {

	int getReturnCode();
}
