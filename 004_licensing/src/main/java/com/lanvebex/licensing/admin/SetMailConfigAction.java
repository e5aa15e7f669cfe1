/*
 * Edits the server's mail notification settings: SMTP server, sender, recipients, body footer and
 * a per-event list with an active switch, parameters, subject and body header. On the command
 * line, simple options are read directly, while the event options (activate, parameter, subject,
 * body) are kept as raw fragments, because checking them needs the event list that only the server
 * supplies. executeCommand fetches the current settings, fills in defaults, applies those
 * fragments and then any non-null positional overrides, and checks required fields. It then
 * optionally asks for confirmation, sends the new settings or a test-only request, and turns the
 * server's return code into an error message. printHelp also queries the server to list its events
 * and range bounds.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IGetMailConfig;
import com.lanvebex.licensing.admin.interfaces.ISetMailConfig;
import com.lanvebex.licensing.data.MailConfigEvent;
import com.lanvebex.licensing.data.MailConfigEvent.Parameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SetMailConfigAction extends AdminAction {
	/**
	 * The array position is the option index used by the switches below. Activate takes
	 * event/boolean pairs, parameter takes event/name/value triples, and subject and body take
	 * event/text pairs; the second number is the minimum count of values.
	 */
	private final OptionDesc[] availableOptions = { //
			OptionDesc.NOCOMMANDPARAMETER, //
			new OptionDesc(getOptionAliases("test"), false, 0),//
			new OptionDesc(getOptionAliases("smtp"), false, 1, OptionDesc.ValueType.OptString), //
			new OptionDesc(getOptionAliases("from"), false, 1, OptionDesc.ValueType.OptString), //
			new OptionDesc(getOptionAliases("to"), false, 1, OptionDesc.ValueType.OptString), //
			new OptionDesc(getOptionAliases("mailBodyFooter"), false, 1, OptionDesc.ValueType.OptString), //
			new OptionDesc(getOptionAliases("activate"), false, 2, 2147483646, OptionDesc.ValueType.OptNotEmptyString, OptionDesc.ValueType.OptBoolean), //
			new OptionDesc(getOptionAliases("parameter"), false, 3, 2147483646), //
			new OptionDesc(getOptionAliases("subject"), false, 2, 2147483646), //
			new OptionDesc(getOptionAliases("body"), false, 2, 2147483646), //
	};

	public SetMailConfigAction(AdminConsole master) {
		super(master, "SetMailConfigCommand");
	}

	@Override
	public void printHelp() {
		String h = getNls("Help") + lineSeparator;
		// Events are listed only when connected and the server reports the MailConfig ability;
		// otherwise a generic text is shown.
		if (getConnection().isConnected()) {
			try {
				if (!getConnection().getTransport().hasAbility(IAdminTransport.Abilities.MailConfig)) {
					h += getNls("Help.NoEvents.Text", getConnection().getTransport().getServerMachine()) + lineSeparator;
				} else {
					IGetMailConfig m = master.getMessageFactory().createGetMailConfigMessage();
					IGetMailConfig r = (IGetMailConfig)master.getTransport().executeMessage(m);
					h += getNls("Help.Events.Text", getConnection().getTransport().getServerMachine()) + lineSeparator;
					for (MailConfigEvent mce:r.getEvents()) {
						final String enls = getNls("Help." + mce.getEventName() + ".Text");
						h += getNls("Help.EventNameNls.Text", mce.getEventName(), enls) + lineSeparator;
						for (Parameter<?> p:mce.getValues())
							if (p.isRange()) {
								final String[] r1 = p.getRangeBounds();
								if ((r1 != null) && (r1.length == 2))
									h += getNls("Help.RangeParameter.Text", p.getParameterName(), r1[0], r1[1]) + lineSeparator;
							}
					}
				}
			} catch (IOException e) {
				// An IOException marks the connection as lost, but help is still printed with the
				// unknown-events text.
				master.lostConnection();
				h += getNls("Help.UnknownEvents.Text") + lineSeparator;
			}
		} else
			h += getNls("Help.UnknownEvents.Text") + lineSeparator;
		AdminConsole.out.println(tabulate(h));
	}

	/**
	 * Exact-name linear search; null when no event has that name.
	 */
	private final static MailConfigEvent getEvent(MailConfigEvent[] t, String name) {
		for (MailConfigEvent j:t)
			if (j.getEventName().equals(name))
				return j;
		return null;
	}

	private final static String getEventNames(MailConfigEvent[] t) {
		String res = "";
		for (MailConfigEvent k:t) {
			if (!res.isEmpty())
				res += ", ";
			res += k.getEventName();
		}
		return res;
	}

	/**
	 * Returns null both when the event is missing and when it lacks the parameter; the break stops
	 * after the first event with that name.
	 */
	private final static Parameter< ? > getParameter(MailConfigEvent[] t, String name, String param) {
		for (MailConfigEvent j:t)
			if (j.getEventName().equals(name)) {
				for (Parameter< ? > p:j.getValues())
					if (p.getParameterName().equals(param))
						return p;
				break;
			}
		return null;
	}

	/**
	 * Returns an empty string for a missing event or an event without parameters;
	 * finishParseOptions uses that emptiness to pick the no-parameter message.
	 */
	private final static String getParameterNames(MailConfigEvent[] t, String name) {
		String res = "";
		for (MailConfigEvent j:t)
			if (j.getEventName().equals(name)) {
				for (Parameter< ? > k:j.getValues()) {
					if (!res.isEmpty())
						res += ", ";
					res += k.getParameterName();
				}
				return res;
			}
		return res;
	}

	/**
	 * Each fragment's values are consumed as consecutive groups that start with an event name. For
	 * example, "-parameter E1 P1 V1 E2 P2 V2" runs the loop twice, reading three values each time.
	 * Changes are made in place on the events in t; on the first error, earlier edits stay in t,
	 * but the caller returns before anything is sent.
	 */
	private final boolean finishParseOptions(MailConfigEvent[] t, CommandLineParser.Fragment[] f) {
		for (CommandLineParser.Fragment fragment:f) {
			int i = 0;
			while (i < fragment.getNumberOfParameters()) {
				final String eventName = fragment.getStringValue(i++);
				MailConfigEvent evt = getEvent(t, eventName);
				if (evt == null) {
					setError(INVALIDDATA, getNls("Error.UnknownEvent.Text", eventName, fragment.getOption(), getEventNames(t)));
					return false;
				}
				switch (fragment.getOptionIndex()) {
					case 6 :
						// Activate reads a second value of the group as the boolean.
						evt.setActive(fragment.getBooleanValue(i++));
						break;
					case 7 :
						final String paramName = fragment.getStringValue(i++);
						Parameter< ? > param = getParameter(t, evt.getEventName(), paramName);
						if (param == null) {
							final String p = getParameterNames(t, evt.getEventName());
							if (p.isEmpty())
								setError(INVALIDDATA, getNls("Error.NoParameter.Text", evt.getEventName()));
							else
								setError(INVALIDDATA, getNls("Error.UnknownParameter.Text", paramName, evt.getEventName(), p));
							return false;
						}
						final String paramVal = fragment.getStringValue(i++);
						// testValueAndSet both validates and stores the value. On failure, the
						// message shows the range bounds when exactly two are given, and "?"
						// otherwise.
						if (!param.testValueAndSet(paramVal)) {
							if (param.isRange()) {
								final String[] r1 = param.getRangeBounds();
								final String rr1 = (r1 != null) && (r1.length == 2) ? r1[0] : "?";
								final String rr2 = (r1 != null) && (r1.length == 2) ? r1[1] : "?";
								setError(INVALIDDATA, getNls("Error.InvalidRangeParameter.Text", paramVal, param.getParameterName(), evt.getEventName(), rr1, rr2));
							} else
								setError(INVALIDDATA, getNls("Error.InvalidParameter.Text", paramVal, param.getParameterName(), evt.getEventName()));
							return false;
						}
						break;
					case 8 :
						evt.setSubject(fragment.getStringValue(i++));
						break;
					case 9 :
						evt.setBodyHeader(fragment.getStringValue(i++));
						break;
				}
			}
		}
		return true;
	}

	@Override
	public boolean execute(CommandLineParser.Fragment[] f) {
		// get parameters
		Boolean test = null;
		String smtp = null;
		String from = null;
		String to = null;
		String mailbodyfooter = null;
		// These fragments travel as the second action argument after the prompt flag true; the
		// events slot is passed as null, so the command line changes events only through these
		// fragments.
		List<CommandLineParser.Fragment> fragmentsToParse = new ArrayList<>();
		for (CommandLineParser.Fragment fi:f)
			switch (fi.getOptionIndex()) {
				case 1 :
					test = true;
					break;
				case 2 :
					smtp = fi.getStringValue();
					break;
				case 3 :
					from = fi.getStringValue();
					break;
				case 4 :
					to = fi.getStringValue();
					break;
				case 5 :
					mailbodyfooter = fi.getStringValue();
					break;
				case 6 :
				case 7 :
				case 8 :
				case 9 :
					fragmentsToParse.add(fi);
					break;
			}
		// execute action
		return executeActionAndReturn(IAdminTransport.Abilities.MailConfig, true, fragmentsToParse.toArray(new CommandLineParser.Fragment[fragmentsToParse.size()]), test, smtp, from, to, null, mailbodyfooter);
	}

	@Override
	public Object execute(Object[] args) {
		// Programmatic calls never prompt and pass no fragments; args[0] to args[5] are test,
		// smtp, from, to, an event array and the footer.
		return executeAction(IAdminTransport.Abilities.MailConfig, false, null, args[0], args[1], args[2], args[3], args[4], args[5]);
	}

	@Override
	protected Object executeCommand(Object[] args) throws IOException {
		Result result = null;
		///// (actually) get parameter
		int i = -1;
		boolean prompt = (Boolean)args[++i];
		CommandLineParser.Fragment[] frag = (CommandLineParser.Fragment[])args[++i];
		boolean test = false;
		String smtp = "";
		// These defaults survive only when the server returns an empty value for the matching
		// field.
		String from = "%host%@noreply";
		String mailbodyfooter = getNls("MailBodyFooter.Default.Text");
		String to = "";
		// get current config
		IGetMailConfig m = master.getMessageFactory().createGetMailConfigMessage();
		IGetMailConfig r = (IGetMailConfig)master.getTransport().executeMessage(m);
		if (r == null)
			return result;
		// fill from config
		if (!r.getSMTPServer().isEmpty())
			smtp = r.getSMTPServer();
		if (!r.getFrom().isEmpty())
			from = r.getFrom();
		if (!r.getRecipients().isEmpty())
			to = r.getRecipients();
		final MailConfigEvent[] t = r.getEvents();
		// Empty subjects and body headers get localized defaults keyed by event name, so the
		// prompt and the stored settings both carry text.
		for (MailConfigEvent rr:t) {
			if (rr.getSubject().isEmpty())
				rr.setSubject(getNls(rr.getEventName() + ".Subject.Default.Text"));
			if (rr.getBodyHeader().isEmpty())
				rr.setBodyHeader(getNls(rr.getEventName() + ".Body.Default.Text"));
		}
		if (!r.getMailBodyFooter().isEmpty())
			mailbodyfooter = r.getMailBodyFooter();
		// Fragments are applied before the positional event array, so for the same event a value
		// from that array overwrites a fragment edit.
		if (frag != null)
			if (!finishParseOptions(t, frag))
				return result;
		// replace non-null parameter
		if (args[++i] != null)
			test = (Boolean)args[i];
		if (args[++i] != null)
			smtp = (String)args[i];
		if (args[++i] != null)
			from = (String)args[i];
		if (args[++i] != null)
			to = (String)args[i];
		if (args[++i] != null) // replace by MailConfigEvent
			for (MailConfigEvent mce:(MailConfigEvent[])args[i]) {
				final MailConfigEvent evt = getEvent(t, mce.getEventName());
				if (evt != null) {
					evt.setActive(mce.isActive());
					if (!mce.getSubject().isEmpty())
						evt.setSubject(mce.getSubject());
					if (!mce.getBodyHeader().isEmpty())
						evt.setBodyHeader(mce.getBodyHeader());
					for (Parameter< ? > mcp:mce.getValues()) {
						final Parameter< ? > param = getParameter(t, evt.getEventName(), mcp.getParameterName());
						if (param != null) {
							final Object paramVal = mcp.getParameterValue();
							if (!param.testValueAndSet(paramVal)) {
								if (param.isRange()) {
									final String[] r1 = param.getRangeBounds();
									final String rr1 = (r1 != null) && (r1.length == 2) ? r1[0] : "?";
									final String rr2 = (r1 != null) && (r1.length == 2) ? r1[1] : "?";
									setError(INVALIDDATA, getNls("Error.InvalidRangeParameter.Text", paramVal, param.getParameterName(), evt.getEventName(), rr1, rr2));
								} else
									setError(INVALIDDATA, getNls("Error.InvalidParameter.Text", paramVal, param.getParameterName(), evt.getEventName()));
								return result;
							}
						}
					}
				}
			}

		// check whether any event is active
		boolean eventactive = false;
		for (MailConfigEvent ev:t)
			if (ev.isActive())
				eventactive = true;
		// replace mailBodyFooter
		if (args[++i] != null)
			mailbodyfooter = (String)args[i];

		// test fields
		if (test || eventactive) {
			if (smtp.isEmpty()) {
				setError(INVALIDCONFIG, getNls("Error.Missing.Text", "smtp"));
				return result;
			}
			if (from.isEmpty()) {
				setError(INVALIDCONFIG, getNls("Error.Missing.Text", "from"));
				return result;
			}
			if (to.isEmpty()) {
				setError(INVALIDCONFIG, getNls("Error.Missing.Text", "to"));
				return result;
			}
			if (mailbodyfooter.isEmpty()) {
				setError(INVALIDCONFIG, getNls("Error.BlankField.Text", "mailBodyFooter"));
				return result;
			}
		}
		// prompt
		if (prompt && !test) {
			final StringBuilder sb = new StringBuilder();
			sb.append(getNls("BeginPrompt.Text", smtp, from, to));
			sb.append(lineSeparator);
			List<Object> events = new ArrayList<>();
			// Each event's localized prompt receives yes/no for active, then every parameter value
			// in order, then the quoted subject and body header; its template must expect that
			// positional layout.
			for (MailConfigEvent mce:t) {
				events.add(displayBoolean(mce.isActive()));
				for (Parameter< ? > p:mce.getValues())
					events.add(p.getParameterValue());
				events.add(quote(mce.getSubject()));
				events.add(quote(mce.getBodyHeader()));
				sb.append(getNls(mce.getEventName() + ".Prompt.Text", events.toArray()));
				sb.append(lineSeparator);
				events.clear();
			}
			sb.append(getNls("EndPrompt.Text", quote(mailbodyfooter), yesText, noText));
			if (!master.isConfirmed1(sb.toString()))
				return false;
		}
		// do job
		ISetMailConfig mconfig = master.getMessageFactory().createSetMailConfigMessage();
		mconfig.setSMTPServer(smtp);
		mconfig.setFrom(from);
		mconfig.setRecipients(to);
		mconfig.setEvents(t);
		mconfig.setMailBodyFooter(mailbodyfooter);
		mconfig.setForTestOnly(test);
		final ISetMailConfig r1 = (ISetMailConfig)master.getTransport().executeMessage(mconfig);
		result = new Result(r1);
		// Return code 0 means success; a success text is set only for a test, and every other code
		// becomes an INVALIDCONFIG error.
		final int rc = r1.getReturnCode();
		if (rc == 0) {
			if (test)
				setSuccessString(getNls("OKConfiguration.Text"));
		} else {
			switch (rc) {
				case 1 :
					setError(INVALIDCONFIG, getNls("BlankField.Text"));
					break;
				case 2 :
				case 3 :
					// A failing index of -1 selects the message without an index.
					if (r1.getFailingIndex() != -1)
						setError(INVALIDCONFIG, getNls("EmailFormatWithIndex.Text", r1.getFailingAddress(), r1.getFailingIndex()));
					else
						setError(INVALIDCONFIG, getNls("EmailFormat.Text", r1.getFailingAddress()));
					break;
				case 4 :
					setError(INVALIDCONFIG, getNls("InvalidSMTP.Text"));
					break;
				case 5 :
					setError(INVALIDCONFIG, getNls("InvalidFrom.Text", from));
					break;
				case 6 :
					// Invalid recipients are joined with ", " into one message argument.
					String it = "";
					for (String a:r1.getInvalidRecipients()) {
						if (!it.isEmpty())
							it += ", ";
						it += a;
					}
					setError(INVALIDCONFIG, getNls("InvalidRecipient.Text", it));
					break;
				case 99 :
					setError(INVALIDCONFIG, getNls("ServerException.Text", r1.getStackTrace()));
					break;
				default :
					setError(INVALIDCONFIG, "unexpected error");
					break;
			}
		}
		return result;
	}

	@Override
	public OptionDesc[] getOptionDescriptions() {
		return availableOptions;
	}

	private static final String quote(String s) {
		return "\"" + s + "\"";
	}

	private static final String displayBoolean(boolean b) {
		return b ? yesText : noText;
	}

	/**
	 * Wraps the server's reply to the set message and forwards each read to it, so callers of
	 * executeCommand get the return code and failure details.
	 */
	public class Result {
		private final ISetMailConfig r;

		public Result(ISetMailConfig r) {
			this.r = r;
		}

		public int getReturnCode() {
			return r.getReturnCode();
		}

		public String getFailingAddress() {
			return r.getFailingAddress();
		}

		public int getFailingIndex() {
			return r.getFailingIndex();
		}

		public String[] getInvalidRecipients() {
			return r.getInvalidRecipients();
		}

		public String getStackTrace() {
			return r.getStackTrace();
		}
	}
}
