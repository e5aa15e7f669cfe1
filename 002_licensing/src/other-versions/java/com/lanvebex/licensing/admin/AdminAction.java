/*
 * Base class for admin console commands, which localizes text under the action's nlsPrefix and
 * reports errors through the shared AdminConsole. Subclasses parse their arguments in execute and
 * usually run server work through executeAction. executeAction checks the transport connection and
 * an optional ability, then calls executeCommand. It turns any IOException into a console error
 * through consumeException. The class also pads table cells to fixed widths in one shared static
 * buffer, aligns tab-separated help text, and looks up fixed editor identifiers by display name.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel;
import com.lanvebex.licensing.admin.util.AuthenticationCertificate;
import com.lanvebex.licensing.exceptions.AuthenticationException;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;
import com.lanvebex.licensing.exceptions.OperationNotSupported;
import com.lanvebex.licensing.exceptions.ServerInternalErrorException;
import com.lanvebex.licensing.exceptions.ServiceUnavailableException;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;

public abstract class AdminAction {
	/**
	 * Error codes passed to setError and resultError, which forward them to the console.
	 */
	protected static final int NOCONNECTION = 1, LOSTCONNECTION = 2, INVALIDPASSWORD = 3, NOREMOTEADMIN = 4,
			ADMINALREADYCONNECTED = 5, CONNECTIONFAILED = 6, INVALIDREENTERED = 7,
			INVALIDDIRECTORY = 8,
			EMPTYDIRECTORY = 9,
			INVALIDLICENSEFILE = 10,
			INVALIDLICENSEPATTERN = 11,
			NOLICENSETOENROLL = 12, INVALIDCONFIG = 13, INVALIDNAME = 14,
			INVALIDPARAMETER = 15, INVALIDDATA = 16, CLUSTERDOWN = 17,
			OPERATIONNOTPERMITTED = 18, SERVERSOFTWARELEVEL = 19,
			OPERATIONNOTSUPPORTED = 20, WRITEERROR = 21, SERVEREXCEPTION = 22, INVALIDAUTHENTICATION = 23;
	protected static final boolean OK = true, KO = false;

	public final static String yesText = AdminConsole.getNls("Yes.Text"), noText = AdminConsole.getNls("No.Text");
	protected static final String shortDateFormatPattern = "yyyy'/'MM'/'dd";
	protected static final String fullDateFormatPattern = shortDateFormatPattern + "' 'HH':'mm':'ss";
	/**
	 * Rows of display name and identifier, searched by getWellKnownEditorId on column 0.
	 */
	protected static final String[][] knownEditors = new String[][] {
		{ "Dassault Systemes", "5E756A80-1C80-478D-B83A-1D5913677621" },
		{ "Dassault Systemes V5", "B42B3C3E-8CA2-422F-8B69-89556C54D4FC" },
		{ "Dassault Systemes V4", "C74F93C4-0FD3-4B52-ACE8-A6B77936AD68" },
		{ "Dassault Systemes for tests", "E0A71DBA-13CB-7037-99C5-F848F51B97C0" } };

	public static final OptionDesc[] defaultOptionDescs = new OptionDesc[] { OptionDesc.NOCOMMANDPARAMETER };
	protected AdminConsole master;
	protected String nlsPrefix;
	protected static final String lineSeparator = System.getProperty("line.separator");
	/**
	 * The default certificate handler only prints the exception and the path to the console.
	 */
	protected AuthenticationCertificate.ExceptionHandler certifMsg = (e, s) -> {
		AdminConsole.out.println("Certificate exception " + e + " path " + s);
	};

	public AdminAction(final AdminConsole admin, final String nlsPrefix) {
		this.master = admin;
		this.nlsPrefix = nlsPrefix;
	}

	protected final String getSimpleName() {
		return getClass().getSimpleName();
	}

	public abstract boolean execute(CommandLineParser.Fragment[] paramArray);

	public OptionDesc[] getOptionDescriptions() {
		return defaultOptionDescs;
	}

	public void printHelp() {
		AdminConsole.out.println(tabulate(getNls("Help")));
	}

	public boolean isVisible() {
		return true;
	}

	boolean cloudVisible() {
		return master.getTransport().isConnected() && master.getTransport().isInCloud();
	}

	public boolean isOfficial() {
		return true;
	}

	/**
	 * The class simple name is the fallback alias. An "Aliases" text not starting with '!' is
	 * split on '|', so "list|ls" yields {"list", "ls"}.
	 */
	public String[] getCommandAliases() {
		String[] a = new String[] { getClass().getSimpleName() };
		String nls = getNls("Aliases");
		if (!nls.startsWith("!")) {
			a = nls.split("\\|");
		}
		return a;
	}

	public final String[] getOptionAliases(final String name) {
		return AdminConsole.getOptionAliases(nlsPrefix + '.', name);
	}

	public final String getNls(final String key) {
		return AdminConsole.getNls(nlsPrefix + "." + key);
	}

	public final String getNls(final String key, final Object arg) {
		return getNls(key, new Object[] { arg });
	}

	public String getNls(final String key, final Object... objs) {
		return AdminConsole.getNls(nlsPrefix + "." + key, objs);
	}

	/**
	 * A scratch buffer shared by every resize call. It grows as needed and never shrinks. Each
	 * result is copied into a new String before the next call reuses it.
	 */
	static char[] cell = new char[16];

	/**
	 * Grows cell to at least newLength, then blanks only its first newLength chars, so leftovers
	 * past newLength are never read.
	 */
	private static void fillBlank(final int newLength) {
		if (cell.length < newLength) {
			cell = Arrays.copyOf(cell, newLength);
		}
		Arrays.fill(cell, 0, newLength, ' ');
	}

	private static String cellToString(final int length) {
		return new String(cell, 0, length);
	}

	/**
	 * A null value gives a centred dash: length 5 sets index 2, giving "  -  ". Any other value is
	 * left-aligned, then padded or cut: "abc" at 5 gives "abc  ", "abcdef" at 4 gives "abcd".
	 */
	protected static String resize(final Object value, final int length) {
		String s;
		if (value == null) {
			fillBlank(length);
			cell[(length - 1) / 2] = '-';
			s = cellToString(length);
		} else {
			s = String.valueOf(value);
			if (s.length() != length) {
				fillBlank(length);
				final char[] string = s.toCharArray();
				System.arraycopy(string, 0, cell, 0, Math.min(string.length, length));
				s = cellToString(length);
			}
		}
		return s;
	}

	/**
	 * Shorter text is padded on the left: "42" at 5 gives "   42". Longer text keeps its leftmost
	 * chars: "123456" at 4 gives "1234". A null value prints as "null".
	 */
	protected static String resizeRightAlign(final Object value, final int length) {
		String s;
		s = String.valueOf(value);
		if (s.length() != length) {
			fillBlank(length);
			final char[] string = s.toCharArray();
			System.arraycopy(string, 0, cell, Math.max(0, length - string.length), Math.min(string.length, length));
			s = cellToString(length);
		}
		return s;
	}

	protected static String resize(final int value, final int length) {
		return resizeRightAlign(Integer.toString(value), length);
	}

	protected Object execute(final Object... objs) {
		return executeAction(null, objs);
	}

	/**
	 * Returns null by default, which executeAction and executeActionAndReturn read as failure.
	 * Subclasses override it to do the server work.
	 */
	protected Object executeCommand(final Object[] objs) throws IOException {
		return null;
	}

	/**
	 * Returns null when not connected (after master.noConnection) or after any IOException. That
	 * includes the OperationNotSupported thrown by checkConnection when the ability is missing,
	 * which consumeException then reports.
	 */
	protected Object executeAction(final IAdminChannel.Abilities abilities, final Object... objs) {
		try {
			if (checkConnection(abilities)) {
				return executeCommand(objs);
			}
		} catch (final IOException e) {
			consumeException(e);
		}
		return null;
	}

	protected boolean executeActionAndReturn(final IAdminChannel.Abilities abilities, final Object... objs) {
		return executeAction(abilities, objs) != null;
	}

	protected boolean checkConnection(final IAdminChannel.Abilities ability) throws OperationNotSupported {
		final IAdminChannel a = master.getTransport();
		if (!a.isConnected()) {
			master.noConnection();
			return KO;
		}

		// A null ability skips the capability check, so plain execute(...) only requires a live
		// connection.
		if (ability != null && !a.hasAbility(ability)) {
			throw new OperationNotSupported();
		}
		return OK;
	}

	/**
	 * Each known exception type gets its own console message. Any other IOException is treated as
	 * a lost connection.
	 */
	protected void consumeException(final IOException e) {
		if (e instanceof OperationNotSupported) {
			master.operationNotSupported();
		} else if (e instanceof OperationNotPermitted) {
			master.operationNotPermitted(((OperationNotPermitted) e).getReason());
		} else if (e instanceof AuthenticationException) {
			master.invalidAuthentication(((AuthenticationException) e).getReason());
		} else if (e instanceof ServerInternalErrorException) {
			master.serverInternalError((ServerInternalErrorException) e);
		} else if (e instanceof ServiceUnavailableException) {
			master.clusterDown();
		} else {
			master.lostConnection();
		}
	}

	public void setSuccessString(final String s) {
		master.setSuccessString(s);
	}

	public PrintStream getResultPrintStream() {
		return master.getResultPrintStream();
	}

	protected void setError(final int nReturn, final String s) {
		master.setError(nReturn, s);
	}

	/**
	 * Returns null so executeCommand can end with "return resultError(...)" and still read as
	 * failure.
	 */
	protected Object resultError(final int nReturn, final String s) {
		setError(nReturn, s);
		return null;
	}

	/**
	 * Three passes over the text. The first gives each row an indent level, its count of tabs
	 * before the first non-tab char, and finds the most tabs on any row. The second records, per
	 * indent level and column, the widest text in that column. The third replaces each tab with
	 * spaces.
	 */
	protected String tabulate(final String text) {
		int maxColumn = 0, gap = 0, numRow = 0, maxRows = 0, cellSize = 1;
		int[] row = new int[1];
		boolean labelFound = false;
		final char[] textChars = text.toCharArray();
		for (final char element : textChars) {
			switch (element) {
			case '\n':
				numRow++;
				row = Arrays.copyOf(row, numRow + 1);
				gap = 0;
				labelFound = false;
				break;
			case '\t':
				gap++;
				maxColumn = Math.max(maxColumn, gap);
				if (!labelFound) {
					row[numRow]++;
					maxRows = Math.max(row[numRow], maxRows);
				}
				break;
			default:
				labelFound = true;
				break;
			}
		}
		final int[][] tabPos = new int[maxRows + 1][maxColumn + 1];
		int width = 0, column = 0;
		numRow = 0;
		int[] lastRow = tabPos[row[numRow]];
		for (final char element : textChars) {
			switch (element) {
			case '\n':
				numRow++;
				lastRow = tabPos[row[numRow]];
				width = 0;
				column = 0;
				break;
			case '\r':
				break;
			case '\t':
				column++;
				width = 0;
				break;
			default:
				width++;
				lastRow[column] = Math.max(lastRow[column], width);
				break;
			}
		}
		column = 0;
		width = 0;
		numRow = 0;
		lastRow = tabPos[row[numRow]];
		char last = ' ';
		final StringBuilder sb = new StringBuilder();
		for (final char element : textChars) {
			switch (element) {
			case '\n':
				last = element;
				sb.append(element);
				column = 0;
				width = 0;
				numRow++;
				lastRow = tabPos[row[numRow]];
				break;
			case '\t':
				// A column with no recorded width, such as a leading indent tab, becomes 4 spaces.
				// Otherwise the text is padded to the column width plus 2, or plus 1 after ':'.
				// For rows "a\tx" and "abc\ty" (width 3), "a" gets 4 spaces and "abc" gets 2, so x
				// and y line up.
				cellSize = lastRow[column];
				if (cellSize == 0) {
					cellSize = 4;
				} else {
					cellSize += 1 - width + (last == ':' ? 0 : 1);
				}
				while (cellSize-- > 0) {
					sb.append(' ');
				}
				column++;
				width = 0;
				break;
			default:
				last = element;
				sb.append(element);
				width++;
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * The name is trimmed and compared without case. A null name becomes "null" and finds nothing,
	 * and null is returned when no row matches.
	 */
	public static String getWellKnownEditorId(final String name) {
		final String trim = String.valueOf(name).trim();
		for (final String[] item : knownEditors) {
			if (trim.equalsIgnoreCase(item[0])) {
				return item[1];
			}
		}
		return null;
	}

	public int[] getMutuallyEclusiveOptions() {
		return null;
	}

	public int[] getRequiredOneOfOptions() {
		return null;
	}
}
