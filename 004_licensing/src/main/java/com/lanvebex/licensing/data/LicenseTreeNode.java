package com.lanvebex.licensing.data;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the license tree used to place authorizations: editor, model type, feature, feature
 * attribute value. Nodes are Swing tree nodes; the text shown is the node name.
 */
public abstract class LicenseTreeNode extends DefaultMutableTreeNode
{
	private static final long serialVersionUID = 1L;

	/** The text of this node, e.g. the editor name or the feature. */
	public abstract String getNodeName();

	/** A snapshot of the child nodes, in order. */
	public List<LicenseTreeNode> getChildren()
	{
		List<LicenseTreeNode> children = new ArrayList<LicenseTreeNode>(getChildCount());
		for( int i = 0; i < getChildCount(); i++ )
			children.add((LicenseTreeNode) getChildAt(i));
		return children;
	}

	@Override
	public String toString()
	{
		return getNodeName();
	}
}
