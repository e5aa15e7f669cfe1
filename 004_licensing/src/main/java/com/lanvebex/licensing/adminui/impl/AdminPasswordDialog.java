/*
 * A modal Swing dialog for changing the full-access and restricted-access admin passwords. The
 * caller first passes the stored credentials to setFullAccessPassword and
 * setRestrictedAccessPassword, which keep only the decoded password text. It then calls
 * showDialog, which builds the form with those passwords prefilled and blocks until the dialog is
 * disposed. OK validates the entries and stores the new credentials, which the caller reads
 * through isOKSelected and the two getters. Both setters must run before showDialog, because
 * showDialog and okPerformed call isEmpty() on the strings they fill.
 */
package com.lanvebex.licensing.adminui.impl;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUIDialog;
import com.lanvebex.licensing.adminui.DialogButtonPanel;
import com.lanvebex.licensing.util.Base64;
import com.lanvebex.licensing.util.Misc;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

@SuppressWarnings("serial")
public class AdminPasswordDialog extends AdminUIDialog implements ActionListener {
	private JDialog 				adminPasswordChangeDialog;
	private JButton[] 				dialogButtons;
	private JPanel 					centerPanel;
	private JLabel 					fullAccessPasswordLabel;
	private JPasswordField 			fullAccessPassword;
	private JLabel 					newFullAccessPasswordLabel;
	private JPasswordField 			newFullAccessPassword;
	private JLabel 					renewFullAccessPasswordLabel;
	private JPasswordField 			renewFullAccessPassword;
	private JLabel					newRestrictedAccessPasswordLabel;
	private JPasswordField			newRestrictedAccessPassword;
	private JLabel					renewRestrictedAccessPasswordLabel;
	private JPasswordField			renewRestrictedAccessPassword;
	private JLabel					fullAccessLabel;
	private JLabel					restrictedAccessLabel;
	private DialogButtonPanel 		buttonsPanel;
	private JDialog					parent;
	/**
	 * Current full-access password decoded from the stored credentials, or empty when none is set;
	 * when empty, the current-password row is hidden and not checked.
	 */
	private String					fullAccessPasswordString;
	private String					restrictedAccessPasswordString;
	/**
	 * Credentials produced by OK: null until OK succeeds, empty when the password is being
	 * removed, otherwise the result of Misc.encodeBasicCredentials.
	 */
	private String					newFullAccessCredentials;
	private String					newRestrictedAccessCredentials;
	private boolean					okSelected;
	private boolean					restrictedAccessEnabled;
	/**
	 * Set on the first focus of the matching new-password field, so the prefilled text is wiped
	 * only once and later edits are kept.
	 */
	private boolean					fullAccessCleared;
	private boolean					restrictedAccessCleared;
	
	/**
	 * Column count for every password field.
	 */
	private static final int TEXTFIELDSIZE = 16;
	

	public AdminPasswordDialog(AdminMain adminMain, JDialog parent, boolean restrictedAccessEnabled) {
		super(adminMain, "AdminCredentials");
		this.parent = parent;
		this.restrictedAccessEnabled = restrictedAccessEnabled;
	}
	
	/**
	 * Base64-decodes the value and keeps the text after the first ':'; a decoded "admin:secret"
	 * gives "secret" and "a:b:c" gives "b:c". An empty value, or decoded text without a ':',
	 * leaves the password empty.
	 */
	public void setFullAccessPassword(String value) {
		fullAccessPasswordString = "";
		if (value.length() > 0) {
			byte[] b64	= Base64.decode(value);		       
			String newV = new String(b64, Misc.UTF8Charset);
			// password is after the ':'
			int pos = newV.indexOf(':');
			if (pos != -1)
				fullAccessPasswordString = newV.substring (pos+1);
		}
	}
	/**
	 * Returns null if the dialog was cancelled or closed before OK succeeded.
	 */
	public String getFullAccessPassword () {
		return newFullAccessCredentials;
	}
	/**
	 * Same decoding as setFullAccessPassword, applied to the restricted-access credentials.
	 */
	public void setRestrictedAccessPassword(String value) {
		restrictedAccessPasswordString = "";
		if (value.length() > 0) {
			byte[] b64	= Base64.decode(value);		       
			String newV = new String(b64, Misc.UTF8Charset);
			// password is after the ':'
			int pos = newV.indexOf(':');
			if (pos != -1)
				restrictedAccessPasswordString = newV.substring (pos+1);
		}
	}
	public String getRestrictedAccessPassword () {
		return newRestrictedAccessCredentials;
	}
	public boolean isOKSelected() {
		return okSelected;
	}
	/**
	 * Builds the labels, fields and buttons, lays them out, then shows the modal dialog;
	 * setVisible does not return until okPerformed or cancelPerformed disposes it.
	 */
	public void showDialog () {
		// build label and field 
		fullAccessPasswordLabel = new JLabel(getNls("CurrentPassword.Title"));
		fullAccessLabel = new JLabel(getNls("FullAccessMode.Title"));
		restrictedAccessLabel = new JLabel(getNls("RestrictedAccessMode.Title"));
		restrictedAccessLabel.setEnabled(restrictedAccessEnabled);
		newFullAccessPasswordLabel = new JLabel(getNls("NewPassword.Title"));
		renewFullAccessPasswordLabel = new JLabel(getNls("ReNewPassword.Title"));
		fullAccessPassword = new JPasswordField (TEXTFIELDSIZE);
		fullAccessPassword.setName("OldPassword");
		newFullAccessPassword = new JPasswordField (TEXTFIELDSIZE);
		newFullAccessPassword.setName("NewPassword");
		newFullAccessPassword.setText(fullAccessPasswordString);
		renewFullAccessPassword = new JPasswordField (TEXTFIELDSIZE);
		renewFullAccessPassword.setName("ReNewPassword");
		renewFullAccessPassword.setText(fullAccessPasswordString);
		// The new and confirm fields start with the current password, so pressing OK without
		// touching them keeps it; the first focus clears both fields so typing does not extend the
		// old text.
		newFullAccessPassword.addFocusListener(new FocusListener () {
			public void focusLost(FocusEvent e) {}
			public void focusGained(FocusEvent e) {
				if (!fullAccessCleared) {
					newFullAccessPassword.setText("");
					renewFullAccessPassword.setText("");
					fullAccessCleared = true;
				}
			}
		});	
		
		// Restricted-access fields are editable only when that mode is allowed and a full-access
		// password already exists.
		boolean restrictedEnabled = restrictedAccessEnabled && !fullAccessPasswordString.isEmpty();
		newRestrictedAccessPasswordLabel = new JLabel(getNls("NewPassword.Title"));
		newRestrictedAccessPasswordLabel.setEnabled(restrictedEnabled);
		renewRestrictedAccessPasswordLabel = new JLabel(getNls("ReNewPassword.Title"));
		renewRestrictedAccessPasswordLabel.setEnabled(restrictedEnabled);
		newRestrictedAccessPassword = new JPasswordField (TEXTFIELDSIZE);
		newRestrictedAccessPassword.setEnabled(restrictedEnabled);
		newRestrictedAccessPassword.setName("NewPasswordRO");
		newRestrictedAccessPassword.setText(restrictedAccessPasswordString);
		renewRestrictedAccessPassword = new JPasswordField (TEXTFIELDSIZE);
		renewRestrictedAccessPassword.setEnabled(restrictedEnabled);
		renewRestrictedAccessPassword.setName("ReNewPasswordRO");
		renewRestrictedAccessPassword.setText(restrictedAccessPasswordString);
		// The clearing listener is added only when the fields are editable, since disabled fields
		// never gain focus.
		if (restrictedEnabled) {
			newRestrictedAccessPassword.addFocusListener(new FocusListener () {
				public void focusLost(FocusEvent e) {}
				public void focusGained(FocusEvent e) {
					if (!restrictedAccessCleared) {
						newRestrictedAccessPassword.setText("");
						renewRestrictedAccessPassword.setText("");
						restrictedAccessCleared = true;
					}
				}
			});	
		}
		centerPanel = new JPanel();
		GridBagLayout 				gb = new GridBagLayout ();
		centerPanel.setLayout(gb);
		GridBagConstraints 			gc = new GridBagConstraints();
		gc.weighty = 0.0;
		gc.weightx = 0.0;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.anchor = GridBagConstraints.CENTER;
		gc.gridheight = 1;
		// Row counter for the grid; the current-password row is added only when a password is set,
		// so the last row is 6 with a stored password and 5 without.
		int line = 0;
		gc.gridwidth = 1;
		gc.insets = new Insets(3, 20, 3, 10);
		if (!fullAccessPasswordString.isEmpty()) {
			gc.gridx = 0;
			gc.gridy = line++;
			gb.setConstraints(fullAccessPasswordLabel, gc);
			centerPanel.add(fullAccessPasswordLabel);
			gc.gridx = 1;
			gb.setConstraints(fullAccessPassword, gc);
			centerPanel.add(fullAccessPassword);
		}
		gc.gridx = 0;
		gc.gridy = line++;
		gc.gridwidth = 2;
		// Section headings span both columns and get a larger top inset to separate the groups.
		gc.insets = new Insets(20, 10, 10, 10);
		gb.setConstraints(fullAccessLabel, gc);
		centerPanel.add(fullAccessLabel);
		gc.gridy = line++;
		gc.gridx = 0;
		gc.gridwidth = 1;
		gc.insets = new Insets(3, 20, 3, 10);
		gb.setConstraints(newFullAccessPasswordLabel, gc);
		centerPanel.add(newFullAccessPasswordLabel);
		gc.gridx = 1;
		gb.setConstraints(newFullAccessPassword, gc);
		centerPanel.add(newFullAccessPassword);
		gc.gridy = line++;
		gc.gridx = 0;
		gb.setConstraints(renewFullAccessPasswordLabel, gc);
		centerPanel.add(renewFullAccessPasswordLabel);
		gc.gridx = 1;
		gb.setConstraints(renewFullAccessPassword, gc);
		centerPanel.add(renewFullAccessPassword);
		gc.insets = new Insets(20, 10, 10, 10);
		gc.gridx = 0;
		gc.gridy = line++;
		gc.gridwidth = 2;
		gb.setConstraints(restrictedAccessLabel, gc);
		centerPanel.add(restrictedAccessLabel);
		gc.gridwidth = 1;
		gc.insets = new Insets(3, 20, 3, 10);
		gc.gridy = line++;
		gc.gridx = 0;
		gb.setConstraints(newRestrictedAccessPasswordLabel, gc);
		centerPanel.add(newRestrictedAccessPasswordLabel);
		gc.gridx = 1;
		gb.setConstraints(newRestrictedAccessPassword, gc);
		centerPanel.add(newRestrictedAccessPassword);
		gc.gridy = line++;
		gc.gridx = 0;
		gb.setConstraints(renewRestrictedAccessPasswordLabel, gc);
		centerPanel.add(renewRestrictedAccessPasswordLabel);
		gc.gridx = 1;
		gb.setConstraints(renewRestrictedAccessPassword, gc);
		centerPanel.add(renewRestrictedAccessPassword);
		
		// Index 0 is OK and index 1 is Cancel; actionPerformed tells them apart by these
		// positions.
		String [] butLabels = { "OK", "Cancel" };
		buttonsPanel				= new DialogButtonPanel (getAdminMain (), butLabels);
		dialogButtons				= buttonsPanel.getButtons ();
		dialogButtons[0].addActionListener(this);
		dialogButtons[1].addActionListener(this);

		// Modal dialog owned by the parent dialog; disposing it on close also ends the blocking
		// setVisible call.
		adminPasswordChangeDialog 					= new JDialog(parent, getNls("Title"), true);
		adminPasswordChangeDialog.setName("AdminPasswordDialog");
		adminPasswordChangeDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		adminPasswordChangeDialog.setResizable(false);
		adminPasswordChangeDialog.getContentPane().add(centerPanel, BorderLayout.CENTER);
		adminPasswordChangeDialog.getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
		// Pressing Enter triggers OK.
		adminPasswordChangeDialog.getRootPane().setDefaultButton(dialogButtons[0]);
		adminPasswordChangeDialog.pack();
		adminPasswordChangeDialog.setLocationRelativeTo(parent);
		adminPasswordChangeDialog.setVisible(true);
	}
	/**
	 * Ignores events from any source that is not a JButton, as well as buttons other than the two
	 * dialog buttons.
	 */
	public void actionPerformed(ActionEvent event) {
		// which button pressed?
		if (event.getSource() instanceof JButton) {
			JButton but = (JButton) event.getSource();
			if (but == dialogButtons[0]) 
				okPerformed();
			else if (but == dialogButtons[1]) 
				cancelPerformed();
		}
	}
	private void okPerformed() {
		// Checks run in order: the current password when one exists, the full-access confirmation,
		// then the restricted-access confirmation. Each failure shows an error, clears the failing
		// field, focuses it and returns, leaving the dialog open.
		String curFullAccess = new String(fullAccessPassword.getPassword());   
		String newFullAccess = new String(newFullAccessPassword.getPassword());    	
		String confirmFullAccess = new String(renewFullAccessPassword.getPassword());
		String newRestrictedAccess = new String(newRestrictedAccessPassword.getPassword());    	
		String confirmRestrictedAccess = new String(renewRestrictedAccessPassword.getPassword());
		// does current full access password match password set in block
		if (!fullAccessPasswordString.isEmpty() && !curFullAccess.equals (fullAccessPasswordString)) {
			// Shown when a password is set and the current-password field does not match it
			// exactly.
			JOptionPane.showMessageDialog(adminPasswordChangeDialog, 
					getNls("Error1.Text"),
					getNls("Error1.Title"), JOptionPane.ERROR_MESSAGE);
			fullAccessPassword.setText("");
			fullAccessPassword.requestFocus();
			return;
		}
		// does new full access password match confirmed password
		if (!newFullAccess.equals(confirmFullAccess)) {
			JOptionPane.showMessageDialog(adminPasswordChangeDialog, 
					getNls("Error2.Text"),
					getNls("Error2.Title"), JOptionPane.ERROR_MESSAGE);
			renewFullAccessPassword.setText("");
			renewFullAccessPassword.requestFocus();
			return;
		}
		// does new restricted access password match confirmed password
		if (!newRestrictedAccess.equals(confirmRestrictedAccess)) {
			// The restricted confirmation reuses the Error2 messages used for the full-access
			// confirmation.
			JOptionPane.showMessageDialog(adminPasswordChangeDialog, 
					getNls("Error2.Text"),
					getNls("Error2.Title"), JOptionPane.ERROR_MESSAGE);
			renewRestrictedAccessPassword.setText("");
			renewRestrictedAccessPassword.requestFocus();
			return;
		}
		// has the full access password been set to empty?
		if (!fullAccessPasswordString.isEmpty() && newFullAccess.isEmpty() && 	
				JOptionPane.showConfirmDialog(adminPasswordChangeDialog, 
				getNls("SuppressFullAccess.Text"),
				getNls("SuppressFullAccess.Title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
			return;
		// has the restricted access password been set to empty?
		if (!restrictedAccessPasswordString.isEmpty() && newRestrictedAccess.isEmpty() && 	
				JOptionPane.showConfirmDialog(adminPasswordChangeDialog, 
				getNls("SuppressRestrictedAccess.Text"),
				getNls("SuppressRestrictedAccess.Title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
			return;
		// Reached only after every check passes and any warning about removing a password has been
		// answered with Yes; a No or a closed warning returns earlier and keeps the dialog open.
		okSelected = true;
		// An empty new full-access password yields empty credentials, which removes that password.
		if (newFullAccess.isEmpty())
			newFullAccessCredentials = "";
		else
			newFullAccessCredentials = Misc.encodeBasicCredentials(newFullAccess);
		// Restricted credentials are emptied whenever the full-access password is empty; entering
		// "ro" as the restricted password with an empty full-access password still yields "".
		if (newRestrictedAccess.isEmpty() || newFullAccess.isEmpty())
			newRestrictedAccessCredentials = "";
		else
			newRestrictedAccessCredentials = Misc.encodeBasicCredentials(newRestrictedAccess);
		// Disposing ends the modal loop, so the caller's showDialog call returns and the getters
		// now hold the new values.
		adminPasswordChangeDialog.dispose();
	}
	/**
	 * Cancel leaves okSelected false and both credential getters returning null.
	 */
	private void cancelPerformed() {
		adminPasswordChangeDialog.dispose();
	}
}
