/*
 * Wraps one queued license request view and hands its client info, requested quantity and queue
 * position to Product, which turns each request into a usage entry after the consumer entries.
 */
package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.data.ClientInfo;
import com.lanvebex.licensing.data.QueuedRequestAdminView;

public final class QueuedRequest {
	
	private QueuedRequestAdminView<ClientInfo> queuedRequestAdminView;

	public QueuedRequest(QueuedRequestAdminView<ClientInfo> queuedRequestAdminView) {
		this.queuedRequestAdminView = queuedRequestAdminView;
	}
	
	public ClientInfo getClientInfo() {
		return queuedRequestAdminView.getClientInfo();
	}
	
	public int getQuantity() {
		return queuedRequestAdminView.getQuantity();
	}
	
	public int getQueuePosition(){
		return queuedRequestAdminView.getQueuePosition();
	}
}
