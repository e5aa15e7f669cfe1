/*
 * Orders editor-name keys by the used count of their LicenseInfos in the given map, largest first.
 * Equal counts fall back to comparing the name text before its first dot. Every key must be a
 * String present in the map.
 */
package com.lanvebex.licensing.stat;

import java.util.Comparator;
import java.util.SortedMap;

public class LicUsedComparator implements Comparator<Object>
{
	private SortedMap<Object, LicenseInfos> _luaMap = null;

	/****************************
	 * Constructor
	 ****************************/
	public LicUsedComparator(SortedMap<Object, LicenseInfos> luaMap) {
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
		
        int used0 = licInfos0.getUsed();
        int used1 = licInfos1.getUsed();
        if (used0 == used1) {
        	// Splitting on a literal dot keeps only the first segment: "abc.def" compares as
        	// "abc".
        	String splittedString0[] = editorName0.split("\\.");
        	String splittedString1[] = editorName1.split("\\.");
        	
        	return splittedString0[0].compareTo(splittedString1[0]);
        }
        
        // This is positive when arg1 uses more, so arg1 sorts first; for example, used0 5 and
        // used1 8 give 3.
        return used1-used0;
	}
}
