package com.lanvebex.licensing.admin.interfaces;

/**
 * Asks the server for the usage statistics between two days, streamed to the helper, or for the
 * months whose files remain to be generated; the answer carries those months.
 */
public interface IGetLicensesUsageStats extends IAdminMessage {

	void setDay(long day);

	void setEndDay(long endDay);

	void setHelper(ILicenseUsageHelperBase helper);

	/** Asks for the months whose statistics files are still to be generated. */
	void obtainMonthFilesToGenerate();

	long[] getMonthDates();
}
