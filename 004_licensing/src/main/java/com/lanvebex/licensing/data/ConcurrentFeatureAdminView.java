/*
 * Holds a serializable admin record of one editor's concurrent feature, with a total count and the
 * per-license items behind it. All values are set once in the constructor.
 */
package com.lanvebex.licensing.data;

import java.io.Serializable;

/**
 * A concurrent feature of an editor with its total count and the licenses providing it.
 */
public class ConcurrentFeatureAdminView implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final UID editorId;
	private final String editorName;
	private final String feature;
	private final int count;
	/**
	 * The array is stored and returned as passed, so changes made through getItems reach this
	 * view. Nothing here derives count from the items.
	 */
	private final ConcurrentFeatureItemAdminView[] items;

	public ConcurrentFeatureAdminView(UID editorId, String editorName, String feature, int count, ConcurrentFeatureItemAdminView[] items)
	{
		this.editorId = editorId;
		this.editorName = editorName;
		this.feature = feature;
		this.count = count;
		this.items = items;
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

	public int getCount()
	{
		return count;
	}

	public ConcurrentFeatureItemAdminView[] getItems()
	{
		return items;
	}
}
