package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.authorization.TokenAdminView;

import java.io.IOException;
import java.util.List;

/**
 * Command to delete an authorization item in the administration console.
 */
public abstract class DeleteAuthorizationItem<E extends TokenAdminView> extends AdminAction
{
	private final OptionDesc[] availableOptions =
	{
		new OptionDesc(1),
	};

	/**
	 * Instantiates the action.
	 * @param master The master console.
	 * @param commandName The name of this command.
	 */
	public DeleteAuthorizationItem(AdminConsole master, String commandName)
	{
		super(master, commandName);
	}

	@Override
	public boolean execute(CommandLineParser.Fragment[] options)
	{
		// The command line passes true, so the user is asked to confirm. The parameter path passes
		// false and deletes without asking.
		return executeActionAndReturn(getNeededAbility(), options[0].getStringValue(), true);
	}

	@Override
	protected Object execute(Object[] parameters)
	{
		return executeAction(getNeededAbility(), parameters[0], false);
	}

	@Override
	protected Object executeCommand(Object[] parameters) throws IOException
	{
		Boolean result = null;
		String targetName = (String)parameters[0];
		boolean unlimited = (Boolean)parameters[1];

		// Refresh first, so the name is resolved against current data.
		AuthorizationHelper.refresh();

		TokenAdminView view = AuthorizationHelper.getNamedItem(targetName, getItemClass(), false);
		// A missing name leaves the result null.
		if (view == null)
			setError(INVALIDNAME, getNls("Error.Missing.Text", targetName));
		else if (!unlimited || master.isConfirmed1(getNls("Confirm.Text", targetName, yesText, noText)))
		{
			// Each returned item is added to the success text as a separate dependency line.
			List<TokenAdminView> items = AuthorizationHelper.deleteItem(view);

			int error = AuthorizationHelper.update();
			if (error == 0)
			{
				String dependencies = "";

				for (TokenAdminView item : items)
					dependencies += lineSeparator + AdminConsole.getNls(AuthorizationHelper.getDeleteCommandName(item) + ".Result.Text", item.getName());

				setSuccessString(getNls("Result.Text", targetName) + dependencies);
			} else
				setError(INVALIDDATA, getNls("Error.Server.Text", targetName, error));

			// TRUE means a deletion was attempted, even when the server update failed. Null means
			// the name was missing or the user declined.
			result = Boolean.TRUE;
		}

		return result;
	}

	@Override
	public OptionDesc[] getOptionDescriptions()
	{
		return this.availableOptions;
	}

	/**
	 * Returns the required ability to delete an item.
	 * @return The ability.
	 */
	protected IAdminTransport.Abilities getNeededAbility()
	{
		// The default is null. Subclasses that need a specific ability override this.
		return null;
	}

	/**
	 * Returns the class of an item to delete.
	 * @return The class type.
	 * @throws IOException In case of communication failure.
	 */
	protected abstract Class<E> getItemClass() throws IOException;
}
