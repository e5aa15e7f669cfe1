package com.lanvebex.licensing.admin.interfaces;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads the usage statistics of one month from their encoded form.
 */
public interface ILicenseUsageMonthDecoder {

	/** @param owner the object the decoded licenses belong to */
	void decode(Object owner, DataInput in) throws IOException;
}
