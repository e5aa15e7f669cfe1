package com.lanvebex.licensing.admin.interfaces;

/**
 * Supplies both messages and transports.
 */
public interface IAdminSupplier extends IAdminMessageFactory, IAdminTransportFactory {
}
