/*
 * Displays ghost authorization lists as clickable rows, sorting them and then grouping them under
 * two titled sub-panels: one for authorization rules and one for offline restrictions. The
 * constructor creates each sub-panel only when its group has at least one entry, stacks them
 * vertically and then registers deleteListener with the token admin view container. removeGhost
 * drops every row whose list is the deleted one. Once every sub-panel holds only its title, it
 * unregisters the listener and detaches the container two levels above this pane. Each GhostPanel
 * row opens an edit dialog and, with full access, shows a delete cross.
 */
package com.lanvebex.licensing.adminui.authorize;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.authorization.AuthorizationListAdminView;
import com.lanvebex.licensing.authorization.AuthorizationListWithFeature;
import com.lanvebex.licensing.authorization.EditorAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Pane listing ghost authorization rules and ghost offline restriction rules.
 */
public class GhostAuthorizationsPane extends JPanel
{
    final AuthorizeAdminTab mainTab;
    final HostConnection hostConnection;
    /**
     * Kept in a field so the exact same Consumer instance can be passed to
     * removeAuthorizationListDeleteListener later; a fresh this::removeGhost would be a different
     * object.
     */
    final Consumer<AuthorizationListAdminView> deleteListener = this::removeGhost;

    /**
     * Builds one line per ghost, grouped into authorization rules and offline restriction rules.
     * @param mainTab
     * @param hostConnection
     * @param ghostList
     */
    GhostAuthorizationsPane(AuthorizeAdminTab mainTab, HostConnection hostConnection, List<AuthorizationListAdminView> ghostList)
    {
        this.mainTab = mainTab;
        this.hostConnection = hostConnection;

        setName("Ghosts");

        // Apply a coherent sort when displaying.
        ghostList.sort((auth1,auth2) ->
        {
            // Primary key is the category weight: editor 0, feature 1, offline 2. For example, an
            // editor list against an offline list gives 0 - 2 = -2, so the editor list sorts
            // first.
            int diff = weightOf(auth1) - weightOf(auth2);
            if( diff == 0)
            {
                diff = auth1.getEditorId().compareTo(auth2.getEditorId());
                // Editor lists with equal weight and editor ID are treated as equal. Other lists
                // go on to their feature data, which casts both sides to
                // AuthorizationListWithFeature.
                if( diff == 0 && ! (auth1 instanceof EditorAuthorizationListAdminView))
                {
                    AuthorizationListWithFeature afAuth1 = (AuthorizationListWithFeature) auth1;
                    AuthorizationListWithFeature afAuth2 = (AuthorizationListWithFeature) auth2;
                    // Ordinal differences order enum values by their declaration order, not by
                    // name.
                    diff = afAuth1.getModelType().ordinal() - afAuth2.getModelType().ordinal();
                    if( diff == 0)
                    {
                        diff = afAuth1.getFeature().compareTo(afAuth2.getFeature());
                        if( diff == 0)
                        {
                            diff = afAuth1.getFeatureAttribute().ordinal() - afAuth2.getFeatureAttribute().ordinal();
                            if( diff == 0)
                            {
                                diff = afAuth1.getFeatureAttributeValue().compareTo(afAuth2.getFeatureAttributeValue());
                            }
                        }
                    }
                }
            }
            return diff;
        });

        // Both stay null until a ghost of that kind is seen, so an empty group gets no title label
        // at all.
        JPanel authGhostPanel = null;
        JPanel offlineGhostPanel = null;
        for(AuthorizationListAdminView ghostModel: ghostList)
        {
            if( ghostModel instanceof OfflineRestrictionsAdminView)
            {
                if(offlineGhostPanel == null)
                {
                    offlineGhostPanel = createGhostPanelContainer(
                            "Offline",
                            mainTab.getNls("GhostOffline.Title"),
                            mainTab.getNls("GhostOffline.TooltipText"));
                }
                // Because the list is already sorted, rows are added in sorted order within each
                // group.
                offlineGhostPanel.add(new GhostPanel(ghostModel));
            }
            else
            {
                if(authGhostPanel == null)
                {
                    authGhostPanel = createGhostPanelContainer(
                            "Rule",
                            mainTab.getNls("GhostRule.Title"),
                            mainTab.getNls("GhostRule.TooltipText"));
                }
                authGhostPanel.add(new GhostPanel(ghostModel));
            }
        }

        this.setBackground(Color.white);
        this.setLayout(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();
        // Full horizontal fill with weightx 1.0 stretches each sub-panel across the pane's width.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.weighty = 1.0;
        constraints.weightx = 1.0;
        if( authGhostPanel != null)
        {
            this.add(authGhostPanel, constraints);
            // The offline sub-panel goes below the rule sub-panel, or into row 0 when there are no
            // rule ghosts.
            ++constraints.gridy;
        }
        if( offlineGhostPanel != null)
        {
            this.add(offlineGhostPanel, constraints);
        }

        // Registered last, so deletion callbacks only arrive once both sub-panels have been
        // filled.
        mainTab.getTokenAdminViewContainer().addAuthorizationListDeleteListener(deleteListener);
    }

    /**
     * Sort weight of an authorization list.
     * @param auth
     * @return 0 for editor items, 1 for feature items, 2 for offline items, so that feature items
     * come after editor items and offline items come last.
     */
    private static int weightOf(AuthorizationListAdminView auth)
    {
        // Editor lists and any other type that is neither feature nor offline get weight 0.
        int weight = 0;
        if( auth instanceof FeatureAuthorizationListAdminView)
        {
            weight = 1;
        }
        else if( auth instanceof OfflineRestrictionsAdminView)
        {
            weight = 2;
        }
        return weight;
    }


    /**
     * Creates the parent used for auth ghosts and offline ghosts.
     * @param name
     * @param title
     * @param tooltip
     * @return
     */
    private JPanel createGhostPanelContainer(String name, String title, String tooltip)
    {
        JPanel ghostPanel = new JPanel();
        ghostPanel.setName(name);
        ghostPanel.setBackground(Color.white);
        // The title label becomes child 0 and every GhostPanel follows it. removeGhost relies on
        // this when it treats a count of 1 as "title only".
        ghostPanel.setLayout(new BoxLayout(ghostPanel, BoxLayout.PAGE_AXIS));
        JLabel titleLabel = new JLabel(title);
        titleLabel.setToolTipText(tooltip);
        ghostPanel.add(titleLabel);
        return ghostPanel;
    }


    /**
     * Callback for token admin connector signaling deletion of an auth rule.
     * @param authListToRemove
     */
    private void removeGhost(AuthorizationListAdminView authListToRemove)
    {
        // First search which intermediate component contains the reference
        Component[] parentArray = this.getComponents();
        for (Component parent : parentArray)
        {
            // The cast holds because this pane's only direct children are the sub-panels from
            // createGhostPanelContainer.
            Container parentContainer = (Container)parent;
            // Then remove component that references the authListToRemove
            for (Component childComponent : parentContainer.getComponents())
            {
                // Matches by reference identity, not equals, so only the exact list object passed
                // to the row is removed.
                if(childComponent instanceof GhostPanel && ((GhostPanel)childComponent).getAuthorizationList() == authListToRemove)
                {
                    parentContainer.remove(childComponent);
                }
            }
        }

        // Stop if any intermediate component still holds more than its title
        parentArray = this.getComponents();
        for (Component parent : parentArray)
        {
            Container parentContainer = (Container)parent;
            // More than one child means at least one row remains besides the title, so the pane is
            // kept.
            if(parentContainer.getComponentCount()>1)
            {
                return;
            }
        }

        // Unregistering is posted to the event queue so the listener collection is not changed
        // while the current notification is still running.
        SwingUtilities.invokeLater(() -> {
            // Defer unregistering until the current delete notification has completed.
            mainTab.getTokenAdminViewContainer().removeAuthorizationListDeleteListener(deleteListener);
        });
        // Removes the container two levels above this pane from its own parent, which takes the
        // now-empty pane out of the display.
        Container parent = getParent().getParent();
        parent.getParent().remove(parent);
    }

    /**
     * A single static icon shared by the delete buttons of all rows.
     */
    static final Icon deleteIcon = AdminMain.createImageIcon("redcross.gif");

    /**
     * This component is a line in the ghost authorization list.<br>
     * It corresponds to a ghost {@link AuthorizationListAdminView} to manipulate ghost authorization or offline restriction rules.<br>
     * It contains a cross button to delete the rule when the connection has full access.
     */
    private class GhostPanel extends JPanel
    {
        /**
         * The identity key that removeGhost compares against.
         */
        final AuthorizationListAdminView authList;

        final AuthorizationListAdminView getAuthorizationList()
        {
            return this.authList;
        }

        public GhostPanel(AuthorizationListAdminView ghostModel)
        {
            this.authList = ghostModel;
            // The display text also names the buttons ("Edit_" + text, "Delete_" + text).
            String text = TokenAdminViewUtils.getText(ghostModel);
            ImageIcon icon = TokenAdminViewUtils.getIcon(ghostModel);

            setBackground(Color.white);
            setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
            setBorder( BorderFactory.createEmptyBorder(0, 0, 0, 10));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));//Indicate that we can click

            JButton editLabel = new JButton(text, icon);
            editLabel.setName("Edit_" + text);
            editLabel.setBorder(BorderFactory.createEmptyBorder());
            editLabel.setContentAreaFilled(false);
            // Clicking opens the dialog that matches the ghost's kind. The authorizations are
            // refreshed only when the dialog reports a change.
            editLabel.addActionListener(e ->
            {
                boolean changed = false;
                if( ghostModel instanceof OfflineRestrictionsAdminView)
                {
                    OfflineRestrictionsAdminView offlineModel = (OfflineRestrictionsAdminView) ghostModel;
                    changed = OfflineRestrictionsDialog.showDialogAndTestUpdate(mainTab, hostConnection, offlineModel);
                    if( changed)
                    {
                        // An offline restriction that is no longer valid after editing is removed
                        // from the container before the refresh.
                        if( ! offlineModel.isValid())
                        {
                            // Remove the rule once it is no longer valid.
                            mainTab.getTokenAdminViewContainer().remove(ghostModel);
                        }
                    }
                }
                else
                {
                    changed = AuthorizationRowsDialog.showDialogAndTestUpdate(mainTab, hostConnection, ghostModel, false);
                }
                if( changed)
                {
                    mainTab.updateAuthorizations();
                }
            });
            add(editLabel);

            // Without full access the row is edit-only and has no delete cross.
            if( hostConnection.isFullAccess())
            {
                // Add delete button.
                JButton crossButton = new JButton(deleteIcon);
                crossButton.setName("Delete_" + text);
                crossButton.setBorder(BorderFactory.createEmptyBorder());
                crossButton.setContentAreaFilled(false);
                crossButton.addActionListener(e -> {
                    // Removes the ghost from the token admin view container and then refreshes the
                    // authorizations, with no confirmation step.
                    mainTab.getTokenAdminViewContainer().remove(ghostModel);
                    mainTab.updateAuthorizations();
                });
                add(crossButton);
            }
        }
    }
}
