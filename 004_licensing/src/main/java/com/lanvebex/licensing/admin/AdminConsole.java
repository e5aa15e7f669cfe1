/*
 * Runs a command-line administration console that turns startup options into stream, script,
 * key-store and pipe settings, maps every command alias to an AdminAction, then executes commands
 * until asked to stop. Commands come from the console, an input file, a -Run string split on ';',
 * or a named pipe; each line is parsed against key2Action, optionally redirected to a file,
 * executed, and logged. With a script option a Nashorn engine runs the script instead, exposing
 * the console as "admin" and returning the script's numeric result. Actions call back into the
 * console for prompts, credentials and success or error reporting, while a daemon thread pings a
 * connected server every 58 minutes.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminMessageFactory;
import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IAdminTransportFactory;
import com.lanvebex.licensing.admin.transport.AdminMessageFactory;
import com.lanvebex.licensing.admin.transport.AdminTransportFactory;
import com.lanvebex.licensing.admin.util.MessageCatalog;
import com.lanvebex.licensing.admin.util.PreferenceLocation;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;
import com.lanvebex.licensing.exceptions.ServerInternalErrorException;
import com.lanvebex.licensing.natives.Util;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class AdminConsole extends OutputStream implements Runnable {

	/**
	 * Startup options; the position of each entry is the index that execute switches on (0 is the
	 * bare command parameter, 1 Input through 10 Pipe), so inserting or reordering entries breaks
	 * that switch. Aliases come from the message catalog while fields are initialized, so the
	 * locale must already be set, which is why start calls extractLocaleArg first.
	 */
	private final OptionDesc availableOptions[] = { OptionDesc.NOCOMMANDPARAMETER,
			new OptionDesc(getOptionAliases("Input"), false, 1, new OptionDesc.ValueType[] { OptionDesc.ValueType.OptReadFile }),
			new OptionDesc(getOptionAliases("Output"), false, 1, new OptionDesc.ValueType[] { OptionDesc.ValueType.OptWriteFile }),
			new OptionDesc(getOptionAliases("Tee"), false, 1, new OptionDesc.ValueType[] { OptionDesc.ValueType.OptWriteFile }),
			new OptionDesc(getOptionAliases("Script"), false, 1, new OptionDesc.ValueType[] { OptionDesc.ValueType.OptReadFile }),
			new OptionDesc(getOptionAliases("ScriptFunction"), false, 1, new OptionDesc.ValueType[] { OptionDesc.ValueType.OptString }),
			new OptionDesc(getOptionAliases("ScriptArgs"), false, 0, Integer.MAX_VALUE, new OptionDesc.ValueType[] { OptionDesc.ValueType.OptString }),
			new OptionDesc(getOptionAliases("Run"), false, 1, new OptionDesc.ValueType[0]),
			new OptionDesc(getOptionAliases("KeyStore"), false, 0, 1, new OptionDesc.ValueType[] { OptionDesc.ValueType.OptWriteFile }),
			new OptionDesc(getOptionAliases("NoPasswordPrompt"), false, 0, new OptionDesc.ValueType[0]),
			new OptionDesc(getOptionAliases("Pipe"), false, 1, new OptionDesc.ValueType[] { OptionDesc.ValueType.OptString }), };

	/**
	 * When true, setSuccessString and setError only store their text and getResultPrintStream
	 * returns null, so a script reads results through the getters instead of from printed output.
	 */
	private boolean scriptingMode = false;

	private final String prompt;

	private static MessageCatalog messageCatalog;

	private PrintStream teeOutput;

	/**
	 * Captured at construction, before any Output or Tee option replaces out; the tee stream
	 * writes through it to the real console.
	 */
	private PrintStream initialOut = System.out;
	/**
	 * Diagnostic log, opened in append mode only when ADL_ODT_TMP names an existing directory;
	 * every write to it is skipped while it is null.
	 */
	private PrintStream adminOdtLog;

	private String immediateCommand;
	private boolean runMode;

	private boolean donotPromptForPassword;

	private String pipeName;

	/**
	 * Set to 100 by every writeAdminLogError call; when non-zero, execute returns it in place of
	 * m_rc.
	 */
	private int globalRC;

	/**
	 * Only the presence of the variable matters, not its value; when present, failures in
	 * non-interactive input no longer end the loop.
	 */
	private static final boolean continueOnError = System.getenv("DSLM_ContinueOnError") != null;
	/**
	 * Forces the line-editing tty reader even where the console check in the constructor would not
	 * enable it.
	 */
	private static final boolean recordMode = System.getenv("DSLM_RecordTTY") != null;
	
	private final IAdminMessageFactory m_messageFactory;
	public final IAdminTransportFactory transportFactory;

	/**
	 * Ends the command loop at its next test; set on end of input, on a failure read from a file
	 * or -Run string, or through setStopRequired.
	 */
	private boolean stopRequired;
	
	/**
	 * Shared by all instances and replaced by each call to initJavaScriptEngine.
	 */
	public static ScriptEngine scriptEngine;
	
	/**
	 * Each action is built during field initialization, before the constructor body runs, so at
	 * that moment m_messageFactory, transportFactory, prompt and m_transport are still null in
	 * this console.
	 */
	protected ConnectAction connectAction = new ConnectAction(this);
	protected GetServerInfoAction getServerInfoAction = new GetServerInfoAction(this);
	protected DisconnectAction disconnectAction = new DisconnectAction(this);

	protected GetConfigAction getConfigAction = new GetConfigAction(this);
	protected GetLicensesAction getLicensesAction = new GetLicensesAction(this);
	protected GetLicenseDataAction getLicenseDataAction = new GetLicenseDataAction(this);
	protected GetLicenseUsageAction getLicenseUsageAction = new GetLicenseUsageAction(this);
	protected GetLicenseUsageTracingFlagsAction getLicenseUsageTracingFlagsAction = new GetLicenseUsageTracingFlagsAction(this);
	protected SetLicenseUsageTracingFlagsAction setLicenseUsageTracingFlagsAction = new SetLicenseUsageTracingFlagsAction(this);
	protected GetLogsAction getLogsAction = new GetLogsAction(this);

	protected ModifyClusterAction modifyClusterAction = new ModifyClusterAction(this);

	protected SetConfigAction setConfigAction = new SetConfigAction(this);

	protected EnrollLicensesAction enrollLicensesAction = new EnrollLicensesAction(this);
	protected DeleteLicenseAction deleteLicenseAction = new DeleteLicenseAction(this);
	protected DeleteExpiredLicensesAction deleteExpiredLicensesAction = new DeleteExpiredLicensesAction(this);

	protected CreateUserGroupAction createUserGroupAction = new CreateUserGroupAction(this);
	protected CreateHostGroupAction createHostGroupAction = new CreateHostGroupAction(this);
	protected CreateAuthorizationListAction createAuthorizationListAction = new CreateAuthorizationListAction(this);
	
	protected CreateOfflineRestrictionsAction createOfflineRestrictionsAction = new CreateOfflineRestrictionsAction(this);
	

	protected RenameUserGroupAction renameUserGroupAction = new RenameUserGroupAction(this);
	protected RenameHostGroupAction renameHostGroupAction = new RenameHostGroupAction(this);
	protected RenameAuthorizationListAction renameAuthorizationListAction = new RenameAuthorizationListAction(this);
	
	protected RenameOfflineRestrictionsAction renameOfflineRestrictionsAction = new RenameOfflineRestrictionsAction(this);
	

	protected DeleteUserAction deleteUserAction = new DeleteUserAction(this);
	protected DeleteHostAction deleteHostAction = new DeleteHostAction(this);
	protected DeleteUserGroupAction deleteUserGroupAction = new DeleteUserGroupAction(this);
	protected DeleteHostGroupAction deleteHostGroupAction = new DeleteHostGroupAction(this);
	protected DeleteAuthorizationListAction deleteAuthorizationListAction = new DeleteAuthorizationListAction(this);
	
	protected DeleteOfflineRestrictionsAction deleteOfflineRestrictionsAction = new DeleteOfflineRestrictionsAction(this);
	

	protected ListUsersAction listUsersAction = new ListUsersAction(this);
	protected ListHostsAction listHostsAction = new ListHostsAction(this);
	protected ListUserGroupsAction listUserGroupsAction = new ListUserGroupsAction(this);
	protected ListHostGroupsAction listHostGroupsAction = new ListHostGroupsAction(this);
	protected ListAuthorizationListsAction listAuthorizationListsAction = new ListAuthorizationListsAction(this);
	
	protected CreateIPRangeAction createIPRangeAction = new CreateIPRangeAction(this);
	protected CreateIPRangeGroupAction createIPRangeGroupAction = new CreateIPRangeGroupAction(this);
	
	protected ListIPRangeAction listIPRangeAction = new ListIPRangeAction(this);
	protected ListIPRangeGroupsAction listIPRangeGroupAction = new ListIPRangeGroupsAction(this);
	
	protected RenameIPRangeAction renameIPRangeAction = new RenameIPRangeAction(this);
	protected RenameIPRangeGroupAction renameIPRangeGroupAction = new RenameIPRangeGroupAction(this);
	
	protected DeleteIPRangeAction deleteIPRangeAction = new DeleteIPRangeAction(this);
	protected DeleteIPRangeGroupAction deleteIPRangeGroupAction = new DeleteIPRangeGroupAction(this);
	
	protected ListOfflineRestrictionsAction listOfflineRestrictionsAction = new ListOfflineRestrictionsAction(this);
	
	protected ExportAuthorizationsAction exportAuthorizationsAction = new ExportAuthorizationsAction(this);
	protected ImportAuthorizationsAction importAuthorizationsAction = new ImportAuthorizationsAction(this);

	protected MonitorAction monitorAction = new MonitorAction(this);

	protected ExtractNomadAction extractNomadAction = new ExtractNomadAction(this);
	protected ReturnNomadAction returnNomadAction = new ReturnNomadAction(this);
	protected GetV6V5PairsAction getV6V5PairsAction = new GetV6V5PairsAction(this);
	protected SetV6V5PairsAction setV6V5PairsAction = new SetV6V5PairsAction(this);

	protected GetMailConfigAction getMailConfigAction = new GetMailConfigAction(this);
	protected SetMailConfigAction setMailConfigAction = new SetMailConfigAction(this);

	protected ActivateTestLicensesAction activateTestLicensesAction = new ActivateTestLicensesAction(this);
	protected DeactivateTestLicensesAction deactivateTestLicensesAction = new DeactivateTestLicensesAction(this);

	protected GetLicenseStatsAction getLicenseStatsAction = new GetLicenseStatsAction(this);

	protected StopServerAction stopServerAction = new StopServerAction(this);
	protected QuitAction quitAction = new QuitAction(this);
	protected RecycleAction recycleAction = new RecycleAction(this);
	protected HelpAction helpAction = new HelpAction(this);
	/**
	 * Stays null unless the KeyStore option is given; getCredentials and setCredentials then store
	 * and return nothing.
	 */
	protected KeyStoreAction keyStoreAction;
	protected ManageSSLCertificateAction manageSSLCertificateAction = new ManageSSLCertificateAction(this);

	protected DeleteSupersededLicensesAction deleteSupersededLicensesAction = new DeleteSupersededLicensesAction(this);

	protected GenerateMonthStatFilesAction generateMonthStatFilesAction = new GenerateMonthStatFilesAction(this);
	protected GetActiveConcurrentFeaturesAction getActiveConcurrentFeaturesAction = new GetActiveConcurrentFeaturesAction(this);
	protected GetNamedUserInternalIdsAction getNamedUserInternalIdsAction = new GetNamedUserInternalIdsAction(this);
	
	protected GetMonitoringDataAction getMonitoringDataAction = new GetMonitoringDataAction(this);

	protected DeleteTenantsAction deleteTenantsAction = new DeleteTenantsAction(this);
	
	/**
	 * Order of registration into key2Action: if two actions share an alias, the later one in this
	 * array wins. KeyStoreAction is not listed here and is appended by execute only when its
	 * option is present.
	 */
	private AdminAction[] actions = { connectAction, getServerInfoAction, disconnectAction,
	
			getConfigAction, getLicensesAction,getLicenseDataAction, getLicenseUsageAction,getLicenseUsageTracingFlagsAction,setLicenseUsageTracingFlagsAction, 
			getLogsAction,

			modifyClusterAction,

			setConfigAction,

			enrollLicensesAction, deleteLicenseAction, deleteExpiredLicensesAction, deleteSupersededLicensesAction, 
			deleteTenantsAction, 
			

			createUserGroupAction, createHostGroupAction, createAuthorizationListAction, createOfflineRestrictionsAction,
			

			renameUserGroupAction, renameHostGroupAction, renameAuthorizationListAction, renameOfflineRestrictionsAction,
			

			deleteUserAction, deleteHostAction, deleteUserGroupAction, deleteHostGroupAction, deleteAuthorizationListAction, deleteOfflineRestrictionsAction,
			
			listUsersAction, listHostsAction, listUserGroupsAction, listHostGroupsAction, listAuthorizationListsAction,
			
			createIPRangeAction, createIPRangeGroupAction, listIPRangeAction, listIPRangeGroupAction, renameIPRangeAction, renameIPRangeGroupAction, deleteIPRangeAction, deleteIPRangeGroupAction, 
			
			listOfflineRestrictionsAction, exportAuthorizationsAction, importAuthorizationsAction, 

			monitorAction, 

			extractNomadAction, returnNomadAction, getV6V5PairsAction, setV6V5PairsAction, 

			getMailConfigAction, setMailConfigAction,

			activateTestLicensesAction, deactivateTestLicensesAction,

			getLicenseStatsAction,

			generateMonthStatFilesAction,

			manageSSLCertificateAction,

			stopServerAction, quitAction, recycleAction, helpAction,
			new SleepAction(this) };

	/**
	 * Filled in execute after the options are processed, so a KeyStoreAction appended there gets
	 * its aliases too; empty until execute runs.
	 */
	private Map<String, AdminAction> key2Action = new HashMap<>();

	private IAdminTransport m_transport;
	private ServerConnection m_serverConnection;

	/**
	 * Set by the constructor when line editing can be used and cleared by the Input option, since
	 * a file cannot be read key by key.
	 */
	private static boolean inputIstty;
	/**
	 * Non-null only while the line-editing reader is the input; getPassword uses it to switch echo
	 * off.
	 */
	private static UnixttyReader ttyReader;

	/**
	 * Static so actions reach the current streams through AdminConsole.in and AdminConsole.out;
	 * execute replaces them for the Input, Output and Tee options and for per-command redirection.
	 */
	public static InputStream in = System.in;
	public static PrintStream out = System.out;
	private BufferedReader inputReader = null;

	/**
	 * Return code from a script, or 1, 2 or 4 after a failure, parse error or script error;
	 * overridden by globalRC when that is non-zero.
	 */
	private int m_rc;

	private int m_errorCode; // 0 = success
	private String m_errorString;
	private String m_successString;

	/**
	 * Strips -locale and -useDefaultCodePage, which the option table does not know, and returns
	 * the remaining arguments. A locale matches case-insensitively against Locale.toString, so
	 * "fr_fr" selects fr_FR; an unknown name is consumed and ignored. A trailing -locale with no
	 * value is passed on unchanged to the parser.
	 */
	private static String[] extractLocaleArg(String[] args) {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if ("-locale".equals(args[i]) && i + 1 < args.length) {
				String arg = args[++i];
				Locale locales[] = Locale.getAvailableLocales();
				for (Locale locale : locales) {
					if (locale.toString().equalsIgnoreCase(arg)) {
						Locale.setDefault(locale);
						break;
					}
				}
			} else if ("-useDefaultCodePage".equals(args[i])) {
				MessageCatalog.useDefaultCodePage = true;

			} else
				list.add(args[i]);
		}
		return list.toArray(new String[list.size()]);
	}

	/** Starts the console on the HTTP admin transport; exits with the console's return code. */
	public static void main(String[] args) throws IOException {
		// The console's return code becomes the process exit status, for example 3 when the
		// startup options cannot be parsed.
		System.exit(start(args, new AdminTransportFactory(), AdminMessageFactory.create()));
	}

	/**
	 * Sets the locale before the console is constructed, because the message catalog is created
	 * once, on first use, with the default locale. The heartbeat thread is a daemon so it never
	 * keeps the JVM alive, and it is started before execute but sends nothing until a connection
	 * exists.
	 */
	public static int start(String[] args, IAdminTransportFactory transportFactory, IAdminMessageFactory messageFactory) throws IOException {


		// Handle the optional locale arguments before the command line parsing
		args = extractLocaleArg(args);

		AdminConsole adminConsole = new AdminConsole(transportFactory, messageFactory);

		Thread t = new Thread(adminConsole);
		t.setName("heartbeat");
		t.setDaemon(true);
		t.start();

		return adminConsole.execute(args);
	}

	public AdminConsole(IAdminTransportFactory _transportFactory, IAdminMessageFactory _messageFactory) throws IOException {

		m_messageFactory = _messageFactory;
		transportFactory = _transportFactory;
		// Read once, so a later locale change does not affect the prompt text.
		prompt = getNls("Prompt.Text");

		AuthorizationHelper.setMaster(this);

		// Create a log file
		String fileName = System.getenv("ADL_ODT_TMP");
		if (fileName != null) {
			File file = new File(fileName);
			if (file.isDirectory()) {
				// Opened in append mode, so entries from successive runs accumulate in
				// adminOdtLog.log.
				adminOdtLog = new PrintStream(new FileOutputStream(new File(file, "adminOdt.log"), true));
			}
		}
		// Because && binds tighter than ||, recordMode alone enables tty input; otherwise the OS
		// must not be Windows, DSLM_AdvancedUnixConsole must not equal "NO" in any case, and a
		// console must be attached.
		if (System.getProperty("os.name").indexOf("Windows") == -1 && !"NO".equalsIgnoreCase(System.getenv("DSLM_AdvancedUnixConsole")) && System.console() != null || recordMode) {
			inputIstty = true;
		}

		// A single transport per console, shared by every action through getTransport and watched
		// by the heartbeat thread.
		m_transport = transportFactory.createAdminTransport();
		m_serverConnection = new ServerConnection(m_transport);
	}

	public final IAdminMessageFactory getMessageFactory() {
		return m_messageFactory;
	}

	public final void setStopRequired(boolean _stopRequired) {
		stopRequired = _stopRequired;
	}

	/**
	 * Processes startup options, registers aliases, picks the input source, then runs either the
	 * script or the command loop, returning globalRC when it is non-zero and m_rc otherwise.
	 * Option parse errors return 3 before anything else happens.
	 */
	public int execute(String[] args) throws IOException {
		File scriptFile = null;
		String scriptFunctionName = null;
		Object[] scriptArgs = null;

		CommandLineParser parser;
		CommandLineParser.Fragment[] fragments;

		// Parse the command line
		parser = new CommandLineParser();
		try {
			parser.parse(args, availableOptions);
		}
		catch (CommandLineParserException exception) {
			out.println(getErrorMessage(exception));
			return 3;
		}
		fragments = parser.getFragments();
		for (CommandLineParser.Fragment f : fragments) {
			switch (f.getOptionIndex()) {
			case -1: // That's a command
				// Ignore
				break;
			case 1: // Input
				in = new FileInputStream(new File(f.getStringValue()));
				// Turning tty mode off also makes later code echo each command and stop the loop
				// on the first failure, since in is no longer System.in.
				inputIstty = false;
				break;
			case 2: // Output
				// The replaced stream is closed when execute ends because it differs from
				// System.out.
				out = new PrintStream(new FileOutputStream(f.getStringValue()));
				break;
			case 3: // Tee
				// out becomes a stream over this console, whose write methods copy every block to
				// the original console and to the tee file; autoflush keeps both current.
				teeOutput = new PrintStream(new FileOutputStream(f.getStringValue()));
				out = new PrintStream(this, true);
				break;
			case 4: // Script
				scriptFile = new File(f.getStringValue());
				scriptingMode = true;
				break;
			case 5: // ScriptFunction
				scriptFunctionName = f.getStringValue();
				break;
			case 6: // ScriptArgs
				// Passed unchanged as the argument array of the invoked script function.
				scriptArgs = f.getValues();
				break;
			case 7: // Run
				immediateCommand = f.getStringValue();
				break;
			case 8: // KeyStore
				// The key store is loaded while options are processed so credentials exist before
				// the first connect command; with no value the default file under the preference
				// path is used.
				keyStoreAction = new KeyStoreAction(this);
				actions = Arrays.copyOf(actions, actions.length + 1);
				actions[actions.length-1] = keyStoreAction;
				String keyStoreFilePath = f.getStringValues().length == 0 ? null : f.getStringValue();
				keyStoreAction.readKeyStore(keyStoreFilePath);
				break;
			case 9: // NoPasswordPrompt
				donotPromptForPassword = true;
				break;
			case 10: // Pipe
				// The option is ignored on Windows, leaving pipeName null so normal input is used.
				if (System.getProperty("os.name").indexOf("Windows") == -1) {
					pipeName = f.getStringValue();
				}
				break;
			}
		}

		for (AdminAction action : actions) {
			String[] keys = action.getCommandAliases();
			if (keys != null) {
				for (String key : keys) {
					key2Action.put(key, action);
				}
			}
		}

		// Initialization procedure
		if (immediateCommand != null && !"".equals(immediateCommand)) {
			// Each ';' becomes a line break, so "connect x;quit" is read as two commands. runMode
			// also makes commands echo and keeps getPassword from using the console password
			// reader.
			inputReader = new BufferedReader(new StringReader(immediateCommand.replace(";", System.getProperty("line.separator"))));
			runMode = true;
		} else {
			// With a pipe, inputReader stays null so the loop reads its first message from the
			// pipe.
			if (pipeName == null) {
				if (inputIstty) {
					ttyReader = new UnixttyReader();
				}
				// The raw key reader is used when tty mode is on; otherwise lines come from in
				// through the platform charset.
				inputReader = new BufferedReader(ttyReader == null ? new InputStreamReader(in) : ttyReader);
			}
		}


		// Announce ourselves
		String copyright = getNls("Welcome.Text", String.valueOf(Util.getVersion()), String.valueOf(Util.getRelease()), String.valueOf(Util.getServicePack()), DateFormat.getDateTimeInstance().format(new Date(Util.getGenerationDate())));
		out.println(copyright);

		// Start the interactive loop
		String command = null;
		if (scriptingMode) {
			try (FileReader scriptReader = new FileReader(scriptFile)) {
				// Integer.MAX_VALUE means every helper script is evaluated before the user script.
				ScriptEngine scriptEngine = initJavaScriptEngine(Integer.MAX_VALUE);
				ScriptContext context = scriptEngine.getContext();
				// The engine's default reader and writers are replaced only when Input or
				// Output/Tee changed the streams, so script prints follow the same redirection as
				// commands.
				if (in != System.in) {
					context.setReader(new InputStreamReader(in));
				}
				if (out != System.out) {
					PrintWriter writer = new PrintWriter(out, true);
					context.setWriter(writer);
					context.setErrorWriter(writer);
				}

				AdminScriptMethods adminScriptMethods = new AdminScriptMethods(this);
				scriptEngine.put("admin", adminScriptMethods);

				Object rawResult = null;
				// With neither a function name nor arguments, the value of the script's last
				// statement is the result; otherwise the script is evaluated for its definitions
				// and then one function is invoked.
				if (scriptArgs == null && scriptFunctionName == null) {
					rawResult = scriptEngine.eval(scriptReader);
				} else {
					scriptEngine.eval(scriptReader);
					Invocable inv = (Invocable) scriptEngine;
					if (scriptFunctionName == null && scriptFile != null) {
						// The default function is the script file name up to its first dot, so
						// "report.v2.js" calls report.
						scriptFunctionName = scriptFile.getName();
						int pos = scriptFunctionName.indexOf('.');
						if (pos != -1) {
							scriptFunctionName = scriptFunctionName.substring(0, pos);
						}
					}
					try {
						rawResult = inv.invokeFunction(scriptFunctionName, scriptArgs);

					} catch (NoSuchMethodException exception) {
						out.println(getNls("Scripting.Error5.Text", scriptFunctionName));
						// A missing function is reported and gives return code 5 instead of an
						// exception.
						rawResult = 5;
					}
				}
				// Non-numeric results give 0 and numbers are truncated, so 2.7 returns 2.
				m_rc = rawResult instanceof Number ? ((Number) rawResult).intValue() : 0;
			} catch (ScriptException exception) {
				out.println(exception.getMessage());
				// Script syntax and runtime errors print their message and return 4; a missing
				// script file is an IOException thrown out of execute.
				m_rc = 4;
			}
		} else
			do {
				if (pipeName == null) {
					// No prompt in pipe mode, because nobody reads the output interactively.
					out.print(prompt);
				}

				if (inputReader == null) {
					// Blocks until a whole message arrives on the named pipe; the message is
					// logged with a timestamp and then split on ';' like a -Run string.
					command = Util.readNamedPipe(pipeName);
					out.println(new SimpleDateFormat("yyyy'/'MM'/'dd' 'HH':'mm':'ss").format(new Date()) + " command received: " + command);
					inputReader = new BufferedReader(new StringReader(command.replace(";", System.getProperty("line.separator"))));
				}

				command = inputReader.readLine();
				if (command != null) {
					// Pipe commands are logged with a timestamp; commands from a file or -Run
					// string are echoed so the output reads as a transcript; an interactive typed
					// command is already visible on screen, so with Tee it is copied only to the
					// tee file.
					if (pipeName != null) {
						out.println(new SimpleDateFormat("yyyy'/'MM'/'dd' 'HH':'mm':'ss").format(new Date()) + " " + command);
					}
					else if (in != System.in || runMode) {
						out.println(command);
					} else if (teeOutput != null) {
						teeOutput.println(command);
					}
					writeAdminLogCommand(command);

				} else if (pipeName != null) {
					// End of the pipe message: wait for the next one
					inputReader.close();
					inputReader = null;
					continue;
				}

				// Parse and check the command line
				parser = new CommandLineParser();
				try {
					parser.parse(key2Action, command);

					PrintStream originalOut = out;
					String outputFilePath = parser.getOutputFileName();
					// Per-command redirection: out is swapped for the duration of this action
					// only. If the file cannot be opened, the message goes to the current out and
					// the action still runs with unredirected output.
					if (outputFilePath != null) {
						boolean append = parser.isAppend();

						try {
							out = new PrintStream(new FileOutputStream(outputFilePath, append));

						} catch (FileNotFoundException exception) {
							out.println(getNls("Redirect.Error.Text", outputFilePath));
						}
					}
					
					AdminAction action = parser.getAction();
					boolean succeeded = action.execute(parser.getFragments());
					if (succeeded) {
						writeAdminLogSuccess(action.getSimpleName());
					}
					else {
						writeAdminLogError(3, "failure in " + action.getSimpleName());
					}

					// Restores the stream that was current before the command, closing only the
					// per-command file.
					if (out != originalOut) {
						out.close();
						out = originalOut;
					}
					// In non-interactive input a failed action stops the loop unless
					// DSLM_ContinueOnError is set; as writeAdminLogError already set globalRC to
					// 100, execute returns 100 rather than 1.
					if (!succeeded && !(in == System.in) && !continueOnError) {
						stopRequired = true;
						m_rc = 1;
					}
				} catch (CommandLineParserException exception) {
					switch (exception.getReason()) {
					// End of input ends the loop; a blank line (EMPTY) is skipped silently; any
					// other syntax error is printed, logged with code 2 and, outside the console,
					// stops the loop.
					case EOF:
						stopRequired = true;
						break;
					case EMPTY:
						break;
					default:
						out.println(getErrorMessage(exception));
						AdminAction action = parser.getAction();
						writeAdminLogError(2, action == null ? "invalid syntax" : "invalid syntax for " + action.getSimpleName());

						if (in != System.in && !continueOnError) {
							stopRequired = true;
							m_rc = 2;
						}
						break;
					}
				}
			} while (!stopRequired);
		// Closing the tee stream also closes the real console and the tee file through this
		// class's close.
		if (out != System.out) {
			out.flush();
			out.close();
		}
		return globalRC == 0 ? m_rc : globalRC;
	}

	/**
	 * Creates a Nashorn engine, stores it in the static scriptEngine and evaluates at most
	 * executedScriptLimit helper scripts in order: a limit of 1 defines only println, 0 evaluates
	 * none.
	 */
	public static final ScriptEngine initJavaScriptEngine(int executedScriptLimit) throws ScriptException {
		// Helper scripts evaluated before the user script, at most executedScriptLimit of them
		String[] scriptingAPI = {
				"function println(arg) {print(arg);}",
				"load('nashorn:mozilla_compat.js');"
				};

		ScriptEngineManager engineManager = new ScriptEngineManager();
		scriptEngine = engineManager.getEngineByName("nashorn");
		for (int i = 0; i < scriptingAPI.length && executedScriptLimit-- > 0; i++) {
			scriptEngine.eval(scriptingAPI[i]);
		}
		return scriptEngine;
	}
	
	/**
	 * Returns the live array, including KeyStoreAction once execute has appended it.
	 */
	public final AdminAction[] getActions() {
		return actions;
	}

	/**
	 * Returns null for an alias that no registered action declares.
	 */
	public final AdminAction getAction(String key) {
		return key2Action.get(key);
	}

	public final IAdminTransport getTransport() {
		return m_transport;
	}

	public final ServerConnection getServerConnection() {
		return m_serverConnection;
	}

	/**
	 * Looks up key in the LicenseAdmin catalog, created lazily with the default locale. A text
	 * wrapped in '!' marks a missing message, and the arguments are then appended as a list.
	 * Otherwise /P1, /P2… (or lower-case /p) are replaced, highest index first so that /P1 cannot
	 * match the start of /P10; only the first occurrence of each is replaced and arguments without
	 * a placeholder are dropped.
	 */
	public static final String getNls(String key, Object... arg) {
		if (messageCatalog == null) {
			messageCatalog = new MessageCatalog(Locale.getDefault());
		}
		String s = messageCatalog.get("LicenseAdmin", key);

		if (arg.length > 0) {
			if (s.startsWith("!") && s.endsWith("!")) {
				s += " " + Arrays.toString(arg);
			} else {
				StringBuilder sb = new StringBuilder();
				// Example: "File /P1 denied: /P2" with ("a.txt", "read") first replaces /P2 with
				// "read", then /P1, giving "File a.txt denied: read".
				for (int i = arg.length - 1; i >= 0; i--) {
					String sToReplace = "/P" + (i + 1);
					int pos = s.indexOf(sToReplace);
					if (pos == -1) {
						sToReplace = "/p" + (i + 1);
						pos = s.indexOf(sToReplace);
					}
					if (pos != -1) {
						sb.setLength(0);
						sb.append(s.substring(0, pos));
						sb.append(String.valueOf(arg[i]));
						sb.append(s.substring(pos + sToReplace.length()));
						s = sb.toString();
					}
				}
			}
		}
		return s;
	}

	public void operationNotPermitted() {
		// Each of these helpers records an error code with its localized text through setError,
		// which also prints it outside scripting mode.
		setError(AdminAction.OPERATIONNOTPERMITTED, getNls("NotPermitted.Text"));
	}

	/** Refuses, on a read-only session, an operation that needs full access. */
	public void ensureFullAccessIf(boolean fullAccessNeeded) throws OperationNotPermitted {
		if (fullAccessNeeded && getTransport().isReadOnlyMode())
			throw new OperationNotPermitted();
	}

	public void operationNotSupported() {
		setError(AdminAction.OPERATIONNOTSUPPORTED, getNls("NotSupported.Text"));
	}

	public void lostConnection() {
		// Also called from the heartbeat thread when a ping fails, so the error fields can change
		// between commands.
		setError(AdminAction.LOSTCONNECTION, getNls("LostConnection.Text"));
		getTransport().disconnect();
	}

	public void serverInternalError(ServerInternalErrorException exception) {
		byte data[] = exception.getData();
		// Any payload sent by the server is appended on a new line; without one the second
		// argument is empty.
		String s = data == null ? "" : "\n" + new String(data);
		setError(AdminAction.SERVEREXCEPTION, getNls("ServerInternalError.Text", exception.getMessage(), s));
	}

	public void noConnection() {
		setError(AdminAction.NOCONNECTION, getNls("NoConnection.Text"));
	}

	/**
	 * Reads the next line from the same reader as commands, so in file or -Run input a prompt
	 * consumes the following line or ';' segment. Returns "" on an I/O error and null at end of
	 * input.
	 */
	private String lineFromReader() {
		String line = "";
		try {
			line = inputReader.readLine();
		} catch (IOException exception) {
		}
		return line;
	}

	public String getPassword(String sentence) {
		// The prompt text comes from the key "Prompt.<sentence>.Text".
		return getPassword0(getNls("Prompt." + sentence + ".Text"));
	}

	/** Prints the given prompt and reads a password. */
	public String getPassword0(String prompt) {
		out.print(prompt);
		String password = "";
		// With NoPasswordPrompt the prompt is still printed but nothing is read and "" is
		// returned.
		if (!donotPromptForPassword) {
			if (ttyReader != null) {
				// Echo is switched off around the read so the tty reader neither draws the typed
				// characters nor records the line in history.
				ttyReader.setEcho(false);
				password = lineFromReader();
				ttyReader.setEcho(true);
			} else if (!runMode && in == System.in && System.console() != null) {
				// The console password reader is used only for interactive input on stdin outside
				// Run mode; every other source gives a plain line.
				password = new String(System.console().readPassword());
			} else {
				password = lineFromReader();
			}
		}
		// Ends the prompt line, which the hidden input left open.
		out.println();
		return password;
	}

	public String getText(String sentence) {
		// Answers from a file are echoed after the prompt so the transcript shows them.
		out.print(getNls("Prompt." + sentence + ".Text"));
		String s = lineFromReader();
		if (in != System.in) {
			out.print(s);
		}
		return s;
	}

	/**
	 * Prints the message without a line break and without the localized yes/no hint that
	 * isConfirmed(String) adds.
	 */
	public boolean isConfirmed1(String message) {
		out.print(message);
		return isConfirmed();
	}

	public boolean isConfirmed(String message) { // Yes/No
		out.println(message);
		out.print(getNls("Confirm.Text", getNls("Yes.Text"), getNls("No.Text")));
		return isConfirmed();
	}

	/**
	 * Only an exact, case-sensitive match with the localized yes text confirms; empty input, null
	 * at end of input or any other word prints the cancellation message and returns false.
	 */
	private boolean isConfirmed() {
		boolean yes = false;
		String response = lineFromReader();
		if (in != System.in) {
			// Echo the response when it is not typed on the console
			out.print(response);
		}
		if (getNls("Yes.Text").equals(response)) {
			yes = true;
		} else {
			out.println(getNls("Prompt.OperationCancelled.Text"));
		}
		out.println();
		return yes;
	}

	private static final String[] getOptionAliases(String option) {
		return getOptionAliases("", option);
	}

	/**
	 * Builds the catalog key prefix + "Option." + option with its first letter capitalized +
	 * ".Aliases", so "clear" looks up "Option.Clear.Aliases". The found text is split on '|' into
	 * aliases; a missing message yields the option name as the only alias.
	 */
	public static final String[] getOptionAliases(String prefix, String option) {
		String options = getNls(prefix + "Option." + option.substring(0, 1).toUpperCase() + option.substring(1) + ".Aliases");
		if (options.startsWith("!") && options.endsWith("!")) // !...!: no message found
			return new String[] { option };
		else
			return options.split("\\|");
	}

	/**
	 * Always stored for scripts to read through getSuccessString; printed only outside scripting
	 * mode.
	 */
	public void setSuccessString(String s) {
		m_successString = s;
		if (!scriptingMode) {
			out.println(s);
		}
	}

	public PrintStream getResultPrintStream() {
		// Callers must accept null, which signals scripting mode and that results should not be
		// printed.
		return scriptingMode ? null : out;
	}

	protected void setError(int errorCode, String errorString) { // m_errorCode != 0 means error
		m_errorCode = errorCode;
		m_errorString = errorString;
		if (!scriptingMode) {
			out.println(errorString);
		}
	}

	public final String getSuccessString() {
		return m_successString;
	}

	public final int getErrorCode() {
		return m_errorCode;
	}

	public final String getErrorString() {
		return m_errorString;
	}

	protected void clearError() {
		m_errorCode = 0;
		// Both texts become "", not null, so callers may read them without a null check.
		m_errorString = m_successString = "";
	}

	// To send a "ping" to the server
	@Override
	public void run() {
		while (true) {
			try {
				if (m_serverConnection != null && m_serverConnection.isConnected() && m_transport != null && m_transport.isConnected()) {
					m_transport.executeMessage(m_messageFactory.createConnectMessage());
				}
				Thread.sleep(58 * 60 * 1000); // every 58 minutes
			} catch (InterruptedException exception) {
			} catch (Throwable exception) {
				lostConnection();
			}
		}
	}

	@Override
	public void write(int b) throws IOException {
	}

	@Override
	public void write(byte b[], int off, int len) throws IOException {
		// Tee stream target: each block goes first to the original console, then to the tee file.
		initialOut.write(b, off, len);
		teeOutput.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		// Flushes both targets so the console and the tee file stay in step.
		initialOut.flush();
		teeOutput.flush();
	}

	@Override
	public void close() throws IOException {
		// Closes both targets; called when execute closes out at the end.
		initialOut.close();
		teeOutput.close();
	}
	
	private final void writeAdminLogCommand(String text) {
		if (adminOdtLog != null) {
			adminOdtLog.println("Command: " + text);
		}
	}
	
	private final void writeAdminLogSuccess(String text) {
		if (adminOdtLog != null) {
			adminOdtLog.println("-> " + text + " succeeded");
		}
	}
	
	private final void writeAdminLogError(int code, String text) {
		// Set even without a log file, so any logged error changes the final return code.
		globalRC = 100;
		if (adminOdtLog != null) {
			adminOdtLog.println("->Error: " + code + " (" + text + ")");
		}
	}

	/**
	 * Line editor for raw terminal input: fillInputBuffer collects key codes from the native
	 * layer, edits the line in place, redraws it on System.out and returns it ending in '\n',
	 * which read then hands out to the BufferedReader in chunks. It keeps up to 64 history
	 * entries, supports insert and overwrite modes, and sizes cursor moves by display columns so
	 * wide CJK characters move two columns.
	 */
	private static class UnixttyReader extends Reader {
		/**
		 * input is the line being edited and cursor an index into it; prevInput and prevCursor
		 * describe what is currently drawn so drawLine can erase it.
		 */
		private char input[];
		/**
		 * The finished line still being handed out by read, with inputPosition as the next char to
		 * hand out.
		 */
		private char inputChars[];
		private int cursor;
		private int prevCursor;
		private int inputPosition;
		private char prevInput[];
		private boolean overwriteMode;
		private boolean echoMode;

		private final List<char[]> history;
		private final int historyMaxSize;
		/**
		 * Index of the history entry shown by Up/Down; history.size() means past the newest entry.
		 */
		private int historyIndex;

		public UnixttyReader() {
			echoMode = true;
			history = new ArrayList<>();
			historyMaxSize = 64;
		}

		@Override
		public void close() throws IOException {
		}

		public void setEcho(boolean value) {
			echoMode = value;
		}

		@Override
		public int read(char[] cbuf, int off, int len) throws IOException {
			if (inputChars == null) {
				inputChars = fillInputBuffer();
				inputPosition = 0;
			}
			int readChars = 0;
			for (int i = 0; i < len && inputPosition < inputChars.length; i++) {
				cbuf[off + i] = inputChars[inputPosition++];
				readChars++;
			}
			if (inputPosition == inputChars.length) {
				inputChars = null;
			}
			return readChars == 0 ? -1 : readChars;
		}

		/**
		 * Reads one code at a time and returns only on newline; every other key edits input and
		 * redraws the affected part of the screen.
		 */
		private char[] fillInputBuffer() {
			input = new char[0];
			inputPosition = 0;
			prevInput = new char[0];

			cursor = 0;
			prevCursor = 0;

			while (true) {
				int cTTY = Util.getTerminalCharacter();
				// An escape sequence is ARROW_START, then ARROW_PREFIX or O_PREFIX, then one final
				// code; any other second code is dropped with the escape.
				if (cTTY == ARROW_START) {
					cTTY = Util.getTerminalCharacter();
					if (cTTY == ARROW_PREFIX || cTTY == O_PREFIX) {
						cTTY = Util.getTerminalCharacter();
						if (cTTY == ARROW_UP) {
							// History is browsed only with echo on, so recalled lines never appear
							// while a password is being typed.
							if (echoMode) {
								if (history.size() > 0 && historyIndex > 0) {
									prevInput = input.clone();
									prevCursor = cursor;
									input = history.get(--historyIndex).clone();
									cursor = input.length;
									drawLine();
								}
							}
						} else if (cTTY == ARROW_DOWN) {
							if (echoMode && historyIndex + 1 < history.size()) {
								prevInput = input.clone();
								prevCursor = cursor;
								input = history.get(++historyIndex).clone();
								cursor = input.length;
								drawLine();
							}
						} else if (cTTY == ARROW_LEFT) {
							if (cursor > 0) {
								// Moves left by backspaces equal to the width of the char left of
								// the cursor: one for ASCII, two for a wide CJK char.
								printChars((char) 8, countCols(input[cursor - 1]));

								flushConsole();
								cursor--;
							}
						} else if (cTTY == ARROW_RIGHT) {
							if (cursor < input.length) {
								printChar(input[cursor]);

								flushConsole();
								cursor++;
							}
						} else if (cTTY == HOME_CODE) {
							if (cursor > 0) {
								// Home backs up over the columns of everything before the cursor,
								// for example 3 for "abc" with the cursor at the end.
								printChars((char) 8, countCols(input, 0, cursor));

								flushConsole();
								cursor = 0;
							}
						} else if (cTTY == END_CODE) {
							if (cursor < input.length) {
								// End reprints the tail after the cursor, which moves the terminal
								// cursor to the end.
								printChars(input, cursor, input.length - cursor);

								flushConsole();
								cursor = input.length;
							}

						} else if (cTTY == DEL_THIRD) {
							cTTY = Util.getTerminalCharacter(); // Read char "7e"
							deleteOrBackspace(true);
						} else if (cTTY == INSERT_CODE) {
							cTTY = Util.getTerminalCharacter(); // Read char "7e"
							// Toggles overwrite mode, which lasts across lines until toggled
							// again.
							overwriteMode = !overwriteMode;
						}
					} else {
						// Ignore unsupported codes
						continue;
					}
				} else if (cTTY == 127 || cTTY == 8) { // Delete
					// Both codes act as backspace, removing the char left of the cursor.
					deleteOrBackspace(false);
				} else if (cTTY == 9) { // Tab
					continue;
				} else if (cTTY == 10) { // New Line
					if (echoMode) {
						// Only echoed lines enter history, so passwords never do; the newline is
						// added after this, so history holds lines without it.
						addToHistory();
					}
					input = Arrays.copyOf(input, input.length + 1);
					input[input.length - 1] = (char) cTTY;
					printChar((char) cTTY);

					// The returned line keeps its '\n' so the BufferedReader sees a complete line.
					return input;
				} else { // Utf-8 decoding

					char c = 0;
					// Decodes UTF-8 from the high nibble of the first byte: 0–7 is one byte; 12
					// and 13 take 5 bits plus 6 from the next byte, so C3 A9 gives 0xE9; 14 takes
					// 4+6+6 bits, so E4 B8 AD gives 0x4E2D. Any other first byte leaves c at 0 and
					// is ignored.
					int i = cTTY >> 4;
					switch (i) {
					case 7: // Standard character
					case 6:
					case 5:
					case 4:
					case 3:
					case 2:
					case 1:
					case 0:
						c = (char) cTTY;
						break;
					case 13: // Two-byte sequences
					case 12:
						c = (char) (((cTTY & 0x1F) << 6) | (Util.getTerminalCharacter() & 0x3F));
						break;
					case 14: // CJKs
						c = (char) (((cTTY & 0xF) << 12) | ((Util.getTerminalCharacter() & 0x3F) << 6) | (((Util.getTerminalCharacter() & 0x3F) << 0)));
						break;
					}
					if (c != 0) {
						// Overwrite replaces the char under the cursor; at the end of the line it
						// falls back to inserting.
						if (overwriteMode && cursor < input.length) {
							printChar(c);
							input[cursor++] = c;
						} else {
							if (cursor < input.length) {

								// Width of the old tail, which ends up to the right of the new
								// char; after reprinting from the insertion point the cursor backs
								// up that far. Inserting 'b' into "ac" at index 1 prints "bc" and
								// backs up 1.
								int lineLength = countCols(input, cursor, input.length - cursor);

								char[] oldInput = input;

								input = new char[input.length + 1];

								System.arraycopy(oldInput, 0, input, 0, cursor);

								input[cursor] = c;

								System.arraycopy(oldInput, cursor, input, cursor + 1, oldInput.length - cursor);

								printChars(input, cursor, input.length - cursor);
								printChars((char) 8, lineLength);

							} else {
								input = Arrays.copyOf(input, input.length + 1);
								input[input.length - 1] = c;
								printChar(c);
							}
							cursor++;
						}
						flushConsole();
					}
				}
			}
		}

		/**
		 * Deletes the character under the cursor or the one to its left.
		 * 
		 * @param value: true if the Del key is pressed
		 */
		private void deleteOrBackspace(boolean value) {
			// nbmove holds the columns freed by the removed char; they are blanked after the tail
			// is redrawn, then the cursor backs up over tail and blanks. Backspace at the end of
			// "abc": nbmove 1, input "ab", one backspace, no tail, one space, one backspace.
			boolean update = false;
			int nbmove = 0;
			if (value) { // Delete
				if (cursor < input.length) {

					// Calculate the shift to the left
					nbmove = countCols(input[cursor]);

					char[] oldInput = input;
					input = new char[input.length - 1];
					// Insert before the deleted character
					System.arraycopy(oldInput, 0, input, 0, cursor);

					// Insert behind the deleted character
					System.arraycopy(oldInput, cursor + 1, input, cursor, oldInput.length - (cursor + 1));

					update = true;
				}
			} else {
				if (cursor > 0) {

					nbmove = countCols(input[cursor - 1]);

					char[] oldInput = input;
					input = new char[input.length - 1];

					System.arraycopy(oldInput, 0, input, 0, cursor - 1);
					System.arraycopy(oldInput, cursor, input, cursor - 1, oldInput.length - cursor);
					cursor--;

					printChars((char) 8, nbmove);
					update = true;

				}
			}
			if (update) {
				// Let's refresh the display
				// Display of the rest of the line supplemented by spaces over the removed columns
				if (cursor < input.length) {
					printChars(input, cursor, input.length - cursor);
				}
				printChars((char) 32, nbmove);
				flushConsole();

				// Number of shift characters to position the cursor on the position where it was
				// previously
				int nbmoveCursor = nbmove;
				if (cursor < input.length) {
					nbmoveCursor += countCols(input, cursor, input.length - cursor);
				}

				printChars((char) 8, nbmoveCursor);
				flushConsole();
			}
		}

		/**
		 * Skips empty lines and repeats of the newest entry, drops the oldest entry beyond 64, and
		 * resets historyIndex so the next Up shows the newest line.
		 */
		private void addToHistory() {
			if (input.length > 0) {
				char[] copyIn = input.clone();
				if (history.isEmpty() || !Arrays.equals(copyIn, history.get(history.size() - 1))) {
					history.add(copyIn);
					while (history.size() > historyMaxSize)
						history.remove(0);
				}
			}
			historyIndex = history.size();
		}

		/**
		 * Replaces the drawn line with input: backs up prevCursor's columns to the line start,
		 * prints input, blanks leftover columns, then backs up to cursor. From "hello" with the
		 * cursor at the end to "hi": back 5, print "hi", 3 spaces, back 3.
		 */
		private void drawLine() {

			// Move cursor to start of line
			int dropLength = Math.max(countCols(prevInput, 0, prevCursor), 0);
			if (dropLength > 0) {
				printChars((char) 8, dropLength);
				flushConsole();
			}

			// Display line
			printChars(input);

			// Count the overwrite line
			int overwriteLine = Math.max(countCols(prevInput, 0, prevInput.length) - countCols(input, 0, input.length), 0);
			if (overwriteLine > 0) {
				printChars((char) 32, overwriteLine);
			}
			flushConsole();

			// Compute the number of move back chars
			int backCharNb = overwriteLine;
			if (cursor < input.length) {
				backCharNb += countCols(input, cursor, input.length - cursor);
			}

			// Set the cursor at the right place
			if (backCharNb > 0) {
				printChars((char) 8, backCharNb);
				flushConsole();
			}
			prevInput = input.clone();
			prevCursor = cursor;
		}

		/**
		 * Sums display widths of length chars starting at i.
		 */
		private final int countCols(char[] line, int i, int length) {
			int count = 0;
			for (int x = i; x < i + length; x++) {
				count += countCols(line[x]);
			}
			return count;
		}

		private static final int countCols(char c) {
			// Width 1 by default; 2 for the wide ranges listed below.
			int count = 1;

			if ((c >= 0x1100 && (c <= 0x115f || // Hangul Jamo
					c == 0x2329 || c == 0x232a || (c >= 0x2e80 && c <= 0xa4cf && c != 0x303f) || // CJK Radicals Supplement
																									// .. Yi
					(c >= 0xac00 && c <= 0xd7a3) || // Hangul Syllables
					(c >= 0xf900 && c <= 0xfaff) || // CJK Compatibility Ideographs
					(c >= 0xfe10 && c <= 0xfe19) || // Vertical forms
					(c >= 0xfe30 && c <= 0xfe6f) || // CJK Compatibility Forms
					(c >= 0xff00 && c <= 0xff60) || // Fullwidth Forms
					(c >= 0xffe0 && c <= 0xffe6) || (c >= 0x20000 && c <= 0x2fffd) || // Not defined characters
					(c >= 0x30000 && c <= 0x3fffd) // Not defined characters
			))) {
				// Extended CJKs occupy 2 columns
				count++;
			}
			return count;
		}

		/**
		 * nb of zero or less prints nothing; like every print helper here it writes straight to
		 * System.out, so echo never reaches a redirected or tee stream.
		 */
		private final void printChars(char c, int nb) {
			if (nb == 1) {
				printChar(c);
			} else if (nb > 1) {
				char[] buff = new char[nb];
				Arrays.fill(buff, c);
				if (echoMode) {
					System.out.print(buff);
				}
			}
		}

		private final void printChar(char c) {
			if (echoMode) {
				System.out.print(c);
			}
		}

		private final void printChars(char[] c) {
			if (echoMode) {
				System.out.print(c);
			}
		}

		private final void printChars(char[] c, int off, int len) {
			if (echoMode) {
				// Copies the slice because PrintStream.print takes a whole char array.
				System.out.print(Arrays.copyOfRange(c, off, off + len));
			}
		}

		private static final void flushConsole() {
			System.out.flush();
		}

		/**
		 * Codes compared in fillInputBuffer after ARROW_START and a prefix; DEL_THIRD and
		 * INSERT_CODE are followed by one more code that is read and discarded.
		 */
		private static final int ARROW_START = 27;
		private static final int ARROW_PREFIX = 91;
		private static final int ARROW_LEFT = 68;
		private static final int ARROW_RIGHT = 67;
		private static final int ARROW_UP = 65;
		private static final int ARROW_DOWN = 66;

		private static final int O_PREFIX = 79;

		private static final int HOME_CODE = 72;
		private static final int END_CODE = 70;
		private static final int DEL_THIRD = 51;
		private static final int INSERT_CODE = 50;
	}

	/**
	 * Hidden command, registered only with the KeyStore option, that keeps two host-to-login maps,
	 * one for full and one for read-only operations, and saves them to an encrypted file after
	 * every change. Its command drops saved entries for the listed hosts, or for all hosts when
	 * none are given.
	 */
	private static class KeyStoreAction extends AdminAction {

		/**
		 * The clear option takes any number of host names, including none.
		 */
		private final OptionDesc availableOptions[] = { OptionDesc.NOCOMMANDPARAMETER,
				new OptionDesc(getOptionAliases("clear"), 0, Integer.MAX_VALUE, new OptionDesc.ValueType[0]), };

		private String keyStoreFilePath;

		public KeyStoreAction(AdminConsole adminConsole) {
			super(adminConsole, "KeyStoreCommand");
		}

		@Override
		public boolean execute(CommandLineParser.Fragment[] fragments) {
			String[] hostnames;
			// fragments[1] holds the clear option's values; an empty list empties both maps.
			if ((hostnames = fragments[1].getStringValues()).length == 0) {
				clearAll();
			} else {
				for (String hostname : hostnames) {
					clearAuthentication(hostname);
				}
			}
			writeKeyStore();
			return true;
		}

		@Override
		public boolean isOfficial() {
			return false;
		}

		@Override
		public OptionDesc[] getOptionDescriptions() {
			return availableOptions;
		}

		/**
		 * AES key taken from the first 16 bytes of SHA-256 over the lowercased absolute file path
		 * followed by the lowercased user name, so a file that is moved, renamed or read by
		 * another user does not decrypt.
		 */
		private static final Cipher cipher(File file, int mode) throws GeneralSecurityException {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			sha256.update(file.getAbsolutePath().toLowerCase().getBytes());
			sha256.update(System.getProperty("user.name").toLowerCase().getBytes());
			cipher.init(mode, new SecretKeySpec(sha256.digest(), 0, 16, "AES"), new IvParameterSpec(new byte[16]));
			return cipher;
		}

		private void readKeyStore(String file) {
			// Without a path the file is named keyStoreFileName under the preference directory.
			keyStoreFilePath = file == null ? PreferenceLocation.getPreferencePath().concat(File.separator).concat(keyStoreFileName) : file;
			File tmpFile = new File(keyStoreFilePath);
			// A missing, unreadable or empty file leaves both maps empty without an error.
			if (tmpFile.canRead() && tmpFile.length() > 0) {
				try {
					Cipher cipher = cipher(tmpFile, Cipher.DECRYPT_MODE);

					try (FileInputStream fis = new FileInputStream(tmpFile)) {
					CipherInputStream cis = new CipherInputStream(fis, cipher);

					DataInputStream dis = new DataInputStream(cis);
					// Layout: marker, version, then a count followed by host/login pairs for the
					// full map and again for the restricted map. A wrong marker or a version above
					// keyStoreVersion leaves the maps empty.
					if (keyStoreMarker.equals(dis.readUTF())) {
						int iversion = dis.readInt();
						if (keyStoreVersion >= iversion) {
							int nb = dis.readInt();
							while (nb-- > 0) {
								basicAuthenticationsFull.put(dis.readUTF(), dis.readUTF());
							}
							nb = dis.readInt();
							while (nb-- > 0) {
								basicAuthenticationsRestricted.put(dis.readUTF(), dis.readUTF());
							}
						}
					}
					dis.close();
					}
				} catch (Exception exception) {
					// Any failure, such as wrong key or truncated data, is reported and both maps
					// are emptied, discarding entries already read.
					System.out.println(getNls("ErrorRead.Text", tmpFile, exception.getMessage()));
					
					clearAll();
				}
			}
		}

		/**
		 * Once a write fails, later writes in this session are skipped so the error is printed
		 * only once.
		 */
		private boolean writableFile = true;

		/**
		 * Rewrites the whole file in the layout readKeyStore expects, creating parent directories
		 * first.
		 */
		private void writeKeyStore() {

			if (writableFile) {
				File tmpFile = new File(keyStoreFilePath);

				// Create the parents directories
				File parentFile = tmpFile.getParentFile();
				if (parentFile != null) {
					parentFile.mkdirs();
				}

				try {

					Cipher cipher = cipher(tmpFile, Cipher.ENCRYPT_MODE);

					try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
					CipherOutputStream cos = new CipherOutputStream(fos, cipher);
					DataOutputStream dos = new DataOutputStream(cos);
					dos.writeUTF(keyStoreMarker);
					dos.writeInt(keyStoreVersion);
					dos.writeInt(basicAuthenticationsFull.size());
					for (String hostname : basicAuthenticationsFull.keySet()) {
						dos.writeUTF(hostname);
						dos.writeUTF(basicAuthenticationsFull.get(hostname));
					}
					dos.writeInt(basicAuthenticationsRestricted.size());
					for (String hostname : basicAuthenticationsRestricted.keySet()) {
						dos.writeUTF(hostname);
						dos.writeUTF(basicAuthenticationsRestricted.get(hostname));
					}
					dos.close();
					}

					// Sets owner read and write permission after every save.
					tmpFile.setWritable(true, true);
					tmpFile.setReadable(true, true);
				} catch (Exception exception) {
					System.out.println(getNls("ErrorWrite1.Text", tmpFile, exception.getMessage()));

					/* Don't try anymore to write here */
					writableFile = false;
				}
			}
		}

		/**
		 * Logins for read-only operations go to the restricted map, others to the full map; the
		 * file is saved immediately.
		 */
		private void setBasicAuthentication(String serverAdress, String login, boolean isReadOnlyOperation) {
			if (isReadOnlyOperation) {
				basicAuthenticationsRestricted.put(serverAdress, login);
			} else {
				basicAuthenticationsFull.put(serverAdress, login);
			}
			writeKeyStore();
		}

		private String getBasicAuthentication(String serverAdress, boolean isReadOnlyOperation) {
			// Returns null when the host has no entry in the chosen map.
			return isReadOnlyOperation ? basicAuthenticationsRestricted.get(serverAdress) : basicAuthenticationsFull.get(serverAdress);
		}

		private void clearAll() {
			basicAuthenticationsFull.clear();
			basicAuthenticationsRestricted.clear();
		}

		private void clearAuthentication(String serverAdress) {
			basicAuthenticationsFull.remove(serverAdress);
			basicAuthenticationsRestricted.remove(serverAdress);
		}

		private Map<String, String> basicAuthenticationsFull = new HashMap<>();
		private Map<String, String> basicAuthenticationsRestricted = new HashMap<>();
	}

	/**
	 * Dot-prefixed on non-Windows systems.
	 */
	private static final String keyStoreFileName = System.getProperty("os.name").indexOf("Windows") != -1 ? "LicenseAdmin.ks" : ".LicenseAdmin.ks";
	private static final String keyStoreMarker = "DSLS keyStore";
	/**
	 * Files written with a greater version are ignored when read.
	 */
	private static final int keyStoreVersion = 1;

	protected String getCredentials(String host, boolean isReadOnlyOperation) {
		// NoPasswordPrompt disables saved credentials, returning null so callers get no stored
		// login.
		if (donotPromptForPassword) {
			return null;
		}
		return keyStoreAction == null ? null : keyStoreAction.getBasicAuthentication(host, isReadOnlyOperation);
	}

	protected void setCredentials(String serverAdress, String login, boolean isReadOnlyOperation) {
		// Saves only when a key store is loaded and password prompting is allowed.
		if (!donotPromptForPassword && keyStoreAction != null) {
			keyStoreAction.setBasicAuthentication(serverAdress, login, isReadOnlyOperation);
		}
	}

	/**
	 * Maps a parse failure to localized text, using the option-specific message when the exception
	 * names an option. Reasons not listed, such as EOF or EMPTY, yield null.
	 */
	private final static String getErrorMessage(CommandLineParserException exception) {

		switch (exception.getReason()) {
		case UNKNOWNCOMMAND:
			return getNls("UnknownCommand.Text", exception.getCommand());
		case EMPTYOPTION:
		case UNKNOWNOPTION:
			return getNls("UnknownOption.Text", exception.getOption());
		case DUPLICATEOPTION:
			return getNls("Option.Duplicate.Text", exception.getOption());
		case MISSINGOPTION:
			return getNls("Option.Missing.Text", exception.getOption());
		case NOPARAM:
			return exception.getOption().isEmpty() ? getNls("Option.NoParam.Text") : getNls("Option.NoParamForOption.Text", exception.getOption());
		case INVALIDNUMBEROFPARAMS:
			return exception.getOption().isEmpty() ? getNls("Option.InvalidNumberOfParams.Text") : getNls("Option.InvalidNumberOfParamsForOption.Text", exception.getOption());
		case EMPTYSTRING:
			return getNls("UnknownOption.Text", exception.getOption());
		case NOTPOSITIVEINTEGER:
			return exception.getOption().isEmpty() ? getNls("Option.InvalidInteger.Text", exception.getValue()) : getNls("Option.InvalidIntegerForOption.Text", exception.getValue(), exception.getOption());
		case NOTPORTNUMBER:
			return exception.getOption().isEmpty() ? getNls("Option.InvalidPortNumber.Text", exception.getValue()) : getNls("Option.InvalidPortNumberForOption.Text", exception.getValue(),
					exception.getOption());
		case NOTBOOLEAN:
			return exception.getOption().isEmpty() ? getNls("Option.InvalidBoolean.Text", exception.getValue(), AdminAction.yesText, AdminAction.noText)
					: getNls("Option.InvalidBooleanForOption.Text", exception.getValue(), exception.getOption(), AdminAction.yesText, AdminAction.noText);
		case INVALIDDATE:
			return exception.getOption().isEmpty() ? getNls("Option.InvalidDate.Text", exception.getValue()) : getNls("Option.InvalidDateForOption.Text", exception.getValue(), exception.getOption());
		case INVALIDCHOICE: {
			// Choices are split for "a, b or c" sentences: ["low","mid","high"] gives "low, mid"
			// and "high".
			String firstChoices = getFirstChoices(exception.getChoiceValues());
			String lastChoice = getLastChoice(exception.getChoiceValues());
			return exception.getOption().isEmpty() ? getNls("Option.InvalidChoice.Text", exception.getValue(), firstChoices, lastChoice)
					: getNls("Option.InvalidChoiceForOption.Text", exception.getValue(), exception.getOption(), firstChoices, lastChoice);
		}
		case NOTEDITORID:
			return getNls("Option.InvalidEditorId.Text", exception.getValue());
		case NOTLICENSEID:
			return getNls("Option.InvalidLicenseId.Text", exception.getValue());
		case READONLYDIRECTORY:
			return getNls("Option.ReadOnlyDirectory.Text", exception.getValue());
		case DIRECTORYNOTFOUND:
			return getNls("Option.DirectoryNotFound.Text", exception.getValue());
		case READONLYFILE:
			return getNls("Option.ReadOnlyFile.Text", exception.getValue());
		case FILENOTFOUND:
			return getNls("Option.FileNotFound.Text", exception.getValue());
		case INVALIDFILE:
			return getNls("Option.InvalidFile.Text", exception.getValue());
		case INVALIDDIRECTORY:
			return getNls("Option.InvalidDirectory.Text", exception.getValue());
		case EXCLUSIVEOPTIONS:
			return getNls("Option.Exclusive.Text", getFirstChoices(exception.getChoiceValues()), getLastChoice(exception.getChoiceValues()));
		case MISSINGONEOFOPTIONS:
			return getNls("Option.MissingOneOf.Text", getFirstChoices(exception.getChoiceValues()), getLastChoice(exception.getChoiceValues()));
		}

		return null;
	}

	/**
	 * Joins all but the last choice with ", "; a single choice gives "".
	 */
	private static String getFirstChoices(Object[] choices) {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < choices.length - 1; i++) {
			if (i > 0) {
				stringBuilder.append(", ");
			}
			stringBuilder.append(String.valueOf(choices[i]));
		}
		return stringBuilder.toString();
	}

	private static String getLastChoice(Object[] choices) {
		// Expects a non-empty array.
		return String.valueOf(choices[choices.length - 1]);
	}

	/**
	 * Hidden "sleep" command that pauses the command loop for a whole number of seconds; it prints
	 * no help and always reports success.
	 */
	private static class SleepAction extends AdminAction {

		/**
		 * One positive-number value and no named options.
		 */
		private final OptionDesc availableOptions[] = { new OptionDesc(1, new OptionDesc.ValueType[] { OptionDesc.ValueType.OptPositiveNumber }), };

		public SleepAction(AdminConsole adminConsole) {
			super(adminConsole, "SleepAction");
		}

		@Override
		public String[] getCommandAliases() {
			return new String[] { "sleep" };
		}

		@Override
		public boolean execute(CommandLineParser.Fragment[] fragments) {

			// Seconds to milliseconds, so 5 gives 5000.
			long duration = fragments[0].getIntValue() * 1000;
			try {
				// An interrupt ends the pause early and still counts as success.
				Thread.sleep(duration);
			} catch (InterruptedException ignored) {
			}
			return true;
		}

		@Override
		public boolean isOfficial() {
			return false;
		}

		@Override
		public void printHelp() {
		}

		@Override
		public OptionDesc[] getOptionDescriptions() {
			return availableOptions;
		}
	}
}
