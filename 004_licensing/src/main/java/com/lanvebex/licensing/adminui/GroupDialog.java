/*
 * Presents a modal Swing dialog for creating a new user, host or IP-range group, or for editing an
 * existing one, and exposes the chosen name, type and members once it closes. showDialog builds
 * the form, loads the available members from the server through setAvailableGroupList, starts a
 * helper thread and blocks until the dialog is disposed. Button actions and caret events move
 * names between two sorted lists and keep the OK button in step with name validity and membership.
 * The field edata selects the mode: null means create, with radio buttons for the type; otherwise
 * the type is fixed by the edited view's class. After showDialog returns, callers read
 * isOKSelected, getGroupName, getGroupType and the get...GroupList methods, which map the chosen
 * names back to the view objects fetched from the server.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IGetAuthorizations;
import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.authorization.IPRangeGroupAdminView;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.TokenGroupAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Serves as the ActionListener for every button, the CaretListener for the name field and the
 * Runnable for the helper thread started in showDialog, so all three paths share the fields below.
 */
public class GroupDialog
extends AdminUIDialog
implements ActionListener, CaretListener, Runnable {

private JButton           butOk;
private JButton           butCancel;
/**
 * Parent frame that positions the modal dialog and owns the error message boxes.
 */
private JFrame            father;
private JDialog           dialog;

/**
 * Source of the authorization data and of the read-only flag, which disables editing across the
 * form.
 */
private HostConnection    server;

private JButton           butAddList;
private JButton           butRemList;

private JList             sourceList;
private JList             destList;
/**
 * Both sorted models hold plain name strings; the remove action casts entries back to String.
 */
private SortedListModel     sourceListModel;
private SortedListModel     destListModel;
/**
 * Arrays from the most recent fetch of each type; the get...GroupList methods look up names in
 * them, so results reflect only the last fetch of that type.
 */
private HostNameAdminView[] hosts;
private UserNameAdminView[] users;
private IPRangeAdminView[] ips;

private JLabel            sourceLabel;
private JLabel            destLabel;
private JTextField        grpNameTxt;
private JRadioButton      butTypeM;
private JRadioButton      butTypeU;
private JRadioButton      butTypeIP;

/**
 * Lets testAndValuate check whether a group name is already used for a given group class.
 */
private TokenInfo         info;
/**
 * Set only by the OK button, so it stays false when the dialog is cancelled or closed from the
 * window frame.
 */
private boolean           okSelected;
/**
 * Group being edited, or null in create mode, which switches the form to radio buttons and changes
 * how the type and the name check are derived.
 */
private TokenAdminView    edata;
/**
 * Tokens listed in the read-only link area in edit mode; run also checks whether this list is
 * empty.
 */
private List<TokenAdminView> listLinkable;
/**
 * Maps editor ids to display names, which are appended to linked token labels when the id is
 * present.
 */
private Hashtable<UID,String> hashEditor;

/**
 * Read by run under the monitor to decide whether to wait; run clears it after a pass in which
 * listLinkable is non-empty.
 */
private boolean nameModified;

/**
 * Loop flag for run, written by stopRequired inside the monitor.
 */
private boolean bStop;


/**
 * Edit-mode constructor; the view's concrete group class later decides the type label, the list
 * titles and which members are preloaded into the destination list.
 */
public GroupDialog(JFrame father, AdminMain main, HostConnection server, TokenAdminView edata, List<TokenAdminView> listLinkable, Hashtable<UID,String> hashEditor, TokenInfo info) {
	super(main, "EditGroup");
	this.father  = father;
	this.edata   = edata;
	this.server  = server;
	this.listLinkable = listLinkable;
	this.hashEditor = hashEditor;
	this.info = info;
	
	 
}

/**
 * Create-mode constructor: edata, listLinkable and hashEditor stay null, so showDialog shows the
 * type radio buttons and skips the linked-items section.
 */
public GroupDialog(JFrame father, AdminMain main, HostConnection server, TokenInfo info) {
	super(main, "CreateNewGroup");
	this.father = father;
	this.server = server;
	this.info = info;
}


/**
 * Sets the stop flag and notifies under the monitor that run waits on, so a waiting run wakes,
 * makes one more pass and leaves its loop. Every close path calls this before dispose, which lets
 * the join in showDialog return.
 */
private void stopRequired() {
	synchronized (this) {
		bStop = true;
		notify();
	}
}

/**
 * Captures the source and defers the work with invokeLater, so the check runs on the event thread
 * after the current event has been fully processed.
 */
public void caretUpdate(CaretEvent event) {
	final Object obj = event.getSource();
	SwingUtilities.invokeLater(new Runnable() {

	  public void run() {
		manageCaret(obj);
	  }
	});
}

/**
 * With an empty name, OK is disabled whatever the field. With a non-empty name in the name field
 * and the server not read-only, the name is validated and OK is then still forced off while no
 * members are chosen, so a name alone never enables it.
 */
private void manageCaret(Object obj) {
	if (obj instanceof JTextField) {
		JTextField field = (JTextField) obj;
		if (!grpNameTxt.getText().isEmpty()) {
			if (field == grpNameTxt) 
				if (!server.isReadOnlyMode()) {
					testAndValuate(field);
					if (destListModel.getSize() == 0) {
						butOk.setEnabled(false); 
					}
				}
		} else butOk.setEnabled(false);
	}
}
/**
 * Checks the name against existing groups of the relevant class and sets OK and the text colour.
 * In edit mode the class and old name come from edata; in create mode the class follows the
 * selected radio button. It returns false for a blank name or a name that info reports as taken.
 * Keeping the edited group's own unchanged name returns true early, before the colour is touched
 * and with OK left disabled. Example: creating a host group named "lab" when one exists turns the
 * field red and returns false.
 */
private boolean testAndValuate(JTextField field) {
	boolean result = true;
	String name = field.getText();
	int nUser  = 0;
	int nHost  = 0;
	int nRange = 0;
	// Stays the default only if no radio button is selected in create mode.
	Class<? extends TokenAdminView> whichClass = TokenGroupAdminView.class;
	String oldName = "";
	boolean isGrpU = true;
	boolean isGrpM = false;
	boolean isGrpIp = false;
	
	if (edata!=null) {
		isGrpM = edata.isHostType();
		isGrpU = edata.isUserType();
		isGrpIp = edata.isIPType();
		whichClass = edata.getClass();
		oldName = edata.getName();
	} else {
		isGrpU = butTypeU.isSelected();
		isGrpM = butTypeM.isSelected();
		isGrpIp = butTypeIP.isSelected();
		if (isGrpU) {
			whichClass = UserNameGroupAdminView.class;
		} else if (isGrpM) {
			whichClass = HostNameGroupAdminView.class;
		} else if (isGrpIp) {
			whichClass = IPRangeGroupAdminView.class;
		}
	}
	
	// Disabled up front, so every path except the passing branch leaves OK off.
	butOk.setEnabled(false); // to active button OK, all tests are passed
	if (!name.trim().isEmpty()) {
		if (info.isIdentGroupInHash(name, whichClass)) {
			butOk.setEnabled(false); // to active button OK, all tests are passed
			if (edata!=null) {
				// Exact, case-sensitive comparison: only an unchanged name escapes the duplicate
				// rule.
				if (name.compareTo(oldName)==0) {
					return result;
				}
			}
			field.setForeground(Color.red);
			result = false; // exists
		} else {
			field.setForeground(Color.black);
			butOk.setEnabled(true); // all tests are passed
		}
	} else {
		result = false;
	}
	return result;
}
/**
 * Helper thread body. It blocks on the monitor until notified, unless nameModified is set. Then,
 * if the server is not read-only, it enables OK only when the name is non-blank and the
 * destination list has entries. It leaves the loop once bStop is seen after a wake-up.
 */
public void run() {
	 
	String grpName="";
	while (!bStop) {
		synchronized (this) {
			if  (!nameModified) try {
				// An InterruptedException is swallowed, and the loop simply tests bStop again.
				wait();
			} catch (InterruptedException e) {}		 
		}
		if (!server.isReadOnlyMode()) {
			// A null field is treated the same as a blank name.
			grpName = (grpNameTxt==null)?null:grpNameTxt.getText();
			if (grpName == null || grpName.trim().isEmpty() || destListModel.getSize() == 0) { 
				butOk.setEnabled(false);
			} else {
				butOk.setEnabled(true);
				// When linked tokens exist, nameModified is cleared so the next iteration waits
				// again.
				if (listLinkable != null && !listLinkable.isEmpty()) {
					 butOk.setEnabled(true);
					 nameModified = false;
				}
				 
			}
		}
	}
}

/**
 * Builds the three panels, loads the list contents, starts the helper thread and shows the modal
 * dialog. setVisible blocks until a close path disposes the dialog, and join then waits for run to
 * finish, so the caller can read the results once this returns. Order matters:
 * setAvailableGroupList needs the list models and, in create mode, the radio buttons to exist
 * already.
 */
public void showDialog() {
	ImageIcon icon = AdminMain.createImageIcon("administrator.gif");
	JPanel top = new JPanel();
	top.setBorder(new EmptyBorder(20, 10, 20, 10));
	top.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
	
	GridBagLayout gridbag = new GridBagLayout();
	GridBagConstraints c = new GridBagConstraints();
	c.anchor = GridBagConstraints.EAST;
	top.setLayout(gridbag);
	
	
	//Put the label L1 in the pane.
	c.insets = new Insets(5, 5, 5, 5);
	c.weightx = 0.0;
	// RELATIVE for the label and REMAINDER for the field make each GridBag row a fixed label
	// column followed by a stretching value column; the same pair of settings repeats for every
	// row.
	c.gridwidth = GridBagConstraints.RELATIVE; //next-to-last
	c.fill = GridBagConstraints.NONE; 
	top.add(new JLabel(AdminMain.getString("CreateNewGroup.Dialog.Name")), c);
	//Put the name text field in the pane.
	grpNameTxt =  new JTextField(15);
	grpNameTxt.setName("Name");
	grpNameTxt.addCaretListener ( this );
	if (edata!=null) {
		grpNameTxt.setText(edata.getName());
		if (server.isReadOnlyMode()) {
			grpNameTxt.setEditable(false);
		}
	}

	c.gridwidth = GridBagConstraints.REMAINDER; //end row
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1.0;
	top.add(grpNameTxt,c);
	
	//Put the label LType in the pane.

	JLabel lblType = new JLabel(AdminMain.getString("CreateNewGroup.Dialog.Type"));
	c.weightx = 0.0;
	c.gridwidth = GridBagConstraints.RELATIVE; //next-to-last
	c.fill = GridBagConstraints.NONE; 
	top.add(lblType,c);

	//Add the group type (fixed label or radio buttons)
	c.gridwidth = GridBagConstraints.REMAINDER; //end row
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1.0;
	// Edit mode shows a fixed type label chosen from edata's class; no label is added if edata is
	// none of the three group classes.
	if (edata!=null) {
		if (edata instanceof UserNameGroupAdminView) {
			top.add(new JLabel(AdminMain.getString("CreateNewGroup.Dialog.TypeUser")),c);
		} else if (edata instanceof HostNameGroupAdminView) {
			top.add(new JLabel(AdminMain.getString("CreateNewGroup.Dialog.TypeMachine")),c);
		} else if  (edata instanceof IPRangeGroupAdminView) {
			top.add(new JLabel(AdminMain.getString("CreateNewGroup.Dialog.TypeIP")),c);
		}
	} else {
		// Create mode offers three mutually exclusive radio buttons with User selected first; each
		// reports to actionPerformed, which reloads the source list for the new type.
		butTypeM  = new JRadioButton(AdminMain.getString("CreateNewGroup.Dialog.TypeMachine"));
		butTypeM.setName("Host");
		butTypeM.setSelected(false);
		butTypeM.addActionListener(this);

		butTypeU = new JRadioButton(AdminMain.getString("CreateNewGroup.Dialog.TypeUser"));
		butTypeU.setName("User");
		butTypeU.setSelected(true);
		butTypeU.addActionListener(this);

		butTypeIP = new JRadioButton(AdminMain.getString("CreateNewGroup.Dialog.TypeIP"));
		butTypeIP.setName("IPRange");
		butTypeIP.setSelected(false);
		butTypeIP.addActionListener(this);
		
		if (server.isReadOnlyMode()) {
			butTypeU.setEnabled(false);
			butTypeM.setEnabled(false);
			butTypeIP.setEnabled(false);
		}
	
		//Group the radio buttons.
		ButtonGroup group = new ButtonGroup();
		group.add( butTypeU );
		group.add( butTypeM );
		group.add( butTypeIP );
		
		JPanel pType = new JPanel( new GridLayout( 1, 0 ) );
		pType.add( butTypeU );
		pType.add(butTypeM);
		pType.add(butTypeIP);
		
		top.add(pType,c);
	} 
	
	//Put modified licenses
	if (edata!=null) {
		c.weightx = 0.0;
		c.gridwidth = GridBagConstraints.RELATIVE;//next-to-last
		c.fill = GridBagConstraints.NONE; 
		top.add(new JLabel(AdminMain.getString("EditGroup.Dialog.Link")), c);
		
		JPanel jpLink = new JPanel();
		jpLink.setLayout(new BoxLayout(jpLink, BoxLayout.Y_AXIS));
		if (listLinkable != null && listLinkable.size() > 0) {
			for (TokenAdminView token : listLinkable) {
				JLabel lbl = new JLabel();
				String txt = new String();
				// A feature authorization shows its product id and name when tied to a license,
				// otherwise its name plus the editor name from hashEditor. The icon colour follows
				// the rule type, and any other rule type leaves no icon.
				if (token instanceof FeatureAuthorizationListAdminView) {
					FeatureAuthorizationListAdminView feat = (FeatureAuthorizationListAdminView) token;
					UID license = feat.getLicenseId();
					if (license != null) {
						txt = txt.concat(license.toProductId()).concat(" [").concat(token.getName()).concat("] ");
					} else {
						txt = txt.concat(token.getName());
						UID editId = feat.getEditorId();
						boolean hasEditor = hashEditor.containsKey(editId);
						if (hasEditor) {
							txt = txt.concat(" (").concat(hashEditor.get(editId)).concat(") ");
						}
					}
					lbl.setText(txt);
					ImageIcon linkIcon = null;
					if (feat.getRuleType() == RuleType.ALLOW) {
						linkIcon = AdminMain.createImageIcon("license_green.gif");
					} else if (feat.getRuleType() == RuleType.DENY) {
						linkIcon = AdminMain.createImageIcon("license_red.gif");
					} else if (feat.getRuleType() == RuleType.LIMIT) {
						linkIcon = AdminMain.createImageIcon("license_yellow.gif");
					} else if (feat.getRuleType() == RuleType.RESERVE) {
						linkIcon = AdminMain.createImageIcon("license_blue.gif");
					} 
					lbl.setIcon(linkIcon);
				} else if (token instanceof OfflineRestrictionsAdminView) {
					OfflineRestrictionsAdminView offline = (OfflineRestrictionsAdminView) token;
					UID oId = offline.getId();
					ImageIcon linkIcon = null;
					if (oId == null) {
						linkIcon = AdminMain.createImageIcon("licensenow-lock.png");
					} else {
						linkIcon = AdminMain.createImageIcon("file_lock.png");
					}
					txt = txt.concat(offline.getFeature()+","+offline.getModelType()+","+offline.getEditorId());
					UID editId = offline.getEditorId();
					boolean hasEditor = hashEditor.containsKey(editId);
					if (hasEditor) {
						txt = txt.concat(" (").concat(hashEditor.get(editId)).concat(")");
					}
					lbl.setText(txt);
					lbl.setIcon(linkIcon);
				}
				jpLink.add(lbl);
			}
		} else {
			jpLink.add(new JLabel(AdminMain.getString("EditGroup.Dialog.EmptyLink")));
		}
		 
		c.gridwidth = GridBagConstraints.REMAINDER;     //end row
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		JScrollPane scroll = new JScrollPane(jpLink);
		scroll.setPreferredSize(new Dimension(200, 70));
		top.add(scroll,c);
		
	}
	
	JPanel mid = new JPanel();
	mid.setBorder(new EmptyBorder(20, 10, 20, 10));

	String titleSrc = null;
	String titleDst = null;

	// List titles follow the edited group's class; in create mode they start with the user titles,
	// matching the initially selected User radio button.
	if (edata!=null) {
		if (edata instanceof UserNameGroupAdminView) {
			titleSrc = AdminMain.getString("CreateNewGroup.Dialog.ListUser");
			titleDst = AdminMain.getString("CreateNewGroup.Dialog.GroupUser");
		} else if (edata instanceof HostNameGroupAdminView) {
			titleSrc = AdminMain.getString("CreateNewGroup.Dialog.ListMachine");
			titleDst = AdminMain.getString("CreateNewGroup.Dialog.GroupMachine");
		} else if  (edata instanceof IPRangeGroupAdminView) {
			titleSrc = AdminMain.getString("CreateNewGroup.Dialog.ListIP");
			titleDst = AdminMain.getString("CreateNewGroup.Dialog.GroupIP");
		}
	} else {
		titleSrc = AdminMain.getString("CreateNewGroup.Dialog.ListUser");
		titleDst = AdminMain.getString("CreateNewGroup.Dialog.GroupUser");
	}

	sourceLabel = new JLabel(titleSrc);
	sourceListModel = new SortedListModel();
	sourceList = new JList(sourceListModel);
	sourceList.setName("Source");
	JScrollPane sourceListScrollPane = new JScrollPane(sourceList);
	sourceListScrollPane.setPreferredSize(new Dimension(200, 130));

	butAddList = new JButton(" >> ");
	butAddList.setName("Add");
	butAddList.addActionListener(this);

	butRemList = new JButton(" << ");
	butRemList.setName("Rem");
	butRemList.addActionListener(this);
	
	// In read-only mode membership cannot change; OK is disabled again further down.
	if (server.isReadOnlyMode()) {
		butAddList.setEnabled(false);
		butRemList.setEnabled(false);
	}

	destLabel = new JLabel( titleDst );
	destListModel = new SortedListModel();
	destList = new JList(destListModel);
	destList.setName("Dest");
	JScrollPane destListScrollPane = new JScrollPane(destList);
	destListScrollPane.setPreferredSize(new Dimension(200, 130));

	// Create a label instance to act as a vertical space taker
	JLabel spaceLabel = new JLabel();
	
	// Define layout for the list panel
	GroupLayout layout = new GroupLayout(mid);
	mid.setLayout(layout);

	layout.setAutoCreateGaps(true);
	layout.setAutoCreateContainerGaps(true);

	// Set horizontal layout first
	layout.setHorizontalGroup(layout.createSequentialGroup()
			// First dimension in horizontal layout
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(sourceLabel)
					.addComponent(sourceListScrollPane)
					)
					// Second dimension in horizontal layout
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(spaceLabel)
							.addGroup(layout.createParallelGroup()
									.addComponent(butAddList)
									.addComponent(butRemList)
									)
									)
									// Third dimension in horizontal layout									
									.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
											.addComponent(destLabel)
											.addComponent(destListScrollPane)
											)
			);
	// Definition of vertical layout
	layout.setVerticalGroup(layout.createSequentialGroup()
			// First Dim VL
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(sourceLabel)
					.addComponent(spaceLabel)
					.addComponent(destLabel))
					// Second Dim VL
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(sourceListScrollPane)
							.addGroup(layout.createSequentialGroup()
									.addComponent(butAddList)
									.addComponent(butRemList)
									)
									.addComponent(destListScrollPane)
									)
			);

	// Définir le bouton ok et le bouton annuler
	JPanel bot = new JPanel();
	bot.setLayout(new FlowLayout(FlowLayout.CENTER));
	bot.setBorder(new EmptyBorder(20, 10, 20, 10));

	butOk = new JButton("  OK  ");
	butOk.setName("OK");
	butOk.addActionListener(this);
	// In create mode OK starts disabled until a name and members are supplied.
	if (edata == null) butOk.setEnabled(false);
	
	if (server.isReadOnlyMode()) {
		butOk.setEnabled(false); 
	}
	

	bot.add(butOk);

	butCancel = new JButton("Cancel");
	butCancel.setName("Cancel");
	butCancel.addActionListener(this);
	bot.add(butCancel);

	// Mettre à jour la liste des groupes de la source
	setAvailableGroupList();
	// Vérifier le droit du bouton Ok
	if (destListModel.getSize() == 0 ) {
		// Reached after setAvailableGroupList. In create mode the destination list is always empty
		// here, so OK stays off; in edit mode OK turns on when the group already has members.
		butOk.setEnabled(false); 
	} else {
		butOk.setEnabled(true);
	}
	
	if (server.isReadOnlyMode()) {
		butOk.setEnabled(false); 
	}

	Thread t = new Thread(this);
	t.setName("NameGroupValid");
	// A daemon thread cannot keep the JVM alive while it is still waiting.
	t.setDaemon(true);
	t.start();

	// créer Dialog
	dialog = new JDialog(father, getString("Title"), true);
	dialog.setName("GroupDialog");
	dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

	dialog.setPreferredSize(new Dimension(500, 420));
	dialog.setLayout(new java.awt.BorderLayout());
	dialog.setIconImage(icon.getImage());
	
	// Closing from the window frame must also stop the helper thread; otherwise the join below
	// would wait on a thread still blocked in wait.
	dialog.addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent we) {
			stopRequired();
			dialog.dispose();
		}
	});
	
	dialog.add(top, BorderLayout.NORTH);
	dialog.add(mid, BorderLayout.CENTER);
	dialog.add(bot, BorderLayout.SOUTH);
	// Pressing Enter triggers OK when it is enabled.
	dialog.getRootPane().setDefaultButton(butOk);

	dialog.setLocationRelativeTo(father);
	dialog.pack();

	dialog.setVisible(true);
	try {
		// Waits for run to leave its loop after stopRequired.
		t.join();
	} catch (InterruptedException e) {
	}
}

/**
 * Scans from the smallest to the largest selected index and keeps only indices that are still
 * selected, so gaps in a multiple selection are skipped. Returns an empty list when nothing is
 * selected, because both bounds are then negative. Example: with indices 1 and 4 selected, the
 * elements at 1 and 4 are returned.
 */
private static final List getSelectedValuesList(JList list) {
	// Allows selected values to be non-contiguous
	ListSelectionModel sm = list.getSelectionModel();
	ListModel dm = list.getModel();

	int iMin = sm.getMinSelectionIndex();
	int iMax = sm.getMaxSelectionIndex();

	if ((iMin < 0) || (iMax < 0)) {
		return Collections.EMPTY_LIST;
	}

	List selectedItems = new ArrayList();
	for(int i=iMin; i<=iMax; i++) {
		if (sm.isSelectedIndex(i)) {
			selectedItems.add(dm.getElementAt(i));
		}
	}

	return selectedItems;
}

/**
 * Dispatches on the event source. OK and Cancel stop the helper thread and dispose the dialog, and
 * only OK records okSelected. Add and remove move names between the sorted models and refresh
 * button states. A type radio button reloads the lists for that type.
 */
public void actionPerformed(ActionEvent event) {
	if (event.getSource() == butOk) {
		stopRequired();
		okSelected = true;
		dialog.dispose();
	}
	else if (event.getSource() == butCancel) {
		stopRequired();
		dialog.dispose();
	}
	else if (event.getSource() == butAddList) {
		List selected = getSelectedValuesList(sourceList);
		if ((selected == null) || (selected.isEmpty())) {
			String title = AdminMain.getString("CreateNewGroup.GroupListDef.Error.Title");
			String txt   = AdminMain.getString("CreateNewGroup.GroupListDef.Error1.Text");
			JOptionPane.showMessageDialog(father, txt, title, JOptionPane.ERROR_MESSAGE);
		} else {
			// Validity is computed before the move, so OK can be enabled right afterwards only
			// when the name passes.
			boolean isOk = testAndValuate(grpNameTxt);

			for (int i=0; i<selected.size(); i++) {
				Object obj = selected.get(i);
				// Names already in the destination are skipped and left in the source.
				if ( ! destListModel.contains(obj)) {
					destListModel.add(obj);
					sourceListModel.removeElement(obj);
				}
			}
			// Repaint all the lists
			sourceList.repaint();
			destList.repaint();

			// Contrôler Add
			if(sourceListModel.getSize() == 0) {
				// Nothing is left to add.
				butAddList.setEnabled(false);
			}
			// Contrôler Ok or Remove
			if (destListModel.getSize() == 0) {
				butOk.setEnabled(false);
			} else {
				// Only OK depends on isOk; the remove button is enabled whenever the destination
				// is non-empty.
				if (isOk) butOk.setEnabled(true);
					butRemList.setEnabled(true);
			}
		}
	}
	else if (event.getSource() == butRemList) {
		// With an empty selection an error is shown, but the code continues: the loop does nothing
		// and button states are still refreshed.
		int[] select = destList.getSelectedIndices();
		if (select!=null) {
			if (select.length == 0) {
				String title = AdminMain.getString("CreateNewGroup.GroupListDef.Error.Title");
				String txt   = AdminMain.getString("CreateNewGroup.GroupListDef.Error2.Text");
				JOptionPane.showMessageDialog(father, txt, title, JOptionPane.ERROR_MESSAGE);
			}
			boolean isOk = testAndValuate(grpNameTxt);
			
			// Walks from the last selected index down, so each removal only shifts rows after it
			// and the earlier indices still to be read stay valid. Example: with rows 1 and 3
			// selected, row 3 is removed first, then row 1.
			for (int i=select.length-1; i>=0; i--) {
				int idx = select[i];
				String obj = (String) destListModel.getElementAt(idx);
				if (destListModel.contains(obj)) {
					destListModel.removeElement(obj);
					sourceListModel.add(obj);
				}
			}
			// Repaint all the lists
			sourceList.repaint();
			destList.repaint();

			// Contrôler Remove or Ok
			if (destListModel.getSize() == 0) {
				butOk.setEnabled(false);
				butRemList.setEnabled(false);
			} else {
				if (isOk) butOk.setEnabled(true);
				butRemList.setEnabled(true);
			}
			// Contrôler Add
			if (sourceListModel.getSize() > 0) {
				butAddList.setEnabled(true);
			}
		}
	}
	else if (event.getSource() == butTypeU) {
		// Name validity is re-evaluated for the new group class, because a name may be free for
		// one type and taken for another.
		testAndValuate(grpNameTxt);
		sourceLabel.setText(AdminMain.getString("CreateNewGroup.Dialog.ListUser"));
		destLabel.setText(AdminMain.getString("CreateNewGroup.Dialog.GroupUser"));
		// Mettre à jour la liste des groupes de la source
		setAvailableGroupList();
		
		// setAvailableGroupList has just cleared both lists, so switching type discards the
		// members chosen so far; the buttons are then set from the new list sizes.
		butAddList.setEnabled(true);
		butRemList.setEnabled(true);
		if (sourceListModel.getSize() > 0) {
			butAddList.setEnabled(true);
		} else {
			butAddList.setEnabled(false);
		}
		if (destListModel.getSize() == 0) {
			butOk.setEnabled(false);
			butRemList.setEnabled(false);
		} else {
			butRemList.setEnabled(true);
		} 
	}
	else if (event.getSource() == butTypeM) {
		// Same steps as the user branch, with the machine titles and the host list.
		testAndValuate(grpNameTxt);
		sourceLabel.setText(AdminMain.getString("CreateNewGroup.Dialog.ListMachine"));
		destLabel.setText(AdminMain.getString("CreateNewGroup.Dialog.GroupMachine"));
		// Mettre à jour la liste des groupes de la source
		setAvailableGroupList();
		
		butAddList.setEnabled(true);
		butRemList.setEnabled(true);
		if (sourceListModel.getSize() > 0) {
			butAddList.setEnabled(true);
		} else {
			butAddList.setEnabled(false);
		}
		if (destListModel.getSize() == 0) {
			butOk.setEnabled(false);
			butRemList.setEnabled(false);
		} else {
			butRemList.setEnabled(true);
		} 
	}
	else if (event.getSource() == butTypeIP) {
		// Same steps as the other type branches, with the IP titles and the IP range list.
		testAndValuate(grpNameTxt);
		sourceLabel.setText(AdminMain.getString("CreateNewGroup.Dialog.ListIP"));
		destLabel.setText(AdminMain.getString("CreateNewGroup.Dialog.GroupIP"));
		// Mettre à jour la liste des groupes de la source
		setAvailableGroupList();
		
		butAddList.setEnabled(true);
		butRemList.setEnabled(true);
		if (sourceListModel.getSize() > 0) {
			butAddList.setEnabled(true);
		} else {
			butAddList.setEnabled(false);
		}
		if (destListModel.getSize() == 0) {
			butOk.setEnabled(false);
			butRemList.setEnabled(false); 
		} else {
			butRemList.setEnabled(false);
		} 
	}
}

//-----------------------------------------------------------------------------
//Functions to retrieve data from the user

public boolean isOKSelected() {
	return okSelected;
}

public String getGroupName() {
	return grpNameTxt.getText().trim();
}

/**
 * In create mode the type comes from the selected radio button; otherwise it comes from edata's
 * concrete group class. Returns null when neither applies.
 */
public TypeIdent getGroupType() {
	if (edata == null) {
		if ( butTypeU.isSelected() ) {
			return TypeIdent.USER;
		} else if ( butTypeM.isSelected() ) {
			return TypeIdent.HOST;
		} else if ( butTypeIP.isSelected() ) {
			return TypeIdent.IP;
		}
	}
	if (edata instanceof UserNameGroupAdminView) {
		return TypeIdent.USER;
	} else if (edata instanceof HostNameGroupAdminView) {
		return TypeIdent.HOST;
	} else if  (edata instanceof IPRangeGroupAdminView) {
		return TypeIdent.IP;
	} 
	return null;
}

/**
 * Asks the server for all authorizations and rebuilds both lists for the current type. The source
 * receives every name of that type; in edit mode each existing member of edata is then added to
 * the destination and removed from the source. Fetched arrays are kept in hosts, users or ips for
 * the getters. A null reply leaves the lists unchanged, and permission and I/O failures are passed
 * to adminMain.
 */
public void setAvailableGroupList() {
	if (server == null) {
		return;
	}
	IGetAuthorizations msg = (IGetAuthorizations)
			getMessageFactory().createGetAuthorizationsMessage();
	try {
		msg = (IGetAuthorizations) server.executeMessage(msg);
		if (msg != null) { // puis mettre à jour la liste de la source
			sourceListModel.clear();
			destListModel.clear();

			// The type comes from getGroupType, so in create mode the radio buttons must exist
			// before this runs.
			TypeIdent type = getGroupType();

			// Mettre à jour Source ListBox
			if (type == TypeIdent.HOST) {
				hosts = msg.getHostNames();
				if (hosts != null) {
					for (int i=0; i<hosts.length; i++) {
						sourceListModel.add( hosts[i].getName() );
					}
				}
				if (this.edata!=null) {
					// Members are preloaded only when edata's class matches the current type; in
					// edit mode the type is itself derived from edata, so they match.
					if (this.edata instanceof HostNameGroupAdminView) {
						HostNameGroupAdminView gpHosts = (HostNameGroupAdminView) edata;
						if (gpHosts!=null) {
							HostNameAdminView[] authHosts = gpHosts.getHostNames();
							if (authHosts != null) {
								for (int i=0; i<authHosts.length; i++) {
									destListModel.add ( authHosts[i].getName() );
									sourceListModel.removeElement(authHosts[i].getName());
								}
							}
						}
					}	
				}
			} else if (type == TypeIdent.USER) {
				users = msg.getUserNames();
				if (users != null) {
					for (int i=0; i<users.length; i++) {
						sourceListModel.add( users[i].getName() );
					}
				}
				if (this.edata!=null) {
					if (this.edata instanceof UserNameGroupAdminView) {
						UserNameGroupAdminView gpUsers = (UserNameGroupAdminView) edata;
						if (gpUsers!=null) {
							UserNameAdminView[] authUsers = gpUsers.getUserNames();
							if (authUsers != null) {
								for (int i=0; i<authUsers.length; i++) {
									destListModel.add ( authUsers[i].getName() );
									sourceListModel.removeElement(authUsers[i].getName());
								}
							}
						}
					}	
				}
			} else if (type == TypeIdent.IP) {
				ips = msg.getIPRanges();
				if (ips != null) {
					for (int i=0; i<ips.length; i++) {
						sourceListModel.add( ips[i].getName() );
					}
				}
				if (this.edata!=null) {
					if (this.edata instanceof IPRangeGroupAdminView) {
						IPRangeGroupAdminView gpIPs = (IPRangeGroupAdminView) edata;
						if (gpIPs!=null) {
							IPRangeAdminView[] authIPs = gpIPs.getIpRanges();
							if (authIPs != null) {
								for (int i=0; i<authIPs.length; i++) {
									destListModel.add ( authIPs[i].getName() );
									sourceListModel.removeElement(authIPs[i].getName());
								}
							}
						}
					}	
				}
			}
		}
	} catch (OperationNotPermitted ex) {
		adminMain.operationNotPermitted(server);
	} catch (IOException ex) {
		adminMain.lostConnection(server);
	}
}

/**
 * Maps destination names back to the user views from the last fetch. Every fetched user whose name
 * is in the destination goes, in fetch order, into an array sized to the destination count; slots
 * left unmatched remain null. Before showDialog has run, the model is null and a one-element array
 * holding null is returned.
 */
public UserNameAdminView[] getUserGroupList() {
	UserNameAdminView[] result = null;
	if (destListModel == null) {
		result = new UserNameAdminView[1];
		return result;
	}
	// A Hashtable used as a set of names, with each key equal to its value.
	Hashtable<String, String> selected = new Hashtable<String, String>();
	for (int idx=0; idx<destListModel.getSize(); idx++) {
		String name = (String) destListModel.getElementAt(idx);
		if (name != null) {
			selected.put(name, name);
		}
	}
	result = new UserNameAdminView[destListModel.getSize()];
	if (users != null) {
		int k=0;
		for (int i=0; i<users.length; i++) {
			if (users[i] != null && selected.containsKey(users[i].getName())) {
				result[k++] = users[i];
			}
		}
	}
	return result;
}

/**
 * Same mapping as getUserGroupList, applied to the hosts fetched last.
 */
public HostNameAdminView[] getHostGroupList() {
	HostNameAdminView[] result = null;
	if (destListModel == null) {
		result = new HostNameAdminView[1];
		return result;
	}
	Hashtable<String, String> selected = new Hashtable<String, String>();
	for (int idx=0; idx<destListModel.getSize(); idx++) {
		String name = (String) destListModel.getElementAt(idx);
		if (name != null) {
			selected.put(name, name);
		}
	}
	result = new HostNameAdminView[destListModel.getSize()];
	if (hosts != null) {
		int k=0;
		for (int i=0; i<hosts.length; i++) {
			if (hosts[i] != null && selected.containsKey(hosts[i].getName())) {
				result[k++] = hosts[i];
			}
		}
	}
	return result;
}

/**
 * Same mapping, applied to the IP ranges fetched last. Example: a destination of two names, only
 * one of which matches a fetched range, gives an array of length 2 with a null second slot.
 */
public IPRangeAdminView[] getIPRangeGroupList() {
	IPRangeAdminView[] result = null;
	if (destListModel == null) {
		result = new IPRangeAdminView[1];
		return result;
	}
	Hashtable<String, String> selected = new Hashtable<String, String>();
	for (int idx=0; idx<destListModel.getSize(); idx++) {
		String name = (String) destListModel.getElementAt(idx);
		if (name != null) {
			selected.put(name, name);
		}
	}
	result = new IPRangeAdminView[destListModel.getSize()];
	if (ips != null) {
		int k=0;
		for (int i=0; i<ips.length; i++) {
			if (ips[i] != null && selected.containsKey(ips[i].getName())) {
				result[k++] = ips[i];
			}
		}
	}
	return result;
}

 
}
