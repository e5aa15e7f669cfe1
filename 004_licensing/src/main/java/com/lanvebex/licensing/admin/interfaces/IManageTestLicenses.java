package com.lanvebex.licensing.admin.interfaces;

/**
 * Asks the server to activate test licenses with a delay, or to deactivate them; the answer
 * carries a return code.
 */
public interface IManageTestLicenses extends IAdminMessage {

	void activate(boolean activate, int delay);

	int getReturnCode();
}
