package com.lanvebex.licensing.admin.interfaces;

/**
 * Asks the server for the monitoring statistics of a request type; the answer carries counts and
 * times per slot from a start time.
 */
public interface IGetStats extends IAdminMessage {

	void setRequestType(int requestType);

	long getStartTime();

	int[] getCountData();

	long[] getTimeData();

	long[] getMaxTimeData();
}
