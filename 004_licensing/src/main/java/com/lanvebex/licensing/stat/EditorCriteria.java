/*
 * Filter that keeps the license entries whose editor UID compares equal to the one given at
 * construction, returned in a new list.
 */
package com.lanvebex.licensing.stat;

import com.lanvebex.licensing.data.UID;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EditorCriteria implements Criteria
{
	private UID _editor;

	public EditorCriteria (final UID editor)
	 {
		 _editor = editor;
	 }

	public List<LicenseInfos> meetCriteria (final List<LicenseInfos> ldata)
	{
		List<LicenseInfos>	result = new ArrayList<LicenseInfos> ();

		Iterator<LicenseInfos>	it = ldata.iterator ();

		while (it.hasNext () == true)
		{
			final LicenseInfos lic = it.next ();

			// Input order is kept, and an empty input gives an empty list.
			if (lic.getEditorId ().compareTo (_editor) == 0)
				result.add (lic);
		}

		return result;
	}
}
