/*
 * Orders editor-name keys by the usage ratio (used divided by count) of their LicenseInfos in the
 * given map, highest ratio first. Ratios that match to three truncated decimals fall back to
 * comparing the name text before its first dot.
 */
package com.lanvebex.licensing.stat;

import java.util.Comparator;
import java.util.SortedMap;

public class LicPercentComparator implements Comparator<Object>
{
    /**
     * Source of the usage figures; every key passed to compare must be a String with an entry
     * here, since the looked-up value is dereferenced.
     */
    private SortedMap<Object, LicenseInfos> _luaMap;

    /****************************
     * Constructor
     ****************************/
    public LicPercentComparator(SortedMap<Object, LicenseInfos> luaMap) {
        _luaMap = luaMap;
    }

    /****************************
     * Compare function
     ****************************/
    @Override
    public int compare(Object arg0, Object arg1) {
        String editorName0 = (String)arg0;
        String editorName1 = (String)arg1;

        LicenseInfos licInfos0 = _luaMap.get(editorName0);
        LicenseInfos licInfos1 = _luaMap.get(editorName1);

        double use[] = new double[2];
        use[0] = 0.0;
        use[1] = 0.0;
        // A zero count gives a ratio of 0.0 instead of dividing by zero; for example, used 3 of
        // count 4 gives 0.75.
        if (licInfos0.getCount()!=0) use[0] = (double)licInfos0.getUsed()/licInfos0.getCount();
        if (licInfos1.getCount()!=0) use[1] = (double)licInfos1.getUsed()/licInfos1.getCount();
        // Scaling by 1000 and truncating treats close ratios as equal: 0.7504 and 0.7509 both
        // become 750 and go to the name comparison.
        if (new Double(use[0]*1000.0).intValue()==new Double(use[1]*1000.0).intValue()) {
            String splittedString0[] = editorName0.split("\\.");
            String splittedString1[] = editorName1.split("\\.");

            return splittedString0[0].compareTo(splittedString1[0]);
        }
        
        // A smaller ratio returns 1, so it sorts after the larger one.
        if (use[0]<use[1]) return 1;
        else               return -1;
    }
}
