package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.LicenseUsageTracingFlag;

/**
 * Sends which license usages the server traces: all, none, or the flags given.
 */
public interface ISetLicenseUsageTracingFlags extends IAdminMessage {

	void selectAll();

	void unselectAll();

	void setTracingFlags(LicenseUsageTracingFlag[] tracingFlags);
}
