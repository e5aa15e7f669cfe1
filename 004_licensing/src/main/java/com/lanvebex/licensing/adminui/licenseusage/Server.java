/*
 * Builds an in-memory tree of license usage for one connected server, where editors hold products,
 * products hold consumers, and consumers hold processes and optional offline entries. Records
 * arrive in one of two ways: as a tagged byte stream through extract, or one at a time through put
 * between start and stop. Both paths follow the same rule: each new node is attached to the most
 * recently created node of the level above. Four cursor fields carry that context from record to
 * record and are cleared at the start and end of each pass, while the editors list only grows.
 */
package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsageHelper;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.data.EditorAdminView;
import com.lanvebex.licensing.data.LoanAdminView;
import com.lanvebex.licensing.data.ProcessAdminView;
import com.lanvebex.licensing.data.ProductAdminView;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Server implements IGetLicenseUsageHelper {
    /**
     * The server name is read once here, and getServerName returns this cached value.
     */
    public Server(ServerConnection proxy) {
        this.serverConnection = proxy;
        this.serverName=proxy.getConnectedServerName();
    }

    /**
     * Reads one tag byte and then the matching record body, until read returns -1 at end of
     * stream. Example: tags E F C P P F C give one editor with two products, and the first
     * product's consumer holds two processes. An unknown tag reads no body, so the next byte is
     * taken as a tag.
     */
    public void extract(DataInputStream data) throws IOException {
        // Clearing the cursors first stops nodes from an earlier pass becoming parents of records
        // in this one.
        currentEditor = null;
        currentProduct = null;
        currentConsumer = null;
        currentProcess = null;
        for (boolean cont = true; cont; ) {
            switch (data.read()) {
                case -1:
                    cont = false;
                    break;
                case 'E':
                    currentEditor = new Editor(EditorAdminView.readFrom(data), this);
                    addEditor(currentEditor);
                    break;
                case 'F':
                    // A product read before any editor gets a null parent and is attached nowhere;
                    // consumers and processes without a parent are handled the same way.
                    currentProduct = new Product(ProductAdminView.readFrom(data), currentEditor);
                    if (currentEditor != null) {
                        currentEditor.addProduct(currentProduct);
                    }
                    break;
                case 'C':
                    LoanAdminView l = LoanAdminView.readFrom(data);
                    currentConsumer = new Consumer(l, currentProduct);
                    // Offline details come from the same loan record, so no extra bytes are read
                    // for them.
                    if (l.hasOffline())
                        currentConsumer.addOffline(new Offline(l, currentConsumer));
                    if (currentProduct != null) {
                        currentProduct.addClient(currentConsumer);
                    }
                    break;
                case 'P':
                    currentProcess = new Process(ProcessAdminView.readFrom(data), currentConsumer);
                    if (currentConsumer != null) {
                        currentConsumer.addProcess(currentProcess);
                    }
                    break;
                default:
                    break;
            }
        }
        // Cleared afterwards so the cursors keep no node of this stream referenced.
        currentEditor = null;
        currentProduct = null;
        currentConsumer = null;
        currentProcess = null;
    }

    /**
     * Appends with no duplicate check, and nothing here clears the list, so a repeated extract
     * adds more editors.
     */
    public void addEditor(Editor editor) {
        this.editors.add(editor);
    }

    public ServerConnection getServerConnection() {
        return this.serverConnection;
    }

    public String getServerName() {
        return this.serverName;
    }

    /**
     * Returns the internal list itself, so callers see, and can change, the same editors.
     */
    public List<Editor> getEditors() {
        return this.editors;
    }

    @Override
    public void start() {
        currentEditor = null;
        currentProduct = null;
        currentConsumer = null;
        currentProcess = null;
    }

    @Override
    public void put(byte type, Object administrationData) {
        switch (type) {
            case 'E':
                currentEditor = new Editor((EditorAdminView) administrationData, this);
                addEditor(currentEditor);
                break;
            case 'F':
                currentProduct = new Product((ProductAdminView) administrationData, currentEditor);
                if (currentEditor != null) {
                    currentEditor.addProduct(currentProduct);
                }
                break;
            case 'C':
                currentConsumer = new Consumer((LoanAdminView) administrationData, currentProduct);
                if (((LoanAdminView) administrationData).hasOffline())
                    currentConsumer.addOffline(new Offline((LoanAdminView) administrationData, currentConsumer));
                if (currentProduct != null) {
                    currentProduct.addClient(currentConsumer);
                }
                break;
            case 'P':
                currentProcess = new Process((ProcessAdminView) administrationData, currentConsumer);
                if (currentConsumer != null) {
                    currentConsumer.addProcess(currentProcess);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void stop() {
        currentEditor = null;
        currentProduct = null;
        currentConsumer = null;
        currentProcess = null;
    }

    private ServerConnection serverConnection;
    private String serverName;
    private List<Editor> editors = new ArrayList<>();
    /**
     * Each cursor holds the last node created at its level and becomes the parent for the next
     * lower level.
     */
    private Editor currentEditor;
    private Product currentProduct;
    private Consumer currentConsumer;
    private Process currentProcess;
}
