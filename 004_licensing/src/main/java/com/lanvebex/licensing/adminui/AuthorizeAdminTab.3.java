package com.lanvebex.licensing.adminui;
import com.lanvebex.licensing.admin.interfaces.IGetAuthorizations;
import com.lanvebex.licensing.admin.interfaces.ISetAuthorizations;
import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.authorization.IPRangeGroupAdminView;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;
import com.lanvebex.licensing.authorization.schema.XMLUtil;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.bind.JAXBException;

/**
 * Tab that lists identities and groups authorized on the selected server, each in its own sorted
 * table. It handles button and server combo actions, and keeps table selection in step with
 * sorting. Edits are mirrored in the shared TokenInfo caches before each request is sent.
 */
public class AuthorizeAdminTab extends AdminUITab 
                            implements TableModelListener, ActionListener, TreeSelectionListener, ListSelectionListener{

    private JTable listIdent;
    private AuthorizeIdentModel identModel;
    private AuthorizeTableSorter idSorter;
    
    private JTable listGroup;
    private AuthorizeGroupModel groupModel;
    private AuthorizeTableSorter grpSorter;

    private JComboBox          serverCombo;
    /**
     * Null until a server is chosen. Server switch, export and clear all return early while it is
     * null.
     */
    private ServerConnection   currentHost;
    /**
     * Per-server caches of tokens and member-to-group links. They are cleared on every server
     * switch so entries from two servers never mix.
     */
    private TokenInfo          info = new TokenInfo();

    private JButton            exportBtn;
    private JButton            clearBtn;
    private JButton            importBtn;
    /**
     * One instance is passed to every IdentDialog and GroupDialog opened here, so whatever they
     * store survives from one dialog to the next.
     */
    private Hashtable<UID, String>    hashEditor = new Hashtable<UID, String>();

    /**
     * Sorter for either table that keeps a reference to the tab, so it can detach the tab from
     * both tables' selection models before a data change.
     */
    private static class AuthorizeTableSorter extends TableSorter
    {
        private AuthorizeAdminTab authorizeTab;
        public AuthorizeTableSorter(AuthorizeAdminTab authorizeTab, AuthorizeIdentModel model)
        {
            super(model);
            this.authorizeTab = authorizeTab;
        }
        public AuthorizeTableSorter(AuthorizeAdminTab authorizeTab, AuthorizeGroupModel model)
        {
            super(model);
            this.authorizeTab = authorizeTab;
        }
        @Override
        public void fireTableDataChanged() {
            // detach the tab from both selection models before notifying
            authorizeTab.listIdent.getSelectionModel().removeListSelectionListener(authorizeTab);
            authorizeTab.listGroup.getSelectionModel().removeListSelectionListener(authorizeTab);
            super.fireTableDataChanged();
            return;
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent arg0) {
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        // The listener is off while the selection is rewritten, so these changes do not come back
        // to this tab as selection events.
        if (e.getSource() == idSorter)
        {
              ListSelectionModel selection = listIdent.getSelectionModel();
              selection.removeListSelectionListener(this);
              selection.clearSelection();
              for (int ii = 0; ii < identModel.getRowCount() - 1; ii++)
              {
                  int vi = idSorter.modelToView(ii);
                  if (selection.isSelectedIndex(vi)) {
                      selection.setSelectionInterval(vi, vi);
                  }
              }
              selection.addListSelectionListener(this);
        }
        if (e.getSource() == grpSorter)
        {
            ListSelectionModel selection = listGroup.getSelectionModel();
            selection.removeListSelectionListener(this);
            selection.clearSelection();
            for (int ii = 0; ii < groupModel.getRowCount() - 1; ii++)
            {
                int vi = grpSorter.modelToView(ii);
                if (selection.isSelectedIndex(vi)) {
                    selection.setSelectionInterval(vi, vi);
                }
            }
            selection.addListSelectionListener(this);
        }
    }
    
    /**
     * Opens the identity editor for the row under the click. Point is mapped to a view row, then
     * through idSorter to a model row. Only IP range identities that TokenInfo already knows are
     * rewritten after OK.
     */
    private void editIdentDialog(AuthorizeIdentModel model, JTable table, Point point) {
        JFrame frame = adminMain.getFrame();

        int viewRow = table.rowAtPoint(point);
        // rowAtPoint returns -1 when the click falls below the last row.
        if (viewRow == -1) return;

        int modelRow = idSorter.viewToModel(viewRow);
        TokenAdminView identity = model.getValueAt(modelRow);
        if (identity != null) {
            List<TokenAdminView> list = info.getListOfLinkToken(identity.getId());
            IdentDialog dlg = new IdentDialog(frame, adminMain, currentHost.getHostConnection(), identity, list, hashEditor, info);
            dlg.showDialog();
            if (dlg.isOKSelected()) {
                if (identity instanceof IPRangeAdminView) {
                    IPRangeAdminView local = (IPRangeAdminView)identity;
                    if (info.containsKey_id(local.getId()))
                    {
                        // A new view is built with the same id and name, so only the addresses
                        // taken from the dialog change.
                        IPRangeAdminView range = new IPRangeAdminView();
                        UID lid = local.getId();
                        range.setId(lid);
                        range.setName(identity.getName());
                        range.setLowAddress(dlg.getLowAddress());
                        range.setHighAddress(dlg.getHighAddress());
    
                        // The old id entry is dropped from the cache first. Afterward the row is
                        // appended at the end of the model, and the sorter decides where it shows.
                        info.removeID(lid);
                        // update table : remove and then addRow
                        model.removeRow(modelRow);
                        model.addRow(range);
                        // issue authorize module to change it
                        executeRequest();
                    }
                }
            }
        }
    }

    
    /**
     * Opens the group editor for the row under the click. After OK, setGroup rewrites the row in
     * place at its model index.
     */
    private void editGroupDialog(AuthorizeGroupModel model, AuthorizeTableSorter sorter, Point point) {
        JFrame frame = adminMain.getFrame();

        int viewRow = listGroup.rowAtPoint(point);
        if (viewRow == -1) return;
        
        int row = sorter.viewToModel(viewRow);
        // Guards against a view-to-model mapping that points outside the current model.
        if (row < 0 || row >= model.getRowCount()) return;
        
        TokenAdminView tokenAdmin = model.getValueAt(row);
        if (tokenAdmin != null) {
            List<TokenAdminView> list = info.getListOfLinkToken(tokenAdmin.getId());
            GroupDialog dialog = new GroupDialog(frame, adminMain, currentHost.getHostConnection(), tokenAdmin, list, hashEditor, info);
            dialog.showDialog();
            if (dialog.isOKSelected()) {

                setGroup(dialog, row);
                executeRequest();
            }
        }
    }


    /**
     * Dispatches on the event source: server combo, export, clear or import.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {

        if (evt.getSource() == serverCombo) {
            ServerConnection newHost = (ServerConnection)serverCombo.getSelectedItem();
            if (currentHost == null) return;

            if (newHost != null && newHost != currentHost) {
                // The three caches are cleared before currentHost changes, so refreshUI fills them
                // only from the new server.
                info.clear_hashNameID();
                info.clear_hashRel();
                info.clear_hashRule();
                currentHost = newHost;
                refreshUI();
            }

        } else if (evt.getSource() == exportBtn) {
            if (currentHost == null) return;

            JFileChooser fileDlg = new JFileChooser();
            // Export and import share these two preference keys, so each dialog opens where the
            // other last saved or read.
            String dir = adminMain.getPreference("XML.Directory", "");
            String file = adminMain.getPreference("XML.FileName", "DSLSAuthorizations.xml");
            // A file is preselected only when a directory was stored and still exists; otherwise
            // the chooser uses its own default.
            if (dir.length() > 0) {
                if (new File(dir).exists()) {
                    fileDlg.setCurrentDirectory(new File(dir));
                    fileDlg.setSelectedFile(new File(dir, file));
                }
            }
            fileDlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fileDlg.setFileFilter(new FileNameExtensionFilter(getString("XMLFilter.Text"),
                                                              "xml"));
            fileDlg.setMultiSelectionEnabled(false);
            fileDlg.setDialogTitle(getString("Export.Title"));

            if (fileDlg.showSaveDialog(adminMain.getFrame()) != JFileChooser.APPROVE_OPTION) return;

            File f = fileDlg.getSelectedFile();
            // ".xml" is added only to a new file whose name has no dot. For example "auth" becomes
            // "auth.xml", but "auth.v2" is kept as typed.
            if (!f.exists()) {
                String fileName = f.getName();
                if (fileName.lastIndexOf('.') == -1) { // no extension
                    fileName = fileName.concat(".xml");
                    f = new File(f.getParentFile(), fileName);
                }
            }
            // This check comes after the extension is added, so the overwrite prompt names the
            // final file.
            if (f.exists()) {
                // 0 is YES_OPTION. No or closing the prompt cancels the export.
                if (JOptionPane.showConfirmDialog(adminMain.getFrame(), getNls("Export.Existing.Text", f), getNls("Export.Existing.Title"), JOptionPane.YES_NO_OPTION) != 0)
                {
                    return;
                }
            }
            // store it into the preference
            adminMain.setPreference("XML.Directory", fileDlg.getCurrentDirectory().getAbsolutePath());
            adminMain.setPreference("XML.FileName", f.getName());

            // get the data and store it into xml file
            IGetAuthorizations authMsg = getMessageFactory().createGetAuthorizationsMessage();
            IGetAuthorizations authAns = null;
            try {
                authAns = currentHost.executeMessage(authMsg);
            }
            catch (OperationNotPermitted e) {
                adminMain.operationNotPermitted(currentHost.getHostConnection());
            }
            catch (IOException e) {
                adminMain.lostConnection(currentHost);
            }
            // authAns stays null after either error is reported, so no file is created.
            if (authAns != null) {
                try
                {
                    XMLUtil.writeXML(authAns.getTokenAdminViews(), f);
                }
                catch (Exception e)
                {
                    JOptionPane.showMessageDialog(getFrame(), getNls("Export.Error.Text", e.getMessage())
                                                            , getString("Export.Error.Title"), JOptionPane.ERROR_MESSAGE);
                }
            }

        } else if (evt.getSource() == clearBtn) {
            if (currentHost == null) return;

            // confirm dialog before clear all authorizations
            if (JOptionPane.showConfirmDialog(adminMain.getFrame(), getNls("Clear.Text"), getNls("Clear.Title"), JOptionPane.YES_NO_OPTION) == 0) {
                ISetAuthorizations msg = getMessageFactory().createSetAuthorizationsMessage();
                msg.setOperation("clear");
                try {
                    currentHost.executeMessage(msg);
                }
                catch (OperationNotPermitted e) {
                    adminMain.operationNotPermitted(currentHost.getHostConnection());
                }
                catch (IOException e) {
                    adminMain.lostConnection(currentHost);
                }
                // Runs whether or not the request succeeded, so the tables show the server's
                // actual state.
                refreshUI();
            }

        } else if (evt.getSource() == importBtn) {

            JFileChooser fileDlg = new JFileChooser();
            String dir = adminMain.getPreference("XML.Directory", "");
            String file = adminMain.getPreference("XML.FileName", "DSLSAuthorizations.xml");
            if (dir.length() > 0) {
                if (new File(dir).exists()) {
                    fileDlg.setCurrentDirectory(new File(dir));
                    fileDlg.setSelectedFile(new File(dir, file));
                }
            }
            fileDlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fileDlg.setFileFilter(new FileNameExtensionFilter(getString("XMLFilter.Text"),
                                                              "xml"));
            fileDlg.setMultiSelectionEnabled(false);
            fileDlg.setDialogTitle(getString("Import.Title"));

            // An open dialog can still return a name that does not exist. That case falls to the
            // NotExisting message.
            if (fileDlg.showOpenDialog(adminMain.getFrame()) != JFileChooser.APPROVE_OPTION) return;
            File f = fileDlg.getSelectedFile();
            if (f.exists()) {

                // store it into the preference
                adminMain.setPreference("XML.Directory", fileDlg.getCurrentDirectory().getAbsolutePath());
                adminMain.setPreference("XML.FileName", f.getName());

                List<TokenAdminView> tokenList = null;
                try {
                    tokenList = XMLUtil.readXML(f);
                }
                catch (Exception e) {
                    // get the exception reason
                    String errorString = null;
                    // For JAXB failures the linked exception carries the parser's own error, which
                    // is more useful than the wrapper message.
                    if (e instanceof JAXBException) {
                        JAXBException je = (JAXBException)e;
                        Throwable otherE = je.getLinkedException();
                        if (otherE != null)
                            errorString = otherE.toString();
                    }
                    if (errorString == null)
                        errorString = e.getMessage();
                    // Falls back to the cause only when the exception has no message of its own.
                    if (errorString == null && e.getCause() != null)
                        errorString = e.getCause().getMessage();
                    String half = "";
                    JLabel lbl = new JLabel(errorString);
                    // The plain text is measured first. Only past 500 px does the HTML div get a
                    // fixed width, which makes Swing wrap it; shorter text keeps its natural
                    // width.
                    int w = lbl.getPreferredSize().width;
                    // wrap long messages at 500 pixels
                    if (w > 500) half = " style=\"width:500px;\"";
                    StringBuilder html = new StringBuilder();
                    html.append("<html><div").append(half).append(">");
                    html.append(getNls("Import.Error.Text", "<br>" + errorString));
                    html.append("</div></html>");
                    lbl = new JLabel(html.toString());
                    JOptionPane.showMessageDialog(getFrame(), lbl
                                                  , getString("Import.Error.Title"), JOptionPane.ERROR_MESSAGE);
                }
                
                if (tokenList != null) {
                    // If init throws IOException, ret stays 0. The lost connection is reported and
                    // the tables are refreshed anyway.
                    int ret = 0;
                    ImportAuthorizationsDialog import1 = new ImportAuthorizationsDialog(adminMain, getFrame(), currentHost.getHostConnection());
                    try {
                        ret = import1.init(tokenList);
                    }
                    catch (IOException e) {
                        adminMain.lostConnection(currentHost);
                    }
                    // 0 means applied with no questions. 1 means the dialog must be shown, with a
                    // refresh only if it changed something. 2 means nothing to import.
                    if (ret == 0) {
                        refreshUI();
                    }
                    else if (ret == 1) {
                        import1.buildUI();
                        import1.showUI();
                        if(import1.hasUpdated()) {
                            refreshUI();
                        }
                    }
                    else if (ret == 2) {
                        JOptionPane.showMessageDialog(getFrame(), 
                                                      getString("Import.Nothing.Text")
                                                      , getString("Import.Nothing.Title")
                                                      , JOptionPane.INFORMATION_MESSAGE );
                    }
                }
                
            }
            else {
                JOptionPane.showMessageDialog(getFrame(), 
                                              getNls("Import.NotExisting.Text", f)
                                              , getString("Import.NotExisting.Title")
                                              , JOptionPane.INFORMATION_MESSAGE );
            }
        }

        return;
    }

    @Override
    public void valueChanged(TreeSelectionEvent evt) {
        return;
    }

    /**
     * Creates a group when row is -1, otherwise updates the group at that model row, then sends
     * the request. The link cache maps a member id to the list of group ids holding it.
     */
    public void setGroup(GroupDialog dialog, int row) {
        String groupName = dialog.getGroupName();
        TypeIdent type = dialog.getGroupType();
        TokenAdminView data = null;
        // Only plain spaces are stripped, so a name of spaces alone is rejected. A rejected name
        // skips every change but still reaches executeRequest.
        String groupNameHolder = groupName.replace(" ", "");

        if (!groupName.isEmpty() && !groupNameHolder.isEmpty()) {
            if (row == -1) { // new group
                data = null;
                if (type == TypeIdent.USER) {
                    data = new UserNameGroupAdminView();
                    // Each new group gets a fresh UID. That UID is both its cache key and the
                    // value added to each member's link list.
                    UID holder = UID.generateUID();
                    data.setId(holder);
                    data.setName(groupName);
                    UserNameAdminView[] newGroupList = dialog.getUserGroupList();
                    ((UserNameGroupAdminView)data).setUserNames(newGroupList);
                    
                    info.put_IDToken(holder, data);
                    // relation: user in a group
                    for (int i=0; i < newGroupList.length; i++) {
                        UID name_id = newGroupList[i].getId();
                        // The first membership of a member creates its list; later ones append to
                        // it.
                        if (info.containsKey_link(name_id)) {
                            List<UID> linkGroup = info.get_link(name_id);
                            if (linkGroup != null) {
                                linkGroup.add(holder);
                            }
                        }
                        else {
                            List<UID> group = new ArrayList<UID>();
                            group.add(holder);
                            info.put_link(name_id, group);
                        }
                    }
                } else if (type == TypeIdent.HOST) {
                    data = new HostNameGroupAdminView();
                    UID holder = UID.generateUID();
                    data.setId(holder);
                    data.setName(groupName);
                    HostNameAdminView[] newGroupList = dialog.getHostGroupList();
                    ((HostNameGroupAdminView)data).setHostNames(newGroupList);

                    info.put_IDToken(holder, data);
                    // relation: host in a group
                    for (int i=0; i < newGroupList.length; i++) {
                        // Null entries in the dialog's list are skipped, so they add no link.
                        if(newGroupList[i] != null)
                        {
                            UID gid = newGroupList[i].getId();
                            if (info.containsKey_link(gid)) {
                                List<UID> halfGroup = info.get_link(gid);
                                if(halfGroup != null)
                                {
                                    halfGroup.add(holder);
                                }
                            }
                            else {
                                List<UID> group = new ArrayList<UID>();
                                group.add(holder);
                                info.put_link(newGroupList[i].getId(), group);
                            }
                        }
                    }
                } else if (type == TypeIdent.IP) {
                    data = new IPRangeGroupAdminView();
                    UID holder = UID.generateUID();
                    data.setId(holder);
                    data.setName(groupName);
                    IPRangeAdminView[] newGroupList = dialog.getIPRangeGroupList();
                    ((IPRangeGroupAdminView)data).setIpRanges(newGroupList);
                    
                    info.put_IDToken(holder, data);
                    
                    // relation: ip range in a group
                    for (int i=0; i < newGroupList.length; i++) {
                        if(newGroupList[i] != null)
                        {
                            UID gid = newGroupList[i].getId();
                            if (info.containsKey_link(gid)) {
                                List<UID> halfGroup = info.get_link(gid);
                                if(halfGroup != null)
                                {
                                    halfGroup.add(holder);
                                }
                            }
                            else {
                                List<UID> group = new ArrayList<UID>();
                                group.add(holder);
                                info.put_link(newGroupList[i].getId(), group);
                            }
                        } // if not null(groupList[i] != null)
                    }
                }
                else { // if group type not defined
                    String erTitle = new String("");
                    String msg = new String("");
                    if (type == TypeIdent.USER)
                    {
                        erTitle = new String(getString("GroupDef.Error.Title"));
                        msg = new String(getString("GroupDef.ErrorExist.Text"));
                    }
                    else if (type == TypeIdent.HOST)
                    {
                        erTitle = getString("GroupDef.Error.Title");
                        msg = getString("GroupDef.ErrorExist.Text");
                    }
                    JOptionPane.showMessageDialog(adminMain.getFrame(),msg,erTitle,JOptionPane.ERROR_MESSAGE);
                }
                // The new group is appended to the model after its links are registered.
                groupModel.addRow(data);
            } else {
                data = groupModel.getValueAt(row);
                String originalName = data.getName();
                UID lic_id = data.getId();
                // check if it changed
                if(originalName.compareTo(groupName) != 0)
                {
                    data.setName(groupName);
                    // remove the group links
                    info.removeLicID_fromLink(lic_id);
                }

                if (type == TypeIdent.USER)
                {
                    UserNameGroupAdminView group = (UserNameGroupAdminView) groupModel.getValueAt(row);
                    // user might remove some User Name within a group
                    UserNameAdminView[] groupList = group.getUserNames();
                    // Old memberships are removed first, so members dropped in the dialog no
                    // longer point at this group.
                    for (int i=0;i<groupList.length;i++)
                    {
                        if(info.containsKey_link(groupList[i].getId()))
                        {
                            List<UID> group2LicList = info.get_link(groupList[i].getId());
                            
                            if(group2LicList != null)
                                if(group2LicList.contains(data.getId()))
                                {
                                    group2LicList.remove(data.getId());
                                }
                        }
                    }

                    group.setName(groupName);
                    UserNameAdminView[] newGroupList = dialog.getUserGroupList();

                    group.setUserNames(newGroupList);

                    groupModel.setValueAt(group,row);
                    
                    if (newGroupList != null) {
                        for (int i=0; i < newGroupList.length; i++) {
                            if(newGroupList[i] != null)
                            {
                                if (info.containsKey_link(newGroupList[i].getId())) 
                                {
                                  //key found in hashMap
                                    List<UID> groupLicList = info.get_link(newGroupList[i].getId());
                                    
                                    // Checked so that a member kept across an edit is not listed
                                    // twice for the same group.
                                    if(!groupLicList.contains(lic_id)) {
                                        groupLicList.add(lic_id);
                                    }
                                    
                                } else 
                                {
                                  //key not found
                                    List<UID> groupLicList = new ArrayList<UID>();
                                    groupLicList.add(lic_id);
                                    info.put_link(newGroupList[i].getId(), groupLicList);
                                }
                            } // not null
                        } // for
                    } // if
                }
                else if (type == TypeIdent.HOST)
                {
                    HostNameGroupAdminView group = (HostNameGroupAdminView) groupModel.getValueAt(row);
                    group.setName(groupName);
                    HostNameAdminView[] newGroupList = dialog.getHostGroupList();
                    HostNameAdminView[] groupList = group.getHostNames();                    
                    
                    //remove the relationship of the edited item
                    for(int i=0; i < groupList.length;i++)
                    {
                        if(info.containsKey_link(groupList[i].getId()))
                        {
                            List<UID> groupLicList = info.get_link(groupList[i].getId());
                            
                            if(groupLicList != null)
                                if(groupLicList.contains(data.getId()))
                                    groupLicList.remove(data.getId());
                        }
                    }
                    group.setHostNames(newGroupList);
                    groupModel.setValueAt(group, row);
                    
                    /* update the link table */
                    if(info.containsKey_link(group.getId())) {
                        List<UID> halfGroupList = new ArrayList<UID>();

                        for (int i=0; i < newGroupList.length; i++) {  
                            halfGroupList.add(newGroupList[i].getId());
                        }
                        info.put_link(group.getId(),halfGroupList);
                    }
                }
                else if (type == TypeIdent.IP)
                {
                    IPRangeGroupAdminView group = (IPRangeGroupAdminView) groupModel.getValueAt(row);
                    group.setName(groupName);
                    IPRangeAdminView[] groupList = group.getIpRanges();                    
                    
                    //remove the relationship of the edited item
                    for(int i=0; i < groupList.length;i++)
                    {
                        if(info.containsKey_link(groupList[i].getId()))
                        {
                            List<UID> groupLicList = info.get_link(groupList[i].getId());
                            
                            if(groupLicList != null)
                                if(groupLicList.contains(data.getId()))
                                    groupLicList.remove(data.getId());
                        }
                    }
                    
                    IPRangeAdminView[] newGroupList = dialog.getIPRangeGroupList();
                    group.setIpRanges(newGroupList);
                    groupModel.setValueAt(group, row);
                    
                    /* update the link table */
                    if(info.containsKey_link(group.getId())) {
                        List<UID> halfGroupList = new ArrayList<UID>();

                        for (int i=0; i < newGroupList.length; i++) {  
                            halfGroupList.add(newGroupList[i].getId());
                        }
                        info.put_link(group.getId(),halfGroupList);
                    }

                }
            }// if Row = -1
        }// if groupName is valid


        // ret starts at 0, so executeRequest always runs. Only a positive result is shown as a
        // failure.
        int ret = 0;
        if (ret == 0)
            ret = executeRequest();
        if (ret > 0) { // failed
            String title = getString("GroupDef.Error.Title");
            String msg = getString("GroupDef.Error.Text");
            JOptionPane.showMessageDialog(adminMain.getFrame(),msg,title,JOptionPane.ERROR_MESSAGE);
        }
    }
}
