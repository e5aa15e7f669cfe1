/*
 * Implements the console command that creates an offline restrictions entry for an editor, product
 * and model type. The entry may be tied to a license and may carry a keyword, a maximum duration,
 * and an allow or deny rule over users, hosts, IP ranges and their groups. execute(Fragment[])
 * gathers the options by index and passes them under the OfflineRestrictions ability.
 * executeCommand checks them against the server's abilities, refreshes the authorization data,
 * builds the rule items and creates the named entry. It then deletes conflicting entries for the
 * same editor, product and model type, fills in the fields and commits with update.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.authorization.AuthorizationListItem;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * Command to create an offline restrictions item.
 */
public class CreateOfflineRestrictionsAction extends CreateAuthorizationItemsAction
{
	/**
	 * The rules that are permitted for this command.
	 */
	public static final EnumSet<RuleType> availableRules = EnumSet.of(RuleType.ALLOW, RuleType.DENY);

	/**
	 * Array position is the fragment index used in execute's switch. executeCommand also reads
	 * entries 5 (keyword) and 6 (maxDuration) by position for its error text, so inserting an
	 * option shifts all of these.
	 */
	private final OptionDesc[] availableOptions =
	{
		new OptionDesc(1),
		new OptionDesc(getOptionAliases("editorId"), 1, OptionDesc.ValueType.OptEditorId),
		new OptionDesc(getOptionAliases("product"), 1),
		new OptionDesc(getOptionAliases("modelType"), ModelType.values(), OptionDesc.ValueType.OptChoice),
		new OptionDesc(getOptionAliases("licenseId"), false, 1, OptionDesc.ValueType.OptLicenseId),
		new OptionDesc(getOptionAliases("keyword"), false, 1),
		new OptionDesc(getOptionAliases("maxDuration"), false, 1, OptionDesc.ValueType.OptPositiveNumber),
		new OptionDesc(getOptionAliases("rule"), false, availableRules.toArray(new RuleType[availableRules.size()]), OptionDesc.ValueType.OptChoice),
		new OptionDesc(getOptionAliases("users"), false, 1, Integer.MAX_VALUE),
		new OptionDesc(getOptionAliases("hosts"), false, 1, Integer.MAX_VALUE),
		new OptionDesc(getOptionAliases("userGroups"), false, 1, Integer.MAX_VALUE),
		new OptionDesc(getOptionAliases("hostGroups"), false, 1, Integer.MAX_VALUE),
		new OptionDesc(getOptionAliases("iPRanges"), false, 1, Integer.MAX_VALUE),
		new OptionDesc(getOptionAliases("iPRangeGroups"), false, 1, Integer.MAX_VALUE),
		new OptionDesc(getOptionAliases("replace"), false, 0),
	};

	/**
	 * Instantiates the action.
	 * @param master The master console.
	 */
	public CreateOfflineRestrictionsAction(AdminConsole master)
	{
		super(master, "CreateOfflineRestrictionsCommand");
	}

	@SuppressWarnings("null")
	@Override
	public boolean execute(CommandLineParser.Fragment[] options)
	{
		String name = null;
		UID editorId = null;
		String product = null;
		ModelType modelType = null;
		UID licenseId = null;
		String keyword = null;
		// -1 marks maxDuration as not given, and executeCommand accepts only -1 or 0 through 30.
		int maxDuration = -1;
		RuleType rule = null;
		String[] users = null;
		String[] hosts = null;
		String[] userGroups = null;
		String[] hostGroups = null;
		String[] ipRanges = null;
		String[] ipRangeGroups = null;
		boolean replace = false;

		for (CommandLineParser.Fragment fragment : options)
			switch (fragment.getOptionIndex())
			{
				case 0:
					name = fragment.getStringValue();
					break;
				case 1:
					editorId = fragment.getUID();
					break;
				case 2:
					product = fragment.getStringValue();
					break;
				case 3:
					// The choice list in the option table is ModelType.values(), so the parsed
					// choice index maps straight back to the constant.
					modelType = ModelType.values()[fragment.getChoiceIndex()];
					break;
				case 4:
					licenseId = fragment.getUID();
					break;
				case 5:
					keyword = fragment.getStringValue();
					break;
				case 6:
					maxDuration = fragment.getIntValue();
					break;
				case 7:
					rule = RuleType.values()[fragment.getChoiceIndex()];
					break;
				case 8:
					users = fragment.getStringValues();
					break;
				case 9:
					hosts = fragment.getStringValues();
					break;
				case 10:
					userGroups = fragment.getStringValues();
					break;
				case 11:
					hostGroups = fragment.getStringValues();
					break;
				case 12:
					ipRanges = fragment.getStringValues();
					break;
				case 13:
					ipRangeGroups = fragment.getStringValues();
					break;
				case 14:
					replace = true;
					break;
			}

		// ipRanges goes before userGroups here, not in option order, and executeCommand unpacks
		// the values in this same order. This path always passes 15 values, even when rule is
		// null.
		return executeActionAndReturn(IAdminTransport.Abilities.OfflineRestrictions,
				name, editorId, product, modelType, licenseId, keyword, maxDuration, rule, users, hosts, ipRanges, userGroups, hostGroups, ipRangeGroups,
				replace);
	}

	@Override
	protected Object execute(Object[] parameters)
	{
		return executeAction(IAdminTransport.Abilities.OfflineRestrictions, parameters);
	}

	@Override
	protected Object executeCommand(Object[] parameters) throws IOException
	{
		int index = 0;
		String name = (String)parameters[index++];
		UID editorId = (UID)parameters[index++];
		String product = (String)parameters[index++];
		ModelType modelType = (ModelType)parameters[index++];
		UID licenseId = (UID)parameters[index++];
		String keyword = (String)parameters[index++];
		// A missing keyword becomes the empty string, so the isEmpty check and setKeyword never
		// see null.
		if (keyword == null)
			keyword = "";
		int maxDuration = (Integer)parameters[index++];
		RuleType rule = null;
		String[] users = null;
		String[] hosts = null;
		String[] userGroups = null;
		String[] hostGroups = null;
		String[] ipRanges = null;
		String[] ipRangeGroups = null;

		// Arrays of any other length are read without the rule block, with replace directly after
		// maxDuration at index 7. In that case rule and all six lists stay null.
		if (parameters.length == 15) // When there is a rule
		{
			rule = (RuleType)parameters[index++];
			users = (String[])parameters[index++];
			hosts = (String[])parameters[index++];
			ipRanges = (String[])parameters[index++];
			userGroups = (String[])parameters[index++];
			hostGroups = (String[])parameters[index++];
			ipRangeGroups = (String[])parameters[index++];
		}

		boolean replace = (Boolean)parameters[index++];

		// Check
		if (keyword.isEmpty() && maxDuration == -1 && rule == null)
			return resultError(INVALIDPARAMETER, getNls("Error.MissingOption.Text", availableOptions[5].getOptionAliases()[0], availableOptions[6]
					.getOptionAliases()[0]));
		// At least one of keyword, maxDuration or rule must be given, which the check above
		// enforces. maxDuration must then be -1 or lie between 0 and 30, so for example 31 or -2
		// is rejected.
		if (maxDuration < -1 || maxDuration > 30)
			return resultError(INVALIDNAME, getNls("Error.BadDefinition.Text"));
		// Site and Credit model types each need a matching server ability, and other model types
		// pass without a check.
		if (modelType == ModelType.Site && !getConnection().getTransport().hasAbility(IAdminTransport.Abilities.SiteModelType))
			return resultError(SERVERSOFTWARELEVEL, getNls("Error.SiteModelNotSupported.Text"));
		if (modelType == ModelType.Credit && !getConnection().getTransport().hasAbility(IAdminTransport.Abilities.CreditModelType))
			return resultError(SERVERSOFTWARELEVEL, getNls("Error.CreditModelNotSupported.Text"));

		// A rule also needs the OfflineAuthorizations ability and must be one of availableRules,
		// that is, ALLOW or DENY.
		if (rule != null)
		{
			if (!getConnection().getTransport().hasAbility(IAdminTransport.Abilities.OfflineAuthorizations))
				return resultError(SERVERSOFTWARELEVEL, getNls("Error.AuthorizationsNotSupported.Text"));
			if (!availableRules.contains(rule))
				return resultError(INVALIDPARAMETER, getNls("Error.InvalidAuthorizationsRule.Text"));
		}
		// Every check above runs before the refresh and before anything is created.
		AuthorizationHelper.refresh();

		// Extract
		List<AuthorizationListItem> items = Collections.emptyList();
		if (rule != null)
		{
			// A null from extractItemInfos returns null without setting an error in this method.
			// An empty list is an error because the rule would name no elements.
			if ((items = extractItemInfos(rule, users, hosts, ipRanges, userGroups, hostGroups, ipRangeGroups)) == null)
				return null;
			if (items.isEmpty())
				return resultError(INVALIDPARAMETER, getNls("Error.MissingRuleElements.Text"));
		}

		// Create item
		OfflineRestrictionsAdminView item = AuthorizationHelper.createNamedItem(name, new OfflineRestrictionsAdminView(), replace);
		if (item == null)
			return resultError(INVALIDPARAMETER, getNls("Error.Existing1.Text"));
		if (rule != null)
		{
			item.setRuleType(rule);
			item.setItems(items.toArray(new AuthorizationListItem[items.size()]));
		}

		// Check
		List<OfflineRestrictionsAdminView> existingItems = AuthorizationHelper.getOfflineRestrictions();
		// Filters existingItems down to the other entries that share this product, editor ID and
		// model type. The new item itself and every non-matching entry are removed from the list.
		for (Iterator<OfflineRestrictionsAdminView> it = existingItems.iterator(); it.hasNext();)
		{
			OfflineRestrictionsAdminView current = it.next();
			if (current != item && current.getFeature().equals(product) && current.getEditorId().equals(editorId) && current.getModelType() == modelType)
				continue;
			it.remove();
		}
		// Without a license ID, any match is a conflict unless replace is given. With a license
		// ID, entries bound to a different license are dropped from the list, and a match bound to
		// no license or to the same license is a conflict unless replace is given. For example,
		// with license L, an entry for license M is kept, while entries for L or for no license
		// are deleted under replace.
		if (!existingItems.isEmpty())
		{
			if (licenseId == null)
			{
				if (!replace)
					return resultError(INVALIDPARAMETER, getNls("Error.Existing2.Text", product));
			} else
			{
				for (Iterator<OfflineRestrictionsAdminView> it = existingItems.iterator(); it.hasNext();)
				{
					OfflineRestrictionsAdminView current = it.next();
					if (current.getLicenseId() != null && !current.getLicenseId().equals(licenseId))
					{
						it.remove();
						continue;
					}

					if (!replace)
						if (current.getLicenseId() == null)
							return resultError(INVALIDPARAMETER, getNls("Error.Existing2.Text", product));
						else
							return resultError(INVALIDPARAMETER, getNls("Error.Existing3.Text", product, licenseId.toProductId()));
				}
			}

			for (OfflineRestrictionsAdminView existingItem : existingItems)
				AuthorizationHelper.deleteItem(existingItem);
		}

		// Fields are set only after the conflicting entries are deleted. A fresh UID is generated
		// every time, even when the item replaces an existing one.
		item.setName(name);
		item.setId(UID.generateUID());
		item.setEditorId(editorId);
		item.setFeature(product);
		item.setModelType(modelType);
		item.setLicenseId(licenseId);
		item.setKeyword(keyword);
		item.setMaxDuration(maxDuration);

		int result;
		// A non-zero update code is reported together with the item name and the code.
		if ((result = AuthorizationHelper.update()) != 0)
			return resultError(INVALIDDATA, getNls("Error.Server.Text", name, result));

		setSuccessString(getNls("Result.Text", item.getName()));
		return item;
	}

	@Override
	public OptionDesc[] getOptionDescriptions()
	{
		return this.availableOptions;
	}
}
