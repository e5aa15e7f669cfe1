/*
 * Filter keeping license entries whose model type compares equal to the given one, returned in a
 * new list in input order.
 */
package com.lanvebex.licensing.stat;

import com.lanvebex.licensing.data.ModelType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ModelCriteria implements Criteria
{
	private ModelType _model;

	public ModelCriteria (final ModelType model)
	 {
		 _model = model;
	 }

	public List<LicenseInfos> meetCriteria (final List<LicenseInfos> ldata)
	{
		List<LicenseInfos>		result = new ArrayList<LicenseInfos> ();

		Iterator<LicenseInfos>	it = ldata.iterator ();

		while (it.hasNext () == true)
		{
			final LicenseInfos lic = it.next ();

			// The kept entries are the same objects as in the input; only the list is new.
			if (lic.getModelType ().compareTo (_model) == 0)
				result.add (lic);
		}

		return result;
	}
}
