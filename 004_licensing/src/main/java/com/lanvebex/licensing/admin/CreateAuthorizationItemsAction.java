/*
 * Turns command-line item specifications into authorization list items for the list-building
 * commands. The public extractItemInfos walks each array of names and hands every entry to the
 * private overload, together with a fresh admin view of the matching kind and an error key. The
 * private overload splits the entry, resolves or creates the named item through
 * AuthorizationHelper and builds the list item. When an entry fails, it records the error through
 * setError, and the public method then returns null at once, so callers read null as an error that
 * is already set.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.authorization.AuthorizationListItem;
import com.lanvebex.licensing.authorization.FilterItemAdminView;
import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.authorization.IPRangeGroupAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;
import com.lanvebex.licensing.util.AuthorizationNameRule;

import java.util.ArrayList;
import java.util.List;

abstract class CreateAuthorizationItemsAction extends AdminAction
{
	public CreateAuthorizationItemsAction(final AdminConsole console, final String nlsPrefix)
	{
		super(console, nlsPrefix);
	}

	/**
	 * Items are gathered in a fixed order: users, hosts, IP ranges, user groups, host groups, then
	 * IP range groups. Null arrays are skipped, so all-null input yields an empty list rather than
	 * null. A null result means the first bad entry has already recorded its error.
	 */
	List<AuthorizationListItem> extractItemInfos(final RuleType selectedRule, final String[] users, final String[] hosts,
			final String[] ipRanges,final String[] userGroups, final String[] hostGroups, final String[] ipRangeGroups)
	{
		List<AuthorizationListItem> result = new ArrayList<AuthorizationListItem>();
		if (users != null)
		{
			for (String userName : users)
			{
				if (!extractItemInfos(userName, selectedRule, new UserNameAdminView(), "Error.Invalid.User.Text", result))
					return null;
			}
		}
		if (hosts != null)
		{
			for (String hostname : hosts)
			{
				if (!extractItemInfos(hostname, selectedRule, new HostNameAdminView(), "Error.Invalid.Host.Text", result))
					return null;
			}
		}
		if (ipRanges != null)
		{
			for (String ipRange : ipRanges)
			{
				if (!extractItemInfos(ipRange, selectedRule, new IPRangeAdminView(), "Error.Invalid.IPRange.Text", result))
					return null;
			}
		}
		if (userGroups != null)
		{
			for (String groupName : userGroups)
			{
				if (!extractItemInfos(groupName, selectedRule, new UserNameGroupAdminView(), "Error.Invalid.UserGroup.Text", result))
					return null;
			}

		}
		if (hostGroups != null)
		{
			for (String groupName : hostGroups)
			{
				if (!extractItemInfos(groupName, selectedRule, new HostNameGroupAdminView(), "Error.Invalid.HostGroup.Text", result))
					return null;
			}

		}
		if (ipRangeGroups != null)
		{
			for (String groupName : ipRangeGroups)
			{
				if (!extractItemInfos(groupName, selectedRule, new IPRangeGroupAdminView(), "Error.Invalid.IPRangeGroup.Text", result))
					return null;
			}

		}
		return result;
	}

	/**
	 * Adds one item to result and returns true, or records an error and returns false. Example:
	 * with an advanced rule, "alice,5" splits into two parts. "alice" is transformed and checked
	 * as a user name, a named item is created, and the list item is built with the integer 5.
	 */
	private boolean extractItemInfos(final String itemSpec, final RuleType selectedRule, final FilterItemAdminView createNamedItem, final String errorMsg,
			List<AuthorizationListItem> result)
	{
		String identifier = null;
		AuthorizationListItem item = null;
		FilterItemAdminView fav = null;
		if (itemSpec != null && selectedRule != null)
		{
			// comma separated parts: one for a basic rule, two for an advanced rule, three otherwise
			String[] parts = itemSpec.trim().split(",");
			int nbParts = parts.length;
			// Needs one part for a basic rule, two for an advanced rule and three for any other
			// rule type. On a mismatch identifier stays null, so the error below is the
			// bad-definition one and not the invalid-name one.
			int expectedNbParts = selectedRule.isBasic() ? 1 : selectedRule.isAdvanced() ? 2 : 3;
			if (nbParts == expectedNbParts)
			{
				identifier = parts[0].trim();
				if (!identifier.isEmpty())
				{
					boolean validOrNull = true;
					// User and host names are normalized, validated and then created as new named
					// items. Every other kind must already exist and is looked up by its view
					// class, so an unknown name yields null.
					if (createNamedItem instanceof UserNameAdminView)
					{
						identifier = AuthorizationNameRule.transformUserName(identifier);
						validOrNull = AuthorizationHelper.isValidUserName(identifier);
						if (validOrNull)
							fav = AuthorizationHelper.createNamedItem(identifier, createNamedItem, true);
					}
					else if (createNamedItem instanceof HostNameAdminView)
					{
						identifier = AuthorizationNameRule.transformHostName(identifier);
						validOrNull = AuthorizationHelper.isValidHostName(identifier);
						if (validOrNull)
							fav = AuthorizationHelper.createNamedItem(identifier, createNamedItem, true);
					}
					else
					{
						fav = AuthorizationHelper.getNamedItem(identifier, createNamedItem.getClass(), true);
						validOrNull = fav != null;
					}
					
					if (validOrNull && fav != null)
					{
						try
						{
							if (selectedRule.isBasic())
								item = new AuthorizationListItem(fav);
							else
							{

								// parseInt rejects surrounding blanks, so "alice, 5" fails here,
								// and RuleType.valueOf needs an exact constant name. Both failures
								// are absorbed by the catch, which leaves item null.
								int p = Integer.parseInt(parts[1]);
								if (selectedRule.isAdvanced())
									item = new AuthorizationListItem(fav, p);
								else
									item = new AuthorizationListItem(fav, p, RuleType.valueOf(parts[2]));
							}
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
		// A spec with the right part count whose item was not resolved gives INVALIDNAME with the
		// identifier, and this includes a blank first part. A null spec or rule, a wrong part
		// count, or a parse failure gives INVALIDPARAMETER with the whole spec and the rule.
		if (fav == null && identifier != null)
			setError(INVALIDNAME, getNls(errorMsg, identifier));
		else if (item == null)
			setError(INVALIDPARAMETER, getNls("Error.BadItemDefinition.Text", itemSpec, selectedRule));
		else
			result.add(item);

		return item != null;
	}

}
