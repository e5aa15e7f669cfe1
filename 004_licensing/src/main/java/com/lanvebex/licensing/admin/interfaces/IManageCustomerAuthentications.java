package com.lanvebex.licensing.admin.interfaces;

/**
 * Asks the server for an operation on the customer authentications (enable, disable,
 * certificates); the answer carries its result, a String[] or byte[][] by operation.
 */
public interface IManageCustomerAuthentications extends IAdminMessage {

	void setParams(int operationId, String param);

	Object getResult();
}
