/*
 * Asks the user for proxy credentials in a modal dialog. showDialog builds and shows it and blocks
 * until OK, Cancel or closing the window disposes it; the caller then reads
 * getPasswordAuthentication. Host and port are shown read-only, and the user name is prefilled
 * from the connection and stored back on OK. Cancel or closing leaves the credentials null.
 */
package com.lanvebex.licensing.adminui.impl;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUIDialog;
import com.lanvebex.licensing.adminui.DialogButtonPanel;
import com.lanvebex.licensing.adminui.HostConnection;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.PasswordAuthentication;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class ProxyAuthenticationDialog extends AdminUIDialog implements ActionListener {

	private JDialog dialog;
	private JButton[] dialogButtons;
	private JPanel contentPanel;
	private JLabel hostLabel;
	private JTextField hostValue;
	private JLabel portLabel;
	private JTextField portValue;
	private JLabel userLabel;
	private JTextField userValue;
	private JLabel passwordLabel;
	private JPasswordField passwordValue;
	private DialogButtonPanel buttonsPanel;
	private JFrame parent;
	private HostConnection connection;
	private String requestingHost;
	private int requestingPort;
	private boolean okSelected;
	private PasswordAuthentication passwordAuthentication;

	public ProxyAuthenticationDialog(final AdminMain adminMain, final JFrame frame, final HostConnection connection, final String host, final int port, final String prompt) {
		super(adminMain, "ProxyAuthentication");
		this.parent = frame;
		this.connection = connection;
		this.requestingHost = host;
		this.requestingPort = port;
	}
	
	public boolean isOKSelected() {
		return okSelected;
	}
	
	/**
	 * Builds every component afresh on each call; setVisible(true) on the modal dialog returns
	 * only after the dialog is disposed.
	 */
	public void showDialog() {
		hostLabel = new JLabel(getNls("ProxyName.Title"));
		portLabel = new JLabel(getNls("ProxyPort.Title"));
		userLabel = new JLabel(getNls("ProxyUser.Title"));
		passwordLabel = new JLabel(getNls("ProxyPassword.Title"));
		hostValue = new JTextField(requestingHost);
		hostValue.setEditable(false);
		portValue = new JTextField(String.valueOf(requestingPort));
		portValue.setEditable(false);
		userValue = new JTextField(connection.getProxyUserName());
		passwordValue = new JPasswordField();
		contentPanel = new JPanel();
		// Four rows of label and field pairs, filled row by row in the add order below.
		final GridLayout contentPanelLayout = new GridLayout(4, 2);
		contentPanelLayout.setHgap(5);
		contentPanelLayout.setVgap(3);
		contentPanel.setLayout(contentPanelLayout);
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		contentPanel.add(hostLabel);
		contentPanel.add(hostValue);
		contentPanel.add(portLabel);
		contentPanel.add(portValue);
		contentPanel.add(userLabel);
		contentPanel.add(userValue);
		contentPanel.add(passwordLabel);
		contentPanel.add(passwordValue);
		final String[] buttons = new String[] { "OK", "Cancel" };
		buttonsPanel = new DialogButtonPanel(getAdminMain(), buttons);
		dialogButtons = buttonsPanel.getButtons();
		dialogButtons[0].addActionListener(this);
		dialogButtons[1].addActionListener(this);
		dialog = new JDialog(parent, getNls("Title"), true);
		dialog.setName("ProxyAuthenticationDialog");
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Focus goes to the user field when it is blank, otherwise straight to the password field.
		dialog.addWindowListener(new WindowAdapter() {
			@Override 
			public void windowOpened(final WindowEvent event) {
				if(userValue.getText().trim().length() == 0) {
					userValue.requestFocus();
				} else {
					passwordValue.requestFocus();
				}
			}});
		dialog.setResizable(false);
		dialog.getContentPane().add(contentPanel, BorderLayout.CENTER);
		dialog.getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
		// Pressing Enter triggers OK.
		dialog.getRootPane().setDefaultButton(dialogButtons[0]);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}

	@Override
	public void actionPerformed(final ActionEvent actionEvent) {
		if(actionEvent.getSource() instanceof JButton) {
			final JButton button = (JButton) actionEvent.getSource();
			if(button == dialogButtons[0]) {
				okPerformed();
			} else if(button == dialogButtons[1]) {
				cancelPerformed();
			}
		}
	}

	private void okPerformed() {
		okSelected = true;
		// Credentials are built before dispose, so they are ready when showDialog returns to its
		// caller.
		passwordAuthentication = new PasswordAuthentication(userValue.getText(), passwordValue.getPassword());
		// Saving the name on the connection fires a PROXY change when it differs from the stored
		// one.
		connection.setProxyUserName(userValue.getText());
		dialog.dispose();
	}

	/**
	 * Only disposes, so okSelected stays false and the credentials stay null.
	 */
	private void cancelPerformed() {
		dialog.dispose();
	}
	
	public final PasswordAuthentication getPasswordAuthentication() {
		return passwordAuthentication;
	}
}
