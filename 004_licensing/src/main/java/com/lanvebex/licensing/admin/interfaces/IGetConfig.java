package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.LicensingParameters;
import com.lanvebex.licensing.data.ServerParametersStruct;

/**
 * Asks the server for its configuration; the answer carries its parameters, licensing parameters
 * and log directory.
 */
public interface IGetConfig extends IAdminMessage {

	ServerParametersStruct getServerParameters();

	LicensingParameters getLicensingParameters();

	String getLogDirectory();
}
