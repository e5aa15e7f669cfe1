/*
 * Base for the list commands. executeCommand refreshes AuthorizationHelper, fetches the subclass's
 * items with getItems, then sets the success string from buildSuccessString, or Error.None.Text
 * when the array is empty. Subclasses override getNeededAbility to require a transport ability;
 * the default passes null.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.authorization.TokenAdminView;

import java.io.IOException;

public abstract class ListAuthorizationItems<E extends TokenAdminView> extends AdminAction
{

	public ListAuthorizationItems(AdminConsole master, String messageRessourceCoin)
	{
		super(master, messageRessourceCoin);
	}

	@Override
	public boolean execute(CommandLineParser.Fragment[] fragments)
	{
		return executeActionAndReturn(getNeededAbility());
	}

	protected IAdminTransport.Abilities getNeededAbility()
	{
		return null;
	}

	protected abstract E[] getItems() throws IOException;
	
	protected abstract String buildSuccessString(E[] list);

	
	@Override
	protected Object execute(Object[] arguments)
	{
		return executeAction(getNeededAbility());
	}

	@Override
	protected Object executeCommand(Object[] arguments) throws IOException
	{
		AuthorizationHelper.refresh();
		E[] list = getItems();
		// A null array sets no success string and is returned as it is.
		if (list != null)
		{			
			setSuccessString((list.length == 0) ? getNls("Error.None.Text") : buildSuccessString(list));
		}
		
		return list;
	}

	
}
