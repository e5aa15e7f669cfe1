/*
 * Admin command that ignores its arguments, flags the console to stop, and always reports success.
 */
package com.lanvebex.licensing.admin;

public class QuitAction extends AdminAction {

	public QuitAction(final AdminConsole master) {
		super(master, "QuitCommand");
	}

	@Override
	public boolean execute(final CommandLineParser.Fragment[] fragments) {
		master.setStopRequired(true);
		return true;
	}
}
