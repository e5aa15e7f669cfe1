/*
 * Encodes a finished month of hourly license-usage periods into a compact binary form and decodes
 * it back into hourly periods. The encoder writes a header, a sorted table of distinct licenses,
 * then one marker per license and hour: 'x' for no usage, 'y' to repeat the last written values,
 * 'z' followed by new count and in-use values. The decoder rebuilds consecutive hour periods from
 * the stored month start and resolves each license through StatsGenerator. getCached interns
 * decoded usage objects in each license's usage cache, so repeated values share one object.
 */
package com.lanvebex.licensing.admin.stats;

import com.lanvebex.licensing.admin.interfaces.ILicenseUsageMonthDecoder;
import com.lanvebex.licensing.data.LicenseForStats;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.util.StatsGenerator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class StatisticDigestMonthEncoder implements ILicenseUsageMonthDecoder
{
	protected LicenseUsagePerPeriodList	hourList;
	/**
	 * Number of slots that a license's usage-cache array starts with and grows by.
	 */
	private static final int			DELTALEN	= 16;

	/**
	 * Returns the month start written, or -1 with nothing written when there is no hour list, the
	 * month ended less than an hour ago, or no hour period falls in the month.
	 */
	public final long encode(long mtime, DataOutput out) throws IOException
	{
		if( hourList == null )
			return -1;
		long ptime = Period.MONTH.adjustBeginPeriod(mtime);
		long end = Period.MONTH.adjustEndPeriod(ptime);
		long now = System.currentTimeMillis();
		if( now < end + 60 * 60 * 1000 )
			return -1;
	
		List<LicenseUsagePerPeriod> aList = new ArrayList<LicenseUsagePerPeriod>();

		long current = ptime;
		int index;
		
		for( index = 0; index < hourList.size(); index++ )
			if( hourList.get(index).getStartTime() >= current )
				break;
		if( index >= hourList.size() )
			return -1;
		LicenseUsagePerPeriod l = hourList.get(index);
		// Empty hour periods fill the gap from the month start to the first stored period, so the
		// decoder can rebuild start times from the month start alone.
		while( l.getStartTime() > current )
		{
			long m = Period.HOUR.adjustEndPeriod(current);
			aList.add(new LicenseUsagePerPeriod(current, m));
			current = m + 1;
		}
		int aListLen = 0;
		for( ; index < hourList.size(); index++ )
			if( hourList.get(index).getStartTime() > end )
				break;
			else
			{
				aList.add(hourList.get(index));
				aListLen++;
			}
		if( aListLen == 0 )
			return -1;
		out.writeInt(1);
		out.writeUTF("Version 1 generated on " + DateFormat.getDateTimeInstance().format(new Date(now)));
		out.writeLong(ptime);
		out.writeInt(aList.size());

		List<LicenseUsage> keys = new ArrayList<LicenseUsage>();
		for( LicenseUsagePerPeriod lupp : aList )
			for( LicenseUsage lup : lupp )
			{
				int pos = StatisticDigestUtil.binarySearch(keys, lup.getLicense());
				if( pos < 0 )
					keys.add(-pos - 1, lup);
			}
		// The license table order fixes the order of the marker blocks that follow; decode reads
		// both in that order.
		out.writeInt(keys.size());
		StatsGenerator gen = StatsGenerator.getInstance();
		for( LicenseUsage lu : keys )
		{
			LicenseForStats l1 = lu.getLicense();
			l1.getEditorId().writeTo(out);
			l1.getModelType().writeTo(out);
			// A reference comparison: only the shared nullUID instance stores the plain feature
			// name; other licenses store gen.getKey, which decode passes to gen.getLicense.
			if( l1.getLicenseId() == UID.nullUID )
				out.writeUTF(l1.getFeature());
			else
				out.writeUTF(gen.getKey(l1));
		}
		for( LicenseUsage lu : keys )
		{
			LicenseForStats license = lu.getLicense();
			LicenseUsage l2 = null;
			// last0/last1 survive 'x' periods, so 'y' repeats the last 'z' values even across
			// gaps; decode keeps eluf across periods the same way.
			int last0 = -1;
			int last1 = -1;
			for( LicenseUsagePerPeriod p : aList )
			{
				int i = StatisticDigestUtil.binarySearch(p, license);
				if( i >= 0 )
				{
					l2 = p.get(i);
					int count = l2.getCount();
					int inuse = l2.getInuse();
					if( count == last0 && inuse == last1 )
						out.writeByte('y');
					else
					{
						out.writeByte('z');
						out.writeInt(last0 = count);
						out.writeInt(last1 = inuse);
					}
				}
				else
					out.writeByte('x');
			}
		}
		return ptime;
	}

	@Override
	public void decode(Object owner, DataInput in) throws IOException
	{
		int version = in.readInt();
		if( version != 1 )
			throw new IOException("invalid month file version " + version);
		in.readUTF();
		long time = in.readLong();
		int len1 = in.readInt();
		int len2 = in.readInt();
		List<LicenseUsagePerPeriod> lst = new ArrayList<LicenseUsagePerPeriod>(len1);
		for( int i = 0; i < len1; i++ )
		{
			// Each period is one hour, the next starting one millisecond after the previous end,
			// matching how encode filled the leading gap.
			long next = Period.HOUR.adjustEndPeriod(time);
			lst.add(new LicenseUsagePerPeriod(time, next));
			time = next + 1;
		}
		LicenseForStats[] plst = new LicenseForStats[len2];

		StatsGenerator gen = StatsGenerator.getInstance();
		for( int i = 0; i < len2; i++ )
			plst[i] = gen.getLicense(owner, UID.readFromAndPool(in), ModelType.readFrom(in), in.readUTF());
		for( LicenseForStats license : plst )
		{
			LicenseUsage eluf = null;
			for( LicenseUsagePerPeriod p : lst )
			{
				// An 'x' marker leaves the period without this license.
				byte val = in.readByte();
				if( val == 'y' )
					p.add(eluf);
				else if( val == 'z' )
					p.add(eluf = getCached(license, in.readInt(), in.readInt()));
			}
		}
		tellHelper(lst);
	}

	/**
	 * Empty hook run with the decoded periods; subclasses in this package can override it.
	 */
	void tellHelper(List<LicenseUsagePerPeriod> lst)
	{
	}

	/**
	 * The cache holds nothing, one LicenseUsage, or an array sorted by descending key with
	 * non-null entries packed at the front. Keys pack count high and inuse low: count 2, inuse 1
	 * gives 8589934593. Newly created entries are returned through lock(); found entries are
	 * returned as stored.
	 */
	LicenseUsage getCached(LicenseForStats s, int count, int inuse)
	{
		Object c = s.getUsageCache();
		if( c == null )
		{
			LicenseUsage usage = new LicenseUsage(s, count, inuse);
			s.setUsageCache(usage);
			return usage.lock();
		}
		if( c instanceof LicenseUsage )
		{
			LicenseUsage usage = (LicenseUsage) c;
			if( usage.getCount() == count && usage.getInuse() == inuse )
				return usage;
			LicenseUsage[] usages = new LicenseUsage[DELTALEN];
			usages[0] = usage;
			c = usages;
			s.setUsageCache(usages);
		}
		long k = ((long) count << 32) | inuse;
		LicenseUsage[] list = (LicenseUsage[]) c;
		int len = list.length;
		// The array grows only when full, so at least len+1-DELTALEN slots are in use; the scan
		// for the first free slot starts there.
		int off = len + 1 - DELTALEN;
		while( off < len && list[off] != null )
			off++;
		int min = 0;
		int max = off - 1;
		while( min <= max )
		{
			int pos = (min + max) >>> 1;
			LicenseUsage u = list[pos];
			long k2 = ((long) u.getCount() << 32) | u.getInuse();
			if( k == k2 )
				return u;
			// Descending order: with [5, 3], key 4 moves min to 1, then max to 0, and is inserted
			// at 1, giving [5, 4, 3].
			if( k < k2 )
			{
				min = pos + 1;
				continue;
			}
			max = pos - 1;
		}
		if( off == len )
		{
			c = Arrays.copyOf(list, len + DELTALEN);
			s.setUsageCache(c);
			list = (LicenseUsage[]) c;
		}
		if( off > min )
			System.arraycopy(list, min, list, min + 1, off - min);
	
		list[min] = new LicenseUsage(s, count, inuse);
		return list[min].lock();
	}
}
