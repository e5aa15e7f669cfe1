package com.lanvebex.licensing.data;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Root of the license tree; its children are LicenseTreeEditor nodes. toString lists the tree,
 * one node per line, indented by a tab per level.
 */
public class LicenseTreeForAuthorizations extends DefaultMutableTreeNode
{
	private static final long serialVersionUID = 1L;

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < getChildCount(); i++ )
			append(sb, (LicenseTreeNode) getChildAt(i), 0);
		return sb.toString();
	}

	private static void append(StringBuilder sb, LicenseTreeNode node, int depth)
	{
		for( int i = 0; i < depth; i++ )
			sb.append('\t');
		sb.append(node.getNodeName()).append(System.lineSeparator());
		for( LicenseTreeNode child : node.getChildren() )
			append(sb, child, depth + 1);
	}
}
