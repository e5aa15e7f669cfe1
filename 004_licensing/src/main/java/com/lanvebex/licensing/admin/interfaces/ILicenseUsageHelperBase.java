package com.lanvebex.licensing.admin.interfaces;

/**
 * Receives the usage statistics of IGetLicensesUsageStats while the message executes: start,
 * then for each day startRecording, the usages, stopRecording, and finally stop or error.
 */
public interface ILicenseUsageHelperBase {

	void start();

	void startRecording(long day);

	void stopRecording(long day);

	void stop();

	void error(Throwable e);
}
