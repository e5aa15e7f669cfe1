/*
 * Lists IP ranges one per line, each with its name and its low and high addresses formatted
 * together by Misc.toIPFormat. Unlike the user and host lists, it requires the
 * IPRangeAuthorizations transport ability.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.util.Misc;

import java.io.IOException;

public class ListIPRangeAction extends ListAuthorizationItems<IPRangeAdminView>
{
	public ListIPRangeAction(AdminConsole master)
	{
		super(master, "ListIPRangeCommand");
	}

	@Override
	protected String buildSuccessString(IPRangeAdminView[] list)
	{
		StringBuilder sb = new StringBuilder();
		for (IPRangeAdminView ipRangeAdminView : list)
		{
			if (sb.length() > 0)
			{
				sb.append(lineSeparator);
			}

			String address = Misc.toIPFormat(ipRangeAdminView.getLowAddress(), ipRangeAdminView.getHighAddress());
			sb.append(getNls("Result.Text", ipRangeAdminView.getName(), address));
		}
		return sb.toString();
	}
	
	@Override
	protected IPRangeAdminView[] getItems() throws IOException
	{
		// The zero-length array only gives toArray the element type; toArray allocates an array of
		// the right size.
		return AuthorizationHelper.getIpranges().toArray(new IPRangeAdminView[0]);
	}
	
	@Override
	protected IAdminTransport.Abilities getNeededAbility()
	{
		return IAdminTransport.Abilities.IPRangeAuthorizations;
	}
}
