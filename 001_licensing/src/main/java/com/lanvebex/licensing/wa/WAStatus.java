package com.lanvebex.licensing.wa;

/**
 * Status of a License request.<br/>
 * <br/>Root Class, all status inherits from this class
 *
 */
public class WAStatus {

	/** List of server that are not synchronized */
	private String[] invalidServers;

	/**
	 * Return code which represents the status of the request<br/>
	 * <br/>
	 * It can one of those defined here:<br/>
	 * {@link WALicenserError}<br/>
	 */
	private int rc;

	/**
	 * Time to execute the current message
	 * (returned by the messaging plugin)
	 */
	private int executeMessageDuration;

	/**
	 * @return the invalidServers
	 */
	public final String[] getInvalidServers() {
		// This is null until set, and it is distinct from an empty array.
		return invalidServers;
	}

	/**
	 * @param invalidServers
	 *            the invalidServers to set
	 */
	public final void setInvalidServers(final String[] invalidServers) {
		this.invalidServers = invalidServers;
	}

	/**
	 * Retrieve the return code from a general method call<br/>
	 * <br/>
	 * 
	 * @return 0 if the method succeeded. Otherwise error code
	 */
	public final int getRc() {

		// An int field starts at 0, which equals E_WAL_S_OK. A status whose rc was never set
		// therefore reads as success.
		return rc;
	}

	/**
	 * Set the return code from a general method call
	 * 
	 * @param returnCode
	 * 			  the return code
	 */
	public final void setRc(final int returnCode) {

		// Any int is accepted; nothing checks that it is a WALicenserError code.
		rc = returnCode;
	}

	/**
	 * Get the time to execute the current message
	 * (returned by the messaging plugin)
	 *
	 * @return time to execute the current message
	 */
	public int getExecuteMessageDuration () {
		// This is 0 until the messaging plugin's value is set. No unit is defined in this class.
		return executeMessageDuration;
	}

	/**
	 * Set the time to execute the current message
	 * (returned by the messaging plugin)
	 *
	 * @param executeDuration
	 *          the execute message duration to set
	 */
	public void setExecuteMessageDuration (final int executeDuration) {
		executeMessageDuration = executeDuration;
	}
}
