/*
 * Stops the license server after the user confirms at the console, prompting with the server
 * machine name; the stop itself is a single stop message sent through the transport.
 */
package com.lanvebex.licensing.admin;

import java.io.IOException;

public class StopServerAction extends AdminAction
{
    public StopServerAction(AdminConsole master)
    {
        super(master, "StopServerCommand");
    }

    @Override
    public boolean execute(CommandLineParser.Fragment[] args) 
    {
        // Declining the prompt still returns true, since b starts true and nothing is sent.
        boolean b = true;
        if (master.isConfirmed1(getNls("Confirm.Text", master.getTransport().getServerMachine(), yesText, noText))) {
            b = executeAction(null) != null;
            if (b)
                setSuccessString(getNls("Response.Text"));
        }
        return b;
    }

    @Override
    protected Object execute(Object[] operands) 
    {
        return executeAction(null);
    }

    @Override
    protected Object executeCommand(Object[] operands) throws IOException
    {
        return master.getTransport().executeMessage(
            master.getMessageFactory().createStopLicenseServerMessage());
    }
}
