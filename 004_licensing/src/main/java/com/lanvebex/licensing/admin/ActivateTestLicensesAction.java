/*
 * Sends a request to the connected server to activate test licenses after a delay. A command-line
 * call reads the delay from the first fragment, defaulting to 50. It passes it through executeVar
 * to execute(Object[]), and executeAction checks the connection and the ManageTestLicenses ability
 * before executeCommand sends the message.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IManageTestLicenses;

import java.io.IOException;

public class ActivateTestLicensesAction extends AdminAction {
    private final OptionDesc[] availableOptions = new OptionDesc[] { new OptionDesc(0, 1, new OptionDesc.ValueType[] { OptionDesc.ValueType.OptPositiveNumber }) };

    public ActivateTestLicensesAction(AdminConsole master) {
        super(master, "ActivateTestLicensesCommand");
    }

    @Override
    public boolean isOfficial() {
        return false;
    }

    @Override
    public boolean execute(CommandLineParser.Fragment[] args) {
        int delay = args[0].getIntValue(0, 50);
        // True whenever executeCommand ran and returned a code, even 1 or 2; false when the
        // connection check or the transport failed and executeAction returned null.
        return executeVar(delay) instanceof Integer;
    }

    @Override
    protected Object execute(Object[] args) {
        int delay = args.length > 0 ? ((Integer) args[0]) : 50;
        return executeAction(IAdminTransport.Abilities.ManageTestLicenses, delay);
    }

    @Override
    protected Object executeCommand(Object[] args) throws IOException {
        int delay = (Integer) args[0];
        IManageTestLicenses message = master.getMessageFactory().createManageTestLicensesMessage();
        message.activate(true, delay);
        // Codes 0 and 1 both set a success string, and only 2 records an error; any other code
        // leaves the console state unchanged.
        int error = master.getTransport().executeMessage(message).getReturnCode();
        if (error == 0) {
            setSuccessString(getNls("Result.Text"));
        } else if (error == 1) {
            setSuccessString(getNls("Error.Text"));
        } else if (error == 2) {
            setError(CLUSTERDOWN, getNls("ClusterDown.Text"));
        }
        return error;

    }

    @Override
    public OptionDesc[] getOptionDescriptions() {
        return availableOptions;
    }

}
