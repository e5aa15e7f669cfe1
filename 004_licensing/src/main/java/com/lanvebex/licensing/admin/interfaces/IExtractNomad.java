package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.util.List;

/**
 * Asks the servers given to extract a nomad license of a feature for a duration; the answer
 * carries result rows, each an NLS key suffix followed by its arguments.
 */
public interface IExtractNomad extends IAdminMessage {

	void setServerDefinitions(String[] serverDefinitions);

	void setEditorId(UID editorId);

	void setTenantId(String tenantId);

	void setDuration(int duration);

	void setFeature(String feature, ModelType modelType, int quantity, String keyword);

	List<String[]> getResult();
}
