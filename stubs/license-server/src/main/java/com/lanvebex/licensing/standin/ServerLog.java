// Part of the license-server stand-in (the license server the admin console and UI administer).
package com.lanvebex.licensing.standin;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * What the server did: time-stamped lines kept in memory and printed to standard output. A line
 * is laid out as the server logs are read (the UI's Logs tab): the time (23 characters), the
 * severity between blanks (E a failure, W a refusal, I otherwise), the type (12 characters), then
 * the text.
 */
public final class ServerLog {
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss:SSS")
			.withZone(ZoneId.systemDefault());

	private final List<Long> times = new ArrayList<>();
	private final List<String> lines = new ArrayList<>();

	/** Adds a line stamped with the current time. */
	public synchronized void add(String text) {
		long now = System.currentTimeMillis();
		char severity = text.contains(" failed") ? 'E' : text.contains("refused") ? 'W' : 'I';
		String line = FORMAT.format(Instant.ofEpochMilli(now)) + " " + severity + " LICENSESERV " + text;
		times.add(now);
		lines.add(line);
		System.out.println(line);
	}

	/** @return the lines written from begin to end (milliseconds, both included), oldest first */
	public synchronized List<String> between(long begin, long end) {
		List<String> found = new ArrayList<>();
		for (int i = 0; i < lines.size(); i++)
			if (times.get(i) >= begin && times.get(i) <= end)
				found.add(lines.get(i));
		return found;
	}
}
