/*
 * Changes a server's configuration by fetching its current parameters, modifying them and sending
 * them back in a set-config message. Command-line use goes through parseOptions, which prompts for
 * passwords via managePasswords, applies the given options over the current values and asks for
 * confirmation. Programmatic use passes twelve positional values, where null means unchanged.
 * After the server accepts the change, the transport and console credentials and the admin port
 * are updated to the new values so the session keeps working.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IGetConfig;
import com.lanvebex.licensing.admin.interfaces.ISetConfig;
import com.lanvebex.licensing.data.ServerParametersStruct;
import com.lanvebex.licensing.util.Misc;

import java.io.IOException;

/**
 * Sets the configuration parameters of a server
 * 
 */
public class SetConfigAction extends AdminAction
{
	/**
	 * These are indices into availableOptions, whose index 0 is the no-command-parameter entry, so
	 * the numbers must stay aligned with the array order.
	 */
	private static final int optLicensingPort = 1;
	private static final int optAdminPort = 2;
	private static final int optPassword = 3;
	private static final int optRestrictedPassword = 4;
	private static final int optFailoverPort = 5;
	private static final int optFailoverMode = 6;
	private static final int optClusterName1 = 7;
	private static final int optClusterName2 = 8;
	private static final int optClusterName3 = 9;
	private static final int optEnableRemoteAdmin = 10;
	private static final int optEnableLicenseStats = 11;
	private static final int optAutomaticRecycle = 12;
	private static final int optEnableOffline = 13;

	/**
	 * The choice order gives indices 0 None, 1 Restricted and 2 Full, which parseOptions maps to
	 * the stored bytes 0, 2 and 1.
	 */
	private static final String[] remoteAdminChoices = new String[]{AdminConsole.getNls("None.Text"), AdminConsole.getNls("Restricted.Text"), AdminConsole.getNls("Full.Text")};

	private final OptionDesc[] availableOptions = new OptionDesc[]{
			OptionDesc.NOCOMMANDPARAMETER,
			new OptionDesc(getOptionAliases("licensingPort"), false, 1, OptionDesc.ValueType.OptPortNumber),
			new OptionDesc(getOptionAliases("adminPort"), false, 1, OptionDesc.ValueType.OptPortNumber),
			new OptionDesc(getOptionAliases("password"), false, 0),
			new OptionDesc(getOptionAliases("restrictedPassword"), false, 0),
			new OptionDesc(getOptionAliases("failoverPort"), false, 1, OptionDesc.ValueType.OptPortNumber),
			new OptionDesc(getOptionAliases("failoverMode"), false, 1, OptionDesc.ValueType.OptBoolean),
			new OptionDesc(getOptionAliases("clusterName1"), false, 1),
			new OptionDesc(getOptionAliases("clusterName2"), false, 1),
			new OptionDesc(getOptionAliases("clusterName3"), false, 1),
			new OptionDesc(getOptionAliases("enableRemoteAdmin"), false, remoteAdminChoices, OptionDesc.ValueType.OptChoice),
			new OptionDesc(getOptionAliases("enableLicenseStats"), false, 1, OptionDesc.ValueType.OptBoolean),
			new OptionDesc(getOptionAliases("automaticRecycle"), false, 1, OptionDesc.ValueType.OptBoolean),
			new OptionDesc(getOptionAliases("enableOffline"), false, 1, OptionDesc.ValueType.OptBoolean)};

	/**
	 * Base constructor
	 * @param master main console object
	 */
	public SetConfigAction(AdminConsole master)
	{
		super(master, "SetConfigCommand");
	}

	/**
	 * Asks for the new full-access and restricted passwords that are being reset, checking the
	 * current full-access password first when checkCurrent is set. Returns the new encoded
	 * credentials {full, restricted}, or a resultError object (null) of the given action.
	 */
	static Object managePasswords(AdminConsole master, AdminAction action, boolean resetFull, boolean resetRO,
			String rwCredentials, String roCredentials, boolean checkCurrent)
	{
		String adminRWPassword = rwCredentials;
		String adminROPassword = roCredentials;
		// If password reset full, then ask for current password
		if(resetFull)
		{
			// The current password is asked for only when a full-access credential exists and
			// checking is requested; otherwise it is empty.
			String adminCurrent = (rwCredentials.isEmpty() || !checkCurrent)?"":master.getPassword("EnterFullAccessPassword").trim();

			// Because adminCurrent is empty whenever rwCredentials is empty, this check runs only
			// when a full-access credential exists. The typed password is compared in its encoded
			// form.
			if(checkCurrent && (!rwCredentials.isEmpty() || !adminCurrent.isEmpty()))
			{
				if(!rwCredentials.equals(Misc.encodeBasicCredentials(adminCurrent)))
					return action.resultError(INVALIDDATA, action.getNls("Error.InvalidPassword.Text"));
			}
			String adminNew1 = master.getPassword("EnterNewFullAccessPassword").trim();
			String adminNew2 = master.getPassword("ReEnterNewFullAccessPassword").trim();

			if(!adminNew1.equals(adminNew2))
				return action.resultError(INVALIDDATA, action.getNls("Error.InvalidNewPassword.Text"));

			// An empty new password removes full access by storing an empty credential instead of
			// encoding an empty string.
			adminRWPassword = adminNew1.isEmpty()?"":Misc.encodeBasicCredentials(adminNew1);

			// In case RO password exists then it should be cleared if there is no more full access password
			if(adminRWPassword.isEmpty())
			{
				resetRO = false;
				adminROPassword = "";
			}
		}
		if(resetRO)
		{
			// Setting a restricted password requires a full-access password: either the one just
			// entered or, when full access is not being reset, the existing one.
			if((resetFull && adminRWPassword.isEmpty()) || (!resetFull && rwCredentials.isEmpty()))
				return action.resultError(INVALIDDATA, action.getNls("Error.NoFullAccessPassword.Text"));

			// When full access is reset in the same call, the current password was already checked
			// above, so it is not asked for again.
			if(!resetFull && checkCurrent)
			{
				//If full access is not reset then reenter full access password
				String adminCurrent2 = master.getPassword("EnterFullAccessPassword").trim();

				if(!rwCredentials.equals(Misc.encodeBasicCredentials(adminCurrent2)))
					return action.resultError(INVALIDDATA, action.getNls("Error.InvalidPassword.Text"));
			}
			String restrictedNew1 = master.getPassword("EnterNewRestrictedAccessPassword").trim();
			String restrictedNew2 = master.getPassword("ReEnterNewRestrictedAccessPassword").trim();

			if(!restrictedNew1.equals(restrictedNew2))
				return action.resultError(INVALIDDATA, action.getNls("Error.InvalidNewPassword.Text"));
			adminROPassword = restrictedNew1.isEmpty()?"":Misc.encodeBasicCredentials(restrictedNew1);
		}
		// Values that were not reset pass through unchanged; reset ones are either empty or
		// encoded.
		return new String[] { adminRWPassword, adminROPassword };
	}

	/**
	 * Returns the Boolean confirmation when the dialog is reached, or null or a resultError value
	 * on a password or remote-admin failure. parms is changed only on confirmation.
	 */
	private final Object parseOptions(ServerParametersStruct parms, CommandLineParser.Fragment[] fragments)
	{
		// The current server values serve as defaults, so options that are not given keep their
		// present setting.
		int licensingPort = parms.getLicensingPort();
		int adminPort = parms.getAdminPort();
		int failoverPort = parms.getFailoverPort();
		boolean failoverMode = parms.isFailoverMode();
		String cluster1 = parms.getClusterName(1);
		String cluster2 = parms.getClusterName(2);
		String cluster3 = parms.getClusterName(3);
		byte enableRemoteAdmin = parms.getEnableRemoteAdmin();
		boolean enableLicenseStats = parms.isEnableLicenseStats();
		// Log recycling is read as a retention period above zero and written back as 1 or 0, so a
		// period of 30 becomes 1 once confirmed.
		boolean recycleLogs = parms.getRetentionPeriod()>0;
		String adminRWPassword = parms.getAdminRWCredentials();
		String adminROPassword = parms.getAdminROCredentials();
		boolean enableOffline = !parms.isDisableOffline();

		boolean resetFull = false;
		boolean resetRO = false;


		// The first pass only notes the password options, so the password prompts run before any
		// other option is applied.
		for(CommandLineParser.Fragment frag : fragments)
		{
			switch(frag.getOptionIndex())
			{
			case optPassword:
				resetFull = true;
				break;
			case optRestrictedPassword:
				resetRO = true;
				break;
			}
		}

		Object passwords = managePasswords(master, this, resetFull, resetRO, adminRWPassword, adminROPassword, true);
		// A null result means managePasswords has already set the error.
		if (passwords == null)
			return null;
		adminRWPassword = ((String[]) passwords)[0];
		adminROPassword = ((String[]) passwords)[1];
			
		for(CommandLineParser.Fragment frag : fragments)
		{
			switch(frag.getOptionIndex())
			{
			case optAdminPort:
				adminPort = frag.getIntValue();
				break;
			case optLicensingPort:
				licensingPort = frag.getIntValue();
				break;
			case optFailoverPort:
				failoverPort = frag.getIntValue();
				break;
			case optClusterName1:
				cluster1 = frag.getStringValue();
				break;
			case optClusterName2:
				cluster2 = frag.getStringValue();
				break;
			case optClusterName3:
				cluster3 = frag.getStringValue();
				break;
			case optFailoverMode:
				failoverMode = frag.getBooleanValue();
				break;
			case optEnableRemoteAdmin:
				{
					int choice = frag.getChoiceIndex();

					// Maps the choice index to the stored byte: 0 to 0, 1 to 2 and 2 to 1. The
					// restricted value 2 is refused when the transport lacks the
					// RestrictedRemoteAdmin ability.
					enableRemoteAdmin = (choice==0)?0:((choice==1)?(byte)2:(byte)1);
					if(enableRemoteAdmin==2 && !this.getConnection().getTransport().hasAbility(IAdminTransport.Abilities.RestrictedRemoteAdmin))
						return resultError(INVALIDDATA, getNls("Error.RemoteAdminNotSupportedValue.Text", AdminConsole.getNls("Restricted.Text"), frag.getOption()));
				}
				break;
			case optEnableLicenseStats:
				enableLicenseStats = frag.getBooleanValue();
				break;
			case optAutomaticRecycle:
				recycleLogs = frag.getBooleanValue();
				break;
			case optEnableOffline:
				enableOffline = frag.getBooleanValue();
				break;
			}
		}

		// Any stored value other than 0, 1 or 2 is shown as ???.
		String remoteAdmin = (enableRemoteAdmin == 1)?AdminConsole.getNls("Full.Text"):
			(enableRemoteAdmin==2)?AdminConsole.getNls("Restricted.Text"):((enableRemoteAdmin==0)?AdminConsole.getNls("None.Text"):"???");
		// The failover form adds the failover port and the cluster names. The password summary
		// shows no, full, or full and restricted, depending on which credentials are non-empty.
		String message = tabulate((failoverMode?getNls("Request.Failover.Text",
				licensingPort, adminPort, failoverPort,
				(adminRWPassword.isEmpty())?noText:getNls((adminROPassword.isEmpty())?"FullPassword.Text":"FullAndRestrictedPassword.Text"),
						remoteAdmin, enableLicenseStats?yesText:noText, recycleLogs?yesText:noText, enableOffline?yesText:noText,
						cluster1, cluster2, cluster3):
			getNls("Request.Standalone.Text", licensingPort, adminPort, 
					(adminRWPassword.isEmpty())?noText:getNls((adminROPassword.isEmpty())?"FullPassword.Text":"FullAndRestrictedPassword.Text"),remoteAdmin, enableLicenseStats?yesText:noText, recycleLogs?yesText:noText, enableOffline?yesText:noText)));
		// Declining leaves parms untouched and returns false.
		boolean result = master.isConfirmed(message);

		if(result)
		{
			parms.setLicensingPort(licensingPort);
			parms.setAdminPort(adminPort);
			parms.setAdminRWCredentials(adminRWPassword);
			parms.setAdminROCredentials(adminROPassword);
			parms.setFailoverPort(failoverPort);
			parms.setFailoverMode(failoverMode);
			parms.setClusterName(1, cluster1);
			parms.setClusterName(2, cluster2);
			parms.setClusterName(3, cluster3);
			parms.setEnableRemoteAdmin(enableRemoteAdmin);
			parms.setEnableLicenseStats(enableLicenseStats);
			parms.setRetentionPeriod(recycleLogs?1:0);
			parms.setDisableOffline(!enableOffline);
		}
		return result;
	}

	/**
	 * Passes the option fragments for the command on to the action,
	 * which sets the configuration parameters of a server
	 * @param fragments 
	 */
	@Override
	public boolean execute(CommandLineParser.Fragment[] fragments)
	{
		// Wraps the fragments in a one-element array, which executeCommand uses to tell
		// command-line calls apart from the positional form.
		return executeActionAndReturn(null, new Object[]{fragments});
	}

	@Override
	protected Object execute(Object[] arguments)
	{
		return executeAction(null, arguments);
	}

	@Override
	protected Object executeCommand(Object[] args) throws IOException
	{
		IGetConfig getRequest = master.getMessageFactory().createGetConfigMessage();
		// Both paths modify the server's current parameters and send them back whole, so fields
		// that are not touched keep their server values.
		ServerParametersStruct parms = master.getTransport().executeMessage(getRequest).getServerParameters();

		if(args.length == 1)
		{
			Object res = parseOptions(parms, (CommandLineParser.Fragment[])args[0]);

			// Anything other than Boolean true (null, an error result or a declined confirmation)
			// is returned without sending a set-config message.
			if(!(res instanceof Boolean && ((Boolean)res).booleanValue()))
				return res;
		}
		else
		// Simply set the arguments
		{
			// In the positional form there are twelve arguments, each null to leave its setting
			// unchanged. fullPassword is the current full-access password that authorizes password
			// changes.
			Integer lport = (Integer)args[0];
			Integer aport = (Integer)args[1];
			Integer fport = (Integer)args[2];
			Boolean fmode = (Boolean)args[3];
			String[] names = (String[])args[4];
			Byte remoteAdmin = (Byte)args[5];
			Boolean enableLogPage = (Boolean)args[6];
			Boolean recycleLogs = (Boolean)args[7];
			Boolean useOffline = (Boolean)args[8];
			String fullPassword = (String)args[9];
			String newFullPassword = (String)args[10];
			String newROPassword = (String)args[11];

			if(lport!=null)
				parms.setLicensingPort(lport.intValue());
			if(aport!=null)
				parms.setAdminPort(aport.intValue());
			if(fport!=null)
				parms.setFailoverPort(fport.intValue());
			if(fmode!=null)
				parms.setFailoverMode(fmode.booleanValue());
			// Cluster names are set only when all three are present; names[0] goes to cluster 1,
			// and so on.
			if(names!=null && names.length>=3 && names[0]!=null && names[1]!=null && names[2]!=null)
				for(int i = 1; i < 4; i++)
					parms.setClusterName(i, names[i-1]);
			// Remote admin values outside 0 to 2 are ignored.
			if(remoteAdmin!=null && (remoteAdmin.byteValue()==0 || remoteAdmin.byteValue()==1 || remoteAdmin.byteValue()==2))
				parms.setEnableRemoteAdmin(remoteAdmin.byteValue());
			if(enableLogPage!=null)
				parms.setEnableLicenseStats(enableLogPage.booleanValue());
			if(recycleLogs!=null)
				parms.setRetentionPeriod(recycleLogs.booleanValue()?1:0);
			if(useOffline!=null)
				parms.setDisableOffline(!useOffline.booleanValue());
			if(newFullPassword!=null || newROPassword!= null)
			{
				// With no full-access credential stored, the current password must be given and
				// blank. Otherwise it must match the stored credential once trimmed and encoded.
				if(parms.getAdminRWCredentials().isEmpty())
				{
					if(fullPassword == null || !fullPassword.trim().isEmpty())
						return resultError(INVALIDPASSWORD, getNls("Error.InvalidPassword.Text"));
				}
				else
					if(fullPassword == null || !parms.getAdminRWCredentials().equals(Misc.encodeBasicCredentials(fullPassword.trim())))
						return resultError(INVALIDPASSWORD, getNls("Error.InvalidPassword.Text"));
				if(newFullPassword!=null)
					parms.setAdminRWCredentials(newFullPassword.trim().isEmpty()?"":Misc.encodeBasicCredentials(newFullPassword.trim()));
				// This runs after the full credential is updated, so clearing the full password in
				// the same call also clears the restricted one.
				if(newROPassword!=null)
					parms.setAdminROCredentials(newROPassword.trim().isEmpty() || parms.getAdminRWCredentials().isEmpty()?"":Misc.encodeBasicCredentials(newROPassword.trim()));
			}
		}

		ISetConfig request = (ISetConfig)master.getMessageFactory().createSetConfigMessage();
		request.setServerParameters(parms);

		ISetConfig result = (ISetConfig)master.getTransport().executeMessage(request);

		// The server's error key and parameters become the message. Command-line calls return
		// null, and positional calls return the failed result.
		if(!result.isCompleted())
		{
			this.setError(INVALIDCONFIG, getNls(result.getErrorMessage()+".Text", (Object[])result.getErrorParameters()));
			return args.length==1?null:result;
		}
		{
			// After a successful change, the transport and console switch to the new credentials
			// and admin port, so later messages use the new values.
			IAdminTransport transport =this.master.getTransport();
			String password = parms.getAdminRWCredentials();
			String restrictedPassword = parms.getAdminROCredentials();
			transport.setConnectionCredentials(password);
			transport.setAdminPort(parms.getAdminPort());
			this.master.setCredentials(transport.getServerMachine(), password, false);
			// The restricted credential is stored with the flag true and the full one with false.
			this.master.setCredentials(transport.getServerMachine(), restrictedPassword, true);
		}
		return result;
	}

	@Override
	public OptionDesc[] getOptionDescriptions()
	{
		return this.availableOptions;
	}
}
