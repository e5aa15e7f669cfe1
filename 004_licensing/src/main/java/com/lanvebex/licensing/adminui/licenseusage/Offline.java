package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.data.LicenseType;
import com.lanvebex.licensing.data.LoanAdminView;
import com.lanvebex.licensing.data.UID;

/**
 * Offline borrowing entry for a consumer
 * <br>offline borrowing is a kind of loan
 */
public final class Offline {

    /**
     * Every getter reads the offline fields of this loan view on each call. Server passes the same
     * view that built the owning consumer.
     */
    private LoanAdminView offlineAdminView;
    private Consumer consumer;

    /**
     * Constructor
     * @param offlineAdminView admin view of a loan holding an offline borrowing
     * @param consumer related consumer
     */
    public Offline(LoanAdminView offlineAdminView, Consumer consumer) {
        this.offlineAdminView = offlineAdminView;
        this.consumer = consumer;
    }
    
    /**
     * @return its consumer
     */
    public Consumer getConsumer() {
        return consumer;
    }
    
    /**
     * @return offline borrow client machine host name
     */
    public String getHostName() {
        return offlineAdminView.getOfflineHostName();
    }

    /**
     * @return offline borrow client login name
     */
    public String getUserName() {
        return offlineAdminView.getOfflineUserName();
    }

    /**
     * @return offline borrow target id
     */
    public long getTargetId() {
        return offlineAdminView.getOfflineTargetId();
    }
    
    /**
     * @return license UID from which offline borrowing was created
     */    
    public UID getLicenseId() {        
        // This ID, together with the target ID, expiration date and license type, is packed into
        // the OfflineInfo string that Product.getInfoUsages shows in the process name column.
        return offlineAdminView.getOfflineLicenseId();
    }

    /**
     * @return granted offline borrow date
     */
    public long getGrantedDate() {
        return offlineAdminView.getOfflineGrantedDate();
    }

    /**
     * @return expiration date of the borrowed license
     */
    public long getExpirationDate() {
        return offlineAdminView.getOfflineExpirationDate();
    }
    
    /**
     * The license type is read from the loan view as a whole, not from an offline-specific field.
     */
    public LicenseType getLicenseType() {
        return offlineAdminView.getLicenseType();
    }
}
