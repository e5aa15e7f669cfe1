/*
 * Holds the usage figures of one license entry: used and available counts, their maxima, model
 * type and editor id, optionally with expiry, customer data, license id and feature name. Each
 * constructor checks its counts and throws LicUsedAvailException when they disagree. The forms
 * without explicit maxima start maxUsed and maxCount equal to used and count. The setters change
 * the counts afterwards without repeating any check.
 */
package com.lanvebex.licensing.stat;

import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

public class LicenseInfos {
	private int       _used, _maxUsed;
	private int       _count, _maxCount;
	private boolean   _expired;
	private ModelType _model;
	private UID       _editorId;
	private UID       _licenseId;
	private String    _customerId;
	private String    _country;
	private String    _customerSite;
	private String    _feature;

	/**
	 * The forms with a leading feature name (the statistics adapter and DisplayCriteria): the same
	 * as the forms without it, and the feature is kept for getFeature.
	 */
	public LicenseInfos(String feature, int used, int count, ModelType model, UID editorId) throws LicUsedAvailException {
		// Delegation runs the used-versus-count check before the feature is stored.
		this(used, count, model, editorId);
		_feature = feature;
	}

	public LicenseInfos(String feature, int used, int count, ModelType model, UID editorId, String country, String customer_id, String customer_site, UID licId) throws LicUsedAvailException {
		this(used, count, model, editorId, country, customer_id, customer_site, licId);
		_feature = feature;
	}

	/**
	 * @return the feature name, null when the entry was made without one
	 */
	public String getFeature() {
		return _feature;
	}
	
	public LicenseInfos(int used, int maxUsed, int count, int maxCount, ModelType model, UID editorId) throws LicUsedAvailException {
		// This requires used ≤ count, used ≤ maxUsed, count ≤ maxCount and maxUsed ≤ maxCount; for
		// example, used 5 with maxUsed 4 throws.
		if (used>count || used>maxUsed || count>maxCount || maxUsed>maxCount) throw new LicUsedAvailException();
		
		_used    = used;
		_maxUsed = maxUsed;
		_count   = count;
		_maxCount= maxCount;
		_model   = model;
		_editorId= editorId;
		_expired = false;
	}
	
	public LicenseInfos(int used, int count, ModelType model, UID editorId) throws LicUsedAvailException {
		if (used>count)  throw new LicUsedAvailException();
		
		_used    = used;
		// The maxima start at the current values, so this entry's peak equals its first reading.
		_maxUsed = used;
		_count   = count;
		_maxCount= count;
		_model   = model;
		_editorId= editorId;		
		_expired = false;
	}

	/**
	 * Same as the form above, but the expired flag comes from the caller instead of being false.
	 */
	public LicenseInfos(int used, int count, ModelType model, UID editorId, boolean expired) throws LicUsedAvailException {
		if (used>count)  throw new LicUsedAvailException();
		
		_used    = used;
		_maxUsed = used;
		_count   = count;
		_maxCount= count;
		_model   = model;
		_editorId= editorId;		
		_expired = expired;
	}

	public LicenseInfos(int used, int count, ModelType model, UID editorId, String country, String customer_id, String customer_site, UID licId) throws LicUsedAvailException {
		if (used>count)  throw new LicUsedAvailException();
		
		_used    = used;
		_maxUsed = used;
		_count   = count;
		_maxCount= count;
		_model   = model;
		_editorId= editorId;		
		_expired = false;
		_licenseId   = licId;
		// new String(...) throws NullPointerException on a null argument, so all three customer
		// strings must be non-null here.
		_customerSite= new String(customer_site);
		_customerId  = new String(customer_id);
		_country     = new String(country);
	}

	public LicenseInfos(int used, int count, ModelType model, UID editorId, boolean expired, String country, String customer_id, String customer_site, UID licId) throws LicUsedAvailException {
		if (used>count)  throw new LicUsedAvailException();
		
		_used    = used;
		_maxUsed = used;
		_count   = count;
		_maxCount= count;
		_model   = model;
		_editorId= editorId;		
		_expired = expired;
		_licenseId   = licId;
		_customerSite= new String(customer_site);
		_customerId  = new String(customer_id);
		_country     = new String(country);
	}

	public boolean isLicExpired() {
		// This is false unless the entry was built through a form taking the expired flag.
		return _expired;
	}
	
	public int getUsed() {
		return _used;
	}

	public int getMaxUsed() {
		return _maxUsed;
	}

	public int getCount() {
		return _count;
	}

	public int getMaxCount() {
		return _maxCount;
	}
	
	public ModelType getModelType() {
		return _model;
	}

	public UID getLicenseId() {
		// Returns null for entries built through the forms without a license id.
		return _licenseId;
	}

	public String getCustomerSite() {
		return _customerSite;
	}

	public String getCustomerCountry() {
		return _country;
	}

	public String getCustomerId() {
		return _customerId;
	}
	
	public UID getEditorId() {
		return _editorId;
	}
	
	/**
	 * The setters skip the constructor checks, so a caller can make used exceed count.
	 */
	public void setUsed(int used) {
		_used = used;
	}
	
	public void setMaxUsed(int maxUsed) {
		_maxUsed = maxUsed;
	}
	
	public void setCount(int count) {
		_count = count;
	}
	
	public void setMaxCount(int maxCount) {
		_maxCount = maxCount;
	}
	
	public void setEditorId(UID editorId) {
		_editorId = editorId;
	}
}
