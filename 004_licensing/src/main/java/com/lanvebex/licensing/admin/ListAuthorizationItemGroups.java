package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.authorization.TokenAdminView;

import java.util.Arrays;

/**
 * Abstract class that helps printing the content of authorization item groups.
 *
 * @param <E> the type with a set of names (ie user group or host group)
 */
public abstract class ListAuthorizationItemGroups<E extends TokenAdminView> extends ListAuthorizationItems<E>
{

	public ListAuthorizationItemGroups(AdminConsole master, String messageRessourceCoin)
	{
		super(master, messageRessourceCoin);
	}

	/**
	 * Members of one group; each member is listed by its name.
	 */
	protected abstract TokenAdminView[] getSubItems(E item);

	@Override
	protected String buildSuccessString(E[] list)
	{
		StringBuilder sb = new StringBuilder();
		for (E item : list)
		{
			// One line per group: the group name plus member names in Arrays.toString form, e.g.
			// "[a, b]". An empty group shows "[]".
			if (sb.length() > 0)
			{
				sb.append(lineSeparator);
			}
			TokenAdminView[] subItems = getSubItems(item);
			String[] names = new String[subItems.length];
			int cntItem = 0;
			for (TokenAdminView subItem : subItems)
			{
				names[cntItem++] = subItem.getName();
			}
			sb.append(getNls("Result.Text", item.getName(), Arrays.toString(names)));
		}
		return sb.toString();
	}
}
