/*
 * Admin console command that asks the server to repair, update, rename or move a cluster member.
 * execute turns the chosen option into an operation code and asks the user to confirm. It then
 * passes the operation and up to two host names to executeAction with the Failover_repair ability.
 * executeCommand packs those three values into a modify-cluster-member message and sends it over
 * the console's transport.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IModifyClusterMember;

import java.io.IOException;

public class ModifyClusterAction extends AdminAction {

	/**
	 * <A NAME="Options">Available options for the ModifyClusterCommand command.</A>
	 */
	private final OptionDesc[] availableOptions = new OptionDesc[] {
			OptionDesc.NOCOMMANDPARAMETER,
			new OptionDesc(getOptionAliases("repair"), false, 1),
			new OptionDesc(getOptionAliases("update"), false, 1),
			new OptionDesc(getOptionAliases("changeName"), false, 2),
			new OptionDesc(getOptionAliases("changeMachine"), false, 2)
			};

	/**
	 * Indices 1 to 4 cover all four operation options, and the same array is returned as both
	 * mutually exclusive and required-one-of.
	 */
	private final int[] mutuallyExclusiveOptionIndices = new int[] {
			1, 2, 3, 4
			};

	public ModifyClusterAction(AdminConsole inMaster) {
		super(inMaster, "ModifyClusterCommand");
	}

	@Override
	public boolean execute(CommandLineParser.Fragment[] fragments) {
		CommandLineParser.Fragment fr = fragments[1];
		int i = fr.getOptionIndex();
		// operation codes sent to the server: repair 4, update 2, changeName 1, changeMachine 3
		int operation = (i == 1) ? 4
				: ((i == 2) ? 2
						: ((i == 3) ? 1
								: 3));
		String parameter1 = fr.getStringValue(0);
		// Only changeName (1) and changeMachine (3) take a second value, matching their option
		// arity of 2.
		String parameter2 = (operation == 1 || operation == 3)
				? fr.getStringValue(1) : null;
		// Message-key numbers differ from operation codes: changeName (operation 1) uses
		// "Request3", and repair (operation 4) falls through to "Request1".
		String doing = "Request" + ((operation == 1) ? 3
				: ((operation == 2) ? 2
						: ((operation == 3) ? 4 : 1)));
		String text = getNls(doing + ".Text", parameter1, parameter2);
		// Declining returns true, so the command counts as handled and nothing is sent.
		if (!master.isConfirmed(text)) {
			return true;
		}
		if (!master.getTransport().isInCloud()) {
			if ((operation == 2)
					|| (operation == 3)) {
				String warning = getNls("UpdateWarning.Text", yesText, noText);
				if (!master.isConfirmed1(warning)) {
					return true;
				}
			}
		}

		IModifyClusterMember msg = (IModifyClusterMember) executeAction(IAdminTransport.Abilities.Failover_repair,
				Integer.valueOf(operation), parameter1, parameter2);
		// A null result returns false without setting an error here.
		if (msg == null) {
			return false;
		}
		if (msg.isCompleted()) {
			return true;
		}
		// The server's error key and parameters become a localized INVALIDDATA error.
		setError(INVALIDDATA, getNls(msg.getErrorMessage() + ".Text", (Object[]) msg.getErrorParameters()));
		return false;
	}

	@Override
	protected Object execute(Object... parameters) {
		return executeAction(IAdminTransport.Abilities.Failover_repair, parameters);
	}

	@Override
	protected Object executeCommand(Object[] parameters) throws IOException {
		int operation = ((Integer)parameters[0]).intValue();
		String parameter1 = (String)parameters[1];
		String parameter2 = (String)parameters[2];

		IAdminTransport ctx = master.getTransport();
		IModifyClusterMember msg = master.getMessageFactory().createModifyClusterMemberMessage();
		msg.setOperation(operation);
		// Null host names are sent as empty strings, as with parameter2 for repair and update.
		msg.setHostName((parameter1 != null) ? parameter1 : "");
		msg.setNewHostName((parameter2 != null) ? parameter2 : "");

		return ctx.executeMessage(msg);
	}

	@Override
	public OptionDesc[] getOptionDescriptions() {
		return availableOptions;
	}

	@Override
	public int[] getMutuallyEclusiveOptions() {
		return mutuallyExclusiveOptionIndices;
	}

	@Override
	public int[] getRequiredOneOfOptions() {
		return mutuallyExclusiveOptionIndices;
	}
}
