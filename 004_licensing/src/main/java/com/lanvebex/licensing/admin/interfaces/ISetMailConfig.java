package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.MailConfigEvent;

/**
 * Sends the mail notification settings, or only tests them; the answer carries a return code and
 * what failed: address, recipients, trace.
 */
public interface ISetMailConfig extends IAdminMessage {

	void setSMTPServer(String smtpServer);

	void setFrom(String from);

	void setRecipients(String recipients);

	void setEvents(MailConfigEvent[] events);

	void setMailBodyFooter(String footer);

	void setForTestOnly(boolean forTestOnly);

	int getReturnCode();

	int getFailingIndex();

	String getFailingAddress();

	String[] getInvalidRecipients();

	String getStackTrace();
}
