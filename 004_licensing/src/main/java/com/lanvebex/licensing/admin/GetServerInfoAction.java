/*
 * Gets server information by sending a connect message and wrapping the reply, together with the
 * transport, in a ConnectActionResult.
 */
package com.lanvebex.licensing.admin;

import java.io.IOException;

public class GetServerInfoAction extends AdminAction {

    public GetServerInfoAction(AdminConsole master) {
        super(master, "GetServerInfoCommand");
    }

    @Override
    public boolean execute(CommandLineParser.Fragment[] fragments) {
        boolean ret = false;
        // Only a non-null result from executeVar sets the success string and makes the command
        // succeed; null returns false.
        Object o = executeVar();
        if (o != null) {
            setSuccessString(o.toString());
            ret = true;
        }
        return ret;
    }

        @Override
        public Object execute(Object[] args) {
            return executeAction(null);
        }

    @Override
    protected Object executeCommand(Object[] args) throws IOException {
        return new ConnectActionResult(nlsPrefix, 
                                       super.master.getTransport().executeMessage(super.master.getMessageFactory().createConnectMessage()),
                                       super.master.getTransport());
    }

}
