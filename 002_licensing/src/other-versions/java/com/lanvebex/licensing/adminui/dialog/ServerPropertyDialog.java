/*
 * Shows a server's configuration in a Swing dialog, lets the user edit ports, standalone or
 * failover mode, the three failover host names, the remote administration level, credentials and
 * several flags, and sends the edits back to the server. showDialog creates the components, then
 * refreshUI fetches the configuration in a host connection task, clones it into an editable copy
 * and fills the fields through updateSwing, which builds the layout on first use. Button, checkbox
 * and text field handlers write into that copy, while a background daemon thread resolves edited
 * host names; clusterChanged wakes it and stopRequired ends it. OK and Apply validate the copy,
 * send it, then reconnect or close, and the Apply button is enabled only while the copy differs
 * from the loaded values.
 */
package com.lanvebex.licensing.adminui.dialog;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel;
import com.lanvebex.licensing.admin.interfaces.IConnect;
import com.lanvebex.licensing.admin.interfaces.IGetConfig;
import com.lanvebex.licensing.admin.interfaces.ISetConfig;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.adminui.swing.TextField;
import com.lanvebex.licensing.data.ComputerId;
import com.lanvebex.licensing.data.LicensingParameter;
import com.lanvebex.licensing.data.LicensingParameters;
import com.lanvebex.licensing.data.ServerParametersStruct;
import com.lanvebex.licensing.util.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * This class is used to view and configure the properties of a server
 * (ports, server mode, failover hosts, remote administration and related
 * settings).
 */
public class ServerPropertyDialog extends AdminUIDialog implements ActionListener, Runnable {

	/**
	 * Shown in a failover host ID field instead of the ID when the server reports
	 * ComputerId.notDefined.
	 */
	private static final String UNKNOWNTARGETID = "???-????????????????";
	
	/**
	 * Holds centerPanel; it stays null until the first updateSwing call builds it, and
	 * serverModePerformed swaps a rebuilt one into the dialog.
	 */
	private JPanel contentPanel;
	private JLabel computerNameLabel;
	private JLabel computerName;
	private JLabel computerIDLabel;
	/**
	 * Declared as JComponent because createNonEditableJTextField returns either a JTextField or a
	 * JLabel depending on the look and feel.
	 */
	private JComponent computerID;
	private JLabel softwareVersionLabel;
	private JLabel softwareVersion;
	private JLabel buildDateLabel;
	private JLabel buildDate;
	private JLabel licensingPortLabel;
	private JTextField licensingPort;
	private JLabel adminPortLabel;
	private JTextField adminPort;
	private JRadioButton standAloneButton;
	private JRadioButton failoverButton;
	private JLabel failoverPortLabel;
	private JTextField failoverPort;
	private JLabel computerNamesLabel;
	private JLabel computerIDsLabel;
	private JButton changeCluster1;
	private JTextField clusterName1;
	private JComponent clusterID1;
	private JButton changeCluster2;
	private JTextField clusterName2;
	private JComponent clusterID2;
	private JButton changeCluster3;
	private JTextField clusterName3;
	private JComponent clusterID3;
	private JLabel enableRemoteAdmin;
	private JRadioButton enableRemoteAdminNone;
	private JRadioButton enableRemoteAdminRestricted;
	private JRadioButton enableRemoteAdminFull;
	private JCheckBox enableLicenseStats;
	private JCheckBox enableOffline;
	private JButton advancedButton;
	private JCheckBox automaticRecycle;
	private JButton licenseUsageTracingFlagsButton;
	private JButton mailConfigurationButton;
	private JComponent logDir;
	private JButton changePasswordButton;
	private JLabel info;

	/**
	 * Replaced by a new panel on each buildContentPanel call, so the failover rows can be added or
	 * removed by rebuilding.
	 */
	private JPanel centerPanel;
	
	private Thread hnvThread; // thread that performs the Host Name Verification
	/**
	 * Values as last read from the server; the baseline for parameterHasChanged, the source of the
	 * retention period restored by automaticRecyclePerformed, and of the host passed to
	 * ChangeFailoverHostDialog.
	 */
	private ServerParametersStruct currentParms;
	/**
	 * Clone of currentParms that every handler and the verification thread edit; it is what
	 * updateConfiguration validates and sends.
	 */
	private ServerParametersStruct newParms;
	private LicensingParameters currentParameters;
	/**
	 * Stays null until the advanced dialog returns OK; while null, licensingParametersChanged
	 * reports no change and updateConfiguration passes it to setLicensingParameters as is.
	 */
	private LicensingParameters newParameters;
	private HostConnection hostConnection;
	private JFrame parent;

	/**
	 * Handed to the three failover host TextFields; clusterChanged tells them apart by comparing
	 * the field it receives with each of them.
	 */
	private final Consumer<JTextField> clusterConsumer = this::clusterChanged;
	
	private final Consumer<JTextField> portConsumer = this::verifyPort;

	/**
	 * Kept as a field so the lambda in updateConfiguration can set it; it is reset to false before
	 * each send.
	 */
	private boolean updateResult;

	/**
	 * Addresses resolved by the verification thread for failover hosts 1 to 3, null while a name
	 * does not resolve; verifyConfiguration needs three distinct non-null values in failover mode.
	 */
	private InetAddress address1;
	private InetAddress address2;
	private InetAddress address3;
	/**
	 * Set by clusterChanged and initTextFieldVerification and cleared by run; setting happens
	 * under this object's monitor so a waiting run is woken by the notify that follows.
	 */
	private boolean clusterName1Modified;
	private boolean clusterName2Modified;
	private boolean clusterName3Modified;
	/**
	 * Set once by stopRequired; run checks it before and after waiting and leaves its loop when it
	 * is true.
	 */
	private boolean bStop;
	

	/**
	 * @param mainFrame
	 * @param parent
	 * @param hostConnection
	 */
	public ServerPropertyDialog(final AdminMain mainFrame, final JFrame parent, final HostConnection hostConnection) {
		// Builds no components; showDialog creates them, because the layout depends on the
		// server's configuration.
		super(mainFrame, "ServerProperty");
		this.parent = parent;
		this.hostConnection = hostConnection;
	}

	/**
	 * Creates a read-only field; a JLabel is used under the GTK look and feel.
	 * 
	 * @return
	 */
	private final static JComponent createNonEditableJTextField() {
		// Outside GTK a borderless, transparent, non-editable JTextField is used so the text can
		// still be selected; under GTK a plain JLabel is returned. new Color(0, 0, 0, 0) has zero
		// alpha, so nothing is painted behind the text.
		if (UIManager.getLookAndFeel().getName().indexOf("GTK") == -1) {
			JTextField jTextField = new JTextField();
			jTextField.setEditable(false);
			jTextField.setBorder(BorderFactory.createEmptyBorder());
			jTextField.setOpaque(false);
			jTextField.setBackground(new Color(0, 0, 0, 0));
			return jTextField;
		} else {
			return new JLabel();
		}
	}
	
	/**
	 * Works for both kinds returned by createNonEditableJTextField; the caret is moved to 0 so a
	 * long value shows its start rather than its end. Components of any other type are left
	 * untouched.
	 */
	private final static void setText(JComponent component, String text) {
		if (component instanceof JTextField) {
			JTextField jTextField = (JTextField) component;
			jTextField.setText(text);
			jTextField.setCaretPosition(0);
		} else if (component instanceof JLabel) {
			JLabel jLabel = (JLabel) component;
			jLabel.setText(text);
		}
	}
	
	/**
	 * Keeps the field but makes it look like plain text, with 5 pixels of padding on the left and
	 * right.
	 */
	private final static void setNotEditable(JTextField textField) {
		textField.setEditable(false);
		textField.setBorder(new EmptyBorder(0, 5, 0, 5));
		textField.setOpaque(false);
		textField.setBackground(new Color(0, 0, 0, 0));
	}
		
	/**
	 * Every component must exist before refreshUI, because refreshUI calls updateSwing, which
	 * fills these components and lays them out on the first call.
	 */
	public void showDialog() {
		info = new JLabel();
		computerNameLabel = new JLabel(getNls("ComputerName.Title"));
		computerIDLabel = new JLabel(getNls("ComputerID.Title"));
		softwareVersionLabel = new JLabel(getNls("SoftwareVersion.Title"));
		buildDateLabel = new JLabel(getNls("BuildDate.Title"));
		licensingPortLabel = new JLabel(getNls("LicensingPort.Title"));
		adminPortLabel = new JLabel(getNls("AdminPort.Title"));
		failoverPortLabel = new JLabel(getNls("FailoverPort.Title"));
		
		// Server mode radio button
		standAloneButton = new JRadioButton(getNls("StandAlone.Title"));
		standAloneButton.setName("StandAlone");
		failoverButton = new JRadioButton(getNls("Failover.Title"));
		failoverButton.setName("Failover");
		
		// Failover servers
		computerNamesLabel = new JLabel(getNls("ComputerNames.Title"));
		computerIDsLabel = new JLabel(getNls("ComputerIDs.Title"));
		enableRemoteAdmin = new JLabel(getNls("EnableRemoteAdmin.Title"));
		enableRemoteAdminNone = new JRadioButton(getNls("EnableRemoteAdminNone.Title"));
		enableRemoteAdminNone.setName("EnableRemoteAdminNone");
		enableRemoteAdminRestricted = new JRadioButton(getNls("EnableRemoteAdminRestricted.Title"));
		enableRemoteAdminRestricted.setName("EnableRemoteAdminRestricted");
		enableRemoteAdminFull = new JRadioButton(getNls("EnableRemoteAdminFull.Title"));
		enableRemoteAdminFull.setName("EnableRemoteAdminFull");
		enableLicenseStats = new JCheckBox(getNls("EnableLicenseStats.Title"));
		enableLicenseStats.setName("EnableLicenseStats");
		enableOffline = new JCheckBox(getNls("EnableOffline.Title"));
		enableOffline.setName("EnableOffline");
		changePasswordButton = new JButton(getNls("ChangePassword.Title"));
		changePasswordButton.setName("ChangePassword");
		advancedButton = new JButton(getNls("Advanced.Title"));
		advancedButton.setName("Advanced");
		licenseUsageTracingFlagsButton = new JButton(getNls("LicenseUsageTracingFlags.Title"));
		licenseUsageTracingFlagsButton.setName("LicenseUsageTracing");
		automaticRecycle = new JCheckBox(getNls("AutomaticRecycle.Title"));
		automaticRecycle.setName("AutomaticRecycle");
		mailConfigurationButton = new JButton(getNls("MailConfiguration.Title"));
		mailConfigurationButton.setName("MailConfiguration");
		
		// Non editable fields
		computerName = new JLabel();
		computerID = createNonEditableJTextField();
		softwareVersion = new JLabel();
		buildDate = new JLabel();

		// Server ports
		licensingPort = new TextField("LicensingPort", "", 0, null, portConsumer, null);
		adminPort = new TextField("AdminPort", "", 0, null, portConsumer, null);
		failoverPort = new TextField("FailoverPort", "", 0, null, portConsumer, null);

		// Failover host 1
		changeCluster1 = new JButton("...");
		changeCluster1.setName("ChangeCluster1");
		changeCluster1.setMargin(new Insets(0, 2, 0, 2));
		changeCluster1.setToolTipText(getNls("ChangeCluster.ShortHelp"));
		clusterName1 = new TextField("ClusterName1", "", 0, null, clusterConsumer, null);
		clusterID1 = createNonEditableJTextField();

		// Failover host 2
		changeCluster2 = new JButton("...");
		changeCluster2.setName("ChangeCluster2");
		changeCluster2.setMargin(new Insets(0, 2, 0, 2));
		changeCluster2.setToolTipText(getNls("ChangeCluster.ShortHelp"));
		clusterName2 = new TextField("ClusterName2", "", 0, null, clusterConsumer, null);
		clusterID2 = createNonEditableJTextField();

		// Failover host 3
		changeCluster3 = new JButton("...");
		changeCluster3.setName("ChangeCluster3");
		changeCluster3.setMargin(new Insets(0, 2, 0, 2));
		changeCluster3.setToolTipText(getNls("ChangeCluster.ShortHelp"));
		clusterName3 = new TextField("ClusterName3", "", 0, null, clusterConsumer, null);
		clusterID3 = createNonEditableJTextField();

		// log directory
		logDir = createNonEditableJTextField();
		// When the fetch fails, refreshUI has already cancelled, so no thread is started and no
		// dialog is shown.
		if (refreshUI()) {
			// Marks all three host names for resolution and parses the port fields into newParms
			// before the thread starts.
			initTextFieldVerification();
			// start textFieldVerification thread
			hnvThread = new Thread(this);
			hnvThread.setName("TextFieldVerification");
			hnvThread.setDaemon(true);
			hnvThread.start();
			// Only buttons already inside contentPanel at this moment receive the listener; later
			// rebuilds reuse the same component objects, so listeners stay attached to those.
			setActionListener(contentPanel);

			Button[] buttons = new Button[] { Button.OK, Button.Cancel, Button.Apply };
			if (hostConnection.isReadOnlyMode()) {
				// In read-only mode only the first entry, OK, is kept, and onOKButton then just
				// closes the dialog.
				buttons = Arrays.copyOf(buttons, 1);
			}
			
			JScrollPane scrollpane = new JScrollPane(contentPanel);	
			scrollpane.setBorder(null);
			scrollpane.setViewportBorder(null);
			
			createAndShowDialog(parent, "ServerConfigurationDialog", getNls("Title"), null, scrollpane, false, buttons);

		}
	}

	@Override
	protected void onDialogShow() {
		super.onDialogShow();
		// The Apply button exists once the dialog is shown, so its enabled state is set here to
		// match whether anything differs yet.
		updateApplyButton();
	}
	
	@Override
	public void windowClosed(WindowEvent e) {
		super.windowClosed(e);
		// Ends the verification thread however the window was closed; stopRequired returns at once
		// if it already ran.
		stopRequired();
	}

	/**
	 * Lays out centerPanel as a label column and a value column, with rows counted by gridy, which
	 * is incremented on the last cell of each row. It is called again by serverModePerformed, so
	 * it must rely only on component state and newParms.
	 */
	private void buildContentPanel() {
		// Server abilities are applied first; the read-only branch below then disables these
		// fields regardless of them.
		automaticRecycle.setEnabled(hostConnection.hasAbility(IAdminChannel.Abilities.AutomaticRecycle));
		enableRemoteAdminRestricted.setEnabled(hostConnection.hasAbility(IAdminChannel.Abilities.RestrictedRemoteAdmin));
		enableOffline.setEnabled(hostConnection.hasAbility(IAdminChannel.Abilities.GlobalOfflineDisabling));

		if (hostConnection.isReadOnlyMode()) {
			licensingPort.setEnabled(false);
			adminPort.setEnabled(false);
			standAloneButton.setEnabled(false);
			failoverButton.setEnabled(false);
			failoverPort.setEnabled(false);
			changeCluster1.setEnabled(false);
			clusterName1.setEnabled(false);
			changeCluster2.setEnabled(false);
			clusterName2.setEnabled(false);
			changeCluster3.setEnabled(false);
			clusterName3.setEnabled(false);
			enableRemoteAdminNone.setEnabled(false);
			enableRemoteAdminRestricted.setEnabled(false);
			enableRemoteAdminFull.setEnabled(false);
			enableLicenseStats.setEnabled(false);
			automaticRecycle.setEnabled(false);
			enableOffline.setEnabled(false);
			changePasswordButton.setEnabled(false);
		} else {
			// Automatic recycling and offline control are also disabled for a nomad connection,
			// even when the server reports the ability.
			if (hostConnection.isNomad()) {
				automaticRecycle.setEnabled(false);
				enableOffline.setEnabled(false);
			}
		}

		centerPanel = new JPanel();

		GridBagLayout gridbag = new GridBagLayout();
		centerPanel.setLayout(gridbag);

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.weighty = 0;
		constraints.weightx = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.insets = new Insets(3, 10, 3, 5);

		int gridy = 0;
		constraints.gridx = 0;
		constraints.gridy = gridy++;
		constraints.gridwidth = 3;
		constraints.gridheight = 1;
		// The status line spans three columns above all other rows.
		gridbag.setConstraints(info, constraints);
		centerPanel.add(info);
		constraints.gridwidth = 1;

		constraints.gridx = 0;
		constraints.gridy = gridy;
		gridbag.setConstraints(computerNameLabel, constraints);
		centerPanel.add(computerNameLabel);
		constraints.gridx = 1;
		constraints.gridy = gridy++;
		gridbag.setConstraints(computerName, constraints);
		centerPanel.add(computerName);
		
		constraints.gridx = 0;
		constraints.gridy = gridy;
		gridbag.setConstraints(computerIDLabel, constraints);
		centerPanel.add(computerIDLabel);
		constraints.gridx = 1;
		constraints.gridy = gridy++;
		gridbag.setConstraints(computerID, constraints);
		centerPanel.add(computerID);
		
		constraints.gridx = 0;
		constraints.gridy = gridy;
		gridbag.setConstraints(softwareVersionLabel, constraints);
		centerPanel.add(softwareVersionLabel);
		constraints.gridx = 1;
		constraints.gridy = gridy++;
		gridbag.setConstraints(softwareVersion, constraints);
		centerPanel.add(softwareVersion);
		
		// The build date row is added only when refreshUI set a date, which it does before calling
		// updateSwing and only when the generation date is non-zero.
		if (buildDate.getText() != null && buildDate.getText().length() > 0) {
			constraints.gridx = 0;
			constraints.gridy = gridy;
			gridbag.setConstraints(buildDateLabel, constraints);
			centerPanel.add(buildDateLabel);
			constraints.gridx = 1;
			constraints.gridy = gridy++;
			gridbag.setConstraints(buildDate, constraints);
			centerPanel.add(buildDate);
		}

		// A top inset of 10 pixels separates the port group from the general information above it.
		constraints.insets = new Insets(10, 10, 3, 5);

		constraints.gridx = 0;
		constraints.gridy = gridy;
		gridbag.setConstraints(adminPortLabel, constraints);
		centerPanel.add(adminPortLabel);
		constraints.gridx = 1;
		constraints.gridy = gridy++;
		gridbag.setConstraints(adminPort, constraints);
		centerPanel.add(adminPort);
		
		constraints.gridx = 0;
		constraints.gridy = gridy;
		gridbag.setConstraints(licensingPortLabel, constraints);
		centerPanel.add(licensingPortLabel);
		constraints.gridx = 1;
		constraints.gridy = gridy++;
		gridbag.setConstraints(licensingPort, constraints);
		centerPanel.add(licensingPort);

		constraints.insets = new Insets(3, 10, 3, 5);

		// NONE with WEST keeps the button at its natural width, left aligned, across two columns.
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.gridx = 0;
		constraints.gridy = gridy++;
		constraints.gridwidth = 2;
		gridbag.setConstraints(changePasswordButton, constraints);
		centerPanel.add(changePasswordButton);
		
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.gridwidth = 1;

		// line 5
		constraints.gridx = 0;
		constraints.gridy = gridy++;
		gridbag.setConstraints(enableRemoteAdmin, constraints);
		centerPanel.add(enableRemoteAdmin);
		// line 5-1
		constraints.insets = new Insets(0, 20, 0, 0);
		constraints.gridx = 0;
		constraints.gridy = gridy++;
		gridbag.setConstraints(enableRemoteAdminNone, constraints);
		centerPanel.add(enableRemoteAdminNone);
		// line 5-2
		constraints.gridx = 0;
		constraints.gridy = gridy++;
		gridbag.setConstraints(enableRemoteAdminRestricted, constraints);
		centerPanel.add(enableRemoteAdminRestricted);
		// line 5-3
		constraints.insets = new Insets(0, 20, 10, 5);
		constraints.gridx = 0;
		constraints.gridy = gridy++;
		gridbag.setConstraints(enableRemoteAdminFull, constraints);
		centerPanel.add(enableRemoteAdminFull);
		constraints.insets = new Insets(3, 10, 3, 5);
		// line 6
		constraints.gridx = 0;
		constraints.gridy = gridy++;
		constraints.gridwidth = 2;
		gridbag.setConstraints(enableOffline, constraints);
		centerPanel.add(enableOffline);
		// line 7
		constraints.gridy = gridy++;
		gridbag.setConstraints(enableLicenseStats, constraints);
		centerPanel.add(enableLicenseStats);
		// line 8
		constraints.gridy = gridy++;
		gridbag.setConstraints(automaticRecycle, constraints);
		centerPanel.add(automaticRecycle);
		// line 9
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.gridy = gridy++;
		gridbag.setConstraints(licenseUsageTracingFlagsButton, constraints);
		centerPanel.add(licenseUsageTracingFlagsButton);
		// only enable License usage tracing flag configuration if supported by
		// server
		licenseUsageTracingFlagsButton.setEnabled(
				hostConnection.hasAbility(IAdminChannel.Abilities.LicenseUsage_tracing));
		// line 10
		constraints.gridy = gridy++;
		gridbag.setConstraints(mailConfigurationButton, constraints);
		centerPanel.add(mailConfigurationButton);
		// only enable Mail Configuration if supported by server
		mailConfigurationButton.setEnabled(
				hostConnection.hasAbility(IAdminChannel.Abilities.MailConfig));

		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.insets = new Insets(10, 10, 3, 5);
		constraints.gridy = gridy++;
		constraints.gridwidth = 3;
		// Giving the log directory the label's preferred size stops a long path from widening the
		// dialog; the full path is in the tooltip set by refreshUI.
		logDir.setPreferredSize(computerIDLabel.getPreferredSize());
		gridbag.setConstraints(logDir, constraints);
		centerPanel.add(logDir);

		// A nomad connection shows an explanatory label instead of the standalone and failover
		// choices.
		if (hostConnection.isNomad()) {
			JLabel label = new JLabel(getNls("Nomad.Title"));
			constraints.gridy = gridy++;
			constraints.gridwidth = 2;
			gridbag.setConstraints(label, constraints);
			centerPanel.add(label);
		} else {
			constraints.gridy = gridy++;
			constraints.gridwidth = 2;
			gridbag.setConstraints(standAloneButton, constraints);
			centerPanel.add(standAloneButton);

			constraints.insets = new Insets(0, 10, 0, 5);
			constraints.gridy = gridy++;
			constraints.gridwidth = 2;
			gridbag.setConstraints(failoverButton, constraints);
			centerPanel.add(failoverButton);
		}

		// Failover rows appear only in failover mode; serverModePerformed sets the mode in
		// newParms before rebuilding, so a mode switch adds or removes these rows.
		if (newParms.isFailoverMode()) {
			constraints.insets = new Insets(10, 10, 3, 5);

			constraints.gridx = 0;
			constraints.gridy = gridy;
			constraints.gridwidth = 1;
			gridbag.setConstraints(failoverPortLabel, constraints);
			centerPanel.add(failoverPortLabel);
			constraints.gridx = 1;
			constraints.gridy = gridy++;
			gridbag.setConstraints(failoverPort, constraints);
			centerPanel.add(failoverPort);

			constraints.gridx = 0;
			constraints.gridy = gridy;
			gridbag.setConstraints(computerNamesLabel, constraints);
			centerPanel.add(computerNamesLabel);
			constraints.gridx = 1;
			constraints.gridy = gridy++;
			gridbag.setConstraints(computerIDsLabel, constraints);
			centerPanel.add(computerIDsLabel);

			// allow the user to change a failover host if the server is
			// licensed and supports failover repair
			boolean allowHostnameChange = hostConnection.getServerConnection().hasLicense()
					&& hostConnection.hasAbility(IAdminChannel.Abilities.Failover_repair);

			constraints.gridx = 0;
			constraints.gridy = gridy;
			gridbag.setConstraints(clusterName1, constraints);
			centerPanel.add(clusterName1);
			constraints.gridx = 1;
			constraints.gridy = gridy++;
			// With hostname change allowed, the host's ID and its "..." button share one cell in a
			// horizontal box; otherwise the ID alone fills the cell.
			if (allowHostnameChange) {
				Box box = Box.createHorizontalBox();
				box.add(clusterID1);
				box.add(changeCluster1);
				gridbag.setConstraints(box, constraints);
				centerPanel.add(box);
			} else {
				gridbag.setConstraints(clusterID1, constraints);
				centerPanel.add(clusterID1);
			}

			constraints.gridx = 0;
			constraints.gridy = gridy;
			gridbag.setConstraints(clusterName2, constraints);
			centerPanel.add(clusterName2);
			constraints.gridx = 1;
			constraints.gridy = gridy++;
			if (allowHostnameChange) {
				Box box = Box.createHorizontalBox();
				box.add(clusterID2);
				box.add(changeCluster2);
				gridbag.setConstraints(box, constraints);
				centerPanel.add(box);
			} else {
				gridbag.setConstraints(clusterID2, constraints);
				centerPanel.add(clusterID2);
			}

			constraints.gridx = 0;
			constraints.gridy = gridy;
			gridbag.setConstraints(clusterName3, constraints);
			centerPanel.add(clusterName3);
			constraints.gridx = 1;
			constraints.gridy = gridy++;
			if (allowHostnameChange) {
				Box box = Box.createHorizontalBox();
				box.add(clusterID3);
				box.add(changeCluster3);
				gridbag.setConstraints(box, constraints);
				centerPanel.add(box);
			} else {
				gridbag.setConstraints(clusterID3, constraints);
				centerPanel.add(clusterID3);
			}
		}

		// The advanced button needs the AdminMain.advancedProperties switch and at least one
		// licensing parameter from the server.
		if (AdminMain.advancedProperties && currentParameters != null && !currentParameters.isEmpty()) {
			// line x
			constraints.fill = GridBagConstraints.NONE;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.gridx = 0;
			constraints.gridy = gridy++;
			constraints.gridwidth = 2;
			gridbag.setConstraints(advancedButton, constraints);
			centerPanel.add(advancedButton);
		}
		
		// centerPanel sits at WEST of a BorderLayout, so it keeps its preferred width when the
		// dialog is wider.
		contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(centerPanel, BorderLayout.WEST);
	}

	/**
	 * Fetches the configuration with an IGetConfig message inside hostConnection.executeTask; a
	 * false result cancels the dialog, which also stops the verification thread. Calling it again
	 * replaces newParms with a fresh clone of the server values, dropping any unsent edits to
	 * newParms.
	 */
	private boolean refreshUI() {
		boolean executeTask = hostConnection.executeTask(() -> {
			try {
				IGetConfig getConfig = (IGetConfig) hostConnection
						.executeMessage(getMessageFactory().createMessage(IGetConfig.class));
				currentParms = getConfig.getServerParameters();
				// Edits go to the clone, so currentParms keeps the server values that
				// parameterHasChanged compares against.
				newParms = (ServerParametersStruct) currentParms.clone();
				if (hostConnection.getGenerationDate() != 0) {
					buildDate.setText(Misc.toLocaleDateTimeFormat(hostConnection.getGenerationDate()));
				}
				currentParameters = getConfig.getLicensingParameters();
				updateSwing();
				setText(logDir, getNls("LogDirectory.Title") + getConfig.getLogDirectory());
				logDir.setToolTipText(getConfig.getLogDirectory());
			} catch (CloneNotSupportedException e) {
			}
		});
		if (!executeTask) {
			onCancelButton();
		}
		return executeTask;
	}
	
	/**
	 * Builds the layout on first call and then copies newParms into the widgets, deriving display
	 * values for ports that are not ready.
	 */
	private void updateSwing() {
		if (contentPanel == null) {
			buildContentPanel();
		}
		
		int adminPort = newParms.getAdminPort();
		int licensingPort = newParms.getLicensingPort();
		int failoverPort = newParms.getFailoverPort();
		
		info.setText("");
		// A licensing port of -1 is shown as the admin port plus one, and a failover port of -1 as
		// the licensing port plus one. With admin 4000 and both others -1, the fields show 4001
		// and 4002 in pale yellow; verifyPort later writes these field values into newParms.
		if (licensingPort == -1 /*NOT READY*/) {
			licensingPort = adminPort + 1;
			this.licensingPort.setBackground(new Color(255, 253, 208)); // pale yellow
			info.setText(getNls("NotReady.Text"));
		} else {
			this.licensingPort.setBackground(this.adminPort.getBackground());
			if (!hostConnection.getServerConnection().hasLicense()/*NO LICENSE*/) {
				info.setText(getNls("NoLicense.Text"));
			}
		}
		
		if (failoverPort == -1) {
			failoverPort = licensingPort + 1;
			this.failoverPort.setBackground(new Color(255, 253, 208)); // pale yellow
		} else {
			this.failoverPort.setBackground(this.adminPort.getBackground());
		}
		
		// General Information
		computerName.setText(newParms.getComputerName());
		setText(computerID, String.valueOf(newParms.getComputerID()));
		softwareVersion.setText(hostConnection.getServerVersion());
		// Server ports
		this.licensingPort.setText(Integer.toString(licensingPort));
		this.adminPort.setText(Integer.toString(adminPort));
		this.failoverPort.setText(Integer.toString(failoverPort));

		// Failover Servers
		setText(clusterName1, newParms.getClusterName(1));
		setText(clusterID1, targetIDToString(newParms.getClusterID(1)));
		setText(clusterName2, newParms.getClusterName(2));
		setText(clusterID2, targetIDToString(newParms.getClusterID(2)));
		setText(clusterName3, newParms.getClusterName(3));
		setText(clusterID3, targetIDToString(newParms.getClusterID(3)));

		// Selecting the button and calling serverModePerformed unselects the other mode, sets the
		// enabled state of the failover fields and records the mode; once the dialog exists it
		// also rebuilds the layout.
		JRadioButton jRadioButton = newParms.isFailoverMode() ? failoverButton : standAloneButton;
		jRadioButton.setSelected(true);
		serverModePerformed(jRadioButton);

		// When the server type cannot be changed, the mode buttons are disabled and the host names
		// are made to look like plain text.
		if (!hostConnection.getServerConnection().canChangeServerType()) {
			standAloneButton.setEnabled(false);
			failoverButton.setEnabled(false);
			setNotEditable(clusterName1);
			setNotEditable(clusterName2);
			setNotEditable(clusterName3);
		}

		// Enable remote administrator
		boolean[] remoteAdminModes = new boolean[3];
		remoteAdminModes[newParms.getEnableRemoteAdmin()] = true;
		enableRemoteAdminNone.setSelected(remoteAdminModes[0]);
		enableRemoteAdminRestricted.setSelected(remoteAdminModes[2]);
		enableRemoteAdminFull.setSelected(remoteAdminModes[1]);
		enableLicenseStats.setSelected(newParms.isEnableLicenseStats());
		// The checkbox shows the inverse of the disable-offline flag.
		enableOffline.setSelected(!newParms.isDisableOffline());
		// Automatic recycling shows as on whenever the retention period is positive.
		automaticRecycle.setSelected(newParms.getRetentionPeriod() > 0);
		String rwPassword = newParms.getAdminRWCredentials();
		// With no full access credentials yet, the button reads as setting a password rather than
		// changing one.
		if (rwPassword == null || rwPassword.isEmpty()) {
			changePasswordButton.setText(getNls("SetPassword.Title"));
		} else {
			changePasswordButton.setText(getNls("ChangePassword.Title"));
		}
	}

	private static String targetIDToString(ComputerId targetID) {
		// Compared by identity with the notDefined constant; any other ID is shown through
		// String.valueOf.
		return (targetID == ComputerId.notDefined) ? UNKNOWNTARGETID : String.valueOf(targetID);
	}
	
	/**
	 * Recursively walks the component tree; AbstractButton covers JButton, JRadioButton and
	 * JCheckBox, and other JComponents such as panels and Box are searched for nested buttons.
	 */
	private void setActionListener(Container container) {
		Component components[] = container.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof AbstractButton) {
				((AbstractButton) components[i]).addActionListener(this);
			} else if (components[i] instanceof JComponent) {
				setActionListener((Container) components[i]);
			}
		}
	}

	@Override
	public void actionPerformed(final ActionEvent event) {
		if (event.getSource() instanceof JButton) {
			JButton jButton = (JButton) event.getSource();
			if (jButton == changePasswordButton) {
				changePasswordPerformed();
			} else if (jButton == advancedButton) {
				advancedPerformed();
			} else if (jButton == licenseUsageTracingFlagsButton) {
				licenseUsageTracingFlagsPerformed();
			} else if (jButton == mailConfigurationButton) {
				mailConfigurationPerformed();
			}
			// checking whether jButton is from cluster buttons
			int index = Arrays.asList(changeCluster1, changeCluster2, changeCluster3).indexOf(jButton) + 1;
			if (index != 0) {
				changeFailoverHost(currentParms.getClusterName(index), currentParms.getClusterID(index));
			}
		} else {
			if (event.getSource() instanceof JCheckBox) {
				JCheckBox jCheckBox = (JCheckBox) event.getSource();
				if (jCheckBox == enableLicenseStats) {
					enableLicenseStatsPerformed();
				} else if (jCheckBox == automaticRecycle) {
					automaticRecyclePerformed();
				} else if (jCheckBox == enableOffline) {
					enableOfflinePerformed();
				}
			} else if (event.getSource() instanceof JRadioButton) {
				JRadioButton jRadioButton = (JRadioButton) event.getSource();
				if (jRadioButton == enableRemoteAdminNone) {
					// The byte values follow the mapping used by updateSwing: 0 none, 2
					// restricted, 1 full.
					enableAdminPerformed((byte) 0);
				} else if (jRadioButton == enableRemoteAdminRestricted) {
					enableAdminPerformed((byte) 2);
				} else if (jRadioButton == enableRemoteAdminFull) {
					enableAdminPerformed((byte) 1);
				} else {
					// Any other radio button is one of the two server mode buttons.
					serverModePerformed(jRadioButton);
				}
				updateApplyButton();
			}
		}
	}

	@Override
	protected void onOKButton() {
		// Short-circuit order: nothing is sent in read-only mode or without changes, and the
		// dialog stays open only when updateConfiguration fails.
		if (hostConnection.isReadOnlyMode() || !parameterHasChanged() || updateConfiguration()) {
			onCancelButton();
		}
	}

	@Override
	protected void onCancelButton() {			
		// The verification thread is stopped before the base class closes the dialog.
		stopRequired();
		super.onCancelButton();
	}

	@Override
	protected void onApplyButton() {
		// After a successful send the configuration is read again, so currentParms becomes the new
		// baseline and the Apply button turns off.
		if (updateConfiguration()) {
			refreshUI();
		}
	}

	/**
	 * Every port must lie in 1 to 65535 and be distinct; the failover port counts only in failover
	 * mode. With licensing 4001, admin 4000 and failover 4001, the distinct valid count is 2
	 * against a length of 3, so the check fails. In failover mode all three host addresses must
	 * also be resolved and distinct.
	 */
	private boolean verifyConfiguration() {
		boolean bOK = false;
		
		int[] ports = { newParms.getLicensingPort(), newParms.getAdminPort(), newParms.getFailoverPort() };
		if (!newParms.isFailoverMode()) {
			ports = new int[] { newParms.getLicensingPort(), newParms.getAdminPort() };
		}
		if ((Arrays.stream(ports).filter(ServerPropertyDialog::isValidPort).distinct().count() == ports.length)
				&& (!newParms.isFailoverMode() ||
				(Arrays.asList(address1, address2, address3).stream()
						.filter(Objects::nonNull)
						.distinct().count() == 3))) {
			bOK = true;
		}
		return bOK;
	}
	
	/**
	 * Validates first, then sends newParms and newParameters in one ISetConfig message; a
	 * server-side failure is shown through errorConfigPopup, and a failed task cancels the dialog.
	 */
	private boolean updateConfiguration() {
		if (!verifyConfiguration()) {
			JOptionPane.showMessageDialog(AdminMain.getFrame(), getNls("BadConfiguration.Text"),
					getNls("BadConfiguration.Title"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		updateResult = false;
		if (!hostConnection.executeTask(() -> {
			ISetConfig setConfig = (ISetConfig) getMessageFactory().createMessage(ISetConfig.class);
			setConfig.setServerParameters(newParms);
			setConfig.setLicensingParameters(newParameters);
			ISetConfig config = (ISetConfig) hostConnection.executeMessage(setConfig);
			if (config.isCompleted()) {
				updateResult = true;
			} else {
				errorConfigPopup(nlsPrefix, config.getErrorMessage(), config.getErrorParameters());
			}
		})) {
			onCancelButton();
		}

		if (updateResult) {
			ServerConnection serverConnection = hostConnection.getServerConnection();
			// The connection switches to the new full access credentials; the second argument is
			// true when the server lacks the hashed password ability.
			serverConnection.forceConnectionCredentials(newParms.getAdminRWCredentials(),
					!hostConnection.hasAbility(IAdminChannel.Abilities.HashedPassword));
			// a changed admin port closes the dialog, otherwise reconnect
			int oldAdminPort = hostConnection.getAdminPort();
			int adminPort = newParms.getAdminPort();
			if (oldAdminPort != adminPort) {
				serverConnection.setAdminPort(adminPort);
				onCancelButton();
			} else {
				hostConnection.executeTask(() -> {
					hostConnection.executeMessage(getMessageFactory().createMessage(IConnect.class));
				});
			}
		}
		return updateResult;
	}

	/**
	 * @param clusterName
	 * @param clusterId
	 */
	private void changeFailoverHost(final String clusterName, final ComputerId clusterId) {
		// The refreshUI call that follows reloads the server configuration, replacing newParms and
		// discarding unsent edits in this dialog.
		ChangeFailoverHostDialog changeFailoverHostDialog = new ChangeFailoverHostDialog(
				getAdminMain(), dialog, hostConnection, clusterName, clusterId);
		changeFailoverHostDialog.showDialog();
		refreshUI();
	}

	/*
	 * ------------------------------------------------------------ * change or
	 * set administrator passwords * ------------------------------------------------------------
	 */
	private void changePasswordPerformed() {
		// The password dialog edits copies; newParms gets the new credentials only on OK, and
		// nothing reaches the server until Apply or OK.
		AdminPasswordDialog adminPasswordDialog = new AdminPasswordDialog(getAdminMain(), dialog,
				hostConnection.hasAbility(IAdminChannel.Abilities.ReadOnlyCredentials),
				hostConnection.hasAbility(IAdminChannel.Abilities.HashedPassword), false);
		adminPasswordDialog.setFullAccessPassword(newParms.getAdminRWCredentials());
		adminPasswordDialog.setRestrictedAccessPassword(newParms.getAdminROCredentials());
		adminPasswordDialog.showDialog();
		if (adminPasswordDialog.isOKSelected()) {
			newParms.setAdminRWCredentials(adminPasswordDialog.getFullAccessPassword());
			newParms.setAdminROCredentials(adminPasswordDialog.getRestrictedAccessPassword());
			updateApplyButton();
		}
	}

	private void advancedPerformed() {
		// In read-only mode the licensing parameters dialog is opened read-only; its result is
		// stored only on OK.
		LicensingParametersDialog licensingParametersDialog = new LicensingParametersDialog(getAdminMain(), dialog,
				hostConnection.isReadOnlyMode());
		licensingParametersDialog.setCurrentParameters(currentParameters);
		licensingParametersDialog.showDialog();
		if (licensingParametersDialog.isOKSelected()) {
			newParameters = licensingParametersDialog.getNewLicensingParameters();
			updateApplyButton();
		}
	}

	private void licenseUsageTracingFlagsPerformed() {
		// Tracing flags are handled by their own dialog with the host connection, outside this
		// dialog's Apply state.
		LicenseUsageTracingFlagsDialog d = new LicenseUsageTracingFlagsDialog(getAdminMain(), dialog, hostConnection);
		d.showDialog();
	}

	private void mailConfigurationPerformed() {
		// Mail settings are handled by their own dialog with the host connection, outside this
		// dialog's Apply state.
		MailConfigDialog d = new MailConfigDialog(getAdminMain(), dialog, hostConnection);
		d.showDialog();
	}

	/*
	 * ------------------------------------------------------------ * set Enable
	 * remote administrator flag (0 = none, 1 = full, 2 = restricted)
	 * ------------------------------------------------------------
	 */
	private void enableAdminPerformed(final byte enable) {
		// No ButtonGroup joins these buttons, so all three selection states are set here to keep
		// exactly one selected.
		enableRemoteAdminNone.setSelected(enable == 0);
		enableRemoteAdminRestricted.setSelected(enable == 2);
		enableRemoteAdminFull.setSelected(enable == 1);
		newParms.setEnableRemoteAdmin(enable);
		updateApplyButton();
	}

	/*
	 * ------------------------------------------------------------ * set Enable
	 * licence statistic flag * ------------------------------------------------------------
	 */
	private void enableLicenseStatsPerformed() {
		newParms.setEnableLicenseStats(enableLicenseStats.isSelected());
		updateApplyButton();
	}

	private void enableOfflinePerformed() {
		// The checkbox means offline is enabled, so its inverse is stored as the disable flag.
		newParms.setDisableOffline(!enableOffline.isSelected());
		updateApplyButton();
	}

	/*
	 * ------------------------------------------------------------ * set Enable
	 * automatic recycle flag * ------------------------------------------------------------
	 */
	private void automaticRecyclePerformed() {
		// Unchecking stores 0. Checking restores the server's period when it is positive, for
		// example 30 stays 30; a server period of 0 becomes 1.
		long period = currentParms.getRetentionPeriod();
		newParms.setRetentionPeriod(!automaticRecycle.isSelected() ? 0 : period > 0 ? period : 1);
		updateApplyButton();
	}

	/*
	 * ------------------------------------------------------------ * toggled
	 * failover button * ------------------------------------------------------------
	 */
	private void serverModePerformed(JRadioButton jRadioButton) {
		// The mode buttons have no ButtonGroup either, so the other button is set to the opposite
		// of the clicked one.
		JRadioButton unselect = null;
		if (jRadioButton == standAloneButton) {
			unselect = failoverButton;
		} else {
			unselect = standAloneButton;
		}
		unselect.setSelected(!jRadioButton.isSelected());
		JComponent components[] = new JComponent[] {
				failoverPortLabel, failoverPort,
				computerNamesLabel, computerIDsLabel,
				clusterName1, clusterID1,
				clusterName2, clusterID2,
				clusterName3, clusterID3
		};
		// Failover fields are enabled only in failover mode and only for a full access connection.
		boolean bEnable = failoverButton.isSelected() && hostConnection.isFullAccess();
		for (int i = 0; i < components.length; i++) {
			components[i].setEnabled(bEnable);
		}
		
		// Update the modified parms with the selected server mode.
		newParms.setFailoverMode(failoverButton.isSelected());

		// Update the UI if the dialog is created.
		if (dialog != null) {
			// The old panel is removed from its parent, rebuilt with the mode just stored in
			// newParms, added back at CENTER, and pack resizes the dialog to the new set of rows.
			Container container = contentPanel.getParent();
			container.remove(contentPanel);
			buildContentPanel();
			container.add(contentPanel, BorderLayout.CENTER);
			dialog.pack();
		}
	}

	/* ---------------------------------------------------------- */
	/* Apply button */
	/* ---------------------------------------------------------- */
	private void updateApplyButton() {
		// applyButton is null until the base dialog creates it; the state is changed only when it
		// differs.
		boolean bEnable = parameterHasChanged();
		if (applyButton != null && applyButton.isEnabled() != bEnable) {
			applyButton.setEnabled(bEnable);
		}
	}

	/**
	 * The failover port counts only in failover mode, so a stale failover port does not enable
	 * Apply in standalone mode. When no server field differs, the advanced licensing parameters
	 * decide.
	 */
	private boolean parameterHasChanged() {
		if (newParms.getLicensingPort() != currentParms.getLicensingPort()
				|| newParms.getAdminPort() != currentParms.getAdminPort()
				|| (newParms.isFailoverMode() && newParms.getFailoverPort() != currentParms.getFailoverPort())
				|| !newParms.getClusterName(1).equals(currentParms.getClusterName(1))
				|| !newParms.getClusterName(2).equals(currentParms.getClusterName(2))
				|| !newParms.getClusterName(3).equals(currentParms.getClusterName(3))
				|| newParms.isFailoverMode() != currentParms.isFailoverMode()
				|| newParms.getEnableRemoteAdmin() != currentParms.getEnableRemoteAdmin()
				|| newParms.isEnableLicenseStats() != currentParms.isEnableLicenseStats()
				|| newParms.isDisableOffline() != currentParms.isDisableOffline()
				|| newParms.getRetentionPeriod() != currentParms.getRetentionPeriod()
				|| !newParms.getAdminRWCredentials().equals(currentParms.getAdminRWCredentials())
				|| !newParms.getAdminROCredentials().equals(currentParms.getAdminROCredentials())) {
			return true;
		} else {
			return licensingParametersChanged();
		}
	}
	
	/**
	 * Each new parameter is looked up by name among the current ones, and the loop stops at the
	 * first value that differs; with no advanced edits the result is false.
	 */
	private boolean licensingParametersChanged() {
		boolean bRet = false;
		if (newParameters != null) {
			for (Iterator iterator = newParameters.iterator(); iterator.hasNext();) {
				LicensingParameter newParameter = (LicensingParameter) iterator.next();
				LicensingParameter currentParameter = (LicensingParameter) currentParameters.get(newParameter.getName());
				if (newParameter.getValue() != currentParameter.getValue()) {
					bRet = true;
					break;
				}
			}
		}
		return bRet;
	}

	/* ------------------------------------------------------------ */
	/* Host Name Verification */
	/* ------------------------------------------------------------ */
	private void initTextFieldVerification() {
		// All three names are marked so the thread resolves each one, one per pass, right after it
		// starts; verifyPorts then parses all port fields into newParms.
		this.clusterName1Modified
		= this.clusterName2Modified
		= this.clusterName3Modified
		= true;
		verifyPorts();
	}

	/**
	 * Returns at once when no thread runs, so the second of onCancelButton and windowClosed is
	 * harmless. bStop is set and notify called under the monitor to wake a waiting run; join waits
	 * until run finishes any name resolution it is doing.
	 */
	private void stopRequired() {
		if (hnvThread == null)
			return;

		synchronized (this) {
			bStop = true;
			this.notify();
		}

		try {
			hnvThread.join();
		} catch (InterruptedException e) {
		}
		hnvThread = null;
	}

	@Override
	public void run() {
		// Waits on this object's monitor while no name is marked; wait releases the monitor so
		// clusterChanged and stopRequired can enter. The name resolution below runs outside the
		// synchronized block, so a slow lookup does not block those callers.
		while (!bStop) {
			synchronized (this) {
				if (!clusterName1Modified
						&& !clusterName2Modified
						&& !clusterName3Modified) {
					try {
						this.wait();
					} catch (InterruptedException e) {
					}
				}
				if (bStop)
					break;
			}

			// verify cluster name
			JTextField field = null;
			InetAddress hostAddress = null;
			// A fresh list of the three stored addresses; remove(int) drops the slot being
			// checked, leaving the other two to compare against.
			List<InetAddress> addresses = new ArrayList<>(Arrays.asList(address1, address2, address3));	
			String tip = null;
			// At most one field is handled per pass, in the order 1, 2, 3; the loop comes back
			// without waiting while another is still marked.
			if (clusterName1Modified) {
				clusterName1Modified = false;
				field = clusterName1;
				newParms.setClusterName(1, field.getText());
				hostAddress = address1 = getInetAddress(field.getText());
				addresses.remove(0);
			} else if (clusterName2Modified) {
				clusterName2Modified = false;
				field = clusterName2;
				newParms.setClusterName(2, field.getText());
				hostAddress = address2 = getInetAddress(field.getText());
				addresses.remove(1);
			} else if (clusterName3Modified) {
				clusterName3Modified = false;
				field = clusterName3;
				newParms.setClusterName(3, field.getText());
				hostAddress = address3 = getInetAddress(field.getText());
				addresses.remove(2);
			}
			if (field != null) {
				Color color = Color.black;
				// An unresolved name gets the first error tip, a name resolving to the same
				// address as another host gets the second; a valid name returns to black text with
				// no tooltip.
				if (hostAddress == null) {
					tip = "ErrorHost1.ShortHelp";
				} else {
					for (InetAddress inetAddress : addresses) {
						if (hostAddress.equals(inetAddress)) {
							tip = "ErrorHost2.ShortHelp";
						}
					}
				}

				if (tip != null) {
					tip = getNls(tip);
					color = Color.red;
				}
				field.setForeground(color);
				field.setToolTipText(tip);
				updateApplyButton();
			}
		}
	}

	/**
	 * Marks the given host field for the verification thread and wakes it; a field other than the
	 * three host fields is ignored.
	 */
	private void clusterChanged(JTextField textField) {
		synchronized (this) {
			if (textField == clusterName1) {
				clusterName1Modified = true;
				this.notify();
			} else if (textField == clusterName2) {
				clusterName2Modified = true;
				this.notify();
			} else if (textField == clusterName3) {
				clusterName3Modified = true;
				this.notify();
			}
		}
	}

	/**
	 * Parses the field, stores the value in newParms even when invalid so verifyConfiguration
	 * rejects it later, then checks for duplicate ports. Text that does not parse becomes -1,
	 * which fails isValidPort.
	 */
	private void verifyPort(JTextField source) {
		String tip = null;
		int port = -1;
		try {
			port = Integer.parseInt(source.getText());
		} catch (NumberFormatException e) {
		}
		if (!isValidPort(port)) {
			tip = "ErrorPort1.ShortHelp";
		}

		if (source == licensingPort) {
			newParms.setLicensingPort(port);
		} else if (source == adminPort) {
			newParms.setAdminPort(port);
		} else if (source == failoverPort) {
			newParms.setFailoverPort(port);
		}

		// verify the ports are distinct
		int licensingPort = newParms.getLicensingPort();
		int adminPort = newParms.getAdminPort();
		// In standalone mode the failover slot is Integer.MAX_VALUE, outside the valid port range,
		// so only the two other ports are compared. The duplicate tip overrides the range tip:
		// admin and licensing fields both unparsable give -1 == -1.
		int failoverPort = (newParms.isFailoverMode()
				? newParms.getFailoverPort()
				: Integer.MAX_VALUE);
		if ((licensingPort == adminPort)
				|| (licensingPort == failoverPort)
				|| (adminPort == failoverPort)) {
			tip = "ErrorPort2.ShortHelp";
		}

		// Only the field just checked is recoloured; another field flagged earlier keeps its
		// colour until it is checked again.
		if (source != null) {
			Color color = Color.black;
			if (tip != null) {
				tip = getNls(tip);
				color = Color.red;
			}
			source.setForeground(color);
			source.setToolTipText(tip);
			updateApplyButton();
		}
	}

	private static final boolean isValidPort(int port) {
		// Valid ports are 1 to 65535 inclusive, the TCP and UDP range without port 0.
		return (port > 0) && (port <= 65535); 
	}


	/* ------------------------------------------------------------ */
	private void verifyPorts() {
		// Called in this order, each check sees the ports stored by the earlier calls, so the
		// failover field is compared with both parsed values.
		verifyPort(licensingPort);
		verifyPort(adminPort);
		verifyPort(failoverPort);
	}

	/* ------------------------------------------------------------ */
	private static InetAddress getInetAddress(final String hostName) {
		InetAddress result = null;
		try {
			// InetAddress.getByName may do a DNS lookup, which is why only the background thread
			// calls this; an unknown host gives null.
			result = InetAddress.getByName(hostName);
		} catch (UnknownHostException e) {
		}
		return result;
	}

	/*
	 * ------------------------------------------------------------ * error popup *
	 * ------------------------------------------------------------
	 */
	public static void errorConfigPopup(final String prefix, String errorCode, String[] errorParameters) {
		// The message key joins the prefix, the server's error code and ".Text", and the
		// parameters fill the message; prefix "P" with code "E1" looks up "P.E1.Text", with the
		// title from "P.UpdateConfiguration.Error.Title".
		String title = AdminMain.getNls(prefix + ".UpdateConfiguration.Error.Title");
		String message = AdminMain.getNls(prefix + '.' + errorCode + ".Text", (Object[]) errorParameters);
		JOptionPane.showMessageDialog(AdminMain.getFrame(), message, title, JOptionPane.ERROR_MESSAGE);
	}
}
