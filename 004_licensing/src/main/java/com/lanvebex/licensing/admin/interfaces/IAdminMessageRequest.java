package com.lanvebex.licensing.admin.interfaces;

/**
 * A message seen as the request sent to the server.
 */
public interface IAdminMessageRequest {
}
