// Part of the license-server stand-in (the license server the admin console and UI administer).
package com.lanvebex.licensing.standin;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel.Abilities;
import com.lanvebex.licensing.admin.interfaces.IGetAuthorizations;
import com.lanvebex.licensing.admin.interfaces.IGetUsagePerAuthorization;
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
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.util.AuthorizationNameRule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

/**
 * The server's authorizations: users, hosts, IP ranges, their groups, the authorization lists of
 * editors and features (basic, advanced, composite rules) and the offline restrictions of
 * features. They are kept as the list of admin views the admin programs send: IGetAuthorizations
 * reads it, ISetAuthorizations "clear" empties it, and once the result is checked:
 * <ul>
 * <li>"set" with TokenAdminViews (the console) replaces the whole list;</li>
 * <li>"set" with per-kind arrays (UserNames, HostNames, IPRanges, UserNameGroups, HostNameGroups,
 * IPRangeGroups, AllowDenyLists, OfflineRestrictions: the UI) replaces the objects of each kind
 * sent, even as an empty array; the kinds not sent are kept;</li>
 * <li>"add" (the UI's copies to another server), with either form, adds the objects sent: one
 * with the id of a kept object replaces it, the others are appended.</li>
 * </ul>
 * A group member or list entry whose id is not in the result stands for the item of its kind with
 * the same name (ignoring case), if any: copies between servers send items under their own ids.
 * <p>
 * Return codes of ISetAuthorizations (the console shows them after its server error text):
 * <ul>
 * <li>0: done</li>
 * <li>1 to 7: an authorization list or offline restriction is not consistent, the code being
 * that of {@link AuthorizationListAdminView#checkConsistency()}</li>
 * <li>{@value #UNKNOWN_OPERATION}: an operation other than "set", "add" or "clear"</li>
 * <li>{@value #INVALID_ITEM}: nothing sent, a missing object, an object without id or with the id
 * of another, or of a kind the server does not keep</li>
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

	/** The per-kind arrays of ISetAuthorizations (the UI's form) and the kind each holds. */
	private static final String[] PER_KIND = { "UserNames", "HostNames", "IPRanges", "UserNameGroups", "HostNameGroups", "IPRangeGroups",
			"AllowDenyLists", "OfflineRestrictions" };
	private static final List<Class<?>> PER_KIND_CLASSES = Arrays.asList(UserNameAdminView.class, HostNameAdminView.class,
			IPRangeAdminView.class, UserNameGroupAdminView.class, HostNameGroupAdminView.class, IPRangeGroupAdminView.class,
			FeatureAuthorizationListAdminView.class, OfflineRestrictionsAdminView.class);

	/** The authorizations of each server, in the order they were sent. */
	private static final Map<LicenseServer, List<TokenAdminView>> STATES = Collections.synchronizedMap(new WeakHashMap<>());

	private AuthorizationHandlers() {
	}

	static void register(LicenseServer server) {
		STATES.put(server, Collections.emptyList());
		server.reads(IGetAuthorizations.class, AuthorizationHandlers::get);
		server.changes(ISetAuthorizations.class, AuthorizationHandlers::set);
		server.reads(IGetUsagePerAuthorization.class, AuthorizationHandlers::usage);
		// every kind of item, rule and list is kept and checked here
		server.abilities.addAll(Arrays.asList(Abilities.IPRangeAuthorizations, Abilities.Authorization_advanced, Abilities.GetUsagePerAuthorization,
				Abilities.Authorization_perLicenseModel, Abilities.CompositeAuthorizations, Abilities.OfflineRestrictions,
				Abilities.OfflineAuthorizations));
	}

	/** @return the server's authorizations, as the last set kept them */
	static List<TokenAdminView> of(LicenseServer server) {
		return STATES.getOrDefault(server, Collections.emptyList());
	}

	/**
	 * The usage of an authorization list (ListUID): per entry, how many licenses the list is for
	 * (of its editor; of its feature, model and license id if set) the users or hosts the entry
	 * names hold now (see UsageState). A host entry names a host by name; an IP range, a host
	 * written as an address in it; a group, its members. An unknown list has no usage.
	 */
	static void usage(Request r) {
		HashMap<UID, Integer> usage = new HashMap<>();
		for (TokenAdminView token : of(r.server))
			if (token instanceof AuthorizationListAdminView && token.getId().equals(r.get("ListUID"))) {
				AuthorizationListAdminView list = (AuthorizationListAdminView) token;
				UsageState state = UsageState.of(r.server);
				state.advance(r.server);
				for (UsageState.Consumer c : state.consumers)
					if (c.inUse() && c.license.getEditorId().equals(list.getEditorId()) && (!(list instanceof AuthorizationListWithFeature)
							|| isFor((AuthorizationListWithFeature) list, c.license)))
						for (AuthorizationListItem item : list.getItems())
							if (names(item.getToken(), c.user, c.host))
								usage.merge(item.getToken().getId(), 1, Integer::sum);
			}
		r.put("Usage", usage);
	}

	private static boolean isFor(AuthorizationListWithFeature list, CATLicenseData license) {
		return license.getFeature().equals(list.getFeature()) && license.getModelType() == list.getModelType()
				&& (list.getLicenseId() == null || list.getLicenseId().equals(license.getLicenseId()));
	}

	/** @return true when the item is the user, the host (by name or, for an IP range, address), or a group of one of them */
	private static boolean names(FilterItemAdminView item, String user, String host) {
		if (item instanceof TokenGroupAdminView) {
			for (FilterItemAdminView member : ((TokenGroupAdminView<?>) item).getChildren())
				if (names(member, user, host))
					return true;
			return false;
		}
		if (item instanceof UserNameAdminView)
			return item.getName().equalsIgnoreCase(AuthorizationNameRule.transformUserName(user));
		if (item instanceof HostNameAdminView)
			return host != null && item.getName().equalsIgnoreCase(AuthorizationNameRule.transformHostName(host));
		if (!(item instanceof IPRangeAdminView) || host == null || !host.matches("[0-9.]+|[0-9a-fA-F:]*:[0-9a-fA-F:.]*"))
			return false;
		try { // an address literal: no name lookup
			byte[] address = InetAddress.getByName(host).getAddress();
			IPRangeAdminView range = (IPRangeAdminView) item;
			return address.length == range.getLowAddress().length && Arrays.compareUnsigned(range.getLowAddress(), address) <= 0
					&& Arrays.compareUnsigned(address, range.getHighAddress()) <= 0;
		} catch (UnknownHostException e) {
			return false;
		}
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
		// a server without offline restrictions (as older ones) answers none of them
		if (r.server.abilities.contains(Abilities.OfflineRestrictions))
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

	/** Replaces the authorizations (or those of the kinds sent), adds to them, or clears them (see the class comment). */
	@SuppressWarnings("unchecked")
	static void set(Request r) {
		String operation = (String) r.get("Operation");
		int code = 0;
		try {
			List<TokenAdminView> next;
			if ("clear".equals(operation))
				next = Collections.emptyList();
			else if ("set".equals(operation) || "add".equals(operation)) {
				List<TokenAdminView> sent = (List<TokenAdminView>) r.get("TokenAdminViews");
				Set<Class<?>> kinds = new HashSet<>(KINDS);
				if (sent == null) {
					sent = new ArrayList<>();
					kinds.clear();
					for (int i = 0; i < PER_KIND.length; i++) {
						Object[] array = (Object[]) r.get(PER_KIND[i]);
						if (array != null) {
							kinds.add(PER_KIND_CLASSES.get(i));
							for (Object token : array)
								sent.add((TokenAdminView) token);
						}
					}
					if (kinds.isEmpty())
						sent = null;
				}
				if (sent == null)
					throw new Refusal(INVALID_ITEM, "no authorizations sent");
				// the kept objects are copied: a refused change leaves them as they were
				List<TokenAdminView> base = copy(STATES.get(r.server));
				if ("set".equals(operation)) {
					base.removeIf(token -> kinds.contains(token.getClass()));
					base.addAll(sent);
				}
				else
					for (TokenAdminView token : sent) {
						int at = -1;
						for (int i = 0; token != null && i < base.size() && at < 0; i++)
							if (base.get(i).getId().equals(token.getId()))
								at = i;
						if (at >= 0)
							base.set(at, token);
						else
							base.add(token);
					}
				next = check(base);
			}
			else
				throw new Refusal(UNKNOWN_OPERATION, "unknown operation " + operation);
			STATES.put(r.server, next);
			r.server.log.add("authorizations " + (next.isEmpty() ? "cleared" : operation + ": " + count(next)) + " by " + r.session.host);
		} catch (Refusal refusal) {
			code = refusal.code;
			r.server.log.add("authorizations from " + r.session.host + " refused (" + code + "): " + refusal.getMessage());
		}
		r.put("ReturnCode", code);
	}

	/** @return an independent copy of the objects (serialised and read back, references between them kept) */
	@SuppressWarnings("unchecked")
	private static List<TokenAdminView> copy(List<TokenAdminView> tokens) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(new ArrayList<>(tokens));
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				return (List<TokenAdminView>) in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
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
		Map<Object, TokenAdminView> byId = new HashMap<>();
		Map<Class<?>, Set<String>> names = new HashMap<>();
		for (TokenAdminView token : sent) {
			if (token == null || !KINDS.contains(token.getClass()))
				throw new Refusal(INVALID_ITEM, "not an authorization object: " + token);
			if (token.getId() == null || byId.put(token.getId(), token) != null)
				throw new Refusal(INVALID_ITEM, "missing or repeated id " + token.getId() + " of " + token.getName());
			checkName(token, names);
		}
		// a member or entry of an unknown id stands for the item of its kind and name
		for (TokenAdminView token : sent)
			if (token instanceof FilterItemAdminView)
				byId.putIfAbsent(byName(token), token);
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
	private static <T extends FilterItemAdminView> void checkGroup(TokenGroupAdminView<T> group, Map<Object, TokenAdminView> byId) throws Refusal {
		T[] children = group.getChildren();
		if (children == null || children.length == 0)
			throw new Refusal(INVALID_GROUP, "group " + group.getName() + " has no member");
		T[] members = group.newArray(children.length);
		Class<?> kind = members.getClass().getComponentType();
		Set<UID> seen = new HashSet<>();
		for (int i = 0; i < children.length; i++) {
			TokenAdminView member = children[i] == null ? null : known(children[i], byId);
			if (!kind.isInstance(member) || !seen.add(member.getId()))
				throw new Refusal(INVALID_GROUP, "group " + group.getName() + ": unknown or repeated member "
						+ (children[i] == null ? null : children[i].getName()));
			members[i] = (T) member;
		}
		group.setChildren(members);
	}

	/** @return the key under which an item is also found by kind and name (ids are UIDs, never strings) */
	private static String byName(TokenAdminView item) {
		return item.getClass().getName() + "|" + (item.getName() == null ? "" : item.getName().toLowerCase(Locale.ROOT));
	}

	/** @return the object of the set with the item's id, else the one of its kind and name, else null */
	private static TokenAdminView known(TokenAdminView item, Map<Object, TokenAdminView> byId) {
		TokenAdminView known = item.getId() == null ? null : byId.get(item.getId());
		return known != null ? known : byId.get(byName(item));
	}

	/** Entries name items of the set; the list is consistent and fits its kind. */
	private static void checkList(AuthorizationListAdminView list, Map<Object, TokenAdminView> byId) throws Refusal {
		AuthorizationListItem[] items = list.getItems();
		if (items == null)
			throw new Refusal(INVALID_LIST, "list " + list.getName() + " has no entry array");
		AuthorizationListItem[] resolved = new AuthorizationListItem[items.length];
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null)
				throw new Refusal(INVALID_LIST, "list " + list.getName() + " has an empty entry");
			FilterItemAdminView token = items[i].getToken();
			if (token != null) {
				TokenAdminView known = known(token, byId);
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
