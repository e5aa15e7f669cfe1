package com.lanvebex.licensing.data;

import com.lanvebex.licensing.authorization.EditorAuthorizationListAdminView;

/**
 * An editor in the license tree; its children are LicenseTreeModelType nodes.
 */
public class LicenseTreeEditor extends LicenseTreeNode
{
	private static final long serialVersionUID = 1L;

	private final UID editorId;
	private final String editorName;
	private EditorAuthorizationListAdminView editorAuthorizationListAdminView;

	public LicenseTreeEditor(UID editorId, String editorName)
	{
		this.editorId = editorId;
		this.editorName = editorName;
	}

	@Override
	public String getNodeName()
	{
		return editorName;
	}

	public UID getEditorId()
	{
		return editorId;
	}

	/** The authorization list set on the whole editor, null if none. */
	public EditorAuthorizationListAdminView getEditorAuthorizationListAdminView()
	{
		return editorAuthorizationListAdminView;
	}

	public void setEditorAuthorizationListAdminView(EditorAuthorizationListAdminView view)
	{
		this.editorAuthorizationListAdminView = view;
	}
}
