/*
 * Groups the products read for one editor under the server they came from. Name and id come from
 * the wrapped EditorAdminView, and Product reads the server name through getServer for its usage
 * lists.
 */
package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.data.EditorAdminView;
import com.lanvebex.licensing.data.UID;

import java.util.ArrayList;
import java.util.List;

public final class Editor {

	private EditorAdminView editorAdminView;
	private Server server;
	private List<Product> products = new ArrayList<>();

	public Editor(EditorAdminView editorAdminView, Server server) {
		this.editorAdminView = editorAdminView;
		this.server = server;
	}
	
	public Server getServer() {
		return server;
	}

	public void addProduct(Product product) {
		this.products.add(product);
	}
	
	public String getEditorName() {
		return editorAdminView.getEditorName();
	}
	
	public UID getEditorId() {
		return editorAdminView.getEditorId();
	}

	public List<Product> getProducts() {
		return products;
	}
}
