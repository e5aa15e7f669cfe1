package com.lanvebex.licensing.admin.interfaces;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.List;

/**
 * Sends encoded month statistics (pairs of month index and data) for the server to write as month
 * files; the answer carries the files written and any failure trace.
 */
public interface IGenerateMonthStats extends IAdminMessage {

	/** @return a stream writing month data, in the form setData expects, into out. */
	default DataOutputStream getDataOut(ByteArrayOutputStream out) {
		return new DataOutputStream(out);
	}

	void setData(Object[] data);

	List<String> getWrittenFiles();

	String getStackTrace();
}
