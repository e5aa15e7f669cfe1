package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.authorization.TokenAdminView;

import java.io.IOException;

/**
 * Action to rename an authorization item
 * 
 */
public abstract class RenameAuthorizationItem<E extends TokenAdminView> extends AdminAction
{
	/**
	 * The single option supplies both names; execute reads the old name and the new name as the
	 * first two values of the first fragment.
	 */
	private final OptionDesc[] availableOptions = new OptionDesc[]{
			new OptionDesc(2)};

	protected abstract Class<E> getItemClass();
	
	/**
	 * Base constructor
	 * @param master main console object
	 */
	public RenameAuthorizationItem(AdminConsole master, String cmd)
	{
		super(master,cmd);
	}
	
	/**
	 * Parses the option fragments for the command and passes on, in order:
	 * <ul>
	 * <li>the old name
	 * <li>the new name
	 * </ul>
	 * @param fragments 
	 */
	@Override
	public boolean execute(CommandLineParser.Fragment[] fragments)
	{
		// Only the first fragment is read. values[0] is the old name and values[1] is the new
		// name.
		String[] values = fragments[0].getStringValues();
		return executeActionAndReturn(this.getNeededAbility(), values[0], values[1]);
	}

	/**
	 * Gets the abilities required to execute the command
	 * @return The abilities required to execute the command
	 */
	protected IAdminTransport.Abilities getNeededAbility()
	{
		// Subclasses that need an ability override this method; the base class returns null.
		return null;
	}

	@Override
	protected Object execute(Object[] arguments)
	{
		return executeAction(this.getNeededAbility(), arguments[0], arguments[1]);
	}

	@Override
	protected Object executeCommand(Object[] args) throws IOException
	{
		E result = null;
		String oldName = (String)args[0];
		String newName = (String)args[1];

		AuthorizationHelper.refresh();

		// Get the item to rename
		E item = AuthorizationHelper.getNamedItem(oldName, this.getItemClass(), false);

		if(item == null)
		{
			setError(INVALIDPARAMETER, getNls("Error.NoSuchName.Text", oldName));
		}
		else
		{
			// The rename is refused if the new name is already used by an item of the same class.
			if(AuthorizationHelper.getNamedItem(newName, this.getItemClass(), false)!=null)
			{
				setError(INVALIDPARAMETER, getNls("Error.Existing.Text", newName));				
			}
			else
			{
				item.setName(newName);
				
				int res = AuthorizationHelper.update();
				
				// A nonzero update result is reported with the old name and that code, and result
				// stays null.
				if(res != 0)
				{
					setError(INVALIDDATA, getNls("Error.Server.Text", oldName, res));
				}
				else
				{
					result = item;
					setSuccessString(getNls("Result.Text", oldName, newName));
				}
			}
		}
		// Returns null on any failure and the renamed item on success.
		return result;
	}

	/**
	 * @return The command option descriptions
	 */
	public OptionDesc[] getOptionDescriptions()
	{
		return this.availableOptions;
	}
}
