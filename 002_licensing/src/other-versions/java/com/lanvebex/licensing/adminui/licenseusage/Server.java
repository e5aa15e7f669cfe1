/*
 * Builds an in-memory tree of one server's license usage from a flat stream of put calls. The
 * server is itself the list of editors; editors hold products, products hold clients and queued
 * requests, and clients hold processes. Cursor fields keep the latest editor, product and client,
 * so each element attaches to the most recent parent of its level and call order matters. start
 * and stop clear the cursors.
 */
package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsageHelper;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.data.EditorAdminView;
import com.lanvebex.licensing.data.LoanAdminView;
import com.lanvebex.licensing.data.ProcessAdminView;
import com.lanvebex.licensing.data.ProductAdminView;
import com.lanvebex.licensing.data.QueuedRequestAdminView;

import java.util.ArrayList;
import java.util.List;

public final class Server extends ArrayList<Editor> implements IGetLicenseUsageHelper {
	private String serverName;
	/**
	 * put only replaces these cursors, so after a new editor the product and client cursors still
	 * point into the previous editor until a new product or client arrives.
	 */
	private Editor currentEditor;
	private Product currentProduct;
	private Consumer currentConsumer;

	public Server(ServerConnection connection) {
		super();
		
		this.serverName = connection.getConnectedServerName();
	}
	
	public String getServerName() {
		return this.serverName;
	}
	
	public List<Editor> getEditors() {
		return this;
	}
	
	/*
	 *  IGetLicenseUsageHelper interface and so specific methods.
	 */
	private void raz() {
		this.currentEditor = null;
		this.currentProduct = null;
		this.currentConsumer = null;
	}
	
	@Override
	public void start() {
		this.raz(); // Just in case.
	}
	
	@Override
	public void put(byte type, Object element) {
		// Each case casts element to its view class, so a mismatched pairing throws
		// ClassCastException; elements arriving before their parent, and unknown codes, are
		// dropped.
		switch (type) {
		case 67: // client
			if (this.currentProduct != null) {
				this.currentProduct.addClient(this.currentConsumer = new Consumer((LoanAdminView) element));
				if (((LoanAdminView) element).hasOffline()) {
					this.currentConsumer.addOffline((LoanAdminView) element);
				}
			}
			break;
		case 69: // editor
			this.add(this.currentEditor = new Editor((EditorAdminView) element, this));
			break;
		case 70: // product
			if (this.currentEditor != null) {
				this.currentEditor.addProduct(this.currentProduct = new Product((ProductAdminView) element, this.currentEditor));
			}
			break;
		case 80: // process
			if (this.currentConsumer != null) {
				this.currentConsumer.addProcess((ProcessAdminView) element);
			}
			break;
		case 81: // queued request
			if (this.currentProduct != null) {
				this.currentProduct.addQueuedRequest(new QueuedRequest((QueuedRequestAdminView)element));
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void stop() {
		this.raz(); // Just in case.
	}
}
