/*
 * Gathers license usage statistics from connected, selected servers and turns them into
 * LicenseInfos records. Both public queries first call retrieveStats, which syncs the server list
 * into the StatisticDigestCollection, requests the range and blocks until it is done. getStats
 * builds a time-ordered map from hourly figures, filling gaps with zero records. getAllLicenses
 * builds a flat list from one global period. The collection is static, so all adapters share it,
 * and it is built once with the first adapter's message factory.
 */
package com.lanvebex.licensing.stat;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.stats.IStatsProgress;
import com.lanvebex.licensing.admin.stats.LicenseForStats;
import com.lanvebex.licensing.admin.stats.LicenseUsage;
import com.lanvebex.licensing.admin.stats.LicenseUsagePerPeriod;
import com.lanvebex.licensing.admin.stats.LicenseUsagePerPeriodList;
import com.lanvebex.licensing.admin.stats.Period;
import com.lanvebex.licensing.admin.stats.StatisticDigestCollection;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LicenseUsageStatsAdapter
{
	private final long fromDay;
	private final long toDay;
	private static StatisticDigestCollection statisticDigestCollection;
	private final AdminMain adminMain;
	/**
	 * Cache of records keyed by their joined field values. It is reset at the start of getStats
	 * and cleared at its end, so equal records within one call share one object.
	 */
	private Map<String, LicenseInfos> infoMap = new HashMap<String, LicenseInfos> ();
	
	public LicenseUsageStatsAdapter (final AdminMain adminMain,
																	 long fromDay,
																	 long toDay)
	{	    	    
		// Only the end of the range goes through the hourly adjustment; fromDay is stored as
		// passed.
		toDay = Period.HOUR.adjustBeginPeriod (toDay);
		
		this.adminMain = adminMain;
	    
		this.fromDay = fromDay;
		this.toDay = toDay;
	    
		if (statisticDigestCollection == null)
				statisticDigestCollection = new StatisticDigestCollection (adminMain.getMessageFactory ());
	}

	public void retrieveStats (final IStatsProgress customProgress)
	{
		final List<HostConnection> activeServers = new ArrayList<HostConnection> ();

		for (final ServerConnection serverConnection : adminMain.getServerCollection ().getConnections ())
		{
			if (serverConnection.isConnected () && serverConnection.isSelected ())
         activeServers.add (serverConnection.getHostConnection ());
		}

		// Servers that are no longer connected and selected are marked unselected in the shared
		// collection rather than removed.
		for (final IAdminTransport serverConnection : statisticDigestCollection.getActiveServers ())
		{
			if (! activeServers.contains (serverConnection))
         statisticDigestCollection.setSelected (serverConnection, false);
		}

		for (HostConnection serverConnection : activeServers)
			statisticDigestCollection.add (serverConnection);

		statisticDigestCollection.requestStats (fromDay, toDay);

		int percent, prevPercent = 0;

		// Polls every 100 ms until the collection reports at least 99 percent, passing only rising
		// values to the callback. An interrupt just cuts one sleep short.
		while ((percent = statisticDigestCollection.getPercent ()) < 99)
		{
			if (customProgress != null)
				if (percent > prevPercent)
						customProgress.setCompleted (percent);

			prevPercent = percent;
			
			try { Thread.sleep (100); }
  	  catch (InterruptedException e)
  	  {}
		}
		
		statisticDigestCollection.waitFor ();
		
		for (final IAdminTransport serverConnection :  statisticDigestCollection.getActiveServers ())
		{
			try
			{
				// A server whose check throws IOException is reported to adminMain as a lost
				// connection, and the remaining servers are still checked.
				statisticDigestCollection.testCompletion (serverConnection);
			}
			catch (IOException e)
			{
				adminMain.lostConnection ((HostConnection) serverConnection);
			} 
		}
	}
	
	public  SortedMap<Long, LicenseInfos> getStats (final UID editorId, final ModelType modelType, final String name,
                                                  final UID licenseId, final String customerCountry,
                                                  final String customerId,
                                                  final IStatsProgress customProgress)
		
	{
		infoMap = new HashMap<String, LicenseInfos> ();
		retrieveStats (customProgress);
		
		LicenseUsagePerPeriodList usageByDayAsList = statisticDigestCollection.getStats (
            fromDay,
            toDay,
            Period.HOUR,
            editorId ,
            modelType ,
            name  ,
            licenseId  ,
            customerId  ,
            null,
            customerCountry, true);
		
		final SortedMap<Long, LicenseInfos> infoslist = new TreeMap<Long, LicenseInfos> ();
		LicenseInfos lastInfos = null, zeroInfos = null;
		long previousStart = 0, inextime = 0;
		
		// Empty periods before the first non-empty one are dropped. After that, each gap gets one
		// shared zero-valued record.
		for (LicenseUsagePerPeriod usagePerPeriod : usageByDayAsList)
		{
			long start = usagePerPeriod.getStartTime ();

			if (usagePerPeriod.isEmpty ())
			{ // nothing... for this period
				if (lastInfos != null)
				{
					if (zeroInfos == null)
					{
						zeroInfos = genEmptyInfos (lastInfos);
						// inextime marks the end of the day in which the current gap began.
						inextime = Period.DAY.adjustEndPeriod (start); // end this day
					}
					
					final long diffHr = start - previousStart;

					// Every empty period before that day ends is stored as zero; after that, only
					// empty periods more than an hour after the previous one are stored. Example:
					// data at 10:00, then nothing gives zeros from 11:00 to the day's end, and
					// later hourly empty periods are skipped.
					if ((diffHr > 3600000L)||(start < inextime)) // do not keep constantly at 0 intervals > 1 hr
						infoslist.put (start, zeroInfos);
				}
			}
			else
			{
				int count = 0, used = 0;
				LicenseForStats licStat = null;
				
				// Count and in-use values are summed over the period's usages, and the license
				// attributes come from the last usage. The feature is the name argument.
				for (LicenseUsage usage :  usagePerPeriod)
				{
					licStat = usage.getLicense ();
					count += usage.getCount ();
					used += usage.getInuse ();
				}
				
				lastInfos = genInfos (name, used, count, licStat.getModelType (),
						                    licStat.getEditorId (), licStat.getCustomerCountry (),
						                    licStat.getCustomerId (), licStat.getCustomerSite (),
						                    licStat.getLicenseId ());
				infoslist.put (start, lastInfos);
				// Clearing this makes the next gap open a new day window with a new zero record.
				zeroInfos = null; // reset point zero
			}
			
			previousStart = start;
		}
		
		infoMap.clear ();
		return infoslist;
	}

	/**
	 * Returns the cached record for identical field values, or builds and caches a new one. If
	 * construction throws LicUsedAvailException, it returns null.
	 */
	private LicenseInfos genInfos (final String feature, final int used, final int count,
                                 final ModelType model, final UID editorId, final String cusomerCountry,
                                 final String customerId, final String customerSite, final UID licensId)
	{
		LicenseInfos li = null;
		
		try
		{
			final String hash = feature + "|" + used + "|" + count + "|" + model + "|" +
			                          editorId + "|" + cusomerCountry + "|" + customerId + "|" +
			                          customerSite + "|" + licensId;
			
			if ((li = infoMap.get (hash)) == null)
			{
				li = new LicenseInfos (feature, used, count, model, editorId, cusomerCountry,
						                   customerId, customerSite, licensId);
	
				infoMap.put (hash, li);
			}
		}
		catch (LicUsedAvailException e)
		{}
		
		return li;
	}
	
	/**
	 * Zero record for the same license, used to fill gaps.
	 */
	private LicenseInfos genEmptyInfos (final LicenseInfos copy)
	{
		return genInfos (copy.getFeature (), 0, 0, copy.getModelType (),
                     copy.getEditorId (), copy.getCustomerCountry (),
                     copy.getCustomerId (), copy.getCustomerSite (),
                     copy.getLicenseId ());
	}
	
	public Collection<LicenseInfos> getAllLicenses (final IStatsProgress customProgress)
	{
		retrieveStats (customProgress);
		
		// Reads the whole range as Period.GLOBAL with no filters and the last flag false, then
		// makes one record per usage, with the feature taken from the license.
		LicenseUsagePerPeriodList usageByDayAsList = 
			statisticDigestCollection.getStats (fromDay, toDay, Period.GLOBAL, (UID) null, (ModelType) null, null, null,
		                                    null, null,	null, false);
		
		final List<LicenseInfos> infoslist = new ArrayList<LicenseInfos> ();
		
		try
		{
			for (LicenseUsagePerPeriod usagePerPeriod : usageByDayAsList)
			{
				for (LicenseUsage usage : usagePerPeriod)
				{
					LicenseForStats licStat = usage.getLicense ();	

					infoslist.add (new LicenseInfos (licStat.getFeature (), usage.getInuse (),
							usage.getCount (), licStat.getModelType (),
							licStat.getEditorId (), licStat.getCustomerCountry (),
							licStat.getCustomerId (), licStat.getCustomerSite (),
							licStat.getLicenseId ()));

				}
			}
		}
		catch (LicUsedAvailException e)
		{
			// The trace is printed, and the records built so far are returned.
			e.printStackTrace ();
		}
		
		return infoslist;
	}
}
