/*
 * Keeps one static, in-memory list of authorization tokens (users, hosts, IP ranges, their groups,
 * authorization lists and offline restrictions) for an admin console and syncs it with a server
 * through the console's transport and message factory. refresh replaces the list with the server's
 * tokens. Callers then read it through typed filters, or look up, create and delete named items
 * locally. update or setTokenList sends the whole list back as a "set" request, and clear sends an
 * emptied list as "clear". setMaster must run before anything that reaches the server or the
 * delete-command table, and after each send the local list is emptied, so edits need a fresh
 * refresh.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.ISetAuthorizations;
import com.lanvebex.licensing.authorization.AuthorizationListAdminView;
import com.lanvebex.licensing.authorization.EditorAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.authorization.IPRangeGroupAdminView;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;
import com.lanvebex.licensing.exceptions.OperationNotSupported;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AuthorizationHelper {

	/**
	 * Set by setMaster; supplies the transport, the message factory and the delete actions whose
	 * prefixes fill deleteCommandMap.
	 */
	private static AdminConsole master;
	/**
	 * The shared working copy; this one list object is only ever cleared and refilled, never
	 * replaced, and nothing here synchronizes access to it.
	 */
	private static final List<TokenAdminView> tokens = new ArrayList<TokenAdminView>();
	private static Map<Class<? extends TokenAdminView>, String> deleteCommandMap;

	protected static final void setMaster(AdminConsole master) {
		new AuthorizationHelper();
		AuthorizationHelper.master = master;
	}

	/**
	 * Matches by assignability, so subclasses count: getAuthorizationLists returns both feature
	 * and editor list views. The result is a new list holding the same element objects as tokens.
	 */
	private static <T extends TokenAdminView> List<T> extract(Class<T> clazz) {
		List<T> results = new ArrayList<T>();
		for (TokenAdminView info : tokens) {
			if (clazz.isAssignableFrom(info.getClass()))
				results.add(clazz.cast(info));
		}

		return results;
	}

	public static final List<UserNameAdminView> getUsers() {
		return extract(UserNameAdminView.class);
	}

	public static final List<HostNameAdminView> getHosts() {
		return extract(HostNameAdminView.class);
	}

	public static final List<IPRangeAdminView> getIpranges() {
		return extract(IPRangeAdminView.class);
	}

	public static final List<UserNameGroupAdminView> getUserGroups() {
		return extract(UserNameGroupAdminView.class);
	}

	public static final List<HostNameGroupAdminView> getHostGroups() {
		return extract(HostNameGroupAdminView.class);
	}

	public static final List<IPRangeGroupAdminView> getIprangeGroups() {
		return extract(IPRangeGroupAdminView.class);
	}

	public static final List<AuthorizationListAdminView> getAuthorizationLists() {
		return extract(AuthorizationListAdminView.class);
	}

	public static final List<OfflineRestrictionsAdminView> getOfflineRestrictions() {
		return extract(OfflineRestrictionsAdminView.class);
	}

	/**
	 * The local list is emptied before the read-only check, so it ends up empty even when
	 * read-only mode makes this throw and nothing is sent.
	 */
	public static void clear() throws IOException {
		tokens.clear();
		if (master.getTransport().isReadOnlyMode()) {
			throw new OperationNotPermitted();
		}
		ISetAuthorizations request = master.getMessageFactory().createSetAuthorizationsMessage();
		request.setOperation("clear");
		request.setTokenAdminViews(tokens);
		execute(request);

	}

	/**
	 * Cleared first, so if the server call throws an IOException the local list stays empty.
	 */
	public static void refresh() throws IOException {
		tokens.clear();
		tokens.addAll(master.getTransport().executeMessage(master.getMessageFactory().createGetAuthorizationsMessage())
				.getTokenAdminViews());
	}

	/**
	 * Returns the server's return code; initRequest may throw before anything is sent.
	 */
	public static int update() throws IOException {
		ISetAuthorizations request = initRequest();
		return execute(request);
	}

	/**
	 * The local list is emptied only after a response arrives; if executeMessage throws, the
	 * tokens are kept.
	 */
	private static int execute(ISetAuthorizations request) throws IOException {

		ISetAuthorizations response = master.getTransport().executeMessage(request);
		tokens.clear();
		return response.getReturnCode();
	}

	protected static String getDeleteCommandName(TokenAdminView tv) {
		// Built lazily on first use, which needs master to be set. Lookup is by exact class, so a
		// subclass of a listed type gets null.
		if (deleteCommandMap == null) {
			deleteCommandMap = new HashMap<Class<? extends TokenAdminView>, String>();
			deleteCommandMap.put(UserNameAdminView.class, master.deleteUserAction.nlsPrefix);
			deleteCommandMap.put(HostNameAdminView.class, master.deleteHostAction.nlsPrefix);
			deleteCommandMap.put(IPRangeAdminView.class, master.deleteIPRangeAction.nlsPrefix);
			deleteCommandMap.put(UserNameGroupAdminView.class, master.deleteUserGroupAction.nlsPrefix);
			deleteCommandMap.put(HostNameGroupAdminView.class, master.deleteHostGroupAction.nlsPrefix);
			deleteCommandMap.put(IPRangeGroupAdminView.class, master.deleteIPRangeGroupAction.nlsPrefix);
			deleteCommandMap.put(FeatureAuthorizationListAdminView.class, master.deleteAuthorizationListAction.nlsPrefix);
			deleteCommandMap.put(EditorAuthorizationListAdminView.class, master.deleteAuthorizationListAction.nlsPrefix);
			deleteCommandMap.put(OfflineRestrictionsAdminView.class, master.deleteOfflineRestrictionsAction.nlsPrefix);

		}
		return deleteCommandMap.get(tv.getClass());

	}

	private static ISetAuthorizations initRequest() throws IOException {

		if (master.getTransport().isReadOnlyMode()) {
			throw new OperationNotPermitted();
		}

		// Each ability is queried once up front, and the per-token scan below runs only when at
		// least one of the five is missing.
		boolean hasIPRangeAuthorizationsAbility = master.getTransport().hasAbility(IAdminTransport.Abilities.IPRangeAuthorizations);
		boolean hasAdvancedAuthorizationsAbility = master.getTransport().hasAbility(IAdminTransport.Abilities.Authorization_advanced);
		boolean hasCompositeAuthorizationsAbility = master.getTransport().hasAbility(IAdminTransport.Abilities.CompositeAuthorizations);
		boolean hasOfflineRestrictionsAbility = master.getTransport().hasAbility(IAdminTransport.Abilities.OfflineRestrictions);
		boolean hasOfflineAbility = master.getTransport().hasAbility(IAdminTransport.Abilities.OfflineAuthorizations);

		if (!(hasIPRangeAuthorizationsAbility && hasAdvancedAuthorizationsAbility && hasCompositeAuthorizationsAbility && hasOfflineRestrictionsAbility && hasOfflineAbility)) {
			for (TokenAdminView tokenInfo : tokens) {
				boolean isIpRange = ( (tokenInfo instanceof IPRangeAdminView) || (tokenInfo instanceof IPRangeGroupAdminView) ) ? true : false;
				boolean isList = (tokenInfo instanceof AuthorizationListAdminView);
				boolean isOfflineRestrictions = (tokenInfo instanceof OfflineRestrictionsAdminView);
				AuthorizationListAdminView info_list = isList ? (AuthorizationListAdminView) tokenInfo : null;
				OfflineRestrictionsAdminView info_restrictions = isOfflineRestrictions ? (OfflineRestrictionsAdminView) tokenInfo : null;

				// Any token the server can't store aborts the whole request. For example, a server
				// without CompositeAuthorizations rejects the list as soon as one authorization
				// list has a composite rule type. Without OfflineRestrictions every restrictions
				// token fails, and with it but without OfflineAuthorizations only those whose rule
				// type is not NONE fail.
				if ( ( !hasIPRangeAuthorizationsAbility && isIpRange ) ||
					 ( !hasAdvancedAuthorizationsAbility && isList && info_list.getRuleType().isAdvanced() ) ||
						 ( !hasCompositeAuthorizationsAbility && isList && info_list.getRuleType().isComposite() )  ||
								 ( !hasOfflineRestrictionsAbility && isOfflineRestrictions ) ||
										 (!hasOfflineAbility && isOfflineRestrictions && info_restrictions.getRuleType() != RuleType.NONE) ) {
					throw new OperationNotSupported(); // just bail now and whine
				}
			}
		}

		ISetAuthorizations request = master.getMessageFactory().createSetAuthorizationsMessage();
		request.setOperation("set");
		request.setTokenAdminViews(tokens);
		return request;
	}

	/**
	 * Any non-empty string passes, including one made only of spaces.
	 */
	protected static final boolean isValidUserName(String s) {
		return (s != null && !s.isEmpty());
	}

	protected static boolean isValidHostName(String s) {
		return (s != null && !s.isEmpty());
	}

	/**
	 * A shallow copy, so adding to or removing from the result leaves tokens alone, but the token
	 * objects themselves are shared.
	 */
	public static List<TokenAdminView> getTokenList() {
		List<TokenAdminView> tokenlist = new ArrayList<TokenAdminView>(tokens.size());
		tokenlist.addAll(tokens);
		return tokenlist;
	}

	/**
	 * The new contents replace the local list before update runs, so they stay in place if update
	 * throws.
	 */
	public static int setTokenList(List<TokenAdminView> tokentinfos) throws IOException {
		tokens.clear();
		tokens.addAll(tokentinfos);
		return update();
	}

	/**
	 * Names match case-insensitively and the first hit in list order wins. exactClass picks class
	 * equality over assignability, and the method returns null when nothing matches.
	 */
	public static < E extends TokenAdminView> E getNamedItem(String name, Class<E> clazz, boolean exactClass) {
		for (TokenAdminView info : tokens) {
			if ( info.getName().equalsIgnoreCase(name) &&
			     (exactClass ? (info.getClass() == clazz) : (clazz.isAssignableFrom(info.getClass()))) ) {
				return clazz.cast(info);
			}
		}
		return null;
	}

	/**
	 * @param <E>
	 * @param name
	 * @param info
	 * @param replace_if_exists
	 * @return the passed info object if it was added to the token list; if an object with the same name and class
	 *         already exists, that object when replace_if_exists is set, otherwise null.
	 */
	public static final < E extends TokenAdminView> E createNamedItem(String name, E info, boolean replace_if_exists) {
		// does an item of the same type already exist with same name?

		for (TokenAdminView i : tokens) {
			// Duplicates are judged by exact class and case-insensitive name, so "Bob" and "bob"
			// clash. With replace_if_exists the existing object is returned unchanged and the
			// passed info is not added.
			if (i.getName().equalsIgnoreCase(name) && i.getClass() == info.getClass()) {
				if (replace_if_exists) {
					return (E) i;
				}
				return null;
			}
		}
		// The name and a fresh UID are assigned only when the item is actually added.
		info.setName(name);
		info.setId(UID.generateUID());
		tokens.add(info);
		return info;

	}

	/**
	 * Adds without any duplicate check, so the same name can appear twice in the list.
	 */
	public static final void createNamedItem(String name, TokenAdminView info) {
		info.setName(name);
		info.setId(UID.generateUID());
		tokens.add(info);

	}

	/**
	 * Deletes all occurrences of the specified token, and cascades to items whose sub item removal
	 * requires their own deletion.
	 * 
	 * @param info
	 * @return list of the other items deleted along with the specified one
	 */
	public static List<TokenAdminView> deleteItem(TokenAdminView info) {
		// list collects every removed token, while temp is the work queue of tokens still to
		// delete.
		List<TokenAdminView> list = new ArrayList<TokenAdminView>();
		List<TokenAdminView> temp = new ArrayList<TokenAdminView>();
		temp.add(info);
		while (!temp.isEmpty()) {
			TokenAdminView infoToRemove = temp.remove(0);
			Iterator<TokenAdminView> it = tokens.iterator();
			while (it.hasNext()) {
				TokenAdminView i = it.next();
				// Matches by identity or by equal id, so a separate object carrying the same id is
				// removed too.
				if (i == infoToRemove || i.getId().equals(infoToRemove.getId())) {
					if (!list.contains(i)) {
						list.add(i);
					}
					it.remove();
				}
				else {
					// deleteSubItem strips infoToRemove from each remaining token and returns true
					// when that token must itself go; it is then queued for a later pass. For
					// example, removing a user can queue a group, and that pass in turn can queue
					// a list that references the group.
					if (i.deleteSubItem(infoToRemove) && !temp.contains(i)) {
						temp.add(i);
					}
				}
			}
		}
		// The first entry is the match for the requested item, dropped so that only the cascaded
		// deletions are returned.
		if (!list.isEmpty())
			list.remove(0);
		return list;
	}

}
