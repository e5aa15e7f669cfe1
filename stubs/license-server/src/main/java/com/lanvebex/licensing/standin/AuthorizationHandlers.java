// Part of the license-server stand-in (the license server the admin console and UI administer).
package com.lanvebex.licensing.standin;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel.Abilities;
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
import com.lanvebex.licensing.authorization.TokenGroupAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.util.AuthorizationNameRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

/**
 * The server's authorizations: users, hosts, IP ranges, their groups, the authorization lists of
 * editors and features (basic, advanced, composite rules) and the offline restrictions of
 * features. They are kept as the list of admin views the admin programs send: IGetAuthorizations
 * reads it, ISetAuthorizations "set" replaces it as a whole once it is checked, "clear" empties it.
 * <p>
 * Return codes of ISetAuthorizations (the console shows them after its server error text):
 * <ul>
 * <li>0: done</li>
 * <li>1 to 7: an authorization list or offline restriction is not consistent, the code being
 * that of {@link AuthorizationListAdminView#checkConsistency()}</li>
 * <li>{@value #UNKNOWN_OPERATION}: an operation other than "set" or "clear"</li>
 * <li>{@value #INVALID_ITEM}: no list, a missing object, an object without id or with the id of
 * another, or of a kind the server does not keep</li>
 * <li>{@value #INVALID_NAME}: an empty name, or a user or host name not written as
 * AuthorizationNameRule writes it</li>
 * <li>{@value #DUPLICATE_NAME}: two users, hosts, IP ranges, groups of a kind or offline
 * restrictions with the same name (ignoring case), as AuthorizationHelper.createNamedItem
 * refuses them</li>
 * <li>{@value #INVALID_RANGE}: an IP range without two addresses of one family, low first</li>
 * <li>{@value #INVALID_GROUP}: a group without members, or whose member is not an item of its
 * kind in the set, or is named twice</li>
 * <li>{@value #UNKNOWN_ITEM}: a list entry names an item that is not in the set</li>
 * <li>{@value #INVALID_LIST}: an editor list whose rule is not basic; a feature list without
 * feature, model or rule, or on the Site model with a rule that is not basic; an offline
 * restriction without feature or model, with a rule other than ALLOW or DENY, a maximum duration
 * out of 0..30 days, or with neither keyword, duration nor rule</li>
 * <li>{@value #CLASHING_LISTS}: two lists of a kind for the same target: two editor lists of one
 * editor; two feature lists, or two offline restrictions, of one editor, feature and model whose
 * license ids are equal or one of them is unset</li>
 * </ul>
 */
final class AuthorizationHandlers {
	static final int UNKNOWN_OPERATION = 8;
	static final int INVALID_ITEM = 9;
	static final int INVALID_NAME = 10;
	static final int DUPLICATE_NAME = 11;
	static final int INVALID_RANGE = 12;
	static final int INVALID_GROUP = 13;
	static final int UNKNOWN_ITEM = 14;
	static final int INVALID_LIST = 15;
	static final int CLASHING_LISTS = 16;

	/** The kinds of objects the server keeps. */
	private static final List<Class<?>> KINDS = Arrays.asList(UserNameAdminView.class, HostNameAdminView.class, IPRangeAdminView.class,
			UserNameGroupAdminView.class, HostNameGroupAdminView.class, IPRangeGroupAdminView.class, EditorAuthorizationListAdminView.class,
			FeatureAuthorizationListAdminView.class, OfflineRestrictionsAdminView.class);

	/** The authorizations of each server, in the order they were sent. */
	private static final Map<LicenseServer, List<TokenAdminView>> STATES = Collections.synchronizedMap(new WeakHashMap<>());

	private AuthorizationHandlers() {
	}

	static void register(LicenseServer server) {
		STATES.put(server, Collections.emptyList());
		server.reads(IGetAuthorizations.class, AuthorizationHandlers::get);
		server.changes(ISetAuthorizations.class, AuthorizationHandlers::set);
		// every kind of item, rule and list is kept and checked here
		server.abilities.addAll(Arrays.asList(Abilities.IPRangeAuthorizations, Abilities.Authorization_advanced,
				Abilities.Authorization_perLicenseModel, Abilities.CompositeAuthorizations, Abilities.OfflineRestrictions,
				Abilities.OfflineAuthorizations));
	}

	/** A refused set: its return code and why, for the log. */
	private static final class Refusal extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Refusal(int code, String reason) {
			super(reason);
			this.code = code;
		}
	}

	/** Answers all the authorizations, and each kind apart. */
	static void get(Request r) {
		List<TokenAdminView> tokens = STATES.get(r.server);
		r.put("TokenAdminViews", new ArrayList<>(tokens));
		r.put("UserNames", only(tokens, new UserNameAdminView[0]));
		r.put("HostNames", only(tokens, new HostNameAdminView[0]));
		r.put("IPRanges", only(tokens, new IPRangeAdminView[0]));
		r.put("UserNameGroups", only(tokens, new UserNameGroupAdminView[0]));
		r.put("HostNameGroups", only(tokens, new HostNameGroupAdminView[0]));
		r.put("IPRangeGroups", only(tokens, new IPRangeGroupAdminView[0]));
		r.put("AllowDenyLists", only(tokens, new FeatureAuthorizationListAdminView[0]));
		r.put("OfflineRestrictions", only(tokens, new OfflineRestrictionsAdminView[0]));
	}

	@SuppressWarnings("unchecked")
	private static <T> T[] only(List<TokenAdminView> tokens, T[] empty) {
		Class<?> type = empty.getClass().getComponentType();
		List<T> kept = new ArrayList<>();
		for (TokenAdminView token : tokens)
			if (type.isInstance(token))
				kept.add((T) token);
		return kept.toArray(empty);
	}

	/** Replaces the authorizations by the list sent once it is checked, or clears them. */
	@SuppressWarnings("unchecked")
	static void set(Request r) {
		String operation = (String) r.get("Operation");
		int code = 0;
		try {
			List<TokenAdminView> next;
			if ("clear".equals(operation))
				next = Collections.emptyList();
			else if ("set".equals(operation))
				next = check((List<TokenAdminView>) r.get("TokenAdminViews"));
			else
				throw new Refusal(UNKNOWN_OPERATION, "unknown operation " + operation);
			STATES.put(r.server, next);
			r.server.log.add("authorizations " + (next.isEmpty() ? "cleared" : "set: " + count(next)) + " by " + r.session.host);
		} catch (Refusal refusal) {
			code = refusal.code;
			r.server.log.add("authorizations from " + r.session.host + " refused (" + code + "): " + refusal.getMessage());
		}
		r.put("ReturnCode", code);
	}

	/** @return the number of objects of each kind, e.g. "UserName=2, UserNameGroup=1" */
	private static String count(List<TokenAdminView> tokens) {
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (TokenAdminView token : tokens)
			counts.merge(token.getClass().getSimpleName().replace("AdminView", ""), 1, Integer::sum);
		return counts.toString().replaceAll("[{}]", "");
	}

	/**
	 * Checks a whole set of authorizations; group members and list entries are made to point at
	 * the objects of the set with their ids.
	 * 
	 * @return the set to keep
	 */
	private static List<TokenAdminView> check(List<TokenAdminView> sent) throws Refusal {
		if (sent == null)
			throw new Refusal(INVALID_ITEM, "no authorizations sent");
		Map<UID, TokenAdminView> byId = new HashMap<>();
		Map<Class<?>, Set<String>> names = new HashMap<>();
		for (TokenAdminView token : sent) {
			if (token == null || !KINDS.contains(token.getClass()))
				throw new Refusal(INVALID_ITEM, "not an authorization object: " + token);
			if (token.getId() == null || byId.put(token.getId(), token) != null)
				throw new Refusal(INVALID_ITEM, "missing or repeated id " + token.getId() + " of " + token.getName());
			checkName(token, names);
		}
		for (TokenAdminView token : sent) {
			if (token instanceof IPRangeAdminView)
				checkRange((IPRangeAdminView) token);
			else if (token instanceof TokenGroupAdminView)
				checkGroup((TokenGroupAdminView<?>) token, byId);
			else if (token instanceof AuthorizationListAdminView)
				checkList((AuthorizationListAdminView) token, byId);
		}
		List<AuthorizationListAdminView> lists = new ArrayList<>();
		for (TokenAdminView token : sent)
			if (token instanceof AuthorizationListAdminView) {
				AuthorizationListAdminView list = (AuthorizationListAdminView) token;
				for (AuthorizationListAdminView other : lists)
					if (clash(list, other))
						throw new Refusal(CLASHING_LISTS, list.getName() + " and " + other.getName() + " are lists for the same target");
				lists.add(list);
			}
		return Collections.unmodifiableList(new ArrayList<>(sent));
	}

	/** Names: not empty, user and host names as AuthorizationNameRule writes them, unique per kind. */
	private static void checkName(TokenAdminView token, Map<Class<?>, Set<String>> names) throws Refusal {
		String name = token.getName();
		if (name == null || name.trim().isEmpty())
			throw new Refusal(INVALID_NAME, "empty name of " + token.getClass().getSimpleName() + " " + token.getId());
		if (token instanceof UserNameAdminView && !name.equals(AuthorizationNameRule.transformUserName(name))
				|| token instanceof HostNameAdminView && !name.equals(AuthorizationNameRule.transformHostName(name)))
			throw new Refusal(INVALID_NAME, "invalid name \"" + name + "\"");
		if (token instanceof FilterItemAdminView || token instanceof OfflineRestrictionsAdminView) {
			Set<String> used = names.computeIfAbsent(token.getClass(), c -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
			if (!used.add(name))
				throw new Refusal(DUPLICATE_NAME, "two " + token.getClass().getSimpleName() + " named " + name);
		}
	}

	private static void checkRange(IPRangeAdminView range) throws Refusal {
		byte[] low = range.getLowAddress();
		byte[] high = range.getHighAddress();
		if (low == null || high == null || low.length != high.length || (low.length != 4 && low.length != 16)
				|| Arrays.compareUnsigned(low, high) > 0)
			throw new Refusal(INVALID_RANGE, "invalid addresses of IP range " + range.getName());
	}

	/** Members: at least one, each an item of the group's kind in the set, named once. */
	@SuppressWarnings("unchecked")
	private static <T extends FilterItemAdminView> void checkGroup(TokenGroupAdminView<T> group, Map<UID, TokenAdminView> byId) throws Refusal {
		T[] children = group.getChildren();
		if (children == null || children.length == 0)
			throw new Refusal(INVALID_GROUP, "group " + group.getName() + " has no member");
		T[] members = group.newArray(children.length);
		Class<?> kind = members.getClass().getComponentType();
		Set<UID> seen = new HashSet<>();
		for (int i = 0; i < children.length; i++) {
			TokenAdminView member = children[i] == null ? null : byId.get(children[i].getId());
			if (!kind.isInstance(member) || !seen.add(member.getId()))
				throw new Refusal(INVALID_GROUP, "group " + group.getName() + ": unknown or repeated member "
						+ (children[i] == null ? null : children[i].getName()));
			members[i] = (T) member;
		}
		group.setChildren(members);
	}

	/** Entries name items of the set; the list is consistent and fits its kind. */
	private static void checkList(AuthorizationListAdminView list, Map<UID, TokenAdminView> byId) throws Refusal {
		AuthorizationListItem[] items = list.getItems();
		if (items == null)
			throw new Refusal(INVALID_LIST, "list " + list.getName() + " has no entry array");
		AuthorizationListItem[] resolved = new AuthorizationListItem[items.length];
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null)
				throw new Refusal(INVALID_LIST, "list " + list.getName() + " has an empty entry");
			FilterItemAdminView token = items[i].getToken();
			if (token != null) {
				TokenAdminView known = byId.get(token.getId());
				if (!(known instanceof FilterItemAdminView) || known.getClass() != token.getClass())
					throw new Refusal(UNKNOWN_ITEM, "list " + list.getName() + " names an unknown item " + token.getName());
				token = (FilterItemAdminView) known;
			}
			resolved[i] = new AuthorizationListItem(token, items[i].getNumber(), items[i].getRuleType());
		}
		list.setItems(resolved);
		int consistency = list.checkConsistency();
		if (consistency != 0)
			throw new Refusal(consistency, "list " + list.getName() + " is not consistent");
		RuleType rule = list.getRuleType();
		if (list instanceof EditorAuthorizationListAdminView) {
			if (!rule.isBasic())
				throw new Refusal(INVALID_LIST, "editor list " + list.getName() + " with rule " + rule);
			return;
		}
		AuthorizationListWithFeature featureList = (AuthorizationListWithFeature) list;
		if (featureList.getFeature() == null || featureList.getFeature().isEmpty() || featureList.getModelType() == null)
			throw new Refusal(INVALID_LIST, "list " + list.getName() + " without feature or model");
		if (list instanceof OfflineRestrictionsAdminView) {
			OfflineRestrictionsAdminView restrictions = (OfflineRestrictionsAdminView) list;
			String keyword = restrictions.getKeyword();
			int days = restrictions.getMaxDuration();
			if (keyword == null || days < -1 || days > 30 || !(rule == RuleType.NONE || rule.isBasic())
					|| keyword.isEmpty() && days == -1 && rule == RuleType.NONE)
				throw new Refusal(INVALID_LIST, "offline restrictions " + list.getName() + ": keyword " + keyword + ", " + days
						+ " days, rule " + rule);
		}
		else if (rule == RuleType.NONE || featureList.getModelType() == ModelType.Site && !rule.isBasic())
			throw new Refusal(INVALID_LIST, "list " + list.getName() + " with rule " + rule + " on model " + featureList.getModelType());
	}

	/** @return true for two lists of one kind for the same editor, or feature, model and license */
	private static boolean clash(AuthorizationListAdminView a, AuthorizationListAdminView b) {
		if (a.getClass() != b.getClass() || !Objects.equals(a.getEditorId(), b.getEditorId()))
			return false;
		if (a instanceof EditorAuthorizationListAdminView)
			return true;
		AuthorizationListWithFeature fa = (AuthorizationListWithFeature) a;
		AuthorizationListWithFeature fb = (AuthorizationListWithFeature) b;
		return fa.getFeature().equals(fb.getFeature()) && fa.getModelType() == fb.getModelType()
				&& (fa.getLicenseId() == null || fb.getLicenseId() == null || fa.getLicenseId().equals(fb.getLicenseId()));
	}
}
