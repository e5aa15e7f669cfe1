/*
 * Implements the console command that sends a cleanup-expired-licenses message and turns the
 * reply's return code into console output. executeCommand only sends the message and returns the
 * reply. execute(Fragment[]) reads the code, reports 2 as cluster down and shows any other code as
 * a success text.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.ICleanupExpiredLicenses;

import java.io.IOException;

/**
 * Command to delete expired licenses.
 */
public class DeleteExpiredLicensesAction extends AdminAction
{
	/**
	 * Instantiates the action.
	 * @param master The master console.
	 */
	public DeleteExpiredLicensesAction(AdminConsole master)
	{
		super(master, "DeleteExpiredLicensesCommand");
	}

	@Override
	public boolean execute(CommandLineParser.Fragment[] options)
	{
		boolean result = false;
		// executeAction is called without an ability. A null reply returns false with no message
		// set in this method.
		ICleanupExpiredLicenses message = (ICleanupExpiredLicenses)executeAction(null);

		if (message != null)
		{
			int value = message.getReturnCode();

			// Only code 2 makes the command fail. For example, 3 shows the Undeletable text and
			// returns true, and an unknown code falls back to the "?" text lookup.
			if (value == 2)
				setError(CLUSTERDOWN, getNls("ClusterDown.Text"));
			else
			{
				String infoMessage;

				if (value == 0)
					infoMessage = getNls("OK.Text");
				else if (value == 1)
					infoMessage = getNls("None.Text");
				else if (value == 3)
					infoMessage = getNls("Undeletable.Text");
				else
					infoMessage = getNls("?");

				setSuccessString(infoMessage);
				result = true;
			}
		}

		return result;
	}

	@Override
	protected Object execute(Object[] parameters)
	{
		return executeAction(null);
	}

	@Override
	protected Object executeCommand(Object[] parameters) throws IOException
	{
		return this.master.getTransport().executeMessage(this.master.getMessageFactory().createCleanupExpiredLicensesMessage());
	}
}
