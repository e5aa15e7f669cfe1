package com.lanvebex.licensing.admin.interfaces;

/**
 * Name of IAdminChannel used by the console and the UI.
 */
public interface IAdminTransport extends IAdminChannel {
}
