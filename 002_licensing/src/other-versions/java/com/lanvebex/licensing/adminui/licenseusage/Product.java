/*
 * Builds the client usage entries for one licensed feature of an editor. The constructor takes the
 * license from the product view and stamps the editor's name and id on it. Consumers and queued
 * requests are added afterwards, and getInfoUsages turns them into a list named after the editor's
 * server: one entry per consumer, holding its processes and offline loans as procs, followed by
 * one entry per queued request.
 */
package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.ClientInfo;
import com.lanvebex.licensing.data.ClientInfoUsage;
import com.lanvebex.licensing.data.CommercialType;
import com.lanvebex.licensing.data.LoanAdminView;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.OfflineInfo;
import com.lanvebex.licensing.data.ProcessAdminView;
import com.lanvebex.licensing.data.ProductAdminView;
import com.lanvebex.licensing.util.Misc;

import java.util.ArrayList;
import java.util.List;

public final class Product {
	
	private final ProductAdminView productAdminView;
	private final Editor editor;
	private final List<Consumer> consumers = new ArrayList<>();
	private final List<QueuedRequest> queuedRequests = new ArrayList<>();
	private final CATLicenseData license;

	public Product(ProductAdminView productAdminView, Editor editor) {
		this.productAdminView = productAdminView;
		this.editor = editor;
		
		// The license object from the view is changed in place, so the editor must already carry
		// its name and id; a null editor or license throws here.
		this.license = productAdminView.getLicense();
		
		license.setEditorName(editor.getEditorName());
		license.setEditorId(editor.getEditorId());
	}
	
	public Editor getEditor() {
		return editor;
	}

	public void addClient(Consumer consumer) {
		this.consumers.add(consumer);
	}
	
	public void addQueuedRequest(QueuedRequest queuedRequest) {
		this.queuedRequests.add(queuedRequest);
	}
	
	public String getProductName() {
		return license.getFeature();
	}
	
	public ModelType getModelType() {
		return license.getModelType();
	}
	
	public int getCount() {
		return license.getQuantity();
	}
	
	public int getInuse() {
		return productAdminView.getInuse();
	}
	
	/**
	 * Returns the enum constant's name, or null when the license has no commercial type.
	 */
	public String getCommercialType() {
		String commercialType = null;
		
		CommercialType type = license.getCommercialType();
		if (type != null) {
			commercialType = type.name();
		}
		
		return commercialType;
	}
	
	public NamedList<ClientInfoUsage> getInfoUsages() {
		NamedList<ClientInfoUsage> infoUsages = new NamedList<>(editor.getServer().getServerName());
		
		for (Consumer consumer : this.consumers) {
			
			String user = consumer.getLastUser();
			String hostName = consumer.getLastHost();
			
			byte[] hostIPv4 = null;
			int slash = hostName.lastIndexOf('/');
			if (slash != -1) {
				String ip = hostName.substring(slash + 1);
				hostIPv4 = Misc.fromIPFormat(ip);
				hostName = hostName.substring(0, slash);
			}
			
			ClientInfo clientInfo = new ClientInfo(
					consumer.getConsolidation(),	// consolidation key 
					hostName, 
					user, 							// user name
					"", 							// process name
					"", 							// client version
					hostIPv4);
			
			// Consumer entries use queue position 0, the literal after the quantity, and take
			// retention, dates, quantity, casual usage time and the excess flag from the consumer.
			ClientInfoUsage clientInfoUsage = new ClientInfoUsage(
					clientInfo, 
					license, 
					getInuse(), 
					consumer.getRetentionTime(),
					consumer.getGrantedDate(), 
					consumer.getLastUsedDate(),
					consumer.getQuantity(),
					0,
					consumer.getCasualUsageTime(),
					consumer.isInExcess());
			
			infoUsages.add(clientInfoUsage);
			
			for (ProcessAdminView processAdminView : consumer.getProcesses()) {
				
				// Session ids are read as hexadecimal, so "1f" gives PID 31; an empty id gives 0.
				long nativePID = processAdminView.getSessionId().isEmpty() ? 0L : Long.parseLong(processAdminView.getSessionId(), 16);
				
				addProc(
						clientInfoUsage, 
						consumer.getConsolidation(),
						processAdminView.getHostName(), 
						processAdminView.getUserName(), 
						processAdminView.getProcessName(), 
						processAdminView.getClientVersion(), 
						nativePID, 
						processAdminView.getGrantedDate());
			}

			for (LoanAdminView offlineAdminView : consumer.getOfflines()) {
				
				// Offline loans have no process, so the text of their OfflineInfo fills the
				// process name and the PID is 0.
				OfflineInfo offlineInfo = new OfflineInfo(offlineAdminView.getLicenseType(), offlineAdminView.getOfflineTargetId(), offlineAdminView.getOfflineExpirationDate(), offlineAdminView.getOfflineLicenseId());

				addProc(clientInfoUsage, 
						consumer.getConsolidation(), 
						offlineAdminView.getOfflineHostName(), 
						offlineAdminView.getOfflineUserName(), 
						String.valueOf(offlineInfo),
						offlineAdminView.getOfflineClientVersion(), 
						0L, 
						offlineAdminView.getGrantedDate());
			}
		}
		
		// Queued entries are added only after all consumer entries.
		for (QueuedRequest queuedRequest : this.queuedRequests) {
			
			ClientInfo clientInfo = queuedRequest.getClientInfo();
			int quantity = queuedRequest.getQuantity();
			int queuePosition = queuedRequest.getQueuePosition();
			
			// Queued requests have no retention or dates, so those are 0; the queue position is
			// filled in, the casual usage time is Integer.MIN_VALUE and the excess flag is false.
			ClientInfoUsage clientInfoUsage = new ClientInfoUsage(
					clientInfo, 
					license, 
					getInuse(), 
					0, 
					0L,	
					0L, 
					quantity,
					queuePosition,
					Integer.MIN_VALUE,
					false);
			
			infoUsages.add(clientInfoUsage);
		}
		
		return infoUsages;
	}

	private void addProc(ClientInfoUsage clientInfoUsage, String consolidation, String hostName, String userName, String processName, String clientVersion, long nativePID, long grantedDate) {
		byte[] hostIPv4 = null;
		
		// Same split as for the consumer host, so a proc's host name never keeps the "/address"
		// suffix.
		int index = hostName.lastIndexOf('/');
		if (index != -1) {
			String ip = hostName.substring(index + 1);
			hostIPv4 = Misc.fromIPFormat(ip);
			hostName = hostName.substring(0, index);
		}
		
		ClientInfo clientInfo = new ClientInfo(
				consolidation,	// consolidation key
				hostName, 
				userName,
				processName,
				clientVersion, 
				nativePID, 
				hostIPv4);
		
		// The proc is appended to the entry's own proc list, which ties the process or offline
		// loan to its consumer.
		clientInfoUsage.getProcs().add(new ClientInfoUsage.Proc(grantedDate, clientInfo));
	}
}
