/*
 * Keeps one static client-side copy of the server's authorization tokens (users, hosts, IP ranges,
 * their groups, authorization lists, offline restrictions) for all admin actions. setMaster must
 * run first, because every server call goes through the static console reference. refresh fills
 * the cache from a get-authorizations message. Callers then look up, add or delete tokens in the
 * list. update sends the entire list in one set-authorizations message and empties the cache
 * afterwards, so the next edit needs another refresh. filterByServer drops tokens the connected
 * server lacks abilities for, plus list entries that point at them.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel;
import com.lanvebex.licensing.admin.interfaces.IGetAuthorizations;
import com.lanvebex.licensing.admin.interfaces.ISetAuthorizations;
import com.lanvebex.licensing.authorization.AuthorizationListAdminView;
import com.lanvebex.licensing.authorization.AuthorizationListItem;
import com.lanvebex.licensing.authorization.AuthorizationListWithFeature;
import com.lanvebex.licensing.authorization.EditorAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.FilterItemAdminView;
import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.authorization.IPRangeGroupAdminView;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AuthorizationHelper {
	private static AdminConsole master;
	/**
	 * The shared cache. getTokenAdminViews returns this live list, while getTokenList returns a
	 * copy.
	 */
	private static final List<TokenAdminView> tokens = new ArrayList<>();
	/**
	 * Built lazily on first use by getDeleteCommandName, after master and its delete actions
	 * exist.
	 */
	private static Map<Class<? extends TokenAdminView>, String> deleteCommandMap;

	protected static final void setMaster(final AdminConsole master) {
		new AuthorizationHelper();
		AuthorizationHelper.master = master;
	}

	/**
	 * Uses isAssignableFrom, so subclasses of itemClasses are included, in cache order.
	 */
	static <T extends TokenAdminView> List<T> extract(final Class<T> itemClasses) {
		final List<T> resultList = new ArrayList<>();
		for (final TokenAdminView item : tokens) {
			if (itemClasses.isAssignableFrom(item.getClass())) {
				resultList.add(itemClasses.cast(item));
			}
		}
		return resultList;
	}

	public static final List<TokenAdminView> getTokenAdminViews() {
		return tokens;
	}

	public static final List<AuthorizationListAdminView> getAuthorizationLists() {
		return extract(AuthorizationListAdminView.class);
	}

	public static final List<OfflineRestrictionsAdminView> getOfflineRestrictions() {
		return extract(OfflineRestrictionsAdminView.class);
	}

	/**
	 * Empties the cache and sends an empty set message, leaving the server with no authorization
	 * tokens.
	 */
	public static void clear() throws IOException {
		tokens.clear();
		master.ensureFullAccessIf(true);
		final ISetAuthorizations message = (ISetAuthorizations) master.getMessageFactory()
				.createMessage(ISetAuthorizations.class);
		message.setTokenAdminViews(Collections.emptyList());
		execute(message);
	}

	/**
	 * Replaces the cache with the token list the server returns.
	 */
	public static void refresh() throws IOException {
		tokens.clear();
		tokens.addAll(
				((IGetAuthorizations) master.getTransport().executeMessage(master.getMessageFactory().createMessage(IGetAuthorizations.class)))
						.getTokenAdminViews());
	}

	public static int update() throws IOException {
		return AuthorizationHelper.execute(initRequest());
	}

	/**
	 * A return code of 0 means success. Any other code records INVALIDDATA with a message naming
	 * the entity and the code. The message is built even on success.
	 */
	public static boolean update(final String entityName) throws IOException {
		boolean ret;
		final int code = execute(initRequest());
		final String errorMessage = AdminConsole.getNls("AuthorizationHelper.InternalError.Text", entityName, code);
		if (code == 0) {
			ret = true;
		} else {
			master.setError(AdminAction.INVALIDDATA, errorMessage);
			ret = false;
		}
		return ret;
	}

	/**
	 * The cache is cleared after every answered request, whatever the return code. If
	 * executeMessage throws, the cache is left as it was.
	 */
	private static int execute(final ISetAuthorizations message) throws IOException {
		final ISetAuthorizations set = (ISetAuthorizations) master.getTransport().executeMessage(message);
		tokens.clear();
		return set.getReturnCode();
	}

	/**
	 * The lookup is by exact class, so a class not put in the map, even a subclass of one that is,
	 * gets null.
	 */
	protected static String getDeleteCommandName(final TokenAdminView token) {
		if (deleteCommandMap == null) {
			deleteCommandMap = new HashMap<>();
			deleteCommandMap.put(UserNameAdminView.class, master.deleteUserAction.nlsPrefix);
			deleteCommandMap.put(HostNameAdminView.class, master.deleteHostAction.nlsPrefix);
			deleteCommandMap.put(IPRangeAdminView.class, master.deleteIPRangeAction.nlsPrefix);
			deleteCommandMap.put(UserNameGroupAdminView.class, master.deleteUserGroupAction.nlsPrefix);
			deleteCommandMap.put(HostNameGroupAdminView.class, master.deleteHostGroupAction.nlsPrefix);
			deleteCommandMap.put(IPRangeGroupAdminView.class, master.deleteIPRangeGroupAction.nlsPrefix);
			deleteCommandMap.put(FeatureAuthorizationListAdminView.class, master.deleteAuthorizationListAction.nlsPrefix);
			deleteCommandMap.put(OfflineRestrictionsAdminView.class, master.deleteOfflineRestrictionsAction.nlsPrefix);
		}
		return deleteCommandMap.get(token.getClass());
	}

	/**
	 * Replaces the cache with tokenList before sending, so the server receives exactly that list.
	 */
	public static boolean updateTokenList(final List<TokenAdminView> tokenList, final String entityName) throws IOException {
		tokens.clear();
		tokens.addAll(tokenList);
		return update(entityName);
	}

	/**
	 * Sends the live cache list itself, not a copy.
	 */
	private static ISetAuthorizations initRequest() throws IOException {
		master.ensureFullAccessIf(true);
		final ISetAuthorizations message = (ISetAuthorizations) master.getMessageFactory()
				.createMessage(ISetAuthorizations.class);
		message.setTokenAdminViews(tokens);
		return message;
	}

	protected final static boolean isInvalidUserName(final String userName) {
		return StringUtils.isNullOrEmpty(userName);
	}

	protected static boolean isInvalidHostName(final String hostName) {
		return StringUtils.isNullOrEmpty(hostName);
	}

	public static List<TokenAdminView> getTokenList() {
		final List<TokenAdminView> tokenList = new ArrayList<>(tokens.size());
		tokenList.addAll(tokens);
		return tokenList;
	}

	/**
	 * @return entity that matches name and type
	 */
	public static <E extends TokenAdminView> E getNamedItem(final String name, final Class<E> type, final boolean exactClass) {
		// With exactClass the token's class must equal type; otherwise any subclass matches.
		// Returns the first match in cache order, or null.
		for (final TokenAdminView existingToken : tokens) {
			if (existingToken.getName().equals(name) && (exactClass ? existingToken.getClass() == type : type.isAssignableFrom(existingToken.getClass()))) {
				return type.cast(existingToken);
			}
		}
		return null;
	}

	public static final <E extends TokenAdminView> E createNamedItem(final String name, final E existingToken, final boolean returnExisting) {
		// A name clash counts only for the same exact class as the template: then it returns the
		// existing token, or null when returnExisting is false. Otherwise the template is named,
		// given a new UID and appended.
		for (final TokenAdminView token : tokens) {
			if (token.getName().equals(name) && token.getClass() == existingToken.getClass()) {
				return returnExisting ? (E) token : null;
			}
		}
		existingToken.setName(name);
		existingToken.setId(UID.generateUID());
		tokens.add(existingToken);
		return existingToken;
	}

	/**
	 * Adds without checking for a token of the same name.
	 */
	public static final void createNamedItem(final String name, final TokenAdminView token) {
		token.setName(name);
		token.setId(UID.generateUID());
		tokens.add(token);
	}

	/**
	 * Delete the given token as well as any related token by updating the token list.
	 *
	 * @param item - The token to delete.
	 * @return A list of deleted tokens.
	 */
	public static List<TokenAdminView> deleteItem(final TokenAdminView item) {
		final List<TokenAdminView> deleted = new ArrayList<>();
		final List<TokenAdminView> found = new ArrayList<>();
		found.add(item);
		// A worklist starting from item. Each pass removes every cached token that is the target
		// or shares its id. It also asks each other token deleteSubItem(target), and a true answer
		// queues that token as the next target. The contains checks keep tokens from being queued
		// or recorded twice.
		while (!found.isEmpty()) {
			final TokenAdminView target = found.remove(0);
			for (final Iterator<TokenAdminView> it = tokens.iterator(); it.hasNext();) {
				final TokenAdminView token = it.next();
				if (token != target && !token.getId().equals(target.getId())) {
					// Token is not being deleted.
					// If its interface says it should be, add it to the exploration list.
					if (token.deleteSubItem(target) && !found.contains(token)) {
						found.add(token);
					}
				} else {
					if (!deleted.contains(token)) {
						// Store the deleted token.
						deleted.add(token);
					}
					// Remove the token from the static list
					it.remove();
				}
			}
		}

		// When item is cached, the first deleted entry comes from the first pass and matches item
		// itself. It is dropped, so only the related deletions are returned.
		if (!deleted.isEmpty()) {
			// remove target from deletion list
			deleted.remove(0);
		}
		return deleted;
	}

	/**
	 * Removes unsupported tokens from the given list in place and returns them. The parameter
	 * hides the static cache, so any list can be filtered.
	 */
	public static List<TokenAdminView> filterByServer(final List<? extends TokenAdminView> tokens, final IAdminChannel transport) {

		final List<TokenAdminView> filtered = new ArrayList<>();

		for (final Iterator<? extends TokenAdminView> it = tokens.iterator(); it.hasNext();) {
			final TokenAdminView token = it.next();
			final OfflineRestrictionsAdminView r = token instanceof OfflineRestrictionsAdminView ? (OfflineRestrictionsAdminView) token : null;
			final EditorAuthorizationListAdminView e = token instanceof EditorAuthorizationListAdminView ? (EditorAuthorizationListAdminView) token : null;
			final FeatureAuthorizationListAdminView f = token instanceof FeatureAuthorizationListAdminView ? (FeatureAuthorizationListAdminView) token : null;
			final AuthorizationListWithFeature authorizationListWithFeature = token instanceof AuthorizationListWithFeature ? (AuthorizationListWithFeature) token
					: null;
			boolean supported = true;

			// IP ranges and IP range groups need IPRangeAuthorizations.
			if ((token instanceof IPRangeAdminView || token instanceof IPRangeGroupAdminView)
					&& !transport.hasAbility(IAdminChannel.Abilities.IPRangeAuthorizations)) {
				supported = false;
			}

			// Offline restrictions need OfflineRestrictions, and those with a rule type other than
			// NONE also need OfflineAuthorizations.
			if (r != null) {
				if (!transport.hasAbility(IAdminChannel.Abilities.OfflineRestrictions)) {
					supported = false;
				} else if (r.getRuleType() != RuleType.NONE && !transport.hasAbility(IAdminChannel.Abilities.OfflineAuthorizations)) {
					supported = false;
				}
			}
			if (f != null) {
				if (f.getRuleType().isAdvanced() && !transport.hasAbility(IAdminChannel.Abilities.Authorization_advanced)) {
					supported = false;
				} else if (f.getRuleType().isComposite() && !transport.hasAbility(IAdminChannel.Abilities.CompositeAuthorizations)) {
					supported = false;
				}
			}
			if (e != null && !transport.hasAbility(IAdminChannel.Abilities.AuthorizationOnEditor)) {
				supported = false;
			}
			// Any model other than ConcurrentUser needs Authorization_perLicenseModel. Site and
			// Credit need their own model ability as well, and a feature attribute ordinal above 1
			// needs Authorization_perPricingStruct.
			if (authorizationListWithFeature != null) {
				if (authorizationListWithFeature.getModelType() != ModelType.ConcurrentUser && !transport.hasAbility(IAdminChannel.Abilities.Authorization_perLicenseModel)) {
					supported = false;
				} else if (authorizationListWithFeature.getModelType() == ModelType.Site && !transport.hasAbility(IAdminChannel.Abilities.SiteModelType)) {
					supported = false;
				} else if (authorizationListWithFeature.getModelType() == ModelType.Credit && !transport.hasAbility(IAdminChannel.Abilities.CreditModelType)) {
					supported = false;
				} else if (authorizationListWithFeature.getFeatureAttribute().ordinal() > 1
						&& !transport.hasAbility(IAdminChannel.Abilities.Authorization_perPricingStruct)) {
					supported = false;
				}
			}
			if (!supported) {
				filtered.add(token);
				it.remove();
			}
		}
		// Runs only when something was removed. Authorization lists with a rule type other than
		// NONE drop the items whose token id is gone from the list. For example, 3 items with one
		// pointing at a removed IP range keep 2. A list left with no items is removed and returned
		// too.
		if (!filtered.isEmpty()) {
			final Map<UID, TokenAdminView> tokenMap = new HashMap<>();
			for (final TokenAdminView token : tokens) {
				tokenMap.put(token.getId(), token);
			}
			for (final Iterator<? extends TokenAdminView> it = tokens.iterator(); it.hasNext();) {
				final TokenAdminView token = it.next();
				if (token instanceof AuthorizationListAdminView && ((AuthorizationListAdminView) token).getRuleType() != RuleType.NONE) {
					final AuthorizationListAdminView authorizationList = (AuthorizationListAdminView) token;
					final AuthorizationListItem[] items = authorizationList.getItems();
					final List<AuthorizationListItem> list = new ArrayList<>(Arrays.asList(items));
					for (final Iterator<AuthorizationListItem> i = list.iterator(); i.hasNext();) {
						final AuthorizationListItem authorizationListItem = i.next();
						if (!tokenMap.containsKey(((FilterItemAdminView) authorizationListItem.getToken()).getId())) {
							i.remove();
						}
					}
					if (list.size() != items.length) {
						if (list.isEmpty()) {
							filtered.add(token);
							it.remove();
						} else {
							authorizationList.setItems(list.toArray(new AuthorizationListItem[list.size()]));
						}
					}
				}
			}
		}
		return filtered;
	}

}
