/*
 * Creates an authorization list, either editor-level or bound to a product, from users, hosts, IP
 * ranges and their groups. execute(Fragment[]) maps option indexes to local values and passes them
 * by position to executeActionAndReturn, and execute(Object[]) and executeCommand depend on the
 * same thirteen-slot order. executeCommand first checks server abilities and which options may be
 * combined. It then refreshes AuthorizationHelper, extracts the items, and reports or deletes any
 * conflicting list. Finally it fills a new list view, checks its consistency and sends everything
 * with AuthorizationHelper.update.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.authorization.AuthorizationListAdminView;
import com.lanvebex.licensing.authorization.AuthorizationListItem;
import com.lanvebex.licensing.authorization.EditorAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class CreateAuthorizationListAction extends CreateAuthorizationItemsAction
{

	/**
	 * Holds every RuleType except NONE, in enum declaration order, and is offered as the choices
	 * of the type option.
	 */
	public final static RuleType[] availableRules;
	static 
	{
		EnumSet<RuleType> all =  EnumSet.complementOf(EnumSet.of(RuleType.NONE));
		availableRules = all.toArray(new RuleType[all.size()]);
	}
	/**
	 * Constructor
	 * @param console instance
	 */
	public CreateAuthorizationListAction(final AdminConsole console)
	{
		super(console, "CreateAuthorizationListCommand");
	}

	@Override
	public boolean execute(final CommandLineParser.Fragment[] optionFragments)
	{
		// initialization
		String userOrAdvListName = null;
		UID editorId = null;
		String productCode = null;
		ModelType modelType = null;
		UID licenseId = null;
		String[] users = null;
		String[] hosts = null;
		String[] ipRanges = null;
		String[] usersGroups = null;
		String[] hostsGroups = null;
		String[] ipRangesGroups = null;
		RuleType selectedRule = null;
		boolean replaceAllowed = false;

		// extraction
		for (CommandLineParser.Fragment fragment : optionFragments)
		{
			// Index values are the positions of the entries in availableOptions. Option 12 carries
			// no value, so its presence alone turns on replacement.
			int idx = fragment.getOptionIndex();
			switch (idx)
			{
			case 0:
				userOrAdvListName = fragment.getStringValue();
				break;
			case 1:
				selectedRule = RuleType.values()[fragment.getChoiceIndex()];
				break;
			case 2:
				editorId = fragment.getUID();
				break;
			case 3:
				productCode = fragment.getStringValue();
				break;
			case 4:
				modelType = ModelType.values()[fragment.getChoiceIndex()];
				break;
			case 5:
				licenseId = fragment.getUID();
				break;
			case 6:
				users = fragment.getStringValues();
				break;
			case 7:
				hosts = fragment.getStringValues();
				break;
			case 8:
				usersGroups = fragment.getStringValues();
				break;
			case 9:
				hostsGroups = fragment.getStringValues();
				break;
			case 10:
				ipRanges = fragment.getStringValues();
				break;
			case 11:
				ipRangesGroups = fragment.getStringValues();
				break;
			case 12:
				replaceAllowed = true;
				break;
			default:
				// Unexpected
				break;
			}
		}

		// The leading null is followed by the slots in the order executeCommand reads them. Note
		// that IP ranges take slot 8 here although their option index is 10.
		return executeActionAndReturn(null, userOrAdvListName, selectedRule, editorId, productCode, modelType, licenseId, users, hosts, ipRanges, usersGroups, hostsGroups, ipRangesGroups,
				replaceAllowed);
	}

	@Override
	protected Object execute(final Object[] parameters)
	{
		// Forwards the thirteen parameters unchanged behind the same leading null.
		return executeAction(null, parameters[0], parameters[1], parameters[2], parameters[3], parameters[4],
				parameters[5], parameters[6], parameters[7],parameters[8], parameters[9], parameters[10], parameters[11], parameters[12]);
	}

	@Override
	protected Object executeCommand(final Object[] parameters) throws IOException
	{
		Object item = null;

		// read parameters
		String userOrAdvListName = (String) parameters[0];
		RuleType type = (RuleType) parameters[1];
		UID editorId = (UID) parameters[2];
		String productCode = (String) parameters[3];
		ModelType modelType = (ModelType) parameters[4];
		UID licenseId = (UID) parameters[5];
		String[] users = (String[]) parameters[6];
		String[] hosts = (String[]) parameters[7];
		String[] ipRanges = (String[]) parameters[8];
		String[] userGroups = (String[]) parameters[9];
		String[] hostGroups = (String[]) parameters[10];
		String[] ipRangeGroups = (String[]) parameters[11];
		// Unboxing requires a non-null Boolean in slot 12, and execute(Fragment[]) always supplies
		// one.
		boolean replaceAllowed = (Boolean) parameters[12];

		// A missing product becomes empty, and an empty product selects an editor-level list
		// further down.
		if (productCode == null)
			productCode = "";
		
		// check
		if ((ipRanges != null || ipRangeGroups != null) && !getConnection().getTransport().hasAbility(IAdminTransport.Abilities.IPRangeAuthorizations))
			return resultError(SERVERSOFTWARELEVEL, getNls("Error.IPRangeNotSupported.Text"));
		else if (type.isAdvanced() && !getConnection().getTransport().hasAbility(IAdminTransport.Abilities.Authorization_advanced))
			return resultError(SERVERSOFTWARELEVEL, getNls("Error.AdvancedNotSupported.Text"));
		else if (type.isComposite() && !getConnection().getTransport().hasAbility(IAdminTransport.Abilities.CompositeAuthorizations))
			return resultError(SERVERSOFTWARELEVEL, getNls("Error.CompositeNotSupported.Text"));
		else
		{
			// check some incompatible combination of parameters
			if (productCode.isEmpty())
			{
				// Without a product, only basic rules are accepted, and neither a model type nor a
				// license may be given.
				if (!type.isBasic())
					return resultError(INVALIDPARAMETER, getNls("Error.Invalid.TypeForEditor.Text"));
				else if (modelType != null || licenseId != null)
					return resultError(INVALIDPARAMETER, getNls("Error.BadDefinition.Text"));
			}
			else
			{
				// With a product a model type is mandatory. The Site model also needs server
				// support and a basic rule, and the Credit model needs server support.
				if (modelType == null)
					return resultError(INVALIDPARAMETER, getNls("Error.BadDefinition.Text"));
				else if (modelType == ModelType.Site)
				{
					if (!getConnection().getTransport().hasAbility(IAdminTransport.Abilities.SiteModelType))
						return resultError(SERVERSOFTWARELEVEL, getNls("Error.SiteModelNotSupported.Text"));
					else if (!type.isBasic())
						return resultError(INVALIDPARAMETER, getNls("Error.SiteModelSupportedRules.Text"));
				}
				else if (modelType == ModelType.Credit && !getConnection().getTransport().hasAbility(IAdminTransport.Abilities.CreditModelType))
					return resultError(SERVERSOFTWARELEVEL, getNls("Error.CreditModelNotSupported.Text"));
				// Any model other than ConcurrentUser also needs the server's per-license-model
				// ability.
				if (item == null && modelType != ModelType.ConcurrentUser && !getConnection().getTransport().hasAbility(IAdminTransport.Abilities.Authorization_perLicenseModel))
					return resultError(SERVERSOFTWARELEVEL, getNls("Error.ModelNotSupported.Text"));
			}
		}

		// many checks
		if (item == null)
		{
			// Refreshes before both the item extraction and the list lookup below, since both read
			// through AuthorizationHelper.
			AuthorizationHelper.refresh();
			// extract the items of every kind
			List<AuthorizationListItem> rules = extractItemInfos(type, users, hosts, ipRanges, userGroups, hostGroups, ipRangeGroups);
			// A null list means the failing entry already set its error, and item is still null,
			// so null is returned.
			if (rules == null)
				// already set
				return item;
			else if (rules.isEmpty())
				item = resultError(INVALIDPARAMETER, getNls("Error.None.Text"));
			else
			{
				// Only existing lists of the same class as the new one stay candidates for a
				// conflict. Editor lists conflict on an equal editor ID, while feature lists also
				// need the same product and model type.
				AuthorizationListAdminView toAttach = productCode.isEmpty() ? new EditorAuthorizationListAdminView() : new FeatureAuthorizationListAdminView();
				List<AuthorizationListAdminView> result = AuthorizationHelper.getAuthorizationLists();

				// filters on existing list
				for (Iterator<AuthorizationListAdminView> iter = result.iterator(); iter.hasNext();)
				{
					AuthorizationListAdminView current = iter.next();
					if (current.getClass() != toAttach.getClass())
					{
						iter.remove();
						continue;
					}
					if (toAttach instanceof EditorAuthorizationListAdminView)
					{
						if (!((EditorAuthorizationListAdminView) current).getEditorId().equals(editorId))
							iter.remove();
						continue;
					}
					if (toAttach instanceof FeatureAuthorizationListAdminView)
					{
						FeatureAuthorizationListAdminView tlav = (FeatureAuthorizationListAdminView) current;
						// same editor, product and model type required
						if (!tlav.getEditorId().equals(editorId) || !tlav.getFeature().equals(productCode) || tlav.getModelType() != modelType)
						{
							iter.remove();
							continue;
						}
						// a list bound to a different license is not a conflict
						if (licenseId != null && tlav.getLicenseId() != null)
						{
							// A list is dropped only when both license IDs are set and differ.
							// Example: license A against a list bound to B is no conflict, while
							// no license against a list bound to B still conflicts.
							if (!licenseId.equals(tlav.getLicenseId()))
							{
								iter.remove();
								continue;
							}
						}
					}
				}

				// already existing list ? 
				if (!result.isEmpty())
				{
					// Without the replace option, the first remaining list is reported. An equal
					// name gives Existing1; otherwise the message names the product and, for a
					// license-bound list, its product ID.
					if (!replaceAllowed)
					{
						// report the conflicting list
						AuthorizationListAdminView al = result.get(0);
						String error = null;
						String targetValue = null;
						if (al.getName().equals(userOrAdvListName))
							error = getNls("Error.Existing1.Text");
						else if (al instanceof EditorAuthorizationListAdminView)
							error = getNls("Error.Existing2.Text", productCode);
						else if (al instanceof FeatureAuthorizationListAdminView)
						{
							FeatureAuthorizationListAdminView flav = (FeatureAuthorizationListAdminView) al;
							if (flav.getLicenseId() != null)
								error = getNls("Error.Existing3.Text", productCode, flav.getLicenseId().toProductId());
							else
								error = getNls("Error.Existing2.Text", productCode);
						}
						return resultError(INVALIDPARAMETER, error);
					}
					else
						// delete list 
						for (AuthorizationListAdminView toDel : result)
						{
							// With the replace option, every conflicting list is deleted through
							// AuthorizationHelper before the new list is created, and all of this
							// happens before the single update call.
							AuthorizationHelper.deleteItem(toDel);
						}
				}

				// create new list
				AuthorizationHelper.createNamedItem(userOrAdvListName, toAttach);
				toAttach.setRuleType(type);
				AuthorizationListItem[] aliActu = rules.toArray(new AuthorizationListItem[rules.size()]);
				toAttach.setItems(aliActu);
				if (toAttach instanceof FeatureAuthorizationListAdminView)
				{
					FeatureAuthorizationListAdminView flav = (FeatureAuthorizationListAdminView) toAttach;
					flav.setEditorId(editorId);
					flav.setFeature(productCode);
					flav.setModelType(modelType);
					flav.setLicenseId(licenseId);
				}
				if (toAttach instanceof EditorAuthorizationListAdminView)
				{
					EditorAuthorizationListAdminView elav = (EditorAuthorizationListAdminView) toAttach;
					elav.setEditorId(editorId);
				}

				// check data consistency
				int checkCR = toAttach.checkConsistency();
				if (checkCR == 6)
					item = resultError(INVALIDPARAMETER, getNls("Error.UserAndHost.Text"));
				else if (checkCR == 7)
					item = resultError(INVALIDPARAMETER, getNls("Error.MultipleUserHost.Text"));
				else
				{
					if (checkCR != 0)
					{
						item = resultError(INVALIDPARAMETER, getNls("Error.Internal.Text", checkCR));
					}
					else
					{
						// let's update !
						int rc = AuthorizationHelper.update();
						// A nonzero update code is reported together with the list name. On
						// success the new view is returned and the success text names it.
						if (rc != 0)
							item = resultError(INVALIDDATA, getNls("Error.Server.Text", ((Object)userOrAdvListName), rc));
						else
						{
							item = toAttach;
							setSuccessString(getNls("Result.Text", toAttach.getName()));
						}
					}
				}
			} // rules not empty
		}

		return item;
	}
	@Override
	public OptionDesc[] getOptionDescriptions()
	{
		return availableOptions;
	}

	/**
	 * Array position is the option index used in the switch of execute, so reordering entries
	 * changes which variable each option fills.
	 */
	private final OptionDesc[] availableOptions =
	{
		// 0
			new OptionDesc(1),
			// 1
			new OptionDesc(getOptionAliases("type"), availableRules, OptionDesc.ValueType.OptChoice),
			// 2
			new OptionDesc(getOptionAliases("editorId"), 1, OptionDesc.ValueType.OptEditorId),
			// 3
			new OptionDesc(getOptionAliases("product"), false, 1),
			// 4
			new OptionDesc(getOptionAliases("modelType"), false, ModelType.values(), OptionDesc.ValueType.OptChoice),
			// 5
			new OptionDesc(getOptionAliases("licenseId"), false, 1, OptionDesc.ValueType.OptLicenseId),
			// 6
			new OptionDesc(getOptionAliases("users"), false, 1, Integer.MAX_VALUE),
			// 7
			new OptionDesc(getOptionAliases("hosts"), false, 1, Integer.MAX_VALUE),
			// 8
			new OptionDesc(getOptionAliases("userGroups"), false, 1, Integer.MAX_VALUE),
			// 9
			new OptionDesc(getOptionAliases("hostGroups"), false, 1, Integer.MAX_VALUE),
			// 10
			new OptionDesc(getOptionAliases("iPRanges"), false, 1, Integer.MAX_VALUE),
			// 11
			new OptionDesc(getOptionAliases("iPRangeGroups"), false, 1, Integer.MAX_VALUE),
			// 12
			new OptionDesc(getOptionAliases("replace"), false, 0),
	};
}
