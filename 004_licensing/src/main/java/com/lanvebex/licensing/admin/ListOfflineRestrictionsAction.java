/*
 * Lists offline restrictions. Each one gets a header line, then a line with its keyword and
 * maximum duration. When its rule type is not NONE, a line follows with its tokens, bucketed by
 * ListAuthorizationListsAction.fillTokenItems. The command requires the OfflineRestrictions
 * transport ability.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;
import com.lanvebex.licensing.authorization.RuleType;

import java.io.IOException;
import java.util.List;

public class ListOfflineRestrictionsAction extends ListAuthorizationItems<OfflineRestrictionsAdminView>
{
	public ListOfflineRestrictionsAction(AdminConsole master)
	{
		super(master, "ListOfflineRestrictionsCommand");
	}

	@Override
	protected String buildSuccessString(OfflineRestrictionsAdminView[] list)
	{
		StringBuilder sb = new StringBuilder();
		for (OfflineRestrictionsAdminView restriction : list)
		{
			if (sb.length() != 0)
			{
				sb.append(lineSeparator);
			}
			// As with feature lists, Result2.Text is used only when a license id exists, and it
			// adds that id's product id.
			if (restriction.getLicenseId() == null)
			{
				sb.append(getNls("Result1.Text",restriction.getName(), restriction.getModelType(), restriction.getFeature(), restriction.getEditorId()));
			}
			else
			{
				sb.append(getNls("Result2.Text",restriction.getName(), restriction.getModelType(), restriction.getFeature(),  restriction.getEditorId(), restriction.getLicenseId().toProductId()));
			}
			sb.append(lineSeparator);
			
			sb.append(getNls("Result3.Text", restriction.getKeyword() , restriction.getMaxDuration()));
			RuleType ruleType = restriction.getRuleType();
			// With RuleType.NONE no token line is written, so the entry ends after the keyword
			// line. Otherwise Result4.Text also gets the rule type ahead of the six buckets.
			if (ruleType != RuleType.NONE )
			{
				List<List<String>> items = ListAuthorizationListsAction.fillTokenItems(restriction);
				sb.append(lineSeparator);
				sb.append(getNls("Result4.Text", ruleType, items.get(0), items.get(1), items.get(2) , items.get(3) , items.get(4) , items.get(5)));
			}
		}
		
		return sb.toString();
	}

	@Override
	protected OfflineRestrictionsAdminView[] getItems() throws IOException
	{
		return AuthorizationHelper.getOfflineRestrictions().toArray(new OfflineRestrictionsAdminView[0]);
	}
	
	@Override
	protected IAdminTransport.Abilities getNeededAbility()
	{
		return IAdminTransport.Abilities.OfflineRestrictions;
	}
}
