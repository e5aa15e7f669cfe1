/*
 * Holds the usage lines of one period between a start and an end time, and can fold runs of lines
 * that match in compact comparison into single lines.
 */
package com.lanvebex.licensing.admin.stats;

import com.lanvebex.licensing.data.LicenseForStats;
import com.lanvebex.licensing.data.UID;

import java.util.ArrayList;
import java.util.List;

public class LicenseUsagePerPeriod extends ArrayList<LicenseUsage>
{
    private final long bTime;
    private final long eTime; 

    public LicenseUsagePerPeriod(long bTime, long eTime) {
        this.bTime = bTime;
        this.eTime = eTime;
    }
    
    public final long getStartTime() { return bTime; }
    public final long getEndTime() { return eTime; }
    
    public void compact()
    {
        if (size() > 1) {
            // group together consecutive entries that compare equal in compact mode
            List<List<LicenseUsage>> lineGrp = new ArrayList<>();
            LicenseUsage prev = null;
            for (LicenseUsage u : this) {
                LicenseForStats p = (prev == null) ? null : prev.getLicense();
                LicenseForStats q = u.getLicense();
                // prev moves only at the start of a group, so each line is compared with the
                // group's first line, not its neighbour; only adjacent lines can be grouped.
                if (p == null || StatisticDigestUtil.compare(p, q, true) != 0) {
                    lineGrp.add(new ArrayList<LicenseUsage>());
                    prev = u;
                }
                lineGrp.get(lineGrp.size() - 1).add(u);
            }
            // compute the count and inuse for each group
            clear();
            for (List<LicenseUsage> g : lineGrp)
                if (g.size() == 1)
                    add(g.get(0));
                else {
                    LicenseUsage v = g.get(0);
                    LicenseUsage u = new LicenseUsage(v.getLicense(), 0, 0);
                    // Checks identity against UID.nullUID. When the first line has that id, it is
                    // left out of the sum and applied by maximum instead: lines with counts 4
                    // (null id), 2 and 3 give max(2+3, 4) = 5.
                    boolean incomplete = v.getLicense().getLicenseId() == UID.nullUID;
                    for (int i = incomplete ? 1 : 0, e = g.size(); i < e; i++)
                        u.sumCounters(g.get(i));
                    if (incomplete)
                        // the line without license ID is merged, not summed
                        u.mergeCounters(v);
                    add(u);
                }
            trimToSize(); // reduce memory footprint
        }
    }

    @Override
    public String toString() 
    {
        return bTime + " " + super.toString();
    }
}
