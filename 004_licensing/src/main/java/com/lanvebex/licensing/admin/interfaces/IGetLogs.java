package com.lanvebex.licensing.admin.interfaces;

/**
 * Asks the server for its log files between two dates; the answer is streamed to the helper.
 */
public interface IGetLogs extends IAdminMessage {

	void setBeginDate(long beginDate);

	void setEndDate(long endDate);

	void setHelper(IGetLogsHelper helper);
}
