/*
 * A modal Swing dialog for editing the offline authorization settings of one feature. The settings
 * are a maximum offline duration in days (a slider from 0 to 30), a keyword filter and, when the
 * server reports the OfflineAuthorizations ability, a None/Allow/Deny rule whose user and
 * configuration list is defined in an AssignLicDialog. One constructor loads an existing
 * OfflineRestrictionsAdminView and the other starts from defaults. showDialog builds the window
 * and blocks until it closes, while actionPerformed and stateChanged update the fields as the user
 * acts. Callers then read isOKSelected and the getters; on OK the settings are also written to a
 * text file when check_data finds the required environment variables.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.authorization.AuthorizationListItem;
import com.lanvebex.licensing.authorization.FilterItemAdminView;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.data.UID;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OfflineManagementDialog extends AdminUIDialog implements ActionListener, ChangeListener {

	private JFrame           _father;
	/**
	 * Created anew by each showDialog call and disposed by OK, Cancel or the window close handler.
	 */
	private JDialog			 _dialog;
	private HostConnection   _server;
	private String           _featname;
    private JLabel           _slideValidLbl;
	private JLabel           _slideValueLbl;
	private JLabel           _slideDaysLbl;
    private JSlider          _sliderMax;
    private JLabel           _keywordLbl;
    private JTextField       _keywordField;
    private JRadioButton     _radioNone;    // no usage to filter Offline Authorization for the current feature
    private JRadioButton     _radioAllow;   // allow list of users/conf to get a feature offline
    private JRadioButton     _radioDeny;    // denied list of users/conf to get a feature offline
    private JButton          _buttonRestrictions;
    private JButton          _buttonOK;
    private JButton          _buttonCancel;
    /**
     * Becomes true only when OK is pressed; Cancel and closing the window leave it false.
     */
    private boolean          _selectOK;
    private List<UID>        _listLicId;
    private String           _editorName;
    /**
     * Number of days; a value of -1 from existing data means no maximum, and the slider turns it
     * into 30.
     */
    private int              _maxdays=30;
    private String           _keyword;
    private AuthorizationListItem[]  _listItems;
    private RuleType         _restType;
    /**
     * Rule type of the existing rule at construction; it is written back into _editData on Cancel
     * or window close, because the restriction button changes _editData's type in place.
     */
    private RuleType         _editRuleType;
    /**
     * True only when the restriction panel was built; it selects the taller dialog size.
     */
    private boolean          _displayAuth;

    private OfflineRestrictionsAdminView _editData;
    private TokenInfo        _info;

	
	private static String    nameRec_more="offline_rec_data.txt";
	private static String    nameOut_more="offline_out_data.txt";
	
	/**
	 * Stays null unless check_data found the required environment variables, and write_data then
	 * writes nothing.
	 */
	private String           _filename;
	
	/**
	 * Loads an existing rule; the fields are copied only when editData is non-null, and the rule
	 * type is kept twice so that a cancelled edit can be undone.
	 */
	public OfflineManagementDialog(AdminMain adminMain, HostConnection server, TokenInfo info, OfflineRestrictionsAdminView editData, String inEditorName, List<UID> listid) {
		super (adminMain, "OfflineMgt");

		_father=adminMain.getFrame();
		_editorName=inEditorName;
		_server=server;
		_info=info;
		_displayAuth=false;

		if( editData != null) {
			_editData=editData;
        	_featname=new String(_editData.getFeature());
        	_listLicId=listid;
			_keyword=_editData.getKeyword();
        	_maxdays=_editData.getMaxDuration();
        	_listItems=_editData.getItems();
        	_restType=_editData.getRuleType();
        	_editRuleType=_restType;
		}
	}
	
	/**
	 * Starts a new rule with defaults: empty keyword, 30 days, rule type NONE and no items.
	 */
	public OfflineManagementDialog(AdminMain adminMain, HostConnection server, TokenInfo info, String inFeatName, String inEditorName, List<UID> listid)
	{
		super (adminMain, "OfflineMgt");
		_father = adminMain.getFrame();
		_featname=new String(inFeatName);
		_editorName=inEditorName;
        _listLicId=listid;
		_server=server;
        _keyword=new String();
        _maxdays=30;
        _editData=null;
        _info=info;
        _listItems=null;
        _restType=RuleType.NONE;
		_displayAuth=false;

	}
		  
//	--------------------------------------------------------------------------
	public void showDialog()
	{
		_dialog=new JDialog(_father, getString("Dialog.Title"), true);
    		
		_dialog.setName("OfflineManagementDialog");
		_dialog.setLayout(new BorderLayout());

		
		// Closing the window counts as Cancel: the saved rule type is restored and _selectOK stays
		// false.
		_dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent windowEvent) {
				if (_editData != null) _editData.setRuleType(_editRuleType);
				_dialog.dispose();
			}
		});
		

		// 1.  Panel to display the licenses id and features
		JPanel panelhead=new JPanel();

		// Builds an HTML label: the feature name and the editor name in bold and centred, then one
		// italic paragraph per license id, using toProductId.
		String text=new String("<html>"); 
		text=text.concat("<b><center>");
		text=text.concat(getString("Dialog.License"));
		text=text.concat(_featname);
		text=text.concat("</center></b>");
		
		text=text.concat("<p><b><center>");
		text=text.concat(_editorName);
		text=text.concat("</center></b></p><br>");
		if (_listLicId != null)
    		    for(int i=0;i<_listLicId.size();i++) {
			text=text.concat("<i><p>");
			text=text.concat(_listLicId.get(i).toProductId());
			text=text.concat("</p></i>");
		    }
		
		JLabel label1=new JLabel(text); 
		label1.setBorder(BorderFactory.createEmptyBorder(20,0,0,0));
		panelhead.add(label1);
		
		// 2.  Panel for Offline max validity
		JPanel  panelvalid=new JPanel();
		panelvalid.setBorder(BorderFactory.createEmptyBorder(0,30,0,30));

		panelvalid.setLayout(new GridBagLayout());
		GridBagConstraints gridbagdays=new GridBagConstraints();
		

		gridbagdays.fill=GridBagConstraints.HORIZONTAL;
		gridbagdays.weightx=0.5;
		gridbagdays.gridx=0;
		gridbagdays.gridy=0;
		
		_slideValidLbl=new JLabel(getString("SlideValidLbl.Title"));
		_slideValidLbl.setBorder(BorderFactory.createEmptyBorder(0,80,0,10));

		panelvalid.add(_slideValidLbl, gridbagdays);

		_slideValueLbl = new JLabel();
		_slideValueLbl.setText(new Integer(_maxdays).toString());
		
		gridbagdays.fill=GridBagConstraints.HORIZONTAL;
		gridbagdays.weightx=0.5;
		gridbagdays.gridx=1;
		gridbagdays.gridy=0;
		
		panelvalid.add(_slideValueLbl, gridbagdays);

		_slideDaysLbl=new JLabel(getString("SlideDaysLbl.Title"));
		_slideDaysLbl.setBorder(BorderFactory.createEmptyBorder(0,40,0,0));
		// to be displayed to the right of _slidervalueLbl
		gridbagdays.fill=GridBagConstraints.HORIZONTAL;
		gridbagdays.weightx=0.5;
		gridbagdays.gridx=2;
		gridbagdays.gridy=0;
		
		panelvalid.add(_slideDaysLbl, gridbagdays);

		// Range 0 to 30 with a placeholder value of 15, which is replaced just below.
		_sliderMax = new JSlider(SwingConstants.HORIZONTAL,0, 30, 15);
		_sliderMax.setName("SliderMaxDays");
		
		_sliderMax.setMinorTickSpacing(1);
		_sliderMax.setMajorTickSpacing(10);
		_sliderMax.setPaintLabels(true);
		_sliderMax.setPaintTicks(true);
		_sliderMax.setBorder(BorderFactory.createEmptyBorder(60,80,40,40));
		_sliderMax.setFont(new Font("Serif", Font.ITALIC, 15));
		// The listener is added before setValue, so a change of value runs stateChanged and keeps
		// the label and _maxdays in step with the slider; for example, -1 sets the slider to 30
		// and _maxdays becomes 30. A stored value of 15 fires no change, and the label already
		// shows it.
		_sliderMax.addChangeListener(this);
		// -1 means no maximum duration: show the slider at its upper bound
		if (_maxdays==-1) _sliderMax.setValue(30);
		else _sliderMax.setValue(_maxdays);

		gridbagdays.fill=GridBagConstraints.HORIZONTAL;
		// The slider spans all three label columns of the row above.
		gridbagdays.gridwidth=3;
		gridbagdays.weightx=0.5;
		gridbagdays.gridy=1;
		gridbagdays.gridx=0;
		gridbagdays.weightx =0.0;

		panelvalid.add(_sliderMax, gridbagdays);
		
		// 3.  Panel for filtering according to a keyword
	
		gridbagdays.fill=GridBagConstraints.NONE;
		gridbagdays.gridwidth=1;
		gridbagdays.gridx=0;
		gridbagdays.gridy=4;
		gridbagdays.weightx =0.0;
		_keywordLbl = new JLabel(getString("Keyword.Text"));
		_keywordLbl.setPreferredSize(new Dimension(80,20)) ;
		panelvalid.add(_keywordLbl, gridbagdays);
		   		
		gridbagdays.fill=GridBagConstraints.HORIZONTAL;
		gridbagdays.insets=new Insets(10,0,10,0);
		gridbagdays.gridx=1;
		gridbagdays.gridy=4;
		gridbagdays.weightx =1.0;

		_keywordField=new JTextField();
		_keywordField.setPreferredSize(new Dimension(150,30)) ;
		_keywordField.setHorizontalAlignment(SwingConstants.LEFT);        
		_keywordField.setName("Keyword");
		_keywordField.setText(_keyword);
		panelvalid.add(_keywordField, gridbagdays);


		// 4.  Panel for filtering according to users/conf list
		gridbagdays.insets=new Insets(0,50,0,50);
		gridbagdays.gridx=0;
		gridbagdays.gridy=5;
		gridbagdays.gridwidth=2;
		gridbagdays.weightx =0.0;

		TitledBorder selectTitle=BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), getString("Dialog.Restrictions"));

		selectTitle.setTitlePosition(TitledBorder.TOP);
		selectTitle.setTitleJustification(TitledBorder.CENTER);

		// The rule controls exist only in this branch; elsewhere the code reaches the radio
		// buttons only through their own action events.
		if (_server.hasAbility(IAdminTransport.Abilities.OfflineAuthorizations)) {
		_displayAuth=true;
	    JPanel  panelfollow=new JPanel(new GridBagLayout());
    	GridBagConstraints gridbagfol=new GridBagConstraints();
    	
        ButtonGroup group = new ButtonGroup();
    
        _radioNone = new JRadioButton("None");
        _radioNone.setName("Rule_None");
        _radioNone.addActionListener(this);
    
        _radioAllow = new JRadioButton("Allow");
        _radioAllow.setName("Rule_Allow");
        _radioAllow.addActionListener(this);

        _radioDeny = new JRadioButton("Deny");
        _radioDeny.setName("Rule_Deny");
        _radioDeny.addActionListener(this);
        
        group.add(_radioNone);
        group.add(_radioAllow);
        group.add(_radioDeny);
        
        _buttonRestrictions = new JButton("Define rule");
        _buttonRestrictions.setName("EditOfflineRestrictions");
        _buttonRestrictions.addActionListener(this);
        //displayed only when a users/conf list has been chosen 
        		if (_editData == null) {
					_radioNone.setSelected(true);
					_buttonRestrictions.setEnabled(false);
					}
				else {
					_buttonRestrictions.setEnabled(true);
					if (_restType == RuleType.ALLOW)
						_radioAllow.setSelected(true);
					else if (_restType == RuleType.DENY )
						_radioDeny.setSelected(true);
					else {	
						_radioNone.setSelected(true);
						_buttonRestrictions.setEnabled(false);
						}
							
				}
		// Called only when the restriction panel is built, so without the ability no output file
		// name is set.
		_filename = check_data();

        gridbagfol.fill=GridBagConstraints.HORIZONTAL;
    	gridbagfol.gridx=1;
    	gridbagfol.gridy=0;
    	gridbagfol.insets=new Insets(10,0,0,0);
    	panelfollow.add(_radioNone,gridbagfol);
    	gridbagfol.gridx=1;
    	gridbagfol.gridy=1;
    	gridbagfol.insets=new Insets(0,0,0,0);
    	panelfollow.add(_radioAllow,gridbagfol);
    	gridbagfol.gridx=1;
		gridbagfol.gridy=2;
		panelfollow.add(_radioDeny,gridbagfol);
		gridbagfol.gridx=2;
		gridbagfol.gridy=3;
    	gridbagfol.gridwidth=2;
    	gridbagfol.insets=new Insets(10,0,0,0);
		panelfollow.add(_buttonRestrictions,gridbagfol);

        panelfollow.setBorder(selectTitle);

        panelvalid.add(panelfollow, gridbagdays);
		}
        // 5.  OK/Cancel Panel
		String[] listButtonMess=new String[2];
		listButtonMess[0]="OK";
		listButtonMess[1]="Cancel";
		DialogButtonPanel panelbutton=new DialogButtonPanel(getAdminMain(), listButtonMess);
		_buttonOK=	panelbutton.getButtons()[0];
        _buttonCancel=	panelbutton.getButtons()[1];
		_buttonOK.addActionListener(this);
	
		// In read-only mode OK starts disabled, and the radio handlers keep it disabled.
		if (_server.isReadOnlyMode())
            _buttonOK.setEnabled(false);
        else
            _buttonOK.setEnabled(true);
 
    	_buttonCancel.addActionListener(this);
    
    	//5. Assembling all Panels
		_dialog.getContentPane().setLayout(new BorderLayout());
		_dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		_dialog.setResizable(false);

			// The extra 160 pixels of height make room for the restriction panel.
			if (_displayAuth)
				_dialog.setSize(new Dimension(420,580));
			else _dialog.setSize(new Dimension(420,420));

		_dialog.add(panelhead,BorderLayout.NORTH);
		_dialog.add(panelvalid,BorderLayout.CENTER);
		_dialog.add(panelbutton,BorderLayout.SOUTH);

		_dialog.setLocationRelativeTo(_father);
		_dialog.setVisible(true);
	}
		
 
//--------------------------------------------------------------------------
	public boolean isOKSelected()
	{
		  return _selectOK;
	}
// ---------------------------------------------------------------------------
	public void actionPerformed(ActionEvent e)
    {
    	// 1.  OK selected
		if (e.getSource() == _buttonOK) {
			_selectOK=true;
			// The keyword is read from the text field only on OK; after Cancel, getKeyword returns
			// the value the dialog was opened with.
			_keyword=String.copyValueOf(_keywordField.getText().toCharArray());

			// The window is disposed before the file is written, so the file holds the values that
			// are final at OK.
			_dialog.dispose();
			write_data();
    	}
 
    	// 2. Cancel selected
    	else if (e.getSource() == _buttonCancel) {
			// Restores the rule type that the restriction button may have changed in _editData.
			if (_editData != null) _editData.setRuleType(_editRuleType);
			_dialog.dispose();
    	}
    	
    	// 3. Restriction button pressed: User/conf lisr

    	else if (e.getSource() == _buttonRestrictions) {
    		AssignLicDialog assignLicDlg;
    		// The rule type passed to the sub-dialog comes from the radio buttons at the moment of
    		// the click.
    		RuleType restrictions = RuleType.NONE;
    		if (_radioAllow.isSelected() == true)
    			restrictions = RuleType.ALLOW;
    		else if (_radioDeny.isSelected() == true)
    			restrictions = RuleType.DENY;
    		List<UID> mylisttmp = null;
    		// With no existing rule, the sub-dialog gets only the selected type; with an existing
    		// rule, it edits _editData directly.
    		if (_editData == null) {// no rule define yet for this feature, in the tracker
       		//call AssignLic Dialog for a new rule
    		assignLicDlg =new AssignLicDialog(adminMain, _editorName, _featname, _info, 0, _server, restrictions);
			assignLicDlg.showDialog();
			}
			else { // a rule exists inthe tracker and we want to change it
				// The existing rule's type is changed in place before the sub-dialog opens, and
				// restored if that dialog is cancelled.
				RuleType prevType=_editData.getRuleType();
				_editData.setRuleType(restrictions);//user changed the type of the rule
		       //call AssignLic Dialog for this new restriction type 
		       assignLicDlg=new AssignLicDialog(adminMain, _editorName, _featname, _info, 0, _server, _editData, false);
			   assignLicDlg.showDialog();
			   if (!assignLicDlg.isOKSelected()) _editData.setRuleType(prevType);
			  }

			//	if user selected some items in the dialog, and they correspond to a valid restriction rule?
        	if (assignLicDlg.isOKSelected()==true)
        		{
        		_listItems=assignLicDlg.getListItems();
        		_restType=assignLicDlg.getRuleType();
        		if ((_restType != RuleType.NONE) && (_listItems==null)) {
	                String title = AdminMain.getString("Authorize.OfflineRestrictions.Title");
	         	    String message =AdminMain.getString("Authorize.OfflineRestrictions.Text");
	             	JOptionPane.showMessageDialog(adminMain.getFrame(), message, title, JOptionPane.ERROR_MESSAGE);
	        		}//end if a rule and no item selected corresponding
        		}//end if dialog commited by the user
		}//end restrict-pressed
    	//4. Restriction radio button pressed : None
    	else if (e.getSource() == _radioNone) {
			// Selecting any radio button enables OK unless in read-only mode. Only Allow and Deny enable "Define rule".
			_buttonOK.setEnabled(!_server.isReadOnlyMode());
			// Only Allow and Deny need a list, so "Define rule" is disabled for None.
			_buttonRestrictions.setEnabled(false);
		}
		//5. Restriction radio button pressed : Allow
		else if (e.getSource() == _radioAllow) {
			_buttonOK.setEnabled(!_server.isReadOnlyMode());
			_buttonRestrictions.setEnabled(true);
		}
		//6.Restriction radio button pressed : Deny
		else if (e.getSource() == _radioDeny) {
			_buttonOK.setEnabled(!_server.isReadOnlyMode());
			_buttonRestrictions.setEnabled(true);
		}


	}

//--------------------------------------------------------------------------
    public File write_data()
    {
    	String to_write;
    	// Without a file name from check_data, nothing is written and null is returned.
    	if (_filename==null) return null;
    	File obj = new File(_filename);
    	String line = System.getProperty("line.separator");

	try{
		obj.createNewFile();
		// FileWriter without the append flag replaces any earlier contents, so the file always
		// holds only the last OK.
		BufferedWriter arec = new BufferedWriter(new FileWriter(obj));
		StringBuilder str=new StringBuilder();

        str.append("Offline restriction on ");
        str.append(_featname);
        str.append(", maxDays=");
        str.append(_maxdays);
		str.append(", keyword=");
		str.append(_keyword);
		str.append(", Type of restrictions=");
		str.append(_restType);
		// A sample output line is "Offline restriction on F, maxDays=30, keyword=abc, Type of
		// restrictions=ALLOW, list of Items=[u1 u2 ]". The line separator is added only when items
		// are present.
		if (_listItems != null) {
			str.append(", list of Items=[");
			for (int i=0;i<_listItems.length;i++) {
			// Each item's token is cast to FilterItemAdminView to get the name that is printed.
			str.append(((FilterItemAdminView)(_listItems[i].getToken())).getName());
			str.append(" ");
			}
			str.append("]");
		    str.append(line);
		}
		to_write=str.toString();	
		arec.write(to_write);
		arec.close();
	} catch (IOException e){}

    	return obj;
    }

/*
 * check the value of env variables for ODT
 * return the file where offlines info like the file will be written, depending on the test
 * or replay test
*/
    private String check_data()
    {
    	// Returns null unless ADL_ODT_TMP is set and exactly one of the capture or replay
    	// variables is set; if both or neither are set, the result is null.
    	String name = null;
    
    	String temp = System.getenv("ADL_ODT_TMP");
    	if (temp == null) return name;
	
    	String firstname1 = System.getenv("CATRECORDCAPTURE");
    	String firstname2 = System.getenv("CATRECORDREPLAY");
    	String sep = System.getenv("ADL_ODT_SLASH");
    	if (firstname1 != null && firstname2 == null){
		// Capture mode places the file in the directory named by CATRECORDCAPTURE, with
		// ADL_ODT_SLASH as the separator.
		name=new String(firstname1).concat(sep).concat(nameRec_more);
    	} else if (firstname2 != null && firstname1 == null){
		// Replay mode places the file in the ADL_ODT_TMP directory, not in the one named by
		// CATRECORDREPLAY.
		name=new String(temp).concat(sep).concat(nameOut_more);
     	}
    
    	return name;
    }


	public void setMaxDuration(int max_days) {
        _maxdays=max_days;
            }

    public int getMaxDuration() {
           return _maxdays;
    }

	/**
	 * Returns the items from the last confirmed sub-dialog, the items of the existing rule, or
	 * null for a new rule that has none yet.
	 */
	public AuthorizationListItem[]  getListItems() {
        return _listItems;
    }
    public void setKeyword(String filter) {
        // Copies all characters of filter into a new string.
        _keyword=String.copyValueOf(filter.toCharArray(),0,filter.length());
    }
    public String getKeyword() {
        return _keyword;
                            }
    public RuleType getRestrictionType() {
	// Reads the radio buttons at call time, whereas _restType follows the last confirmed
	// sub-dialog, so the two can differ.
	if (_radioAllow.isSelected()==true)
		return RuleType.ALLOW;    
	else if (_radioDeny.isSelected()==true)
		return RuleType.DENY;   
	else return RuleType.NONE;
                         	}

//--------------------------------------------------------------------------
	public void stateChanged(ChangeEvent e)	{
		// Runs for every slider change, also during a drag, so _maxdays always holds the slider's
		// current value.
		JSlider source = (JSlider)e.getSource();

			int value = source.getValue();
			_slideValueLbl.setText(new Integer(value).toString());
			_slideValueLbl.repaint();
			_maxdays=value;
	}
//--------------------------------------------------------------------------	
	
}
