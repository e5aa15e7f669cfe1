package com.lanvebex.licensing.stat;

import java.util.Comparator;

/**
 * description : license feature name comparator for Graphics<BR>
 * This class is used for comparing 2 license feature names
 */

public class LicAlphaComparator implements Comparator<Object > {

	/**
	 * Constructor<BR>
	 */
	public LicAlphaComparator() {
	}
	public int compare(Object o1, Object o2) {
		String lic1 = o1.toString().replace(".c","").replace(".n","");		//replace .c .n
		String lic2 = o2.toString().replace(".c","").replace(".n","");		//replace .c .n
		return lic1.compareTo(lic2);
	}
}
