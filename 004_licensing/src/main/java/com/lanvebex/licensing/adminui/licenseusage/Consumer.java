package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.data.LoanAdminView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A consumer of a product, holding its processes and offlines.
 */
public final class Consumer {

    // Field
    private LoanAdminView consumerAdminView;
    /**
     * Consumers built with the two-argument constructor keep the consolidation name their view
     * came with; only the three-argument constructor shares names.
     */
    private Product product;

    // sub element under consumer is process
    private List<Process> processes = new ArrayList<Process>();

    private List<Offline> offlines = new ArrayList<Offline>();

    /**
     * construct Consumer with LoanAdminView and Product
     */
    public Consumer(LoanAdminView infoUsage, Product product) {
        this.consumerAdminView = infoUsage;
        this.product = product;
    }

    /**
     * construct Consumer with LoanAdminView and NodesHash
     */
    public Consumer(LoanAdminView cv, Product product, Map<String, String> hashNodes) {
        this.consumerAdminView = cv;
        this.product = product;
        // reuse the consolidation name already registered for the same value
        if (hashNodes != null) {
            // The map holds each consolidation name as both key and value. The first consumer with
            // a given name stores it. Later consumers with an equal name are rewritten to the
            // stored String, so equal names end up as one shared instance. A null map skips this
            // step. cv must be non-null when a map is given.
            if (hashNodes.get(cv.getConsolidation()) == null) {
                hashNodes.put(cv.getConsolidation(), cv.getConsolidation());
            }
            else {
                String nodeName = hashNodes.get(cv.getConsolidation());
                cv.setConsolidation(nodeName);
            }
        }
    }

    /**
     * get product
     */
    public Product getProduct() {
        return this.product;
    } // end of getProduct

    /**
     * add process
     */
    public void addProcess(Process process) {
        this.processes.add(process);
    } // end of addProcess

    /**
     * add offline
     */
    public void addOffline(Offline offline) {
        this.offlines.add(offline);
    } // end of addOffline

    /**
     * get consolidation
     */
    public String getConsolidation() {
        return consumerAdminView.getConsolidation();
    } // end of getConsolidation

    /**
     * get granted Date
     */
    public long getGrantedDate() {
        return consumerAdminView.getGrantedDate();
    }

    /**
     * get last used date
     */
    public long getLastUsedDate() {
        return consumerAdminView.getLastUsed();
    }

    /**
     * get Offlines list
     */
    public List<Offline> getOfflines() {
        // Returns the backing list itself, not a copy; changes made through it show up in this
        // consumer.
        return this.offlines;
    } // end of getOfflines

    /**
     * get processes list
     */
    public List<Process> getProcesses() {
        // Same as getOfflines: the backing list itself is returned.
        return this.processes;
    } // end of getProcesses

    /**
     * retentionTime
     */
    public int getRetentionTime() {
        return consumerAdminView.getRetentionTime();
    }

    /**
     * get quantity hold by current consumer
     */
    public int getQuantity() {
        return consumerAdminView.getQuantity();
    }

    /**
     * casualUsageTime
     */
    public int getCasualUsageTime() {
        return consumerAdminView.getCasualUsageTime();
    }

    /**
     * isInExcess
     */
    public boolean isInExcess() {
        return consumerAdminView.isInExcess();
    }

    /**
     * get last user
     */
    public String getLastUser() {
        return consumerAdminView.getLastUser();
    }

    /**
     * get last host
     */
    public String getLastHost() {
        return consumerAdminView.getLastHost();
    }
} // end of Consumer
