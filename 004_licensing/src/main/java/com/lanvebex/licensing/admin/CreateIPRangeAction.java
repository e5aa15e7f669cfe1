/*
 * Implements the console command that defines a named IP range. execute(Fragment[]) maps parsed
 * options by index into the name, the range text and the replace flag, and passes them with the
 * IPRangeAuthorizations ability. executeCommand unpacks them in the same order and parses the
 * range. It then refreshes the authorization data, creates or replaces the named entry, sets the
 * entry's bounds and commits the change with update.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.util.Misc;

import java.io.IOException;

/**
 * Command to create an IPRange in the administration console.
 */
public class CreateIPRangeAction extends AdminAction
{
	/**
	 * Array position fixes the fragment indexes read in execute: 0 is the name, 1 is the range
	 * text and 2 is replace.
	 */
	private final OptionDesc[] availableOptions =
	{
		new OptionDesc(1),
		new OptionDesc(getOptionAliases("range"), 1),
		new OptionDesc(getOptionAliases("replace"), false, 0),
	};

	/**
	 * Instantiates the action.
	 * @param master The master console.
	 */
	public CreateIPRangeAction(AdminConsole master)
	{
		super(master, "CreateIPRangeCommand");
	}

	@Override
	public boolean execute(CommandLineParser.Fragment[] options)
	{
		String name = null;
		String range = null;
		boolean replace = false;

		for (CommandLineParser.Fragment fragment : options)
			switch (fragment.getOptionIndex())
			{
				case 0:
					name = fragment.getStringValue();
					break;
				case 1:
					range = fragment.getStringValue();
					break;
				case 2:
					replace = true;
					break;
			}

		return executeActionAndReturn(IAdminTransport.Abilities.IPRangeAuthorizations, name, range, replace);
	}

	@Override
	protected Object execute(Object[] parameters)
	{
		// Parameters are forwarded by position, so their order must match the unpacking in
		// executeCommand.
		return executeAction(IAdminTransport.Abilities.IPRangeAuthorizations, parameters[0], parameters[1], parameters[2]);
	}

	@Override
	protected Object executeCommand(Object[] parameters) throws IOException
	{
		int index = 0;
		String name = (String)parameters[index++];
		String range = (String)parameters[index++];
		boolean replace = (Boolean)parameters[index++];
		byte[][] fullRange;

		// Check
		if ((fullRange = Misc.getIPRangeFromText(range)) == null)
			return resultError(INVALIDPARAMETER, getNls("Error.BadDefinition.Text"));
		// The range text is parsed before the refresh, so a malformed definition fails before
		// anything is created. fullRange holds the low bound at index 0 and the high bound at
		// index 1.
		AuthorizationHelper.refresh();

		// Create
		IPRangeAdminView ipRange = AuthorizationHelper.createNamedItem(name, new IPRangeAdminView(), replace);
		// A null entry is reported as an existing item under the given name.
		if (ipRange == null)
			return resultError(INVALIDNAME, getNls("Error.Existing.Text", name));

		ipRange.setLowAddress(fullRange[0]);
		ipRange.setHighAddress(fullRange[1]);

		// Any non-zero code from update is reported as a server error that carries both the name
		// and the code.
		int result = AuthorizationHelper.update();
		if (result != 0)
			return resultError(INVALIDDATA, getNls("Error.Server.Text", name, result));

		setSuccessString(getNls("Result.Text", ipRange.getName(), Misc.toIPFormat(fullRange[0], fullRange[1])));
		return ipRange;
	}

	@Override
	public OptionDesc[] getOptionDescriptions()
	{
		return this.availableOptions;
	}
}
