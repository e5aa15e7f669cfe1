/*
 * Lists all host names joined by ", " inside one Result.Text, so hosts a and b give "a, b". An
 * empty list never reaches buildSuccessString, because the base class reports Error.None.Text
 * instead.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.authorization.HostNameAdminView;

import java.io.IOException;

public class ListHostsAction extends ListAuthorizationItems<HostNameAdminView>
{
	public ListHostsAction(AdminConsole master)
	{
		super(master, "ListHostsCommand");
	}
	
	@Override
	public HostNameAdminView[] getItems() throws IOException
	{
		return AuthorizationHelper.getHosts().toArray(new HostNameAdminView[0]);
	}

	@Override
	protected String buildSuccessString(HostNameAdminView[] list)
	{
		StringBuilder sb = new StringBuilder();
		for (HostNameAdminView host : list)
		{
			if (sb.length() > 0)
			{
				sb.append(", ");
			}
			sb.append(host.getName());
		}
		return getNls("Result.Text", sb.toString());
	}
}
