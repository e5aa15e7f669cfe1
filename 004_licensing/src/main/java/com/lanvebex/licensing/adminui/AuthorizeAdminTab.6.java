package com.lanvebex.licensing.adminui;
import com.lanvebex.licensing.admin.interfaces.IGetAuthorizations;
import com.lanvebex.licensing.admin.interfaces.ISetAuthorizations;
import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Tab for editing authorizations through a tree of editor, model type, feature and allow/deny
 * nodes. It opens the offline and rule dialogs for the clicked node, and it can copy user and host
 * entries to another server.
 */
public class AuthorizeAdminTab extends AdminUITab implements TableModelListener, ActionListener, TreeSelectionListener, ListSelectionListener {

    // the currently selected server
    private ServerConnection currentHost;
    private JTree tree;
    private DefaultTreeModel treeModel;
    private TokenInfo info = new TokenInfo();
    private int featLevel;
    private Hashtable<UID, String> hashEditor = new Hashtable<UID, String>();

    /**
     * Opens the offline restriction dialog for a feature or allow/deny node. The node comes from
     * the closest path to the click, not an exact hit. A multiple selection is refused with a
     * message and nothing changes. The scope key looks up or creates one offline entry in info,
     * and executeRequest runs only when the dialog is accepted and its list check passes.
     */
    public void manageOfflineLicense(Point mousePos, ServerConnection currSeverHost) {
        if (mousePos == null) {
            return;
        }
        TreePath path = tree.getClosestPathForLocation(mousePos.x, mousePos.y);

        TreePath[] selPaths = this.tree.getSelectionModel().getSelectionPaths();

        if (selPaths.length > 1) {
            String title = AdminMain.getString("Authorize.OfflineMultiSel.Title");
            String message = AdminMain.getString("Authorize.OfflineMultiSel.Text");

            JOptionPane.showMessageDialog(adminMain.getFrame(), message, title, JOptionPane.INFORMATION_MESSAGE);
            return;

        }
        Object[] objects = path.getPath();
        if (objects != null) {

            int objectsCount = path.getPathCount();
            // Expects the path to reach featLevel; this is the feature node's text and is used in
            // the feature confirmation title.
            String feature = objects[featLevel].toString();

            UID editorID = UID.nullUID;
            String featName = null;
            FeatureNodeValue fnv;
            ModelType model = ModelType.ConcurrentUser;
            UID licID = UID.nullUID;
            List<UID> listLicense = new ArrayList<UID>();
            List<String> lstNamOffline = new ArrayList<String>();
            // Both strings start with "offline,". This one is built from the editor ID; the next
            // one is built from the license ID.
            String tempEntryOffInfo = new String("offline,");
            String tokInfoOffKey = new String("offline,");
            boolean boolfeatureSelected = false;
            // detection selected FEATURE or ALLOWDENY
            if (path.getPathComponent(objectsCount - 1) instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getPathComponent(objectsCount - 1);
                Object obj = node.getUserObject();
                AllowDenyNodeValue allowDeny;
                // detection selected ALLOWDENY
                if (obj instanceof AllowDenyNodeValue) {
                    allowDeny = (AllowDenyNodeValue) obj;
                    featName = allowDeny.getFeature();
                    model = allowDeny.getModelType();
                    licID = allowDeny.getLicenseID();
                    listLicense.add(licID);

                    // For feature "F1" and license product id "P", the key becomes "offline,F1,P";
                    // the model is appended below only when it is not null.
                    tokInfoOffKey = tokInfoOffKey.concat(featName).concat(",").concat(licID.toProductId());

                    // entry built from the parent feature node
                    DefaultMutableTreeNode pNode = (DefaultMutableTreeNode) node.getParent();
                    if (pNode != null) {
                        obj = pNode.getUserObject();
                        if (obj instanceof FeatureNodeValue) {
                            fnv = (FeatureNodeValue) obj;
                            editorID = fnv.getEditorID();
                            // Format is "offline,<feature>,<editor product id>,<model>". It is
                            // added only when the parent is a feature node.
                            tempEntryOffInfo = tempEntryOffInfo.concat(featName).concat(",").concat(editorID.toProductId())
                                                               .concat(",").concat(model.toString());
                            lstNamOffline.add(tempEntryOffInfo);
                        }
                    }
                    if (model != null) {
                        tokInfoOffKey = tokInfoOffKey.concat(",").concat(model.toString());
                    }
                    // detection selected FEATURE
                } else if (obj instanceof FeatureNodeValue) {
                    String title = feature.concat(AdminMain.getString("Authorize.OfflineTitle"));
                    String message = AdminMain.getString("Authorize.OfflineAlert");

                    if (JOptionPane.showConfirmDialog(adminMain.getFrame(), message, title, JOptionPane.YES_NO_OPTION) != JOptionPane.OK_OPTION) {
                        return;
                    }
                    boolfeatureSelected = true;
                    fnv = (FeatureNodeValue) obj;
                    editorID = fnv.getEditorID();
                    featName = fnv.getFeatureName();
                    model = fnv.getModelType();

                    tempEntryOffInfo = tempEntryOffInfo.concat(featName).concat(",").concat(editorID.toProductId())
                                                       .concat(",").concat(model.toString());

                    // Children are read from the feature-level node, which is the selected node
                    // here. Every allow/deny child adds its license and an entry built from its
                    // own license ID and model.
                    int childCount = treeModel.getChildCount(objects[featLevel]);

                    if (childCount > 0) {
                        for (int i = 0; i < childCount; i++) {
                            Object objChild = treeModel.getChild(objects[featLevel], i);
                            if (objChild instanceof DefaultMutableTreeNode) {
                                obj = ((DefaultMutableTreeNode) objChild).getUserObject();
                                if (obj instanceof AllowDenyNodeValue) {
                                    allowDeny = (AllowDenyNodeValue) obj;
                                    listLicense.add(allowDeny.getLicenseID());
                                    lstNamOffline.add(new String("offline,").concat(allowDeny.getFeature()).concat(",")
                                                                            .concat(allowDeny.getLicenseID().toProductId())
                                                                            .concat(",").concat(allowDeny.getModelType().toString()));
                                }
                            }
                        }
                    }
                    // detection selected EDITOR
                } else if (obj instanceof EditorNodeValue) {}
            }

            // editorName stays null when the editor is not in hashEditor. An editor node, or any
            // other node, leaves editorID as nullUID.
            EditorNodeValue editorNodeVal = null;
            String editorName = null;
            if (hashEditor.containsKey(editorID)) {
                editorName = hashEditor.get(editorID);
            }

            String scopeOffline = new String();

            // A feature selection is keyed by the editor-based entry; an allow/deny selection is
            // keyed by the license-based key.
            if (boolfeatureSelected) {

                scopeOffline = String.copyValueOf(tempEntryOffInfo.toCharArray());

            } else {

                scopeOffline = String.copyValueOf(tokInfoOffKey.toCharArray());
            }
            boolean editMode = false;
            OfflineRestrictionsAdminView offlineEditor = null;
            OfflineManagementDialog offMgtDlg;
            // An existing entry for this scope opens the dialog in edit mode with that entry.
            // Otherwise the dialog starts from the feature name.
            if (info.containsKey_offline(scopeOffline)) {
                offlineEditor = info.getToken_offline(scopeOffline);

                editMode = true;
                offMgtDlg = new OfflineManagementDialog(adminMain, currentHost.getHostConnection(), info, offlineEditor,
                                                        editorName, listLicense);
            } else {
                offMgtDlg = new OfflineManagementDialog(adminMain, currentHost.getHostConnection(), info, featName, editorName,
                                                        listLicense);
            }

            offMgtDlg.showDialog();

            if (offMgtDlg.isOKSelected()) {
                boolean isDefaultOffline = true;
                // default value
                int newOfflineDuration = 30;
                int provDuration = offMgtDlg.getMaxDuration();
                String strPattern = offMgtDlg.getKeyword();
                RuleType typeR = offMgtDlg.getRestrictionType();
                // && binds tighter than ||. The setting counts as default only when the duration
                // is 30, the keyword is null or blank, and the type is NONE.
                if (provDuration != newOfflineDuration || (strPattern != null) && !strPattern.trim().isEmpty()
                    || typeR != RuleType.NONE) {
                    isDefaultOffline = false;

                }
                // Any restriction type except NONE needs a list; without one an error is shown and
                // nothing is stored or sent.
                if (offMgtDlg.getListItems() == null && typeR != RuleType.NONE) {
                    String title = AdminMain.getString("Authorize.OfflineRestrictions.Title");
                    String message = AdminMain.getString("Authorize.OfflineRestrictions.Text");

                    JOptionPane.showMessageDialog(adminMain.getFrame(), message, title, JOptionPane.ERROR_MESSAGE);
                    return;
                }

                if (editMode) {
                    setOfflineConfig(offMgtDlg, path, offlineEditor, isDefaultOffline);
                } else {
                    setOfflineConfig(offMgtDlg, path, isDefaultOffline, scopeOffline, lstNamOffline);

                }
                // Sends the request only after the local offline configuration has been updated.
                executeRequest();
            }
        }
        return;
    }

    // creates a new authorization rule
    public void createRule(Point mousePos, RuleType typeRules, boolean bEditRul) {

        // Open AssignLic dialog
        if (mousePos == null) {
            return;
        }
        TreePath path = tree.getPathForLocation(mousePos.x, mousePos.y);

        List<DefaultMutableTreeNode> lstselPaths = new ArrayList<DefaultMutableTreeNode>();
        TreePath[] selPaths = this.tree.getSelectionModel().getSelectionPaths();

        // Multi-selection branch. Every selected node must be a feature node; the first one that
        // is not shows a message and aborts before any rule is stored.
        if (selPaths.length > 1) {
            List<String> lst = new ArrayList<String>();
            List<String> lstAllow = new ArrayList<String>();
            List<UID> lstUid = new ArrayList<UID>();
            List<Object> lstFnv = new ArrayList<Object>();
            for (int i = 0; i < selPaths.length; i++) {
                int selPathCount = selPaths[i].getPathCount();
                UID editorID = UID.nullUID;
                ModelType m = ModelType.NamedUser;
                EditorNodeValue editorNodeVal;
                // The editor and model are read from the clicked path, not from each selected
                // path, so all rules built here share the clicked path's editor. The model is then
                // replaced by each feature node's own model.
                if (path.getPathComponent(1) instanceof DefaultMutableTreeNode) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getPathComponent(1);
                    Object obj = node.getUserObject();
                    if (obj instanceof EditorNodeValue) {
                        editorNodeVal = (EditorNodeValue) obj;
                        editorID = editorNodeVal.getEditorID();
                    }
                }
                if (path.getPathComponent(2) instanceof DefaultMutableTreeNode) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getPathComponent(2);
                    Object obj = node.getUserObject();
                    if (obj instanceof ModelTypeNodeValue) {
                        ModelTypeNodeValue MTNVal = (ModelTypeNodeValue) obj;
                        m = MTNVal.getModelType();
                    }
                }
                Object[] objsSelPath = selPaths[i].getPath();
                String rulLkey = new String();

                String feature = objsSelPath[featLevel].toString();

                DefaultMutableTreeNode node = (DefaultMutableTreeNode) selPaths[i].getPathComponent(selPathCount - 1);
                Object obj = node.getUserObject();
                FeatureNodeValue fnv;
                if (obj instanceof FeatureNodeValue) {
                    fnv = (FeatureNodeValue) obj;
                    m = fnv.getModelType();
                } else {
                    String title = AdminMain.getString("Authorize.Tree.MultiSelRule.Title");
                    String message = AdminMain.getString("Authorize.Tree.MultiSelRule.Text");

                    JOptionPane.showMessageDialog(adminMain.getFrame(), message, title, JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                lstFnv.add(fnv);
                lstselPaths.add(node);
                // Rule key format is "<feature>,<model name>,<editor product id>", for example
                // "F1,Token,P". A null editor is written as the product id of nullUID.
                rulLkey = new String(feature).concat(",").concat(m.name()).concat(",")
                                             .concat(editorID == null ? UID.nullUID.toProductId() : editorID.toProductId());
                lstAllow.add(rulLkey);
                lstUid.add(editorID);
                lst.add(feature);

            }

            AssignLicDialog rulDialog = null;
            rulDialog = new AssignLicDialog(adminMain, lst, lstAllow, info, currentHost.getHostConnection(), typeRules);
            rulDialog.showDialog();

            if (rulDialog.isOKSelected()) {

                for (int i = 0; i < lstAllow.size(); i++) {
                    String rulLkey = lstAllow.get(i);
                    String[] parts = rulLkey.split(",");
                    FeatureAuthorizationListAdminView featurAuthorview = new FeatureAuthorizationListAdminView();
                    featurAuthorview.setFeature(lst.get(i));
                    // Each rule gets a fresh UID and no license ID, and every selected feature
                    // receives the same item list from the one dialog.
                    featurAuthorview.setId(UID.generateUID());
                    featurAuthorview.setLicenseId(null);
                    featurAuthorview.setItems(rulDialog.getListItems());
                    featurAuthorview.setRuleType(typeRules);
                    featurAuthorview.setName(rulLkey);
                    featurAuthorview.setEditorId(lstUid.get(i));
                    // The model type is set only when the second key field matches one of these
                    // literals exactly; otherwise it is left unset.
                    if (parts[1].compareTo("ConccurentUser") == 0) {

                        featurAuthorview.setModelType(ModelType.ConcurrentUser);
                    } else
                        if (parts[1].compareTo("Token") == 0) {

                            featurAuthorview.setModelType(ModelType.Token);
                        } else
                            if (parts[1].compareTo("NamedUser") == 0) {

                                featurAuthorview.setModelType(ModelType.NamedUser);
                            }

                    // Registers rule key to ID, then ID to view, then the relations, so the view
                    // can be found by key and by ID.
                    info.put_rule(rulLkey, featurAuthorview.getId());
                    info.put_IDToken(featurAuthorview.getId(), featurAuthorview);
                    info.updateHashRel(featurAuthorview);
                    FeatureNodeValue featureNode = (FeatureNodeValue) lstFnv.get(i);
                    featureNode.setRuleType(rulDialog.getRuleType());

                }
                // All rules are stored before one validRule, one executeRequest and one refresh.
                rulDialog.validRule();
                executeRequest();
                this.refreshUI();
            } else {
                return;
            }

        } else {

            int selPathCount = path.getPathCount();
            Object[] objsSel = path.getPath();
            EditorNodeValue editorNodeVal;

            // Stays null unless path component 1 is an editor node. Without an editor node,
            // nothing below runs.
            UID editorID = null;
            ModelType modelT = ModelType.NamedUser;
            String rulLkey = null, editorName = null;
            if (path.getPathComponent(1) instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getPathComponent(1);
                Object obj = node.getUserObject();
                if (obj instanceof EditorNodeValue) {
                    editorNodeVal = (EditorNodeValue) obj;
                    editorID = editorNodeVal.getEditorID();
                    editorName = editorNodeVal.getEditorName();
                    if (objsSel != null) {
                        // The path reaches at least the feature level; shorter paths fall through
                        // to the editor-level case.
                        if (selPathCount > featLevel) {
                            if (path.getPathComponent(2) instanceof DefaultMutableTreeNode) {
                                node = (DefaultMutableTreeNode) path.getPathComponent(2);
                                obj = node.getUserObject();
                                if (obj instanceof ModelTypeNodeValue) {
                                    ModelTypeNodeValue MTNVal = (ModelTypeNodeValue) obj;
                                    modelT = MTNVal.getModelType();
                                }
                            }

                            String feature = objsSel[featLevel].toString();

                            // Same key format as the multi-selection branch; a null editor uses
                            // the product id of nullUID.
                            rulLkey = new String(feature).concat(",").concat(modelT.name()).concat(",")
                                                         .concat(editorID == null ? UID.nullUID.toProductId()
                                                                                 : editorID.toProductId());
                            boolean curentUserModel = true;
                            // Addind Only Model case
                            int resuHide = 1;
                            // Passed to the edit dialog as false when the path has only two
                            // components.
                            if (selPathCount == 2) {
                                curentUserModel = false;
                            }

                            // Addind by FEATURE
                            if (selPathCount == featLevel + 1) {
                                if (!bEditRul) {
                                    String title = feature.concat(AdminMain.getString("Authorize.TitleAlert"));
                                    String message = AdminMain.getString("Authorize.ListAlert");

                                    resuHide = JOptionPane.showConfirmDialog(adminMain.getFrame(), message, title, JOptionPane.YES_NO_OPTION);
                                }

                                // treat case new rules or add allow/deny to the
                                // selected rules
                                if ((resuHide == JOptionPane.OK_OPTION) || (bEditRul)) {
                                    AssignLicDialog rulDialog = null;

                                    TokenAdminView tokenInfo = null;
                                    if (!bEditRul) {
                                        rulDialog = new AssignLicDialog(adminMain, editorName, objsSel[featLevel].toString(), info, 0,
                                                                        currentHost.getHostConnection(), typeRules);
                                    } else {

                                        // In edit mode tokenInfo stays null when no rule or token
                                        // exists for the key, and the dialog is opened with null.
                                        if (info.containsKey_rule(rulLkey)) {
                                            boolean bAutoadd = false;
                                            UID uIDt = info.get_rule(rulLkey);
                                            if (info.containsKey_id(uIDt)) {
                                                tokenInfo = info.get_tokenFromID(uIDt);
                                            }
                                        }
                                        rulDialog = new AssignLicDialog(adminMain, editorName, objsSel[featLevel].toString(), info,
                                                                        0, currentHost.getHostConnection(), tokenInfo, curentUserModel);
                                    }
                                    rulDialog.showDialog();

                                    if (rulDialog.isOKSelected()) {
                                        // Leave if Read Only Hosts
                                        if (currentHost.isReadOnlyMode()) {
                                            return;
                                        }
                                        setAllowDenyMultiList(rulDialog, path, editorNodeVal);
                                        rulDialog.validRule();

                                        this.refreshUI();
                                    }
                                }
                                // Addind by FEATURE LEVEL 2 ALLOW
                            } else if (selPathCount == featLevel + 2) {
                                boolean dialogNeedConfirm = false;
                                TokenAdminView tokenInfo = null;
                                // Extends the key with the first space-separated word of the child
                                // node's text. Node text "X y" adds ",X".
                                rulLkey = rulLkey.concat(",").concat(objsSel[featLevel + 1].toString().split(" ")[0]);

                                // An existing rule is edited without asking; a missing rule needs
                                // a confirmation first.
                                if (info.containsKey_rule(rulLkey)) {
                                    UID uIDt = info.get_rule(rulLkey);
                                    tokenInfo = info.get_tokenFromID(uIDt);

                                } else {
                                    dialogNeedConfirm = true;

                                }
                                if (dialogNeedConfirm) {
                                    String title = rulLkey.concat(AdminMain.getString("Authorize.TitleAlert"));
                                    String message = AdminMain.getString("Authorize.ListAlert2");
                                    resuHide = JOptionPane.showConfirmDialog(adminMain.getFrame(), message, title, JOptionPane.YES_NO_OPTION);
                                }
                                if ((resuHide == JOptionPane.OK_OPTION) || (!dialogNeedConfirm)) {
                                    AssignLicDialog rulDialog = null;
                                    if (bEditRul) {
                                        rulDialog = new AssignLicDialog(adminMain, editorName, feature, info, 0,
                                                                        currentHost.getHostConnection(), tokenInfo, curentUserModel);
                                    } else {
                                        rulDialog = new AssignLicDialog(adminMain, editorName, feature, info, 0,
                                                                        currentHost.getHostConnection(), typeRules);
                                    }
                                    rulDialog.showDialog();
                                    if (rulDialog.isOKSelected()) {
                                        // validRule and refresh run only when setAllowDenyList
                                        // reports success.
                                        if (setAllowDenyList(rulDialog, path, editorNodeVal)) {
                                            rulDialog.validRule();
                                            this.refreshUI();
                                        }
                                    }
                                }
                            }

                        } else {
                            // selection in the tree at editor level
                            if ((featLevel == selPathCount + 1)) {

                                if (hashEditor.containsKey(editorID)) {
                                    editorName = hashEditor.get(editorID);
                                }
                                AssignLicDialog rulDialog = null;

                                if (bEditRul) {
                                    TokenAdminView tokenInfo = null;
                                    if (info.containsKey_rule(editorID.toProductId())) {
                                        UID uIDt = info.get_rule(editorID.toProductId());
                                        tokenInfo = info.get_tokenFromID(uIDt);

                                    }

                                    rulDialog = new AssignLicDialog(adminMain, editorName, currentHost.getHostConnection(), info,
                                                                    tokenInfo);
                                } else {
                                    rulDialog = new AssignLicDialog(adminMain, editorName, currentHost.getHostConnection(), info,
                                                                    typeRules);
                                }
                                rulDialog.showDialog();
                                if (rulDialog.isOKSelected()) {
                                    setAllowDenyList(rulDialog, path, editorNodeVal);
                                    rulDialog.validRule();
                                    this.refreshUI();
                                }
                            }
                        }
                    }
                }
            }
        }
        return;
    }

    /**
     * Adds the given users to newServ unless the server already has them. Null arguments return
     * without contacting the server. IOException from either request is passed to the caller.
     */
    private void copyUserToServer(ServerConnection newServ, UserNameAdminView[] lstUsers) throws IOException {

        if (lstUsers == null) {
            return;
        }
        if (newServ == null) {
            return;
        }

        IGetAuthorizations getAutMessage = this.getMessageFactory().createGetAuthorizationsMessage();
        IGetAuthorizations getAutResponse = null;
        try {
            getAutResponse = (IGetAuthorizations) newServ.executeMessage(getAutMessage);
            // Only the user names from this response are used; the other getters' results are
            // discarded.
            getAutResponse.getHostNames();
            UserNameAdminView[] arrUsers = getAutResponse.getUserNames();
            getAutResponse.getIPRanges();
            getAutResponse.getHostNameGroups();
            getAutResponse.getUserNameGroups();

            String strKey;
            Hashtable<String, UserNameAdminView> hashUser = new Hashtable<String, UserNameAdminView>();

            if (arrUsers != null) {

                for (int i = 0; i < arrUsers.length; i++) {
                    // Existing users are matched by name plus the simple class name, for example
                    // "u1-UserNameAdminView", so a subclass with the same name does not count as a
                    // match.
                    strKey = new String(arrUsers[i].getName()).concat("-").concat(arrUsers[i].getClass().getSimpleName());
                    hashUser.put(strKey, arrUsers[i]);
                }

            }
            boolean[] arrCpy = new boolean[lstUsers.length];
            int tot = 0;
            // Users already on the server get one error dialog each, while the rest are still
            // copied. Duplicates inside lstUsers are all copied, because hashUser is not updated
            // here.
            for (int i = 0; i < lstUsers.length; i++) {

                arrCpy[i] = false;
                strKey = new String(lstUsers[i].getName()).concat("-").concat(lstUsers[i].getClass().getSimpleName());
                if (!hashUser.containsKey(strKey)) {
                    arrCpy[i] = true;
                    tot++;
                } else {
                    String warnMessage1 = AdminMain.getString("AssignLic.Dialog.CopyUser");
                    String title = AdminMain.getString("AssignLic.Dialog.CopyTitle");
                    String warnMessage2 = warnMessage1.concat(lstUsers[i].getName());
                    JOptionPane.showMessageDialog(adminMain.getFrame(), warnMessage2, title, JOptionPane.ERROR_MESSAGE);
                }
            }

            // Nothing is sent when every user already exists. The first pass counts, so toSet is
            // sized exactly and holds fresh views with only the ID and name.
            if (tot > 0) {
                UserNameAdminView[] toSet = new UserNameAdminView[tot];
                int k = 0;
                for (int i = 0; i < lstUsers.length; i++) {
                    if (arrCpy[i]) {
                        toSet[k] = new UserNameAdminView();
                        toSet[k].setId(lstUsers[i].getId());
                        toSet[k].setName(lstUsers[i].getName());
                        k++;
                    }
                }

                ISetAuthorizations setAutMessage = this.getMessageFactory().createSetAuthorizationsMessage();
                setAutMessage.setOperation("add");

                setAutMessage.setUserNames(toSet);
                newServ.executeMessage(setAutMessage);

            }

        } catch(IOException ioE) {
            throw ioE;
        }
        return;
    }

    /**
     * Adds the given hosts to newServ unless the server already has them. Null arguments return
     * without contacting the server. IOException from either request is passed to the caller.
     */
    private void copyHostToServer(ServerConnection newServ, HostNameAdminView[] lstHosts) throws IOException {

        if (lstHosts == null) {
            return;
        }
        if (newServ == null) {
            return;
        }

        IGetAuthorizations getAutMessage = this.getMessageFactory().createGetAuthorizationsMessage();
        IGetAuthorizations getAutResponse = null;
        try {
            getAutResponse = (IGetAuthorizations) newServ.executeMessage(getAutMessage);
            HostNameAdminView[] arrHosts = getAutResponse.getHostNames();
            getAutResponse.getUserNames();
            getAutResponse.getIPRanges();

            String strKey;
            Hashtable<String, HostNameAdminView> hashHost = new Hashtable<String, HostNameAdminView>();

            if (arrHosts != null) {

                for (int i = 0; i < arrHosts.length; i++) {
                    // Existing hosts are matched by name plus the simple class name, so a subclass
                    // with the same name does not count as a match.
                    strKey = new String(arrHosts[i].getName()).concat("-").concat(arrHosts[i].getClass().getSimpleName());
                    hashHost.put(strKey, arrHosts[i]);
                }

            }
            boolean[] arrCpy = new boolean[lstHosts.length];
            int tot = 0;
            // Hosts already present get one error dialog each, and the rest are still copied.
            // Duplicates inside lstHosts are all copied.
            for (int i = 0; i < lstHosts.length; i++) {

                arrCpy[i] = false;
                strKey = new String(lstHosts[i].getName()).concat("-").concat(lstHosts[i].getClass().getSimpleName());
                if (!hashHost.containsKey(strKey)) {
                    arrCpy[i] = true;
                    tot++;
                } else {
                    String warnMessage1 = AdminMain.getString("AssignLic.Dialog.CopyHost");
                    String title = AdminMain.getString("AssignLic.Dialog.CopyTitle");
                    String warnMessage2 = warnMessage1.concat(lstHosts[i].getName());
                    JOptionPane.showMessageDialog(adminMain.getFrame(), warnMessage2, title, JOptionPane.ERROR_MESSAGE);
                }
            }

            // Nothing is sent when every host already exists. Only the ID and name go into the
            // fresh views sent with the "add" operation.
            if (tot > 0) {
                HostNameAdminView[] toSet = new HostNameAdminView[tot];
                int k = 0;
                for (int i = 0; i < lstHosts.length; i++) {
                    if (arrCpy[i]) {
                        toSet[k] = new HostNameAdminView();
                        toSet[k].setId(lstHosts[i].getId());
                        toSet[k].setName(lstHosts[i].getName());
                        k++;
                    }
                }

                ISetAuthorizations setAutMessage = this.getMessageFactory().createSetAuthorizationsMessage();
                setAutMessage.setOperation("add");

                setAutMessage.setHostNames(toSet);
                newServ.executeMessage(setAutMessage);

            }
        } catch(IOException ioE) {
            throw ioE;
        }
        return;
    }

}
