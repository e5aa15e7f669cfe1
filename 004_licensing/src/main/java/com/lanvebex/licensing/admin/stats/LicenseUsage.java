/*
 * Holds one license's usage counters: count and inuse, plus lastCount and lastInuse for the last
 * recorded values. The top bit of lastInuse serves as a lock flag, which getLastInuse masks off.
 */
package com.lanvebex.licensing.admin.stats;

import com.lanvebex.licensing.data.LicenseForStats;

public class LicenseUsage
{
    private final LicenseForStats license;
    private int count, lastCount;
    private int inuse, lastInuse; // MSB of lastInuse holds the lock flag

    LicenseUsage(LicenseForStats lic, int c, int i) 
    {
        license = lic; 
        count = lastCount = c; 
        inuse = lastInuse = i;
    }

    public final LicenseForStats getLicense() { return license; }
    public final int getCount() { return count; }
    final int getLastCount() { return lastCount; }
    public final int getInuse() { return inuse; }
    final int getLastInuse() { return lastInuse & 0x7fffffff; }

    /** Set MSB to 1 */
    final LicenseUsage lock() { lastInuse |= 0x80000000; return this;}

    /** Tells if MSB is 1 */
    final boolean isLocked() { return (lastInuse & 0x80000000) != 0; }

    void sumCounters(LicenseUsage u) {
        count += u.count;
        inuse += u.inuse;
        lastCount += u.lastCount;
        // Adds the masked values, so a lock flag on either side is not carried into the sum.
        lastInuse = getLastInuse() + u.getLastInuse();
    }

    void mergeCounters(LicenseUsage u) {
        count = Math.max(count, u.count);
        inuse = Math.max(inuse, u.inuse);
    }

    void setCountAndInuse(int cnt, int inu) {
        lastCount = cnt;
        lastInuse = inu;
        // count and inuse keep the largest value seen. For example, count 3 followed by
        // setCountAndInuse(5, 2) gives lastCount 5 and count 5, and a later (4, 1) leaves count at
        // 5. Storing inu directly also replaces any lock flag.
        count = Math.max(count, cnt);
        inuse = Math.max(inuse, inu);
    }

    @Override
    public String toString() 
    {
        return license.getEditorId().toString() 
                + ", " + license.getFeature() 
                + ", " + license.getModelType().name() 
                + ", " + license.getLicenseId().toProductId() 
                + ", " + license.getCustomerId() 
                + ", " + license.getCustomerSite()
                + ", " + license.getCustomerCountry()
                + ", count(" + getCount() + ", " + getLastCount() + "), inuse(" + getInuse() + ", " + getLastInuse() + ')';
    }
}
