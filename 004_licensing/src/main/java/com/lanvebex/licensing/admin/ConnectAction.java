/*
 * Runs the connect command. It takes the host and port, an optional SOCKS proxy and a read-only
 * flag from parsed fragments, points the console's IAdminTransport at that server and sends a
 * connect message. Credentials come from an explicit argument, from those the console stored for
 * the host, or from a password prompt after the server asks for authentication, and the prompted
 * value is saved. Each failure becomes a resultError with a localised text, while success text
 * gains read-only and certificate notes.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IConnect;
import com.lanvebex.licensing.exceptions.AdminAlreadyConnected;
import com.lanvebex.licensing.exceptions.InvalidAdminLevelException;
import com.lanvebex.licensing.exceptions.ProxyAuthenticationFailed;
import com.lanvebex.licensing.exceptions.RemoteAdminFailed;
import com.lanvebex.licensing.exceptions.ServerAuthenticationRequired;
import com.lanvebex.licensing.exceptions.UnsupportedAuthenticationMethod;
import com.lanvebex.licensing.exceptions.UnsynchronizedHostsException;
import com.lanvebex.licensing.util.Misc;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;

public class ConnectAction extends AdminAction
{
	/**
	 * Prompts the console for a proxy user name and password each time the proxy asks. It is
	 * installed as the default Authenticator only while connecting through a proxy with prompting
	 * allowed.
	 */
	private class ProxyLineAuthenticator extends Authenticator
	{
		@Override
		protected PasswordAuthentication getPasswordAuthentication()
		{
			String username = master.getText("EnterProxyUser");
			String password = master.getPassword("EnterProxyPassword");

			return (new PasswordAuthentication(username, password.toCharArray()));
		}
	}
	public ConnectAction(AdminConsole master)
	{
		super(master, "ConnectCommand");
	}
	@Override
	public boolean execute(CommandLineParser.Fragment[] fragments)
	{
		boolean ret = false;
		String hostname = null;
		int port = -1;
		Proxy proxy = null;
		boolean readOnly = false;

		// Case numbers follow positions in availableOptions: 0 is the positional host and port, 1
		// the proxy option, and 2 the read-only flag.
		for (CommandLineParser.Fragment f : fragments)
			switch (f.getOptionIndex())
			{
				case 0:
					hostname = f.getStringValue(0);
					port = f.getIntValue(1);
					break;
				case 1:
					proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(f.getStringValue(0), f.getIntValue(1)));
					break;
				case 2:
					readOnly = true;
					break;
				default:
					break;
			}

		// Command-line use passes no explicit credentials and allows prompting.
		ConnectActionResult r = (ConnectActionResult)execute(hostname, port, readOnly, proxy, null, true);

		if (r != null)
		{
			String str = r.toString();
			IAdminTransport adminTransport = master.getTransport();

			// In read-only mode the warning names the read-write host when the transport reports
			// one; otherwise a generic warning is used.
			if (adminTransport.isReadOnlyMode())
			{
				String readWriteHost = adminTransport.getReadWriteHost();

				str += lineSeparator + (readWriteHost.isEmpty()
						? getNls("WarningReadOnly1.Text")
						: getNls("WarningReadOnly.Text", readWriteHost));
			}
			if (r.hasCustomCertificate())
				str += lineSeparator + getNls("InstalledCertificate.Text");
			setSuccessString(str);
			ret = true;
		}
		return ret;
	}
	/**
	 * Expects, in order: host String, port Integer, read-only Boolean, Proxy or null, credentials
	 * String or null, and a Boolean that allows prompting.
	 */
	@Override
	public Object execute(Object[] params)
	{
		return execute((String)params[0],
				((Integer)params[1]).intValue(),
				((Boolean)params[2]).booleanValue(),
				(Proxy)params[3],
				(String)params[4],
				((Boolean)params[5]).booleanValue());
	}
	private Object execute(final String hostname,
			final int port,
			final boolean readOnly,
			final Proxy proxy,
			String credentials,
			boolean askAuthentication)
	{
		Object ret = null;
		IAdminTransport adminTransport = master.getTransport();

		// Drops an existing connection before the transport is reconfigured for the new host.
		if (getConnection().isConnected())
			adminTransport.disconnect();

		adminTransport.setServerMachine(hostname);
		adminTransport.setAdminPort(port);
		adminTransport.setReadOnlyMode(readOnly);
		adminTransport.setProxy(proxy);
		// Authenticator.setDefault applies to the whole JVM; the finally below resets it to null
		// whatever the outcome.
		if (proxy != null && askAuthentication)
			Authenticator.setDefault(new ProxyLineAuthenticator());

		String encodedCredentials = null;

		if (credentials != null)
			encodedCredentials = getCredentials(credentials);

		String storedCredentials = null;

		// Stored credentials are looked up only when none were given.
		if (encodedCredentials == null)
			storedCredentials = master.getCredentials(hostname, readOnly);
		try
		{
		for (;;)
		{
			String currentCredentials = (encodedCredentials == null
					? storedCredentials
					: encodedCredentials);

			// Stored credentials are used on the first pass at most; a retry relies on what the
			// prompt produced.
			storedCredentials = null;
			// Null or empty credentials leave whatever the transport already holds.
			if (currentCredentials != null && !currentCredentials.isEmpty())
				adminTransport.setConnectionCredentials(currentCredentials);

			IConnect message = master.getMessageFactory().createConnectMessage();

			try
			{
				ConnectActionResult r = new ConnectActionResult(nlsPrefix, adminTransport.executeMessage(message), adminTransport);

				ret = r;
				break;
			}
			catch (ServerAuthenticationRequired ex)
			{
				// Prompts at most once, because encodedCredentials is set afterwards. The prompted
				// value is saved before the server accepts it, and a second rejection, or any
				// rejection of given credentials, clears the transport credentials and returns
				// INVALIDPASSWORD.
				if (encodedCredentials == null && askAuthentication)
				{
					encodedCredentials = getCredentials(master.getPassword("EnterPassword").trim());
					master.setCredentials(hostname, encodedCredentials, readOnly);
					continue;
				}
				adminTransport.setConnectionCredentials(null);
				return resultError(INVALIDPASSWORD, getNls("InvalidPassword.Text"));
			}
			catch (RemoteAdminFailed ex)
			{
				return resultError(NOREMOTEADMIN, getNls("NoRemoteAdmin.Text", hostname));
			}
			catch (AdminAlreadyConnected ex)
			{
				String emsg = ex.getMessage();

				if (emsg != null)
					return resultError(ADMINALREADYCONNECTED, getNls("AdminAlreadyConnectedEx.Text", hostname, emsg));
				return resultError(ADMINALREADYCONNECTED, getNls("AdminAlreadyConnected.Text", hostname));
			}
			catch (InvalidAdminLevelException ex)
			{
				return resultError(CONNECTIONFAILED, getNls("InvalidAdminLevel.Text", hostname));
			}
			catch (ProxyAuthenticationFailed ex)
			{
				return resultError(CONNECTIONFAILED, getNls("NoProxyAuth.Text"));
			}
			catch (UnsupportedAuthenticationMethod ex)
			{
				return resultError(CONNECTIONFAILED, getNls("UnsupportedAuthMethod.Text", ex.getMessage()));
			}
			catch (UnsynchronizedHostsException ex)
			{
				// Only this failure disconnects before returning.
				getConnection().getTransport().disconnect();
				return resultError(CONNECTIONFAILED, getNls("UnsynchronizedHosts.Text", ex.getMessage()));
			}
			catch (IOException ex)
			{
				// Any other I/O failure is reported with the host and port that were tried.
				return resultError(CONNECTIONFAILED, getNls("Error.Text", hostname, port));
			}
		}
		}
		finally
		{
			Authenticator.setDefault(null);
		}
		return ret;
	}
	@Override
	public OptionDesc[] getOptionDescriptions()
	{
		return availableOptions;
	}
	/**
	 * Encoding is delegated to Misc.encodeBasicCredentials, and the same form is passed to
	 * master.setCredentials.
	 */
	public static String getCredentials(String passwd)
	{
		return Misc.encodeBasicCredentials(passwd);
	}
	/**
	 * The order fixes the indices used in execute(Fragment[]). The first entry is the positional
	 * host and port; the other two have aliases looked up by key.
	 */
	private final OptionDesc	availableOptions[]	= new OptionDesc[] { new OptionDesc(2, new OptionDesc.ValueType[] { OptionDesc.ValueType.OptNotEmptyString, OptionDesc.ValueType.OptPortNumber }),
			new OptionDesc(getOptionAliases("proxy"), false, 2, new OptionDesc.ValueType[] { OptionDesc.ValueType.OptNotEmptyString, OptionDesc.ValueType.OptPortNumber }),
			new OptionDesc(getOptionAliases("readOnly"), false, 0, new OptionDesc.ValueType[0]) };
}
