package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.ConcurrentFeatureAdminView;

/**
 * Asks the server for its concurrent features in use; the answer carries them.
 */
public interface IGetActiveConcurrentFeatures extends IAdminMessage {

	ConcurrentFeatureAdminView[] getFeatures();
}
