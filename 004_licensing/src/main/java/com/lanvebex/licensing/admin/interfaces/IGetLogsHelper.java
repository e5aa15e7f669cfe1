package com.lanvebex.licensing.admin.interfaces;

/**
 * Receives a file downloaded from the server (logs, dumps) while the message executes.
 */
public interface IGetLogsHelper {

	/** Starts a file of the given size. */
	void start(String remoteFileName, long size);

	void put(byte[] data, int start, int length);

	/** Ends the current file. */
	void stop();
}
