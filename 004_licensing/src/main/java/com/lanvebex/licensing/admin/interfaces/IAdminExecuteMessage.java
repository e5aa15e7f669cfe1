package com.lanvebex.licensing.admin.interfaces;

import java.io.IOException;

/**
 * The role of sending a message to a server and getting its reply.
 */
public interface IAdminExecuteMessage {

	/**
	 * Sends the request held by the message and fills the same message with the server's answer.
	 * @return the answered message, typed as the argument
	 */
	<T> T executeMessage(T message) throws IOException;

	/** @return true when the connected server supports the ability. */
	boolean hasAbility(IAdminChannel.Abilities ability);
}
