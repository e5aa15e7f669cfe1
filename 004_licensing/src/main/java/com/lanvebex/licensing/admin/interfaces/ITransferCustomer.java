package com.lanvebex.licensing.admin.interfaces;

/**
 * Asks one server to export a customer, or the other to import it, through the linked message of
 * the other side; the answer carries an error code.
 */
public interface ITransferCustomer extends IAdminMessage {

	void setOperation(int operation);

	void setCustomer(String customer);

	void setRedirectionInfo(String redirectionInfo);

	/** Links the message sent to the other server of the transfer. */
	void setImportExportMessage(ITransferCustomer other);

	int getError();
}
