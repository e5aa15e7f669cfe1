package com.lanvebex.licensing.adminui.authorize;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.adminui.dialog.AdminUIDialog;
import com.lanvebex.licensing.adminui.swing.TextField;
import com.lanvebex.licensing.authorization.FilterItemAdminView;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.util.AuthorizationNameRule;
import com.lanvebex.licensing.util.Misc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class UserHostIPDialog
extends UserHostIPBaseDialog
{
    /**
     * Displays a dialog box for user/host/IP range entry.
     *
     * @param psParent The tab hosting this dialog
     * @param host The host connection
     * @param pExistToken Ident toekn to modify (or null for creation)
     * @return true if the content is modified
     */
    @SuppressWarnings("hiding")
    public static boolean showDialogAndTestUpdate(AuthorizeAdminTab psParent, HostConnection host, FilterItemAdminView pExistToken)
    {
        UserHostIPDialog lDialog = new UserHostIPDialog(psParent, host, pExistToken);
        lDialog.showDialog();
        return lDialog.tokenCreatedOrModified;
    }

    private JPanel centerPane;
    private JPanel ipPane;
	private JLabel cidr_lbl;
	private JTextField cidr_txt;
	private JLabel fromIP_lbl;
	private JTextField fromIP_txt;
	private JLabel toIP_lbl;
	private JTextField toIP_txt;

	private JRadioButton radioCIDR;
    private JRadioButton radioIPv;




	/**
     * Creates a new dialog box to update a ident token.
     *
     * @param pparent The tab hosting this dialog
     * @param pHostConnexion The host connection
     * @param pExistToken The edited ident token. Can be null if the dialog creates a new ident from hand.
     */
    private UserHostIPDialog(AuthorizeAdminTab pparent, HostConnection pHostConnexion, FilterItemAdminView pExistToken)
    {
        super(pparent, ((null == pExistToken) ? "CreateNewId" : "EditId"), pHostConnexion, pExistToken, false);
    }

    private String buildFromToIP()
    {
    	return (fromIP_txt.getText()+'-'+toIP_txt.getText());
    }
    /**
     * Validates the edited field, updates the derived labels and the OK button state.
     */
    @Override
    protected void check(JTextField paField)
    {
        boolean liIsOkay = checkTokenName();

        if ( (paField == fromIP_txt) || (paField == toIP_txt) )
        {
        	byte[][] lFromTo = {Misc.fromIPFormat(fromIP_txt.getText()),
        						Misc.fromIPFormat(toIP_txt.getText())};


            paField.setForeground(
            		lFromTo[paField == fromIP_txt ? 0 : 1] == null
            		? Color.red
            		: Color.black	);

            if ( null == lFromTo[0] || null == lFromTo[1] )
            {
                liIsOkay = false;
            }
            else
            {
            	String lsCIDR_Repesentation = "";
            	byte[][] lFromToArray;
            	if (! validAddresses(lFromToArray = Misc.getIPRangeFromText(buildFromToIP())))
            	{
            		liIsOkay = false;
					paField.setForeground(Color.red);
            	}
            	else
            	{

            		lsCIDR_Repesentation = Misc.toIPFormat(lFromToArray[0], lFromToArray[1]) ;

					fromIP_txt.setForeground(Color.black);
					toIP_txt.setForeground(Color.black);
            	}

            	cidr_lbl.setText(lsCIDR_Repesentation.indexOf('/') == -1 ? "" : lsCIDR_Repesentation);
            }
        }
    	else if (paField == cidr_txt)
    	{
    		String lsCIDR = "";
    		String lsMaskValue = "";
    		Color lpFgColorCidr = Color.red;

    		byte[][] lFromTo;
			if (! validAddresses(lFromTo = Misc.getIPRangeFromText(cidr_txt.getText())))
    		{
    			liIsOkay = false;
    		}
    		else
    		{
    			lsCIDR = Misc.toIPFormat(lFromTo[0]);
    			lsMaskValue = Misc.toIPFormat(lFromTo[1]);
    			lpFgColorCidr = Color.black;
    		}

    		fromIP_lbl.setText(lsCIDR);
    		toIP_lbl.setText(lsMaskValue);

    		this.cidr_txt.setForeground(lpFgColorCidr);
    	}

        this.okButton.setEnabled(liIsOkay);
        this.centerPane.repaint();
    }

    // Returns the number of leading bits shared by both addresses, or -1 if their lengths differ
    private static int validIPRange(byte[] pFrom, byte[] pTo)
    {
    	int liValidRangeBitCount = -1;
    	if (pFrom.length == pTo.length)
    	{
    		liValidRangeBitCount = 0;
    		int liBit = pFrom.length * 8;

    		for (int i=0; i<liBit; ++i)
        	{
            	int liByteIndex = i/8;
        		int liBitMask = (0x1 << (7-(i%8)));
        		if ((pFrom[liByteIndex] & liBitMask) != (pTo[liByteIndex] & liBitMask))
        			break;

        		++liValidRangeBitCount;
        	}

    	}
    	return liValidRangeBitCount;
    }

    private static boolean validAddresses(byte[][] paFromTo)
    {
    	return paFromTo != null && paFromTo[0] != null && paFromTo[1] != null && validIPRange(paFromTo[0], paFromTo[1]) != -1;
    }

	private void showDialog()
    {
        // Initialize common name & type fields
        initializeNameAndType();
        final JLabel lbl = new JLabel("xx");
        Dimension minSize = lbl.getPreferredSize();


        JPanel lpCreateFrame = new JPanel();
		lpCreateFrame.setBorder(new EmptyBorder(20, 10, 20, 10));

		GridBagLayout lpLayout = new GridBagLayout();
		GridBagConstraints lpc = new GridBagConstraints();
		lpc.anchor = GridBagConstraints.EAST;
		lpCreateFrame.setLayout(lpLayout);

		// Specific x,y,gridwidth & rowGridHeight fields will be setting directly when component added into
        // lpCreateFrame. Setting common fields otherwise: fill, weight & insert
		lpc.fill = GridBagConstraints.BOTH;
        lpc.weightx = 1.0;
        lpc.weighty = 1.0;
        lpc.insets = new Insets(10, 0, 0, 0);

        // #1 add label for "Name" field
        final JLabel nameLbl = new JLabel(getNls("Dialog.Name"));
        lpc.gridy = 0;
        lpc.gridx = 0;
        lpCreateFrame.add(nameLbl, lpc);

        ((AbstractDocument)tokenNameTextField.getDocument()).setDocumentFilter(
        		new DocumentFilter()
        		{

        			@AdminMain.Generated(message="")
					@Override
        			public void insertString(DocumentFilter.FilterBypass fb,int offset, String string,AttributeSet attr) throws BadLocationException
        			{
        				fb.insertString(offset, updateName(string), attr);
        			}

        			@Override
        			public void replace(DocumentFilter.FilterBypass fb,int offset, int length, String string,	AttributeSet attr) throws BadLocationException
        			{
        					fb.replace(offset, length, updateName(string), attr);
        			}

        		}
        );

        lpc.gridx = 1;
        lpc.gridy = 0;
        lpCreateFrame.add(tokenNameTextField, lpc);


        // #2 add labels for "Type" field
        final JLabel serverTypeLbl =  new JLabel(getNls("Dialog.Type"));
        serverTypeLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        lpc.gridx  = 0;
        lpc.gridy  = 1;
        lpCreateFrame.add(serverTypeLbl, lpc);

        // add the token type (or the type buttons on creation)
        lpc.gridx  = 1;
        lpc.gridy  = 1;

        int liTokenTypeIndex;
        UserHostIPBaseDialog.TokenType lpTokenType;

        if (null != editingToken)
        {
        	lpCreateFrame.add(new JLabel(currentTokenType.buttonItemTitle()), lpc);
        }
        else
		{
        	ButtonGroup lpOuterGroup = new ButtonGroup();
			final JPanel typePanes = new JPanel(new GridLayout(1, 0));
       	 	for (liTokenTypeIndex=0; liTokenTypeIndex<tokenTypeButtons.length; ++liTokenTypeIndex)
       	 	{
       	 		lpTokenType = tokenTypes[liTokenTypeIndex];
       	 		tokenTypeButtons[liTokenTypeIndex].setText(lpTokenType.buttonItemTitle());
       	 		lpOuterGroup.add(tokenTypeButtons[liTokenTypeIndex]);
       	 		typePanes.add(tokenTypeButtons[liTokenTypeIndex]);
       	 	}
       	 	lpCreateFrame.add(typePanes, lpc);
		}

		if (null != editingToken) // 2 lines label & link
        {
            // #3 add label for "Link" field
            final JLabel label = new JLabel(getNls("Dialog.Link"));
            label.setVerticalAlignment(SwingConstants.TOP);
            lpc.gridy = 2;
            lpc.gridx = 0;
            lpCreateFrame.add(label, lpc);

            // #4 add label for "Link" value
            lpc.gridy = 2;
            lpc.gridx = 1;
            lpc.weightx = 1.0;
            lpc.gridwidth = GridBagConstraints.REMAINDER;
            lpc.fill = GridBagConstraints.HORIZONTAL;
            final JPanel container = buildReferrerPane(AdminMain.getNls("EditId.Dialog.EmptyLink"));
            lpCreateFrame.add(container, lpc);
        }




   	  	centerPane = new JPanel();
        GridBagLayout cpLayout = new GridBagLayout();
        GridBagConstraints cpc = new GridBagConstraints();
        cpc.fill = GridBagConstraints.BOTH;
        lpc.weighty = 1.0;
        lpc.weightx = 1.0;

   	  	cpc.gridx  = 0;
     	cpc.gridy  = 0;
     	ipPane = new JPanel();
     	ipPane.setBorder(new EmptyBorder(10, 30, 10, 30));
     	final JLabel ipLbl = new JLabel(getNls("Dialog.IPNotation.Title"));
     	ipLbl.setAlignmentX(Component.LEFT_ALIGNMENT);

   	  	ipPane.setLayout(cpLayout);
     	cpc.gridx  = 0;
     	cpc.gridy  = 0;
     	ipPane.add(ipLbl, cpc);


     	radioCIDR = new JRadioButton(getNls("Dialog.IPNotation.First"));
     	radioCIDR.setName("radioButtonCIDR");
     	radioCIDR.setSelected(true);
     	radioCIDR.addActionListener(this);

     	radioIPv = new JRadioButton(getNls("Dialog.IPNotation.Second"));
     	radioIPv.setSelected(false);
     	radioIPv.setName("radioButtonIPv");
     	radioIPv.addActionListener(this);
     	ButtonGroup group = new ButtonGroup();
     	group.add(radioCIDR);
     	group.add(radioIPv);


     	cpc.gridx  = 0;
     	cpc.gridy = 1;
     	cpc.insets = new Insets(10, 0, 0, 0);
     	ipPane.add(radioCIDR, cpc);
     	cpc.gridx  = 0;
     	cpc.gridy  = 2;
     	cpc.insets = new Insets(10, 40, 0, 0);
     	cpc.weightx = 0;
		cidr_txt =  new TextField("CIDR_field", "", 0, null, null, textChanged);
		cidr_txt.addActionListener(this);


     	ipPane.add(cidr_txt, cpc);
     	cpc.gridx  = 0;
     	cpc.gridy  = 3;
     	cpc.insets = new Insets(10, 40, 0, 0);

     	cidr_lbl = new JLabel();
     	cidr_lbl.setPreferredSize(minSize);
     	ipPane.add(cidr_lbl, cpc);
     	cpc.gridx  = 0;
     	cpc.gridy  = 4;
     	cpc.insets = new Insets(10, 0, 0, 0);
     	ipPane.add(radioIPv, cpc);
     	cpc.gridx  = 0;
     	cpc.gridy  = 5;
     	cpc.insets = new Insets(10, 0, 0, 0);
     	final JLabel fromIP_Lbl = new JLabel(getNls("Dialog.IPNotation.Second.From"));
     	fromIP_Lbl.setName("FromIP_Lbl");
     	fromIP_Lbl.setHorizontalAlignment(SwingConstants.LEFT);
     	ipPane.add(fromIP_Lbl, cpc);

     	cpc.gridx  = 0;
     	cpc.gridy  = 5;
     	cpc.insets = new Insets(10, 40, 0, 0);
     	fromIP_txt = new TextField("fromIP_field", "", 0, null, null, textChanged);
     	fromIP_txt.setEnabled(false);
     	fromIP_txt.addActionListener(this);
     	ipPane.add(fromIP_txt, cpc);
     	cpc.gridx  = 0;
     	cpc.gridy  = 6;
     	cpc.insets = new Insets(10, 40, 0, 0);
     	fromIP_lbl = new JLabel();
     	fromIP_lbl.setPreferredSize(minSize);
     	ipPane.add(fromIP_lbl, cpc);
     	cpc.gridx  = 0;
     	cpc.gridy  = 7;
     	cpc.insets = new Insets(10, 0, 0, 0);
     	final JLabel toIP_Lbl = new JLabel(getNls("Dialog.IPNotation.Second.To"));
     	toIP_Lbl.setName("toIP_Lbl");
     	toIP_Lbl.setHorizontalAlignment(SwingConstants.LEFT);
     	ipPane.add(toIP_Lbl, cpc);
     	cpc.gridx  = 0;
     	cpc.gridy  = 7;
     	cpc.insets = new Insets(10, 40, 0, 0);
     	toIP_txt = new TextField("ToIP_field", "", 0, null, null, textChanged);
     	toIP_txt.setEnabled(false);
     	toIP_txt.addActionListener(this);

     	ipPane.add(toIP_txt, cpc);
     	cpc.gridx  = 0;
     	cpc.gridy  = 8;
     	cpc.insets = new Insets(10, 40, 10, 0);
     	toIP_lbl = new JLabel();
     	toIP_lbl.setPreferredSize(minSize);
     	ipPane.add(toIP_lbl, cpc);

     	if (editingToken instanceof IPRangeAdminView)
     	{
     		centerPane.add(ipPane);
     		centerPane.repaint();
     		IPRangeAdminView lIPRangeToken = (IPRangeAdminView) editingToken;

			String str = "";

			fromIP_txt.setText(Misc.toIPFormat(lIPRangeToken.getLowAddress()));
			toIP_txt.setText(Misc.toIPFormat(lIPRangeToken.getHighAddress()));

			byte[][] lIP_CIDR = null;
			int liProtection = validIPRange(lIPRangeToken.getLowAddress(), lIPRangeToken.getHighAddress());
			if ( liProtection != -1)
			{
				str = Misc.toIPFormat(lIPRangeToken.getLowAddress()) + '/' +  Integer.toString(liProtection);
				if ( validAddresses(lIP_CIDR = Misc.getIPRangeFromText(str)))
				{
					str = Misc.toIPFormat(lIP_CIDR[0]) + '/' +  Integer.toString(liProtection);
				}
			}
			cidr_txt.setText(str);


			boolean liIsCIDR = false;
			if (validAddresses(lIP_CIDR)
				&& Arrays.equals(lIP_CIDR[0], lIPRangeToken.getLowAddress())
				&& Arrays.equals(lIP_CIDR[1], lIPRangeToken.getHighAddress()))
			{
				radioCIDR.setSelected(true);
				liIsCIDR = true;
			}
			else
			{
				radioIPv.setSelected(true);
			}


			fromIP_txt.setEnabled(! liIsCIDR);
			toIP_txt.setEnabled(! liIsCIDR);
			cidr_txt.setEnabled(liIsCIDR);

     	}

     	createAndShowDialog(AdminMain.getFrame(),
     			"IdentDialog",
     			getNls("Title"),
     			lpCreateFrame,
     			centerPane,
     			true,
     			AdminUIDialog.Button.OK,
     			AdminUIDialog.Button.Cancel);

    }

	/**
	 * Manage dialog elements when showing it.
	 */
	@Override
	protected void onDialogShow()
	{
		okButton.setEnabled(
				(null != editingToken)
				&& hostConnection.isFullAccess());
	}


	/**
	 * Manage dialog size.
	 */
	@Override
	protected void manageDialogSize()
	{
		dialog.setMinimumSize(dialog.getPreferredSize());
	}
    /**
     * Manage modification of the token; create it or update an existent one.
     */
    @Override
	protected void onOKButton()
    {
        //
        // Update the token name
        //
    	String str = updateName(tokenNameTextField.getText().trim());

        byte[][] lFromTo = null;
        //
        // Case the user, host or ident token is modified
        //
        if (null != editingToken)
        {
            if (!editingToken.getName().equals(str))
            {
                editingToken.setName(str);
                tokenCreatedOrModified = true;
            }
            if (editingToken instanceof IPRangeAdminView)
            {
            	IPRangeAdminView logicalRangeTokenView = (IPRangeAdminView) editingToken;

                if (validAddresses( lFromTo = Misc.getIPRangeFromText(radioIPv.isSelected() ?  	buildFromToIP() 	:
                																			cidr_txt.getText()))
                 && !(  Arrays.equals(logicalRangeTokenView.getHighAddress(),   lFromTo[1])
                		& Arrays.equals(logicalRangeTokenView.getLowAddress(),   lFromTo[0])  )
                 )
                {
                	if (logicalRangeTokenView.getLowAddress().length == lFromTo[0].length)
                	{
                		logicalRangeTokenView.setLowAddress(lFromTo[0]);
                		logicalRangeTokenView.setHighAddress(lFromTo[1]);
                	}
                	else
                	{
                		// Address family changed: rebuild the token content through serialization
                		IPRangeAdminView logicalRangeTokenView_IP6 = new IPRangeAdminView();
                		logicalRangeTokenView_IP6.setName(logicalRangeTokenView.getName());
                		logicalRangeTokenView_IP6.setId(logicalRangeTokenView.getId());
                		logicalRangeTokenView_IP6.setLowAddress(lFromTo[0]);
						logicalRangeTokenView_IP6.setHighAddress(lFromTo[1]);
						try
						{
							ByteArrayOutputStream lIOBuffer = new ByteArrayOutputStream();
							logicalRangeTokenView_IP6.writeTo(1, new DataOutputStream(lIOBuffer));
							logicalRangeTokenView.readFrom(1, new DataInputStream( new ByteArrayInputStream(lIOBuffer.toByteArray())), null);
						}
						catch (Exception pE)
						{
						}

                	}


                    tokenCreatedOrModified = true;
                }
            }
        }
        //
        // Case a new host or ident token is created
        //
        else
        {
        	FilterItemAdminView lnewToken = (FilterItemAdminView) currentTokenType.itemConstructor().get();
            lnewToken.setName(str);
            lnewToken.setId(UID.generateUID());

            FilterItemAdminView lpNewFilterView = null;
            if( lnewToken instanceof IPRangeAdminView)
            {

            	IPRangeAdminView logicalRangeToken =  (IPRangeAdminView) lnewToken;

            	if (validAddresses( lFromTo = Misc.getIPRangeFromText( radioCIDR.isSelected() ? 	cidr_txt.getText():
            																		 		buildFromToIP())))
            	{
	        		logicalRangeToken.setLowAddress(lFromTo[0]);
	        		logicalRangeToken.setHighAddress(lFromTo[1]);
	        		lpNewFilterView = logicalRangeToken;
            	}

            }
            else
            {
            	lpNewFilterView = lnewToken;
            }
            //
            // Only create the token if everything is good
            //
            if ( null != lpNewFilterView)
            {
                tokenAdminViewContainer.add(lpNewFilterView);
                tokenCreatedOrModified = true;
            }
        }

        super.onOKButton();
    }

    /**
     * Process change events.
     */
	@Override
	public void actionPerformed(ActionEvent paActionEvent)
	{

		Object lSource = paActionEvent.getSource();


		if (lSource == radioIPv )
		{
			cidr_txt.setEnabled(false);
			if (null == editingToken)
			{
				cidr_txt.setText("");
			}
			cidr_lbl.setText("");
			fromIP_lbl.setText("");
			toIP_lbl.setText("");
			fromIP_txt.setEnabled(true);
			toIP_txt.setEnabled(true);
		}
		else if ( lSource == radioCIDR)
		{
			fromIP_txt.setEnabled(false);
			if (null == editingToken)
			{
				fromIP_txt.setText("");
				toIP_txt.setText("");
			}
			fromIP_lbl.setText("");
			toIP_lbl.setText("");
			toIP_txt.setEnabled(false);
			cidr_txt.setEnabled(true);
			cidr_lbl.setText(" ");
		}
		else
		{
			for (TokenType lTypeIdx: TokenType.values())
			{
				if (lSource == tokenTypeButtons[lTypeIdx.ordinal()])
				{
					this.currentTokenType =  lTypeIdx;
					this.checkTokenName();
					if (lTypeIdx == TokenType.IP)
					{
						this.okButton.setEnabled(false);
						this.centerPane.add(ipPane);
					}
					else
					{
						this.centerPane.remove(ipPane);
					}

					centerPane.repaint();
					dialog.pack();
				}
			}
		}
	}

	/**
	 * Transforms name chars to ensure validity.
	 */
	String updateName( final String pName)
	{
		TokenType lCurrentTokenType = currentTokenType;

		return  lCurrentTokenType == TokenType.USER 		?	AuthorizationNameRule.transformUserName(pName) :
				lCurrentTokenType == TokenType.HOST 		?	AuthorizationNameRule.transformHostName(pName) :
																pName;
	}

}
