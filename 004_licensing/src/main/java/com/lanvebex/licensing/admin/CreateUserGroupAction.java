/*
 * Defines the console command that builds a user-name group. It supplies the option table and the
 * hooks that the group-creation base calls: user names are normalized and validated through the
 * helpers, the group entry is created, and one user-name entry is attached per listed item.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;
import com.lanvebex.licensing.util.AuthorizationNameRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Command to create a user group in the administration console.
 */
public class CreateUserGroupAction extends CreateGroupAction<UserNameGroupAdminView>
{
	/**
	 * Options by position: the group name as one positional value, the user list taking from one
	 * to Integer.MAX_VALUE values, and an optional replace flag with no value.
	 */
	private final OptionDesc[] availableOptions =
	{
		new OptionDesc(1),
		new OptionDesc(getOptionAliases("users"), 1, Integer.MAX_VALUE),
		new OptionDesc(getOptionAliases("replace"), false, 0),
	};

	/**
	 * Instantiates the action.
	 * @param master The master console.
	 */
	public CreateUserGroupAction(AdminConsole master)
	{
		super(master, "CreateUserGroupCommand");
	}

	@Override
	String transform(String name)
	{
		return AuthorizationNameRule.transformUserName(name);
	}

	@Override
	boolean isValid(String name)
	{
		return AuthorizationHelper.isValidUserName(name);
	}

	@Override
	UserNameGroupAdminView createGroup(String name, boolean replace)
	{
		return AuthorizationHelper.createNamedItem(name, new UserNameGroupAdminView(), replace);
	}

	@Override
	boolean fillGroup(UserNameGroupAdminView group, String[] items)
	{
		List<UserNameAdminView> userNames = new ArrayList<>();

		for (String username : items)
			userNames.add(AuthorizationHelper.createNamedItem(username, new UserNameAdminView(), true));
		group.setUserNames(userNames.toArray(new UserNameAdminView[userNames.size()]));

		return true;
	}

	@Override
	public OptionDesc[] getOptionDescriptions()
	{
		return this.availableOptions;
	}
}
