package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.LicensingParameters;
import com.lanvebex.licensing.data.ServerParametersStruct;

/**
 * Sends new server or licensing parameters; the answer tells whether they were applied, or the NLS
 * error with its parameters.
 */
public interface ISetConfig extends IAdminMessage {

	void setServerParameters(ServerParametersStruct serverParameters);

	void setLicensingParameters(LicensingParameters licensingParameters);

	boolean isCompleted();

	String getErrorMessage();

	Object[] getErrorParameters();
}
