/*
 * Swing dialog for entering a license server's host, admin port and optional SOCKS proxy, and in
 * some modes an admin password or a customer certificate. It then either creates a new server
 * connection through the main window's server collection or updates an existing host connection.
 * The constructor fixes the mode, and showDialog builds the grid and starts a daemon verification
 * thread before calling createAndShowDialog; once that returns, the thread is stopped and joined.
 * Edits reach valueChanged, which checks ports at once and wakes the thread to resolve host names
 * away from the event thread. Button handlers set okSelected or connectSelected for the caller to
 * read afterwards.
 */
package com.lanvebex.licensing.adminui.dialog;

import com.lanvebex.licensing.admin.util.AuthenticationCertificate;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.adminui.swing.TextField;
import com.lanvebex.licensing.util.Misc;

import java.awt.Color;
import java.awt.GridLayout;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Implements Runnable so this instance is the body of the verification thread, and its monitor
 * guards the bStop and hostModified handshake between that thread and the UI.
 */
public class ServerConnectionParametersDialog extends AdminUIDialog implements Runnable {
	
	private final static int defaultAdminPort = 4084;

	private JPanel contentPanel;

	private JTextField hostValue;
	private JTextField portValue;
	private JPasswordField serverPasswordValue;

	private JCheckBox useProxy;
	private JLabel proxyAddressLabel;
	private JTextField proxyAddress;
	private JLabel proxyPortLabel;
	private JTextField proxyPort;

	private JFrame parent;

	private JLabel authenticationLabel;
	private JComboBox<String> authenticationCombo;

	private boolean okSelected;
	private boolean connectSelected;

	/**
	 * True when the constructor got a null connection: OK and Connect then create a new
	 * ServerConnection, and the Connect button is shown.
	 */
	private boolean isNewDialog;

	private boolean promptForAdminPassword;
	private boolean selectAuthentication;
	private boolean propagatePassword;
	private boolean basicMode;
	
	private HostConnection hostConnection;
	private ServerConnection serverConnection;
	private AuthenticationCertificate certificate;


	/**
	 * With a null connection, serverConnection stays null until onOKButton or onConnectButton
	 * creates one.
	 */
	public ServerConnectionParametersDialog(AdminMain mainWindow, JFrame parent, HostConnection connection, boolean promptForAdminPassword , boolean selectAuthentication) {
		super(mainWindow, "ServerParameters");
		this.parent=parent;
		this.hostConnection=connection;

		if(connection==null ) 	this.isNewDialog=true;
		else                    this.serverConnection= connection.getServerConnection();

		this.promptForAdminPassword= promptForAdminPassword;
		this.selectAuthentication = selectAuthentication;
	}

	public boolean isOKSelected() {
		return this.okSelected;
	}

	public boolean isConnectSelected() {
		return this.connectSelected;
	}

	public String getHostName() {
		return this.hostValue.getText();
	}

	/**
	 * Yields -1 for non-numeric text; the 1..65535 range check lives only in verifyPort.
	 */
	public int getHostPort() {
		int result = -1;
		try {
			result = Integer.parseInt(portValue.getText());
		} catch (NumberFormatException x) {
		}
		return result;
	}

	/**
	 * Reads through hostConnection, so for a new dialog this is only usable after OK or Connect
	 * has set it.
	 */
	public final ServerConnection getConnection() {
		return hostConnection.getServerConnection();
	}
	
	public final AuthenticationCertificate getCertificate() {
		return this.certificate;
	}

	/**
	 * Combo entries are added in this list's order, so a combo index maps straight to a
	 * certificate; set it before showDialog, which builds the combo.
	 */
	private List<AuthenticationCertificate> availableCertificates = Collections.emptyList();

	public void setCertificates(List<AuthenticationCertificate> certificates) {
		this.availableCertificates = certificates;
	}

	/**
	 * Passed to each TextField as its change callback.
	 */
	private Consumer<JTextField> valueChanged = this::valueChanged;
	/**
	 * Written by the UI thread and read by the verification thread; true means the host field
	 * needs another DNS check.
	 */
	private boolean hostModified;
	private boolean bStop;


	/**
	 * Must be called once, after setCertificates when selectAuthentication is set, since it builds
	 * all widgets.
	 */
	public void showDialog(boolean propagatePassword, boolean basicMode , boolean hostEditable , String hostname) {
		this.propagatePassword= propagatePassword;
		this.basicMode= basicMode;

		JLabel label;

		label = new JLabel(getNls("Host.Title"));
		String hostname1 = isNewDialog ? hostname : hostConnection.getHostName();
		hostValue = new TextField("ComputerName", hostname1, 0, null, valueChanged, null);

		final int defport = defaultAdminPort;
		JLabel portLabel = new JLabel(getNls("Port.Title"));
		int port = isNewDialog ? defport : hostConnection.getAdminPort();
		String portTitle = Integer.toString(port);
		portValue = new TextField("AdminPort", portTitle, 0, null, valueChanged, null);

		JLabel serverPasswordLabel = new JLabel(getNls("AdministrationPassword.Title"));
		serverPasswordValue = new JPasswordField();
		serverPasswordValue.setName("Password");

		if (selectAuthentication) {
			this.authenticationLabel = new JLabel(getNls("Customer.Title"));
			this.authenticationCombo = new JComboBox<>();
			this.authenticationCombo.setName("Customers");
			for (AuthenticationCertificate c : availableCertificates) {
				this.authenticationCombo.addItem(c.getCustomerId());
			}
		}

		// Six base rows: host, port, blank spacer, proxy checkbox, proxy address and proxy port;
		// with both the password and customer rows the grid has 8 rows.
		int row = 6;
		if (promptForAdminPassword) row += 1; //new row
		if (this.selectAuthentication) row += 1; //new row

		useProxy = new JCheckBox(getNls("ProxyUse.Title"));
		useProxy.setName("UseProxy");
		this.proxyAddressLabel = new JLabel(getNls("ProxyAddress.Title"));
		this.proxyPortLabel = new JLabel(getNls("ProxyPort.Title"));
		this.proxyAddress = new TextField("ProxyHost", "", 0, null, valueChanged, null);
		this.proxyPort = new TextField("ProxyPort", "", 0, null, valueChanged, null);
		if (!isNewDialog) {

			// when editing an existing connection, the caller decides whether the host name may change
			hostValue.setEditable(hostEditable);

			Proxy proxy = hostConnection.getProxy();
			// A missing proxy is treated as NO_PROXY; a null proxy name leaves the checkbox
			// unchecked.
			if (proxy == null) proxy = Proxy.NO_PROXY;
			String pname = Misc.getProxyName(proxy);
			int pport = Misc.getProxyPort(proxy);
			this.useProxy.setSelected(pname != null);
			this.proxyAddress.setText(pname);
			// A proxy port of -1 leaves the port field empty.
			this.proxyPort.setText(pport != -1 ? Integer.toString(pport) : null);
		}

		this.contentPanel = new JPanel();
		final GridLayout gridLayout = new GridLayout(row, 2);
		gridLayout.setHgap(5);
		gridLayout.setVgap(3);
		this.contentPanel.setLayout(gridLayout);
		this.contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		this.contentPanel.setLayout(gridLayout);

		// first column
		this.contentPanel.add(label);// get the first row..
		// second column
		this.contentPanel.add(hostValue);

		// first column
		this.contentPanel.add(portLabel);
		// second column
		this.contentPanel.add(portValue);

		if (promptForAdminPassword) {
			// first column
			this.contentPanel.add(serverPasswordLabel);
			// second column
			this.contentPanel.add(serverPasswordValue);
			// only the password can be entered, the connection endpoint stays read-only
			hostValue.setEnabled(false);
			portValue.setEnabled(false);
			useProxy.setEnabled(false);
			proxyAddress.setEnabled(false);
			proxyPort.setEnabled(false);
		}

		if (this.selectAuthentication) {
			// first column
			this.contentPanel.add(this.authenticationLabel);
			// second column
			this.contentPanel.add(this.authenticationCombo);
		}

		// first column
		this.contentPanel.add(new JLabel());
		// second column
		this.contentPanel.add(new JLabel());

		// first column
		this.contentPanel.add(this.useProxy);
		// second column
		this.contentPanel.add(new JLabel());

		// first column
		this.contentPanel.add(this.proxyAddressLabel);
		// second column
		this.contentPanel.add(this.proxyAddress);

		// first column
		this.contentPanel.add(this.proxyPortLabel);
		// second column
		this.contentPanel.add(this.proxyPort);

		// Proxy labels start enabled for new dialogs or when a proxy exists, but the fields stay
		// locked in password-only mode.
		boolean proxyEnabled = isNewDialog || hostConnection.getProxy() != null;
		this.proxyAddressLabel.setEnabled(proxyEnabled);
		boolean proxyEditable = proxyEnabled & !promptForAdminPassword;
		this.proxyAddress.setEnabled(proxyEditable);
		this.proxyPortLabel.setEnabled(proxyEnabled);
		this.proxyPort.setEnabled(proxyEditable);

		// Applies the same enabling rule whenever the checkbox is toggled.
		this.useProxy.addActionListener(e -> {
			boolean enabled = useProxy.isSelected();
			boolean enabled2 = enabled;
			enabled2 &= !promptForAdminPassword;

			this.proxyAddressLabel.setEnabled(enabled);
			this.proxyAddress.setEnabled(enabled2);
			this.proxyPortLabel.setEnabled(enabled);
			this.proxyPort.setEnabled(enabled2);
		});

		// Forces the thread's first pass to check the prefilled host; verifyPort colours the
		// initial port value at once.
		hostModified = true;
		verifyPort();
		Thread T = new Thread(this);
		T.setName("TextFieldVerification");
		T.setDaemon(true);
		T.start();

		Button[] buttons = {Button.OK, Button.Cancel, Button.Connect};
		// Editing keeps only OK and Cancel, the first two entries.
		if (!isNewDialog) buttons = Arrays.copyOf(buttons, 2);

		createAndShowDialog(parent, "ServerConnectionDialog", getNls("Title"), null, this.contentPanel, 0, buttons);
		// Runs after createAndShowDialog returns: it ends the verification loop and joins the
		// thread so it cannot outlive the dialog.
		stopRequired();
		try {
			T.join();
		} catch (InterruptedException e) {
		}
	}

	@Override
	protected void onOKButton() {

		// Only one branch runs, in priority order: new connection, password entry, certificate
		// choice, then plain editing.
		if (isNewDialog) {
			this.serverConnection = createConnection();
			if (this.serverConnection != null) {
				this.hostConnection= this.serverConnection.getDefaultHostConnection();
				this.okSelected = true;
				onCancelButton();
			}
		}
		else if (promptForAdminPassword) {

			char[] pwd = serverPasswordValue.getPassword();
			// With propagatePassword the password and basic-auth mode go to every host connection
			// of the server, otherwise only to this one.
			for(HostConnection hc : propagatePassword ? serverConnection.getHostConnections() : Arrays.asList(this.hostConnection)) {
				hc.setConnectionPassword(pwd);
				hc.setBasicAuthentication(this.basicMode);
			}

			this.okSelected = true;
			onCancelButton();
		}
		else if (selectAuthentication) {
			this.certificate = this.availableCertificates.get(this.authenticationCombo.getSelectedIndex());
			this.okSelected = true;
			onCancelButton();
		}
		else {
			// A bad port keeps the dialog open; verifyPort has already turned the field red.
			if (!verifyPort()) return;
			hostConnection.setHostName(getHostName());
			hostConnection.setHostPort(getHostPort());

			Proxy oldProxy = hostConnection.getProxy();
			Proxy newProxy = genProxy();
			hostConnection.setProxy(newProxy);

			// Objects.equals treats two null proxies as equal, so listeners fire only on a real
			// proxy change.
			if (!Objects.equals(oldProxy, newProxy)) hostConnection.getServerConnection().fireStateChanged();

			this.okSelected = true;
			onCancelButton();
		}
	}

	@Override
	protected void onConnectButton() {

		// Same creation path as OK for a new dialog, but it flags connectSelected instead.
		this.serverConnection= createConnection();
		if(serverConnection!=null) {
			this.hostConnection =serverConnection.getDefaultHostConnection();
			this.connectSelected= true;
			onCancelButton();
		}
	}

	@Override
	protected void onCancelButton() {
		// Stopping first ends the verification thread whichever handler closes the dialog.
		stopRequired();
		super.onCancelButton();
	}

	private ServerConnection createConnection() {

		ServerConnection connection= null;
		String hostname = getHostName();
		// A blank host or bad port returns null with no message box here; only the field colours
		// show the problem.
		if (!hostname.trim().isEmpty() && verifyPort()) {

			String errorTitle = null;
			try {
				connection = adminMain.getServerCollection().addConnection(hostname, getHostPort() , genProxy());
			}
			catch (UnknownHostException e) {
				// An unknown host and an IllegalStateException from addConnection map to different
				// message keys under one title.
				errorTitle = "ErrorHost1.Text";
			}
			catch (IllegalStateException e) {
				errorTitle = "ErrorHost2.Text";
			}

			if (errorTitle != null) {
				JOptionPane.showMessageDialog(dialog, getNls(errorTitle), getNls("ErrorHost.Title"), JOptionPane.ERROR_MESSAGE);
			}
		}

		return connection;
	}

	private Proxy genProxy() {

		Proxy proxy = null;
		if (this.useProxy.isSelected()) {
			// Callers run verifyPort first, and it checks the proxy port whenever the checkbox is
			// selected.
			proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(this.proxyAddress.getText(), Integer.parseInt(this.proxyPort.getText())));
		}
		return proxy;
	}

	/**
	 * Sets the flag and notifies under the monitor so a waiting run() wakes and leaves its loop.
	 */
	private void stopRequired() {
		synchronized (this) {
			bStop = true;
			notify();
		}
	}

	@Override
	public void run() {

		while (!bStop) {

			synchronized (this) {
				// The flags are checked again under the lock before waiting, so a notify sent just
				// before cannot be missed.
				if (!bStop && !hostModified) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
			}

			if (hostModified) {
				// Cleared before the lookup, so an edit made during resolution triggers another
				// pass.
				hostModified = false;

				String msg = null;
				Color color = Color.black;

				// InetAddress.getByName may block on DNS, which is why this runs here and not on
				// the event thread.
				InetAddress address = getInetAddress(hostValue.getText());
				if (address == null) {
					msg = getNls("ErrorHost.ShortHelp");
					color = Color.red;
				}

				final String tip = msg;
				final Color fg = color;
				// Swing components are only updated on the event dispatch thread.
				SwingUtilities.invokeLater(() -> {
					hostValue.setForeground(fg);
					hostValue.setToolTipText(tip);
				});
			}
		}
	}

	private void valueChanged(JTextField field) {
		synchronized (this) {
			// Host or proxy address edits wake the thread for a new DNS check.
			if (field == hostValue || field == proxyAddress) {
				hostModified = true;
				notify();
			}
		}
		// Port edits are checked right away on the calling thread; hostModified is set without
		// notify, so the host is checked again on the thread's next wake.
		if (field == portValue || field == proxyPort) {
			hostModified = true;
			verifyPort();
		}
	}


	/**
	 * Checks the admin port always and the proxy port only while the proxy box is ticked; each
	 * field checked is coloured. For example "0" and "abc" (parsed as -1) turn red, while "4084"
	 * passes.
	 */
	private boolean verifyPort() {
		boolean ok = true;
		JTextField[] tabs = {portValue, proxyPort};
		int nb = useProxy.isSelected() ? tabs.length : 1;
		for (int i = 0; i < nb; i++) {
			String msg = null;
			Color color = Color.black;
			JTextField field = tabs[i];
			int iPort = -1;
			try {
				iPort = Integer.parseInt(field.getText());
			} catch (NumberFormatException e) {
			}
			if (!(iPort > 0 && iPort <= 65535)) {
				color = Color.red;
				msg = getNls("ErrorPort.ShortHelp");
				ok = false;
			}
			field.setForeground(color);
			field.setToolTipText(msg);
		}
		return ok;
	}

	/**
	 * Returns null when the name cannot be resolved, which run() shows as a red host field.
	 */
	private static InetAddress getInetAddress(String host) {

		InetAddress address = null;
		try {
			address = InetAddress.getByName(host);
		}
		catch (UnknownHostException e) { }

		return address;
	}
}
