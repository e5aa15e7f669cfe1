/*
 * Holds one licensed product of an editor as read from a server, plus the consumers added to it
 * while decoding. The getters read pInfo at call time. The license record copies the same fields
 * once, in the constructor. getInfoUsages turns the consumers, with their processes and offline
 * grants, into client usage entries named after the editor's server.
 */
package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.ClientInfo;
import com.lanvebex.licensing.data.ClientInfoUsage;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.OfflineInfo;
import com.lanvebex.licensing.data.ProductAdminView;
import com.lanvebex.licensing.util.Misc;

import java.util.ArrayList;
import java.util.List;

public final class Product {

    /**
     * contains information about licences
     */
    private ProductAdminView pInfo;

    /**
     * Editor of the product
     */
    private Editor editor;

    /**
     * List of clients accessing this feature
     */
    private List<Consumer> consumers = new ArrayList<Consumer>();

    private CATLicenseData license = new CATLicenseData();

    /**
     * Ctor
     * 
     * @param pInfo
     * @param editor
     */
    public Product(ProductAdminView pInfo, Editor editor) {
        super();
        this.pInfo = pInfo;
        this.editor = editor;
        // Snapshot built from pInfo and the editor now; it is shared by every ClientInfoUsage from
        // getInfoUsages and later changes to pInfo do not reach it.
        this.license = new CATLicenseData();
        this.license.setEditorName(editor.getEditorName());
        this.license.setEditorId(editor.getEditorId());
        this.license.setCustomerId(pInfo.getCustomerId());
        this.license.setFeature(pInfo.getProduct());
        this.license.setQuantity(pInfo.getCount());
        this.license.setEndDate(pInfo.getExpirationDate());
        this.license.setMaxReleaseDate(pInfo.getMaxReleaseDate());
        this.license.setModelType(pInfo.getLicenseModel());
        this.license.setRelease(pInfo.getRelease());
    }

    public Editor getEditor() {
        return editor;
    }

    /**
     * No duplicate check: a consumer added twice yields two usage entries, in insertion order.
     */
    public void addClient(final Consumer consumer) {
        consumers.add(consumer);
    }

    public String getProductName() {
        return pInfo.getProduct();
    }

    public String getCustomerId() {
        return pInfo.getCustomerId();
    }

    public int getRelease() {
        return pInfo.getRelease();
    }

    public long getMaxReleaseDate() {
        return pInfo.getMaxReleaseDate();
    }

    public long getExpirationDate() {
        return pInfo.getExpirationDate();
    }

    public ModelType getModelType() {
        return (pInfo.getLicenseModel());
    }

    public boolean isNamedUser() {
        return pInfo.getLicenseModel() == ModelType.NamedUser;
    }

    public boolean isConcurrentUser() {
        return pInfo.getLicenseModel() == ModelType.ConcurrentUser;
    }

    public boolean isToken() {
        return pInfo.getLicenseModel() == ModelType.Token;
    }

    public boolean isSite() {
        return pInfo.getLicenseModel() == ModelType.Site;
    }

    public boolean isCredit() {
        return pInfo.getLicenseModel() == ModelType.Credit;
    }

    public int getCount() {
        return pInfo.getCount();
    }

    public int getInuse() {
        return pInfo.getInuse();
    }

    /**
     * Returns the internal list itself, so callers that add to it change what getInfoUsages
     * reports.
     */
    public List<Consumer> getConsumers() {
        return consumers;
    }

    public String getCommercialType() {
        return pInfo.getCommercialType();
    }

    /**
     * Builds a new list on each call, named after the editor's server, with one entry per
     * consumer.
     */
    public NamedList<ClientInfoUsage> getInfoUsages() {
        final NamedList<ClientInfoUsage> usages = new NamedList<ClientInfoUsage>(
                        editor.getServer().getServerName());
        for (Consumer consumer : consumers) {
            final String user = consumer.getLastUser();
            final String host = consumer.getLastHost();
            byte[] ip = null;
            final int k = host.lastIndexOf('/');
            String h = host;
            if (k != -1) {
                ip = Misc.fromIPFormat(host.substring(k + 1));
                h = host.substring(0, k);
            }
            // The slot that processes fill with their name is left empty for the consumer's own
            // entry.
            final ClientInfo info = new ClientInfo(consumer.getConsolidation(),
                            0L, h, user, "", ip);
            // Every entry gets the product's current in-use count, not a per-consumer value,
            // alongside the consumer's own dates, quantity and excess flag.
            final ClientInfoUsage u = new ClientInfoUsage(info, license,
                            getInuse(), consumer.getRetentionTime(), consumer
                                            .getGrantedDate(), consumer
                                            .getLastUsedDate(), consumer
                                            .getQuantity(),
                            consumer.getCasualUsageTime(), consumer
                                            .isInExcess());
            usages.add(u);
            // Processes become Proc entries under the consumer's usage, keeping the consumer's
            // consolidation but their own user, host and granted date.
            for (Process proc : consumer.getProcesses()) {
                final String ppuser = proc.getUserName();
                final String pphost = proc.getHostName();
                byte[] ppip = null;
		final int kp = pphost.lastIndexOf('/');
		String pph = pphost; 
		if (kp != -1) {
		    ppip = Misc.fromIPFormat(pphost.substring(kp + 1));
		    pph = pphost.substring(0, kp);
		}
                final ClientInfo ppinfo = new ClientInfo(consumer
                                .getConsolidation(), 0L, pph,
                                ppuser, proc.getProcessName(), ppip);
                u.getProcs().add(
                                new ClientInfoUsage.Proc(proc.getGrantedDate(),
                                                ppinfo));
            }
	    // Offline grants are stored as Proc entries too. The text of their OfflineInfo stands in
	    // the process-name slot, so they appear alongside processes.
	    for(Offline off :  consumer.getOfflines()) {
                final String ppuser = off.getUserName();
                final String pphost = off.getHostName();
                byte[] ppip = null;
		final int kp = pphost.lastIndexOf('/');
		String pph = pphost;
		if (kp != -1) {
		    ppip = Misc.fromIPFormat(pphost.substring(kp + 1));
		    pph = pphost.substring(0, kp);
		}
                final OfflineInfo ofl = new OfflineInfo(off.getLicenseType(),
                	off.getTargetId(), off.getExpirationDate(), off.getLicenseId());
                final ClientInfo ppinfo = new ClientInfo(consumer
                                .getConsolidation(), 0L, pph,
                                ppuser, ofl.toString(), ppip);
                u.getProcs().add(
                                new ClientInfoUsage.Proc(off.getGrantedDate(),
                                                ppinfo));
	    }
        }
        return (usages);
    }
}
