/*
 * Compares the authorization tokens stored on a server with tokens imported from a file, and lets
 * the user copy imported entries into the server side before saving. init fills two UID-keyed maps
 * and either saves the import at once, when the server holds no tokens, or builds an
 * ImportAuthorizationsElement tree through buildModel. buildUI needs that tree, and showUI needs
 * the toolbar and splitter that buildUI creates, so the order is init, buildUI, showUI. Tree
 * selection and the table selection model drive each other through showPath and the
 * treeSelectedByCode flag. OK and Apply send the edited server map through the host connection,
 * and hasUpdated reports whether any save succeeded.
 */
package com.lanvebex.licensing.adminui.authorize;

import com.lanvebex.licensing.admin.interfaces.ISetAuthorizations;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.adminui.LookAndFeelProperties;
import com.lanvebex.licensing.adminui.dialog.AdminUIDialog;
import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.authorization.IPRangeGroupAdminView;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;
import com.lanvebex.licensing.data.UID;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Listens to its own structure tree and to the selection model shared by both tables, so one
 * valueChanged method handles each kind of selection change.
 */
public class ImportAuthorizationsDialog extends AdminUIDialog implements TreeSelectionListener, ListSelectionListener {

    private static final ImageIcon copyDiffIcon = AdminMain.createImageIcon("impCopyDiff.png");
    private static final ImageIcon nextDiffIcon = AdminMain.createImageIcon("impNextDiff.png");
    private static final ImageIcon prevDiffIcon = AdminMain.createImageIcon("impPrevDiff.png");
    private static final ImageIcon lessIcon = AdminMain.createImageIcon("lessImport.gif");
    private static final ImageIcon moreIcon = AdminMain.createImageIcon("moreImport.gif");
    private static final ImageIcon warningIcon = AdminMain.createImageIcon("warningImport.gif");
    private static final ImageIcon errorIcon = AdminMain.createImageIcon("errorImport.gif");

    /**
     * Foreground of tree rows whose element reports isNotEqual, used only while the row is not
     * selected.
     */
    static final Color treeNonEqualColor = new Color(200, 22, 22);

    /**
     * Keyed by token id in the order the list was given; a duplicate id keeps the later view at
     * the first one's position. apply replaces this map with the result of applyModifications.
     */
    private Map<UID, TokenAdminView> serverTokenMap;
    /**
     * Built once in init and left unchanged, so each rebuild after Apply compares against the same
     * imported data.
     */
    private Map<UID, TokenAdminView> importTokenMap;
    /**
     * Copied into the model resources as string properties keyed by each UID's toString, so
     * elements can look up editor names.
     */
    private Map<UID, String> UID2EditorName;
    private final HostConnection hostConnection;

    // Main tab controls
    private JSplitPane mainSplitter;
    private JScrollPane structureTreeScrollPane;
    private JTree structureTree;

    private JPanel sectionPanel;
    private JToolBar sectionToolBar;
    private JSplitPane sectionSplitter;

    private JPanel serverSection;
    private JTable serverTable;
    private JPanel importSection;
    private JTable importTable;

    // The import buttons
    private JButton copyBtn;
    private JButton nextBtn;
    private JButton prevBtn;

    // The actions to be launched by the buttons or the shortcuts
    private final CopyAction copyAction = new CopyAction();
    private final NextAction nextAction = new NextAction();
    private final PrevAction prevAction = new PrevAction();

    /**
     * Recreated by every buildModel call, and the tables and tree model are pointed at the new
     * instance after a rebuild.
     */
    ImportAuthorizationsElement root;
    /**
     * Last node chosen in a table or by Next/Previous; it stays set when the table selection
     * clears, so Next and Previous can still move from it.
     */
    ImportAuthorizationsElement currentSelectedElement;
    /**
     * False when the model reports no selected node; the Copy button and CopyAction both require
     * it.
     */
    boolean currentSelectedElementEnabled;
    /**
     * True only while showPath sets the tree selection, so the tree listener does not pass that
     * selection back to the model.
     */
    boolean treeSelectedByCode;
    /**
     * Set by each copy and cleared once a save succeeds; it drives the Apply button and decides
     * whether apply sends anything.
     */
    boolean hasBeenModified;
    /**
     * Once a save succeeds this stays true; the caller reads it through hasUpdated.
     */
    boolean hasBeenUpdated;

    public ImportAuthorizationsDialog(AdminMain main, HostConnection connection) {
        super(main, "ImportAuthorizationsDialog");
        hostConnection = connection;
    }

    /**
     * Initialize the import authorizations dialog with the tokens of the server and the imported ones.
     * @param serverTokens The list of the tokens currently stored in the server.
     * @param UID2EditorName The editor names per UID.
     * @param importedTokens The imported list of tokens coming from a data file.
     * @param messageTitle the message title if no data to import
     * @param messageText the message text if no data to import
     * @return 0 if the server had no tokens and the imported ones were saved directly, 1 if there are differences to show, 2 if there is no difference
     */
    public int init(List<TokenAdminView> serverTokens, Map<UID, String> UID2EditorName, List<TokenAdminView> importedTokens, String messageTitle, String messageText) {
        // Both maps are rebuilt from the lists on each call, so earlier contents are dropped.
        this.UID2EditorName = UID2EditorName;
        this.serverTokenMap = new LinkedHashMap<>();
        for (TokenAdminView tokenView : serverTokens) {
            this.serverTokenMap.put(tokenView.getId(), tokenView);
        }
        this.importTokenMap = new LinkedHashMap<>();
        for (TokenAdminView importToken : importedTokens) {
            this.importTokenMap.put(importToken.getId(), importToken);
        }
        // With nothing on the server there is nothing to compare, so the whole import is sent as
        // the new server content and 0 is returned whatever the save reports. For example, zero
        // server tokens and three imported ones sends those three.
        if (this.serverTokenMap.isEmpty()) {
            saveAuthorizations(importTokenMap);
            return 0;
        }
        // A true result means the tree holds at least one difference to show; false brings up the
        // caller's no-difference message before returning 2.
        boolean buildModel = buildModel();
        if (!buildModel) {
            showSameMessage(AdminMain.getFrame(), messageTitle, messageText);
        }
        return buildModel ? 1 : 2;
    }

    private void showSameMessage(Window parent, String messageTitle, String messageText) {
        // There is no difference between what exists in the server and what is to be imported
        JOptionPane.showMessageDialog(parent, getNls(messageText), getNls(messageTitle), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Rebuilds the static resources and a fresh root, fills it with both sorted token lists, and
     * returns the result of computeDifferences. onApplyButton calls it again after each successful
     * save.
     */
    private boolean buildModel() {
        // Some model objects are created just to extract the icon.
        UserNameAdminView defaultUser = new UserNameAdminView();
        HostNameAdminView defaultHost = new HostNameAdminView();
        IPRangeAdminView defaultIPRange = new IPRangeAdminView();
        UserNameGroupAdminView defaultUserGroup = new UserNameGroupAdminView();
        HostNameGroupAdminView defaultHostGroup = new HostNameGroupAdminView();
        IPRangeGroupAdminView defaultIPRangeGroup = new IPRangeGroupAdminView();

        // Build the resource bundle for the model
        Properties resources = new Properties();
        // The string entries are keyed by each NodeType's name and hold labels. The icon entries
        // below are keyed by the enum constant itself, so one node type gets a label and an icon
        // without the keys colliding.
        resources.setProperty(ImportAuthorizationsElement.NodeType.Root.name(), "root");
        resources.setProperty(ImportAuthorizationsElement.NodeType.UserContainer.name(), getNls("UserDefinitions.Text"));
        resources.setProperty(ImportAuthorizationsElement.NodeType.HostContainer.name(), getNls("HostDefinitions.Text"));
        resources.setProperty(ImportAuthorizationsElement.NodeType.IPRangeContainer.name(), getNls("IPRangeDefinitions.Text"));
        resources.setProperty(ImportAuthorizationsElement.NodeType.UserGroupContainer.name(), getNls("UserGroupDefinitions.Text"));
        resources.setProperty(ImportAuthorizationsElement.NodeType.HostGroupContainer.name(), getNls("HostGroupDefinitions.Text"));
        resources.setProperty(ImportAuthorizationsElement.NodeType.IPRangeGroupContainer.name(), getNls("IPRangeGroupDefinitions.Text"));
        resources.put(ImportAuthorizationsElement.NodeType.UserContainer, TokenAdminViewUtils.getIcon(defaultUser));
        resources.put(ImportAuthorizationsElement.NodeType.UserGroupContainer, TokenAdminViewUtils.getIcon(defaultUserGroup));
        resources.put(ImportAuthorizationsElement.NodeType.HostContainer, TokenAdminViewUtils.getIcon(defaultHost));
        resources.put(ImportAuthorizationsElement.NodeType.HostGroupContainer, TokenAdminViewUtils.getIcon(defaultHostGroup));
        resources.put(ImportAuthorizationsElement.NodeType.IPRangeContainer, TokenAdminViewUtils.getIcon(defaultIPRange));
        resources.put(ImportAuthorizationsElement.NodeType.IPRangeGroupContainer, TokenAdminViewUtils.getIcon(defaultIPRangeGroup));

        // The four status icons go under fixed string keys; these values are not strings, so they
        // are stored with put rather than setProperty.
        resources.put("warningIcon", warningIcon);
        resources.put("errorIcon", errorIcon);
        resources.put("missingIcon", lessIcon);
        resources.put("extraIcon", moreIcon);
        for (UID id : UID2EditorName.keySet()) {
            resources.setProperty(id.toString(), UID2EditorName.get(id));
        }
        // The resources are static and shared by every element, so they are assigned before the
        // new root is created.
        ImportAuthorizationsElement.resources = resources;
        this.root = new ImportAuthorizationsElement();

        // Add the existing list into the model
        List<TokenAdminView> serverTokens = new ArrayList<>(serverTokenMap.values());
        // The root also serves as the comparator, so both lists come out in the same order before
        // they are added and compared.
        Collections.sort(serverTokens, root);
        this.root.addServer(serverTokens);

        // Add the imported list into the model
        List<TokenAdminView> importTokens = new ArrayList<>(importTokenMap.values());
        // Sorted the same way as the server list, so computeDifferences sees matching order on
        // both sides.
        Collections.sort(importTokens, root);
        this.root.addImport(importTokens);

        // Compare the existing data with the imported ones
        return root.computeDifferences();
    }

    /**
     * Must run after init returned 1, because the tree model and setTables use root; it creates
     * every component that showUI and the listeners rely on.
     */
    public void buildUI() {
        // Create the UI components.
        // The main splitter has 2 panels: structure left and data right

        mainSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // The divider ignores any border it is given, so only the empty border set on the splitter
        // surrounds the panes.
        mainSplitter.setUI(new BasicSplitPaneUI() {
            @Override
            public BasicSplitPaneDivider createDefaultDivider() {
                return new BasicSplitPaneDivider(this) {
                    @Override
                    public void setBorder(Border b) {
                    }
                };
            }
        });
        mainSplitter.setBorder(new EmptyBorder(5, 5, 5, 5));
        // Create the structure tree
        JPanel treePanel = new JPanel();
        treePanel.setLayout(new BorderLayout());
        JLabel treeTitle = new JLabel(getNls("StructureCompare.Text"));
        Font font = treeTitle.getFont();
        // The title is three points larger than the label's default font and keeps its name and
        // style; the two section labels below use the same rule.
        treeTitle.setFont(new Font(font.getFontName(), font.getStyle(), font.getSize() + 3));
        // Passing false makes the tree model decide leaf status from each node's isLeaf instead of
        // asking whether the node allows children.
        structureTree = new JTree(new DefaultTreeModel(root, false));
        structureTree.setName("Tree");
        // The root is hidden and handles are shown, so the containers appear as top-level rows
        // that can be expanded.
        structureTree.setRootVisible(false);
        structureTree.setShowsRootHandles(true);
        structureTree.setRowHeight(20);
        structureTree.setCellRenderer(new ImportTreeCellRenderer());
        structureTree.addTreeSelectionListener(this);
        structureTreeScrollPane = new JScrollPane(structureTree);
        treePanel.add(treeTitle, BorderLayout.NORTH);
        treePanel.add(structureTreeScrollPane, BorderLayout.CENTER);
        mainSplitter.setLeftComponent(treePanel);
        mainSplitter.setDividerLocation(.5);
        mainSplitter.setContinuousLayout(true);
        // A weight of .5 shares extra width equally when the dialog is resized, keeping the tree
        // and the comparison halves balanced.
        mainSplitter.setResizeWeight(.5);

        // Now create the data comparison panel.
        // This panel has a toolbar, a splitter with the server data at left and the imported data at right.
        sectionPanel = new JPanel();
        sectionPanel.setLayout(new BorderLayout());

        // Create the import toolbar for the current section that contains the differences
        sectionToolBar = new JToolBar() {
            @Override
            public void setLayout(LayoutManager mgr) {
                if (getLayout() == null) { // Only the first layout is accepted
                    super.setLayout(mgr);
                }
            }
        };
        sectionToolBar.setName("ToolBar");
        copyBtn = new JButton(copyAction);
        // The action supplies the button text from its name, and clearing it leaves the button
        // icon-only with a tooltip.
        copyBtn.setText(null);
        copyBtn.setName("Copy");
        copyBtn.setToolTipText(getNls("CopyDiff.ShortHelp"));
        copyBtn.setIcon(copyDiffIcon);

        nextBtn = new JButton(nextAction);
        nextBtn.setText(null);
        nextBtn.setName("Next");
        nextBtn.setToolTipText(getNls("NextDiff.ShortHelp"));
        nextBtn.setIcon(nextDiffIcon);
        prevBtn = new JButton(prevAction);
        prevBtn.setText(null);
        prevBtn.setName("Previous");
        prevBtn.setToolTipText(getNls("PrevDiff.ShortHelp"));
        prevBtn.setIcon(prevDiffIcon);

        // The glue takes up the free space on the left, so the three buttons sit at the right end
        // of the toolbar.
        sectionToolBar.add(Box.createHorizontalGlue());
        sectionToolBar.add(copyBtn);
        sectionToolBar.add(nextBtn);
        sectionToolBar.add(prevBtn);
        sectionToolBar.setRollover(true);
        sectionToolBar.setFloatable(false);

        sectionSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        sectionSplitter.setDividerLocation(.5);
        sectionSplitter.setContinuousLayout(true);
        sectionSplitter.setUI(new BasicSplitPaneUI() {
            @Override
            public BasicSplitPaneDivider createDefaultDivider() {
                return new BasicSplitPaneDivider(this) {
                    @Override
                    public void setBorder(Border b) {
                    }
                };
            }
        });
        sectionSplitter.setBorder(null);
        sectionSplitter.setResizeWeight(.5);

        sectionPanel.add(sectionSplitter, BorderLayout.CENTER);

        // Build the server's part of the section data
        serverSection = new JPanel();
        serverSection.setLayout(new BorderLayout());
        JLabel serverLabel = new JLabel(getNls("ServerData.Text"));
        font = serverLabel.getFont();
        serverLabel.setFont(new Font(font.getFontName(), font.getStyle(), font.getSize() + 3));
        serverSection.add(serverLabel, BorderLayout.NORTH);
        // One selection model is shared by both tables, so selecting a row in either table selects
        // the same row index in both and fires the dialog's list listener once.
        ListSelectionModel selectionModel = new DefaultListSelectionModel();
        selectionModel.addListSelectionListener(this);
        serverTable = new SectionTable();
        serverTable.setName("Current");
        serverTable.setSelectionModel(selectionModel);
        serverTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        serverTable.setShowVerticalLines(false);
        serverTable.setShowHorizontalLines(false);
        serverTable.setDragEnabled(false);
        serverTable.setFillsViewportHeight(true);
        JScrollPane serverScrollPane = new JScrollPane(serverTable);
        // The server side never shows its own vertical scroll bar; its bar model is replaced below
        // with the import pane's, so both tables scroll as one through the import bar.
        serverScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        serverSection.add(serverScrollPane, BorderLayout.CENTER);
        sectionSplitter.setLeftComponent(serverSection);

        // Build the import's part of the section data
        importSection = new JPanel();
        importSection.setLayout(new BorderLayout());
        importTable = new SectionTable();
        importTable.setName("Import");
        importTable.setSelectionModel(selectionModel);
        importTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        importTable.setShowVerticalLines(false);
        importTable.setShowHorizontalLines(false);
        importTable.setDragEnabled(false);
        importTable.setFillsViewportHeight(true);
        JScrollPane importScrollPane = new JScrollPane(importTable);
        JLabel importLabel = new JLabel(getNls("ImportData.Text"));
        font = importLabel.getFont();
        importLabel.setFont(new Font(font.getFontName(), font.getStyle(), font.getSize() + 3));
        importSection.add(importLabel, BorderLayout.NORTH);
        importSection.add(importScrollPane, BorderLayout.CENTER);
        // After this line both scroll bars share one model, so moving either one moves both
        // tables.
        serverScrollPane.getVerticalScrollBar().setModel(importScrollPane.getVerticalScrollBar().getModel());
        sectionSplitter.setRightComponent(importSection);

        // Complete the mainsplitter
        mainSplitter.setRightComponent(sectionPanel);

        // Add keyboard controls to move to next or previous line with a difference in the import panel or to copy the data into the server panel
        KeyStroke copyKey = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK);
        KeyStroke nextKey = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK);
        KeyStroke prevKey = KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK);
        InputMap inputMap = sectionPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = sectionPanel.getActionMap();
        inputMap.put(copyKey, copyAction.getValue(Action.NAME));
        actionMap.put(copyAction.getValue(Action.NAME), copyAction);
        inputMap.put(nextKey, nextAction.getValue(Action.NAME));
        actionMap.put(nextAction.getValue(Action.NAME), nextAction);
        inputMap.put(prevKey, prevAction.getValue(Action.NAME));
        actionMap.put(prevAction.getValue(Action.NAME), prevAction);

        // At last build the node tables
        root.setTables(serverTable, importTable);
    }

    /**
     * The toolbar and main splitter passed here are the components built by buildUI, so buildUI
     * must have run first.
     */
    public void showUI() {
        // The tree and the split panel with the tables are fixed; their content changes.
        // When the apply button saves the differences, the model is rebuilt, or the user is told that there is no more difference.
        createAndShowDialog(AdminMain.getFrame(), "ImportAuthorizationsDialog", getNls("Title"), sectionToolBar, mainSplitter, 1, Button.Apply, Button.OK,
                Button.Cancel);
    }

    @Override
    public void windowOpened(WindowEvent event) {
        // Focus goes to the tree on opening, so the keyboard works in the structure view first.
        structureTree.requestFocus();
    }

    @Override
    protected void onOKButton() {
        // Whatever apply returns, the dialog then closes through the superclass; unsaved copies
        // are lost if the save fails.
        apply();
        super.onOKButton();
    }

    @Override
    protected void onApplyButton() {
        // Nothing is rebuilt unless something was copied and saved. After saving, the model is
        // rebuilt from the updated server map and the same imported map. If no difference remains,
        // the dialog closes after the message.
        if (apply()) {
            // Only reached when apply returned true, that is when copies existed and the save
            // succeeded.
            if (buildModel()) {
                // Rebuild the UI
                root.setTables(serverTable, importTable);
                structureTree.setModel(new DefaultTreeModel(root, false));
                // The old element belongs to the discarded tree, so the selection is reset before
                // Next picks a node from the new root.
                currentSelectedElement = null;
                currentSelectedElementEnabled = false;
                // Update the buttons
                nextAction.actionPerformed(null);
            } else {
                // No difference remains after the save, so the user is told and the dialog closes
                // without a rebuild.
                showSameMessage(dialog, "Nomore.Title", "Nomore.Text");
                dialog.dispose();
            }

        }
    }

    /**
     * Returns true only when there were copies and saveAuthorizations succeeded. For example, with
     * hasBeenModified true and a successful save, hasBeenModified becomes false and hasBeenUpdated
     * becomes true; with a failed save both flags keep their values and false is returned.
     */
    private boolean apply() {
        // The flag is cleared once the save is sent, so a second apply without new copies sends nothing.
        // hasBeenUpdated stays true for the rest of the dialog's life.
        boolean updateModule = hasBeenModified;
        if (updateModule) {
            // Apply the modifications to the server model and update the import authorizations on the server
            serverTokenMap = root.applyModifications();
            updateModule = saveAuthorizations(serverTokenMap);
            hasBeenModified = !updateModule;
            hasBeenUpdated |= updateModule;
        }
        return updateModule;
    }

    /**
     * Copies the map values into a list in map order, then runs a task on the host connection that
     * builds an ISetAuthorizations message holding the whole list and sends it. The boolean from
     * executeTask is returned as the save result.
     */
    private boolean saveAuthorizations(Map<UID, TokenAdminView> serverTokenMap) {
        List<TokenAdminView> views = new ArrayList<TokenAdminView>(serverTokenMap.size());
        for (TokenAdminView view : serverTokenMap.values()) {
            views.add(view);
        }
        return hostConnection.executeTask(() -> {
            final ISetAuthorizations editorViews = (ISetAuthorizations) adminMain.getMessageFactory().createMessage(ISetAuthorizations.class);
            editorViews.setTokenAdminViews(views);
            hostConnection.executeMessage(editorViews);
        });

    }

    public boolean hasUpdated() {
        return hasBeenUpdated;
    }

    @Override
    public void valueChanged(TreeSelectionEvent event) {
        // Code-driven selections from showPath are skipped, so only a user click is passed to the
        // model as the selected tree node; the buttons are refreshed in both cases.
        TreePath newPath = event.getNewLeadSelectionPath();
        if (!treeSelectedByCode && newPath != null) {
            root.setSelectedTreeNode((ImportAuthorizationsElement) newPath.getLastPathComponent());
        }
        updateToolBarButtons();
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        // Reads the selection back from the model instead of the row index, because the model maps
        // table rows to elements.
        ImportAuthorizationsElement cndidateSelectedElement = root.getSelectedNode();
        if (cndidateSelectedElement == null) {
            // currentSelectedElement is kept, so Next and Previous still work from the last node
            // while Copy is disabled.
            currentSelectedElementEnabled = false;
        } else {
            currentSelectedElement = cndidateSelectedElement;
            currentSelectedElementEnabled = true;
            showPath(currentSelectedElement);
            // The event gives the range of rows whose state changed. If the first one is now
            // selected it is the target, otherwise the last one is. For example, moving from row 3
            // to row 7 gives 3 and 7 with row 3 unselected, so row 7 is scrolled to; moving from 7
            // to 3 scrolls to row 3.
            int fi = event.getFirstIndex();
            int li = event.getLastIndex();
            if (serverTable.getSelectionModel().isSelectedIndex(fi)) {
                li = fi;
            }
            serverTable.scrollRectToVisible(serverTable.getCellRect(li, 0, false));
        }
        updateToolBarButtons();
    }

    /**
     * A null element, returned when no further selectable node exists, leaves the current
     * selection and tree path as they are.
     */
    void updateSelection(ImportAuthorizationsElement selectedElement) {
        if (selectedElement != null) {
            currentSelectedElement = selectedElement;
            currentSelectedElementEnabled = true;
            showPath(currentSelectedElement);
            // The model selects the matching table row, which makes the shared selection model
            // call the list listener.
            root.setSelectedTableNode(currentSelectedElement);
        }
    }

    /**
     * Walks up the parents into a leaf-first list, then reverses it into a root-first TreePath.
     * For example, [node, container, root] becomes [root, container, node]; the path is then
     * selected, expanded and scrolled into view.
     */
    private void showPath(TreeNode node) {
        // Set for the whole update, so the tree selection events fired below are not sent back to
        // the model.
        treeSelectedByCode = true;
        List<TreeNode> path = new ArrayList<>();
        TreeNode currentNode = node;
        while (currentNode != null) {
            path.add(currentNode);
            currentNode = currentNode.getParent();
        }
        // Build the tree path starting from the root
        Object[] nodes = new Object[path.size()];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = path.get(path.size() - i - 1);
        }
        TreePath treePath = new TreePath(nodes);
        structureTree.setSelectionPath(treePath);
        structureTree.expandPath(treePath);
        structureTree.scrollPathToVisible(treePath);
        treeSelectedByCode = false;
    }

    /**
     * With no current element all three buttons are off. Otherwise Copy needs an enabled,
     * importable element, and Next and Previous need a neighbour from the model. Apply follows
     * hasBeenModified in both cases.
     */
    private void updateToolBarButtons() {
        if (currentSelectedElement == null) {
            copyBtn.setEnabled(false);
            nextBtn.setEnabled(false);
            prevBtn.setEnabled(false);
        } else {
            copyBtn.setEnabled(currentSelectedElementEnabled && currentSelectedElement.isImportable());
            nextBtn.setEnabled(root.getNextSelectableNode(currentSelectedElement) != null);
            prevBtn.setEnabled(root.getPreviousSelectableNode(currentSelectedElement) != null);
        }
        applyButton.setEnabled(hasBeenModified);
    }

    /**
     * Copies the imported data of the current element into the server side and marks the dialog
     * modified, so Apply can send it.
     */
    private class CopyAction extends AbstractAction {

        public CopyAction() {
            super("CopyAction");
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // The guard repeats the button conditions because the Alt+Left shortcut calls this
            // action directly, even while the Copy button is disabled.
            if (currentSelectedElement != null && currentSelectedElementEnabled && currentSelectedElement.isImportable()) {
                currentSelectedElement.copyData();
                // The whole dialog is repainted so the tree and both tables show the copied state.
                dialog.repaint();
                hasBeenModified = true;
                applyButton.setEnabled(true);
            }
        }

    }

    /**
     * After a rebuild in onApplyButton this runs with a null event and a null current element,
     * asking the model for the next node from no prior selection.
     */
    private class NextAction extends AbstractAction {
        public NextAction() {
            super("NextAction");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            updateSelection(root.getNextSelectableNode(currentSelectedElement));
        }
    }

    /**
     * Same as NextAction in the other direction; a null result from the model leaves the selection
     * unchanged.
     */
    private class PrevAction extends AbstractAction {
        public PrevAction() {
            super("PrevAction");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            updateSelection(root.getPreviousSelectableNode(currentSelectedElement));
        }
    }

    /**
     * Header-less table whose unselected rows alternate between the look-and-feel even and odd
     * colors.
     */
    private class SectionTable extends JTable {

        public SectionTable() {
            setTableHeader(null);
        }

        @Override
        public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
            Component c = super.prepareRenderer(renderer, row, column);
            // Colors are set on every call, because the renderer component is reused across cells
            // and would otherwise keep the previous cell's colors. For example, unselected row 4
            // gets the even color and row 5 the odd one.
            if (getSelectionModel().isSelectedIndex(row)) {
                c.setForeground(getSelectionForeground());
                c.setBackground(getSelectionBackground());
            } else {
                c.setForeground(getForeground());
                c.setBackground((row % 2 == 0) ? LookAndFeelProperties.tableRowEvenColor : LookAndFeelProperties.tableRowOddColor);
            }
            return c;
        }

    }

    /**
     * Takes each node's icon from the element and shows nullified elements disabled and differing
     * ones in treeNonEqualColor.
     */
    public static class ImportTreeCellRenderer extends DefaultTreeCellRenderer {
        /**
         * Set for each element just before the superclass renders it; when null, the default
         * folder and leaf icons are used.
         */
        private ImageIcon icon;

        @Override
        public Icon getOpenIcon() {
            return icon == null ? super.getOpenIcon() : icon;
        }

        @Override
        public Icon getClosedIcon() {
            return icon == null ? super.getClosedIcon() : icon;
        }

        /**
         * Whether the node is a leaf or not, an element icon replaces the default one.
         */
        @Override
        public Icon getLeafIcon() {
            Icon leafIcon = super.getLeafIcon();
            if (icon != null) {
                leafIcon = icon;
            }
            return leafIcon;
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            ImportAuthorizationsElement importElement = null;
            if (value instanceof ImportAuthorizationsElement) {
                importElement = (ImportAuthorizationsElement) value;
                // Must be set before the super call, which picks the open, closed or leaf icon
                // through the getters above.
                icon = (ImageIcon) importElement.getIcon();
            }
            Component c = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            if (importElement != null) {
                // Nullified elements are shown disabled, different ones in the non equal color
                c.setEnabled(!importElement.isNullified());
                // A selected row keeps the selection colors, so the difference color shows only on
                // unselected rows.
                if (importElement.isNotEqual()) {
                    // select keeps the selected colors
                    if (!selected) {
                        c.setForeground(treeNonEqualColor);
                    }
                }
            }
            return c;
        }
    }

}
