/*
 * Holds a serializable flag for whether usage of one editor's feature is traced. The editor and
 * feature stay fixed, while setActive can switch the flag.
 */
package com.lanvebex.licensing.data;

import java.io.Serializable;

/**
 * Whether usage of one feature of an editor is traced.
 */
public class LicenseUsageTracingFlag implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final UID editorId;
	private final String editorName;
	private final String feature;
	/**
	 * This is the only field that can change after construction.
	 */
	private boolean active;

	public LicenseUsageTracingFlag(UID editorId, String editorName, String feature, boolean active)
	{
		this.editorId = editorId;
		this.editorName = editorName;
		this.feature = feature;
		this.active = active;
	}

	public UID getEditorId()
	{
		return editorId;
	}

	public String getEditorName()
	{
		return editorName;
	}

	public String getFeature()
	{
		return feature;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}
}
