/*
 * Sends a request for the license tree through the admin console's transport and wraps the reply
 * so callers can read the tree or print it.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IGetLicenseTree;
import com.lanvebex.licensing.data.LicenseTreeForAuthorizations;

import java.io.IOException;

/**
 * The command is used to ask Licensing Server for license tree
 */
public class GetLicenseTreeAction extends AdminOnlyScriptAction {
    
    public GetLicenseTreeAction(AdminConsole master){
        super(master);
    }
    
    @Override
    protected Object executeCommand(Object[] parameters) throws IOException {
        // Ignores the script parameters and wraps the reply in a Result.
        return new Result(master.getTransport().executeMessage(master.getMessageFactory().createGetLicenseTreeMessage()));
    }

    public class Result {
        private IGetLicenseTree response;
        
        public Result(IGetLicenseTree response) {
            this.response = response;
        }
        
        public LicenseTreeForAuthorizations getTree() {
            return response.getTree();
        }
        
        public String toString() {
            // String.valueOf prints "null" rather than throwing when the tree is null.
            return String.valueOf(getTree());
        }
    }
}
