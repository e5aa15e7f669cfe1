/*
 * Shows a Swing dialog for editing the offline restrictions of one OfflineRestrictionsAdminView: a
 * maximum offline duration from 0 to 30 days, a keyword and, when the server supports offline
 * authorizations, a rule type (none, allow or deny) with its rows. The constructor copies the
 * view's values into working fields. showDialog builds the panels and wires listeners that update
 * those fields. onOKButton writes them back to the view only when something differs, and sets the
 * flag that showDialogAndTestUpdate returns. Without full access every input control is disabled
 * and OK stays disabled, so nothing can be written back.
 */
package com.lanvebex.licensing.adminui.authorize;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.adminui.dialog.AdminUIDialog;
import com.lanvebex.licensing.authorization.AuthorizationListItem;
import com.lanvebex.licensing.authorization.FeatureAttribute;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;
import com.lanvebex.licensing.authorization.RuleType;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.StringJoiner;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class OfflineRestrictionsDialog extends AdminUIDialog {

    private final HostConnection server;
    private JLabel slideValueLbl;
    private JSlider sliderMax;
    private JTextField keywordField;
    private JButton defineRuleButton;

    /**
     * Builds the dialog, runs showDialog, then returns offlineModified, which only onOKButton
     * sets, and only when it actually changed the view.
     */
    public static boolean showDialogAndTestUpdate(AuthorizeAdminTab authorizeAdminTab, HostConnection server, OfflineRestrictionsAdminView authorizationList) {
        OfflineRestrictionsDialog authorizationListOptionsDialog = new OfflineRestrictionsDialog(authorizeAdminTab, server, authorizationList);
        authorizationListOptionsDialog.showDialog();
        return authorizationListOptionsDialog.offlineModified;
    }

    private final AuthorizeAdminTab authorizeAdminTab;
    private final OfflineRestrictionsAdminView authorizationList;
    private String keyword;
    private int maxDuration;
    private RuleType ruleType;
    /**
     * Working copy of the rule rows. Only defineRule replaces it, and onOKButton commits it to the
     * view.
     */
    private AuthorizationListItem[] authorizationRows;
    private boolean offlineModified;

    private OfflineRestrictionsDialog(AuthorizeAdminTab authorizeAdminTab, HostConnection server, OfflineRestrictionsAdminView authorizationList) {
        super(authorizeAdminTab.adminMain, "OfflineMgt");
        this.authorizeAdminTab = authorizeAdminTab;
        this.server = server;
        this.authorizationList = authorizationList;
        this.keyword = authorizationList.getKeyword();
        // A stored -1 is shown as 30, the slider maximum, and onOKButton maps 30 back to -1. So a
        // view holding -1 opens at 30 and, if left alone, is saved as -1 again.
        this.maxDuration = authorizationList.getMaxDuration() == -1 ? 30 : authorizationList.getMaxDuration();
        this.ruleType = authorizationList.getRuleType();
        this.authorizationRows = authorizationList.getItems();
    }

    private void showDialog() {
        // Decides for every control below whether it gets a listener or is disabled.
        boolean fullAccess = server.isFullAccess();

        String author = TokenAdminViewContainer.editorName(authorizationList.getEditorId());
        // Builds the comma-separated header text: the feature alone, or for example
        // "feature,ATTR,value" when the feature attribute is not None.
        StringJoiner stats = new StringJoiner(",").add(authorizationList.getFeature());
        if (authorizationList.getFeatureAttribute() != FeatureAttribute.None) {
            stats.add(authorizationList.getFeatureAttribute().name()).add(authorizationList.getFeatureAttributeValue());
        }

        JPanel messagePanel = new JPanel();
        messagePanel.add(new JLabel("<html><b><center>"+ getNls("Dialog.License") + stats.toString() + "</center></b><p>" +
                "<b><center>" + author + "</center></b></p></html>"));

        JPanel optionPanel = new JPanel();
        optionPanel.setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 30));
        optionPanel.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridy = 0;
        constraints.gridx = 0;

        constraints.insets = new Insets(30, 0, 0, 0);
        optionPanel.add(new JLabel(getNls("SlideValidLbl.Title")), constraints);

        slideValueLbl = new JLabel(Integer.toString(maxDuration));
        slideValueLbl.setHorizontalAlignment(SwingConstants.CENTER);
        constraints.gridx++;
        constraints.weightx = 1.0;
        optionPanel.add(slideValueLbl, constraints);
        constraints.weightx = 0.0;

        JLabel jl = new JLabel(getNls("SlideDaysLbl.Title"));
        constraints.gridx++;
        optionPanel.add(jl, constraints);

        sliderMax = new JSlider(JSlider.HORIZONTAL, 0, 30, 15);
        sliderMax.setName("SliderMaxDays");
        sliderMax.setMinorTickSpacing(1);
        sliderMax.setMajorTickSpacing(10);
        sliderMax.setPaintLabels(true);

        sliderMax.setPaintTicks(true);
        sliderMax.setFont(new Font("Serif", Font.ITALIC, 15));
        // The value is set before the listener is attached, so loading the initial value does not
        // run the listener.
        sliderMax.setValue(maxDuration);
        if (fullAccess) {
            // Keeps maxDuration and the numeric label in step with the slider. This is the only
            // way maxDuration changes before OK.
            sliderMax.addChangeListener(e -> {
                maxDuration = sliderMax.getValue();
                slideValueLbl.setText(Integer.toString(maxDuration));
                slideValueLbl.repaint();
            });
        } else {
            sliderMax.setEnabled(false);
        }

        constraints.insets = new Insets(10, 0, 0, 0);
        constraints.gridwidth = 3;
        constraints.gridx = 0;
        constraints.gridy++;
        optionPanel.add(sliderMax, constraints);

        constraints.gridy++;
        JLabel keywordLabel = new JLabel(getNls("Keyword.Text"));
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.insets = new Insets(10, 0, 10, 0);
        optionPanel.add(keywordLabel, constraints);

        keywordField = new JTextField();
        keywordField.setPreferredSize(new Dimension(150, 30));
        keywordField.setName("Keyword");
        keywordField.setText(keyword);
        if (!fullAccess) {
            keywordField.setEnabled(false);
        }
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 1;
        constraints.gridwidth = 2;
        optionPanel.add(keywordField, constraints);

        Dimension size = new Dimension(420, 420);
        // The rule panel exists only for servers with the OfflineAuthorizations ability. Otherwise
        // defineRuleButton is never created and ruleType keeps the value loaded from the view.
        if (server.hasAbility(IAdminChannel.Abilities.OfflineAuthorizations)) {
            size.height = 580;

            JRadioButton noneRuleButton = new JRadioButton("None");
            noneRuleButton.setName("Rule_None");
            if (fullAccess) {
                // Choosing None disables Define rule, while Allow and Deny enable it. The rows
                // themselves are kept until OK, which stores an empty array when the rule is NONE.
                noneRuleButton.addActionListener(ev -> {
                    ruleType = RuleType.NONE;
                    defineRuleButton.setEnabled(false);
                });
            } else {
                noneRuleButton.setEnabled(false);
            }
            JRadioButton allowRuleButton = new JRadioButton("Allow");
            allowRuleButton.setName("Rule_Allow");
            if (fullAccess) {
                allowRuleButton.addActionListener(ev -> {
                    ruleType = RuleType.ALLOW;
                    defineRuleButton.setEnabled(true);
                });
            } else {
                allowRuleButton.setEnabled(false);
            }
            JRadioButton denyRuleButton = new JRadioButton("Deny");
            denyRuleButton.setName("Rule_Deny");
            if (fullAccess) {
                denyRuleButton.addActionListener(ev -> {
                    ruleType = RuleType.DENY;
                    defineRuleButton.setEnabled(true);
                });
            } else {
                denyRuleButton.setEnabled(false);
            }
            // The group makes the three rule buttons mutually exclusive.
            ButtonGroup allowButtonGroup = new ButtonGroup();

            allowButtonGroup.add(noneRuleButton);
            allowButtonGroup.add(allowRuleButton);
            allowButtonGroup.add(denyRuleButton);
            defineRuleButton = new JButton("Define rule");
            defineRuleButton.setName("EditOfflineRestrictions");
            defineRuleButton.addActionListener(ev -> defineRule());
            // A basic rule type preselects Allow when it is ALLOW and Deny for any other basic
            // type. Any non-basic type preselects None and leaves Define rule disabled.
            if (authorizationList != null && ruleType.isBasic()) {
                defineRuleButton.setEnabled(true);
                if (ruleType == RuleType.ALLOW) {
                    allowRuleButton.setSelected(true);
                } else {
                    denyRuleButton.setSelected(true);
                }
            } else {
                defineRuleButton.setEnabled(false);
                noneRuleButton.setSelected(true);
            }
            JPanel rulePanel = new JPanel(new GridBagLayout());
            TitledBorder titledBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),getNls("Dialog.Restrictions"));
            titledBorder.setTitlePosition(TitledBorder.TOP);
            titledBorder.setTitleJustification(TitledBorder.CENTER);
            rulePanel.setBorder(titledBorder);
            GridBagConstraints constRule = new GridBagConstraints();
            constRule.fill = GridBagConstraints.HORIZONTAL;
            constRule.weightx = 1.0;
            constRule.gridx = 0;
            constRule.gridy = 0;
            constRule.insets = new Insets(10, 10, 0, 0);
            noneRuleButton.setHorizontalAlignment(SwingConstants.LEFT);
            rulePanel.add(noneRuleButton, constRule);
            constRule.gridy++;
            constRule.insets = new Insets(0, 10, 0, 0);

            allowRuleButton.setHorizontalAlignment(SwingConstants.LEFT);
            rulePanel.add(allowRuleButton, constRule);
            constRule.gridy++;
            denyRuleButton.setHorizontalAlignment(SwingConstants.LEFT);
            rulePanel.add(denyRuleButton, constRule);

            // Define rule goes one row below Deny, in the second column, so it sits at the right
            // under the radio buttons.
            constRule.weightx = 0;
            constRule.gridx++;
            constRule.gridy++;
            constRule.insets = new Insets(10, 0, 10, 10);
            defineRuleButton.setHorizontalAlignment(SwingConstants.RIGHT);
            rulePanel.add(defineRuleButton, constRule);

            constraints.gridx = 0;
            constraints.gridy++;
            constraints.gridwidth = 3;
            optionPanel.add(rulePanel, constraints);
        }

        // Hands both panels to the base dialog with OK and Cancel buttons. The base class then
        // calls the onDialogShow, manageDialogSize and onOKButton overrides below.
        createAndShowDialog(AdminMain.getFrame(), "OfflineManagementDialog", getNls("Title"), messagePanel, optionPanel, false, Button.OK, Button.Cancel);
    }

    @Override
    protected void onDialogShow() {
        // Users without full access can only cancel.
        okButton.setEnabled(server.isFullAccess());
    }

    @Override
    protected void manageDialogSize() {
        // Keeps the dialog from being resized smaller than its laid-out content.
        dialog.setMinimumSize(dialog.getPreferredSize());
    }

    @Override
    protected void onOKButton() {
        // An allow or deny rule with no rows is rejected. Returning before super.onOKButton leaves
        // the dialog open so the user can correct it.
        if (ruleType != RuleType.NONE && authorizationRows.length == 0) {
            JOptionPane.showMessageDialog(AdminMain.getFrame(), AdminMain.getNls("Authorize.OfflineRestrictions.Text"), AdminMain.getNls("Authorize.OfflineRestrictions.Title"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        keyword = keywordField.getText();
        // The slider maximum 30 is saved as -1. For example, 30 is stored as -1, while 29 is
        // stored as 29.
        if (maxDuration == 30) {
            maxDuration = -1;
        }
        // This local holds the view's stored value and shadows the field, which is why the
        // comparison uses this.maxDuration.
        int maxDuration = authorizationList.getMaxDuration();
        // Arrays.equals compares the rows element by element. Any difference in duration, keyword,
        // rule type or rows triggers a full write-back of all four.
        if (this.maxDuration != maxDuration || !keyword.equals(authorizationList.getKeyword()) || ruleType != authorizationList.getRuleType() ||
                !Arrays.equals(authorizationRows, authorizationList.getItems())) {
            authorizationList.setRuleType(ruleType);
            // A NONE rule discards any rows that were defined earlier.
            authorizationList.setItems(ruleType == RuleType.NONE ? new AuthorizationListItem[0] : authorizationRows);
            authorizationList.setKeyword(keyword);
            authorizationList.setMaxDuration(this.maxDuration);
            offlineModified = true;
        }
        super.onOKButton();
    }

    /**
     * The rows dialog edits the view directly. So the view's rule and rows are saved, the working
     * values are loaded into it, and the dialog is run. Afterwards the result is copied into the
     * working fields and the view is restored. The view changes only when onOKButton commits. Rows
     * are taken back only when the rows dialog reports an update.
     */
    public void defineRule() {
        RuleType saveRuleType = authorizationList.getRuleType();
        AuthorizationListItem[] saveAuthDef = authorizationList.getItems();
        authorizationList.setRuleType(ruleType);
        authorizationList.setItems(authorizationRows);
        if (AuthorizationRowsDialog.showDialogAndTestUpdate(authorizeAdminTab, server, authorizationList, false)) {
            authorizationRows = authorizationList.getItems();
        }
        // The rule type is read back whether or not the rows dialog reported a change.
        ruleType = authorizationList.getRuleType();
        authorizationList.setRuleType(saveRuleType);
        authorizationList.setItems(saveAuthDef);
    }

}
