package com.lanvebex.licensing.data;

import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;

/**
 * A value of a feature attribute (e.g. one license id) under a feature in the license tree.
 */
public class LicenseTreeFeatureAttributeValue extends LicenseTreeNode
{
	private static final long serialVersionUID = 1L;

	private final String featureAttributeValue;
	private FeatureAuthorizationListAdminView featureAuthorizationListAdminView;
	private OfflineRestrictionsAdminView offlineRestrictionsAdminView;

	public LicenseTreeFeatureAttributeValue(String featureAttributeValue)
	{
		this.featureAttributeValue = featureAttributeValue;
	}

	@Override
	public String getNodeName()
	{
		return featureAttributeValue;
	}

	/** The authorization list set on this value, null if none. */
	public FeatureAuthorizationListAdminView getFeatureAuthorizationListAdminView()
	{
		return featureAuthorizationListAdminView;
	}

	public void setFeatureAuthorizationListAdminView(FeatureAuthorizationListAdminView view)
	{
		this.featureAuthorizationListAdminView = view;
	}

	/** The offline restrictions set on this value, null if none. */
	public OfflineRestrictionsAdminView getOfflineRestrictionsAdminView()
	{
		return offlineRestrictionsAdminView;
	}

	public void setOfflineRestrictionsAdminView(OfflineRestrictionsAdminView view)
	{
		this.offlineRestrictionsAdminView = view;
	}
}
