package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.LicenseTreeForAuthorizations;

/**
 * Asks the server for its licenses arranged for authorization; the answer carries that tree.
 */
public interface IGetLicenseTree extends IAdminMessage {

	LicenseTreeForAuthorizations getTree();
}
