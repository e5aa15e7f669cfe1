package com.lanvebex.licensing.admin.interfaces;

/**
 * A message seen as the answer received from the server.
 */
public interface IAdminMessageResponse {
}
