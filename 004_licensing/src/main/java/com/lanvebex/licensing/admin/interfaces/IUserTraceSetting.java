package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.StringBooleanPair;

import java.util.List;

/**
 * Asks the server to enable, disable or remove the tracing of users; the answer carries the
 * settings, user name and whether traced.
 */
public interface IUserTraceSetting extends IAdminMessage {

	void enableTrace(String user);

	void disableTrace(String user);

	void removeSetting(String user);

	void removeAll();

	List<StringBooleanPair> getSettings();
}
