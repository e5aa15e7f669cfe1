package com.lanvebex.licensing.stat;

import java.util.Comparator;
import java.util.SortedMap;

/**
 * description : license availability comparator for Graphics<BR>
 * This class is used for comparing 2 license features by available count, then by name
 */

public class LicAvailComparator implements Comparator<Object> {

	private SortedMap<Object, LicenseInfos> _luaMap;

	/**
	 * Constructor<BR>
	 */
	public LicAvailComparator(SortedMap<Object, LicenseInfos> lua) {
		_luaMap = lua;
	}

	public int compare(Object o1, Object o2) {
		String lic1 = (String)o1;	//get name
		String lic2 = (String)o2;	//get name
		LicenseInfos l1,l2;
		l1 = _luaMap.get(lic1);
		l2 = _luaMap.get(lic2);
		int avail1 = l1.getCount();
		int avail2 = l2.getCount();
		if (avail1 == avail2) {
			//sub comparison for alphabetic sort
			String[] lic1arr = lic1.split("\\.");
			String[] lic2arr = lic2.split("\\.");
			return lic1arr[0].compareTo(lic2arr[0]);
		}
		return avail2 - avail1;								//return difference
	}
}
