/*
 * Merges license entries that share feature, model type name and editor product id into one entry
 * with summed used and count. The results sit in a map held in a static field, which each new
 * instance replaces.
 */
package com.lanvebex.licensing.stat;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DisplayCriteria implements Criteria
{
	private static Hashtable<String, LicenseInfos>		_hashDisplay;

	public DisplayCriteria ()
	 {
		 _hashDisplay = new Hashtable<String, LicenseInfos> ();
	 }

	public List<LicenseInfos> meetCriteria (final List<LicenseInfos> ldata)
	{
		try
		{
			for (final LicenseInfos li : ldata)
			{
				String name = new String ( li.getFeature ());

				// Dots separate the parts, so feature A, model M and editor product E give the key
				// A.M.E.
				name = name.concat (".");
				name = name.concat (li.getModelType ().name ());
				name = name.concat (".");
				name = name.concat (li.getEditorId ().toProductId ());

				if ( _hashDisplay.containsKey (name) == false)
				{
					_hashDisplay.put (name, li);
				}
				else
				{
					// update count and used value
					LicenseInfos lic = _hashDisplay.get (name);

					// Example: a stored entry with used 2, count 5 and an incoming one with used
					// 1, count 3 give a new entry with used 3, count 8.
					int used = li.getUsed () + lic.getUsed ();
					int count = li.getCount () + lic.getCount ();

					LicenseInfos nl = new	LicenseInfos (lic.getFeature (), used, count,
																						lic.getModelType (), lic.getEditorId ());

					_hashDisplay.remove (name);
					_hashDisplay.put (name,nl);
				}
			}
		}
		catch (final LicUsedAvailException e)
		{}
		return new ArrayList<LicenseInfos> (_hashDisplay.values ());
	}

}
