package com.lanvebex.licensing.admin.interfaces;

/**
 * Asks the server for an operation on customer authentications (enable, disable, revoke, clear,
 * list...); the answer carries its result, a String[] or byte[][] by operation.
 */
public interface IManageCustomerAuthentications extends IAdminMessage {

	void setParams(int operationId, String param);

	Object getResult();
}
