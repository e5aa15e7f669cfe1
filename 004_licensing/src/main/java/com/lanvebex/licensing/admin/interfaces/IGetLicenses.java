package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.LicenseDataReport;

import java.util.List;

/**
 * Asks the server for its enrolled licenses; the answer carries a report per license.
 */
public interface IGetLicenses extends IAdminMessage {

	List<LicenseDataReport> getLicenses();
}
