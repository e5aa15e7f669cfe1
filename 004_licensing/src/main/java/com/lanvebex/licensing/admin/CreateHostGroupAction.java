/*
 * Defines the console command that builds a host-name group. It supplies the option table and the
 * hooks that the generic group-creation base calls: host names are normalized and validated
 * through the helpers, the group entry is created, and one host-name entry is attached per listed
 * item.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.util.AuthorizationNameRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Command to create a host group in the administration console.
 */
public class CreateHostGroupAction extends CreateGroupAction<HostNameGroupAdminView>
{
	/**
	 * Options by position: the group name as one positional value, the host list taking from one
	 * to Integer.MAX_VALUE values, and an optional replace flag with no value.
	 */
	private final OptionDesc[] availableOptions =
	{
		new OptionDesc(1),
		new OptionDesc(getOptionAliases("hosts"), 1, Integer.MAX_VALUE),
		new OptionDesc(getOptionAliases("replace"), false, 0),
	};

	/**
	 * Instantiates the action.
	 * @param master The master console.
	 */
	public CreateHostGroupAction(AdminConsole master)
	{
		super(master, "CreateHostGroupCommand");
	}

	@Override
	String transform(String name)
	{
		return AuthorizationNameRule.transformHostName(name);
	}

	@Override
	boolean isValid(String name)
	{
		return AuthorizationHelper.isValidHostName(name);
	}

	@Override
	HostNameGroupAdminView createGroup(String name, boolean replace)
	{
		return AuthorizationHelper.createNamedItem(name, new HostNameGroupAdminView(), replace);
	}

	@Override
	boolean fillGroup(HostNameGroupAdminView group, String[] items)
	{
		List<HostNameAdminView> hostNames = new ArrayList<>();

		for (String hostName : items)
			hostNames.add(AuthorizationHelper.createNamedItem(hostName, new HostNameAdminView(), true));
		group.setHostNames(hostNames.toArray(new HostNameAdminView[hostNames.size()]));

		return true;
	}

	@Override
	public OptionDesc[] getOptionDescriptions()
	{
		return this.availableOptions;
	}
}
