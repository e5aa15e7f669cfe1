package com.lanvebex.licensing.adminui.dialog;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.HostConnection;

import java.awt.GridLayout;
import java.awt.event.WindowEvent;
import java.net.PasswordAuthentication;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * <class>ProxyAuthenticationDialog</class> used to prompt for a user name and a password required for connecting to a proxy.
 * The only two means to get result is to watch the window close using the WindowListener interface
 * and method getPasswordAuthentication()
 */
public class ProxyAuthenticationDialog extends AdminUIDialog {
	/**
	 * <code>userValue</code> contains a <b>JTextField</b> used to enter the user name
	 */
	private JTextField userValue;

	/**
	 * <code>passwordValue</code> contains a <b>JPasswordField</b> used to enter the password
	 */
	private JPasswordField passwordValue;

	/**
	 * <code>connection</code> reference to the HostConnection that had been denied a PROXY_AUTHENTICATION response 
	 */
	private HostConnection connection;

	/**
	 * <code>requestingHost</code> contains the name of the requesting proxy host
	 */
	private String requestingHost;

	/**
	 * <code>requestingPort</code> contains the requesting proxy port
	 */
	private int requestingPort;

	/**
	 * <code>passwordAuthentication</code> contains the user name and password entered by user
	 */
	private PasswordAuthentication passwordAuthentication;

	/**
	 * Constructor
	 * @param parent used as dialog parent window
	 * @param connection reference to the HostConnection that had been denied a PROXY_AUTHENTICATION response 
	 * @param requestingHost name of the requesting proxy host
	 * @param requestingPort port of the requesting proxy
	 * @param contextSuffix unused
	 */
	public ProxyAuthenticationDialog(AdminMain parent, HostConnection connection, String requestingHost, int requestingPort, String contextSuffix) {
		super(parent, "ProxyAuthentication");
		
		this.connection = connection;
		this.requestingHost = requestingHost;
		this.requestingPort = requestingPort;
	}

	public void showDialog() {
		JPanel panelEntry = new JPanel();
		// Four label/value rows, filled left to right in the order added. A new field needs both a
		// label and a value plus a higher row count.
		GridLayout layout = new GridLayout(4, 2);
		layout.setHgap(5);
		layout.setVgap(3);
		panelEntry.setLayout(layout);
		panelEntry.setBorder(new EmptyBorder(10, 10, 10, 10));
		
	// Proxy host and port
		JLabel serverLabel = new JLabel(getNls("ProxyName.Title"));
		panelEntry.add(serverLabel);
		// Host and port only show which proxy asked, so they are not editable.
		JTextField component = new JTextField(requestingHost);
		component.setEditable(false);
		panelEntry.add(component);
		
		serverLabel = new JLabel(getNls("ProxyPort.Title"));
		panelEntry.add(serverLabel);
		component = new JTextField(String.valueOf(requestingPort));
		component.setEditable(false);
		panelEntry.add(component);

		serverLabel = new JLabel(getNls("ProxyUser.Title"));
		panelEntry.add(serverLabel);
		// Prefilled with the user name saved on the connection by an earlier OK.
		component = userValue = new JTextField(connection.getProxyUserName());
		component.setName("User");
		panelEntry.add(component);

		serverLabel = new JLabel(getNls("ProxyPassword.Title"));
		panelEntry.add(serverLabel);
		JPasswordField passwordField = passwordValue = new JPasswordField();
		passwordField.setName("Password");
		panelEntry.add(passwordField);

		createAndShowDialog(AdminMain.getFrame(), "templateDialog", getNls("Title"), null, panelEntry, false, Button.OK, Button.Cancel);
	}
	
	/* (non-Javadoc) update to set focus on proper field
	 * @see com.lanvebex.licensing.adminui.dialog.AdminUIDialog#windowOpened(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowOpened(WindowEvent e) {
		// A whitespace-only name counts as empty. When a user name is already known, typing starts
		// in the password field.
		if (userValue.getText().trim().length() == 0)
			userValue.requestFocus();
		else
			passwordValue.requestFocus();
	}
	
	/* (non-Javadoc)
	 * @see com.lanvebex.licensing.adminui.dialog.AdminUIDialog#onOKButton()
	 */
	@Override
	protected void onOKButton() {
		// Assigned only here, so it stays null when the dialog is cancelled or closed. The user
		// name is kept on the connection for the next prompt; the password is not.
		passwordAuthentication = new PasswordAuthentication(userValue.getText(), passwordValue.getPassword());
		connection.setProxyUserName(userValue.getText());
		super.onOKButton();
	}

	/**
	 * After <class>ProxyAuthenticationDialog</class> has been close 
	 * returns the passwordAuthentication of the user that have been choose to open the connection
	 * @return the entered credentials, or null if the dialog was not confirmed
	 */
	public final PasswordAuthentication getPasswordAuthentication() {
		return passwordAuthentication;
	}
}
