/*
 * Builds a modal Swing dialog that loads a license server's configuration through a
 * HostConnection, lets the user edit it, and sends it back. The editable settings are the ports,
 * stand-alone or failover mode with three cluster host names, the remote administration level,
 * offline use, statistics, automatic recycle and the credentials. refreshUI fetches the
 * configuration into currentParms and a clone, newParms; every edit changes only newParms, and
 * haveParametersChanged compares the two to enable Apply. A daemon thread resolves edited cluster
 * host names, woken through wait/notify on this object by the document listeners, and hands each
 * result back to the event thread. stopRequired ends that thread and is called on every path that
 * closes the dialog.
 */
package com.lanvebex.licensing.adminui.impl;

import com.lanvebex.licensing.admin.interfaces.IAdminMessageFactory;
import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IGetConfig;
import com.lanvebex.licensing.admin.interfaces.ISetConfig;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUIDialog;
import com.lanvebex.licensing.adminui.DialogButtonPanel;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.adminui.LicenseUsageTracingFlagsDialog;
import com.lanvebex.licensing.adminui.LicensingParametersDialog;
import com.lanvebex.licensing.adminui.MailConfigDialog;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.data.LicensingParameter;
import com.lanvebex.licensing.data.LicensingParameters;
import com.lanvebex.licensing.data.ServerParametersStruct;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;
import com.lanvebex.licensing.util.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * One instance serves as the action listener for every button in the dialog, as the document
 * listener for the port and cluster name fields, and as the Runnable body of the host name lookup
 * thread.
 */
public class ServerPropertyDialog extends AdminUIDialog implements
        ActionListener, Runnable, DocumentListener {
    /**
     * Displayed in a cluster ID field when the server reports that node's ID as -1.
     */
    private static final String UNKNOWNTARGETID = "???-????????????????";

    /**
     * Stays null until showDialog has loaded the configuration and built the window; refreshUI,
     * updateConfiguration and serverModePerformed test it before disposing or repacking.
     */
    private JDialog propertyDialog;

    private JButton dialogButtonOK;
    /**
     * Cancel and Apply are only created outside read-only mode and stay null otherwise, which is
     * why updateApplyButton tests dialogButtonApply for null.
     */
    private JButton dialogButtonCancel;
    private JButton dialogButtonApply;

    private JPanel contentPanel;

    private JLabel computerNameLabel;
    private JLabel computerName;
    private JLabel computerIDLabel;
    /**
     * Declared as JComponent because createNonEditableJTextField returns a JTextField or a JLabel
     * depending on the look and feel; the static setText handles both.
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

    private DialogButtonPanel buttonsPanel;

    private JLabel info;
    private JPanel centerPanel;

    /**
     * stopRequired sets this back to null after the join, so a second stop call returns at once.
     */
    private Thread hnvThread; // host name verifier thread

    /**
     * Server state as last loaded by refreshUI; the baseline for haveParametersChanged, and the
     * source of the old values used by the cluster change buttons and automaticRecyclePerformed.
     */
    private ServerParametersStruct currentParms;
    /**
     * Clone of currentParms that receives every edit from the controls and is what
     * updateConfiguration sends.
     */
    private ServerParametersStruct newParms;
    private LicensingParameters currentParameters;
    /**
     * Stays null until the advanced dialog returns OK; updateConfiguration then passes it to the
     * set-config message.
     */
    private LicensingParameters newParameters;
    private HostConnection hostConnection;

    private JFrame parent;

    /**
     * Results of the latest lookup for each cluster name, null when the name did not resolve;
     * verifyConfiguration needs all three non-null and pairwise different in failover mode.
     */
    private InetAddress address1;
    private InetAddress address2;
    private InetAddress address3;

    /**
     * Set under the object lock by documentChanged and cleared by the lookup thread, one field per
     * pass; initTextFieldVerification sets all three so the names present at load time get
     * resolved.
     */
    private boolean clusterName1Modified;
    private boolean clusterName2Modified;
    private boolean clusterName3Modified;
    private Document clusterDocument1;
    private Document clusterDocument2;
    private Document clusterDocument3;

    private Document licensingPortDocument;
    private Document adminPortDocument;
    private Document failoverPortDocument;

    /**
     * Set under the lock by stopRequired; run checks it both at the top of its loop and right
     * after waking.
     */
    private boolean bStop;

    /**
     * Constructor to ask for server properties.
     *
     * @param adminMain
     * @param parent
     * @param hostConnection
     */

    public ServerPropertyDialog(AdminMain adminMain, JFrame parent,
            HostConnection hostConnection) {
        super(adminMain, "ServerProperty");

        this.parent = parent;
        this.hostConnection = hostConnection;
    }

    /**
     * A simple non editable text field that looks like a label.
     */

    private static final JComponent createNonEditableJTextField() {
        // Outside a look and feel whose name contains "GTK", a read-only borderless JTextField is
        // returned; under GTK a plain JLabel is used instead.
        if (UIManager.getLookAndFeel().getName().indexOf("GTK") == -1) {
            JTextField c = new JTextField();

            c.setEditable(false);
            c.setBorder(BorderFactory.createEmptyBorder());
            c.setOpaque(false);
            // A color with alpha 0 gives the field a fully transparent background, together with
            // setOpaque(false).
            c.setBackground(new Color(0, 0, 0, 0));

            return c;
        } else
            return new JLabel();
    }

    /**
     * Set the text of a field. Whether if is a JLabel (like a JTextField for
     * GTK LAF) or really a JTextField.
     *
     * @param c
     * @param text
     */

    private static final void setText(JComponent c, String text) {
        // Components that are neither a JTextField nor a JLabel are silently ignored.
        if (c instanceof JTextField) {
            JTextField tf = (JTextField) c;

            tf.setText(text);
            // Moves the caret to the start so the beginning of a long value stays visible instead
            // of its end.
            tf.setCaretPosition(0);
        } else if (c instanceof JLabel) {
            JLabel label = (JLabel) c;

            label.setText(text);
        }
    }

    /**
     * Set a text field non editable.
     *
     * @param c
     */

    private static final void setNotEditable(final JTextField c) {
        c.setEditable(false);
        // The 5-pixel left and right padding keeps the text off the edges once the border is
        // removed.
        c.setBorder(new EmptyBorder(0, 5, 0, 5));
        c.setOpaque(false);
        c.setBackground(new Color(0, 0, 0, 0));
    }

    /**
     * Build and show the dialog.
     *
     */
    public void showDialog() {
       
      // Every component is created before refreshUI runs, because updateSwing and
      // buildContentPanel read and lay them out.
      info = new JLabel();

      computerNameLabel = new JLabel(getNls("ComputerName.Title"));
      computerIDLabel = new JLabel(getNls("ComputerID.Title"));
      softwareVersionLabel = new JLabel(getNls("SoftwareVersion.Title"));
      buildDateLabel = new JLabel(getNls("BuildDate.Title"));
      licensingPortLabel = new JLabel(getNls("LicensingPort.Title"));
      adminPortLabel = new JLabel(getNls("AdminPort.Title"));
      failoverPortLabel = new JLabel(getNls("FailoverPort.Title"));

      standAloneButton = new JRadioButton(getNls("StandAlone.Title"));
      standAloneButton.setName("StandAlone");
      failoverButton = new JRadioButton(getNls("Failover.Title"));
      failoverButton.setName("Failover");

      computerNamesLabel = new JLabel(getNls("ComputerNames.Title"));
      computerIDsLabel = new JLabel(getNls("ComputerIDs.Title"));

      enableRemoteAdmin = new JLabel(getNls("EnableRemoteAdmin.Title"));
      enableRemoteAdminNone = new JRadioButton(
              getNls("EnableRemoteAdminNone.Title"));

      enableRemoteAdminNone.setName("EnableRemoteAdminNone");

      enableRemoteAdminRestricted = new JRadioButton(
              getNls("EnableRemoteAdminRestricted.Title"));

      enableRemoteAdminRestricted.setName("EnableRemoteAdminRestricted");

      enableRemoteAdminFull = new JRadioButton(
              getNls("EnableRemoteAdminFull.Title"));
      enableRemoteAdminFull.setName("EnableRemoteAdminFull");

      enableLicenseStats = new JCheckBox(getNls("EnableLicenseStats.Title"));
      enableLicenseStats.setName("EnableLicenseStats");
   
      enableOffline = new JCheckBox(getNls("EnableOffline.Title"));
      enableOffline.setName("EnableOffline");

      changePasswordButton = new JButton(getNls("ChangePassword.Title"));
      changePasswordButton.setName("ChangePassword");

      advancedButton = new JButton(getNls("Advanced.Title"));
      advancedButton.setName("Advanced");

      licenseUsageTracingFlagsButton = new JButton(
              getNls("LicenseUsageTracingFlags.Title"));
      licenseUsageTracingFlagsButton.setName("LicenseUsageTracing");

      automaticRecycle = new JCheckBox(getNls("AutomaticRecycle.Title"));
      automaticRecycle.setName("AutomaticRecycle");

      mailConfigurationButton = new JButton(getNls("MailConfiguration.Title"));
      mailConfigurationButton.setName("MailConfiguration");

      computerName = new JLabel();
      computerID = createNonEditableJTextField();
      softwareVersion = new JLabel();
      buildDate = new JLabel();

      licensingPort = new JTextField();
      licensingPort.setName("LicensingPort");
      adminPort = new JTextField();
      adminPort.setName("AdminPort");
      failoverPort = new JTextField();
      failoverPort.setName("FailoverPort");

      changeCluster1 = new JButton("..."); // NLS
      changeCluster1.setName("ChangeCluster1");
      changeCluster1.setMargin(new Insets(0, 2, 0, 2));
      changeCluster1.setToolTipText(getNls("ChangeCluster.ShortHelp"));
      clusterName1 = new JTextField();
      clusterName1.setName("ClusterName1");
      clusterID1 = createNonEditableJTextField();

      changeCluster2 = new JButton("..."); // NLS
      changeCluster2.setName("ChangeCluster2");
      changeCluster2.setMargin(new Insets(0, 2, 0, 2));
      changeCluster2.setToolTipText(getNls("ChangeCluster.ShortHelp"));
      clusterName2 = new JTextField();
      clusterName2.setName("ClusterName2");
      clusterID2 = createNonEditableJTextField();

      changeCluster3 = new JButton("..."); // NLS
      changeCluster3.setName("ChangeCluster3");
      changeCluster3.setMargin(new Insets(0, 2, 0, 2));
      changeCluster3.setToolTipText(getNls("ChangeCluster.ShortHelp"));
      clusterName3 = new JTextField();
      clusterName3.setName("ClusterName3");
      clusterID3 = createNonEditableJTextField();

      logDir = createNonEditableJTextField();

      // In read-only mode the panel holds only OK, so dialogButtonCancel and dialogButtonApply
      // remain null.
      if (hostConnection.isReadOnlyMode()) {
          String[] names = new String[] { "OK" }; // NLS

          buttonsPanel = new DialogButtonPanel(getAdminMain(), names);
          dialogButtonOK = buttonsPanel.getButtons()[0];
      } else {
          String[] names = new String[] { "OK", "Cancel", "Apply" }; // NLS

          buttonsPanel = new DialogButtonPanel(getAdminMain(), names);

          dialogButtonOK = buttonsPanel.getButtons()[0];
          dialogButtonCancel = buttonsPanel.getButtons()[1];
          dialogButtonApply = buttonsPanel.getButtons()[2];
      }

      // If the first load fails, nothing is shown.
      if (refreshUI()) {
          // Order matters: refreshUI has built contentPanel and filled newParms;
          // initTextFieldVerification then registers the listeners and checks the ports; the
          // thread starts before the dialog is shown because setVisible on a modal dialog blocks
          // until it is disposed.
          updateApplyButton();
          initTextFieldVerification();

          hnvThread = new Thread(this);
          hnvThread.setName("TextFieldVerification"); // NLS

          // A daemon thread does not keep the JVM running if the dialog is never closed normally.
          hnvThread.setDaemon(true);
          hnvThread.start();

          // Modal, so the setVisible(true) call at the end of this method returns only after the
          // dialog is disposed.
          propertyDialog = new JDialog(parent, getNls("Title"), true);

          propertyDialog.setName("ServerConfigurationDialog");
          propertyDialog
                  .setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
          // Both window events call stopRequired; after the first call hnvThread is null and the
          // second returns immediately.
          propertyDialog.addWindowListener(new WindowAdapter() {
              @Override
              public void windowClosed(WindowEvent e) {
                  stopRequired();
              }

              @Override
              public void windowClosing(WindowEvent e) {
                  stopRequired();
              }
          });

          propertyDialog.setResizable(false);

          propertyDialog.getContentPane().add(contentPanel, BorderLayout.CENTER);
          propertyDialog.getContentPane().add(buttonsPanel, BorderLayout.SOUTH);

          // Runs after the content and button panels are in place, so every button in the tree,
          // including the dialog buttons, reports to actionPerformed.
          setActionListener(propertyDialog);

          // With no default button, pressing Enter in a text field does not trigger OK.
          propertyDialog.getRootPane().setDefaultButton(null);
          propertyDialog.pack();

          propertyDialog.setLocationRelativeTo(parent);
          propertyDialog.setVisible(true);
      }
    }

    /**
     * Build the content of the dialog
     */

    private void buildContentPanel() {
        // Called the first time by updateSwing and again by serverModePerformed whenever the mode
        // changes; each call builds a new grid around the same component instances and replaces
        // contentPanel.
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
            enableOffline.setEnabled(false);
            changePasswordButton.setEnabled(false);
        }

        // Automatic recycle is editable only with write access and when the server reports the
        // AutomaticRecycle ability.
        if (hostConnection.isReadOnlyMode()
                || !hostConnection
                        .hasAbility(IAdminTransport.Abilities.AutomaticRecycle))
            automaticRecycle.setEnabled(false);

        // The restricted option needs the RestrictedRemoteAdmin ability, even when full access is
        // available.
        if (!hostConnection
                .hasAbility(IAdminTransport.Abilities.RestrictedRemoteAdmin))
            enableRemoteAdminRestricted.setEnabled(false);

        if (!hostConnection
                .hasAbility(IAdminTransport.Abilities.GlobalOfflineDisabling))
            enableOffline.setEnabled(false);

      centerPanel = new JPanel();

      GridBagLayout layout = new GridBagLayout();

      centerPanel.setLayout(layout);

      GridBagConstraints c = new GridBagConstraints();
      c.weighty = 0;
      c.weightx = 0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.CENTER;
      c.insets = new Insets(3, 10, 3, 5);

      // line is the current grid row; a label-value pair shares one row, and the second cell's
      // line++ moves to the next row.
      int line = 0;

      c.gridx = 0;
      c.gridy = line++;
      c.gridwidth = 3;
      c.gridheight = 1;
      layout.setConstraints(info, c);
      centerPanel.add(info);
      c.gridx = 0;
      c.gridy = line;
      c.gridwidth = 1;
      c.gridheight = 1;
      layout.setConstraints(computerNameLabel, c);
      centerPanel.add(computerNameLabel);
      c.gridx = 1;
      c.gridy = line++;
      c.gridwidth = 1;
      c.gridheight = 1;
      layout.setConstraints(computerName, c);
      centerPanel.add(computerName);

      c.gridx = 0;
      c.gridy = line;
      c.gridwidth = 1;
      c.gridheight = 1;
      layout.setConstraints(computerIDLabel, c);
      centerPanel.add(computerIDLabel);
      c.gridx = 1;
      c.gridy = line++;
      c.gridwidth = 1;
      c.gridheight = 1;
      layout.setConstraints(computerID, c);
      centerPanel.add(computerID);

      c.gridx = 0;
      c.gridy = line;
      c.gridwidth = 1;
      c.gridheight = 1;
      layout.setConstraints(softwareVersionLabel, c);
      centerPanel.add(softwareVersionLabel);
      c.gridx = 1;
      c.gridy = line++;
      c.gridwidth = 1;
      c.gridheight = 1;
      layout.setConstraints(softwareVersion, c);
      centerPanel.add(softwareVersion);

      // The build date row exists only when refreshUI has set a text, which happens only for a
      // nonzero generation date.
      if (buildDate.getText() != null && buildDate.getText().length() > 0) {
          c.gridx = 0;
          c.gridy = line;
          c.gridwidth = 1;
          c.gridheight = 1;
          layout.setConstraints(buildDateLabel, c);
          centerPanel.add(buildDateLabel);
          c.gridx = 1;
          c.gridy = line++;
          c.gridwidth = 1;
          c.gridheight = 1;
          layout.setConstraints(buildDate, c);
          centerPanel.add(buildDate);
      }

      c.insets = new Insets(10, 10, 3, 5);

      c.gridx = 0;
      c.gridy = line;
      c.gridwidth = 1;
      c.gridheight = 1;
      layout.setConstraints(adminPortLabel, c);
      centerPanel.add(adminPortLabel);
      c.gridx = 1;
      c.gridy = line++;
      c.gridwidth = 1;
      c.gridheight = 1;
      layout.setConstraints(adminPort, c);
      centerPanel.add(adminPort);

      c.gridx = 0;
      c.gridy = line;
      c.gridwidth = 1;
      c.gridheight = 1;
      layout.setConstraints(licensingPortLabel, c);
      centerPanel.add(licensingPortLabel);
      c.gridx = 1;
      c.gridy = line++;
      c.gridwidth = 1;
      c.gridheight = 1;
      layout.setConstraints(licensingPort, c);
      centerPanel.add(licensingPort);

      c.insets = new Insets(3, 10, 3, 5);
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.WEST;

      c.gridx = 0;
      c.gridy = line++;
      c.gridwidth = 2;
      c.gridheight = 1;
      layout.setConstraints(changePasswordButton, c);
      centerPanel.add(changePasswordButton);

      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.CENTER;

      c.gridx = 0;
      c.gridy = line++;
      c.gridwidth = 1;
      c.gridheight = 1;
      layout.setConstraints(enableRemoteAdmin, c);
      centerPanel.add(enableRemoteAdmin);

      c.insets = new Insets(0, 20, 0, 0);

      c.gridx = 0;
      c.gridy = line++;
      c.gridwidth = 1;
      c.gridheight = 1;
      layout.setConstraints(enableRemoteAdminNone, c);
      centerPanel.add(enableRemoteAdminNone);

      c.gridx = 0;
      c.gridy = line++;
      c.gridwidth = 1;
      c.gridheight = 1;
      layout.setConstraints(enableRemoteAdminRestricted, c);
      centerPanel.add(enableRemoteAdminRestricted);

      c.insets = new Insets(0, 20, 10, 5);

      c.gridx = 0;
      c.gridy = line++;
      c.gridwidth = 1;
      c.gridheight = 1;
      layout.setConstraints(enableRemoteAdminFull, c);
      centerPanel.add(enableRemoteAdminFull);

      c.insets = new Insets(3, 10, 3, 5);

      c.gridx = 0;
      c.gridy = line++;
      c.gridwidth = 2;
      c.gridheight = 1;
      layout.setConstraints(enableOffline, c);
      centerPanel.add(enableOffline);

      // A static flag in AdminMain decides whether the statistics checkbox is placed in the grid
      // at all.
      if (AdminMain.hasReportTab) {
          c.gridx = 0;
          c.gridy = line++;
          c.gridwidth = 2;
          c.gridheight = 1;
          layout.setConstraints(enableLicenseStats, c);
          centerPanel.add(enableLicenseStats);
      }

      c.gridx = 0;
      c.gridy = line++;
      c.gridwidth = 2;
      c.gridheight = 1;
      layout.setConstraints(automaticRecycle, c);
      centerPanel.add(automaticRecycle);

      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.WEST;

      c.gridx = 0;
      c.gridy = line++;
      c.gridwidth = 2;
      c.gridheight = 1;
      layout.setConstraints(licenseUsageTracingFlagsButton, c);
      centerPanel.add(licenseUsageTracingFlagsButton);
      // Enabled purely by server ability, independent of read-only mode; the dialog it opens
      // receives the host connection.
      licenseUsageTracingFlagsButton
              .setEnabled(hostConnection
                      .hasAbility(IAdminTransport.Abilities.LicenseUsage_tracing));

      c.gridx = 0;
      c.gridy = line++;
      c.gridwidth = 2;
      c.gridheight = 1;
      layout.setConstraints(mailConfigurationButton, c);
      centerPanel.add(mailConfigurationButton);
      mailConfigurationButton
              .setEnabled(hostConnection
                      .hasAbility(IAdminTransport.Abilities.MailConfig));

      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.CENTER;

      c.insets = new Insets(10, 10, 3, 5);

      c.gridx = 0;
      c.gridy = line++;
      c.gridwidth = 3;
      c.gridheight = 1;
      // Gives the log directory field the preferred size of a short label, so a long path does not
      // set the dialog width; the full path is in the tooltip that refreshUI sets.
      logDir.setPreferredSize(computerIDLabel.getPreferredSize());

      layout.setConstraints(logDir, c);
      centerPanel.add(logDir);

      // Failover stuff.

      c.gridx = 0;
      c.gridy = line++;
      c.gridwidth = 2;
      c.gridheight = 1;
      layout.setConstraints(standAloneButton, c);
      centerPanel.add(standAloneButton);
      c.insets = new Insets(0, 10, 0, 5);
      c.gridx = 0;
      c.gridy = line++;
      c.gridwidth = 2;
      c.gridheight = 1;
      layout.setConstraints(failoverButton, c);
      centerPanel.add(failoverButton);

      // The failover rows are only laid out in failover mode; switching mode rebuilds the grid
      // through serverModePerformed, so these rows appear or disappear.
      if (newParms.isFailoverMode()) {
          c.insets = new Insets(10, 10, 3, 5);

          c.gridx = 0;
          c.gridy = line;
          c.gridwidth = 1;
          c.gridheight = 1;
          layout.setConstraints(failoverPortLabel, c);
          centerPanel.add(failoverPortLabel);
          c.gridx = 1;
          c.gridy = line++;
          c.gridwidth = 1;
          c.gridheight = 1;
          layout.setConstraints(failoverPort, c);
          centerPanel.add(failoverPort);

          c.gridx = 0;
          c.gridy = line;
          c.gridwidth = 1;
          c.gridheight = 1;
          layout.setConstraints(computerNamesLabel, c);
          centerPanel.add(computerNamesLabel);
          c.gridx = 1;
          c.gridy = line++;
          c.gridwidth = 1;
          c.gridheight = 1;
          layout.setConstraints(computerIDsLabel, c);
          centerPanel.add(computerIDsLabel);

          // The "..." change buttons are placed next to the IDs only when the server has a license
          // and the Failover_repair ability; otherwise the buttons are not in the tree and get no
          // listener.
          boolean allowRepair = hostConnection.getServerConnection()
                  .hasLicense()
                  && hostConnection
                          .hasAbility(IAdminTransport.Abilities.Failover_repair);

          c.gridx = 0;
          c.gridy = line;
          c.gridwidth = 1;
          c.gridheight = 1;
          layout.setConstraints(clusterName1, c);
          centerPanel.add(clusterName1);
          if (allowRepair) {
              Box b = Box.createHorizontalBox();

              b.add(clusterID1);
              b.add(changeCluster1);

              c.gridx = 1;
              c.gridy = line++;
              c.gridwidth = 1;
              c.gridheight = 1;
              layout.setConstraints(b, c);

              centerPanel.add(b);
          } else {
              c.gridx = 1;
              c.gridy = line++;
              c.gridwidth = 1;
              c.gridheight = 1;
              layout.setConstraints(clusterID1, c);
              centerPanel.add(clusterID1);
          }

          c.gridx = 0;
          c.gridy = line;
          c.gridwidth = 1;
          c.gridheight = 1;
          layout.setConstraints(clusterName2, c);
          centerPanel.add(clusterName2);
          if (allowRepair) {
              Box b = Box.createHorizontalBox();

              b.add(clusterID2);
              b.add(changeCluster2);

              c.gridx = 1;
              c.gridy = line++;
              c.gridwidth = 1;
              c.gridheight = 1;
              layout.setConstraints(b, c);

              centerPanel.add(b);
          } else {
              c.gridx = 1;
              c.gridy = line++;
              c.gridwidth = 1;
              c.gridheight = 1;
              layout.setConstraints(clusterID2, c);
              centerPanel.add(clusterID2);
          }

          c.gridx = 0;
          c.gridy = line;
          c.gridwidth = 1;
          c.gridheight = 1;
          layout.setConstraints(clusterName3, c);
          centerPanel.add(clusterName3);
          if (allowRepair) {
              Box b = Box.createHorizontalBox();

              b.add(clusterID3);
              b.add(changeCluster3);

              c.gridx = 1;
              c.gridy = line++;
              c.gridwidth = 1;
              c.gridheight = 1;
              layout.setConstraints(b, c);

              centerPanel.add(b);
          } else {
              c.gridx = 1;
              c.gridy = line++;
              c.gridwidth = 1;
              c.gridheight = 1;
              layout.setConstraints(clusterID3, c);
              centerPanel.add(clusterID3);
          }
      }

      // Needs both the static advancedProperties flag and a non-empty set of licensing parameters
      // from the server.
      if (AdminMain.advancedProperties && currentParameters != null
              && !currentParameters.isEmpty()) {
          c.fill = GridBagConstraints.NONE;
          c.anchor = GridBagConstraints.WEST;

          c.gridx = 0;
          c.gridy = line++;
          c.gridwidth = 2;
          c.gridheight = 1;
          layout.setConstraints(advancedButton, c);

          centerPanel.add(advancedButton);
      }

        // A new contentPanel each call; serverModePerformed swaps it into the dialog's content
        // pane and showDialog adds it the first time.
        contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(centerPanel, BorderLayout.WEST);
    }

    /**
     * Refresh all the content of the UI.
     *
     * @return false if the configuration could not be loaded.
     */

    private boolean refreshUI() {
        // Called by showDialog, after a successful Apply and after a failover host change. Each
        // call replaces currentParms and newParms with fresh server values, so edits not yet
        // applied are dropped.
        IAdminMessageFactory factory = getMessageFactory();

        try {
            IGetConfig message = hostConnection
                    .executeMessage(factory.createGetConfigMessage());

            currentParms = message.getServerParameters();

            // newParms must be a separate copy so that edits leave currentParms intact for
            // comparison; a failed clone ends the load with false.
            newParms = (ServerParametersStruct) currentParms.clone();

            // A generation date of 0 leaves the build date label empty, which hides that row in
            // buildContentPanel.
            if (hostConnection.getGenerationDate() != 0)
                buildDate
                        .setText(DateFormat.getDateTimeInstance().format(
                                new Date(hostConnection.getGenerationDate())));

            currentParameters = message.getLicensingParameters();

            // The first call builds the panel; the log directory is set afterwards on the
            // component updateSwing already placed.
            updateSwing();

            setText(logDir,
                    getNls("LogDirectory.Title") + message.getLogDirectory());
            logDir.setToolTipText(message.getLogDirectory());
        } catch (OperationNotPermitted e) {
            adminMain.operationNotPermitted(hostConnection);

            return false;
        } catch (IOException e) {
            stopRequired();

            if (propertyDialog != null)
                propertyDialog.dispose();
            adminMain.lostConnection(hostConnection);

            return false;
        } catch (CloneNotSupportedException cnse) {
            cnse.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * Refresh all the swing element according to data in the bean
     */

    private void updateSwing() {
        // The lazy build runs only on the first refresh, so later refreshes update the existing
        // components.
        if (contentPanel == null)
            buildContentPanel();

        int leaPort = newParms.getAdminPort();
        int licensingPort = newParms.getLicensingPort();
        int failoverPort = newParms.getFailoverPort();

        info.setText(""); // NLS

        // A licensing port of -1 marks the server as not ready: the field proposes the admin port
        // plus one (admin 5000 shows 5001), gets a highlight color and the info line shows
        // NotReady.Text.
        if (licensingPort == -1) {
            licensingPort = leaPort + 1;
            this.licensingPort.setBackground(new Color(255, 253, 208));

            info.setText(getNls("NotReady.Text"));
        } else {
            // Resets the highlight by copying the admin field's background; the no-license message
            // is shown only when the port is known.
            this.licensingPort.setBackground(adminPort.getBackground());

            if (!hostConnection.getServerConnection().hasLicense()) {
                info.setText(getNls("NoLicense.Text"));
            }
        }
        // Same fallback for the failover port, built on the licensing value just derived:
        // licensing 5001 proposes 5002.
        if (failoverPort == -1) {
            failoverPort = licensingPort + 1;
            this.failoverPort.setBackground(new Color(255, 253, 208));
        } else
            this.failoverPort.setBackground(adminPort.getBackground());

        computerName.setText(newParms.getComputerName());

        setText(computerID, Misc.formatTargetId(newParms.getComputerID()));

        softwareVersion.setText(hostConnection.getServerVersion());

        // Once the document listeners exist (on later refreshes), setting these texts fires
        // verifyPort, which writes the displayed values back into newParms.
        this.licensingPort.setText(Integer.toString(licensingPort));
        adminPort.setText(Integer.toString(leaPort));
        this.failoverPort.setText(Integer.toString(failoverPort));

        // On later refreshes this text change marks the cluster name as modified and triggers a
        // new lookup pass.
        setText(clusterName1, newParms.getClusterName(1));

        long clusterID = newParms.getClusterID(1);

        setText(this.clusterID1,
                clusterID == -1 ? UNKNOWNTARGETID : Misc
                        .formatTargetId(clusterID));

        setText(clusterName2, newParms.getClusterName(2));

        long clusterID2 = newParms.getClusterID(2);

        setText(this.clusterID2,
                clusterID2 == -1 ? UNKNOWNTARGETID : Misc
                        .formatTargetId(clusterID2));

        setText(clusterName3, newParms.getClusterName(3));

        long clusterID3 = newParms.getClusterID(3);

        setText(this.clusterID3,
                clusterID3 == -1 ? UNKNOWNTARGETID : Misc
                        .formatTargetId(clusterID3));

        // Selects the radio button that matches the loaded mode, then lets serverModePerformed
        // clear the other one, set enablement and copy the mode into newParms; propertyDialog is
        // still null on the first load, so no rebuild happens.
        JRadioButton buttonToSelect = newParms.isFailoverMode() ? failoverButton
                : standAloneButton;

        buttonToSelect.setSelected(true);

        serverModePerformed(buttonToSelect);

        // When the connection may not change the server type, both mode buttons are disabled and
        // the cluster names are shown as read-only text.
        if (!hostConnection.getServerConnection().canChangeServerType()) {
            standAloneButton.setEnabled(false);
            failoverButton.setEnabled(false);

            setNotEditable(clusterName1);
            setNotEditable(clusterName2);
            setNotEditable(clusterName3);
        }

        // Mode codes: 0 selects None, 2 Restricted and 1 Full; any other value leaves all three
        // unselected.
        enableRemoteAdminNone
                .setSelected(newParms.getEnableRemoteAdmin() == 0);
        enableRemoteAdminRestricted
        .setSelected(newParms.getEnableRemoteAdmin() == 2);
        enableRemoteAdminFull
                .setSelected(newParms.getEnableRemoteAdmin() == 1);
        enableLicenseStats.setSelected(newParms.isEnableLicenseStats());
        enableOffline.setSelected(!newParms.isDisableOffline());

        // Any positive retention period counts as automatic recycle being on.
        automaticRecycle.setSelected(newParms.getRetentionPeriod() > 0 ? true
                : false);

        String fullAccessPassword = newParms.getAdminRWCredentials();

        // The button reads "Set" while no full-access credential exists and "Change" once one
        // does.
        if (fullAccessPassword == null || fullAccessPassword.isEmpty())
            changePasswordButton.setText(getNls("SetPassword.Title"));
        else
            changePasswordButton.setText(getNls("ChangePassword.Title"));
    }

    /**
     * Set the common function callback for JCheckBox and JButton
     */

    private void setActionListener(Container container) {
        // Recurses into nested JComponents and gives every button this listener; other leaf types
        // are skipped. Any earlier registration is removed first, so repeated calls do not
        // duplicate listeners.
        Component[] list = container.getComponents();

        for (int i = 0; i < list.length; i++) {
            if (list[i] instanceof AbstractButton) {
                ((AbstractButton) list[i]).removeActionListener(this);
                ((AbstractButton) list[i]).addActionListener(this);
            }
            else if (list[i] instanceof JComponent)
                setActionListener((Container) list[i]);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // JCheckBox and JRadioButton are not JButton subclasses, so each source type reaches only
        // its own branch.
        if (event.getSource() instanceof JButton) {
            JButton callingButton = (JButton) event.getSource();

            if (callingButton == dialogButtonOK)
                okPerformed();
            else if (callingButton == dialogButtonCancel)
                cancelPerformed();
            else if (callingButton == dialogButtonApply) {
                applyPerformed();
            } else if (callingButton == changePasswordButton) {
                changePasswordPerformed();
            } else if (callingButton == advancedButton) {
                advancedPerformed();
            } else if (callingButton == licenseUsageTracingFlagsButton) {
                licenseUsageTracingFlagsPerformed();
            } else if (callingButton == mailConfigurationButton) {
                mailConfigurationPerformed();
            } else if (callingButton == changeCluster1) {
                // The change buttons pass the server's stored name and ID from currentParms, not a
                // name being edited in the field.
                changeFailoverHost(currentParms.getClusterName(1),
                        currentParms.getClusterID(1));
            } else if (callingButton == changeCluster2) {
                changeFailoverHost(currentParms.getClusterName(2),
                        currentParms.getClusterID(2));
            } else if (callingButton == changeCluster3) {
                changeFailoverHost(currentParms.getClusterName(3),
                        currentParms.getClusterID(3));
            }
        } else if (event.getSource() instanceof JCheckBox) {
            JCheckBox callingButton = (JCheckBox) event.getSource();

            if (callingButton == enableLicenseStats)
                enableLicenseStatsPerformed();
            else if (callingButton == automaticRecycle)
                automaticRecyclePerformed();
            else if (callingButton == enableOffline) {
                enableOfflinePerformed();
            }
        } else if (event.getSource() instanceof JRadioButton) {
            JRadioButton callingButton = (JRadioButton) event.getSource();

            if (callingButton == enableRemoteAdminNone)
                enableAdminPerformed((byte) 0);
            else if (callingButton == enableRemoteAdminRestricted)
                enableAdminPerformed((byte) 2);
            else if (callingButton == enableRemoteAdminFull)
                enableAdminPerformed((byte) 1);
            else
                serverModePerformed(callingButton);

            // Only the radio branch refreshes Apply here; the other handlers refresh it themselves
            // where they change newParms.
            updateApplyButton();
        }
    }

    /**
     * OK was clicked
     */

    private void okPerformed() {
        // Read-only mode has nothing to save, so OK just closes. Otherwise the dialog closes only
        // when nothing changed or the update succeeded; a rejected or failed update keeps it open.
        if (hostConnection.isReadOnlyMode()) {
            cancelPerformed();
        } else {
            if (!haveParametersChanged() || updateConfiguration()) {
                stopRequired();
                propertyDialog.dispose();
            }
        }
    }

    /**
     * Cancel was clicked
     */

    private void cancelPerformed() {
        stopRequired();
        propertyDialog.dispose();
    }

    /**
     * Apply was clicked
     */

    private void applyPerformed() {
        // Reloading after a successful update makes currentParms equal to newParms again, which
        // disables Apply.
        if (updateConfiguration())
            refreshUI();
    }

    /**
     * Verify if configuration is correct
     */

    private boolean verifyConfiguration() {
        boolean b = false;

        // Both ports must lie in 1..65535 and differ. In failover mode the failover port must also
        // be valid and differ from both, and all three cluster names must have resolved to three
        // different addresses. Example: licensing 5001, admin 5000 and failover 5001 is rejected.
        if (isValidPort(newParms.getLicensingPort())
                && isValidPort(newParms.getAdminPort())
                && newParms.getLicensingPort() != newParms.getAdminPort())
            if (newParms.isFailoverMode()) {
                if (isValidPort(newParms.getFailoverPort())
                        && newParms.getFailoverPort() != newParms
                                .getLicensingPort()
                        && newParms.getFailoverPort() != newParms
                                .getAdminPort() && address1 != null
                        && address2 != null && address3 != null
                        && !address1.equals(address2)
                        && !address1.equals(address3)
                        && !address2.equals(address3))
                    b = true;
            } else
                b = true;

        return b;
    }

    /**
     * Update the server configuration
     *
     * @return if server response is OK
     */

    private boolean updateConfiguration() {
        boolean updated = false;

        // An invalid configuration is never sent; the user sees BadConfiguration and false is
        // returned.
        if (!verifyConfiguration())
            JOptionPane.showMessageDialog(adminMain.getFrame(),
                    getNls("BadConfiguration.Text"),
                    getNls("BadConfiguration.Title"), JOptionPane.ERROR_MESSAGE);
        else {
            IAdminMessageFactory factory = getMessageFactory();

            try {
                ISetConfig setConfig = factory.createSetConfigMessage();
                setConfig.setServerParameters(newParms);
                setConfig.setLicensingParameters(newParameters);
                /*
                 * The old hostConnection is reused.
                 */
                ISetConfig message = hostConnection.executeMessage(setConfig);

                if (message.isCompleted()) {
                    updated = true;
                } else {
                    String title = getNls("UpdateConfiguration.Error.Title");
                    // The NLS key is the server's error message with ".Text" appended, formatted
                    // with the server's error parameters.
                    String text = getNls(
                            message.getErrorMessage() + ".Text",
                            (Object[]) message.getErrorParameters());

                    JOptionPane.showMessageDialog(adminMain.getFrame(),
                            text, title, JOptionPane.ERROR_MESSAGE);
                }
            } catch (OperationNotPermitted e) {
                adminMain.operationNotPermitted(hostConnection);
            } catch (IOException ioe) {
                stopRequired();

                if (propertyDialog != null)
                    propertyDialog.dispose();

                adminMain.lostConnection(hostConnection);
            }
            // The HostConnection hostConnection is reused
            // To avoid side effect, someone might want to clone it !
            if (updated) {
                // After a successful update the server connection carries the new full-access
                // credential.
                ServerConnection sc = hostConnection.getServerConnection();
                sc.setConnectionCredentials(newParms.getAdminRWCredentials());

                int oldPort = currentParms.getAdminPort();
                int activePort = hostConnection.getAdminPort();
                int newPort = newParms.getAdminPort();

                // Only when the dialog is connected through the old admin port and that port
                // changed is the connection switched and the dialog closed. Example: old 5000,
                // active 5000, new 6000 closes; old 5000 with active 7000 sends a connect message
                // instead.
                if (oldPort == activePort && newPort != oldPort) {

                    // We change the port currently in use.
                    // We need to update the Manager Set, and disconnect from
                    // this port.
                    sc.setAdminPort(newParms.getAdminPort());
                    stopRequired();
                    if (propertyDialog != null)
                        propertyDialog.dispose();
                } else {
                    // We need to reconnect after some modification like the
                    // cluster name.
                    try {
                        hostConnection.executeMessage(factory
                                .createConnectMessage());
                    } catch (IOException ioe) {
                    }
                }

            }
        }

        return updated;
    }

    /**
     * The hostname REPLACE button as been pressed
     */

    private void changeFailoverHost(String oldClusterName, long leaClusterID) {
        // After the child dialog returns, refreshUI reloads the server state, which also discards
        // any unapplied edits in this dialog.
        ChangeFailoverHostDialog dialog = new ChangeFailoverHostDialog(
                getAdminMain(), propertyDialog, hostConnection,
                oldClusterName, leaClusterID);

        dialog.showDialog();

        refreshUI();
    }

    /**
     * Show the password dialog
     */

    private void changePasswordPerformed() {
        // The password dialog is told whether the server supports read-only credentials; both
        // credentials come from and go back to newParms.
        AdminPasswordDialog dialog = new AdminPasswordDialog(getAdminMain(),
                propertyDialog,
                hostConnection.hasAbility(IAdminTransport.Abilities.ReadOnlyCredentials));

        dialog.setFullAccessPassword(newParms.getAdminRWCredentials());
        dialog.setRestrictedAccessPassword(newParms.getAdminROCredentials());
        dialog.showDialog();

        // Only an OK choice copies both credentials into newParms; cancelling leaves them
        // untouched.
        if (dialog.isOKSelected()) {
            newParms.setAdminRWCredentials(dialog.getFullAccessPassword());
            newParms.setAdminROCredentials(dialog
                    .getRestrictedAccessPassword());
            updateApplyButton();
        }
    }

    /**
     * Show the advanced dialog
     */

    private void advancedPerformed() {
        // The advanced dialog always starts from the server's currentParameters, not from a
        // previous advanced selection.
        LicensingParametersDialog dialog = new LicensingParametersDialog(
                getAdminMain(), propertyDialog, hostConnection.isReadOnlyMode());

        dialog.setCurrentParameters(currentParameters);
        dialog.showDialog();
        if (dialog.isOKSelected()) {
            newParameters = dialog.getNewLicensingParameters();
            updateApplyButton();
        }
    }

    /**
     * Show the licensing tracing dialog
     */

    private void licenseUsageTracingFlagsPerformed() {
        // Works directly on the host connection; nothing is written to newParms and Apply is not
        // affected.
        LicenseUsageTracingFlagsDialog dialog = new LicenseUsageTracingFlagsDialog(
                getAdminMain(), propertyDialog, hostConnection);

        dialog.showDialog();
    }

    /**
     * Show the Mail Configuration dialog
     */

    private void mailConfigurationPerformed() {
        // Receives the failover mode as currently selected in newParms, which may not be saved
        // yet.
        MailConfigDialog dialog = new MailConfigDialog(getAdminMain(),
                propertyDialog, hostConnection, newParms.isFailoverMode());

        dialog.showDialog();
    }

    /**
     * Remote Administration was clicked It seems that this third action should
     * be made with a combo box ...
     */

    private void enableAdminPerformed(byte mode) {
        // The three radio buttons are kept mutually exclusive here by hand, using the same 0/2/1
        // codes as updateSwing.
        enableRemoteAdminNone.setSelected(mode == 0);
        enableRemoteAdminRestricted.setSelected(mode == 2);
        enableRemoteAdminFull.setSelected(mode == 1);

        newParms.setEnableRemoteAdmin(mode);

        updateApplyButton();
    }

    /**
     * Collect stats instead of the actual license data.
     */

    private void enableLicenseStatsPerformed() {
        newParms.setEnableLicenseStats(enableLicenseStats.isSelected());

        updateApplyButton();
    }

    /**
     * GlobalOfflineDisabling.
     */

    private void enableOfflinePerformed() {
        // The checkbox shows the inverse of the stored flag: checked means offline is allowed, so
        // disableOffline becomes false.
        newParms.setDisableOffline(!enableOffline.isSelected());

        updateApplyButton();
    }

    /**
     * Automatic Recycle was clicked Important if the button is was selected
     * before, so the value is positive
     */

    private void automaticRecyclePerformed() {
        long old = currentParms.getRetentionPeriod();

        // Checking restores the server's old period when it was positive, otherwise 1; unchecking
        // stores 0. Example: old 30 gives 30, old 0 gives 1.
        newParms.setRetentionPeriod(automaticRecycle.isSelected() ? (old > 0 ? old
                : 1L)
                : 0);

        updateApplyButton();
    }

    /**
     * Server mode was manipulated. This action is not symmetrical so after
     * aggregate we should be carefull.
     */

    private void serverModePerformed(JRadioButton callingButton) {
        JRadioButton opposite = null;

        if (callingButton == standAloneButton)
            opposite = failoverButton;
        else
            opposite = standAloneButton;

        // The opposite button always takes the inverse of the clicked button's state, so exactly
        // one of the two ends selected even when a selected button is clicked again.
        opposite.setSelected(!callingButton.isSelected());

        JComponent[] list = { failoverPortLabel, failoverPort,
                computerNamesLabel, computerIDsLabel, clusterName1, clusterID1,
                clusterName2, clusterID2, clusterName3, clusterID3 };

        // The failover fields are enabled only in failover mode and only with write access.
        boolean selected = failoverButton.isSelected()
                && !hostConnection.isReadOnlyMode();

        for (int i = 0; i < list.length; i++)
            list[i].setEnabled(selected);

        newParms.setFailoverMode(failoverButton.isSelected());
        // propertyDialog is still null during the first updateSwing, right after the panel was
        // built. Later toggles rebuild the grid and repack because the failover rows appear or
        // disappear. setActionListener runs again so buttons that just entered the tree are
        // wired.
        if (propertyDialog != null) {
            // We need to rebuild for this visual change
            buildContentPanel();
            propertyDialog.getContentPane().removeAll();
            propertyDialog.getContentPane().add(contentPanel,
                    BorderLayout.CENTER);
            propertyDialog.getContentPane()
                    .add(buttonsPanel, BorderLayout.SOUTH);
            setActionListener(propertyDialog);
            propertyDialog.getRootPane().setDefaultButton(null);
            propertyDialog.pack();
        }
    }

    /**
     * Update the apply button according to the new parameters.
     */

    private void updateApplyButton() {
        // Apply exists only outside read-only mode; in read-only mode this does nothing.
        if (dialogButtonApply != null)
            dialogButtonApply.setEnabled(haveParametersChanged());
    }

    /**
     * Check if any parameter was changed.
     *
     * @return true if a parameter was changed
     */

    private boolean haveParametersChanged() {
        boolean changed = true;

        // All struct fields must match for "no change". The failover port counts only when the new
        // mode is failover, so a changed failover port is ignored in stand-alone mode.
        if (newParms.getLicensingPort() == currentParms.getLicensingPort()
                && newParms.getAdminPort() == currentParms.getAdminPort()
                && (!newParms.isFailoverMode() || newParms.getFailoverPort() == currentParms
                        .getFailoverPort())
                && newParms.getClusterName(1).equals(
                        currentParms.getClusterName(1))
                && newParms.getClusterName(2).equals(
                        currentParms.getClusterName(2))
                && newParms.getClusterName(3).equals(
                        currentParms.getClusterName(3))
                && newParms.isFailoverMode() == currentParms.isFailoverMode()
                && newParms.getEnableRemoteAdmin() == currentParms.getEnableRemoteAdmin()
                && newParms.isEnableLicenseStats() == currentParms.isEnableLicenseStats()
                && newParms.isDisableOffline() == currentParms.isDisableOffline()
                && newParms.getRetentionPeriod() == currentParms.getRetentionPeriod()
                && newParms.getAdminRWCredentials().equals(
                        currentParms.getAdminRWCredentials())
                && newParms.getAdminROCredentials().equals(
                        currentParms.getAdminROCredentials())) {
            // Licensing parameters are checked only when the struct fields match and an advanced
            // selection exists; the first parameter whose value differs from the server's counts
            // as a change.
            if (newParameters != null && !newParameters.isEmpty()) {
                boolean result = false;

                for (Iterator i = newParameters.iterator(); i
                        .hasNext();) {
                    LicensingParameter p = (LicensingParameter) i.next();

                    if (p.getValue() != currentParameters.get(p.getName())
                            .getValue()) {
                        result = true;
                        break;
                    }
                }

                if (result)
                    return changed;
            }

            changed = false;
        }

        return changed;
    }

    /**
     * Set the Host Name Verification thread up
     */

    private void initTextFieldVerification() {
        // The documents are kept so documentChanged and verifyPort can identify the field that
        // fired an event by reference.
        clusterDocument1 = clusterName1.getDocument();
        clusterDocument2 = clusterName2.getDocument();
        clusterDocument3 = clusterName3.getDocument();

        clusterDocument1.addDocumentListener(this);
        clusterDocument2.addDocumentListener(this);
        clusterDocument3.addDocumentListener(this);

        // Ensure the first process...
        clusterName1Modified = true;
        clusterName2Modified = true;
        clusterName3Modified = true;

        // Port fields are checked on every edit but need no thread; verifyPort runs directly on
        // the calling thread.
        licensingPortDocument = licensingPort.getDocument();
        licensingPortDocument.addDocumentListener(this);
        adminPortDocument = adminPort.getDocument();
        adminPortDocument.addDocumentListener(this);
        failoverPortDocument = failoverPort.getDocument();
        failoverPortDocument.addDocumentListener(this);

        // Colors the initial port values and copies their parsed values into newParms.
        verifyPorts();
    }

    /**
     * Stop the host name verification thread
     */

    private void stopRequired() {
        // Nothing to do when the thread was never started or has already been stopped.
        if (hnvThread == null)
            return;

        // The flag and notify share the lock so a thread waiting in run wakes and sees bStop.
        synchronized (this) {
            bStop = true;
            notify();
        }

        // join also waits for an InetAddress lookup that is still running, so the calling event
        // thread can block until it returns.
        try {
            // Wait for actual termination.
            hnvThread.join();
        } catch (InterruptedException e) {
        }
        hnvThread = null;
    }

    /**
     * Thread function to Verify the host names
     */

    @Override
    public void run() {
        // Each pass resolves at most one field; the thread sleeps only while no flag is set and
        // checks bStop right after waking.
        while (!bStop) {
            synchronized (this) {
                if (!clusterName1Modified && !clusterName2Modified
                        && !clusterName3Modified) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }

                if (bStop)
                    return;
            }

            JTextField field = null;
            int index = 0;

            // Fields are served in order 1, 2, 3. Clearing the flag before reading the text means
            // an edit made during the lookup sets it again and causes another pass.
            if (clusterName1Modified) {
                clusterName1Modified = false;
                field = clusterName1;
                index = 1;
            } else if (clusterName2Modified) {
                clusterName2Modified = false;
                field = clusterName2;
                index = 2;
            } else if (clusterName3Modified) {
                clusterName3Modified = false;
                field = clusterName3;
                index = 3;
            }

            if (field != null) {
                // Only the lookup runs here; its result is applied on the event thread.
                final JTextField lookedUp = field;
                final int n = index;
                final String text = field.getText();
                // The DNS lookup runs on this background thread so the event thread is not
                // blocked.
                final InetAddress address = getInetAddress(text);

                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        applyHostLookup(n, lookedUp, text, address);
                    }
                });
            }
        }

    }

    /**
     * Apply the result of a host name lookup, on the event thread.
     */
    private void applyHostLookup(int index, JTextField field, String text,
            InetAddress address) {
        Color color = Color.black;
        String toolTipText = null;

        // The edited name reaches newParms here, after the lookup pass, so haveParametersChanged
        // only sees a cluster name edit after the lookup pass for that field.
        if (!text.equals(newParms.getClusterName(index)))
            newParms.setClusterName(index, text);

        // Stores this field's address, null if unresolved, for verifyConfiguration and for
        // duplicate checks on later fields.
        if (index == 1)
            address1 = address;
        else if (index == 2)
            address2 = address;
        else
            address3 = address;

        if (address == null) {
            toolTipText = getNls("ErrorHost1.ShortHelp");
            color = Color.red;
        } else if ((index > 1 && address.equals(address1))
                || (index == 3 && address.equals(address2))) {
            toolTipText = getNls("ErrorHost2.ShortHelp");
            color = Color.red;
        }

        field.setForeground(color);
        field.setToolTipText(toolTipText);

        // Runs after the name was copied into newParms, so Apply reflects the new cluster name.
        updateApplyButton();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        // All three document events take the same path through documentChanged.
        documentChanged(e.getDocument());
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        documentChanged(e.getDocument());
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        documentChanged(e.getDocument());
    }

    /**
     * Treat the field update.
     */

    private void documentChanged(Document document) {
        // The cluster documents set their flag and wake the lookup thread under the lock; every
        // document then goes to verifyPort, which ignores anything that is not a port field.
        synchronized (this) {
            if (document == clusterDocument1) {
                clusterName1Modified = true;
                notify();
            } else if (document == clusterDocument2) {
                clusterName2Modified = true;
                notify();
            } else if (document == clusterDocument3) {
                clusterName3Modified = true;
                notify();
            }
        }

        verifyPort(document);
    }

    /**
     * Verify a port number.
     */

    private void verifyPort(Document document) {
        JTextField field = null;
        Color color = Color.black;
        String toolTipText = null;
        // Text that does not parse becomes -1 and is still stored in newParms, so
        // verifyConfiguration rejects it later.
        int port = -1;

        if (document == licensingPortDocument) {
            field = licensingPort;
            try {
                port = Integer.parseInt(field.getText());
            } catch (NumberFormatException nfe) {
                port = -1;
            }

            newParms.setLicensingPort(port);

            if (!isValidPort(port)) {
                toolTipText = getNls("ErrorPort1.ShortHelp");
                color = Color.red;
            }
        } else if (document == adminPortDocument) {
            field = adminPort;
            try {
                port = Integer.parseInt(field.getText());
            } catch (NumberFormatException nfe) {
                port = -1;
            }

            newParms.setAdminPort(port);

            if (!isValidPort(port)) {
                toolTipText = getNls("ErrorPort1.ShortHelp");
                color = Color.red;
            } else if (port == newParms.getLicensingPort()) {
                toolTipText = getNls("ErrorPort2.ShortHelp");
                color = Color.red;
            }
        } else if (document == failoverPortDocument) {
            field = failoverPort;
            try {
                port = Integer.parseInt(field.getText());
            } catch (NumberFormatException nfe) {
                port = -1;
            }

            newParms.setFailoverPort(port);
            if (!isValidPort(port)) {
                toolTipText = getNls("ErrorPort1.ShortHelp");
                color = Color.red;
            } else if (port == newParms.getLicensingPort()
                    || port == newParms.getAdminPort()) {
                toolTipText = getNls("ErrorPort2.ShortHelp");
                color = Color.red;
            }
        }

        if (field != null) {
            field.setForeground(color);
            field.setToolTipText(toolTipText);

            updateApplyButton();
        }
    }

    private static final boolean isValidPort(int port) {
        // Valid range is 1 to 65535 inclusive; 0 and negatives, including the -1 used for
        // unparsable text, are invalid.
        return port > 0 && port <= 65535;
    }

    /**
     * Verify all ports at construction time
     */

    private void verifyPorts() {
        // The licensing port is checked first so the admin and failover checks compare against its
        // freshly parsed value in newParms.
        verifyPort(licensingPortDocument);
        verifyPort(adminPortDocument);
        verifyPort(failoverPortDocument);
    }

    /**
     * Resolve a host name, or null if it is unknown.
     */
    private static InetAddress getInetAddress(String text) {
        InetAddress result = null;

        try {
            // An unknown host returns null; the lookup thread uses null to mark the field red.
            result = InetAddress.getByName(text);
        } catch (UnknownHostException uhe) {
        }

        return result;
    }

}
