package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.LicenseUsageTracingFlag;

/**
 * Asks the server which license usages it traces; the answer carries the tracing flags and whether
 * all are traced.
 */
public interface IGetLicenseUsageTracingFlags extends IAdminMessage {

	LicenseUsageTracingFlag[] getTracingFlags();

	boolean isTracingForAll();
}
