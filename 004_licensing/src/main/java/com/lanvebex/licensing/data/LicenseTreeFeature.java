package com.lanvebex.licensing.data;

import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;

/**
 * A feature under a model type in the license tree; its children are
 * LicenseTreeFeatureAttributeValue nodes.
 */
public class LicenseTreeFeature extends LicenseTreeNode
{
	private static final long serialVersionUID = 1L;

	private final String feature;
	private FeatureAuthorizationListAdminView featureAuthorizationListAdminView;

	public LicenseTreeFeature(String feature)
	{
		this.feature = feature;
	}

	@Override
	public String getNodeName()
	{
		return feature;
	}

	public String getFeature()
	{
		return feature;
	}

	/** The authorization list set on this feature, null if none. */
	public FeatureAuthorizationListAdminView getFeatureAuthorizationListAdminView()
	{
		return featureAuthorizationListAdminView;
	}

	public void setFeatureAuthorizationListAdminView(FeatureAuthorizationListAdminView view)
	{
		this.featureAuthorizationListAdminView = view;
	}
}
