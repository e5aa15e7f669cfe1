/*
 * Runs an admin command that lists, extracts, extends or returns nomad token licenses held by the
 * connected nomad daemon. execute turns the parsed command-line fragments into typed values and
 * checks each operation's required and forbidden options and the quantity and duration ranges,
 * then passes the values to executeAction. executeCommand builds one IManageNomadLicense message,
 * asks the local daemon for its current licenses and, for every operation but List, opens a second
 * read-only connection to the license's provider. executeCmd connects to that provider, handling
 * password and certificate retries, sends it the operation and, when it grants, applies Add,
 * Replace or Remove on the local daemon. The value given to setTargetId is copied into each
 * message that executeCommand builds.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel;
import com.lanvebex.licensing.admin.interfaces.IConnect;
import com.lanvebex.licensing.admin.interfaces.IManageNomadLicense;
import com.lanvebex.licensing.admin.util.AuthenticationCertificate;
import com.lanvebex.licensing.client.interfaces.RequestError;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.CommercialType;
import com.lanvebex.licensing.data.ComputerId;
import com.lanvebex.licensing.data.ExtendedModelType;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.NomadLicense;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.exceptions.AuthenticationException;
import com.lanvebex.licensing.exceptions.ServerAuthenticationRequired;
import com.lanvebex.licensing.util.StringUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.StringJoiner;

// console & scripting actions of daemon
public class ManageNomadServerAction extends AdminAction
{
	/**
	 * Fills the per-operation tables, indexed by Op ordinal. Each number is a position in
	 * availableOptions. For example Extract requires 5 (provider), 10 (feature), 13 (quantity) and
	 * 8 (duration) and forbids 6 (licenseId). Both tables have 4 rows, so these four Op constants
	 * must have ordinals 0 to 3.
	 */
	public ManageNomadServerAction (AdminConsole console)
	{
		super (console, "ManageNomadServerCommand");
		requiredOptions [IManageNomadLicense.Op.List.ordinal ()] = new int[] {};
		requiredOptions [IManageNomadLicense.Op.Extract.ordinal ()] = new int[] {5, 10, 13, 8};
		requiredOptions [IManageNomadLicense.Op.Extend.ordinal ()] = new int[] {6, 8};
		requiredOptions [IManageNomadLicense.Op.Restitute.ordinal ()] = new int[] {6};
		forbiddenOptions = new int[4][];
		// List accepts no option from 5 to 14.
		forbiddenOptions [IManageNomadLicense.Op.List.ordinal ()] = new int[] { 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
		forbiddenOptions [IManageNomadLicense.Op.Extract.ordinal ()] = new int[] {6};
		forbiddenOptions [IManageNomadLicense.Op.Extend.ordinal ()] = new int[] { 5, 9, 10, 11, 12, 13};
		forbiddenOptions [IManageNomadLicense.Op.Restitute.ordinal ()] = new int[] { 5, 7, 8, 9, 10, 11, 12, 13};
	}

	@Override
	public OptionDesc[] getOptionDescriptions () {return availableOptions;}
	@Override
	public int[] getMutuallyEclusiveOptions () {return mutuallyExclusiveOptionIndices;}
	/**
	 * Both getters return the same four operation indices, so one array marks them as exclusive
	 * and as the set of which one is required.
	 */
	@Override
	public int[] getRequiredOneOfOptions () {return mutuallyExclusiveOptionIndices;}

	/**
	 * op is used unchecked below, so it relies on one of options 1 to 4 having been entered.
	 */
	@Override
	public boolean execute (CommandLineParser.Fragment[] fragments)
	{
		IManageNomadLicense.Op op = null;
		String providerHost = null;
		Integer providerPort = null;
		String customer = null;
		UID licenseId = null;
		String keyword = null;
		Integer duration = null;
		UID editorId = null;
		String feature = null;
		CommercialType commercialType = null;
		String pricingStruct = null;
		Integer quantity = null;
		// Each case number is the option's position in availableOptions. Case 5 reads two values,
		// host then port.
		for (CommandLineParser.Fragment fragment : fragments) switch (fragment.getOptionIndex ())
		{
		case 1: op = IManageNomadLicense.Op.List; break;
		case 2: op = IManageNomadLicense.Op.Extract; break;
		case 3: op = IManageNomadLicense.Op.Extend; break;
		case 4: op = IManageNomadLicense.Op.Restitute; break;
		case 5: providerHost = fragment.getStringValue (0); providerPort = fragment.getIntValue (1); break;
		case 6: licenseId = fragment.getUID (); break;
		case 7: keyword = fragment.getStringValue (); break;
		case 8: duration = fragment.getIntValue (); break;			// in days
		case 9: editorId = fragment.getUID (); break;
		case 10: feature = fragment.getStringValue (); break;
		// The choice index follows the order of CommercialType.values(), the same array the option
		// was built from.
		case 11: commercialType = CommercialType.values () [fragment.getChoiceIndex ()]; break;
		case 12: pricingStruct = fragment.getStringValue (); break;
		case 13: quantity = fragment.getIntValue (); break;
		case 14: customer = fragment.getStringValue (); break;
		}
		// Maps op back to its option index (List 1, Extract 2, Extend 3, anything else 4) to quote
		// the spelling the user typed in error messages.
		final String opString = getEnteredOption (op == IManageNomadLicense.Op.List ? 1 : (op == IManageNomadLicense.Op.Extract ? 2 : op == IManageNomadLicense.Op.Extend ? 3 : 4), fragments);
		StringJoiner needed = new StringJoiner (", ");
		// Each required option that is absent is reported by its first alias. For example Extend
		// without a duration adds "-" plus the first duration alias.
		for (int optionIndex : requiredOptions [op.ordinal ()]) if (Arrays.stream (fragments).mapToInt (CommandLineParser.Fragment::getOptionIndex).anyMatch (index -> index == optionIndex)) ; else needed.add ("-" + availableOptions [optionIndex].getOptionAliases () [0]);
		if (needed.length () > 0) setError (15, getNls ("Error.MissingOption.Text", needed, opString));
		else
		{
			StringJoiner forbidden = new StringJoiner (", ");
			// Forbidden options are reported as the user spelled them, not by their first alias.
			for (int optionIndex : forbiddenOptions [op.ordinal ()]) if (getEnteredOption (optionIndex, fragments) == null);
			else forbidden.add (getEnteredOption (optionIndex, fragments));
			// Duration must be 1 to 30 days, the same bound as the seconds cap in executeCommand.
			if (forbidden.length () > 0) setError (15, getNls ("Error.ForbiddenOption.Text", forbidden, opString));
			else if ((quantity != null) && (quantity <= 0)) setError (15, getNls ("Error.Quantity.Text", quantity));
			else if ((duration != null) && ((duration <= 0) || (duration > 30))) setError (15, getNls ("Error.Duration.Text", duration));
			else
			{
				Object result;
				// The order of these values must match the order in which executeCommand reads
				// params. true selects console mode, and null means no command password. A
				// non-null result becomes the success text.
				if ((result = executeAction (IAdminChannel.Abilities.ManageNomad, op, providerHost, providerPort, customer, licenseId, keyword, duration, editorId, feature, commercialType, pricingStruct, quantity, true, null)) != null)
				{
					setSuccessString (String.valueOf (result));
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns "-" plus the option as the user entered it, or null when that option index is
	 * absent.
	 */
	private final String getEnteredOption (int optionIndex, CommandLineParser.Fragment[] fragments)
	{
		for (CommandLineParser.Fragment fragment : fragments) if (fragment.getOptionIndex () == optionIndex) return "-" + fragment.getOption ();
		return null;
	}

	/**
	 * The position in this array is the option index used by the switch, requiredOptions and
	 * forbiddenOptions. Entry 0 is the no-parameter placeholder. Position 2, spelled with the
	 * "generate" aliases, selects Extract.
	 */
	private final OptionDesc[] availableOptions = new OptionDesc[] {
			OptionDesc.NOCOMMANDPARAMETER,
			new OptionDesc (getOptionAliases ("list"), false, 0),
			new OptionDesc (getOptionAliases ("generate"), false, 0),
			new OptionDesc (getOptionAliases ("extend"), false, 0),
			new OptionDesc (getOptionAliases ("restitute"), false, 0),
			new OptionDesc (getOptionAliases ("provider"), false, 2,
					OptionDesc.ValueType.OptNotEmptyString,
					OptionDesc.ValueType.OptPortNumber),
			new OptionDesc (getOptionAliases ("licenseId"), false, 1,		// existing license id
					OptionDesc.ValueType.OptLicenseId),
			new OptionDesc (getOptionAliases ("keyword"), false, 1,
					OptionDesc.ValueType.OptNotEmptyString),
			new OptionDesc (getOptionAliases ("duration"), false, 1,		// in days (max 30)
					OptionDesc.ValueType.OptPositiveNumber),
			new OptionDesc (getOptionAliases ("editorId"), false, 1,
					OptionDesc.ValueType.OptEditorId),
			new OptionDesc (getOptionAliases ("feature"), false, 1,
					OptionDesc.ValueType.OptNotEmptyString),
			new OptionDesc (getOptionAliases ("commercialType"), false, CommercialType.values (),
					OptionDesc.ValueType.OptChoice),
			new OptionDesc (getOptionAliases ("pricingStruct"), false, 1,
					OptionDesc.ValueType.OptNotEmptyString),
			new OptionDesc (getOptionAliases ("quantity"), false, 1,
					OptionDesc.ValueType.OptPositiveNumber),
			new OptionDesc (getOptionAliases ("customer"), false, 1,
					OptionDesc.ValueType.OptNotEmptyString),
	};
	private final int[] mutuallyExclusiveOptionIndices = new int[] {1, 2, 3, 4};								// list, extract, extend, restitute
	/**
	 * Rows are indexed by Op ordinal and filled in the constructor.
	 */
	private final int[][] requiredOptions = new int[4][];
	private final int[][] forbiddenOptions;

	@Override
	protected Object executeCommand (Object[] params) throws IOException
	{
		// Only a writable nomad daemon is accepted. Both refusals use code 18.
		IAdminChannel commTransport = master.getTransport ();
		if (!commTransport.isNomad ()) return resultError (18, getNls ("Error.NotNomad.Text"));
		if (commTransport.isReadOnlyMode ()) return resultError (18, getNls ("Error.ReadOnly.Text"));
		// Reads params in the order execute passed them to executeAction.
		int index = 0;
		IManageNomadLicense.Op op = (IManageNomadLicense.Op) params [index++];	// list, extract, extend, restitute
		String providerHost = (String) params [index++];
		Integer providerPort = (Integer) params [index++];
		String customer = (String) params [index++];
		UID licenseId = (UID) params [index++];
		String keyword = (String) params [index++];
		Integer duration = (Integer) params [index++];
		UID editorId = (UID) params [index++];
		String feature = (String) params [index++];
		CommercialType commercialType = (CommercialType) params [index++];
		String pricingStruct = (String) params [index++];
		Integer quantity = (Integer) params [index++];
		boolean console = (Boolean) params [index++];
		String commandPassword = (String) params [index++];
		// This single message is first sent as List, then reused for the provider call and the
		// local update.
		IManageNomadLicense msg = (IManageNomadLicense) master.getMessageFactory ().createMessage (IManageNomadLicense.class);
		// now, initialize uninstantiated fields
		try
		{
			msg.setUser (System.getProperty ("user.name"));
			// The host name is lowercased. The IP is the local host's raw address bytes.
			msg.setHost (InetAddress.getLocalHost ().getHostName ().toLowerCase ());
			msg.setInternalId (commTransport.getNomadId ());
			msg.setIp (InetAddress.getLocalHost ().getAddress ());
			msg.setReleaseDate (0);	// default
			msg.setReleaseNumber (0);	// default
			// Without -editorId the default editor UID is used.
			msg.setEditorId (editorId == null ? CATLicenseData.EditorV6UID : editorId);
			if (feature != null) msg.setFeature (feature);
			msg.setModelType (ExtendedModelType.get (ModelType.Token));	// only nomad tokens
			msg.setCommercialType (commercialType);
			// A missing pricing structure is sent as an empty string, not null.
			msg.setPricingStruct (pricingStruct == null ? "" : pricingStruct);
			if (quantity != null) msg.setQuantity (quantity);
			// Days become seconds, capped at thirtyDays. For example 7 gives 604800. The long
			// arithmetic keeps the product from overflowing before the cap.
			if (duration != null) msg.setDuration ((int) Math.min (duration.longValue () * 24 * 60 * 60, thirtyDays));
			msg.setKeyword (StringUtils.emptyForNull (keyword));
			if (licenseId != null) msg.setLicenseId (licenseId);
			msg.setTargetId (nomadTargetId);
		}
		catch (UnknownHostException ohho) {}		// n/a
		// Lists the daemon's current licenses first. executeCmd later replaces this operation with
		// the requested one.
		msg.setOperation (IManageNomadLicense.Op.List);
		commTransport.executeMessage (msg);			// are currently applicable ones
		List<NomadLicense> list = msg.getNomadLicenseList ();
		NomadLicense nomadLicense = null;
		// List ends here and never contacts a provider.
		if (op == IManageNomadLicense.Op.List) return new LicenseResult (list.toArray (new NomadLicense [list.size ()]), false);
		else if (op != IManageNomadLicense.Op.Extract)
		{
			// Extend and Restitute must name a license the daemon holds now. Its stored provider
			// decides where to connect.
			nomadLicense = list.stream ().filter (n -> n.getLicenseId ().equals (licenseId)).findFirst ().orElse (null);
			// Code 15 reports a license id the daemon does not hold.
			if (nomadLicense == null) return resultError (15, getNls ("Error.LicenseId.Text", licenseId.toProductId ()));
		}
		// build a new connection based on master but on provider port/name from provided host
		IAdminChannel transport = master.transportFactory.createAdminTransport ();
		if (op == IManageNomadLicense.Op.Extract)
		{
			transport.setServerMachine (providerHost);
			transport.setAdminPort (providerPort);
			// Stored as "host:port", which is the form split apart below for existing licenses.
			msg.setProvider (providerHost + ":" + providerPort);
		}
		else
		{
			msg.setProvider (nomadLicense.getProvider ());
			String[] split = nomadLicense.getProvider ().split (":");
			transport.setServerMachine (split [0]);
			// The part after the first colon is parsed as the port.
			transport.setAdminPort (Integer.parseInt (split [1]));
		}
		// Each provider session is read-only and gets a freshly generated admin id.
		transport.setReadOnlyMode (true);
		transport.setAdminMode (console ? "console" : "script");
		transport.setAdminId (UID.generateUID ());
		try
		{
			// The finally block disconnects the provider transport on every return and exception.
			return executeCmd (op, transport, msg, licenseId, customer, console, commandPassword);
		}
		finally
		{
			transport.disconnect ();
		}
	}

	// 30 days
	private static final int thirtyDays = 30 * 24 * 60 * 60;

	/**
	 * Connects to the provider, retrying only after a password or customer certificate has been
	 * supplied, then runs op there and mirrors the granted result onto the local daemon through
	 * mainTransport.
	 */
	private Object executeCmd (IManageNomadLicense.Op op, IAdminChannel transport, IManageNomadLicense msg, UID licenseId, String reqCustomer, boolean console, String commandPassword) throws IOException
	{
		IAdminChannel mainTransport = master.getTransport ();
		String serverMachine = transport.getServerMachine ();
		int adminPort = transport.getAdminPort ();
		IConnect connectMsg = (IConnect) master.getMessageFactory ().createMessage (IConnect.class);
		boolean passwordTried = false;
		// Only the password and reason-1 certificate paths fall through to retry. Every other
		// failure returns.
		for (;;) try
		{
			transport.executeMessage (connectMsg);
			break;
		}
		catch (ServerAuthenticationRequired noPassword)
		{// a password is asked only once
			// The password is asked for at most once. Script mode without a command password fails
			// at once with code 3.
			if (passwordTried || (!console && (commandPassword == null))) return resultError (3, AdminConsole.getNls ("Error.InvalidPassword.Text"));
			// In console mode the master prompts for the password. Otherwise the command password
			// is used. Either one is trimmed.
			transport.setConnectionPassword ((console ? master.getPassword0 (getNls ("Prompt.EnterPassword.Text", serverMachine)) : commandPassword).trim ().toCharArray ());
			passwordTried = true;
		}
		catch (AuthenticationException noCertif)
		{// now, check if failure reason is due to missing certificate or not in case of other point of failure
			// Reason 1 is handled by looking up stored certificates and retrying with one of them.
			// Other reasons are reported.
			if (noCertif.getReason () == 1)
			{// try and retrieve authentication certificate to send it back after
				List<AuthenticationCertificate> certificates = AuthenticationCertificate.retrieve (certifMsg, "");
				if (certificates.isEmpty ()) return resultError (23, getNls ("Error.NoCertificate.Text", serverMachine));
				String customer = StringUtils.emptyForNull (reqCustomer);
				// With no customer given and exactly one certificate, that certificate's customer
				// is used.
				if (customer.isEmpty () && (certificates.size () == 1)) customer = certificates.get (0).getCustomerId ();
				final String matchId = customer;
				// Customer ids are matched ignoring case.
				AuthenticationCertificate matchCustomer = certificates.stream ().filter (cert -> cert.getCustomerId ().equalsIgnoreCase (matchId)).findFirst ().orElse (null);
				// A certificate whose customer id equals this fixed value is rejected like an
				// unmatched one.
				if ((matchCustomer == null) || matchCustomer.getCustomerId ().equals ("5E756A80-1C80-478D-B83A-1D5913677621"))
					return resultError (23, customer.isEmpty () ? getNls ("Error.MissingCustomer.Text", serverMachine) : getNls ("Error.InvalidCustomer.Text", customer));
				// Sets the matched customer's id and key on the transport, and the loop then
				// retries the connection.
				transport.setCustomerParams (matchCustomer.getCustomerId (), matchCustomer.getKey ());			// will override user-provided previous connection parameters
			}
			else
			{
				// Reasons 2 to 5 select specific message keys. Any other reason falls back to
				// CertFailure.
				int reason = noCertif.getReason ();
				return resultError (23, getNls ("Error." + (reason == 2 ? "CertNotRegistered" : reason == 3 ? "CertNotYetAvailable"
						: reason == 4 ? "CertExpired"
								: reason == 5 ? "CertRevoked" : "CertFailure") + ".Text", transport.getCustomer (), serverMachine));
			}
		}
		catch (Exception noConnection)		// whatever can go wrong (can't retrieve server's name, non available port, etc.)
		{
			// Any other connection failure returns code 6 with the host and port.
			return resultError (6, getNls ("Error.Connect.Text", serverMachine, adminPort));
		}
		// The provider must advertise the ManageNomad ability.
		if (!transport.hasAbility (IAdminChannel.Abilities.ManageNomad)) return resultError (19, getNls ("Error.NotSupported.Text", serverMachine));
		// process message similarly to what server sends
		String messageOnError = getNls ("LostConnection.Text", serverMachine);
		// Replaces the List operation left on the message by executeCommand.
		msg.setOperation (op);
		boolean result = false;
		if (op == IManageNomadLicense.Op.Extract)
		{// ask provider
			// executeProvider returns null after recording error 2. msg then stays null, and the
			// final line returns null.
			if ((msg = executeProvider (transport, msg, messageOnError)) != null)
				if (!msg.isGranted ()) return showError (msg.getError ());
				else
				{
					// The provider's granted answer is forwarded to the local daemon as Add.
					msg.setOperation (IManageNomadLicense.Op.Add);
					result = ((IManageNomadLicense) mainTransport.executeMessage (msg)).isSucceeded ();
				}
		}
		else if (op == IManageNomadLicense.Op.Extend)
		{// old license's UID is passed
			if ((msg = executeProvider (transport, msg, messageOnError)) != null)
				if (!msg.isGranted ()) return showError (msg.getError ());
				else
				{
					// For Extend, the granted answer replaces the old license locally.
					msg.setOperation (IManageNomadLicense.Op.Replace);
					result = ((IManageNomadLicense) mainTransport.executeMessage (msg)).isSucceeded ();
				}
		}
		else if (op == IManageNomadLicense.Op.Restitute)
		{// ask provider to restitute it, then remove from compo.ref.
			// Only console mode asks for confirmation. Declining returns an empty string without
			// contacting the provider.
			if (console) if (!master.isConfirmed (getNls ("Restitute.Confirm.Text", licenseId.toProductId ()))) return "";	// ask for confirmation
			if ((msg = executeProvider (transport, msg, messageOnError)) != null)
				if (!msg.isSucceeded ()) return showError (0);
				else
				{
					msg.setOperation (IManageNomadLicense.Op.Remove);
					result = ((IManageNomadLicense) mainTransport.executeMessage (msg)).isSucceeded ();
				}
		}
		// Returns null if the provider call failed (error already set), the success text if the
		// local update succeeded, or code 201 (FailedOnNomad).
		return msg == null ? null : result ? getNls ("Succeeded.Text") : showError (201);
	}

	/**
	 * Maps error codes to message key fragments. Codes below 100 are this class's own, 100 plus a
	 * RequestError ordinal covers server errors, and 200 and 201 are local failures. The size 202
	 * makes 201 the highest code.
	 */
	private static final String[] errorNlsMessage = new String[202];

	static
	{
		errorNlsMessage [0] = "NotRestituted";
		errorNlsMessage [1] = "AlreadyExtracted";
		errorNlsMessage [4] = "UnknownOfflineLicenseId";
		errorNlsMessage [200] = "FailoverNotOperational";
		errorNlsMessage [201] = "FailedOnNomad";
		// 100 plus each listed ordinal must stay below 202, or class initialisation fails with an
		// index error.
		for (RequestError error : EnumSet.of (RequestError.NoMoreAvailable, RequestError.UserNotAllowed, RequestError.HostNotAllowed, RequestError.IPNotAllowed,
				RequestError.FailoverNotGranted, RequestError.ExcessiveDuration, RequestError.OfflineInvalidKeyword, RequestError.OfflineExceedMaxDuration, RequestError.OfflineDisabledExtraction,
				RequestError.OfflineExtractionNotAllowed, RequestError.EditorNotRegistered, RequestError.CommercialTypeNotAvailable, RequestError.PricingStructNotAvailable)) errorNlsMessage [100 + error.ordinal ()] = error.name ();
		// These five errors all share the UnknownProduct message.
		for (RequestError error : EnumSet.of (RequestError.NamedUserNotWanted, RequestError.ConcurrentNotWanted, RequestError.UnknownProduct, RequestError.SiteNotWanted, RequestError.CreditNotWanted))
			errorNlsMessage [100 + error.ordinal ()] = "UnknownProduct";
	}

	/**
	 * A known code gives "Error.<key>.Text" with no arguments. A null entry or an out-of-range
	 * code keeps "Failed" with the code as its argument. For example 201 gives
	 * Error.FailedOnNomad.Text, and 57 gives Error.Failed.Text with 57.
	 */
	private Object showError (int errorCode)
	{
		String nls = "Failed";
		List<Object> params = new ArrayList<> ();
		params.add (errorCode);
		try
		{
			// An index outside 0 to 201 throws before the assignment, so nls stays "Failed" and
			// params still holds the code.
			nls = errorNlsMessage [errorCode];
			if (nls == null) nls = "Failed";
			else params.clear ();
		}
		catch (Exception dang) {}
		return resultError (15, getNls ("Error." + nls + ".Text", params.toArray ()));
	}

	/**
	 * Sends msg to the provider and returns its answer, or returns null after setting error code 2
	 * with the given lost-connection text.
	 */
	private IManageNomadLicense executeProvider (IAdminChannel transport, IManageNomadLicense msg, String messageOnError)
	{
		IManageNomadLicense answer = null;
		try
		{
			answer = (IManageNomadLicense) transport.executeMessage (msg);
		}
		catch (Exception serverFailed)
		{
			setError (2, messageOnError);
		}
		return answer;
	}

	/**
	 * Copied into each message as its target id. It stays null unless setTargetId is called first.
	 */
	private ComputerId nomadTargetId;

	public void setTargetId (ComputerId nomadTargetId)
	{
		this.nomadTargetId = nomadTargetId;
	}
}
