/*
 * Supplies proxy credentials to the JDK Authenticator by asking the user each time it is called.
 * getPasswordAuthentication opens the modal dialog for the requesting host and port, waits for it
 * to close, and returns its credentials, which are null when the user cancels.
 */
package com.lanvebex.licensing.adminui.impl;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.HostConnection;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import javax.swing.JFrame;

public class ProxyAuthenticator extends Authenticator {

	private AdminMain adminMain;
	private JFrame frame;
	private HostConnection connection;
	
	public ProxyAuthenticator(final AdminMain adminMain, final JFrame frame, final HostConnection connection) {
		this.adminMain = adminMain;
		this.frame = frame;
		this.connection = connection;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		final ProxyAuthenticationDialog proxyAuthenticationDialog = new ProxyAuthenticationDialog(adminMain, frame, connection, getRequestingHost(), getRequestingPort(), getRequestingPrompt());
		proxyAuthenticationDialog.showDialog();
		return proxyAuthenticationDialog.getPasswordAuthentication();
	}
}
