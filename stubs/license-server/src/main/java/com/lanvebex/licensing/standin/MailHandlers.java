// Part of the license-server stand-in (the license server the admin console and UI administer).
package com.lanvebex.licensing.standin;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel.Abilities;
import com.lanvebex.licensing.admin.interfaces.IGetMailConfig;
import com.lanvebex.licensing.admin.interfaces.ISetMailConfig;
import com.lanvebex.licensing.data.MailConfigEvent;
import com.lanvebex.licensing.data.MailConfigEvent.Parameter;
import com.lanvebex.licensing.util.Misc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/**
 * Mail notifications: the SMTP server, sender, recipients and footer, and the server's events
 * that send a mail (active or not, subject, body header, parameters). A test sends a real mail
 * through the SMTP server named, spoken to with plain sockets. In subjects and bodies, /P1 stands
 * for the server's computer name; in the sender, %host%.
 */
final class MailHandlers {
	private MailHandlers() {
	}

	/** The events of this server: name, parameter (Integer range), default subject and body header. */
	static final String LICENSE_EXPIRATION = "LicenseExpiration";
	static final String CERTIFICATE_EXPIRATION = "CertificateExpiration";

	private static MailConfigEvent[] catalogue() {
		return new MailConfigEvent[] {
				new MailConfigEvent(LICENSE_EXPIRATION, false, "", "", new Parameter<Integer>("Days", 15, true, 1, 90)),
				new MailConfigEvent(CERTIFICATE_EXPIRATION, false, "", "", new Parameter<Integer>("Days", 30, true, 1, 90)) };
	}

	private static String defaultSubject(String event) {
		return event.equals(LICENSE_EXPIRATION) ? "Licenses of license server /P1 expire soon"
				: "The SSL certificate of license server /P1 expires soon";
	}

	private static String defaultBody(String event) {
		return event.equals(LICENSE_EXPIRATION) ? "These licenses of license server /P1 expire soon:"
				: "The custom SSL certificate of license server /P1 expires soon:";
	}

	/** The mail settings of one server; replaced field by field only by a valid SetMailConfig. */
	static final class MailState {
		String smtp = "", from = "", recipients = "", footer = "";
		MailConfigEvent[] events = catalogue();
		/** What was already mailed about (event, item and its end date), so each is mailed once. */
		final List<String> notified = new ArrayList<>();
	}

	private static final Map<LicenseServer, MailState> STATES = Collections.synchronizedMap(new WeakHashMap<>());

	static void register(LicenseServer server) {
		STATES.put(server, new MailState());
		server.abilities.add(Abilities.MailConfig);
		server.reads(IGetMailConfig.class, MailHandlers::getMailConfig);
		server.changes(ISetMailConfig.class, MailHandlers::setMailConfig);
	}

	static MailState state(LicenseServer server) {
		return STATES.get(server);
	}

	static void getMailConfig(Request r) {
		MailState s = state(r.server);
		r.put("SMTPServer", s.smtp);
		r.put("From", s.from);
		r.put("Recipients", s.recipients);
		r.put("MailBodyFooter", s.footer);
		r.put("Events", copy(s.events));
	}

	/**
	 * Checks the settings sent (return codes: 1 a needed field is blank, 2 bad sender address, 3
	 * bad recipient address, 4 SMTP server unusable, 5 sender refused by it, 6 recipients refused
	 * by it, 99 anything else, with its text); a test sends a mail with them and keeps nothing,
	 * otherwise they replace the server's.
	 */
	static void setMailConfig(Request r) {
		LicenseServer server = r.server;
		MailState s = state(server);
		String smtp = text(r.get("SMTPServer")).trim();
		String from = text(r.get("From")).trim();
		String recipients = text(r.get("Recipients")).trim();
		String footer = text(r.get("MailBodyFooter"));
		boolean test = Boolean.TRUE.equals(r.get("ForTestOnly"));
		r.put("FailingIndex", -1);
		r.put("FailingAddress", "");
		r.put("InvalidRecipients", new String[0]);
		r.put("StackTrace", "");

		MailConfigEvent[] events = copy(s.events);
		String eventError = applyEvents(events, (MailConfigEvent[]) r.get("Events"));
		if (eventError != null) {
			answer(r, 99);
			r.put("StackTrace", eventError);
			return;
		}
		boolean active = false;
		for (MailConfigEvent e : events)
			active |= e.isActive();
		if ((test || active) && (smtp.isEmpty() || from.isEmpty() || recipients.isEmpty() || footer.trim().isEmpty())) {
			answer(r, 1);
			return;
		}
		String sender = from.replace("%host%", server.computerName);
		if (!from.isEmpty() && !isAddress(sender)) {
			answer(r, 2);
			r.put("FailingAddress", from);
			return;
		}
		List<String> to = addresses(recipients);
		for (int i = 0; i < to.size(); i++)
			if (!isAddress(to.get(i))) {
				answer(r, 3);
				r.put("FailingAddress", to.get(i));
				r.put("FailingIndex", i + 1);
				return;
			}
		if (!smtp.isEmpty() && smtpAddress(smtp) == null) {
			answer(r, 4);
			return;
		}
		if (test) {
			String subject = "Test mail from license server " + server.computerName;
			String body = "This mail tests the mail notification settings of license server " + server.computerName + ".\n\n" + footer;
			SendResult sent = send(server, smtp, sender, to, subject, body);
			answer(r, sent.returnCode);
			r.put("InvalidRecipients", sent.invalidRecipients.toArray(new String[0]));
			r.put("StackTrace", sent.trace);
			server.log.add("test mail to " + recipients + " through " + smtp + (sent.returnCode == 0 ? " sent" : " failed: " + sent.describe()));
			return;
		}
		s.smtp = smtp;
		s.from = from;
		s.recipients = recipients;
		s.footer = footer;
		s.events = events;
		answer(r, 0);
		StringBuilder activeNames = new StringBuilder();
		for (MailConfigEvent e : events)
			if (e.isActive())
				activeNames.append(activeNames.length() == 0 ? "" : ", ").append(e.getEventName());
		server.log.add("mail settings changed by " + r.session.host + ": smtp " + smtp + ", to " + recipients + ", active events: "
				+ (activeNames.length() == 0 ? "none" : activeNames));
		r.afterAnswer(() -> notifyEvents(server));
	}

	private static void answer(Request r, int returnCode) {
		r.put("ReturnCode", returnCode);
	}

	private static String text(Object value) {
		return value == null ? "" : (String) value;
	}

	/**
	 * Copies what the client sent onto the server's own events, checking the names and the
	 * parameters against the server's definitions. @return null when all is valid, else why not
	 */
	private static String applyEvents(MailConfigEvent[] own, MailConfigEvent[] sent) {
		if (sent == null)
			return null;
		for (MailConfigEvent e : sent) {
			MailConfigEvent target = null;
			for (MailConfigEvent o : own)
				if (o.getEventName().equals(e.getEventName()))
					target = o;
			if (target == null)
				return "unknown event " + e.getEventName();
			target.setActive(e.isActive());
			target.setSubject(e.getSubject() == null ? "" : e.getSubject());
			target.setBodyHeader(e.getBodyHeader() == null ? "" : e.getBodyHeader());
			for (Parameter<?> p : e.getValues()) {
				Parameter<?> mine = null;
				for (Parameter<?> o : target.getValues())
					if (o.getParameterName().equals(p.getParameterName()))
						mine = o;
				if (mine == null)
					return "unknown parameter " + p.getParameterName() + " of event " + e.getEventName();
				if (!mine.testValueAndSet((Object) p.getParameterValue()))
					return "invalid value " + p.getParameterValue() + " of parameter " + p.getParameterName() + " of event " + e.getEventName();
			}
		}
		return null;
	}

	private static MailConfigEvent[] copy(MailConfigEvent[] events) {
		MailConfigEvent[] copy = new MailConfigEvent[events.length];
		for (int i = 0; i < events.length; i++) {
			MailConfigEvent e = events[i];
			Parameter<?>[] values = new Parameter<?>[e.getValues().length];
			for (int j = 0; j < values.length; j++)
				values[j] = copy(e.getValues()[j]);
			copy[i] = new MailConfigEvent(e.getEventName(), e.isActive(), e.getSubject(), e.getBodyHeader(), values);
		}
		return copy;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Parameter<?> copy(Parameter<?> p) {
		return new Parameter(p.getParameterName(), p.getParameterValue(), p.isRange(), (Comparable[]) p.getParameterValues());
	}

	private static final Pattern ADDRESS = Pattern.compile("[^@\\s<>,;\"]+@[^@\\s<>,;\"]+");

	static boolean isAddress(String address) {
		return ADDRESS.matcher(address).matches();
	}

	/** @return the recipients, separated by commas or semicolons */
	static List<String> addresses(String recipients) {
		List<String> list = new ArrayList<>();
		for (String a : recipients.split("[,;]"))
			if (!a.trim().isEmpty())
				list.add(a.trim());
		return list;
	}

	/** @return the address of "host" or "host:port" (port 25 by default), null if malformed */
	static InetSocketAddress smtpAddress(String smtp) {
		String host = smtp;
		int port = 25;
		int colon = smtp.lastIndexOf(':');
		if (colon >= 0) {
			host = smtp.substring(0, colon);
			try {
				port = Integer.parseInt(smtp.substring(colon + 1));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		if (host.isEmpty() || port < 1 || port > 65535 || !host.matches("[A-Za-z0-9.\\-_\\[\\]:]+"))
			return null;
		return InetSocketAddress.createUnresolved(host, port);
	}

	// ------------------------------------------------------------------------------------------
	// Events: checked after each change of the settings and of the certificate, and every hour.
	// ------------------------------------------------------------------------------------------

	private static final java.util.concurrent.ScheduledExecutorService CHECKS = java.util.concurrent.Executors
			.newSingleThreadScheduledExecutor(task -> {
				Thread t = new Thread(task, "mail-events");
				t.setDaemon(true);
				return t;
			});
	static {
		CHECKS.scheduleAtFixedRate(() -> {
			List<LicenseServer> servers;
			synchronized (STATES) {
				servers = new ArrayList<>(STATES.keySet());
			}
			for (LicenseServer server : servers)
				notifyEvents(server);
		}, 1, 1, java.util.concurrent.TimeUnit.HOURS);
	}

	/** Something that may expire: what it is (one line of the mail) and when. */
	static final class Expiring {
		final String key, line;
		final long end;

		Expiring(String key, String line, long end) {
			this.key = key;
			this.line = line;
			this.end = end;
		}
	}

	/** Mails, for each active event, about the items it watches that enter its period. */
	static void notifyEvents(LicenseServer server) {
		MailState s = state(server);
		if (s == null)
			return;
		List<Object[]> mails = new ArrayList<>();
		synchronized (server) {
			long now = System.currentTimeMillis();
			for (MailConfigEvent e : s.events) {
				if (!e.isActive())
					continue;
				int days = (Integer) e.getValues()[0].getParameterValue();
				List<Expiring> items = e.getEventName().equals(LICENSE_EXPIRATION) ? expiringLicenses(server)
						: CertificateHandlers.expiring(server);
				StringBuilder lines = new StringBuilder();
				for (Expiring item : items) {
					String key = e.getEventName() + " " + item.key + " " + item.end;
					if (item.end > 0 && item.end - now <= days * 86_400_000L && !s.notified.contains(key)) {
						s.notified.add(key);
						lines.append(item.line).append('\n');
					}
				}
				if (lines.length() == 0)
					continue;
				String subject = (e.getSubject().isEmpty() ? defaultSubject(e.getEventName()) : e.getSubject()).replace("/P1", server.computerName);
				String header = (e.getBodyHeader().isEmpty() ? defaultBody(e.getEventName()) : e.getBodyHeader()).replace("/P1", server.computerName);
				mails.add(new Object[] { e.getEventName(), s.smtp, s.from.replace("%host%", server.computerName), addresses(s.recipients),
						subject, header + "\n\n" + lines + "\n" + s.footer });
			}
		}
		for (Object[] m : mails) {
			@SuppressWarnings("unchecked")
			SendResult sent = send(server, (String) m[1], (String) m[2], (List<String>) m[3], (String) m[4], (String) m[5]);
			server.log.add("mail of event " + m[0] + (sent.returnCode == 0 ? " sent" : " failed: " + sent.describe()));
		}
	}

	/** @return the enrolled licenses that end, one line each */
	private static List<Expiring> expiringLicenses(LicenseServer server) {
		List<Expiring> list = new ArrayList<>();
		for (com.lanvebex.licensing.data.CATLicenseData l : LicenseStore.of(server).licenses())
			if (l.getEndDate() != 0 && l.getEndDate() >= System.currentTimeMillis())
				list.add(new Expiring(l.getLicenseId().toProductId() + "/" + l.getRepGroupIndex() + "/" + l.getRepFileIndex(),
						l.getFeature() + " (license " + l.getLicenseId().toProductId() + ") expires on " + new java.util.Date(l.getEndDate()), l.getEndDate()));
		return list;
	}

	// ------------------------------------------------------------------------------------------
	// SMTP client (RFC 5321, plain text, no authentication)
	// ------------------------------------------------------------------------------------------

	/** The outcome of a mail: a return code of ISetMailConfig and what failed. */
	static final class SendResult {
		int returnCode;
		final List<String> invalidRecipients = new ArrayList<>();
		String trace = "";

		String describe() {
			return "return code " + returnCode + (invalidRecipients.isEmpty() ? "" : " " + invalidRecipients) + (trace.isEmpty() ? "" : " " + trace.split("\n")[0]);
		}
	}

	private static final int TIMEOUT = 20_000;

	static SendResult send(LicenseServer server, String smtp, String from, List<String> to, String subject, String body) {
		SendResult result = new SendResult();
		InetSocketAddress address = smtpAddress(smtp);
		if (address == null) {
			result.returnCode = 4;
			return result;
		}
		try (Socket socket = new Socket()) {
			try {
				socket.connect(new InetSocketAddress(address.getHostString(), address.getPort()), TIMEOUT);
			} catch (UnknownHostException | ConnectException | NoRouteToHostException | SocketTimeoutException e) {
				result.returnCode = 4;
				result.trace = e.toString();
				return result;
			}
			socket.setSoTimeout(TIMEOUT);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = socket.getOutputStream();
			if (reply(in) / 100 != 2) {
				result.returnCode = 4;
				return result;
			}
			if (command(out, in, "EHLO " + server.computerName) != 250 && command(out, in, "HELO " + server.computerName) != 250) {
				result.returnCode = 4;
				return result;
			}
			if (command(out, in, "MAIL FROM:<" + from + ">") != 250) {
				result.returnCode = 5;
				command(out, in, "QUIT");
				return result;
			}
			for (String recipient : to) {
				int code = command(out, in, "RCPT TO:<" + recipient + ">");
				if (code != 250 && code != 251)
					result.invalidRecipients.add(recipient);
			}
			if (!result.invalidRecipients.isEmpty()) {
				result.returnCode = 6;
				command(out, in, "RSET");
				command(out, in, "QUIT");
				return result;
			}
			int code = command(out, in, "DATA");
			if (code == 354)
				code = command(out, in, message(from, to, subject, body) + ".");
			if (code != 250) {
				result.returnCode = 99;
				result.trace = "the SMTP server " + smtp + " refused the mail (reply " + code + ")";
			}
			command(out, in, "QUIT");
		} catch (IOException | RuntimeException e) {
			result.returnCode = 99;
			result.trace = Misc.getExceptionTrace(e);
		}
		return result;
	}

	/** @return the mail's headers and body, CRLF line ends, dots doubled at line starts */
	private static String message(String from, List<String> to, String subject, String body) {
		StringBuilder m = new StringBuilder();
		m.append("From: <").append(from).append(">\r\n");
		m.append("To: ").append(String.join(", ", to)).append("\r\n");
		m.append("Subject: ").append(header(subject)).append("\r\n");
		m.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now())).append("\r\n");
		m.append("MIME-Version: 1.0\r\n");
		m.append("Content-Type: text/plain; charset=UTF-8\r\n");
		m.append("Content-Transfer-Encoding: 8bit\r\n\r\n");
		for (String line : body.replace("\r\n", "\n").split("\n", -1))
			m.append(line.startsWith(".") ? "." : "").append(line).append("\r\n");
		return m.toString();
	}

	/** @return the text as it is if plain ASCII, else as a MIME encoded word */
	private static String header(String text) {
		if (text.chars().allMatch(c -> c >= 32 && c < 127))
			return text;
		return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "?=";
	}

	/** Sends a command line, @return the reply code */
	private static int command(OutputStream out, BufferedReader in, String line) throws IOException {
		out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		return reply(in);
	}

	/** Reads a reply (all its lines), @return its code */
	private static int reply(BufferedReader in) throws IOException {
		String line;
		do {
			line = in.readLine();
			if (line == null)
				throw new IOException("the SMTP server closed the connection");
		} while (line.length() > 3 && line.charAt(3) == '-');
		try {
			return Integer.parseInt(line.substring(0, Math.min(3, line.length())));
		} catch (NumberFormatException e) {
			throw new IOException("not an SMTP reply: " + line);
		}
	}
}
