// Part of the license-server stand-in (the license server the admin console and UI administer).
package com.lanvebex.licensing.standin;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel.Abilities;
import com.lanvebex.licensing.admin.interfaces.IGenerateMonthStats;
import com.lanvebex.licensing.admin.interfaces.IGetLicensesUsageStats;
import com.lanvebex.licensing.admin.stats.Period;
import com.lanvebex.licensing.admin.transport.AdminMessage;
import com.lanvebex.licensing.admin.transport.SentDataInput;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.LicenseForStats;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * License statistics: while statistics are enabled (configuration), the server samples the usage
 * of every enrolled license at each full hour of the usage timeline it goes through (see
 * {@link UsageState#advance}); consecutive hours form a recording session. The samples are
 * streamed for a range of days (in the three forms of the helpers: per license as one object,
 * per license field by field, per feature); past months can be stored as month files (encoded by the
 * console), which then stand for that month's samples and are fed back to the console's decoder.
 */
final class StatsHandlers {
	private StatsHandlers() {
	}

	static final long HOUR = 60 * 60 * 1000L;

	/** One hourly sample of a license. */
	static final class Sample {
		final LicenseForStats license;
		final int count;
		final int inuse;

		Sample(LicenseForStats license, int count, int inuse) {
			this.license = license;
			this.count = count;
			this.inuse = inuse;
		}
	}

	static final class Stats {
		long lastHour = -1;
		boolean recording;
		/** Recording sessions: first and last hour sampled. */
		final List<long[]> sessions = new ArrayList<>();
		final TreeMap<Long, List<Sample>> samples = new TreeMap<>();
		/** Month start: the month file stored (name, encoded data). */
		final TreeMap<Long, Object[]> monthFiles = new TreeMap<>();
	}

	private static final Map<LicenseServer, Stats> STATS = new HashMap<>();

	static void register(LicenseServer server) {
		server.reads(IGetLicensesUsageStats.class, StatsHandlers::stats);
		server.changes(IGenerateMonthStats.class, StatsHandlers::storeMonths);
		server.abilities.add(Abilities.GenerateMonthStats);
	}

	static synchronized Stats of(LicenseServer server) {
		return STATS.computeIfAbsent(server, s -> new Stats());
	}

	/** Samples every full hour not sampled yet up to the time, if statistics are enabled. */
	static void sampleUpTo(LicenseServer server, UsageState usage, long time) {
		Stats s = of(server);
		if (!server.config.isEnableLicenseStats()) {
			s.recording = false;
			return;
		}
		long hour = time - Math.floorMod(time, HOUR);
		if (hour <= s.lastHour)
			return;
		long from = s.recording ? s.lastHour + HOUR : hour;
		if (!s.recording) {
			s.sessions.add(new long[] { hour, hour });
			s.recording = true;
		}
		for (long h = from; h <= hour; h += HOUR) {
			List<Sample> list = new ArrayList<>();
			for (CATLicenseData l : UsageState.sorted(server))
				if (UsageState.validAt(l, h))
					list.add(new Sample(forStats(l), l.getQuantity(), usage.inUse(l)));
			s.samples.put(h, list);
		}
		s.sessions.get(s.sessions.size() - 1)[1] = hour;
		s.lastHour = hour;
	}

	private static LicenseForStats forStats(CATLicenseData l) {
		return new LicenseForStats(l.getEditorId(), l.getModelType(), l.getFeature(), l.getLicenseId(), text(l.getCustomerId()),
				text(l.getCustomerSite()), text(l.getCustomerCountry()));
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Streams the sessions and samples of [Day, EndDay] (a stored month file in place of its
	 * month's samples), or, asked for the months to generate, answers the past months that have
	 * samples and no month file yet.
	 */
	static void stats(Request r) {
		UsageState.of(r.server).advance(r.server);
		Stats s = of(r.server);
		long day = (Long) r.get("Day");
		long end = (Long) r.get("EndDay");
		if (!r.message.getCalls("obtainMonthFilesToGenerate").isEmpty()) {
			long thisMonth = Period.MONTH.adjustBeginPeriod(System.currentTimeMillis());
			List<Long> months = new ArrayList<>();
			for (long h : s.samples.keySet()) {
				long month = Period.MONTH.adjustBeginPeriod(h);
				if (month < thisMonth && !s.monthFiles.containsKey(month) && !months.contains(month))
					months.add(month);
			}
			r.put("MonthDates", months.stream().mapToLong(Long::longValue).toArray());
		}
		List<Object[]> calls = new ArrayList<>();
		calls.add(new Object[] { "start", new Object[0] });
		for (Map.Entry<Long, Object[]> m : s.monthFiles.entrySet())
			if (m.getKey() >= Period.MONTH.adjustBeginPeriod(day) && m.getKey() <= end)
				calls.add(new Object[] { "decode", new Object[] { null, new SentDataInput((byte[]) m.getValue()[1]) } });
		for (long[] session : s.sessions) {
			long first = Math.max(session[0], day - Math.floorMod(day, HOUR));
			long last = Math.min(session[1], end);
			boolean started = false;
			for (long h = first; h <= last; h += HOUR) {
				if (s.monthFiles.containsKey(Period.MONTH.adjustBeginPeriod(h)))
					continue;
				if (!started) {
					calls.add(new Object[] { "startRecording", new Object[] { h } });
					started = true;
				}
				// each helper takes its form: the license as one object, its fields, or per feature
				Map<String, Object[]> features = new java.util.LinkedHashMap<>();
				for (Sample sample : s.samples.getOrDefault(h, new ArrayList<>())) {
					LicenseForStats l = sample.license;
					calls.add(new Object[] { "put", new Object[] { h, l, sample.count, sample.inuse } });
					calls.add(new Object[] { "put", new Object[] { h, l.getEditorId(), l.getFeature(), l.getModelType(), l.getLicenseId(),
							l.getCustomerCountry(), l.getCustomerId(), l.getCustomerSite(), sample.count, sample.inuse } });
					String key = l.getEditorId() + "|" + l.getFeature() + "|" + l.getModelType();
					features.putIfAbsent(key, new Object[] { h, l.getEditorId(), l.getFeature(), l.getModelType(), 0, 0 });
					Object[] f = features.get(key);
					f[4] = (Integer) f[4] + sample.count;
					f[5] = (Integer) f[5] + sample.inuse;
				}
				for (Object[] f : features.values())
					calls.add(new Object[] { "put", f });
			}
			if (started)
				calls.add(new Object[] { "stopRecording", new Object[] { last } });
		}
		calls.add(new Object[] { "stop", new Object[0] });
		r.put(AdminMessage.HELPER_CALLS, (Serializable) calls);
	}

	/** Stores the month files sent: pairs of month start and encoded month. */
	static void storeMonths(Request r) {
		Stats s = of(r.server);
		Object[] data = (Object[]) r.get("Data");
		ArrayList<String> written = new ArrayList<>();
		StringBuilder problems = new StringBuilder();
		for (int i = 0; i + 1 < data.length; i += 2) {
			long month = (Long) data[i];
			if (month != Period.MONTH.adjustBeginPeriod(month) || s.monthFiles.containsKey(month)) {
				problems.append("month ").append(month).append(" refused: not a month start or already stored\n");
				continue;
			}
			String name = "stats_" + new java.text.SimpleDateFormat("yyyy_MM").format(new java.util.Date(month)) + ".month";
			s.monthFiles.put(month, new Object[] { name, data[i + 1] });
			written.add(name);
			r.server.log.add("month stat file " + name + " stored (" + ((byte[]) data[i + 1]).length + " bytes)");
		}
		r.put("WrittenFiles", written);
		r.put("StackTrace", problems.toString().trim());
	}
}
