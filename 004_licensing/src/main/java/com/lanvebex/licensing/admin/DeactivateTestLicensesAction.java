/*
 * Implements an unofficial console command that sends a manage-test-licenses message with
 * activation set to false. It maps the server's return code to a result text or a cluster-down
 * error.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IManageTestLicenses;

import java.io.IOException;

/**
 * Command to deactivate test licenses in the administration console.
 */
public class DeactivateTestLicensesAction extends AdminAction
{
	/**
	 * Instantiates the action.
	 * @param master The master console.
	 */
	public DeactivateTestLicensesAction(AdminConsole master)
	{
		super(master, "DeactivateTestLicensesCommand");
	}

	@Override
	public boolean isOfficial()
	{
		return false;
	}

	@Override
	public boolean execute(CommandLineParser.Fragment[] options)
	{
		// Success means the action yielded an Integer, which executeCommand returns for any code.
		// Code 1 is still passed to setSuccessString, with the error text.
		return executeAction(IAdminTransport.Abilities.ManageTestLicenses) instanceof Integer;
	}

	@Override
	protected Object execute(Object[] parameters)
	{
		// The parameters are ignored, the fragment-based path runs with no options, and the result
		// is always null.
		execute(new CommandLineParser.Fragment[0]);
		return null;
	}

	@Override
	protected Object executeCommand(Object[] parameters) throws IOException
	{
		IManageTestLicenses message = master.getMessageFactory().createManageTestLicensesMessage();
		message.activate(false, -1);

		int result = master.getTransport().executeMessage(message).getReturnCode();

		// Codes other than 0, 1 and 2 set no message but are still returned.
		if (result == 0)
			setSuccessString(getNls("Result.Text"));
		else if (result == 1)
			setSuccessString(getNls("Error.Text"));
		else if (result == 2)
			setError(CLUSTERDOWN, getNls("ClusterDown.Text"));

		return result;
	}
}
