package com.lanvebex.licensing.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.lanvebex.licensing.standin.LicenseServer;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Mail notifications: set, get and test the settings; the test mail reaches a local SMTP server. */
public class MailCommandsTest {
	private LicenseServer server;
	private GreenMail smtp;

	@Before
	public void start() throws Exception {
		server = LicenseServer.start("-port", "0");
		// Port 0: the SMTP port actually used is read back through getSmtp().getPort() when the
		// relay address is built.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
	}

	@After
	public void stop() {
		smtp.stop();
		server.stop();
	}

	@Test
	public void setGetAndTestMailSettings() throws Exception {
		// The host:port form given to -smtp is the one getMailConfig must print back after "SMTP
		// server:".
		String relay = "127.0.0.1:" + smtp.getSmtp().getPort();
		ConsoleRunner run = ConsoleRunner.type(ConsoleRunner.connect(server),
				// a bad address among the recipients: refused by the server, nothing kept
				"setMailConfig -smtp " + relay + " -from admin@example.com -to ops@example.com,ops.example.com", "yes",
				"setMailConfig -smtp " + relay + " -from admin@example.com -to ops@example.com;dev@example.com"
						+ " -activate LicenseExpiration yes -parameter LicenseExpiration Days 20 -subject CertificateExpiration \"Renew it\"",
				"yes",
				"setMailConfig -parameter LicenseExpiration Days 200",
				"getMailConfig",
				"setMailConfig -test -mailBodyFooter \"Sent by the license server\"",
				"disconnect");
		String out = run.output;
		// Recipients are numbered from 1 and the comma splits the list, so ops.example.com is
		// recipient 2.
		assertTrue(out, out.contains("Recipient 2 has an invalid mail address: ops.example.com"));
		// 200 is outside 1 to 90, so the stored Days stays 20, as the listing checked below shows.
		assertTrue(out, out.contains("Invalid value 200 of parameter Days of event LicenseExpiration: 1 to 90 expected"));
		assertTrue(out, out.matches("(?s).*SMTP server: +" + relay + "\\s.*"));
		assertTrue(out, out.matches("(?s).*Licenses about to expire +active: yes +days before: 20 .*"));
		// The certificate event was given only a subject: it stays inactive, with 30 days before.
		assertTrue(out, out.matches("(?s).*SSL certificate about to expire +active: no +days before: 30 +subject: \"Renew it\".*"));
		assertTrue(out, out.contains("The test mail was sent."));
		assertEquals(100, run.exitCode);

		MimeMessage[] mails = smtp.getReceivedMessages();
		// The stored configuration names two recipients separated by ';', hence two received
		// messages.
		assertEquals(2, mails.length); // one per recipient
		assertEquals("admin@example.com", mails[0].getFrom()[0].toString());
		assertTrue(GreenMailUtil.getBody(mails[0]).contains("Sent by the license server"));
	}
}
