package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.MailConfigEvent;

/**
 * Asks the server for its mail notification settings; the answer carries them.
 */
public interface IGetMailConfig extends IAdminMessage {

	String getSMTPServer();

	String getFrom();

	String getRecipients();

	MailConfigEvent[] getEvents();

	String getMailBodyFooter();
}
