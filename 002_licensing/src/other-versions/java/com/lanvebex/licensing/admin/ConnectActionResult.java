/*
 * Wraps the reply to a connect message together with the admin channel and turns them into a
 * localized status summary. toString picks a standalone or failover message, and msgNlsKey chooses
 * the customer, nomad or other variant of each key from the channel's flags. The remaining
 * accessors expose reply fields, with numeric ids converted to strings.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel;
import com.lanvebex.licensing.admin.interfaces.IConnect;
import com.lanvebex.licensing.util.Misc;

import java.util.Arrays;

public class ConnectActionResult {
    private final String nlsPrefix;
    private final IConnect response;
    private final IAdminChannel transport;
    
    public ConnectActionResult(String nlsPrefix, IConnect response, IAdminChannel transport) {
        this.nlsPrefix = nlsPrefix;
        this.response = response;
        this.transport = transport;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // When command-line tracing is on, raw clock, uptime and OS values from the reply are
        // printed before the summary is built.
        if (CommandLineParser.tracing) {
            System.out.println(response.getServerClock() + " " + response.getClockAgreement() + " "+ response.getUptime() + " "+ response.getOSArch()+ " "+ response.getOSVersion());
        }
        
        String available = isReady() ? AdminAction.yesText : AdminAction.noText;
        // Without failover, the summary shows version, release, service pack, generation date,
        // availability, computer name and id.
        if (!isFailoverMode())
            return getNls(msgNlsKey("ServerResponse.Standalone2.Text", "ServerResponse.Standalone1.Text", "ServerResponse.Nomad.Text"), 
                    getVersion(), getRelease(), getServicePack(), Misc.toLocaleDateTimeFormat(transport.getGenerationDate()), available, getComputerName(), getComputerID());
        
        String clusterNames[] = {getClusterName1(), getClusterName2(), getClusterName3() };
        String clusterOp = clusterNames[0] + " " + clusterNames[1] + " " + clusterNames[2];
        String clusterIds[] = {getClusterID1(), getClusterID2(), getClusterID3() };
        String clusterIdsOp= clusterIds[0] + " " + clusterIds[1] + " " + clusterIds[2];
        
        getTargetID();
        getUptime();
        String failoverStatus = getNls("ServerResponse.Operational.Text");
        if (!isFailoverFullConnected()) {
            // Only the two low status bits decide between not operational and partially
            // operational.
            int operational = response.getStatus() & 0x3;
            if (operational == 0) {
                failoverStatus = getNls("ServerResponse.NotOperational.Text");
            } else {
                // In the cloud, this node is found by computer name, otherwise by computer id.
                // indexOf gives -1 when absent.
                int idx =  response.isInCloud() ? Arrays.asList(clusterNames).indexOf(getComputerName()) : Arrays.asList(clusterIds).indexOf(getComputerID());
                failoverStatus = getNls(msgNlsKey("ServerResponse.PartiallyOperational1.Text", "ServerResponse.PartiallyOperational.Text", "ServerResponse.PartiallyOperational.Text"),
                        operational == 1 ? clusterNames[idx == 2 ? 1 : 2] : clusterNames[idx == 0 ? 1 : 0]);
            }
        }
        return getNls(msgNlsKey("ServerResponse.Failover2.Text", "ServerResponse.Failover1.Text", ""), 
                getVersion(), getRelease(), getServicePack(), Misc.toLocaleDateTimeFormat(transport.getGenerationDate()), available, failoverStatus, clusterOp, clusterIdsOp);
    }
    
    private String msgNlsKey(String key, String fedKey, String nomadKey) {
        // Customer channels take precedence over the nomad flag. Only non-customer, non-nomad
        // channels get fedKey.
        return transport.isCustomer() ? key : (transport.isNomad() ? nomadKey : fedKey);
    }

    public String getTargetID() {
        return String.valueOf(response.getTargetID());
    }

    public int getVersion() {
        return response.getVersion();
    }

    public int getRelease() {
        return response.getRelease();
    }

    public int getServicePack() {
        return response.getServicePack();
    }

    public String getComputerName() {
        return response.getComputerName();
    }

    public String getComputerID() {
        return String.valueOf(response.getComputerID());
    }

    public boolean isFailoverMode() {
        return response.isFailoverMode();
    }

    public String getClusterName1() {
        return response.getClusterName1();
    }

    public String getClusterName2() {
        return response.getClusterName2();
    }

    public String getClusterName3() {
        return response.getClusterName3();
    }

    public String getClusterID1() {
        return String.valueOf(response.getClusterID1());
    }

    public String getClusterID2() {
        return String.valueOf(response.getClusterID2());
    }

    public String getClusterID3() {
        return String.valueOf(response.getClusterID3());
    }

    public boolean isReady() {
        int s = getStatus();
        // Ready when the masked status is exactly 1, or when Misc.bitsSet reports mask 192 for it.
        return s == 1 | Misc.bitsSet(s, 192);
    }

    public boolean isFailoverFullConnected() {
        return Misc.bitsSet(getStatus(), 3);
    }

    public int getStatus() {
        // Keeps only the low 8 bits of the reply status, e.g. 0x1C1 becomes 0xC1 (193).
        return response.getStatus() & 0xFF;
    }

    public long getUptime() {
        return response.getUptime();
    }

    public boolean hasCustomCertificate() {
        return response.hasCustomCertificate();
    }
    
    public boolean isInCloud() {
        return response.isInCloud();
    }

    public IConnect getResponse() {
        return response;
    }
    
    private String getNls(String key, Object ... arguments) {
        // Qualifies every key with the prefix, e.g. prefix "P" and key "X.Text" give "P.X.Text".
        return AdminConsole.getNls(nlsPrefix + "." + key, arguments);
    }
}
