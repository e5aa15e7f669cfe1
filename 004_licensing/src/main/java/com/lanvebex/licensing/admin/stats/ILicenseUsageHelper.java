/*
 * Declares callbacks for license usage statistics: start and stop, timed recording, per-license
 * count samples, and errors.
 */
package com.lanvebex.licensing.admin.stats;

public interface ILicenseUsageHelper
{
    void start();

    void startRecording(long time);

    void put(long time, LicenseForStats license, int count, int inuse);

    void stopRecording(long time);

    void stop();

    void error(Throwable e);
}
