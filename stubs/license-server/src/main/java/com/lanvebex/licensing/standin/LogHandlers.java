// Part of the license-server stand-in (the license server the admin console and UI administer).
package com.lanvebex.licensing.standin;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel.Abilities;
import com.lanvebex.licensing.admin.interfaces.IDiagnostics;
import com.lanvebex.licensing.admin.interfaces.IGetLogs;
import com.lanvebex.licensing.admin.interfaces.IGetStats;
import com.lanvebex.licensing.admin.interfaces.IManageCounters;
import com.lanvebex.licensing.admin.transport.AdminMessage;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;
import com.lanvebex.licensing.monitoring.DateItem;
import com.lanvebex.licensing.monitoring.Item;
import com.lanvebex.licensing.monitoring.LongItem;
import com.lanvebex.licensing.monitoring.TimeCounterItem;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The server's log (streamed for a time range), diagnostics (heap and thread dumps of the
 * stand-in's own JVM, casual usage records), the per-message counters and the load statistics.
 */
final class LogHandlers {
	private LogHandlers() {
	}

	/** Per-message counters and per-minute load of a server. */
	static final class Counters {
		long since = System.currentTimeMillis();
		/** Message type: count, times; last date. */
		final Map<String, TimeCounterItem> times = new TreeMap<>();
		final Map<String, Long> last = new HashMap<>();
		/** Per minute since the server started: messages, accumulated time, longest time. */
		final List<long[]> minutes = new ArrayList<>();
		/** Per minute of the clock (epoch minute): client requests (usage events), admin messages. */
		final Map<Long, long[]> clientLoad = new HashMap<>(), adminLoad = new HashMap<>();
		/** Casual usage records: editor/product/component/subComponent -> day -> minutes. */
		final Map<String, Map<Integer, Integer>> casual = new TreeMap<>();
	}

	private static final Map<LicenseServer, Counters> COUNTERS = new HashMap<>();
	private static final int CHUNK = 64 * 1024;

	static void register(LicenseServer server) {
		server.reads(IGetLogs.class, LogHandlers::logs);
		server.reads(IDiagnostics.class, LogHandlers::diagnostics);
		server.reads(IManageCounters.class, LogHandlers::counters);
		server.reads(IGetStats.class, LogHandlers::load);
		server.abilities.add(Abilities.DumpHeapExtended);
		server.abilities.add(Abilities.Monitoring_getCounters);
		server.abilities.add(Abilities.Monitoring_adminTraffic);
		server.abilities.add(Abilities.Monitoring_resetCounters);
	}

	static synchronized Counters counters(LicenseServer server) {
		return COUNTERS.computeIfAbsent(server, s -> new Counters());
	}

	/** Answers a message with its handler and counts it (the server's dispatch calls this). */
	static void answer(LicenseServer server, LicenseServer.Handler handler, Request request) throws IOException {
		long start = System.nanoTime();
		try {
			handler.answer(request);
		} finally {
			long micros = (System.nanoTime() - start) / 1000;
			Counters c = counters(server);
			c.times.computeIfAbsent(request.type(), TimeCounterItem::new).add(micros);
			c.last.put(request.type(), System.currentTimeMillis());
			int minute = (int) ((System.currentTimeMillis() - server.startTime) / 60000);
			while (c.minutes.size() <= minute)
				c.minutes.add(new long[3]);
			long[] m = c.minutes.get(minute);
			m[0]++;
			m[1] += micros;
			m[2] = Math.max(m[2], micros);
			count(c.adminLoad, System.currentTimeMillis(), micros);
		}
	}

	/** Counts a client request (a usage event applied at its time) that took the given time. */
	static void clientRequest(LicenseServer server, long time, long micros) {
		count(counters(server).clientLoad, time, micros);
	}

	/** Adds to the load of the time's minute; minutes older than a day are forgotten. */
	private static void count(Map<Long, long[]> load, long time, long micros) {
		long dayAgo = System.currentTimeMillis() / 60000 - 24 * 60 - 1;
		load.keySet().removeIf(minute -> minute < dayAgo);
		long[] m = load.computeIfAbsent(time / 60000, k -> new long[3]);
		m[0]++;
		m[1] += micros;
		m[2] = Math.max(m[2], micros);
	}

	/** Streams the log lines of [begin, end] through the helper, as one text file. */
	static void logs(Request r) {
		long begin = (Long) r.get("BeginDate");
		long end = (Long) r.get("EndDate");
		StringBuilder text = new StringBuilder();
		for (String line : r.server.log.between(begin, end))
			text.append(line).append('\n');
		stream(r, "server.log", text.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Puts the calls start(name, size), put(chunk...), stop() for the client's helper. */
	private static void stream(Request r, String name, byte[] data) {
		List<Object[]> calls = new ArrayList<>();
		calls.add(new Object[] { "start", new Object[] { name, (long) data.length } });
		for (int off = 0; off < data.length; off += CHUNK) {
			byte[] chunk = Arrays.copyOfRange(data, off, Math.min(data.length, off + CHUNK));
			calls.add(new Object[] { "put", new Object[] { chunk, 0, chunk.length } });
		}
		calls.add(new Object[] { "stop", new Object[0] });
		r.put(AdminMessage.HELPER_CALLS, (Serializable) calls);
	}

	/**
	 * Type 1: a heap dump (HPROF) of this JVM; 2: a thread dump; the dump is written on the
	 * server's side (kept until the JVM ends; its path is the result string) and streamed to the
	 * helper, if the caller has one. incCasual: adds minutes of casual use of a NamedUser license (error code 1 = done).
	 */
	static void diagnostics(Request r) throws IOException {
		for (Object o : r.message.getCalls("incCasual")) {
			if (r.session.readOnly)
				throw new OperationNotPermitted("casual usage records need a read-write session");
			Object[] a = (Object[]) o;
			incCasual(r, (UID) a[0], (String) a[1], (String) a[2], (Integer) a[3], (String) a[4], (Integer) a[5]);
			return;
		}
		int type = r.get("Type") == null ? 0 : (Integer) r.get("Type");
		if (type == 1) {
			Path file = dumpFile("heap" + System.currentTimeMillis() + ".hprof");
			ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.toString(), true);
			if (Boolean.TRUE.equals(r.get(AdminMessage.HAS_HELPER)))
				stream(r, file.toString(), Files.readAllBytes(file));
			r.put("ResultString", file.toString());
			r.server.log.add("heap dump " + file + " for " + r.session + " (" + Files.size(file) + " bytes)");
		} else if (type == 2) {
			StringBuilder text = new StringBuilder();
			for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
				text.append('"').append(t.getThreadName()).append("\" id=").append(t.getThreadId()).append(' ').append(t.getThreadState()).append('\n');
				for (StackTraceElement e : t.getStackTrace())
					text.append("\tat ").append(e).append('\n');
				text.append('\n');
			}
			Path file = dumpFile("threads" + System.currentTimeMillis() + ".txt");
			Files.write(file, text.toString().getBytes(StandardCharsets.UTF_8));
			if (Boolean.TRUE.equals(r.get(AdminMessage.HAS_HELPER)))
				stream(r, file.getFileName().toString(), Files.readAllBytes(file));
			r.put("ResultString", file.toString());
			r.server.log.add("thread dump " + file + " for " + r.session);
		} else {
			r.put("ErrorCode", 2);
			r.put("ResultString", "unknown diagnostics type " + type);
		}
	}

	/** @return a new file of that name in a folder of its own, both deleted when the JVM ends */
	private static Path dumpFile(String name) throws IOException {
		Path dir = Files.createTempDirectory("standin-dump");
		dir.toFile().deleteOnExit();
		Path file = dir.resolve(name);
		file.toFile().deleteOnExit();
		return file;
	}

	private static void incCasual(Request r, UID editor, String product, String component, int day, String sub, int count) {
		boolean namedUser = false;
		for (CATLicenseData l : UsageState.licenses(r.server))
			namedUser |= l.getEditorId().equals(editor) && l.getFeature().equals(product) && l.getModelType() == ModelType.NamedUser;
		if (!namedUser) {
			r.put("ErrorCode", 2);
			r.put("ResultString", "no NamedUser license of " + product + " is enrolled for editor " + editor);
			return;
		}
		String key = editor + "/" + product + "/" + component + "/" + sub;
		counters(r.server).casual.computeIfAbsent(key, k -> new TreeMap<>()).merge(day, count, Integer::sum);
		r.server.log.add("casual usage of " + key + " on day " + day + ": +" + count + " minutes");
		r.put("ErrorCode", 1);
	}

	/** The counters tree (messages, then casual usage records); a reset empties the message counters. */
	static void counters(Request r) throws OperationNotPermitted {
		Counters c = counters(r.server);
		if (!r.message.getCalls("resetMessageCounters").isEmpty()) {
			if (r.session.readOnly)
				throw new OperationNotPermitted("resetting counters needs a read-write session");
			c.times.clear();
			c.last.clear();
			c.since = System.currentTimeMillis();
			r.server.log.add("message counters reset by " + r.session);
			return;
		}
		Item root = new Item("server");
		root.add(new DateItem("countersSince", c.since));
		Item messages = root.add(new Item("messages"));
		for (Map.Entry<String, TimeCounterItem> e : c.times.entrySet()) {
			Item m = messages.add(new Item(e.getKey()));
			m.add(new LongItem("count", e.getValue().getCount()));
			m.add(new DateItem("last", c.last.get(e.getKey())));
			m.add(e.getValue());
		}
		Item casual = root.add(new Item("casual"));
		for (Map.Entry<String, Map<Integer, Integer>> e : c.casual.entrySet())
			for (Map.Entry<Integer, Integer> d : e.getValue().entrySet())
				casual.add(new LongItem(e.getKey() + " day " + d.getKey(), d.getValue()));
		r.put("MonitoringItems", root);
	}

	/**
	 * Load per minute since the start: the last N minutes (request type N), all if N <= 0; for the
	 * UI's types 1 (client traffic), 2 (failover traffic: no peer ever talks to the stand-in) and
	 * 3 (admin traffic), per minute of the last day and the current minute.
	 */
	static void load(Request r) {
		Counters c = counters(r.server);
		int type = (Integer) r.get("RequestType");
		if (type >= 1 && type <= 3) {
			Map<Long, long[]> load = type == 1 ? c.clientLoad : type == 3 ? c.adminLoad : new HashMap<>();
			int n = 24 * 60 + 1;
			long first = System.currentTimeMillis() / 60000 - n + 1;
			int[] count = new int[n];
			long[] time = new long[n], max = new long[n];
			for (int i = 0; i < n; i++) {
				long[] m = load.getOrDefault(first + i, new long[3]);
				count[i] = (int) m[0];
				time[i] = m[1];
				max[i] = m[2];
			}
			r.put("StartTime", (first - 1) * 60000); // the minute before the first slot
			r.put("CountData", count);
			r.put("TimeData", time);
			r.put("MaxTimeData", max);
			return;
		}
		int minutes = (int) ((System.currentTimeMillis() - r.server.startTime) / 60000) + 1;
		int n = (Integer) r.get("RequestType") <= 0 ? minutes : Math.min(minutes, (Integer) r.get("RequestType"));
		int[] count = new int[n];
		long[] time = new long[n], max = new long[n];
		for (int i = 0; i < n; i++) {
			int minute = minutes - n + i;
			if (minute < c.minutes.size()) {
				long[] m = c.minutes.get(minute);
				count[i] = (int) m[0];
				time[i] = m[1];
				max[i] = m[2];
			}
		}
		r.put("StartTime", r.server.startTime + (minutes - n) * 60000L);
		r.put("CountData", count);
		r.put("TimeData", time);
		r.put("MaxTimeData", max);
	}
}
