/*
 * Holds one consumer's loan view together with the process views and offline loan views collected
 * for it, and Product reads them through the getters to build per-client usage entries. The scalar
 * getters delegate straight to the wrapped LoanAdminView, while the two lists start empty and are
 * filled by addProcess and addOffline.
 */
package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.data.LoanAdminView;
import com.lanvebex.licensing.data.ProcessAdminView;

import java.util.ArrayList;
import java.util.List;

public final class Consumer {
	
	private LoanAdminView consumerAdminView;
	private List<ProcessAdminView> processes = new ArrayList<>();
	private List<LoanAdminView> offlines = new ArrayList<>();

	public Consumer(LoanAdminView consumerAdminView) {
		this.consumerAdminView = consumerAdminView;
	}

	public void addProcess(ProcessAdminView process) {
		this.processes.add(process);
	}
	
	public void addOffline(LoanAdminView offline) {
		this.offlines.add(offline);
	}
	
	public String getConsolidation() {
		return consumerAdminView.getConsolidation();
	}
	
	public long getGrantedDate() {
		return consumerAdminView.getGrantedDate();
	}
	
	public long getLastUsedDate() {
		return consumerAdminView.getLastUsed();
	}
	
	/**
	 * Returns the internal list itself, so the caller sees later additions, and any change the
	 * caller makes alters this consumer.
	 */
	public List<LoanAdminView> getOfflines() {
		return offlines;
	}
	
	public List<ProcessAdminView> getProcesses() {
		return processes;
	}
	
	public int getRetentionTime() {
		return consumerAdminView.getRetentionTime();
	}
	
	public int getQuantity() {
		return consumerAdminView.getQuantity();
	}
	
	public int getCasualUsageTime() {
		return consumerAdminView.getCasualUsageTime();
	}
	
	public boolean isInExcess() {
		return consumerAdminView.isInExcess();
	}
	
	public String getLastUser() {
		return consumerAdminView.getLastUser();
	}
	
	public String getLastHost() {
		return consumerAdminView.getLastHost();
	}
}
