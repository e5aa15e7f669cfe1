package com.lanvebex.licensing.admin.interfaces;

/**
 * Root of every message: one object carries the request and, once executed, the answer.
 */
public interface IAdminMessage extends IAdminMessageRequest, IAdminMessageResponse {
}
