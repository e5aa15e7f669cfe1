package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.data.ProcessAdminView;

/**
 * Process using a borrowed license (to a consumer)
 */
public final class Process {

    /**
     * Getters delegate to the admin view on every call. The consumer link ties each process back
     * to the loan it runs under.
     */
    private ProcessAdminView processAdminView;
    private Consumer consumer;

    /**
     * Constructor
     * @param processAdminView admin view of a process using a borrowed license
     * @param consumer consumer whose borrowed license is in use into the process
     */    
    public Process(ProcessAdminView processAdminView, Consumer consumer) {
        this.processAdminView = processAdminView;
        this.consumer = consumer;
    }
    
    /**
     * @return consumer
     */
    public Consumer getConsumer() {
        return consumer;
    }
    
    /**
     * @return the client machine host name
     */
    public String getHostName() {
        // The host name may end with "/ip". Product.getInfoUsages splits it at the last slash.
        return processAdminView.getHostName();
    }

    /**
     * @return process owner login name
     */
    public String getUserName() {
        return processAdminView.getUserName();
    }

    /**
     * @return process real name
     */
    public String getProcessName() {
        return processAdminView.getProcessName();
    }

    /**
     * @return granted date
     */
    public long getGrantedDate() {
        return processAdminView.getGrantedDate();
    }
}
