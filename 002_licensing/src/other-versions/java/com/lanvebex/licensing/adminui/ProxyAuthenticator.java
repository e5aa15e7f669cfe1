/*
 * Answers Java's requests for proxy or server credentials by opening a ProxyAuthenticationDialog
 * for the stored AdminMain and HostConnection. It returns the PasswordAuthentication the dialog
 * holds after showDialog.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.adminui.dialog.ProxyAuthenticationDialog;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class ProxyAuthenticator extends Authenticator 
{
    private AdminMain adminMain;
    private HostConnection connection;
    
    public ProxyAuthenticator(AdminMain adminMain, HostConnection connection)
    {
        this.adminMain = adminMain;
        this.connection = connection;
    }
    
    @Override
    protected PasswordAuthentication getPasswordAuthentication()
    {
        // The dialog is filled with the host, port and prompt of the request being answered.
        ProxyAuthenticationDialog dialog = new ProxyAuthenticationDialog(this.adminMain, this.connection, this.getRequestingHost(), this.getRequestingPort(), this.getRequestingPrompt());
        dialog.showDialog();
        return dialog.getPasswordAuthentication();
    }
}
