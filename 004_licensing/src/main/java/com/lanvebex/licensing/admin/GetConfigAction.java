/*
 * Fetches the server configuration through the admin transport and exposes it to scripts and to
 * the command line. executeCommand sends a get-config message built by the console's message
 * factory and wraps the reply in a Result, and the command-line execute turns a non-null result
 * into the success string. Result reads each setting from the reply's server parameters, formats
 * identifiers with Misc.formatTargetId and derives a few flags. Its toString picks a standalone or
 * a failover localized template, depending on the failover mode.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IGetConfig;
import com.lanvebex.licensing.data.ServerParametersStruct;
import com.lanvebex.licensing.util.Misc;

import java.io.IOException;

public class GetConfigAction extends AdminAction
{
	
    public GetConfigAction(AdminConsole admincons) {
        super(admincons, "GetConfigCommand");
    }

    public boolean execute(com.lanvebex.licensing.admin.CommandLineParser.Fragment args[])
    {
        // A null result makes the command report failure without setting a success string.
        Object result = executeAction(null);
        if(result != null)
        {
            setSuccessString(result.toString());
            return true;
        } else
        {
            return false;
        }
    }

    protected Object execute(Object[] args)
    {
        return executeAction(null);
    }

    protected Object executeCommand(Object[] obj)
        throws IOException
    {
        return new Result(master.getTransport().executeMessage(master.getMessageFactory().createGetConfigMessage()));
    }
    
    public class Result
    {

        /**
         * A password counts as set only when the read-write credentials are non-null and hold
         * something other than whitespace.
         */
        public final boolean isPasswordProtected()
        {
            String pass = response.getServerParameters().getAdminRWCredentials();
            return pass != null && pass.trim().length() > 0;
        }

        public final int getAdminPort()
        {
            return response.getServerParameters().getAdminPort();
        }

        public final String getClusterID1()
        {
            // Cluster slots are numbered 1 to 3. Each cluster ID goes through Misc.formatTargetId,
            // while the cluster names are returned unchanged.
            return Misc.formatTargetId(response.getServerParameters().getClusterID(1));
        }

        public final String getClusterID2()
        {
            return Misc.formatTargetId(response.getServerParameters().getClusterID(2));
        }

        public final String getClusterID3()
        {
            return Misc.formatTargetId(response.getServerParameters().getClusterID(3));
        }

        public final String getClusterName1()
        {
            return response.getServerParameters().getClusterName(1);
        }

        public final String getClusterName2()
        {
            return response.getServerParameters().getClusterName(2);
        }

        public final String getClusterName3()
        {
            return response.getServerParameters().getClusterName(3);
        }

        public final String getComputerID()
        {
            return Misc.formatTargetId(response.getServerParameters().getComputerID());
        }

        public final String getComputerName()
        {
            return response.getServerParameters().getComputerName();
        }

        public final byte getEnableRemoteAdmin()
        {
            return response.getServerParameters().getEnableRemoteAdmin();
        }

        public final boolean isAutomaticRecycling()
        {
            // Recycling is reported as on for any retention period above zero; zero or a negative
            // period means off.
            return response.getServerParameters().getRetentionPeriod() > 0L;
        }

        public final boolean isEnableLicenseStats()
        {
            return response.getServerParameters().isEnableLicenseStats();
        }

        public final boolean isEnableOffline()
        {
            // Inverts the server's disable flag so callers read it as an enable setting.
            return !response.getServerParameters().isDisableOffline();
        }

        public final boolean isFailoverMode()
        {
            return response.getServerParameters().isFailoverMode();
        }

        public final int getFailoverPort()
        {
            return response.getServerParameters().getFailoverPort();
        }

        public final int getLicensingPort()
        {
            return response.getServerParameters().getLicensingPort();
        }

        public final String getLogDirectory()
        {
            return response.getLogDirectory();
        }

        public String toString()
        {
            ServerParametersStruct params = response.getServerParameters();
            String tmp;
            // Only the read-write credentials decide between the no-password text and a password
            // label. When they are set, empty read-only credentials select the full-password text
            // and non-empty ones select the text naming both. This tests isEmpty without trimming,
            // so unlike isPasswordProtected it treats whitespace-only credentials as set.
            if(params.getAdminRWCredentials().isEmpty())
            {
                tmp = AdminAction.noText;
            } else
            {
                tmp = getNls(params.getAdminROCredentials().isEmpty() ? "FullPassword.Text" : "FullAndRestrictedPassword.Text");
            }
            if(!isFailoverMode())
            {
                // Remote admin maps 1 to Full, 2 to Restricted, 0 to None and any other value to
                // the literal ???. The nine values reach getNls in this order for the standalone
                // template, so reordering or inserting one shifts every later argument.
                Object garray[] = {
                    getComputerName(), getComputerID(), getLicensingPort(), getAdminPort(), tmp, getEnableRemoteAdmin() != 1 ? (getEnableRemoteAdmin() != 2 ? (getEnableRemoteAdmin() != 0 ? ((Object) ("???")) : ((Object) (AdminConsole.getNls("None.Text")))) : ((Object) (AdminConsole.getNls("Restricted.Text")))) : ((Object) (AdminConsole.getNls("Full.Text"))), isAutomaticRecycling() ? ((Object) (AdminAction.yesText)) : ((Object) (AdminAction.noText)), isEnableLicenseStats() ? ((Object) (AdminAction.yesText)) : ((Object) (AdminAction.noText)), isEnableOffline() ? ((Object) (AdminAction.yesText)) : ((Object) (AdminAction.noText))
                };
                return tabulate(getNls("Response.Standalone.Text", garray));
            } else
            {
                // The failover list holds sixteen values. The failover port is inserted after the
                // admin port, and the three cluster name and ID pairs follow the offline flag, all
                // in the order the failover template receives them.
                Object garray[] = {
                    getComputerName(), getComputerID(), getLicensingPort(), getAdminPort(), getFailoverPort(), tmp, getEnableRemoteAdmin() != 1 ? (getEnableRemoteAdmin() != 2 ? (getEnableRemoteAdmin() != 0 ? ((Object) ("???")) : ((Object) (AdminConsole.getNls("None.Text")))) : ((Object) (AdminConsole.getNls("Restricted.Text")))) : ((Object) (AdminConsole.getNls("Full.Text"))), isAutomaticRecycling() ? ((Object) (AdminAction.yesText)) : ((Object) (AdminAction.noText)), isEnableLicenseStats() ? ((Object) (AdminAction.yesText)) : ((Object) (AdminAction.noText)), isEnableOffline() ? ((Object) (AdminAction.yesText)) : ((Object) (AdminAction.noText)), getClusterName1(), getClusterID1(), getClusterName2(), getClusterID2(), getClusterName3(), getClusterID3()
                };
                return tabulate(getNls("Response.Failover.Text", garray));
            }
        }

        /**
         * Every getter reads this reply afresh, since nothing is cached in Result.
         */
        private IGetConfig response;

        public Result(IGetConfig response)
        {
            this.response = response;
        }
    }

}
