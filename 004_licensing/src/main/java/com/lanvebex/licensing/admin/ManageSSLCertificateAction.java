/*
 * Turns the install, uninstall and password options into an IManageSSLCertificates message, sends
 * it over the console's transport and turns the server's return code into a result.
 * execute(Object[]) requires exactly one of install and uninstall, and executeCommand reads the
 * certificate files, prompts for a missing password and for confirmation, then sends the message.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IManageSSLCertificates;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Installs the custom SSL certificate of the server from certificate files protected by a
 * password, or uninstalls it.
 * Operands: install, uninstall, certificate paths, password, confirmed (no question asked),
 * interactive (the password may be prompted).
 */
public class ManageSSLCertificateAction extends AdminAction {
	/**
	 * Each value is the option's position in availableOptions, as getOptionIndex reports it; slot
	 * 0 is the no-command-parameter entry.
	 */
	private static final int optInstall = 1;
	private static final int optUninstall = 2;
	private static final int optPassword = 3;

	private final OptionDesc[] availableOptions = { OptionDesc.NOCOMMANDPARAMETER,
			new OptionDesc(getOptionAliases("install"), false, 1, Integer.MAX_VALUE, OptionDesc.ValueType.OptReadFile),
			new OptionDesc(getOptionAliases("uninstall"), false, 0),
			new OptionDesc(getOptionAliases("password"), false, 1, OptionDesc.ValueType.OptString), };

	public ManageSSLCertificateAction(AdminConsole master) {
		super(master, "ManageSSLCertificateCommand");
	}

	@Override
	public boolean execute(CommandLineParser.Fragment[] fragments) {
		boolean install = false, uninstall = false;
		String[] paths = null;
		String password = null;
		for (CommandLineParser.Fragment fragment : fragments) {
			switch (fragment.getOptionIndex()) {
			case optInstall:
				install = true;
				paths = fragment.getStringValues();
				break;
			case optUninstall:
				uninstall = true;
				break;
			case optPassword:
				password = fragment.getStringValue();
				break;
			default:
				break;
			}
		}
		// Passes confirmed false and interactive true; a null result, such as a declined
		// confirmation, reports false.
		return executeVar(install, uninstall, paths, password, false, true) != null;
	}

	@Override
	protected Object execute(Object[] args) {
		// Equal flags mean both options were given or neither; with none, false equals false.
		if (args[0].equals(args[1]))
			return resultError(INVALIDPARAMETER, getNls("Error.InstallOrUninstall.Text"));
		return executeAction(null, args);
	}

	@Override
	protected Object executeCommand(Object[] args) throws IOException {
		boolean install = (Boolean) args[0];
		String[] paths = (String[]) args[2];
		String password = (String) args[3];
		boolean confirmed = (Boolean) args[4];
		boolean interactive = (Boolean) args[5];
		IManageSSLCertificates message = master.getMessageFactory().createMessage(IManageSSLCertificates.class);
		if (install) {
			// Files are read whole before confirmation, so an unreadable path throws IOException
			// and nothing is sent.
			byte[][] certificates = new byte[paths.length][];
			for (int i = 0; i < paths.length; i++)
				certificates[i] = Files.readAllBytes(Paths.get(paths[i]));
			message.setCertificates(certificates);
			// Only a missing password is prompted for, and the typed answer is trimmed; without
			// interactive mode it stays null.
			if (password == null && interactive)
				password = master.getPassword("EnterCertificatePassword").trim();
			message.setPassword(password);
		} else {
			message.setUninstall(true);
		}
		if (!confirmed && !master.isConfirmed(getNls(install ? "Confirm.Install.Text" : "Confirm.Uninstall.Text",
				master.getTransport().getServerMachine())))
			return null;
		int rc = master.getTransport().executeMessage(message).getReturnCode();
		// Code 1 maps to INVALIDDATA and any other nonzero code to INVALIDPARAMETER, with the text
		// looked up by number, so rc 3 reads Error3.Text.
		if (rc != 0)
			return resultError(rc == 1 ? INVALIDDATA : INVALIDPARAMETER, getNls("Error" + rc + ".Text"));
		setSuccessString(getNls(install ? "Result.Install.Text" : "Result.Uninstall.Text"));
		// The Integer 0 is non-null, which execute(fragments) reads as success.
		return rc;
	}

	@Override
	public OptionDesc[] getOptionDescriptions() {
		return availableOptions;
	}
}
