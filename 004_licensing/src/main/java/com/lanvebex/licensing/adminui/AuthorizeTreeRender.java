/*
 * Renders each cell of the authorization tree from the user object held in a
 * DefaultMutableTreeNode. When that object is a TreeNodeValue, its icon and text colors are pushed
 * into this renderer, and allow/deny and feature nodes also get a localized tooltip chosen by rule
 * type. The base class call at the end then picks among the leaf, open and closed icons and the
 * selection colors according to the cell's state, so the values set here take effect only through
 * it. Nodes holding any other object skip the setup and reach the base class with whatever this
 * shared renderer last received.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.authorization.RuleType;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * One renderer instance paints every row, so the setters below change state that carries over to
 * the next cell unless each branch sets it again.
 */
public class AuthorizeTreeRender extends DefaultTreeCellRenderer
{
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        Object theUserObject;
        // A null value fails this instanceof test and goes straight to the base call.
        if(value instanceof DefaultMutableTreeNode)
        {
            theUserObject = ((DefaultMutableTreeNode)value).getUserObject();
            if(theUserObject instanceof TreeNodeValue)
            {
                // Allow/deny nodes get a tooltip naming their rule; each of the four RuleType
                // constants maps to its own message key, e.g. RuleType.LIMIT to
                // AssignLic.Dialog.TreeToolTip.Limit.
                if(theUserObject instanceof AllowDenyNodeValue)
                {
                    AllowDenyNodeValue aValue = (AllowDenyNodeValue)theUserObject;
                    Icon aIcon = aValue.getIcon();
                    if(aValue.getRuleType() == RuleType.ALLOW)
                    {
                        setToolTipText(AdminMain.getString("AssignLic.Dialog.TreeToolTip.Allow"));//$NON-NLS-1$
                    }
                    else if(aValue.getRuleType() == RuleType.DENY)
                    {
                        setToolTipText(AdminMain.getString("AssignLic.Dialog.TreeToolTip.Deny"));//$NON-NLS-1$
                    }
                    else if(aValue.getRuleType() == RuleType.LIMIT)
                    {
                        setToolTipText(AdminMain.getString("AssignLic.Dialog.TreeToolTip.Limit"));//$NON-NLS-1$
                    }
                    else if(aValue.getRuleType() == RuleType.RESERVE)
                    {
                        setToolTipText(AdminMain.getString("AssignLic.Dialog.TreeToolTip.Reserve"));//$NON-NLS-1$
                    }
                    TreeNodeValue tmpValue = (TreeNodeValue)theUserObject; 
                    // The same icon fills all three slots so the node looks the same whether it is
                    // a leaf, expanded or collapsed; the base class chooses the slot from the leaf
                    // and expanded flags.
                    setLeafIcon(aIcon);
                    setOpenIcon(aIcon);
                    setClosedIcon(aIcon);
                    setTextSelectionColor(tmpValue.getTextSelectionColor());
                    setTextNonSelectionColor(tmpValue.getTextNonSelectionColor());
                }
                else if(theUserObject instanceof FeatureNodeValue)
                {
                    FeatureNodeValue aValue = (FeatureNodeValue)theUserObject;
                    Icon aIcon = aValue.getIcon();
                    // A feature with no rule clears the tooltip here, since otherwise the tooltip
                    // set for the previously painted cell would remain on this shared renderer.
                    if(aValue.getRuleType() == null)
                    {
                        setToolTipText(null);
                    }
                    else if(aValue.getRuleType() == RuleType.DENY)
                    {
                        setToolTipText(AdminMain.getString("AssignLic.Dialog.TreeToolTip.Deny"));//$NON-NLS-1$
                    }
                    else if(aValue.getRuleType() == RuleType.ALLOW)
                    {
                        setToolTipText(AdminMain.getString("AssignLic.Dialog.TreeToolTip.Allow"));//$NON-NLS-1$
                    }
                    else if(aValue.getRuleType() == RuleType.LIMIT)
                    {
                        setToolTipText(AdminMain.getString("AssignLic.Dialog.TreeToolTip.Limit"));//$NON-NLS-1$
                    }
                    else if(aValue.getRuleType() == RuleType.RESERVE)
                    {
                        setToolTipText(AdminMain.getString("AssignLic.Dialog.TreeToolTip.Reserve"));//$NON-NLS-1$
                    }
                    TreeNodeValue tmpValue = (TreeNodeValue)theUserObject; 
                    setLeafIcon(aIcon);
                    setOpenIcon(aIcon);
                    setClosedIcon(aIcon);
                    setTextSelectionColor(tmpValue.getTextSelectionColor());
                    setTextNonSelectionColor(tmpValue.getTextNonSelectionColor());
                }
                else if(theUserObject instanceof EditorNodeValue)
                {
                    // Editor nodes take their icon from EditorNodeValue.getIcon, which follows the
                    // editor's rule; they never carry a tooltip.
                    EditorNodeValue aValue = (EditorNodeValue)theUserObject;
                    Icon aIcon = aValue.getIcon();
                    setLeafIcon(aIcon);
                    setOpenIcon(aIcon);
                    setClosedIcon(aIcon);
                    setTextSelectionColor(aValue.getTextSelectionColor());
                    setTextNonSelectionColor(aValue.getTextNonSelectionColor());
                    setToolTipText(null);
                }
                else if(theUserObject instanceof ModelTypeNodeValue)
                {
                    ModelTypeNodeValue aValue = (ModelTypeNodeValue)theUserObject;
                    Icon aIcon = aValue.getIcon();
                    setLeafIcon(aIcon);
                    setOpenIcon(aIcon);
                    setClosedIcon(aIcon);
                    setTextSelectionColor(aValue.getTextSelectionColor());
                    setTextNonSelectionColor(aValue.getTextNonSelectionColor());
                    setToolTipText(null);
                }
                else
                {
                    // Fallback for any other TreeNodeValue subtype: its own icon and colors, and
                    // no tooltip.
                    TreeNodeValue aValue = (TreeNodeValue)theUserObject;
                    setLeafIcon(aValue.getIcon());
                    setOpenIcon(aValue.getIcon());
                    setClosedIcon(aValue.getIcon());
                    setTextSelectionColor(aValue.getTextSelectionColor());
                    setTextNonSelectionColor(aValue.getTextNonSelectionColor());
                    setToolTipText(null);
                }                
            }
        }
        // The base class sets the label text from the node, which for a DefaultMutableTreeNode is
        // the user object's toString (the editor name for an EditorNodeValue), and uses the
        // selection color when sel is true.
        return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    }
}
