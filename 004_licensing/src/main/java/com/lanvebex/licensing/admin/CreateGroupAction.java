/*
 * Provides the base for commands that create a named group of tokens, where subclasses supply the
 * normalizing, validating, creating and filling steps for their TokenGroupAdminView type.
 * execute(Fragment[]) collects the name, the tokens and the replace flag and passes them by
 * position. executeCommand normalizes and checks the tokens, refreshes AuthorizationHelper, then
 * creates and fills the group and sends it with update.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.authorization.TokenGroupAdminView;

import java.io.IOException;

abstract class CreateGroupAction<T extends TokenGroupAdminView> extends AdminAction
{
	public CreateGroupAction(final AdminConsole console, final String nlsPrefix)
	{
		super(console, nlsPrefix);
	}

	@Override
	public boolean execute(final CommandLineParser.Fragment[] optionFragments)
	{
		// initialization
		String name = null;
		String[] tokens = null;
		boolean replaceAllowed = false;

		// extraction
		for (CommandLineParser.Fragment fragment : optionFragments)
		{
			int idx = fragment.getOptionIndex();
			switch (idx)
			{
			case 0:
				name = fragment.getStringValue();
				break;
			case 1:
				tokens = fragment.getStringValues();
				break;
			case 2:
				// Case 2 continues into default, which does nothing, so only the flag is set.
				replaceAllowed = true;
			default:
				// Unexpected
				break;
			}
		}

		return executeActionAndReturn(null, name, tokens, replaceAllowed);
	}
	
	@Override
	protected Object execute(Object[] parameters)
	{
		return executeAction(null, parameters[0], parameters[1], parameters[2]);
	}

	abstract String transform(String token);
	abstract boolean isValid(String token);
	abstract T createGroup(String groupUserName, boolean replaceAllowed);
	abstract boolean fillGroup(T group, String[] tokens);
	
	@Override
	protected Object executeCommand(Object[] parameters) throws IOException
	{
		Object item = null;

		// read parameters
		String groupName = (String) parameters[0];
		String[] tokens = (String[]) parameters[1];
		boolean replaceAllowed = (Boolean) parameters[2];


		// Each token is overwritten in the array by its transformed form, so the duplicate check
		// below compares normalized values. The first invalid token ends the command.
		for (int i = 0; i<tokens.length;i++ )
		{
			String name = transform(tokens[i]);
			tokens[i] = name;
			if (!isValid(name))
				return resultError(INVALIDNAME, getNls("Error.Invalid.Text", name));
		}
		// Compares every pair, so two spellings that transform to the same name count as
		// duplicates.
		for (int i = 0; i<tokens.length;i++ )
			for (int j = i+1; j<tokens.length; j++)
				if (tokens[i].equals(tokens[j]))
					return resultError(INVALIDNAME, getNls("Error.Multiple.Text"));

		AuthorizationHelper.refresh();
		// A null group is reported as an existing name. If fillGroup returns false, nothing is
		// sent and null is returned.
		T group = createGroup(groupName, replaceAllowed);
		if (group == null)
			item = resultError(INVALIDNAME, getNls("Error.Existing.Text", groupName));
		else if ( fillGroup(group, tokens))
		{
			int rc = AuthorizationHelper.update();
			if (rc != 0)
				item = resultError(INVALIDDATA, getNls("Error.Server.Text", ((Object)groupName), rc));
			else
			{
				item = group;
				setSuccessString(getNls("Result.Text", group.getName()));
			}
		}
		return item;
	}

}
