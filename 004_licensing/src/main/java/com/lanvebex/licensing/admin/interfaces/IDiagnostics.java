package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.UID;

/**
 * Asks the server for a diagnostic (type 1 heap dump, 2 thread dump), streamed to the helper, or a
 * casual usage increment; the answer carries an error code and a result text.
 */
public interface IDiagnostics extends IAdminMessage {

	void setType(int type);

	/** Receives the dump file as it is downloaded. */
	void setHelper(IGetLogsHelper helper);

	/** Asks the server to add count casual usages of a component on a day. */
	void incCasual(UID editorId, String productId, String component, int day, String subComponent, int count);

	int getErrorCode();

	String getResultString();
}
