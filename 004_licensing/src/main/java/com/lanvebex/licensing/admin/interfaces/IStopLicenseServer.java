package com.lanvebex.licensing.admin.interfaces;

/**
 * Asks the server to stop; the answer carries nothing.
 */
public interface IStopLicenseServer extends IAdminMessage {
}
