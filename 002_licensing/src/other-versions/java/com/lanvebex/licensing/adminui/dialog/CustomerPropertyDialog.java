/*
 * Edits customer-wide settings: offline mode, automatic recycling and the full and restricted
 * access credentials, and also shows the server version and build date. refreshUI fetches the
 * settings with an IManageCustomerSettings request, keeps the reply as currentParms and builds an
 * editable copy, newParms, which the checkbox and password handlers change. haveParametersChanged
 * compares the two copies; that result enables Apply and decides whether OK sends anything.
 * updateConfiguration sends newParms. On success it adopts the reply as the new baseline and
 * switches the connection to the new full credentials. The content panel is built once, on the
 * first refresh.
 */
package com.lanvebex.licensing.adminui.dialog;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel;
import com.lanvebex.licensing.admin.interfaces.IManageCustomerSettings;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.util.Misc;
import com.lanvebex.licensing.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

@SuppressWarnings("serial")
public class CustomerPropertyDialog extends AdminUIDialog {
    private JPanel                      contentPanel;
    private JLabel                      softwareVersionLabel;
    private JLabel                      softwareVersion;
    private JLabel                      buildDateLabel;
    private JLabel                      buildDate;
    private JCheckBox                   enableOffline;
    private JCheckBox                   automaticRecycle;
    private JButton                     mailConfigurationButton;
    private JButton                     changePasswordButton;
    private JLabel                      info;
    private JPanel                      centerPanel;
    
    /**
     * The settings as last confirmed by the server; they are the baseline for change detection.
     */
    private IManageCustomerSettings     currentParms;
    /**
     * A working copy that the controls edit; the same message object is sent on OK or Apply.
     */
    private IManageCustomerSettings     newParms;
    private HostConnection              hostConnection;
    private JFrame                      parent;
    /**
     * Set inside the executeTask lambda, because a lambda cannot assign a local variable.
     */
    private boolean                     updateResult;

    public CustomerPropertyDialog(AdminMain adminMain, JFrame parent, HostConnection hostConnection) {
        super(adminMain, "ServerProperty");
        this.parent         = parent;
        this.hostConnection = hostConnection;
    }

    public void showDialog() {
        info    = new JLabel();
        
        softwareVersionLabel = new JLabel(getNls("SoftwareVersion.Title"));
        
        buildDateLabel = new JLabel(getNls("BuildDate.Title"));
        
        enableOffline = new JCheckBox(getNls("EnableOffline.Title"));
        enableOffline.addActionListener(e -> enableOfflinePerformed());
        enableOffline.setName("EnableOffline");
        
        changePasswordButton = new JButton(getNls("ChangePassword.Title"));
        changePasswordButton.addActionListener(e -> changePasswordPerformed());
        changePasswordButton.setName("ChangePassword");
        
        automaticRecycle = new JCheckBox(getNls("AutomaticRecycle.Title"));
        automaticRecycle.addActionListener(e -> automaticRecyclePerformed());
        automaticRecycle.setName("AutomaticRecycle");
        
        mailConfigurationButton = new JButton(getNls("MailConfiguration.Title"));
        mailConfigurationButton.addActionListener(e -> mailConfigurationPerformed());
        mailConfigurationButton.setName("MailConfiguration");
        
        softwareVersion = new JLabel();
        buildDate       = new JLabel();
        
        // When refreshUI fails it has already cancelled, so the dialog is never shown.
        if (refreshUI()) {
            updateApplyButton();
            
            Button readWriteButtons[] = new Button[] {Button.OK, Button.Cancel, Button.Apply };
            // In read-only mode copyOf with length 1 keeps only OK, dropping Cancel and Apply.
            Button buttons[] = hostConnection.isReadOnlyMode() ? Arrays.copyOf(readWriteButtons, 1) : readWriteButtons;
            createAndShowDialog(parent, "CustomerSettingsDialog", getNls("Customer.Title", hostConnection.getCustomer()), null, contentPanel, false, buttons);
        }
    }

    private void buildContentPanel() {
        // Without full access the three editing controls are disabled; the mail button depends
        // only on the MailConfig ability.
        boolean canAdminister = hostConnection.isFullAccess();
        
        enableOffline          .setEnabled(canAdminister);
        changePasswordButton   .setEnabled(canAdminister);
        automaticRecycle       .setEnabled(canAdminister);
        
        centerPanel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        centerPanel.setLayout(layout);
        
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.weighty     = 0;
        constraints.weightx     = 0;
        constraints.fill        = GridBagConstraints.HORIZONTAL;
        constraints.anchor      = GridBagConstraints.CENTER;
        constraints.insets      = new Insets(3, 10, 3, 5);

        // Row counter. A label and its value share a row, so y advances only after the second one:
        // info is row 0, version 1, build date 2, the separators 3 and 4, password 5, offline 6,
        // recycling 7 and mail 8.
        int y = 0;
        
        constraints.gridx       = 0;
        constraints.gridy       = y++;
        constraints.gridwidth   = 3;
        constraints.gridheight  = 1;
        layout.setConstraints(info, constraints);
        centerPanel.add(info);
        
        constraints.gridx       = 0;
        constraints.gridy       = y;
        constraints.gridwidth   = 1;
        constraints.gridheight  = 1;
        layout.setConstraints(softwareVersionLabel, constraints);
        centerPanel.add(softwareVersionLabel);
        
        constraints.gridx       = 1;
        constraints.gridy       = y++;
        constraints.gridwidth   = 1;
        constraints.gridheight  = 1;
        layout.setConstraints(softwareVersion, constraints);
        centerPanel.add(softwareVersion);
        
        constraints.gridx       = 0;
        constraints.gridy       = y;
        constraints.gridwidth   = 1;
        constraints.gridheight  = 1;
        layout.setConstraints(buildDateLabel, constraints);
        centerPanel.add(buildDateLabel);
        
        constraints.gridx       = 1;
        constraints.gridy       = y++;
        constraints.gridwidth   = 1;
        constraints.gridheight  = 1;
        layout.setConstraints(buildDate, constraints);
        centerPanel.add(buildDate);
        
        constraints.gridx       = 0;
        constraints.gridy       = y++;
        constraints.gridwidth   = 2;
        constraints.gridheight  = 1;
        JSeparator sep3 = new JSeparator();
        layout.setConstraints(sep3, constraints);
        centerPanel.add(sep3);

        constraints.gridx       = 0;
        constraints.gridy       = y++;
        constraints.gridwidth   = 2;
        constraints.gridheight  = 1;
        JSeparator sep2 = new JSeparator();
        layout.setConstraints(sep2, constraints);
        centerPanel.add(sep2);
        
        // The password button keeps its own size and sits at the left; fill and anchor are
        // restored afterwards for the rows below.
        constraints.fill        = GridBagConstraints.NONE;
        constraints.anchor      = GridBagConstraints.WEST;
        constraints.gridx       = 0;
        constraints.gridy       = y++;
        constraints.gridwidth   = 2;
        constraints.gridheight  = 1;
        layout.setConstraints(changePasswordButton, constraints);
        centerPanel.add(changePasswordButton);
        
        constraints.fill        = GridBagConstraints.HORIZONTAL;
        constraints.anchor      = GridBagConstraints.CENTER;

        constraints.gridx       = 0;
        constraints.gridy       = y++;
        constraints.gridwidth   = 2;
        constraints.gridheight  = 1;
        layout.setConstraints(enableOffline, constraints);
        centerPanel.add(enableOffline);
        
        constraints.gridx       = 0;
        constraints.gridy       = y++;
        constraints.gridwidth   = 2;
        constraints.gridheight  = 1;
        layout.setConstraints(automaticRecycle, constraints);
        centerPanel.add(automaticRecycle);        
        
        constraints.gridx       = 0;
        constraints.gridy       = y++;
        constraints.gridwidth   = 2;
        constraints.gridheight  = 1;
        layout.setConstraints(mailConfigurationButton, constraints);
        centerPanel.add(mailConfigurationButton);
        
        mailConfigurationButton.setEnabled(hostConnection.hasAbility(IAdminChannel.Abilities.MailConfig));
        
        contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        // Placing the panel at WEST keeps it at its preferred width when the dialog grows.
        contentPanel.add(centerPanel, BorderLayout.WEST);
    }
    

    /**
     * Builds a new message and copies the four editable fields into it, so edits to the copy leave
     * the source unchanged and the two can be compared.
     */
    private IManageCustomerSettings newSettings(IManageCustomerSettings parms) {
        IManageCustomerSettings newParms = (IManageCustomerSettings)getMessageFactory().createMessage(IManageCustomerSettings.class);
        newParms.setOfflineEnabled(parms.isOfflineEnabled());
        newParms.setAutoRecyclingEnabled(parms.isAutoRecyclingEnabled());
        newParms.setFullCredentials(parms.getFullCredentials());
        newParms.setRestrictedCredentials(parms.getRestrictedCredentials());
        
        return newParms;
    }

    /**
     * @return false on error
     */
    private boolean refreshUI() {
        // Sends an empty request; the reply holds the current settings, which are kept as the
        // baseline before the working copy is made.
        boolean res = hostConnection.executeTask(() -> {
            IManageCustomerSettings  dsrq = (IManageCustomerSettings)getMessageFactory().createMessage(IManageCustomerSettings.class);
            currentParms = (IManageCustomerSettings)hostConnection.executeMessage(dsrq);
            
            newParms = newSettings(currentParms);
    
            buildDate.setText(Misc.toLocaleDateTimeFormat(hostConnection.getGenerationDate()));
            updateSwing();
        });
        
        // A failed fetch closes the dialog through the base cancel handler.
        if (!res) {
            super.onCancelButton();
        }
        
        return res;
    }

    private void updateSwing() {
        // The first refresh builds the panel; later refreshes, such as the one after Apply, only
        // reload the values.
        if (contentPanel == null) {
            buildContentPanel();
        }
        
        softwareVersion.setText(hostConnection.getServerVersion());
        enableOffline.setSelected(newParms.isOfflineEnabled());
        automaticRecycle.setSelected(newParms.isAutoRecyclingEnabled());
        // The label reads "Set" instead of "Change" when no full credentials exist yet.
        changePasswordButton.setText(getNls(StringUtils.isNullOrEmpty(newParms.getFullCredentials()) ? "SetPassword.Title" : "ChangePassword.Title"));
    }

    @Override
    protected void onOKButton() {
        // The checks run in order: read-only closes without comparing, unchanged settings close
        // without a request, and otherwise the dialog closes only if the update succeeds.
        if (hostConnection.isReadOnlyMode() || !haveParametersChanged() || updateConfiguration()) {
            super.onOKButton();
        }
    }

    @Override
    protected void onApplyButton() {
        // After a successful update the settings are fetched again, so the display shows what the
        // server now holds.
        if (updateConfiguration()) {
            refreshUI();
        }
    }

    private boolean updateConfiguration() {
        updateResult = false;
        
        // If the task itself fails, the dialog is cancelled, which is separate from the server
        // rejecting the change.
        if (!hostConnection.executeTask(() -> {
            IManageCustomerSettings response = (IManageCustomerSettings)hostConnection.executeMessage(newParms);
            
            if (response.isCompleted()) {
                currentParms = response;
                newParms     = newSettings(currentParms);
                updateResult = true;
            }
            else {
                ServerPropertyDialog.errorConfigPopup(nlsPrefix, "UpdateConfiguration.Error.Text", null);
            }
        })) {
            onCancelButton();
        }
         
        // They are stored on the server if successful
        if (updateResult) {
            // newParms is now the fresh copy of the server's reply, so the connection uses the
            // stored full credentials for later requests.
            hostConnection.getServerConnection().forceConnectionCredentials(newParms.getFullCredentials(), false);
        }
        
        return updateResult;
    }
    
    private void changePasswordPerformed() {
        AdminPasswordDialog passwordDlog = new AdminPasswordDialog(getAdminMain(),
                                                                   dialog, 
                                                                   hostConnection.hasAbility(IAdminChannel.Abilities.ReadOnlyCredentials),
                                                                   hostConnection.hasAbility(IAdminChannel.Abilities.HashedPassword), 
                                                                   true);
        // The dialog starts with the working copy's credentials; they are copied back only when
        // the user presses OK.
        passwordDlog.setFullAccessPassword(newParms.getFullCredentials());
        passwordDlog.setRestrictedAccessPassword(newParms.getRestrictedCredentials());
        passwordDlog.showDialog();
        
        if (passwordDlog.isOKSelected()) {
            newParms.setFullCredentials(passwordDlog.getFullAccessPassword());
            newParms.setRestrictedCredentials(passwordDlog.getRestrictedAccessPassword());
            updateApplyButton();
        }
    }
    
    private void mailConfigurationPerformed() {
        MailConfigDialog dlog = new MailConfigDialog(getAdminMain(), dialog, hostConnection);
        dlog.showDialog();
    }

    private void enableOfflinePerformed() {
        newParms.setOfflineEnabled(enableOffline.isSelected());
        updateApplyButton();
    }

    private void automaticRecyclePerformed() {
        newParms.setAutoRecyclingEnabled(automaticRecycle.isSelected());
        updateApplyButton();
    }

    /**
     * Called after every edit, so Apply is enabled only while the working copy differs from the
     * server's settings.
     */
    private void updateApplyButton() {
        if (applyButton != null) {
            applyButton.setEnabled(haveParametersChanged());
        }
    }
    
    /**
     * Compares each editable field. For example, checking and then unchecking offline makes the
     * values equal again, so the method returns false and Apply is disabled.
     */
    private boolean haveParametersChanged() {
        boolean res = true;  // Assume changed
        
        if (   (newParms.isOfflineEnabled()         == currentParms.isOfflineEnabled())
            && (newParms.isAutoRecyclingEnabled()   == currentParms.isAutoRecyclingEnabled())
            && (newParms.getFullCredentials()      .equals(currentParms.getFullCredentials()))
            && (newParms.getRestrictedCredentials().equals(currentParms.getRestrictedCredentials()))
            ) {
            res = false;
        }
        
        return res;
    }
}
