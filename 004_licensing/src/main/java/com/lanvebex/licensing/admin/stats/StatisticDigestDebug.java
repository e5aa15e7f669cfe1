/*
 * Records license-usage statistics into optional debug files chosen by a comma-separated key/value
 * string, with '%' in each file name replaced by a per-instance session number. start opens the
 * raw binary stream and the text dump; dump appends point samples to the raw stream during a run.
 * stop writes a text dump of every period list, appends one summary record per usage of the first
 * list, and closes the raw stream. When a debug file is set, stop then reads the raw file back and
 * reports where summaries disagree with their samples. The raw stream is a series of records
 * tagged by a leading byte; UIDs and strings are written once as definitions and then referred to
 * by index.
 */
package com.lanvebex.licensing.admin.stats;

import com.lanvebex.licensing.data.LicenseForStats;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class StatisticDigestDebug
{
	/**
	 * Shared by all instances; incrementAndGet from -1 gives the first instance session "0", the
	 * next "1", and so on, so their files do not collide.
	 */
	private static final AtomicInteger	sessionNumber	= new AtomicInteger(-1);
	/**
	 * First-seen index of each UID; the index is what raw records store in place of the UID.
	 */
	private final Map<UID, Integer>		uidMap			= new HashMap<UID, Integer>();
	/**
	 * Same as uidMap but for feature strings, which have their own index space on the reader side.
	 */
	private final Map<String, Integer>	strMap			= new HashMap<String, Integer>();

	private String						rawDebugFile;
	private String						dumpFile;
	private String						debugFile;
	private String						hdumpFile;
	private DataOutputStream			rawDataOut;
	private DataInputStream				rawDataIn;
	private PrintStream					psDump;
	private PrintStream					psDebug;
	private final String				session			= Integer.toString(sessionNumber.incrementAndGet());

	StatisticDigestDebug(String s)
	{
		// Pairs are read as key,value, so "raw,a%.bin,dump,d%.txt" sets two files. An odd number
		// of parts ignores the whole string, and unknown keys are skipped.
		String[] v = s.split(",");
		if( v.length % 2 == 0 )
			for( int i = 0; i < v.length; i += 2 )
			{
				String key = v[i];
				String value = v[i + 1];
				if( "raw".equals(key) )
					rawDebugFile = value;
				else if( "dump".equals(key) )
					dumpFile = value;
				else if( "debug".equals(key) )
					debugFile = value;
				else if( "hdump".equals(key) )
					hdumpFile = value;
			}
	}

	void start()
	{
		// An open failure is only printed and leaves the field null, which turns that output off
		// without stopping the caller.
		if( rawDebugFile != null )
			try
			{
				rawDataOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(rawDebugFile.replace("%", session))));
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		if( dumpFile != null )
			try
			{
				psDump = new PrintStream(dumpFile.replace("%", session));
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
	}

	void hdump()
	{
		// The heap dump goes through the HotSpot diagnostic MXBean, looked up by reflection, and
		// is skipped on a VM whose vendor string contains "IBM".
		if( hdumpFile != null )
			if( System.getProperty("java.vm.vendor").indexOf("IBM") == -1 )
			{
				// Running the collector first and passing true to dumpHeap keep the dump to live
				// objects.
				Runtime.getRuntime().gc();
				try
				{
					Object proxy = ManagementFactory.newPlatformMXBeanProxy(ManagementFactory.getPlatformMBeanServer(), "com.sun.management:type=HotSpotDiagnostic", Class.forName("com.sun.management.HotSpotDiagnosticMXBean"));
					Method m = proxy.getClass().getMethod("dumpHeap", String.class, boolean.class);
					m.invoke(proxy, hdumpFile.replace("%", session), true);
				}
				catch( ClassNotFoundException
					| NoSuchMethodException
					| SecurityException
					| IllegalAccessException
					| IllegalArgumentException
					| InvocationTargetException
					| IOException e )
				{
					e.printStackTrace();
				}
			}
	}

	void stop(List<LicenseUsagePerPeriodList> lst)
	{
		// Must run first: dumpPeriods closes psDump itself and works only from the in-memory
		// lists.
		dumpPeriods(lst);
		try
		{
			if( rawDataOut != null )
			{
				// Only the first list gets summary 's' records, and only those are checked by
				// debugRawData against the 'p' samples.
				for( LicenseUsagePerPeriod lupp : lst.get(0) )
					for( LicenseUsage lu : lupp )
					{
						// Resolving the ids before the 's' tag byte matters: getInt may itself
						// write a 'u' or 'f' definition record, which must come whole before the
						// record that uses it.
						int vid = getInt(lu.getLicense().getEditorId());
						int fid = getInt(lu.getLicense().getFeature());
						int lid = getInt(lu.getLicense().getLicenseId());
						rawDataOut.writeByte('s');
						rawDataOut.writeLong(lupp.getStartTime());
						rawDataOut.writeLong(lupp.getEndTime());
						rawDataOut.writeShort(vid);
						rawDataOut.writeByte(lu.getLicense().getModelType().ordinal());
						rawDataOut.writeShort(fid);
						rawDataOut.writeShort(lid);
						rawDataOut.writeInt(lu.getLastCount());
						rawDataOut.writeInt(lu.getCount());
						rawDataOut.writeInt(lu.getLastInuse());
						rawDataOut.writeInt(lu.getInuse());
					}
				// The raw file must be closed and flushed here, because the next block reopens the
				// same path for reading.
				rawDataOut.close();
			}
			if( debugFile != null && rawDebugFile != null )
			{
				rawDataIn = new DataInputStream(new BufferedInputStream(new FileInputStream(rawDebugFile.replace("%", session))));
				psDebug = new PrintStream(debugFile.replace("%", session));
				debugRawData(rawDataIn, psDebug);
				rawDataIn.close();
				psDebug.close();
			}
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * True only if start managed to open the raw stream.
	 */
	boolean rawDebugging()
	{
		return rawDataOut != null;
	}

	/**
	 * True if any output is configured, even if opening it failed.
	 */
	boolean debugging()
	{
		return rawDebugFile != null || dumpFile != null || debugFile != null || hdumpFile != null;
	}

	private int getInt(UID uid)
	{
		Integer r = uidMap.get(uid);
		if( r == null )
		{
			// Indexes are assigned 0, 1, 2… in order of first use, matching the position the
			// reader gets when it appends each 'u' definition to its list. Write errors here are
			// swallowed; the caller's next write reports the stream failure.
			r = uidMap.size();
			uidMap.put(uid, r);
			try
			{
				if( rawDataOut != null )
				{
					rawDataOut.writeByte('u');
					uid.writeTo(rawDataOut);
				}
			}
			catch( IOException e )
			{
			}
		}
		return r;
	}

	private int getInt(String s)
	{
		Integer r = strMap.get(s);
		if( r == null )
		{
			// Same scheme as the UID overload, with an 'f' definition that the reader appends to
			// its string list.
			r = strMap.size();
			strMap.put(s, r);
			try
			{
				if( rawDataOut != null )
				{
					rawDataOut.writeByte('f');
					rawDataOut.writeUTF(s);
				}
			}
			catch( IOException e )
			{
			}
		}
		return r;
	}

	/**
	 * Appends one 'p' sample record: time, editor index, model ordinal, feature index, license
	 * index, in-use count, total count. Indexes are written as 16-bit values and read back
	 * unsigned.
	 */
	void dump(long time, LicenseForStats s, int inuse, int count)
	{
		try
		{
			if( rawDataOut != null )
			{
				int vid = getInt(s.getEditorId());
				int tid = getInt(s.getLicenseId());
				int fid = getInt(s.getFeature());
				rawDataOut.writeByte('p');
				rawDataOut.writeLong(time);
				rawDataOut.writeShort(vid);
				rawDataOut.writeByte(s.getModelType().ordinal());
				rawDataOut.writeShort(fid);
				rawDataOut.writeShort(tid);
				rawDataOut.writeInt(inuse);
				rawDataOut.writeInt(count);
			}
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
	}

	private void dumpPeriods(List<LicenseUsagePerPeriodList> lst)
	{
		if( psDump != null )
		{
			// The licenses to print and the rows to print come from the first list; the other
			// lists are only looked up at each of its start times.
			LicenseUsagePerPeriodList ref = lst.get(0);
			List<LicenseUsage> keys = new ArrayList<LicenseUsage>();
			for( LicenseUsagePerPeriod lupp : ref )
				for( LicenseUsage lup : lupp )
				{
					// Keeps keys sorted and without duplicates: a negative result encodes the
					// insertion point as -pos-1, so -3 means insert at index 2.
					int pos = StatisticDigestUtil.binarySearch(keys, lup.getLicense());
					if( pos < 0 )
						keys.add(-pos - 1, lup);
				}
			int nb = lst.size();
			for( LicenseUsage lu : keys )
			{
				LicenseForStats l = lu.getLicense();
				psDump.println(l.getEditorId().toString()
					+ ", "
					+ l.getFeature()
					+ ", "
					+ l.getModelType().name()
					+ ", "
					+ l.getLicenseId().toProductId()
					+ ", "
					+ l.getCustomerId()
					+ ", "
					+ l.getCustomerSite()
					+ ", "
					+ l.getCustomerCountry());
				// Each list is labelled by one letter in list order; row columns are
				// count,inuse|lastCount,lastInuse per list.
				char[] id = "hdwmyg".toCharArray();
				int[] dt = new int[nb * 4];
				for( LicenseUsagePerPeriod lupp : ref )
				{
					long time = lupp.getStartTime();
					for( int pos = 0; pos < nb; pos++ )
					{
						LicenseUsagePerPeriodList li = lst.get(pos);
						// For the other lists, the period is the one that their binarySearch gives
						// for the first list's start time.
						LicenseUsagePerPeriod p = pos == 0 ? lupp : li.get(li.binarySearch(time));
						LicenseUsage l2 = null;
						int i = StatisticDigestUtil.binarySearch(p, l);
						int t = 4 * pos;
						if( i < 0 )
						{
							// Java evaluates each array index left to right before assigning, so
							// this sets slots t…t+3 to -1, marking the license absent in that
							// list.
							dt[t++] = dt[t++] = dt[t++] = dt[t++] = -1;
							continue;
						}
						l2 = p.get(i);
						dt[t++] = l2.getCount();
						dt[t++] = l2.getInuse();
						dt[t++] = l2.getLastCount();
						dt[t++] = l2.getLastInuse();
					}
					psDump.print(StatisticDigestUtil.formatTime(time));
					int t = 0;
					for( int k = 0; k < nb; k++ )
						psDump.print(" " + id[k] + "(" + dt[t++] + "," + dt[t++] + "|" + dt[t++] + "," + dt[t++] + ")");
					psDump.println();
				}
			}
			psDump.close();
		}
	}

	/**
	 * Reads records until readByte or another read fails (normally at end of file), then prints
	 * leftovers. map holds samples by key and by the value Period.HOUR.adjustBeginPeriod gives for
	 * their time. map2 holds summaries that were not explained. last holds the final sample of
	 * each key's most recently checked hour.
	 */
	private void debugRawData(DataInputStream in, PrintStream out)
	{
		Map<String, Map<Long, long[]>> map = new HashMap<String, Map<Long, long[]>>();
		Map<String, Map<Long, int[]>> map2 = new HashMap<String, Map<Long, int[]>>();
		Map<String, Long> last = new HashMap<String, Long>();
		try
		{
			List<UID> luid = new ArrayList<UID>();
			List<String> lfid = new ArrayList<String>();
			for( ;; )
			{
				byte c = in.readByte();
				if( c == 'u' )
				{
					luid.add(UID.readFrom(in));
					continue;
				}
				if( c == 'f' )
				{
					lfid.add(in.readUTF());
					continue;
				}
				if( c == 'p' )
				{
					long time = in.readLong();
					int vid = in.readUnsignedShort();
					int mt = in.readByte();
					int fd = in.readUnsignedShort();
					int tid = in.readUnsignedShort();
					long inuse = in.readInt();
					long count = in.readInt();
					// Packs both values into one long, in-use in the high 32 bits and count in the
					// low 32; the mismatch printouts unpack them with >>> 32 and & 0xFFFFFFFF.
					count = (inuse << 32) | count;
					long t = Period.HOUR.adjustBeginPeriod(time);
					// Key is editor|model|feature|product id, rebuilt from the definition lists,
					// so a sample and a summary match when the same four values resolve to the
					// same text.
					String k = luid.get(vid).toString() + '|' + ModelType.modelTypes[mt] + '|' + lfid.get(fd) + '|' + luid.get(tid).toProductId();
					Map<Long, long[]> f = map.get(k);
					if( f == null )
						map.put(k, f = new HashMap<Long, long[]>());
					long[] v = f.get(t);
					if( v == null )
						v = new long[] {time, count};
					else
					{
						// Each extra sample in the same hour appends a (time, packed value) pair,
						// giving arrays of even length [t0, v0, t1, v1, …].
						v = Arrays.copyOf(v, v.length + 2);
						v[v.length - 2] = time;
						v[v.length - 1] = count;
					}
					f.put(t, v);
					continue;
				}
				if( c == 's' )
				{
					long btime = in.readLong();
					long etime = in.readLong();
					int vid = in.readUnsignedShort();
					int mt = in.readByte();
					int fd = in.readUnsignedShort();
					int tid = in.readUnsignedShort();
					int lastCount = in.readInt();
					int count = in.readInt();
					int lastInuse = in.readInt();
					int inuse = in.readInt();
					String k = luid.get(vid).toString() + '|' + ModelType.modelTypes[mt] + '|' + lfid.get(fd) + '|' + luid.get(tid).toProductId();
					boolean ignore = false;
					Map<Long, long[]> f = map.get(k);
					if( f != null )
					{
						long[] v = f.get(btime);
						if( v != null )
						{
							// Takes the maxima over the hour's samples. Samples (count 3, inuse 1)
							// and (5, 0) give newCount 5 and newInuse 1, which must equal the
							// summary's count and inuse.
							int newCount = Integer.MIN_VALUE;
							int newInuse = Integer.MIN_VALUE;
							int lc = 0;
							int li = 0;
							for( int i = 0; i < v.length; i += 2 )
							{
								long c2 = v[i + 1];
								li = (int) (c2 >>> 32);
								lc = (int) (c2 & 0xFFFFFFFF);
								if( lc > newCount )
									newCount = lc;
								if( li > newInuse )
									newInuse = li;
							}
							// After the loop lc and li hold the hour's last sample; they are
							// stored count-high, the reverse of the sample packing, and unpacked
							// that way at the LV check.
							last.put(k, ((long) lc << 32) | li);
							if( newCount == count && newInuse == inuse )
	
							{
								// A matching summary removes the hour's samples, so they do not
								// show up as NV lines later.
								f.remove(btime);
								ignore = true;
							}
							else
							{
								out.println(StatisticDigestUtil.formatTime(btime) + " " + StatisticDigestUtil.formatTime(etime) + " " + k + " " + newCount + " " + count + " " + newInuse + " " + inuse);
								for( int i = 0; i < v.length; i += 2 )
								{
									long t = v[i];
									long cv = v[i + 1];
									out.println("-----------------" + StatisticDigestUtil.formatTime(t) + " " + k + " " + (int) (cv >>> 32) + " " + (int) (cv & 0xFFFFFFFF));
								}
							}
						}
						else
						{
							// With no samples this hour, the summary's lastCount and lastInuse are
							// checked against the final sample of the key's most recently checked
							// hour; a difference gives an LV line.
							Long li = last.get(k);
							if( li != null )
							{
								int lc = (int) (li >>> 32);
								int lvl = (int) (li & 0xFFFFFFFF);
								if( lc == lastCount && lvl == lastInuse )
									ignore = true;
								else
									out.println("LV " + StatisticDigestUtil.formatTime(btime) + " " + StatisticDigestUtil.formatTime(etime) + " " + k + " " + lc + " " + lastCount + " " + lvl + " " + lastInuse);
							}
						}
					}
					// Summaries not marked as matching, including those whose key has no samples
					// at all, are kept and listed as EX lines at the end.
					if( !ignore )
					{
						Map<Long, int[]> e = map2.get(k);
						if( e == null )
							map2.put(k, e = new HashMap<Long, int[]>());
						e.put(btime, new int[] {count, inuse});
					}
				}
			}
		}
		catch( IOException e )
		{
			// end of raw data
		}
		// NV lines list, by key and in time order, the sample hours that no summary matched.
		for( String k : map.keySet() )
		{
			ArrayList<Long> lst = new ArrayList<Long>(map.get(k).keySet());
			Collections.sort(lst);
			for( Long l : lst )
				out.println("NV " + StatisticDigestUtil.formatTime(l) + " " + k);
		}
		for( String k : map2.keySet() )
		{
			Map<Long, int[]> e = map2.get(k);
			ArrayList<Long> lst = new ArrayList<Long>(e.keySet());
			Collections.sort(lst);
			for( Long l : lst )
				out.println("EX " + StatisticDigestUtil.formatTime(l) + " " + k + " " + Arrays.toString(e.get(l)));
		}
	}
}
