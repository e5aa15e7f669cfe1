/*
 * Closes the administration connection: the command-line and script entry points both route to one
 * private method that asks the transport to disconnect.
 */
package com.lanvebex.licensing.admin;

public class DisconnectAction extends AdminAction {

	public DisconnectAction(AdminConsole master) {
		super(master, "DisconnectCommand"); //$NON-NLS-1$
	}

	@Override
	public boolean execute(CommandLineParser.Fragment[] options) {
		execute();
		return true;
	}

	@Override
	public Object execute(Object[] args) {
		return execute();
	}

	private Object execute() {
		// We ask the transport to close the connection
		master.getTransport().disconnect();
		return null;
	}
}
