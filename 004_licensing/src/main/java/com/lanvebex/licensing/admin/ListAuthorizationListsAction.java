/*
 * Lists feature and editor authorization lists. Each list gets a header line built from its own
 * fields, then a line with its tokens sorted into six buckets by token type. fillTokenItems is
 * public and static so ListOfflineRestrictionsAction can reuse the same bucketing.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.authorization.AuthorizationListAdminView;
import com.lanvebex.licensing.authorization.AuthorizationListItem;
import com.lanvebex.licensing.authorization.EditorAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.FilterItemAdminView;
import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.authorization.IPRangeGroupAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListAuthorizationListsAction extends ListAuthorizationItems<AuthorizationListAdminView>
{
	public ListAuthorizationListsAction(AdminConsole master)
	{
		super(master, "ListAuthorizationListsCommand");
	}
	
	/**
	 * The label depends on the list's rule type. Basic gives the bare name, and advanced appends
	 * the item number, e.g. "u1(2)". Any other type also appends a rule type name, e.g. "u1(2,
	 * X)", and that name is read from the item's own getRuleType, not from the ruleType parameter.
	 */
	private final static String getTokenNameAndNumber(RuleType ruleType, final AuthorizationListItem item)
	{
		if (ruleType.isBasic())
		{
			return ((FilterItemAdminView) item.getToken()).getName();
		}
		else if (ruleType.isAdvanced())
		{
			return ((FilterItemAdminView) item.getToken()).getName() + "(" + item.getNumber() + ")";
		} else {
			return ((FilterItemAdminView) item.getToken()).getName() + "(" + item.getNumber() + ", " + ((RuleType) item.getRuleType()).name() + ")";

		}
	}

	/**
	 * Always returns six lists, empty ones included, in the order given in the comment below;
	 * callers read indexes 0 to 5 by position. Order within a bucket follows getItems.
	 */
	public static List<List<String>> fillTokenItems(AuthorizationListAdminView authListAdminView)
	{
		// Classe tokens by types to be displayed.
		List<List<String>> tokens = new ArrayList<List<String>>();
		// User name,host name,IP range, user name group, host name group and IP range group
		int cnt = 6;
		// Post-decrement runs the body six times, for cnt from 6 down to 1.
		while (cnt-- > 0)
		{
			tokens.add(new ArrayList<String>());
		}
		RuleType ruleType = authListAdminView.getRuleType();
		for (AuthorizationListItem authorizationListItem : authListAdminView.getItems())
		{
			FilterItemAdminView token = (FilterItemAdminView) authorizationListItem.getToken();
			int classification = -1;
			// A token of none of the six types keeps -1 and is left out of every bucket.
			if (token instanceof UserNameAdminView)
			{
				classification = 0;
			}
			else if (token instanceof HostNameAdminView)
			{
				classification = 1;
			}
			else if (token instanceof IPRangeAdminView)
			{
				classification = 2;
			}
			else if (token instanceof UserNameGroupAdminView)
			{
				classification = 3;
			}
			else if (token instanceof HostNameGroupAdminView)
			{
				classification = 4;
			}
			else if (token instanceof IPRangeGroupAdminView)
			{
				classification = 5;
			}
			if (classification != -1)
			{
				tokens.get(classification).add(getTokenNameAndNumber(ruleType, authorizationListItem));
			}
		}
		return tokens;
	}

	@Override
	protected String buildSuccessString(AuthorizationListAdminView[] list)
	{
		StringBuilder sb = new StringBuilder();
		for (AuthorizationListAdminView authListAdminView : list)
		{
			if (sb.length() != 0)
			{
				sb.append(lineSeparator);
			}
			if (authListAdminView instanceof FeatureAuthorizationListAdminView)
			{
				FeatureAuthorizationListAdminView authListAdminView2 = (FeatureAuthorizationListAdminView) authListAdminView;
				// Without a license id the header uses Result1.Text; with one, Result2.Text adds
				// the product id from toProductId.
				if (authListAdminView2.getLicenseId() == null)
				{
					sb.append(getNls("Result1.Text", authListAdminView2.getName(), authListAdminView2.getRuleType(), authListAdminView2.getModelType(), authListAdminView2.getFeature(), authListAdminView2.getEditorId()));
				}
				else
				{
					sb.append(getNls("Result2.Text", authListAdminView2.getName(), authListAdminView2.getRuleType(), authListAdminView2.getModelType(), authListAdminView2.getFeature(), authListAdminView2.getEditorId(), authListAdminView2.getLicenseId().toProductId()));
				}
			}
			else if (authListAdminView instanceof EditorAuthorizationListAdminView)
			{
				EditorAuthorizationListAdminView editorListAdminView = (EditorAuthorizationListAdminView) authListAdminView;
				sb.append(getNls("Result3.Text", editorListAdminView.getName(), editorListAdminView.getRuleType(), editorListAdminView.getEditorId()));
			}
			// The token line is always added, even for a list with no tokens. The six buckets are
			// passed to getNls as List objects, not as joined strings.
			List<List<String>> items = fillTokenItems(authListAdminView);
			sb.append(lineSeparator);
			sb.append(getNls("Result4.Text",  items.get(0), items.get(1), items.get(2), items.get(3) , items.get(4) , items.get(5)));
		}
		return sb.toString();
	}

	/**
	 * Removes every view that is neither a feature nor an editor list from the list
	 * AuthorizationHelper returned. It uses the iterator's own remove, so iteration can go on, and
	 * buildSuccessString then sees only those two kinds.
	 */
	@Override
	protected AuthorizationListAdminView[] getItems() throws IOException
	{
		// First retrieve authorization lists
		List<AuthorizationListAdminView> authorizationListsAdminViews = AuthorizationHelper.getAuthorizationLists();
		Iterator<AuthorizationListAdminView> iter=authorizationListsAdminViews.iterator();
		while (iter.hasNext())
		{
			AuthorizationListAdminView adminView = iter.next();
			if (! (adminView instanceof FeatureAuthorizationListAdminView) && !(adminView instanceof EditorAuthorizationListAdminView))
			{
				iter.remove();
			}
		}
		return authorizationListsAdminViews.toArray(new AuthorizationListAdminView[authorizationListsAdminViews.size()]);
	}

}
