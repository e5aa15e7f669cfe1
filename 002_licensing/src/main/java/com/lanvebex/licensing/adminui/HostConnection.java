package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel;
import com.lanvebex.licensing.admin.interfaces.IAdminExecuteMessage;

/**
 * Merge IHostConnection and IAdminChannel and IAdminExecuteMessage.
 */
public interface HostConnection extends IHostConnection, IAdminChannel, IAdminExecuteMessage {
}
