/*
 * Chains optional filters by model, editor, country and license id, each narrowing the previous
 * result. It always finishes by merging the remaining entries through a DisplayCriteria.
 */
package com.lanvebex.licensing.stat;

import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.util.List;

public class FilterCriteria implements Criteria
{
	private Criteria _modelC;
	private Criteria _editorC;
  private Criteria _countryC;
	private Criteria _licenseC;
	private Criteria _displayC;

	public FilterCriteria (final ModelType model, final UID editor,
												 final String countryId, final String licenseId)
	{
		_modelC = null;
		_editorC = null;
		_displayC = null;
    _countryC = null;

		if (model == null)
			_modelC = null;
		else
			_modelC = new ModelCriteria (model);

		// The editor filter is skipped only when the given UID is the UID.nullUID instance itself,
		// since == compares references.
		if (editor == UID.nullUID)
			_editorC = null;
		else
			_editorC = new EditorCriteria (editor);
			
	    if (countryId == null)
	      _countryC = null;
	    else
	      _countryC = new CountryCriteria (countryId);

		if (licenseId == null)
			_licenseC = null;
		else
			_licenseC = new LicenseIdCriteria (licenseId);
			
		// Each FilterCriteria makes a new DisplayCriteria, which also clears the map that all
		// DisplayCriteria instances share.
		_displayC = new DisplayCriteria ();
	}

	public List<LicenseInfos> meetCriteria (final List<LicenseInfos> ldata)
	{
		List<LicenseInfos>	result;

		if (_modelC != null)
			result = _modelC.meetCriteria (ldata);
		else
			result = ldata;

		if (_editorC != null)
			result = _editorC.meetCriteria (result);

		if (_countryC != null)
      result = _countryC.meetCriteria (result);

		if (_licenseC != null)
			result = _licenseC.meetCriteria (result);

		// update name to display
		return _displayC.meetCriteria (result);
	}
}
