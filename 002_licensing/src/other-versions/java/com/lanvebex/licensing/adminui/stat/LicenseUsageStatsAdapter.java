package com.lanvebex.licensing.adminui.stat;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LicenseUsageStatsAdapter {

    public static StatisticDigestCollection statisticDigestCollection;
    private final AdminMain adminMain;
    private final long fromDay;
    private final long toDay;

    private Map<String, LicenseInfos> infoMap = new HashMap<>();

    public LicenseUsageStatsAdapter(AdminMain adminMain, long fromDate, long toDate) {
        // toDate is aligned with Period.HOUR's begin-of-period rule before being kept; fromDate is
        // stored as given.
        toDate = Period.HOUR.adjustBeginPeriod(toDate);
        this.adminMain = adminMain;
        fromDay = fromDate;
        toDay = toDate;
        // The collection is static and created only once, so every later adapter reuses it, along
        // with the message factory of the first AdminMain that built it.
        if (statisticDigestCollection == null) {
            // On ne reinitialise pas statisticDigestCollection à chaque fois !
            statisticDigestCollection = new StatisticDigestCollection(adminMain.getMessageFactory());
        }
    }

    /**
     * Blocks the calling thread until the stats for the selected, connected servers are
     * downloaded. statsProgress may be null.
     */
    public void retrieveStats(IStatsProgress statsProgress) {

        List<HostConnection> selectedHostConnections = new ArrayList<>();
        for (ServerConnection serverConnection : adminMain.getServerCollection().getConnections()) {
            if (serverConnection.isConnected() && serverConnection.isSelected()) {
                selectedHostConnections.add(serverConnection.getHostConnection());
            }
        }

        // Désélectionne les serveurs qui ne sont plus connectés ou qui ne sont
        // plus sélectionnés pour l'affichage
        for (IAdminChannel adminChannel : statisticDigestCollection.getActiveServers()) {
            // Runs over the servers the collection already knows, so a server that is disconnected
            // or unticked stays known but is left out of the display.
            statisticDigestCollection.setSelected(adminChannel, selectedHostConnections.contains(adminChannel));
        }

        // Ajoute les serveurs sélectionnés
        for (HostConnection selectedHostConnection : selectedHostConnections) {
            statisticDigestCollection.add(selectedHostConnection);
        }

        // Dans tous les cas, on declenche la demande des stats
        statisticDigestCollection.requestStats(fromDay, toDay);

        // On affiche la progression
        // et on attend que toutes les stats de toutes les licences
        // de tous les serveurs aient été téléchargées
        int completedPercent, oldPercent = 0;

        // Exits at 99 rather than 100, and waitFor below covers the rest. Progress is reported
        // only when the percentage has grown, and the loop polls every 100 ms.
        while ((completedPercent = statisticDigestCollection.getPercent()) < 99) {
            if (statsProgress != null && completedPercent > oldPercent) {
                statsProgress.setCompleted(completedPercent);
            }
            oldPercent = completedPercent;
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) { /* SkipIt */ }
        }

        statisticDigestCollection.waitFor();

        // Vérifie la complétion sur chaque serveur actif
        for (final IAdminChannel adminChannel : statisticDigestCollection.getActiveServers()) {
            // The cast holds as long as only HostConnection objects are added to the collection,
            // as the loop above does.
            HostConnection hostConnection = (HostConnection)adminChannel;
            // The completion check runs as a task of that server's own connection, not on this
            // thread.
            hostConnection.executeTask(() -> statisticDigestCollection.testCompletion(adminChannel));
        }

    }

    /**
     * Retourne les informations generales à afficher pour les stats d'une licence, par heure, entre les dates de
     * l'adaptateur.
     * 
     * @param serverUid
     * @param modelType
     * @param editor
     * @param port
     * @param licenseModel
     * @param countryId
     * @param statsProgress
     * @return Une map triee date -> LicenseInfos
     */
    public SortedMap<Long, LicenseInfos> getStats(UID serverUid, ModelType modelType, String editor, UID port,
            String licenseModel, String countryId, IStatsProgress statsProgress) {
        // A fresh cache for each call, so LicenseInfos are shared only within one result.
        infoMap = new HashMap<>(); // Pour libérer les infos à chaque requête

        retrieveStats(statsProgress);

        boolean excludeDetailLicense = true;
        LicenseUsagePerPeriodList licenseUsagePerPeriodList = statisticDigestCollection.getStats(fromDay, toDay,
            Period.HOUR, serverUid, modelType, editor, port, countryId, null, licenseModel, excludeDetailLicense);

        SortedMap<Long, LicenseInfos> licenseInfosMap = new TreeMap<>();

        LicenseInfos licenseInfos = null;
        LicenseInfos emptyLicenseInfos = null;
        long previousDate = 0;
        long sameDayLimit = 0;

        // Periods with no usage that come before the first non-empty one are dropped, because
        // there is no license yet to build zero counts for.
        for (Iterator<LicenseUsagePerPeriod> i = licenseUsagePerPeriodList.iterator(); i.hasNext();) {
            LicenseUsagePerPeriod licenseUsagePerPeriod = i.next();
            long date = licenseUsagePerPeriod.getStartTime();

            if (licenseUsagePerPeriod.isEmpty()) {
                // Une periode vide n'est ajoutee que si elle suit un trou de plus d'une heure
                // ou si elle tombe dans le jour de la premiere periode vide.
                if (licenseInfos != null) {
                    if (emptyLicenseInfos == null) {
                        emptyLicenseInfos = genEmptyInfos(licenseInfos);
                        // Fixed at the first empty period after a non-empty one. Empty periods
                        // before the end of that day are all kept.
                        sameDayLimit = Period.DAY.adjustEndPeriod(date);
                    }
                    // Example: usage at 10:00, then empty 11:00 to 23:00, all kept. After that
                    // day, consecutive hourly empty periods (gap exactly 3600000 ms) are skipped,
                    // and only an empty period that follows a hole of more than an hour is kept.
                    if (date - previousDate > 3600000L || date < sameDayLimit) {
                        licenseInfosMap.put(date, emptyLicenseInfos);
                    }
                }
            } else {
                long licenseCount = 0;
                long inuseCount = 0;
                LicenseForStats license = null;
                // Counts are summed over every usage in the period, but the license kept is the
                // one from the last usage.
                for (Iterator<LicenseUsage> j = licenseUsagePerPeriod.iterator(); j.hasNext();) {
                    LicenseUsage licenseUsagePerHour = j.next();
                    license = licenseUsagePerHour.getLicense();
                    licenseCount += licenseUsagePerHour.getCount();
                    inuseCount += licenseUsagePerHour.getInuse();
                }
                licenseInfos = genInfos(license, inuseCount, licenseCount);
                licenseInfosMap.put(date, licenseInfos);
                // The next empty period restarts the same-day window from its own date.
                emptyLicenseInfos = null;
            }
            previousDate = date;
        }

        infoMap.clear();
        return licenseInfosMap;
    }

    /**
     * Generates Infos, shared for identical license and counts.
     * 
     * @param license
     * @param inuseCount
     * @param licenseCount
     * @return LicenseInfos
     */
    private LicenseInfos genInfos(LicenseForStats license, long inuseCount, long licenseCount) {
        // The leading "" forces string concatenation whatever type getKey returns. Two periods
        // with the same license and counts get the same instance, so any state in it is shared.
        String key = "" + license.getKey() + "|" + inuseCount + "|" + licenseCount;
        LicenseInfos infos = infoMap.get(key);
        if (infos != null) {
            return infos;
        } else {
            infos = new LicenseInfos(license, inuseCount, licenseCount);
            infoMap.put(key, infos);
            return infos;
        }
    }

    private LicenseInfos genEmptyInfos(LicenseInfos licenseInfos) {
        // Zero counts for the same license, taken from the same cache.
        return genInfos(licenseInfos.getLicense(), 0, 0);
    }

    /**
     * Retrieve all possible LicenseInfos in a collection.
     * 
     * @return the LicenseInfos of every license over the whole period
     */
    public Collection<LicenseInfos> getAllLicenses(IStatsProgress statsProgress) {
        // Unlike getStats, this uses one GLOBAL period with no filter, and builds a new
        // LicenseInfos per usage without sharing.
        retrieveStats(statsProgress);

        List<LicenseInfos> licenses = new ArrayList<>();
        LicenseUsagePerPeriodList list = statisticDigestCollection.getStats(fromDay, toDay, Period.GLOBAL, null, null,
            null, null, null, null, null, false);
        for (Iterator<LicenseUsagePerPeriod> i = list.iterator(); i.hasNext();) {
            LicenseUsagePerPeriod licenseUsagePerPeriod = i.next();
            for (Iterator<LicenseUsage> j = licenseUsagePerPeriod.iterator(); j.hasNext();) {
                LicenseUsage usage = j.next();
                licenses.add(new LicenseInfos(usage.getLicense(), usage.getInuse(), usage.getCount()));
            }
        }
        return licenses;
    }

}
