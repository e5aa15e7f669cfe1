package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

/**
 * Usage statistics helper receiving each usage as its separate fields.
 */
public interface ILicenseUsageHelper extends ILicenseUsageHelperBase {

	/** A usage of one license of a customer. */
	void put(long time, UID editorId, String feature, ModelType modelType, UID licenseId, String customerCountry,
			String customerId, String customerSite, int count, int inuse);

	/** A usage of a feature, all licenses together. */
	void put(long time, UID editorId, String feature, ModelType modelType, int count, int inuse);
}
