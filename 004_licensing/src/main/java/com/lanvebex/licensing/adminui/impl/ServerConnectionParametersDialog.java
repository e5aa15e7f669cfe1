/*
 * Edits or creates the address, port, optional SOCKS proxy and, in a password-only mode, the
 * administration password of a server connection in a modal Swing dialog. The constructor picks
 * create mode when no host connection is given. showDialog then builds the form, starts a daemon
 * thread that resolves the host name in the background, and blocks until the dialog is disposed.
 * Document listeners handle text edits: port fields are checked at once on the event thread, while
 * host and proxy-address edits wake the thread, which turns the host field red through invokeLater
 * when the name does not resolve. OK, Cancel and Connect each stop that thread and dispose the
 * dialog, after which callers read isOKSelected, isConnectSelected and getConnection.
 */
package com.lanvebex.licensing.adminui.impl;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUIDialog;
import com.lanvebex.licensing.adminui.DialogButtonPanel;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.util.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class ServerConnectionParametersDialog extends AdminUIDialog implements ActionListener, Runnable, DocumentListener {
    /**
     * Prefilled into the port field when a new connection is created; edit mode shows the host
     * connection's admin port instead.
     */
    private static final int defaultAdminPort = 4084;

    private JDialog dialog;
    private JButton[] dialogButtons;
    private JPanel contentPanel;

    // ---------------------------------------------------------------------------------------
    // dialog label components
    private JLabel hostLabel;
    private JTextField hostValue;
    private JLabel portLabel;
    private JTextField portValue;
    private JLabel serverPasswordLabel;
    private JPasswordField serverPasswordValue;

    private JCheckBox useProxy;
    private JLabel proxyAddressLabel;
    private JTextField proxyAddress;
    private JLabel proxyPortLabel;
    private JTextField proxyPort;

    private DialogButtonPanel buttonsPanel;
    private JFrame parent;
    /**
     * Outcome flags read by the caller after showDialog returns; each is set only by a successful
     * OK or Connect respectively.
     */
    private boolean okSelected;
    private boolean connectSelected;
    /**
     * True when no host connection was passed in; selects the prefilled defaults, the three-button
     * layout and the createConnection path in OK.
     */
    private boolean isNewDialog;
    /**
     * In this mode only the password field takes input, and OK stores encoded credentials instead
     * of host, port or proxy changes.
     */
    private boolean promptForAdminPassword;
    private boolean propagatePassword;
    private HostConnection hostConnection;
    private ServerConnection serverConnection;

    /**
     * Set by document edits and at dialog start, and cleared by the lookup thread before each
     * resolution; shared between the event thread and that thread.
     */
    private boolean hostModified;
    private Document hostDocument;
    private Document portDocument;
    private Document proxyAddressDocument;
    private Document proxyPortDocument;
    /**
     * Set under this object's monitor; once true, the lookup thread leaves its loop at the next
     * check of the condition, after finishing any lookup in progress.
     */
    private boolean bStop;

    public ServerConnectionParametersDialog(AdminMain adminMain, JFrame parent, HostConnection hostConnection,
                                            boolean promptForAdminPassword) {
        super(adminMain, "ServerParameters"); //$NON-NLS-1$
        this.parent = parent;
        this.hostConnection = hostConnection;
        // A null connection means create mode; serverConnection is then only set once
        // createConnection succeeds.
        if (hostConnection == null) {
            isNewDialog = true;
        } else {
            serverConnection = hostConnection.getServerConnection();
        }
        this.promptForAdminPassword = promptForAdminPassword;
    }

    public boolean isOKSelected() {
        return okSelected;
    }

    public boolean isConnectSelected() {
        return connectSelected;
    }

    public String getHostName() {
        return hostValue.getText();
    }

    /**
     * Returns -1 for text that is not an integer, e.g. "" or "80a"; the range is not checked here,
     * since verifyPort does that.
     */
    public int getHostPort() {
        int p = -1;
        try {
            p = Integer.parseInt(portValue.getText());
        } catch (NumberFormatException nfe) {
            // Leave it
        }
        return p;
    }

    /**
     * Needs hostConnection to be non-null: either given to the constructor or set by a successful
     * OK or Connect in create mode.
     */
    public final ServerConnection getConnection() {
        return hostConnection.getServerConnection();
    }

    /**
     * editable only affects the host field in edit mode, and defaultHostForCreatedConnection only
     * fills it in create mode. propagatePassword chooses whether OK stores the password on the
     * whole server connection or only on this host. The call blocks until the modal dialog is
     * disposed.
     */
    public void showDialog(boolean propagatePassword, boolean editable, String defaultHostForCreatedConnection) {
        this.propagatePassword = propagatePassword;
        hostLabel = new JLabel(getNls("Host.Title")); //$NON-NLS-1$
        hostValue = new JTextField();
        hostValue.setName("ComputerName"); //$NON-NLS-1$
        portLabel = new JLabel(getNls("Port.Title")); //$NON-NLS-1$
        portValue = new JTextField();
        portValue.setName("AdminPort"); //$NON-NLS-1$
        serverPasswordLabel = new JLabel(getNls("AdministrationPassword.Title")); //$NON-NLS-1$
        serverPasswordValue = new JPasswordField();
        serverPasswordValue.setName("Password"); //$NON-NLS-1$

        useProxy = new JCheckBox(getNls("ProxyUse.Title")); //$NON-NLS-1$
        useProxy.setName("UseProxy"); //$NON-NLS-1$
        proxyAddressLabel = new JLabel(getNls("ProxyAddress.Title")); //$NON-NLS-1$
        proxyPortLabel = new JLabel(getNls("ProxyPort.Title")); //$NON-NLS-1$
        proxyAddress = new JTextField();
        proxyAddress.setName("ProxyHost"); //$NON-NLS-1$
        proxyPort = new JTextField();
        proxyPort.setName("ProxyPort"); //$NON-NLS-1$

        // In edit mode the proxy fields are filled, and the checkbox ticked, only when the host
        // connection already has a proxy.
        if (isNewDialog) {
            hostValue.setText(defaultHostForCreatedConnection);
            portValue.setText(String.valueOf(defaultAdminPort));
        } else {
            hostValue.setEditable(editable);
            hostValue.setText(hostConnection.getHostName());
            portValue.setText(String.valueOf(hostConnection.getAdminPort()));
            Proxy proxy = hostConnection.getProxy();
            if (proxy != null) {
                useProxy.setSelected(true);
                proxyAddress.setText(Misc.getProxyName(proxy));
                proxyPort.setText(String.valueOf(Misc.getProxyPort(proxy)));
            }
        }

        contentPanel = new JPanel();
        // Two columns; the rows are host, port, optional password, a blank spacer row, the proxy
        // checkbox, proxy address and proxy port, so 6 or 7.
        int nGridRows = promptForAdminPassword ? 7 : 6;
        GridLayout gridLayout = new GridLayout(nGridRows, 2);
        gridLayout.setHgap(5);
        gridLayout.setVgap(3);
        contentPanel.setLayout(gridLayout);
        contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        contentPanel.setLayout(gridLayout);

        contentPanel.add(hostLabel);
        contentPanel.add(hostValue);
        contentPanel.add(portLabel);
        contentPanel.add(portValue);
        if (promptForAdminPassword) {
            contentPanel.add(serverPasswordLabel);
            contentPanel.add(serverPasswordValue);
            // Disable all fields except for password
            hostValue.setEnabled(false);
            portValue.setEnabled(false);
            useProxy.setEnabled(false);
            proxyAddress.setEnabled(false);
            proxyPort.setEnabled(false);
        }

        // Empty labels for gridlayout
        contentPanel.add(new JLabel());
        contentPanel.add(new JLabel());

        contentPanel.add(useProxy);
        contentPanel.add(new JLabel()); // Empty for gridlayout

        contentPanel.add(proxyAddressLabel);
        contentPanel.add(proxyAddress);
        contentPanel.add(proxyPortLabel);
        contentPanel.add(proxyPort);

        // The initial enabled state follows the stored proxy, so a new dialog starts with the
        // proxy fields off until the checkbox is ticked; in password mode the text fields stay off
        // regardless.
        boolean hasProxy = !isNewDialog && (hostConnection.getProxy() != null);
        proxyAddressLabel.setEnabled(hasProxy);
        proxyAddress.setEnabled(hasProxy && !promptForAdminPassword);
        proxyPortLabel.setEnabled(hasProxy);
        proxyPort.setEnabled(hasProxy && !promptForAdminPassword);
        useProxy.addActionListener(this);

        String[] newDialogButtons = new String[] { "OK", "Cancel", "Connect" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        String[] existingButtons = new String[] { "OK", "Cancel" }; //$NON-NLS-1$ //$NON-NLS-2$
        // Only create mode gets Connect, so the code tests the array length before touching index
        // 2.
        buttonsPanel = new DialogButtonPanel(getAdminMain(), isNewDialog ? newDialogButtons : existingButtons);
        dialogButtons = buttonsPanel.getButtons();

        dialogButtons[0].addActionListener(this);
        dialogButtons[1].addActionListener(this);
        if (dialogButtons.length == 3) {
            dialogButtons[2].addActionListener(this);
        }

        // Forces the lookup thread to resolve the prefilled host on its first pass, so an
        // unresolvable stored name shows red from the start.
        hostModified = true;
        hostDocument = hostValue.getDocument();
        hostDocument.addDocumentListener(this);
        portDocument = portValue.getDocument();
        portDocument.addDocumentListener(this);
        proxyAddressDocument = proxyAddress.getDocument();
        proxyAddressDocument.addDocumentListener(this);
        proxyPortDocument = proxyPort.getDocument();
        proxyPortDocument.addDocumentListener(this);
        // Colors the prefilled port before the dialog appears; the proxy port is only checked
        // while the checkbox is ticked.
        verifyPort();

        // A daemon thread, so a pending DNS lookup cannot keep the JVM alive; it runs the run
        // method below.
        Thread t = new Thread(this);
        t.setName("TextFieldVerification"); //$NON-NLS-1$
        t.setDaemon(true);
        t.start();

        dialog = new JDialog(parent, getNls("Title"), true); //$NON-NLS-1$
        dialog.setName("ServerConnectionDialog"); //$NON-NLS-1$
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setResizable(false);
        dialog.getContentPane().add(contentPanel, BorderLayout.NORTH);
        dialog.getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
        // Enter in any field triggers OK.
        dialog.getRootPane().setDefaultButton(dialogButtons[0]);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
        // Reached after the dialog is disposed, by a button or by its close box (which acts as
        // Cancel). Ends the lookup thread, then waits for it.
        stopRequired();
        try {
            t.join();
        } catch (InterruptedException e) {
            // ignore
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // The three dialog buttons and the proxy checkbox share this listener.
        if (evt.getSource() instanceof JButton) {
            JButton button = (JButton) evt.getSource();
            // Dialog buttons.
            if (button == dialogButtons[0]) {
                okPerformed();
            } else if (button == dialogButtons[1]) {
                cancelPerformed();
            } else if (dialogButtons.length == 3 && button == dialogButtons[2]) {
                connectPerformed();
            }
        } else if (evt.getSource() instanceof JCheckBox) {
            // The labels follow the checkbox even in password mode, while the text fields stay
            // disabled there.
            boolean hasProxy = useProxy.isSelected();
            proxyAddressLabel.setEnabled(hasProxy);
            proxyAddress.setEnabled(hasProxy && !promptForAdminPassword);
            proxyPortLabel.setEnabled(hasProxy);
            proxyPort.setEnabled(hasProxy && !promptForAdminPassword);
        }
    }

    /**
     * Ok pressed conditions: host view is set with a new host name, a new host
     * port or a new password
     */
    private void okPerformed() {
        // In create mode the dialog stays open when createConnection returns null, after any error
        // box it showed.
        if (isNewDialog) {
            serverConnection = createConnection();
            if (serverConnection != null) {
                hostConnection = serverConnection.getDefaultHostConnection();
                okSelected = true;
                quitDialog();
            }
        } else {
            if (promptForAdminPassword) {
                // The password is Basic-encoded before storage; propagatePassword decides whether
                // it applies to the whole server connection or only to this host.
                String adminPass = new String(serverPasswordValue.getPassword());
                if (propagatePassword) {
                    serverConnection.setConnectionCredentials(Misc.encodeBasicCredentials(adminPass));
                } else {
                    hostConnection.setConnectionCredentials(Misc.encodeBasicCredentials(adminPass));
                }
                okSelected = true;
                quitDialog();
            } else {
                // A red port or proxy port keeps the dialog open with no message; the field colors
                // and tooltips already show the problem.
                if (!verifyPort()) {
                    return;
                }
                // Check if the hostname and port are different than the initial values.
                String oldHostName = hostConnection.getHostName();
                if (!getHostName().equals(oldHostName)) {
                    hostConnection.setHostName(getHostName());
                }
                // Host and port are written back only when they differ from the stored values,
                // e.g. an unchanged 4084 leaves setHostPort uncalled.
                if (getHostPort() != hostConnection.getHostPort()) {
                    hostConnection.setHostPort(getHostPort());
                }
                Proxy currentProxy = hostConnection.getProxy();
                Proxy newProxy = null;
                // parseInt cannot fail here: verifyPort just passed, and it checks that the proxy
                // port is in the range 1 to 65535 whenever this checkbox is ticked.
                if (useProxy.isSelected()) {
                    InetSocketAddress sAddr = new InetSocketAddress(proxyAddress.getText(),
                            Integer.parseInt(proxyPort.getText()));
                    newProxy = new Proxy(Proxy.Type.SOCKS, sAddr);
                }
                // Listeners hear of a proxy change only when it really changed. Old null and new
                // null gives false, old null and new set gives true, and two SOCKS proxies with
                // equal addresses give false.
                boolean fireChanged = false;
                if (newProxy == null) {
                    if (currentProxy != null) {
                        fireChanged = true;
                    }
                } else {
                    fireChanged = !newProxy.equals(currentProxy);
                }
                if (fireChanged) {
                    hostConnection.setProxy(newProxy);
                    hostConnection.getServerConnection().fireStateChanged(ServerConnectionListener.Change.PROXY);
                }
                okSelected = true;
                quitDialog();
            }
        }
    }

    private void cancelPerformed() {
        quitDialog();
    }

    /**
     * Uses the same creation path as OK in create mode, but reports the result through
     * isConnectSelected instead of isOKSelected.
     */
    private void connectPerformed() {
        serverConnection = createConnection();
        if (serverConnection != null) {
            hostConnection = serverConnection.getDefaultHostConnection();
            connectSelected = true;
            quitDialog();
        }
    }

    /**
     * Stopping first lets the lookup thread end while dispose returns control to showDialog, which
     * then joins it.
     */
    private void quitDialog() {
        stopRequired();
        dialog.dispose();
    }

    /**
     * Returns a new ServerConnection object, according to the new parameters or null if the specified host is unknown
     *
     * @return A new ServerConnection object or null if the host is empty or unknown or if the port is not valid
     */
    private ServerConnection createConnection() {
        ServerConnection srvConnection = null;
        String host = getHostName();
        // A blank or all-space host returns null with no message; a bad port also returns null,
        // shown only by the red field.
        if (!host.trim().isEmpty() && verifyPort()) {
            try {
                Proxy newProxy = null;
                if (useProxy.isSelected()) {
                    InetSocketAddress sAddr = new InetSocketAddress(proxyAddress.getText(), Integer.parseInt(proxyPort.getText()));
                    newProxy = new Proxy(Proxy.Type.SOCKS, sAddr);
                }
                // The collection builds the server connection; its unknown-host and illegal-state
                // failures become error boxes here, and null is returned.
                srvConnection = adminMain.getServerCollection().addConnection(host, getHostPort(), newProxy);
            } catch (UnknownHostException e1) {
                JOptionPane.showMessageDialog(dialog, getNls("ErrorHost1.Text"), //$NON-NLS-1$
                        getNls("ErrorHost.Title"), //$NON-NLS-1$
                        JOptionPane.ERROR_MESSAGE);
            } catch (IllegalStateException e3) {
                JOptionPane.showMessageDialog(dialog, getNls("ErrorHost2.Text"), //$NON-NLS-1$
                        getNls("ErrorHost.Title"), //$NON-NLS-1$
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        return srvConnection;
    }

    /**
     * notify wakes the lookup thread if it is waiting, so it sees bStop and exits instead of
     * blocking the join in showDialog.
     */
    private void stopRequired() {
        synchronized (this) {
            bStop = true;
            notify();
        }
    }

    @Override
    public void run() {
        // Waits under the monitor only when nothing is pending; testing bStop inside the lock
        // avoids waiting after stopRequired has already run.
        while (!bStop) {
            synchronized (this) {
                if (!hostModified && !bStop) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            // The flag is cleared before resolving, so an edit made during a slow lookup sets it
            // again and triggers another pass.
            if (hostModified) {
                hostModified = false;
                Color hostColor = Color.black;
                String hostPortToolTip = null;
                // Resolves the host field text even when it was the proxy address that was edited;
                // the proxy address itself is never looked up here.
                InetAddress hostAddress = getInetAddress(hostValue.getText());
                if (hostAddress == null) {
                    // this is not a valid address
                    hostPortToolTip = getNls("ErrorHost.ShortHelp"); //$NON-NLS-1$
                    hostColor = Color.red;
                }
                final Color fHostColor = hostColor;
                final String fHostPortToolTip = hostPortToolTip;
                // Swing components are updated on the event thread; the finals carry this pass's
                // result into the Runnable.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        hostValue.setForeground(fHostColor);
                        hostValue.setToolTipText(fHostPortToolTip);
                    }
                });
            }
        }
    }

    @Override
    public void changedUpdate(DocumentEvent event) {
        // All three document events route to the same handler.
        documentChanged(event.getDocument());
    }

    @Override
    public void insertUpdate(DocumentEvent event) {
        documentChanged(event.getDocument());
    }

    @Override
    public void removeUpdate(DocumentEvent event) {
        documentChanged(event.getDocument());
    }

    private void documentChanged(Document doc) {
        synchronized (this) {
            // Host and proxy-address edits wake the lookup thread under the monitor.
            if (doc == hostDocument || doc == proxyAddressDocument) {
                hostModified = true;
                notify();
            }
        }
        // Port edits are checked synchronously on the event thread. They also set hostModified
        // without notify, so the host is re-resolved the next time the lookup thread wakes.
        if (doc == portDocument || doc == proxyPortDocument) {
            hostModified = true;
            verifyPort();
        }
    }

    private boolean verifyPort() {
        // check port
        Color portColor = Color.black;
        String portToolTip = null;
        int portNumber = -1;
        try {
            portNumber = Integer.parseInt(portValue.getText());
        } catch (NumberFormatException e2) {
            // ignore
        }
        // Valid ports are 1 to 65535; e.g. "0", "70000" and "abc" (parsed as -1) turn red, while
        // "4084" stays black.
        if ((portNumber <= 0) || (portNumber > 0xFFFF)) {
            // this is not a valid port
            portToolTip = getNls("ErrorPort.ShortHelp"); //$NON-NLS-1$
            portColor = Color.red;
        }
        portValue.setForeground(portColor);
        portValue.setToolTipText(portToolTip);

        Color proxyPortColor = Color.black;
        // With the checkbox clear, the proxy port is neither checked nor recolored, and
        // proxyPortColor stays black, so only the main port decides the result.
        if (useProxy.isSelected()) {
            String proxyPortToolTip = null;
            int proxyPortNum = -1;
            try {
                proxyPortNum = Integer.parseInt(proxyPort.getText());
            } catch (NumberFormatException e1) {
                // ignore
            }
            if ((proxyPortNum <= 0) || (proxyPortNum > 0xFFFF)) {
                // this is not a valid port
                proxyPortToolTip = getNls("ErrorPort.ShortHelp"); //$NON-NLS-1$
                proxyPortColor = Color.red;
            }
            proxyPort.setForeground(proxyPortColor);
            proxyPort.setToolTipText(proxyPortToolTip);
        }
        // The identity comparison works because each color is either the shared Color.black
        // constant or Color.red.
        return (portColor == Color.black && proxyPortColor == Color.black);
    }

    /**
     * Returns null for any name that InetAddress cannot resolve; the call may block while DNS
     * answers.
     */
    private static InetAddress getInetAddress(String host) {
        InetAddress ia = null;
        try {
            ia = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            // ignore
        }
        return ia;
    }
}
