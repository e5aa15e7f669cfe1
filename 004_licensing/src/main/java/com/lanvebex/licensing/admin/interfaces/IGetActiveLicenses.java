package com.lanvebex.licensing.admin.interfaces;

import java.util.List;

/**
 * Asks the server for its active licenses; the answer carries them as ActiveLicense objects.
 */
public interface IGetActiveLicenses extends IAdminMessage {

	@SuppressWarnings("rawtypes")
	List getLicenses();
}
