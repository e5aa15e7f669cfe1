/*
 * Filter keeping license entries whose license id, taken as a product id, equals the given string.
 */
package com.lanvebex.licensing.stat;

import com.lanvebex.licensing.adminui.AdminMain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LicenseIdCriteria implements Criteria
{
	private String	_licId;
	
	public LicenseIdCriteria (final String lic)
	 {
		_licId = new String (lic);
	 }

	public List<LicenseInfos> meetCriteria (final List<LicenseInfos> ldata)
	{
		List<LicenseInfos>      result = new ArrayList<LicenseInfos> ();

		Iterator<LicenseInfos>  it = ldata.iterator ();

		while (it.hasNext () == true)
		{
			final LicenseInfos	lic = it.next ();

			// When the filter string equals the localized Report.FilterList.No text, every entry
			// passes, so that choice turns this filter off.
			if ((_licId.compareTo (AdminMain.getString ("Report.FilterList.No")) == 0) ||
				 (lic.getLicenseId ().toProductId ().compareTo (_licId) == 0))
				result.add (lic);
		}

		return result;
	}
}
