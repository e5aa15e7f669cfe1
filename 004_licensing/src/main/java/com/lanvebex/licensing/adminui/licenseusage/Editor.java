package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.data.EditorAdminView;
import com.lanvebex.licensing.data.UID;

import java.util.ArrayList;
import java.util.List;

/**
 * A Class to represent the Editor object, it stock products...
 */
public final class Editor {

    // Fields
    private EditorAdminView editorAdminView;
    private Server server;
    /**
     * Products are kept in insertion order. getProducts returns this list itself.
     */
    private List<Product> products = new ArrayList<Product>();

    /**
     * Constructor with parameter EditorAdminView
     */
    public Editor(EditorAdminView editorAdminView, Server server) {
        this.editorAdminView = editorAdminView;
        this.server = server;
    }

    /**
     * get server
     */
    public Server getServer() {
        return this.server;
    }

    /**
     * add product
     */
    public void addProduct(Product product) {
        this.products.add(product);
    }

    /**
     * get editor name
     */
    public String getEditorName() {
        return editorAdminView.getEditorName();
    }

    /**
     * getEditorId
     */
    public UID getEditorId() {
        return editorAdminView.getEditorId();
    }

    /**
     * get products
     */
    public List<Product> getProducts() {
        return this.products;
    } // end of getProducts

    /*
     * display text of this editor, its name
     */
    public final String getText(){
        // Returns the same value as getEditorName; it serves as the display text.
        return editorAdminView.getEditorName();
    }
    
} // end of Editor
