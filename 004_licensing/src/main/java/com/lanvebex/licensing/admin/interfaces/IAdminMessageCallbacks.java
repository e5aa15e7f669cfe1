package com.lanvebex.licensing.admin.interfaces;

/**
 * Called by a transport around each message it executes.
 */
public interface IAdminMessageCallbacks {

	/** Called before the request is sent. */
	void requestCB(IAdminMessageRequest request);

	/** Called once the answer has been received. */
	void responseCB(IAdminMessageResponse response);
}
