/*
 * Connects the admin console to a licensing server and reports the outcome. The command-line
 * execute collects host, port, proxy, read-only, HTTP, timeout and customer options, then calls
 * the private execute. That method configures the shared transport taken from master and sends the
 * connect message in a loop that retries after a password or certificate fix. It then handles a
 * server that has no admin password set. The Object... overload reaches the same private method by
 * position, and a successful connect yields a ConnectActionResult that is rendered with read-only
 * and certificate notes.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.OptionDesc.ValueType;
import com.lanvebex.licensing.admin.interfaces.IAdminChannel;
import com.lanvebex.licensing.admin.interfaces.IConnect;
import com.lanvebex.licensing.admin.interfaces.IManageCustomerSettings;
import com.lanvebex.licensing.admin.util.AuthenticationCertificate;
import com.lanvebex.licensing.exceptions.AdminAlreadyConnected;
import com.lanvebex.licensing.exceptions.AuthenticationException;
import com.lanvebex.licensing.exceptions.InvalidAdminLevelException;
import com.lanvebex.licensing.exceptions.ProxyAuthenticationFailed;
import com.lanvebex.licensing.exceptions.RemoteAdminFailed;
import com.lanvebex.licensing.exceptions.ServerAuthenticationRequired;
import com.lanvebex.licensing.exceptions.ServerInternalErrorException;
import com.lanvebex.licensing.exceptions.UnsupportedAuthenticationMethod;
import com.lanvebex.licensing.exceptions.UnsynchronizedHostsException;
import com.lanvebex.licensing.util.StringUtils;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.Date;
import java.util.List;

public class ConnectAction extends AdminAction {
    public ConnectAction(AdminConsole master) {
        super(master, "ConnectCommand");
    }

    /* (non-Javadoc)
     * @see com.lanvebex.licensing.admin.AdminAction#execute(com.lanvebex.licensing.admin.CommandLineParser$Fragment[])
     */
    @Override
    public boolean execute(CommandLineParser.Fragment fragments[]) {
        boolean ok = false;
        int port = -1;
        String host = null;
        Proxy proxy = null;
        boolean readOnly = false;
        boolean useHttp = false;
        int timeout = 0;
        String customerId = "";
        // Unrecognised option indexes fall through the switch untouched. Host and port stay null
        // and -1 when no admin option is given.
        for(CommandLineParser.Fragment f : fragments) {
            switch(f.getOptionIndex()) {
            case UseAdmin_Option:
                host = f.getStringValue(0);
                port = f.getIntValue(1);
                break;
            case UseProxy_Option:
                proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(f.getStringValue(0), f.getIntValue(1)));
                break;
             case ReadOnly_Option:
                readOnly = true;
                break;
            case FastHttp_Option:
                useHttp = true;
                break;
            case ConnectionTimeout_Option:
                timeout = f.getIntValue();
                break;
            case CustomerId_Option:
                customerId = f.getStringValue();
                break;
            }
        }
        // Fixed values for this path: mode "console", no password (so the keystore or a prompt
        // supplies it), and interactive true. useHttp and timeout are autoboxed and never null
        // here, so a missing timeout option is applied as 0.
        ConnectActionResult result = (ConnectActionResult)execute(host, port, "console", customerId, readOnly, useHttp, timeout, proxy, null, true);
        if (result != null) {
            String display = result.toString();
            IAdminChannel transport = master.getTransport();
            // The transport may be in read-only mode even when readOnly was not requested, so the
            // warning is based on the transport, not the option.
            if (transport.isReadOnlyMode()) {
                String host1 = transport.getReadWriteHost();
                // An empty read-write host selects the warning text without a host name; otherwise
                // the host is inserted into the message.
                display += lineSeparator +  (host1.isEmpty() ? 
                        getNls("WarningReadOnly1.Text") :
                        getNls("WarningReadOnly.Text", host1));
            }
            if (result.hasCustomCertificate()) {
                display += lineSeparator + getNls("InstalledCertificate.Text");
            }
            setSuccessString(display);
            ok = true;
        }
        return ok;
    }

    /* (non-Javadoc)
     * @see com.lanvebex.licensing.admin.AdminAction#execute(java.lang.Object[])
     */
    @Override
    public Object execute(Object... params) {
        // Positional contract with ten entries: host, port, mode, customerId, readOnly, useHttp,
        // timeout, proxy, password, interactive. Port, readOnly and interactive are unboxed, so
        // they must not be null. useHttp, timeout, proxy and password may be null.
        return execute((String)params[0], (Integer)params[1] , (String)params[2], (String)params[3], (Boolean)params[4], (Boolean)params[5], (Integer)params[6], (Proxy)params[7], (String)params[8], (Boolean)params[9]);
    }

    /**
     * Returns the first certificate whose customer id equals custId exactly, or null when none
     * matches. The list from retrieveCertificates is not assumed to hold only exact matches.
     */
    private AuthenticationCertificate retrieveCertificate(String custId) {
        AuthenticationCertificate cert = null;
        for(AuthenticationCertificate c: retrieveCertificates(custId)) {
            if (c.getCustomerId().equals(custId)) {
                cert = c;
                break;
            }
        }
        return cert;
    }

    private List<AuthenticationCertificate> retrieveCertificates(String custId) {
        return AuthenticationCertificate.retrieve(certifMsg, custId);
    }

    /**
     * Lets master report the failure and always yields null, so callers can return its result
     * directly as "no connection".
     */
    private Object invalidAuthentication(int reason, Object ... params) {
        master.invalidAuthentication(reason, params);
        return null;
    }

    private Object execute(String host, int port, String mode, String customerId, boolean readOnly, Boolean useHttp, Integer timeout, Proxy proxy, String password, boolean interactive) {
        ConnectActionResult result = null;
        IAdminChannel transport = master.getTransport();
        // Clears any customer id and key left over from a previous connection before the new
        // target is configured.
        transport.setCustomerParams(null, null);

        // Any existing connection is dropped before the host, port and mode are changed.
        if (transport.isConnected()) {
            transport.disconnect();
        }
        transport.setServerMachine(host);
        transport.setAdminPort(port);
        transport.setAdminMode(mode);
        AuthenticationCertificate cert = null;
        // An empty customerId skips certificate lookup. A non-empty id without a matching
        // certificate ends the attempt with reason 2 before any message is sent.
        if (!customerId.isEmpty()) {
            cert = retrieveCertificate(customerId);
            if (cert == null) {
                invalidAuthentication(2, customerId);
                return null;
            }
            transport.setCustomerParams(customerId, cert.getKey());
        }
        transport.setReadOnlyMode(readOnly);
        transport.setProxy(proxy);
        if (useHttp != null)
            transport.useHttp(useHttp);
        if (timeout != null)
            transport.setConnectionTimeout(timeout);

        // The prompting proxy authenticator is installed JVM-wide only for interactive use with a
        // proxy. The finally block removes it again.
        if (proxy != null && interactive)
            Authenticator.setDefault (new ProxyLineAuthenticator ());

        // Verify if password was passed in the parameters
        char[] pwd = null;
        if (password != null) {
            // A supplied password is trimmed, e.g. " secret " becomes "secret", and it then takes
            // precedence over the keystore.
            pwd = password.trim().toCharArray();
        }

        char[] defaultPwd = null;
        if (pwd == null) {
            // If no password from the parameters is available, use the one in the keystore
            defaultPwd = master.getKeyStorePassword(host, readOnly);
        }
        boolean retry;
        try {
        do {
            retry = false;
            char[] useMe = pwd != null ? pwd : defaultPwd;
            // The keystore password is offered on the first pass only. Clearing it means a retry
            // without an explicit or prompted password sends no password at all.
            defaultPwd = null;
            if (useMe != null)
                transport.setConnectionPassword(useMe);
            IConnect connection = (IConnect) master.getMessageFactory().createMessage(IConnect.class);
            try {
                connection = (IConnect) transport.executeMessage(connection);
                result = new ConnectActionResult(nlsPrefix, connection, transport);
                // On success, the target id from the reply is passed to manageNomadServerAction so
                // later actions address the same server.
                master.manageNomadServerAction.setTargetId(connection.getTargetID());
            } catch (ServerAuthenticationRequired e) {
                // Server requires authentication, we need to ask for a password
                boolean notFixed = true;
                // Only a pass that sent no password may prompt. When a password was already sent,
                // the only remaining fix is switching to basic authentication once. A second
                // rejection after that reaches the error at notFixed.
                if (useMe == null && interactive) {
                    // ask for the password
                    pwd = master.getPassword("EnterPassword").trim().toCharArray();
                    if (pwd.length > 0) {
                        notFixed = false;
                        // A non-empty prompted password is stored in the keystore under host and
                        // read-only mode before the retry. An empty entry leaves notFixed true.
                        master.setKeyStorePassword(host, readOnly, pwd);
                        transport.setBasicAuthentication(e.isBasic());
                    }
                } else if (e.isBasic() && !transport.isBasicAuthentication()) {
                    // set the basic authentication boolean flag
                    transport.setBasicAuthentication(true);
                    notFixed = false;
                }
                if (notFixed) {
                    // Clears the rejected password from the transport so it is not reused by later
                    // commands.
                    transport.setConnectionPassword(null);
                    return resultError(3, AdminConsole.getNls("Error.InvalidPassword.Text"));
                }
                retry = true;
            } catch (AuthenticationException e) {
                // When the transport is already tied to a customer, no other certificate is tried
                // and the error is reported. Both dates are included only when the server supplied
                // a certificate date that differs from the local certificate's generation date.
                if (transport.isManagedByCustomer()) {
                    Object errText;
                    if (e.getCertificateDate() != 0 && cert != null && e.getCertificateDate() != cert.getGenerationDate()) {
                        errText = invalidAuthentication(e.getReason(), transport.getCustomer(), new Date(e.getCertificateDate()), new Date(cert.getGenerationDate()));
                    } else {
                        errText = invalidAuthentication(e.getReason(), transport.getCustomer());
                    }
                    return errText;
                }
                List<AuthenticationCertificate> certificates = retrieveCertificates(e.getCustomerId());
                // With no certificate for the customer the attempt fails. A single certificate is
                // used without asking. Several certificates are listed as "1 - id" lines for the
                // user to choose from.
                if (certificates.isEmpty())
                    return invalidAuthentication(e.getReason());
                else if (certificates.size() == 1) {
                    cert = certificates.get(0);
                    transport.setCustomerParams(cert.getCustomerId(), cert.getKey());
                } else {
                    String values = "";
                    int i = 0;
                    for(AuthenticationCertificate c : certificates) {
                        values += String.valueOf(++i) + " - " + c.getCustomerId() + "\n";
                    }
                    try {
                        String r = master.prompt(getNls("CertificatePrompt.Text", values));
                        // The reply is 1-based: "2" selects certificates.get(1). Non-numeric
                        // input, "0" (index -1) or a number past the list end throws, and the
                        // catch reports an authentication failure.
                        int idx = Integer.parseInt(r)-1;
                        cert = certificates.get(idx);
                        transport.setCustomerParams(cert.getCustomerId(), cert.getKey());
                    } catch(Exception e1) {
                        return invalidAuthentication(e.getReason());
                    }
                    
                }
                // Retries the connect with the customer id and key just set on the transport.
                retry = true;
            } catch (RemoteAdminFailed e) {
                setError(4, getNls("NoRemoteAdmin.Text", host));
            } catch (AdminAlreadyConnected e) {
                String s = e.getMessage();
                String key = "AdminAlreadyConnected.Text";
                if (s != null) {
                    key = "AdminAlreadyConnectedEx.Text";
                }
                setError(5, getNls(key, host, s));
            } catch (InvalidAdminLevelException e) {
                setError(6, getNls("InvalidAdminLevel.Text", host));
            } catch (ProxyAuthenticationFailed e) {
                setError(6, getNls("NoProxyAuth.Text"));
            } catch (UnsupportedAuthenticationMethod e) {
                setError(6, getNls("UnsupportedAuthMethod.Text", e.getMessage()));
            } catch (UnsynchronizedHostsException e) {
                master.getTransport().disconnect();
                // The transport is disconnected explicitly for a clock mismatch. The delta is
                // divided by 60000 for the message, e.g. 120000 becomes 2.
                setError(6, getNls("UnsynchronizedHosts.Text", host, e.deltaClock()/60000L));
            } catch (ServerInternalErrorException e) {
                setError(19, getNls("Error.CustomerNotSupported.Text"));
            } catch (IOException e) {
                setError(6, getNls("Error.Text", host, port));
            }
        } while(retry);
        } finally {
            Authenticator.setDefault(null);
        }
        // Handles a connected server without an admin password. In read-only mode this is an
        // error. Otherwise, credentials are set now, or the connection is dropped.
        if (result != null && transport.adminPasswordMissing()) {
            if (transport.isReadOnlyMode()) {
                transport.disconnect();
                return resultError(6, getNls("NoAdminPasswordRO.Text"));
            } else {
                // The confirmation is skipped only for a non-interactive call that supplied a
                // password. Declining disconnects and returns null.
                if ((interactive || password == null) && !master.isConfirmed1(getNls("NoAdminPasswordRW.Text", yesText, noText))) {
                    transport.disconnect();
                    return null;
                }
                try {
                    // Current settings are read first and copied into a new message, so that only
                    // the two credentials change when it is sent.
                    IManageCustomerSettings currentVals = (IManageCustomerSettings) transport.executeMessage(master.getMessageFactory().createMessage(IManageCustomerSettings.class));
                    IManageCustomerSettings msg = (IManageCustomerSettings) master.getMessageFactory().createMessage(IManageCustomerSettings.class);
                    msg.setOfflineEnabled(currentVals.isOfflineEnabled());
                    msg.setAutoRecyclingEnabled(currentVals.isAutoRecyclingEnabled());
                    msg.setFullCredentials(currentVals.getFullCredentials());
                    msg.setRestrictedCredentials(currentVals.getRestrictedCredentials());
                    String vals[], full = null, restrict = null;
                    if (!interactive && password != null) {
                        // Non-interactive calls set both full and restricted credentials to the
                        // supplied password.
                        full = restrict = password.trim();
                    } else {
                        vals = (String[]) SetConfigAction.managePasswords(master, this, true, true, currentVals.getFullCredentials(), currentVals.getRestrictedCredentials(), true);
                        if (vals != null) {
                            String errMsg[] = {"FullNeeded.Text", "RestrictedNeeded.Text" }; 
                            // Both returned passwords must be non-empty; index 0 is full and index
                            // 1 is restricted, matching errMsg.
                            for(int i = 0; i < 2; i++) {
                                if (StringUtils.isNullOrEmpty(vals[i])) {
                                    transport.disconnect();
                                    return resultError(6, getNls(errMsg[i]));
                                }
                            }
                            full = vals[0];
                            restrict = vals[1];
                        } else {
                            // A cancelled password dialog disconnects and leaves full null, so the
                            // method returns null below.
                            transport.disconnect();
                        }
                    }
                    if (full != null){
                        msg.setFullCredentials(full);
                        msg.setRestrictedCredentials(restrict);
                        transport.executeMessage(msg);
                        // Switches the live connection to the new full credentials so later
                        // messages on this transport authenticate with them.
                        transport.forceConnectionCredentials(msg.getFullCredentials(), false);
                        return result;
                    } else {
                        return null;
                    }
                } catch (IOException e) {
                    // A transport failure while setting passwords is reported as a lost connection
                    // rather than as a connect error.
                    master.lostConnection();
                    return null;
                }

            }
        }
        return result;
    }

    
    /* (non-Javadoc)
     * @see com.lanvebex.licensing.admin.AdminAction#getOptionDescriptions()
     */
    @Override
    public OptionDesc[] getOptionDescriptions() {
        return availableOptions;
    }

    /**
     * Each option constant below equals the array position of its descriptor, and the switch in
     * execute relies on this. The first entry has no aliases and takes host and port as its two
     * values.
     */
    private final OptionDesc[] availableOptions = new OptionDesc[] {
        new OptionDesc(2, ValueType.OptNotEmptyString, ValueType.OptPortNumber),
        new OptionDesc(getOptionAliases("proxy"), false, 2, ValueType.OptNotEmptyString, ValueType.OptPortNumber),
        new OptionDesc(getOptionAliases("readOnly"), false, 0),
        new OptionDesc(getOptionAliases("useHttp"), false, 0),
        new OptionDesc(getOptionAliases("connectionTimeout"), false, 1, ValueType.OptPositiveNumber),
        new OptionDesc(getOptionAliases("customerId"), false, 1, ValueType.OptNotEmptyString)
    };

    private static final int UseAdmin_Option = 0;
    private static final int UseProxy_Option = 1;
    private static final int ReadOnly_Option = 2;
    private static final int FastHttp_Option = 3;
    private static final int ConnectionTimeout_Option = 4;
    private static final int CustomerId_Option = 5;

    class ProxyLineAuthenticator extends Authenticator {

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            String username = master.getText("EnterProxyUser");
            char[] password = master.getPassword("EnterProxyPassword").toCharArray();
            // An empty user name returns null, which java.net.Authenticator treats as no
            // credentials available for the proxy.
            return username.isEmpty() ? null : new PasswordAuthentication(username, password);
        }
    }
}
