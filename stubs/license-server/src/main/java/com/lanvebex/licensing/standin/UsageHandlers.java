// Part of the license-server stand-in (the license server the admin console and UI administer).
package com.lanvebex.licensing.standin;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel.Abilities;
import com.lanvebex.licensing.admin.interfaces.IGetActiveConcurrentFeatures;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsage;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsagePerUser;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsageTracingFlags;
import com.lanvebex.licensing.admin.interfaces.IGetNamedUserInternalIds;
import com.lanvebex.licensing.admin.interfaces.IRecycle;
import com.lanvebex.licensing.admin.interfaces.ISetLicenseUsageTracingFlags;
import com.lanvebex.licensing.admin.interfaces.IUserTracing;
import com.lanvebex.licensing.admin.transport.AdminMessage;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.ClientInfo;
import com.lanvebex.licensing.data.ClientInfoUsage;
import com.lanvebex.licensing.data.ConcurrentFeatureAdminView;
import com.lanvebex.licensing.data.ConcurrentFeatureItemAdminView;
import com.lanvebex.licensing.data.EditorAdminView;
import com.lanvebex.licensing.data.LicenseType;
import com.lanvebex.licensing.data.LicenseUsageTracingFlag;
import com.lanvebex.licensing.data.LoanAdminView;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.OfflineInfo;
import com.lanvebex.licensing.data.ProcessAdminView;
import com.lanvebex.licensing.data.ProductAdminView;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;
import com.lanvebex.licensing.exceptions.OperationNotSupported;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * License usage (derived from the usage file, see {@link UsageState}), named-user recycling in
 * cloud mode, and usage tracing: per-feature flags, traced users, and the trace records the server
 * writes to its log ("trace: ...") when a usage event touches a flagged feature or a traced user.
 */
final class UsageHandlers {
	private UsageHandlers() {
	}

	/** Tracing state of a server: the features traced (editor id + "|" + feature), all, the users. */
	static final class Tracing {
		final Set<String> features = new TreeSet<>();
		boolean all;
		final Set<String> users = new TreeSet<>();
	}

	private static final Map<LicenseServer, Tracing> TRACING = new HashMap<>();

	static void register(LicenseServer server) {
		server.reads(IGetLicenseUsage.class, UsageHandlers::usage);
		server.reads(IGetLicenseUsagePerUser.class, UsageHandlers::usagePerUser);
		server.reads(IGetActiveConcurrentFeatures.class, UsageHandlers::concurrentFeatures);
		server.reads(IGetNamedUserInternalIds.class, UsageHandlers::namedUserIds);
		server.changes(IRecycle.class, UsageHandlers::recycle);
		server.reads(IGetLicenseUsageTracingFlags.class, UsageHandlers::getTracing);
		server.changes(ISetLicenseUsageTracingFlags.class, UsageHandlers::setTracing);
		server.reads(IUserTracing.class, UsageHandlers::userTracing);
		// licenses in use (the usage file brought up to now) are kept when deleted
		LicenseStore.of(server).usage = id -> {
			UsageState.of(server).advance(server);
			return UsageState.of(server).holds(id);
		};
		server.abilities.add(Abilities.LicenseUsage_lastUsed);
		server.abilities.add(Abilities.LicenseUsagePerUser);
		server.abilities.add(Abilities.GetLicenseUsagePerFeature);
		server.abilities.add(Abilities.LicenseUsage_perFeature);
		server.abilities.add(Abilities.GetNamedUserInternalIds);
		server.abilities.add(Abilities.LicenseUsage_tracing);
		server.abilities.add(Abilities.UserTracing);
	}

	static synchronized Tracing tracing(LicenseServer server) {
		return TRACING.computeIfAbsent(server, s -> new Tracing());
	}

	/** @return the usage state brought up to now */
	private static UsageState state(Request r) {
		UsageState state = UsageState.of(r.server);
		state.advance(r.server);
		return state;
	}

	/** The helper calls the client makes when the answer arrives. */
	private static List<Object[]> helperCalls(Request r) {
		List<Object[]> calls = new ArrayList<>();
		r.put(AdminMessage.HELPER_CALLS, (Serializable) calls);
		return calls;
	}

	private static void call(List<Object[]> calls, String method, Object... args) {
		calls.add(new Object[] { method, args });
	}

	/**
	 * Streams the usage tree: editor, product (license), consumer, its processes, for the licenses
	 * valid now or in use. Partial mode sends only the licenses in use, or only those of the
	 * feature asked for. Each record has its tag ('E', 'F', 'C', 'P'); to a caller without a
	 * helper the tree goes as bytes (UsageInfo): each record's tag, then the view's binary form.
	 * The units lent to nomad servers are in use, each loan a consumer (the nomad server's host,
	 * extracted until the loan's end). With authorizations (to a helper): the authorization lists
	 * first ('A'), and after a consumer the id of the list that admitted it ('U').
	 */
	static void usage(Request r) throws IOException {
		UsageState state = state(r);
		boolean partial = Boolean.TRUE.equals(r.get("PartialFeaturesMode"));
		boolean processes = Boolean.TRUE.equals(r.get("WithProcessesMode"));
		boolean authorizations = Boolean.TRUE.equals(r.get("WithAuthorizationsMode")) && Boolean.TRUE.equals(r.get(AdminMessage.HAS_HELPER));
		String feature = (String) r.get("FeatureName");
		List<Object[]> calls = helperCalls(r);
		call(calls, "start");
		if (authorizations)
			for (TokenAdminView list : UsageAuthorizations.lists(r.server))
				call(calls, "put", (byte) 'A', list);
		UID editor = null;
		long now = System.currentTimeMillis();
		for (CATLicenseData license : UsageState.sorted(r.server)) {
			int inUse = inUse(r, state, license, now);
			if (feature != null ? !feature.equalsIgnoreCase(license.getFeature()) : partial && inUse == 0)
				continue;
			if (inUse == 0 && !UsageState.validAt(license, now))
				continue;
			if (!license.getEditorId().equals(editor)) {
				editor = license.getEditorId();
				call(calls, "put", (byte) 'E', new EditorAdminView(license.getEditorName(), editor));
			}
			call(calls, "put", (byte) 'F', new ProductAdminView(license, license.getQuantity(), inUse));
			for (NomadHandlers.Loan l : NomadHandlers.loans(r.server, license, now))
				call(calls, "put", (byte) 'C', loan(l, license));
			for (UsageState.Consumer c : state.consumersOf(license)) {
				call(calls, "put", (byte) 'C', loan(c));
				if (authorizations && c.authorization != null)
					call(calls, "put", (byte) 'U', c.authorization);
				if (processes)
					for (Map.Entry<String, Long> p : c.processes.entrySet())
						call(calls, "put", (byte) 'P', new ProcessAdminView(c.host, c.user, p.getKey(), p.getValue()));
			}
		}
		call(calls, "stop");
		if (Boolean.TRUE.equals(r.get(AdminMessage.HAS_HELPER)))
			return;
		r.put(AdminMessage.HELPER_CALLS, null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (Object[] call : calls.subList(1, calls.size() - 1)) {
			Object[] args = (Object[]) call[1];
			out.writeByte((Byte) args[0]);
			Object view = args[1];
			if (view instanceof EditorAdminView)
				((EditorAdminView) view).writeTo(out);
			else if (view instanceof ProductAdminView)
				((ProductAdminView) view).writeTo(out);
			else if (view instanceof LoanAdminView)
				((LoanAdminView) view).writeTo(out);
			else
				((ProcessAdminView) view).writeTo(out);
		}
		r.put("UsageInfo", bytes.toByteArray());
	}

	/** @return the units of the license in use: held by consumers or lent to nomad servers */
	private static int inUse(Request r, UsageState state, CATLicenseData license, long time) {
		return state.inUse(license) + NomadHandlers.lent(r.server, license, time);
	}

	/** @return a nomad server's loan as a consumer of the license, extracted to it until the loan's end */
	private static LoanAdminView loan(NomadHandlers.Loan l, CATLicenseData license) {
		LoanAdminView loan = new LoanAdminView();
		loan.setConsolidation(l.borrowerHost);
		loan.setGrantedDate(l.start);
		loan.setLastUsed(l.start);
		loan.setLastUser("");
		loan.setLastHost(l.borrowerHost);
		loan.setQuantity(l.quantity);
		loan.setCasualUsageTime(Integer.MIN_VALUE); // no casual usage
		loan.setHasOffline(true);
		loan.setOfflineUserName("");
		loan.setOfflineHostName(l.borrowerHost);
		loan.setOfflineTargetId(LicenseServer.computerId(l.borrowerHost));
		loan.setOfflineLicenseId(license.getLicenseId());
		loan.setOfflineGrantedDate(l.start);
		loan.setOfflineExpirationDate(l.end);
		loan.setLicenseType(LicenseType.Nodelock); // held by the one nomad server, as an offline license
		return loan;
	}

	private static LoanAdminView loan(UsageState.Consumer c) {
		LoanAdminView loan = new LoanAdminView();
		loan.setConsolidation(c.internalId());
		loan.setGrantedDate(c.granted);
		loan.setLastUsed(c.lastUsed);
		loan.setLastUser(c.user);
		loan.setLastHost(c.host);
		loan.setQuantity(1);
		loan.setCasualUsageTime(Integer.MIN_VALUE); // no casual usage
		if (c.isOffline()) {
			loan.setHasOffline(true);
			loan.setOfflineUserName(c.user);
			loan.setOfflineHostName(c.offlineHost);
			loan.setOfflineTargetId(LicenseServer.computerId(c.offlineHost));
			loan.setOfflineLicenseId(c.license.getLicenseId());
			loan.setOfflineGrantedDate(c.offlineGranted);
			loan.setOfflineExpirationDate(c.offlineEnd);
			loan.setLicenseType(LicenseType.Nodelock);
		}
		return loan;
	}

	/**
	 * Usage per user, in two steps: without client infos, the users and their clients (one per
	 * consumer, its internal id); with them, the usage of each of these consumers, with the list
	 * that admitted it. The authorization lists go with both, when asked for.
	 */
	@SuppressWarnings("unchecked")
	static void usagePerUser(Request r) {
		UsageState state = state(r);
		long now = System.currentTimeMillis();
		r.put("Authorizations", r.message.getCalls("requestAuthorizations").isEmpty() ? new ArrayList<>()
				: new ArrayList<>(UsageAuthorizations.lists(r.server)));
		List<ClientInfo> asked = (List<ClientInfo>) r.get("ClientInfos");
		if (asked == null) {
			LinkedHashMap<String, List<ClientInfo>> users = new LinkedHashMap<>();
			for (UsageState.Consumer c : state.consumers)
				users.computeIfAbsent(c.user, u -> new ArrayList<>()).add(clientInfo(c, ""));
			r.put("ClientInfos", users);
			return;
		}
		ArrayList<ClientInfoUsage> usages = new ArrayList<>();
		for (CATLicenseData license : UsageState.sorted(r.server))
			for (UsageState.Consumer c : state.consumersOf(license))
				for (ClientInfo info : asked)
					if (info.getInternalId().equals(c.internalId()) && info.getUserName().equals(c.user)) {
						ClientInfoUsage usage = new ClientInfoUsage(clientInfo(c, String.join(",", c.processes.keySet())), license,
								inUse(r, state, license, now), 0, c.granted, c.lastUsed, 1, Integer.MIN_VALUE, false); // no casual usage
						usage.setAuthorizationId(c.authorization == null ? UID.nullUID : c.authorization);
						for (Map.Entry<String, Long> p : c.processes.entrySet())
							usage.getProcs().add(new ClientInfoUsage.Proc(p.getValue(), clientInfo(c, p.getKey())));
						if (c.isOffline()) {
							String offline = new OfflineInfo(LicenseType.Nodelock, LicenseServer.computerId(c.offlineHost), c.offlineEnd,
									license.getLicenseId()).toString();
							usage.getProcs().add(new ClientInfoUsage.Proc(c.offlineGranted,
									new ClientInfo(c.internalId(), 0, c.offlineHost, c.user, offline, new byte[4])));
						}
						usages.add(usage);
						break;
					}
		r.put("ClientInfos", null);
		r.put("ClientInfoUsages", usages);
	}

	private static ClientInfo clientInfo(UsageState.Consumer c, String process) {
		return new ClientInfo(c.internalId(), 0, c.host, c.user, process, new byte[4]);
	}

	/** The ConcurrentUser features valid now, with their licenses and counts. */
	static void concurrentFeatures(Request r) {
		long now = System.currentTimeMillis();
		LinkedHashMap<String, List<CATLicenseData>> features = new LinkedHashMap<>();
		for (CATLicenseData license : UsageState.sorted(r.server))
			if (license.getModelType() == ModelType.ConcurrentUser && UsageState.validAt(license, now))
				features.computeIfAbsent(license.getEditorId() + "|" + license.getFeature(), k -> new ArrayList<>()).add(license);
		List<ConcurrentFeatureAdminView> views = new ArrayList<>();
		for (List<CATLicenseData> licenses : features.values()) {
			CATLicenseData first = licenses.get(0);
			ConcurrentFeatureItemAdminView[] items = new ConcurrentFeatureItemAdminView[licenses.size()];
			int count = 0;
			for (int i = 0; i < items.length; i++) {
				CATLicenseData l = licenses.get(i);
				count += l.getQuantity();
				items[i] = new ConcurrentFeatureItemAdminView(l.getLicenseId(), l.getQuantity(), String.valueOf(l.getRelease()),
						l.getStartDate(), l.getEndDate(), l.getMaxReleaseDate(), l.getModelType());
			}
			views.add(new ConcurrentFeatureAdminView(first.getEditorId(), first.getEditorName(), first.getFeature(), count, items));
		}
		r.put("Features", views.toArray(new ConcurrentFeatureAdminView[0]));
	}

	/** Per editor, the internal ids of the named users and, for each, "feature!tenant" per license assigned. */
	static void namedUserIds(Request r) {
		UsageState state = state(r);
		LinkedHashMap<EditorAdminView, Map<String, List<String>>> map = new LinkedHashMap<>();
		for (CATLicenseData license : UsageState.sorted(r.server))
			for (UsageState.Consumer c : state.consumersOf(license))
				if (license.getModelType() == ModelType.NamedUser)
					map.computeIfAbsent(new EditorAdminView(license.getEditorName(), license.getEditorId()), e -> new LinkedHashMap<>())
							.computeIfAbsent(c.internalId(), i -> new ArrayList<>()).add(license.getFeature() + "!" + c.tenant);
		r.put("Map", map);
		r.put("InCloud", r.server.cloud);
	}

	/**
	 * Releases the NamedUser assignments of a user in a tenant for an editor, unless locked: 5
	 * offline, 6 a process runs, 7 assigned less than the minimum period (until the date sent).
	 * Without a tenant (the UI), the user is an internal id, and the products sent, if any, limit
	 * the features released.
	 */
	static void recycle(Request r) throws OperationNotSupported {
		if (!r.server.cloud)
			throw new OperationNotSupported("recycling needs a server in cloud mode");
		UsageState state = state(r);
		UID editor = (UID) r.get("EditorId");
		String user = (String) r.get("Consolidation");
		String tenant = (String) r.get("TenantId");
		List<String> products = r.get("Products") == null ? List.of() : List.of((String[]) r.get("Products"));
		long now = System.currentTimeMillis();
		List<String> done = new ArrayList<>(), doneTenants = new ArrayList<>(), not = new ArrayList<>(), notTenants = new ArrayList<>();
		List<Integer> reasons = new ArrayList<>();
		List<Long> dates = new ArrayList<>();
		for (UsageState.Consumer c : new ArrayList<>(state.consumers)) {
			CATLicenseData l = c.license;
			boolean his = tenant == null ? c.internalId().equals(user) : c.user.equals(user) && c.tenant.equals(tenant);
			if (l.getModelType() != ModelType.NamedUser || !l.getEditorId().equals(editor) || !his
					|| !products.isEmpty() && !products.contains(l.getFeature()))
				continue;
			String name = l.getFeature() + " " + l.getLicenseId().toProductId();
			int reason = c.isOffline() ? 5 : !c.processes.isEmpty() ? 6 : now < c.granted + UsageState.MINIMUM_ASSIGNMENT ? 7 : 0;
			if (reason == 0) {
				state.consumers.remove(c);
				done.add(name);
				doneTenants.add(c.tenant);
				r.server.log.add("recycled " + name + " of " + c.user + " (" + c.tenant + ")");
			} else {
				not.add(name);
				notTenants.add(c.tenant);
				reasons.add(reason);
				dates.add(reason == 7 ? c.granted + UsageState.MINIMUM_ASSIGNMENT : 0);
			}
		}
		r.put("RecycledLicenses", done.toArray(new String[0]));
		r.put("RecycledTenantIds", doneTenants.toArray(new String[0]));
		r.put("NotRecycledLicenses", not.toArray(new String[0]));
		r.put("NotRecycledTenantIds", notTenants.toArray(new String[0]));
		r.put("NotRecycledReasons", reasons.stream().mapToInt(Integer::intValue).toArray());
		r.put("RecycleDates", dates.stream().mapToLong(Long::longValue).toArray());
	}

	/** A flag per (editor, feature) of the enrolled licenses, and the all flag. */
	static void getTracing(Request r) {
		Tracing t = tracing(r.server);
		LinkedHashMap<String, LicenseUsageTracingFlag> flags = new LinkedHashMap<>();
		for (CATLicenseData l : UsageState.sorted(r.server)) {
			String key = l.getEditorId() + "|" + l.getFeature();
			flags.putIfAbsent(key, new LicenseUsageTracingFlag(l.getEditorId(), l.getEditorName(), l.getFeature(), t.all || t.features.contains(key)));
		}
		r.put("TracingFlags", flags.values().toArray(new LicenseUsageTracingFlag[0]));
		r.put("TracingForAll", t.all);
	}

	static void setTracing(Request r) {
		Tracing t = tracing(r.server);
		if (!r.message.getCalls("selectAll").isEmpty()) {
			t.all = true;
			r.server.log.add("usage tracing on for all features");
		}
		if (!r.message.getCalls("unselectAll").isEmpty()) {
			t.all = false;
			t.features.clear();
			r.server.log.add("usage tracing off for all features");
		}
		LicenseUsageTracingFlag[] flags = (LicenseUsageTracingFlag[]) r.get("TracingFlags");
		if (flags != null) {
			// a flag set off while all were traced leaves the others on, one by one
			if (t.all)
				for (CATLicenseData l : UsageState.licenses(r.server))
					t.features.add(l.getEditorId() + "|" + l.getFeature());
			t.all = false;
			for (LicenseUsageTracingFlag f : flags) {
				String key = f.getEditorId() + "|" + f.getFeature();
				if (f.isActive() ? t.features.add(key) : t.features.remove(key))
					r.server.log.add("usage tracing " + (f.isActive() ? "on" : "off") + " for " + f.getFeature());
			}
		}
	}

	/** Lists the traced users; a change of them needs a read-write session. */
	static void userTracing(Request r) throws OperationNotPermitted {
		Tracing t = tracing(r.server);
		Object[] args = (Object[]) r.get("UserTracing"); // setUserTracing(user, on)
		if (args != null && r.session.readOnly)
			throw new OperationNotPermitted("changing traced users needs a read-write session");
		if (args != null) {
			String user = (String) args[0];
			if ((Boolean) args[1] ? t.users.add(user) : t.users.remove(user))
				r.server.log.add("usage tracing " + ((Boolean) args[1] ? "on" : "off") + " for user " + user);
		}
		r.put("UsersTracing", new ArrayList<>(t.users));
	}

	/** Writes a trace record for an applied usage event of a traced feature or user. */
	static void traceEvent(LicenseServer server, String[] event) {
		Tracing t = tracing(server);
		String feature = event[2], user = event[3];
		boolean traced = t.all || t.users.contains(user);
		for (CATLicenseData l : UsageState.licenses(server))
			traced |= l.getFeature().equals(feature) && t.features.contains(l.getEditorId() + "|" + feature);
		if (traced)
			server.log.add("trace: " + event[1] + " " + feature + " user " + user + (event.length > 4 ? " " + event[4] : "")
					+ (event.length > 5 ? " " + event[5] : "") + " at " + event[0]);
	}
}
