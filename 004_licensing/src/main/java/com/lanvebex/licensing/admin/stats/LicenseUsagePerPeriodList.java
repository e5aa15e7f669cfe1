package com.lanvebex.licensing.admin.stats;

import com.lanvebex.licensing.data.LicenseForStats;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * These are periods in chronological order, all of the same Period kind.
 */
public class LicenseUsagePerPeriodList extends ArrayList<LicenseUsagePerPeriod>
{
    private final Period period;
    private final boolean compact;

    public LicenseUsagePerPeriodList(Period p)
    {
        this(p, false);
    }

    public LicenseUsagePerPeriodList(Period p, boolean c) 
    {
        super();
        period = p;
        compact = c;
    }

    public final Period getPeriod() { return period; }
    
    /**
     * Finds the period containing the given milliseconds date
     * @param date milliseconds date
     * @return the index of the period in the list
     */
    public final int binarySearch(long date)
    {
        int low = 0;
        int last = size() - 1;
        // This assumes sorted, non-overlapping periods.
        int high = last;
        
        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows.
            int mid = (low + high) >>> 1;
            LicenseUsagePerPeriod upp = get(mid);
            
            if (date > upp.getEndTime())
                low = mid + 1;
            else if (date < upp.getStartTime())
                high = mid - 1;
            else
                return mid;
        }
        // When no period contains the date, this returns the insertion index, capped at the last
        // index. An empty list returns -1.
        return (low > last) ? last : low;
    }

    /**
     * Merge the given list of line-per-period into this list.
     * Both lists must be sorted by chronological order and contain the same Period.
     * <br><br>
     * If a line of a given period exists in this list, it is updated with the 
     * new counters; if the line does not exist, it is added to the list. 
     * 
     * @param r the list of line-per-period to merge in
     */
    public void sum(LicenseUsagePerPeriodList r)
    {
        // Both lists must use the same Period and the same compact mode, otherwise
        // IllegalArgumentException is thrown.
        if (period != r.period || compact != r.compact)
            throw new IllegalArgumentException();
        int i = 0, j = 0;
        while (i < r.size()) {
            LicenseUsagePerPeriod rr = r.get(i);
            if (j >= size()) {
                // The period object from r is inserted itself, so later merges into it also show
                // in r.
                add(j++, rr);
                i++; continue;
            }
            LicenseUsagePerPeriod lr = get(j);
            // Periods are matched by start time only.
            long ld = rr.getStartTime() - lr.getStartTime();
            if (ld == 0) { // same period: merge the lines
                int p = 0, q = 0;
                while (p < rr.size()) {
                    LicenseUsage ru = rr.get(p);
                    if (q >= lr.size()) {
                        lr.add(q, ru);
                        p++; q++;
                        continue;
                    }
                    LicenseUsage lu = lr.get(q);
                    // Lines within a period must be sorted in StatisticDigestUtil.compare order
                    // for this merge walk to work.
                    int cmp = StatisticDigestUtil.compare(ru.getLicense(), lu.getLicense(), compact);
                    if (cmp == 0) { // same line
                        // The merged line gets summed current counters. Its last counters are
                        // reset to those sums, and its lock flag is clear.
                        lr.set(q, 
                                new LicenseUsage(lu.getLicense(),
                                        lu.getCount() + ru.getCount(),
                                        lu.getInuse() + ru.getInuse()));
                        p++; q++;
                    }
                    else if (cmp < 0) { // insert line where absent
                        lr.add(q, ru);
                        q++; p++;
                    }
                    else
                        q++;
                }
                i++; j++;
            }
            else if (ld < 0) { // add missing period in chronological order
                add(j++, rr);
                i++;
            }
            else // next period
                j++;
        }
        for (LicenseUsagePerPeriod p : this)
            p.trimToSize(); // reduce memory footprint
        trimToSize();
    }
    
    public List<UID> extractEditorIds() { return extractFields("getEditorId", UID.nullUID, true); }
    public List<ModelType> extractModelTypes() { return extractFields("getModelType", (ModelType)null, true); }
    public List<String> extractFeatures() { return extractFields("getFeature", "", true); }
    /**
     * License and customer fields can only be extracted from non-compact lists. The other fields
     * work in either mode.
     */
    public List<UID> extractLicenseIds() { return extractFields("getLicenseId", UID.nullUID, !compact); }
    public List<String> extractCustomerIds() { return extractFields("getCustomerId", "", !compact); }
    public List<String> extractCustomerSites() { return extractFields("getCustomerSite", "", !compact); }
    public List<String> extractCustomerCountries() { return extractFields("getCustomerCountry", "", !compact); }

    @SuppressWarnings("unchecked")
    private <T extends Comparable<T>> List<T> extractFields(String getterName, T nullValue, boolean extractAllowed)
    {
        // Only GLOBAL lists can be extracted from.
        if (period != Period.GLOBAL || !extractAllowed)
            throw new IllegalArgumentException();
        List<T> values = new ArrayList<>();
        try {
            Method getter = LicenseForStats.class.getMethod(getterName);
            for (LicenseUsagePerPeriod p : this) 
                for (LicenseUsage u : p) {
                    T v = (T)getter.invoke(u.getLicense());
                    // Entries equal to nullValue are skipped. With a null nullValue, as for model
                    // types, nothing is skipped.
                    if (!v.equals(nullValue)) {
                        // values stays sorted with no duplicates. For example, i = -3 means insert
                        // at index 2.
                        int i = Collections.binarySearch(values, v);
                        if (i < 0) { // add in order
                            values.add(-(i + 1), v);
                        }
                    }
                }
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException
                | InvocationTargetException e) {
            // Reflection failures are printed, and whatever was collected so far is returned.
            e.printStackTrace();
        }
        return values;
    }
}
