package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.UID;

/**
 * Asks the server to recycle the licenses a user holds for an editor's products; the answer
 * carries the licenses recycled and those not, with reasons and dates.
 */
public interface IRecycle extends IAdminMessage {

	void setEditorId(UID editorId);

	/** @param user the user whose licenses are recycled */
	void setConsolidation(String user);

	void setTenantId(String tenantId);

	void setProducts(String[] products);

	String[] getRecycledLicenses();

	String[] getRecycledTenantIds();

	String[] getNotRecycledLicenses();

	String[] getNotRecycledTenantIds();

	int[] getNotRecycledReasons();

	long[] getRecycleDates();
}
