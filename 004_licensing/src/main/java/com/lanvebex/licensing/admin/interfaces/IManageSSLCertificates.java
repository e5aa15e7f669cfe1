package com.lanvebex.licensing.admin.interfaces;

/**
 * Installs a custom SSL certificate on the server (the certificate files and the password that
 * protects their key), or uninstalls it to go back to the server's own certificate. The answer
 * carries a return code: 0 done, 1 certificates refused, 2 no custom certificate to uninstall.
 */
public interface IManageSSLCertificates extends IAdminMessage {
	void setCertificates(byte[][] certificates);

	void setPassword(String password);

	void setUninstall(boolean uninstall);

	int getReturnCode();
}
