package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.UID;

/**
 * Asks the server for license usage, streamed to the helper; without a helper, the answer carries
 * the usage as raw bytes.
 */
public interface IGetLicenseUsage extends IAdminMessage {

	void setHelper(IGetLicenseUsageHelper helper);

	void setPartialFeaturesMode(boolean partial);

	void setWithProcessesMode(boolean withProcesses);

	void setWithAuthorizationsMode(boolean withAuthorizations);

	void setFeatureName(String featureName);

	void setFeatureEditorId(UID editorId);

	/** Restricts the usage to named-user licenses. */
	void setNamedUserFiltering(boolean filtering);

	byte[] getUsageInfo();
}
