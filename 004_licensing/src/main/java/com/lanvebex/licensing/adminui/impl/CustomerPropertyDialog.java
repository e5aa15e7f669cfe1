/*
 * Shows a modal Swing dialog that loads a customer's settings from the host, lets the user edit
 * the offline and auto-recycling flags and the credentials, and sends the edits back. showDialog
 * creates the widgets and calls refreshUI, which fetches the host's settings into currentParms and
 * copies them into newParms. Every edit changes only newParms. haveParametersChanged compares the
 * two objects to enable Apply and to decide whether OK must contact the host. updateConfiguration
 * sends newParms and, once the host reports completion, adopts the reply as the new baseline. In
 * read-only mode only an OK button exists and the editing controls are disabled.
 */
package com.lanvebex.licensing.adminui.impl;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IManageCustomerSettings;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUIDialog;
import com.lanvebex.licensing.adminui.DialogButtonPanel;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.adminui.MailConfigDialog;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * The dialog is its own ActionListener: setActionListener registers it on every button and check
 * box, and actionPerformed routes each event by comparing the source to the fields.
 */
public class CustomerPropertyDialog extends AdminUIDialog implements
		ActionListener {

	private JDialog propertyDialog;
	/**
	 * dialogButtonCancel and dialogButtonApply stay null in read-only mode, so any code that
	 * touches them must allow for null.
	 */
	private JButton dialogButtonOK, dialogButtonCancel, dialogButtonApply;
	private JPanel contentPanel;
	private JLabel softwareVersionLabel, softwareVersion;
	private JLabel buildDateLabel, buildDate;
	private JLabel certificateExpirationLabel, certificateExpiration;
	private JCheckBox enableOffline, automaticRecycle;
	private JButton changePasswordButton, mailConfigurationButton;
	private DialogButtonPanel buttonsPanel;
	private JLabel info;
	private JPanel centerPanel;
	/**
	 * currentParms is the host's last reply. newParms is a separate message object holding the
	 * pending edits. The two are never the same instance, which keeps change detection working.
	 */
	private IManageCustomerSettings currentParms, newParms;
	private HostConnection hostConnection;
	private JFrame parent;

	/**
	 * Only stores its arguments; no widgets or host traffic exist until showDialog runs.
	 */
	public CustomerPropertyDialog(AdminMain adminMain, JFrame parent,
			HostConnection hostConnection) {
		super(adminMain, "ServerProperty");
		this.parent = parent;
		this.hostConnection = hostConnection;
	}

	public void showDialog() {
		info = new JLabel();

		softwareVersionLabel = new JLabel(getNls("SoftwareVersion.Title"));
		buildDateLabel = new JLabel(getNls("BuildDate.Title"));
		certificateExpirationLabel = new JLabel(
				getNls("CertificateExpiration.Title"));
		enableOffline = new JCheckBox(getNls("EnableOffline.Title"));
		enableOffline.setName("EnableOffline");

		changePasswordButton = new JButton(getNls("ChangePassword.Title"));
		changePasswordButton.setName("ChangePassword");

		automaticRecycle = new JCheckBox(getNls("AutomaticRecycle.Title"));
		automaticRecycle.setName("AutomaticRecycle");

		mailConfigurationButton = new JButton(getNls("MailConfiguration.Title"));
		mailConfigurationButton.setName("MailConfiguration");

		softwareVersion = new JLabel();
		buildDate = new JLabel();
		certificateExpiration = new JLabel();

		// In read-only mode the panel gets the single key "OK", so getButtons() has one element
		// and Cancel and Apply are never created.
		if (hostConnection.isReadOnlyMode()) {
			String buttonNLSKeys[] = { "OK" };
			buttonsPanel = new DialogButtonPanel(getAdminMain(), buttonNLSKeys);
			dialogButtonOK = buttonsPanel.getButtons()[0];
		} else {
			String buttonNLSKeys[] = { "OK", "Cancel", "Apply"

			};

			buttonsPanel = new DialogButtonPanel(getAdminMain(), buttonNLSKeys);

			dialogButtonOK = buttonsPanel.getButtons()[0];
			dialogButtonCancel = buttonsPanel.getButtons()[1];
			dialogButtonApply = buttonsPanel.getButtons()[2];
		}

		// refreshUI must run before the dialog is assembled. It builds contentPanel and sets
		// newParms, which updateApplyButton reads. If the load fails (lost connection or refused
		// request), nothing is shown.
		if (refreshUI()) {

			// Apply starts disabled, because newParms was just copied from currentParms and no
			// field differs yet.
			updateApplyButton();

			propertyDialog = new JDialog(parent,
					getNls("Customer.Title", hostConnection.getCustomer()),
					true);

			propertyDialog.setName("CustomerSettingsDialog");
			// Closing the window disposes it without sending anything, so pending edits are
			// dropped just as with Cancel.
			propertyDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			propertyDialog.setResizable(false);

			propertyDialog.getContentPane().add(contentPanel,
					BorderLayout.CENTER);

			propertyDialog.getContentPane().add(buttonsPanel,
					BorderLayout.SOUTH);

			// Must run after both panels are added, because it walks the content pane's component
			// tree. It runs only once, since a later refreshUI reuses the existing panel, so no
			// button is registered twice.
			setActionListener(propertyDialog);
			// Clearing the default button keeps Enter from triggering OK and sending changes.
			propertyDialog.getRootPane().setDefaultButton(null);
			propertyDialog.pack();
			propertyDialog.setLocationRelativeTo(parent);

			// Focus is requested before setVisible, because setVisible on a modal dialog blocks
			// until the dialog is disposed.
			dialogButtonOK.requestFocusInWindow();
			propertyDialog.setVisible(true);
		}
	}

	/**
	 * Lays out one grid of label/value rows, separators and full-width controls. It is called only
	 * once, from updateSwing, while contentPanel is still null.
	 */
	private void buildContentPanel() {

		if (hostConnection.isReadOnlyMode()) {
			enableOffline.setEnabled(false);
			changePasswordButton.setEnabled(false);
			automaticRecycle.setEnabled(false);
		}

		// center panel
		centerPanel = new JPanel();
		GridBagLayout gridBag = new GridBagLayout();
		centerPanel.setLayout(gridBag);

		GridBagConstraints gridCnst = new GridBagConstraints();
		gridCnst.weighty = 0.0;
		gridCnst.weightx = 0.0;

		gridCnst.fill = GridBagConstraints.HORIZONTAL;
		gridCnst.anchor = GridBagConstraints.CENTER;

		gridCnst.insets = new Insets(3, 10, 3, 5);

		// row advances after the value in each label/value pair, so both share a row. In order:
		// info 0, version 1, build date 2, separator 3, certificate expiration 4, separator 5,
		// password button 6, offline 7, recycling 8, mail 9.
		int row = 0;

		gridCnst.gridx = 0;
		gridCnst.gridy = row++;
		gridCnst.gridwidth = 3;
		gridCnst.gridheight = 1;
		gridBag.setConstraints(info, gridCnst);
		centerPanel.add(info);

		gridCnst.gridx = 0;
		gridCnst.gridy = row;
		gridCnst.gridwidth = 1;
		gridCnst.gridheight = 1;
		gridBag.setConstraints(softwareVersionLabel, gridCnst);
		centerPanel.add(softwareVersionLabel);

		gridCnst.gridx = 1;
		gridCnst.gridy = row++;
		gridCnst.gridwidth = 1;
		gridCnst.gridheight = 1;
		gridBag.setConstraints(softwareVersion, gridCnst);
		centerPanel.add(softwareVersion);

		gridCnst.gridx = 0;
		gridCnst.gridy = row;
		gridCnst.gridwidth = 1;
		gridCnst.gridheight = 1;
		gridBag.setConstraints(buildDateLabel, gridCnst);
		centerPanel.add(buildDateLabel);

		gridCnst.gridx = 1;
		gridCnst.gridy = row++;
		gridCnst.gridwidth = 1;
		gridCnst.gridheight = 1;
		gridBag.setConstraints(buildDate, gridCnst);
		centerPanel.add(buildDate);

		gridCnst.gridx = 0;
		gridCnst.gridy = row++;
		gridCnst.gridwidth = 2;
		gridCnst.gridheight = 1;
		JSeparator separator = new JSeparator();
		gridBag.setConstraints(separator, gridCnst);
		centerPanel.add(separator);

		gridCnst.gridx = 0;
		gridCnst.gridy = row;
		gridCnst.gridwidth = 1;
		gridCnst.gridheight = 1;
		gridBag.setConstraints(certificateExpirationLabel, gridCnst);
		centerPanel.add(certificateExpirationLabel);

		gridCnst.gridx = 1;
		gridCnst.gridy = row++;
		gridCnst.gridwidth = 1;
		gridCnst.gridheight = 1;
		gridBag.setConstraints(certificateExpiration, gridCnst);
		centerPanel.add(certificateExpiration);

		gridCnst.gridx = 0;
		gridCnst.gridy = row++;
		gridCnst.gridwidth = 2;
		gridCnst.gridheight = 1;
		separator = new JSeparator();
		gridBag.setConstraints(separator, gridCnst);
		centerPanel.add(separator);

		// NONE with WEST keeps the password button at its natural width, aligned left. The next
		// constraints restore HORIZONTAL/CENTER for the check boxes.
		gridCnst.fill = GridBagConstraints.NONE;
		gridCnst.anchor = GridBagConstraints.WEST;

		gridCnst.gridx = 0;
		gridCnst.gridy = row++;
		gridCnst.gridwidth = 2;
		gridCnst.gridheight = 1;
		gridBag.setConstraints(changePasswordButton, gridCnst);
		centerPanel.add(changePasswordButton);

		gridCnst.fill = GridBagConstraints.HORIZONTAL;
		gridCnst.anchor = GridBagConstraints.CENTER;

		gridCnst.gridx = 0;
		gridCnst.gridy = row++;
		gridCnst.gridwidth = 2;
		gridCnst.gridheight = 1;
		gridBag.setConstraints(enableOffline, gridCnst);
		centerPanel.add(enableOffline);

		gridCnst.gridx = 0;
		gridCnst.gridy = row++;
		gridCnst.gridwidth = 2;
		gridCnst.gridheight = 1;
		gridBag.setConstraints(automaticRecycle, gridCnst);
		centerPanel.add(automaticRecycle);

		gridCnst.gridx = 0;
		gridCnst.gridy = row++;
		gridCnst.gridwidth = 2;
		gridCnst.gridheight = 1;
		gridBag.setConstraints(mailConfigurationButton, gridCnst);
		centerPanel.add(mailConfigurationButton);
		// Enabled by the host's MailConfig ability alone, not by read-only mode; MailConfigDialog
		// gets the read-only flag itself.
		mailConfigurationButton.setEnabled(hostConnection
				.hasAbility(IAdminTransport.Abilities.MailConfig));

		contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(centerPanel, BorderLayout.WEST);
	}

	/**
	 * Builds a fresh message and copies only the four editable fields into it. Edits to the result
	 * therefore never touch the source object, and fields such as certificate expiration are not
	 * carried over.
	 */
	private IManageCustomerSettings newSettings(
			IManageCustomerSettings iCustomerSettings) {
		IManageCustomerSettings customerSettings = getMessageFactory()
				.createManageCustomerSettingsMessage();
		customerSettings.setOfflineEnabled(iCustomerSettings
				.isOfflineEnabled());
		customerSettings.setAutoRecyclingEnabled(iCustomerSettings
				.isAutoRecyclingEnabled());
		customerSettings.setFullCredentials(iCustomerSettings
				.getFullCredentials());
		customerSettings.setRestrictedCredentials(iCustomerSettings
				.getRestrictedCredentials());
		return customerSettings;
	}

	/**
	 * @return false if the connection to the host was lost or the host refused the request
	 */
	private boolean refreshUI() {
		try {
			// Sending a new, unfilled settings message fetches the host's current settings; the
			// reply becomes the baseline.
			currentParms = hostConnection
					.executeMessage(getMessageFactory()
							.createManageCustomerSettingsMessage());
			newParms = newSettings(currentParms);

			// Both timestamps are treated as epoch milliseconds and formatted in the default
			// locale's date-time style.
			buildDate.setText(DateFormat.getDateTimeInstance().format(
					new Date(hostConnection.getGenerationDate())));
			certificateExpiration.setText(DateFormat.getDateTimeInstance()
					.format(new Date(currentParms.getCertificateExpiration())));

			updateSwing();
		} catch (OperationNotPermitted e) {
			// On a refused request the dialog is left as it is; it stays open if it is already
			// showing.
			adminMain.operationNotPermitted(hostConnection);
			return false;
		} catch (IOException e) {
			// propertyDialog is still null during the first load from showDialog, so dispose runs
			// only when a refresh after Apply loses the connection.
			if (propertyDialog != null) {
				propertyDialog.dispose();
			}
			adminMain.lostConnection(hostConnection);
			return false;
		}

		return true;
	}

	/**
	 * Fills the controls from newParms rather than currentParms. Right after a load the two hold
	 * the same values.
	 */
	private void updateSwing() {
		if (contentPanel == null) {
			buildContentPanel();
		}

		softwareVersion.setText(hostConnection.getServerVersion());

		enableOffline.setSelected(newParms.isOfflineEnabled());
		automaticRecycle.setSelected(newParms.isAutoRecyclingEnabled());
		String password = newParms.getFullCredentials();
		// A null or empty full credential means no password is set yet, so the button offers to
		// set one instead of changing it.
		if (password == null || password.isEmpty()) {
			changePasswordButton.setText(getNls("SetPassword.Title"));
		} else {
			changePasswordButton.setText(getNls("ChangePassword.Title"));
		}
	}

	/**
	 * Add this object as the actionListener for every AbstractButton 
	 * contained in container.
	 * @param container method will work recursively on container
	 */
	private void setActionListener(Container container) {
		Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof AbstractButton) {
				((AbstractButton) components[i]).addActionListener(this);
			} else if (components[i] instanceof JComponent) {
				setActionListener((Container) components[i]);
			}
		}
	}

	/**
	 * Handle interface requests. (interface ActionListener)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Sources are matched by identity. The null Cancel/Apply fields in read-only mode never
		// match, since an event source is never null.
		if (e.getSource() instanceof JButton) {
			JButton b = (JButton) e.getSource();
			if (b == dialogButtonOK) {
				okPerformed();
			} else if (b == dialogButtonCancel) {
				cancelPerformed();
			} else if (b == dialogButtonApply) {
				applyPerformed();
			} else if (b == changePasswordButton) {
				changePasswordPerformed();
			} else if (b == mailConfigurationButton) {
				mailConfigurationPerformed();
			}
		} else if (e.getSource() instanceof JCheckBox) {
			JCheckBox c = (JCheckBox) e.getSource();
			if (c == automaticRecycle) {
				automaticRecyclePerformed();
			} else if (c == enableOffline) {
				enableOfflinePerformed();
			}
		}
	}

	/**
	 * Called when the user clicks the OK button; sends pending changes to
	 * the host, if any, and closes the dialog on success.
	 */
	private void okPerformed() {
		// In read-only mode there is nothing to send, so OK only closes.
		if (hostConnection.isReadOnlyMode()) {
			cancelPerformed();
		} else {

			// If nothing changed, the dialog closes without a host call. Otherwise it closes only
			// if the update completed, so a failed update keeps the dialog and its edits open.
			if (!haveParametersChanged() || updateConfiguration()) {
				propertyDialog.dispose();
			}

		}
	}

	/**
	 * Closes the dialog without sending any changes.
	 */
	private void cancelPerformed() {
		propertyDialog.dispose();
	}

	/**
	 * Sends the pending changes to the host and refreshes the dialog.
	 */
	private void applyPerformed() {
		if (updateConfiguration()) {
			// After a successful update the settings are fetched again from the host rather than
			// taken from the update's reply alone.
			refreshUI();
		}
	}
	
	

	/**
	 * Sends the new settings to the host.
	 * 
	 * @return true if the host completed the update
	 */
	private boolean updateConfiguration() {
		boolean updated = false;
		try {
			 // Sends the pending settings. The reply replaces currentParms only when it reports
			 // completion; otherwise both objects are kept so the user can retry.
			 IManageCustomerSettings customerSettings = hostConnection
					.executeMessage(newParms);
			 if (customerSettings.isCompleted()) {
				currentParms = customerSettings;
				newParms = newSettings(currentParms);
				updated = true;
			} else {
				String title = getNls("UpdateConfiguration.Error.Title");
				String message = getNls("UpdateConfiguration.Error.Text");
				JOptionPane.showMessageDialog(adminMain.getFrame(), message,
						title, JOptionPane.ERROR_MESSAGE);
			 }
		} catch (OperationNotPermitted e) {
			adminMain.operationNotPermitted(hostConnection);
		} catch (IOException e) {
			if (propertyDialog != null) {
				propertyDialog.dispose();
			}
			adminMain.lostConnection(hostConnection);
		}
		
		// After a completed update the server connection takes the newly stored full credentials,
		// so later requests carry the new password. This runs even when only the flags changed.
		if (updated) {
			hostConnection.getServerConnection().setConnectionCredentials(
					newParms.getFullCredentials());
		}
		return updated;
	}

	/**
	 * Called when the user clicks the button changePasswordButton
	 * 
	 * @post password modifications have been stored in the pending settings
	 */
	private void changePasswordPerformed() {

		// The third argument passes whether the host has the ReadOnlyCredentials ability. The
		// dialog starts from the pending credentials, not the host's, so earlier unsaved edits are
		// kept.
		AdminPasswordDialog dialog = new AdminPasswordDialog(getAdminMain(),
				propertyDialog,
				hostConnection.hasAbility(IAdminTransport.Abilities.ReadOnlyCredentials));
		dialog.setFullAccessPassword(newParms.getFullCredentials());
		dialog.setRestrictedAccessPassword(newParms.getRestrictedCredentials());
		dialog.showDialog();

		// A cancelled password dialog leaves newParms unchanged. Accepted values stay pending
		// until OK or Apply sends them.
		if (dialog.isOKSelected()) {
			newParms.setFullCredentials(dialog.getFullAccessPassword());
			newParms.setRestrictedCredentials(dialog.getRestrictedAccessPassword());
			updateApplyButton();
		}
	}

	private void mailConfigurationPerformed() {
		// The mail settings are edited in their own dialog with its own host exchange. They are
		// not part of newParms, so they never affect Apply or OK, and editing is allowed unless
		// the connection is read-only.
		new MailConfigDialog(getAdminMain(),propertyDialog , hostConnection, !hostConnection.isReadOnlyMode())
				.showDialog();
	}

	private void enableOfflinePerformed() {
		// Copies the check box into the pending settings. Toggling it twice makes newParms equal
		// to currentParms again, so Apply turns off again.
		newParms.setOfflineEnabled(enableOffline.isSelected());
		updateApplyButton();
	}

	private void automaticRecyclePerformed() {
		newParms.setAutoRecyclingEnabled(automaticRecycle.isSelected());
		updateApplyButton();
	}

	private void updateApplyButton() {
		// Apply is null in read-only mode, and this is also called from showDialog before any
		// listener exists.
		if (dialogButtonApply != null) {
			dialogButtonApply.setEnabled(haveParametersChanged());
		}
	}

	/**
	 * All four editable fields must match for "unchanged". Objects.equals treats two null
	 * credentials as equal. For example, if currentParms has offline true and newParms false, the
	 * result is true and Apply is enabled.
	 */
	private boolean haveParametersChanged() {
		boolean changed = true;
		if (newParms.isOfflineEnabled() == currentParms.isOfflineEnabled()
				&& newParms.isAutoRecyclingEnabled() == currentParms
						.isAutoRecyclingEnabled()
				&& Objects.equals(newParms.getFullCredentials(),
						currentParms.getFullCredentials())
				&& Objects.equals(newParms.getRestrictedCredentials(),
						currentParms.getRestrictedCredentials())) {
			changed = false;
		}
		return changed;
	}
}
