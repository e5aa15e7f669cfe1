/*
 * Defines the console command that groups existing IP ranges under a new name, supplying the
 * option table and the hooks that the group-creation base calls. Unlike the host and user groups,
 * names are kept as given and members are looked up rather than created.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.authorization.IPRangeGroupAdminView;

import java.util.ArrayList;
import java.util.List;

/**
 * Command to create an IP range group in the administration console.
 */
public class CreateIPRangeGroupAction extends CreateGroupAction<IPRangeGroupAdminView>
{
	private final OptionDesc[] availableOptions =
	{
		new OptionDesc(1),
		new OptionDesc(getOptionAliases("iPRange"), 1, Integer.MAX_VALUE),
		new OptionDesc(getOptionAliases("replace"), false, 0),
	};

	/**
	 * Instantiates the action.
	 * @param master The master console.
	 */
	public CreateIPRangeGroupAction(AdminConsole master)
	{
		super(master, "CreateIPRangeGroupCommand");
	}

	@Override
	String transform(String name)
	{
		// No normalization is applied, and a name is valid when it is non-null and non-empty.
		return name;
	}

	@Override
	boolean isValid(String name)
	{
		return name != null && !name.isEmpty();
	}

	@Override
	IPRangeGroupAdminView createGroup(String name, boolean replace)
	{
		return AuthorizationHelper.createNamedItem(name, new IPRangeGroupAdminView(), replace);
	}

	@Override
	boolean fillGroup(IPRangeGroupAdminView group, String[] items)
	{
		List<IPRangeAdminView> ipRanges = new ArrayList<>();

		for (String ipRangeName : items)
		{
			// The lookup stops at the first unknown range name, records an INVALIDNAME error
			// naming it and returns false. In that case setIpRanges is never called.
			IPRangeAdminView ipRange = AuthorizationHelper.getNamedItem(ipRangeName, IPRangeAdminView.class, true);
			if (ipRange == null)
			{
				setError(INVALIDNAME, getNls("Error.Missing.Text", ipRangeName));
				return false;
			}

			ipRanges.add(ipRange);
		}

		group.setIpRanges(ipRanges.toArray(new IPRangeAdminView[ipRanges.size()]));
		return true;
	}

	@Override
	public OptionDesc[] getOptionDescriptions()
	{
		return this.availableOptions;
	}
}
