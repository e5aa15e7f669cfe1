package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.data.ClientInfo;
import com.lanvebex.licensing.data.QueuedRequestAdminView;
import com.lanvebex.licensing.util.Misc;

/**
 * Queued Request for a feature
 */
public final class QueuedRequest {

    /**
     * Every getter reads the admin view's client info on each call. Nothing is cached here.
     */
    private QueuedRequestAdminView<ClientInfo> queuedRequestAdminView;
    private Product product;

    /**
     * Constructor
     * @param queuedRequestAdminView admin view of a queued request for a feature
     * @param product context instance
     */    
    public QueuedRequest(QueuedRequestAdminView<ClientInfo> queuedRequestAdminView, Product product) {
        this.queuedRequestAdminView = queuedRequestAdminView;
        this.product = product;
    }

    /**
     * @return its context
     */        
    public Product getProduct() {
        return product;
    }
    
    /**
     * Product.getInfoUsages uses this client info as is for queued lines, without splitting any
     * "/ip" from the host name.
     */
    public ClientInfo getClientInfo() {
        return queuedRequestAdminView.getClientInfo();
    }

    /**
     * @return the client machine host name, followed by its IP
     */
    public String getHostName() {
        // This builds "host/ip", the same form that consumer host names may carry. For example,
        // host "pc1" gives "pc1/" followed by Misc.toIPFormat of the client IP.
        ClientInfo client = queuedRequestAdminView.getClientInfo();
        return client.getHostName() + '/' + Misc.toIPFormat(client.getClientIP());
    }

    /**
     * @return client user login name
     */
    public String getUserName() {
        return queuedRequestAdminView.getClientInfo().getUserName();
    }

    /**
     * @return client process real name
     */
    public String getProcessName() {
        return queuedRequestAdminView.getClientInfo().getProcessName();
    }
    
    public String getInternalId() {
        return queuedRequestAdminView.getClientInfo().getInternalId();
    }

    /**
     * @return requested quantity
     */
    public int getQuantity() {
        return queuedRequestAdminView.getQuantity();
    }

    /**
     * @return its position in the queue
     */    
    public int getQueuePosition() {
        return queuedRequestAdminView.getQueuePosition();
    }
}
