package com.lanvebex.licensing.admin.stats;

/**
 * Receives the progress of a statistics computation.
 */
public interface IStatsProgress
{
	/** @param percentage 0 to 100 */
	void setCompleted(int percentage);
}
