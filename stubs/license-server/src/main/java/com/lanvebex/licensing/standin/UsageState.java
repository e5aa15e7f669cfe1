// Part of the license-server stand-in (the license server the admin console and UI administer).
package com.lanvebex.licensing.standin;

import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Who holds which license, derived only from the usage file the tester gives the server
 * ({@code -usage file}). The stand-in has no licensing clients: this file is its only source of usage.
 * <p>
 * Usage file: one event per line, {@code #} starts a comment line, fields separated by blanks:
 * <pre>
 * TIME take    FEATURE USER HOST PROCESS [TENANT]  the process of USER on HOST takes a license of FEATURE
 * TIME release FEATURE USER HOST PROCESS           the process releases it
 * TIME offline FEATURE USER HOST DAYS              USER extracts a license of FEATURE to HOST for DAYS days
 * TIME return  FEATURE USER HOST                   the offline license comes back before its end
 * TIME assign  FEATURE USER TENANT                 a NamedUser license of FEATURE is assigned to USER of TENANT
 * </pre>
 * TIME is an ISO instant ({@code 2024-05-01T09:00:00Z}). Events are applied in time order, once
 * their time has come, against the enrolled licenses, whenever the server looks at usage (usage,
 * recycling, tracing and statistics messages); the file is read again each time, so lines can be
 * added while the server runs. An event is refused (and the refusal logged) when no enrolled
 * license of the feature is valid at its time, when all its licenses are in use, when offline use
 * is disabled, when it does not fit the license model (assign: NamedUser only), or when the
 * server's authorizations refuse it ({@link UsageAuthorizations}). A concurrent
 * license is held by a user on a host while one of its processes runs or it is offline; a
 * NamedUser license stays assigned to its user after the processes end, until recycled (by hand,
 * or by the server itself when automatic recycling is on).
 */
final class UsageState {
	/** A NamedUser assignment can be recycled this long after it was granted. */
	static final long MINIMUM_ASSIGNMENT = 30L * 24 * 60 * 60 * 1000;

	private static final Map<LicenseServer, UsageState> STATES = new HashMap<>();

	/** One holder of a license: a named user, or a user on a host for the other models. */
	static final class Consumer {
		final CATLicenseData license;
		final String user;
		final String host;
		final String tenant;
		final long granted;
		long lastUsed;
		/** Running processes: name, time granted. */
		final Map<String, Long> processes = new LinkedHashMap<>();
		String offlineHost;
		long offlineGranted;
		long offlineEnd;
		/** The authorization list that admitted the consumer, null when no list names it. */
		UID authorization;

		Consumer(CATLicenseData license, String user, String host, String tenant, long granted) {
			this.license = license;
			this.user = user;
			this.host = host;
			this.tenant = tenant;
			this.granted = granted;
			this.lastUsed = granted;
		}

		/** @return the consumer's id: the named user (with its tenant), else user@host */
		String internalId() {
			if (license.getModelType() == ModelType.NamedUser)
				return tenant.isEmpty() ? user : tenant + "/" + user;
			return user + "@" + host;
		}

		boolean isOffline() {
			return offlineHost != null;
		}

		boolean inUse() {
			return !processes.isEmpty() || isOffline();
		}
	}

	String file;
	/** The events already applied (line number and text). */
	private final Set<String> applied = new HashSet<>();
	/** The time up to which events were applied. */
	long appliedUpTo;
	final List<Consumer> consumers = new ArrayList<>();

	static synchronized UsageState of(LicenseServer server) {
		return STATES.computeIfAbsent(server, s -> new UsageState());
	}

	/** @return the enrolled licenses, as the license store holds them */
	static List<CATLicenseData> licenses(LicenseServer server) {
		return LicenseStore.of(server).licenses();
	}

	/** @return true when a consumer holds the license (a process runs or it is offline) */
	boolean holds(UID licenseId) {
		for (Consumer c : consumers)
			if (c.inUse() && c.license.getLicenseId().equals(licenseId))
				return true;
		return false;
	}

	/** @return the consumers of a license, in the order they were granted */
	List<Consumer> consumersOf(CATLicenseData license) {
		List<Consumer> found = new ArrayList<>();
		for (Consumer c : consumers)
			if (c.license == license)
				found.add(c);
		return found;
	}

	/** @return how many units of the license are in use */
	int inUse(CATLicenseData license) {
		int n = 0;
		for (Consumer c : consumersOf(license))
			if (c.inUse())
				n++;
		return n;
	}

	/**
	 * Applies the events of the usage file whose time has come and not applied yet, in time order.
	 * Before each event (and up to now) the statistics sampler sees the usage as it stood.
	 */
	void advance(LicenseServer server) {
		long now = System.currentTimeMillis();
		TreeMap<Long, List<String[]>> due = new TreeMap<>();
		if (file != null) {
			List<String> lines;
			try {
				lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
			} catch (IOException e) {
				server.log.add("usage file " + file + " cannot be read: " + e);
				lines = new ArrayList<>();
			}
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i).trim();
				if (line.isEmpty() || line.startsWith("#") || applied.contains(i + ":" + line))
					continue;
				String[] f = line.split("\\s+");
				long time;
				try {
					time = Instant.parse(f[0]).toEpochMilli();
				} catch (DateTimeParseException e) {
					applied.add(i + ":" + line);
					server.log.add("usage file line " + (i + 1) + " ignored: no time in " + line);
					continue;
				}
				if (time > now)
					continue;
				applied.add(i + ":" + line);
				due.computeIfAbsent(time, t -> new ArrayList<>()).add(f);
			}
		}
		for (Map.Entry<Long, List<String[]>> e : due.entrySet())
			for (String[] f : e.getValue()) {
				StatsHandlers.sampleUpTo(server, this, e.getKey());
				expireOffline(server, e.getKey());
				recycleAutomatically(server, e.getKey());
				long start = System.nanoTime();
				String refusal = apply(server, e.getKey(), f);
				LogHandlers.clientRequest(server, e.getKey(), (System.nanoTime() - start) / 1000); // client traffic
				String text = String.join(" ", f);
				if (refusal != null)
					server.log.add("usage refused: " + text + ": " + refusal);
				else {
					server.log.add("usage: " + text);
					UsageHandlers.traceEvent(server, f);
				}
			}
		StatsHandlers.sampleUpTo(server, this, now);
		expireOffline(server, now);
		recycleAutomatically(server, now);
		appliedUpTo = Math.max(appliedUpTo, now);
	}

	private void expireOffline(LicenseServer server, long time) {
		for (Consumer c : new ArrayList<>(consumers))
			if (c.isOffline() && c.offlineEnd <= time) {
				c.offlineHost = null;
				server.log.add("usage: offline license of " + c.license.getFeature() + " extracted by " + c.user + " ended");
				dropIfFree(c);
			}
	}

	/**
	 * With automatic recycling on (a retention period), recycles the NamedUser assignments that
	 * could be recycled by hand at the time: no process runs, not offline, granted
	 * {@link #MINIMUM_ASSIGNMENT} ago.
	 */
	private void recycleAutomatically(LicenseServer server, long time) {
		if (server.config.getRetentionPeriod() > 0)
			for (Consumer c : new ArrayList<>(consumers))
				if (c.license.getModelType() == ModelType.NamedUser && !c.inUse() && c.granted + MINIMUM_ASSIGNMENT <= time) {
					consumers.remove(c);
					server.log.add("recycled automatically " + c.license.getFeature() + " of " + c.user + (c.tenant.isEmpty() ? "" : " (" + c.tenant + ")"));
				}
	}

	/** Forgets a concurrent consumer that no longer holds anything (named users stay assigned). */
	private void dropIfFree(Consumer c) {
		if (!c.inUse() && c.license.getModelType() != ModelType.NamedUser)
			consumers.remove(c);
	}

	/** @return null if applied, else why it is refused */
	private String apply(LicenseServer server, long time, String[] f) {
		if (f.length < 5)
			return "too few fields";
		String event = f[1], feature = f[2], user = f[3];
		switch (event) {
		case "take": {
			if (f.length < 6)
				return "take needs FEATURE USER HOST PROCESS";
			String host = f[4], process = f[5], tenant = f.length > 6 ? f[6] : "";
			Consumer c = find(feature, user, host, time);
			if (c == null) {
				CATLicenseData license = freeLicense(server, feature, user, host, time);
				if (license == null)
					return why(server, feature, user, host, time);
				c = new Consumer(license, user, host, tenant, time);
				consumers.add(admitted(server, c));
			}
			if (c.processes.containsKey(process))
				return "process " + process + " already holds it";
			c.processes.put(process, time);
			c.lastUsed = time;
			// a user of the V6 editor's licenses is a V6 client: its id is registered, its pair used
			if (CATLicenseData.EditorV6UID.equals(c.license.getEditorId()))
				LicenseStore.of(server).v6ClientSeen(user);
			return null;
		}
		case "release": {
			if (f.length < 6)
				return "release needs FEATURE USER HOST PROCESS";
			Consumer c = find(feature, user, f[4], time);
			if (c == null || c.processes.remove(f[5]) == null)
				return "process " + f[5] + " holds no license of " + feature;
			c.lastUsed = time;
			dropIfFree(c);
			return null;
		}
		case "offline": {
			if (f.length < 6)
				return "offline needs FEATURE USER HOST DAYS";
			if (server.config.isDisableOffline())
				return "offline use is disabled";
			int days;
			try {
				days = Integer.parseInt(f[5]);
			} catch (NumberFormatException e) {
				return "DAYS is not a number";
			}
			Consumer c = find(feature, user, f[4], time);
			if (c != null && c.isOffline())
				return "already extracted";
			CATLicenseData license = c != null ? c.license : freeLicense(server, feature, user, f[4], time);
			if (license == null)
				return why(server, feature, user, f[4], time);
			String restricted = UsageAuthorizations.offlineRefusal(server, license, user, f[4], days);
			if (restricted != null)
				return restricted;
			if (c == null) {
				c = new Consumer(license, user, f[4], "", time);
				consumers.add(admitted(server, c));
			}
			c.offlineHost = f[4];
			c.offlineGranted = time;
			c.offlineEnd = time + days * 24L * 60 * 60 * 1000;
			c.lastUsed = time;
			return null;
		}
		case "return": {
			Consumer c = find(feature, user, f[4], time);
			if (c == null || !c.isOffline())
				return user + " holds no offline license of " + feature;
			c.offlineHost = null;
			dropIfFree(c);
			return null;
		}
		case "assign": {
			String tenant = f[4];
			for (Consumer c : consumers)
				if (c.license.getFeature().equals(feature) && c.user.equals(user) && c.tenant.equals(tenant))
					return "already assigned";
			CATLicenseData license = freeLicense(server, feature, user, "", time);
			if (license == null)
				return why(server, feature, user, "", time);
			if (license.getModelType() != ModelType.NamedUser)
				return "the license of " + feature + " is not a NamedUser license";
			consumers.add(admitted(server, new Consumer(license, user, "", tenant, time)));
			return null;
		}
		default:
			return "unknown event " + event;
		}
	}

	/** @return the consumer, with the authorization list that admitted it */
	private static Consumer admitted(LicenseServer server, Consumer c) {
		c.authorization = UsageAuthorizations.admittedBy(server, c.license, c.user, c.host);
		return c;
	}

	/** @return the consumer of the feature for the user (named user) or the user on the host */
	private Consumer find(String feature, String user, String host, long time) {
		for (Consumer c : consumers)
			if (c.license.getFeature().equals(feature) && c.user.equals(user)
					&& (c.license.getModelType() == ModelType.NamedUser || c.host.equals(host)))
				return c;
		return null;
	}

	static boolean validAt(CATLicenseData license, long time) {
		return license.getStartDate() <= time && (license.getEndDate() == 0 || time <= license.getEndDate());
	}

	/** @return an enrolled license of the feature valid at the time with a unit neither held nor lent to a nomad server that the authorizations let user on host (or "") take, or null */
	private CATLicenseData freeLicense(LicenseServer server, String feature, String user, String host, long time) {
		for (CATLicenseData license : licenses(server))
			if (license.getFeature().equals(feature) && validAt(license, time) && consumersOf(license).size() + NomadHandlers.lent(server, license, time) < license.getQuantity()
					&& UsageAuthorizations.refusal(server, this, license, user, host) == null)
				return license;
		return null;
	}

	private String why(LicenseServer server, String feature, String user, String host, long time) {
		boolean enrolled = false, valid = false;
		for (CATLicenseData license : licenses(server))
			if (license.getFeature().equals(feature)) {
				enrolled = true;
				valid |= validAt(license, time);
				if (validAt(license, time) && consumersOf(license).size() + NomadHandlers.lent(server, license, time) < license.getQuantity())
					return UsageAuthorizations.refusal(server, this, license, user, host);
			}
		return valid ? "all licenses of " + feature + " are in use"
				: enrolled ? "no license of " + feature + " is valid at that time" : "no license of " + feature + " is enrolled";
	}

	/** @return the enrolled licenses sorted by editor name, editor id, feature */
	static List<CATLicenseData> sorted(LicenseServer server) {
		List<CATLicenseData> list = licenses(server);
		list.sort(Comparator.comparing((CATLicenseData l) -> String.valueOf(l.getEditorName()))
				.thenComparing(l -> l.getEditorId().toString()).thenComparing(CATLicenseData::getFeature));
		return list;
	}
}
