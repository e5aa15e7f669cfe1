package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.adminui.impl.IHostConnection;

/**
 * Merge IHostConnection and IAdminTransport.
 */
public interface HostConnection extends IHostConnection, IAdminTransport {
}
