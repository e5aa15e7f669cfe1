package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.UID;

import java.util.List;

/**
 * Asks the servers given to take back nomad licenses, all when none is named; the answer carries
 * result rows, each an NLS key suffix followed by its arguments.
 */
public interface IReturnNomad extends IAdminMessage {

	void setServerDefinitions(String[] serverDefinitions);

	void setLicenses(UID[] licenses);

	List<String[]> getResult();
}
