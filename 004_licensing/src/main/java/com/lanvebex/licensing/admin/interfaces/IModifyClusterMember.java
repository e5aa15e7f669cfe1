package com.lanvebex.licensing.admin.interfaces;

/**
 * Asks the failover cluster to rename a member, move it to another machine, update or repair it;
 * the answer tells whether it completed, or the NLS error with its parameters.
 */
public interface IModifyClusterMember extends IAdminMessage {

	void setOperation(int operation);

	void setHostName(String hostName);

	void setNewHostName(String newHostName);

	boolean isCompleted();

	String getErrorMessage();

	Object[] getErrorParameters();
}
