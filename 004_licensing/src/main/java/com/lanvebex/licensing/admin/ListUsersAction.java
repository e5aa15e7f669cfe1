/*
 * Lists all user names joined by ", " inside one Result.Text, so users u1 and u2 give "u1, u2". An
 * empty result is reported by the base class with Error.None.Text instead.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.authorization.UserNameAdminView;

import java.io.IOException;

public class ListUsersAction extends ListAuthorizationItems<UserNameAdminView>
{
	public ListUsersAction(AdminConsole master)
	{
		super(master,"ListUsersCommand");
	}

	@Override
	public UserNameAdminView[] getItems() throws IOException
	{
		return AuthorizationHelper.getUsers().toArray(new UserNameAdminView[0]);
	}
	

	@Override
	protected String buildSuccessString(UserNameAdminView[] list)
	{
		StringBuilder sb = new StringBuilder();
		for (UserNameAdminView user : list)
		{
			if (sb.length() > 0)
			{
				sb.append(", ");
			}
			sb.append(user.getName());
		}
		return getNls("Result.Text", sb.toString());
	}
}
