/*
 * Accumulates timestamped license usage samples into hourly periods. Once recording ends, it rolls
 * them up into day, week, month, year and global statistics that can be queried with optional
 * filters. Callers run start(), then startRecording/put/stopRecording sequences in time order,
 * then stop(). put advances currentPerPeriod hour by hour through updateToTime, carrying each
 * license's last counters forward. stop() locks the final hour and derives each coarser list from
 * a finer one with generateFrom, filling stats, which getStats and the extract methods read.
 */
package com.lanvebex.licensing.admin.stats;

import com.lanvebex.licensing.admin.AdminAction;
import com.lanvebex.licensing.admin.interfaces.ILicenseUsageHelperAdvanced;
import com.lanvebex.licensing.admin.interfaces.ILicenseUsageHelperFilter;
import com.lanvebex.licensing.data.LicenseForStats;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public class StatisticDigest extends StatisticDigestMonthEncoder implements ILicenseUsageHelperAdvanced, ILicenseUsageHelperFilter {
	/**
	 * Built only by stop(): index 0 holds hours, then the day, week, month, year and global lists,
	 * fetched with period.ordinal(), so the Period constants must keep that order.
	 */
	private List<LicenseUsagePerPeriodList> stats;
	private final long queryStart;
	private final long			queryEnd;
	/**
	 * statStartTime keeps the first startRecording time; statEndTime keeps the latest
	 * stopRecording time, which isValid uses to widen the covered end.
	 */
	private long statStartTime;
	private long statEndTime;
	private StatisticDigestDebug dbg;
	private boolean rawDebugging;
	private boolean debugging;

	/**
	 * The period currently receiving samples: an hour, or after tellHelper the last month; null
	 * until the first updateToTime.
	 */
	private LicenseUsagePerPeriod currentPerPeriod;
	/**
	 * Time of the latest accepted put; 0 means no recording session is open, which also lets any
	 * time pass put's ordering check.
	 */
	private long lastPut;
	/**
	 * Set when tellHelper appends month periods, so the next hour rollover starts empty instead of
	 * copying the month's entries forward.
	 */
	private boolean lastFromMonth;

	public StatisticDigest(long queryStart, long queryEnd) {
		this.queryStart = queryStart;
		this.queryEnd = queryEnd;
	}

	public final long getQueryStart() {
		return queryStart;
	}

	public final long getQueryEnd() {
		return queryEnd;
	}

	/**
	 * A digest can answer a new query only after stop() built stats and when the requested range
	 * lies inside [queryStart, max(queryEnd, statEndTime)]. For example, with queryEnd 100 and
	 * statEndTime 120, a query ending at 110 is still valid.
	 */
	public boolean isValid(long queryStart, long queryEnd) {
		if (stats == null || queryStart < this.queryStart || queryEnd > Math.max(this.queryEnd, statEndTime))
			return false;
		return true;
	}
	
	public LicenseUsagePerPeriodList getStats(long start, long end, Period period, String editorId, String modelType, String feature, String licenseId, String customerId, String customerSite, String customerCountry, boolean compact) {
		String newEditorId;
		// A well-known alias is swapped for its editor id before parsing; otherwise the string is
		// parsed as given.
		if ((newEditorId = AdminAction.getWellKnownEditorId(editorId)) != null)
			editorId = newEditorId;
		return getStats(start, end, period, UID.fromString(editorId), ModelType.valueOf(modelType), feature, UID.fromString(licenseId), customerId, customerSite, customerCountry, compact);
	}

	/**
	 * Criteria for filter(); null leaves that field unconstrained. They live in fields because
	 * this object itself is passed down as the filter.
	 */
	private UID			editorIdF;
	private ModelType	modelTypeF;
	private String		featureF;
	private UID			licenseIdF;
	private String		customerIdF;
	private String		customerSiteF;
	private String		customerCountryF;
	public LicenseUsagePerPeriodList getStats(long start, long end, Period period, UID editorId, ModelType modelType, String feature, UID licenseId, String customerId, String customerSite, String customerCountry, boolean compact) {  

		this.editorIdF = editorId;
		this.modelTypeF = modelType;
		this.featureF = feature;
		this.licenseIdF = licenseId;

		this.customerIdF = customerId;
		this.customerSiteF = customerSite;
		this.customerCountryF = customerCountry;

		return getStats(start, end, period, this, compact);
	}

	@Override
	public boolean filter(LicenseForStats license) {
		if (editorIdF != null && !editorIdF.equals(license.getEditorId())
			|| modelTypeF != null && !modelTypeF.equals(license.getModelType())
			|| featureF != null && !featureF.equals(license.getFeature())
			|| licenseIdF != null && !licenseIdF.equals(license.getLicenseId())
			|| customerIdF != null && !customerIdF.equals(license.getCustomerId())
			|| customerSiteF != null && !customerSiteF.equals(license.getCustomerSite())
			|| customerCountryF != null && !customerCountryF.equals(license.getCustomerCountry()))
			return true;
		return false;
	}

	public LicenseUsagePerPeriodList getStats(long start, long end, Period period, ILicenseUsageHelperFilter filter, boolean compact) {
		LicenseUsagePerPeriodList list = new LicenseUsagePerPeriodList(period, compact);

		Iterator<LicenseUsagePerPeriod> it = getIterator(start, end, period, filter, compact);

		while (it.hasNext())
			list.add(it.next());
		return list;
	}

	/**
	 * Periods are filtered and copied lazily, one per next(), from a snapshot of the matching
	 * range.
	 */
	public Iterator<LicenseUsagePerPeriod> getIterator(long start, long end, Period period, ILicenseUsageHelperFilter filter, boolean compact) {
		return new StatsIterator(start, end, period, filter, compact);
	}

	private class StatsIterator implements Iterator<LicenseUsagePerPeriod> {
		private final long								startTime;
		private final long								endTime; 
		private final ILicenseUsageHelperFilter			filter;
		private final Iterator<LicenseUsagePerPeriod>	listIterator;
		private final boolean							compact;
		private LicenseUsagePerPeriod					next;
		private StatsIterator(long start, long end, Period period, ILicenseUsageHelperFilter filter, boolean compact) {
			this.filter = filter;
			this.compact = compact;
			// An end before start collapses to start, and a negative start clamps to 0; both
			// bounds are then widened to whole periods.
			end = Math.max(end, start);
			start = Math.max(start, 0);
			startTime = period.adjustBeginPeriod(start);
			endTime = period.adjustEndPeriod(end);
			LicenseUsagePerPeriodList list = new LicenseUsagePerPeriodList(period, compact);
			// Get the proper period list
			LicenseUsagePerPeriodList pList = stats.get(period.ordinal());
			// Get the indexes of the first and last statistics.
			int startIndex = pList.binarySearch(startTime);
			int endIndex = pList.binarySearch(endTime);
			// Both aligned bounds must be existing period starts in the list; if either is missing
			// the iterator yields nothing rather than a partial range.
			if (startIndex >= 0 && endIndex >= 0)
				for (int i = startIndex; i <= endIndex; ++i) {
					list.add(pList.get(i));
				}
			listIterator = list.iterator();
			next = null;
		}

		@Override
		public boolean hasNext() {
			if (next != null)
				return true;
			while (listIterator.hasNext()) {
				LicenseUsagePerPeriod entry = listIterator.next();
				// Each source period becomes a fresh copy holding only unfiltered usages, so a
				// period whose usages are all filtered out is still returned, just empty.
				next = new LicenseUsagePerPeriod(entry.getStartTime(), entry.getEndTime());
				for (LicenseUsage usage : entry) {
					if (filter != null && filter.filter(usage.getLicense()))
						continue;
					next.add(usage);
				}
				if (compact)
					next.compact();
				// Stop after one period so next() hands out periods one at a time.
				break;
			}
			return next != null;
		}

		@Override
		public LicenseUsagePerPeriod next() {
			if (next == null && !hasNext())
				throw new NoSuchElementException();
			LicenseUsagePerPeriod value = next;
			next = null;
			return value;
		}

		@Override
		public void remove() {            
		}
	}

	public void start() {	
		// Debugging is on only when this environment variable is set; its value configures
		// StatisticDigestDebug, which decides raw and regular dumping.
		final String dbgs = System.getenv("DSLM_StatisticDigestDebug");
		if (dbgs != null) {
			dbg = new StatisticDigestDebug(dbgs);
			dbg.start();
			rawDebugging = dbg.rawDebugging();
			debugging = dbg.debugging();
		}
		// Must run before any recording, because put and the recording calls add to hourList and
		// currentPerPeriod.
		hourList = new LicenseUsagePerPeriodList(Period.HOUR);
		currentPerPeriod = null;
	}

	public void stop() {
		// The final hour never rolls over, so it is locked here the way updateToTime locks each
		// finished hour.
		if (!hourList.isEmpty())
			lock(hourList.get(hourList.size() - 1));
		hourList.trimToSize();
		stats = new ArrayList<LicenseUsagePerPeriodList>();
		stats.add(hourList);
		// Day comes from hours, week and month from days, year from months, and global from years;
		// the add order must match Period ordinals.
		stats.add(generateFrom(hourList, Period.DAY));
		stats.add(generateFrom(stats.get(1), Period.WEEK));
		stats.add(generateFrom(stats.get(1), Period.MONTH));
		stats.add(generateFrom(stats.get(3), Period.YEAR));
		stats.add(generateFrom(stats.get(4), Period.GLOBAL));
		if (debugging)
			dbg.stop(stats);
	}

	public void finish() {
		if (debugging)
			dbg.hdump();
	}

	public void startRecording(long time) {
		// A session left open (lastPut non-zero) is closed at its last sample time before the new
		// one begins.
		if (lastPut != 0) {
			// Force a stopRecording to complete old session
			stopRecording(lastPut);
		}
		// Set usage to 0 until we get actual usage at the current time
		freeze();
		// Ensure to build current period as yet
		updateToTime(time);
		// Save time of first start recording.
		// This value is not changed by further start recording events.
		if (statStartTime == 0)
			statStartTime = time;
	}

	public void stopRecording(long time) {
		// Build current period up to the end
		updateToTime(time);
		// Set usage to 0 until we get actual usage at the next start recording time
		freeze();
		// Set the current stop recording time.
		statEndTime = time;
		lastPut = 0;
	}

	public void put(long time, LicenseForStats license, int count, int inuse) {
		// Samples older than the last accepted one are dropped, so hours only move forward.
		if (time < lastPut)
			return;
		lastPut = time;
		updateToTime(time);
		if (rawDebugging)
			dbg.dump(time, license, count, inuse);
		final LicenseUsagePerPeriod perPeriod = currentPerPeriod;
		// The license caches its index in the current period. The cache is used only if it is in
		// range and the entry there compares equal, since insertions shift indexes.
		int rank = license.getRankCache();
		if (rank < 0 || rank >= perPeriod.size())
			rank = -1;
		else {
			int cmp = StatisticDigestUtil.compare(perPeriod.get(rank).getLicense(), license);
			if (cmp != 0)
				rank = -1;
		}
		if (rank < 0) {
			rank = StatisticDigestUtil.binarySearch(perPeriod, license);
			if (rank < 0) {
				// A miss returns -(insertion point) - 1: for -3 the new usage is inserted at index
				// 2, keeping the period sorted for later binary searches and merges.
				rank = -(rank + 1);
				perPeriod.add(rank, new LicenseUsage(license, count, inuse));
			}
			else {
				LicenseUsage usage = perPeriod.get(rank);
				// Locked entries may be shared with other periods, so they are replaced by a copy
				// seeded with their last counters before updating.
				if (usage.isLocked()) {
					usage = new LicenseUsage(license, usage.getLastCount(), usage.getLastInuse());
					perPeriod.set(rank, usage);
				}
				usage.setCountAndInuse(count, inuse);
			}
			license.setRankCache(rank);
		}
		else {
			LicenseUsage usage = perPeriod.get(rank);
			if (usage.isLocked()) {
				usage = new LicenseUsage(license, usage.getLastCount(), usage.getLastInuse());
				perPeriod.set(rank, usage);
			}
			usage.setCountAndInuse(count, inuse);
		}
	}

	public void error(Throwable e) {
		e.printStackTrace(System.out);
	}

	@Override
	void tellHelper(List<LicenseUsagePerPeriod> monthList) {
		if (!monthList.isEmpty()) {
			// Hours at or after the first month start are dropped. Any gap before it is then
			// filled with empty hours, so the list stays contiguous before the months are
			// appended.
			long startMonth = monthList.get(0).getStartTime();
			// Remove hours from hourList which are replaced by months
			for (ListIterator<LicenseUsagePerPeriod> hourIterator = hourList.listIterator(hourList.size()); hourIterator.hasPrevious(); ) {
				LicenseUsagePerPeriod hour = hourIterator.previous();
				if (hour.getStartTime() >= startMonth)
					hourIterator.remove();
			}
			if (!hourList.isEmpty()) {
				lock(currentPerPeriod);
				// Each step starts one past the previous hour's end: if the last hour ends just
				// before 10:00 and months start at 12:00, empty hours for 10:00 and 11:00 are
				// added.
				for (long currentHourEnd = hourList.get(hourList.size() - 1).getEndTime() + 1; currentHourEnd < startMonth; ) {
					long nextHourEnd = Period.HOUR.adjustEndPeriod(currentHourEnd);
					hourList.add(new LicenseUsagePerPeriod(currentHourEnd, nextHourEnd));
					currentHourEnd = nextHourEnd + 1;
				}
			}
			// Raw dump
			if (rawDebugging) {
				for (LicenseUsagePerPeriod monthUsage : monthList)
					for (LicenseUsage lu : monthUsage)
						dbg.dump(monthUsage.getStartTime(), lu.getLicense(), lu.getLastCount(), lu.getLastInuse());
			}
			hourList.addAll(monthList);
			currentPerPeriod = hourList.get(hourList.size() - 1);
			// currentPerPeriod now points at the last month, so later puts update it until time
			// passes its end.
			lastFromMonth = true;
		}
	}

	/**
	 * Zeroes the counters of every entry in the current period, copying locked entries first
	 * because they may be shared.
	 */
	private final void freeze() {
		if (currentPerPeriod != null)
			for (int i = 0; i < currentPerPeriod.size(); ++i) {
				LicenseUsage usage = currentPerPeriod.get(i);
				if (usage.isLocked()) {
					usage = new LicenseUsage(usage.getLicense(), usage.getCount(), usage.getInuse());
					currentPerPeriod.set(i, usage);
				}
				usage.setCountAndInuse(0, 0);
		}
	}

	private final void updateToTime(long time) {
		if (currentPerPeriod == null)
			hourList.add(currentPerPeriod = new LicenseUsagePerPeriod(Period.HOUR.adjustBeginPeriod(time), Period.HOUR.adjustEndPeriod(time)));
		else {
			// One new hour per loop: with the current hour ending before 11:00 and time at 13:05,
			// hours 11:00, 12:00 and 13:00 are created, each carrying the previous hour's entries
			// forward.
			while (time > currentPerPeriod.getEndTime()) {
				long startTime = currentPerPeriod.getEndTime() + 1;
				LicenseUsagePerPeriod nextHour = new LicenseUsagePerPeriod(Period.HOUR.adjustBeginPeriod(startTime), Period.HOUR.adjustEndPeriod(startTime));
				for (int j = 0; j < currentPerPeriod.size(); ++j) {
					LicenseUsage usage = currentPerPeriod.get(j);
					// Licenses with no positive last count are not carried forward, and nothing is
					// carried right after months were spliced in.
					if (lastFromMonth || usage.getLastCount() <= 0)
						continue;
					if (rawDebugging)
						dbg.dump(time, usage.getLicense(), usage.getLastCount(), usage.getLastInuse());
					// When the current counters differ from the last ones, a new entry holds the
					// last values; otherwise the same object is shared by both hours.
					if (usage.getCount() != usage.getLastCount() || usage.getInuse() != usage.getLastInuse())
						nextHour.add(new LicenseUsage(usage.getLicense(), usage.getLastCount(), usage.getLastInuse()));
					else
						nextHour.add(usage); // No need to make a new one
				}
				// Locking the finished hour makes later writes through put or freeze copy its
				// entries first.
				lock(currentPerPeriod);
				hourList.add(currentPerPeriod = nextHour);
				lastFromMonth = false;
			}
		}
	}

	private LicenseUsagePerPeriodList generateFrom(LicenseUsagePerPeriodList src, Period period) {
		LicenseUsagePerPeriodList list = new LicenseUsagePerPeriodList(period);
		LicenseUsagePerPeriod dest = null;

			for (LicenseUsagePerPeriod hu: src) {
				int len = hu.size();
				long time =  hu.getStartTime();
				// A source period past the current destination's end opens a new destination
				// aligned to the target period, so consecutive sources fall into the same bucket.
				if (dest == null || time > dest.getEndTime()) {
					dest = new LicenseUsagePerPeriod(time, period.adjustEndPeriod(time));
					list.add(dest);
				}
				// Two-pointer merge of two license-sorted lists: equal licenses keep the larger
				// counters, smaller source entries are inserted, and larger ones move the
				// destination pointer on.
				for (int i = 0, j = 0; i < len; ) {
					LicenseUsage srcU = hu.get(i);
					if (j >= dest.size()) { // Reach the end of array, simply add ending elements
						dest.add(j, srcU);
						++i; ++j;
						continue;
					}
					LicenseUsage destU = dest.get(j);
					int cmp = srcU.getLicense() == destU.getLicense() ? 0 : StatisticDigestUtil.compare(srcU.getLicense(), destU.getLicense());
					if (cmp == 0) { // Both are equal, keep the max counters
						if (srcU.getCount() > destU.getCount() || srcU.getInuse() > destU.getInuse()) {
							if (destU.isLocked()) { // Locked instances may be shared, so copy on write
								destU = new LicenseUsage(destU.getLicense(), destU.getCount(), destU.getInuse());
								dest.set(j, destU);
							}
							destU.mergeCounters(srcU);
						}
						++i; ++j;
						continue;
					}
					if (cmp < 0) { // Insert smaller src element to the dest
						dest.add(j, srcU);
						++i; ++j;
						continue;
					}
					++j; // Look forward for dest array
				}
				// Locked after every source period, so entries taken from sources are copied
				// before any later merge changes them.
				lock(dest);
			}
		list.trimToSize();
		return list;
	}

	/**
	 * Swaps each unlocked entry for the instance getCached returns for the same license and
	 * counters, then trims storage.
	 */
	private final void lock(LicenseUsagePerPeriod period) {
		int len = period.size();
		for (int k = 0; k < len; ++k) {
			LicenseUsage usage = period.get(k);
			if (!usage.isLocked())
				period.set(k, getCached(usage.getLicense(), usage.getCount(), usage.getInuse()));
		}
		period.trimToSize();
	}

	public List<UID> extractEditorIds() {
		// Value lists come from the global list, into which the merges insert every license seen
		// in any hour.
		List<UID> l = stats.get(Period.GLOBAL.ordinal()).extractEditorIds();
		return l;
	}

	public List<ModelType> extractModelTypes() {
		return stats.get(Period.GLOBAL.ordinal()).extractModelTypes();
	}

	public List<String> extractFeatures() {
		return stats.get(Period.GLOBAL.ordinal()).extractFeatures();
	}

	public List<UID> extractLicenseIds() {
		return stats.get(Period.GLOBAL.ordinal()).extractLicenseIds();
	}

	public List<String> extractCustomerIds() {
		return stats.get(Period.GLOBAL.ordinal()).extractCustomerIds();
	}

	public List<String> extractCustomerSites() {
		return stats.get(Period.GLOBAL.ordinal()).extractCustomerSites();
	}

	public List<String> extractCustomerCountries() {
		return stats.get(Period.GLOBAL.ordinal()).extractCustomerCountries();
	}

	public final List<LicenseUsagePerPeriodList> getStats() {
		return stats;
	}

	/**
	 * Empties every period and every list before dropping them from stats.
	 */
	public void clear() {
		if (stats != null) {
			for (LicenseUsagePerPeriodList list : stats) {
				for (LicenseUsagePerPeriod per : list)
					per.clear();
				list.clear();
			}
			stats.clear();
		}
	}
}
