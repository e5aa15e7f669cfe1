package com.lanvebex.licensing.authorization;

import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

/**
 * An authorization list bound to one feature (product) of an editor, for one license model and,
 * when the license id is set, for the licenses of that id only.
 */
public abstract class AuthorizationListWithFeature extends AuthorizationListAdminView {

	private static final long serialVersionUID = 1L;

	private String feature;
	private ModelType modelType;
	private UID licenseId;

	public String getFeature() {
		return feature;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}

	public ModelType getModelType() {
		return modelType;
	}

	public void setModelType(ModelType modelType) {
		this.modelType = modelType;
	}

	/**
	 * Null when the list applies to every license of the feature.
	 */
	public UID getLicenseId() {
		return licenseId;
	}

	public void setLicenseId(UID licenseId) {
		this.licenseId = licenseId;
	}
}
