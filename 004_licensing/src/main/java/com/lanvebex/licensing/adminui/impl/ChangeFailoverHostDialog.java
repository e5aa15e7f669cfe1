/*
 * Shows a modal dialog that asks for one of four changes to a failover cluster member and sends
 * that choice to the server as a modify-cluster-member message. showDialog builds the widgets,
 * lays them out and hooks every button to this listener through setActionListener. actionPerformed
 * then sends radio clicks to updateFields, which keeps one option selected and enables the
 * matching text field. The OK button goes to okPerformed, which may ask for confirmation before
 * updateConfiguration builds and runs the request. The dialog is disposed on Cancel, in read-only
 * mode, or after the server reports the request completed.
 */
package com.lanvebex.licensing.adminui.impl;

import com.lanvebex.licensing.admin.interfaces.IAdminMessageFactory;
import com.lanvebex.licensing.admin.interfaces.IModifyClusterMember;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUIDialog;
import com.lanvebex.licensing.adminui.DialogButtonPanel;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;
import com.lanvebex.licensing.util.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Change Failover Host dialog
 */
public class ChangeFailoverHostDialog extends AdminUIDialog implements ActionListener {

	private JDialog              changeFailoverHostDialog;
	private JButton[]            dialogButtons;
	private JPanel               contentPanel;
	private JLabel               serverName, serverId;
	private JRadioButton         changeComputerName, updateComputerId, replaceComputer, repairComputer;
	private JTextField           newComputerName, newComputer;
	private DialogButtonPanel    buttonsPanel;
	/**
	 * Owner of the modal dialog, also used to center it on screen.
	 */
	private JDialog              parent;
	/**
	 * Shown in the dialog, used in the tooltips, and sent as the current host name in the request.
	 */
	private String               failoverName;
	/**
	 * Only displayed, after formatting by Misc.formatTargetId.
	 */
	private long                 failoverId;
	private HostConnection       hostConnection;
	/**
	 * Plain Color copies of the panel and text field backgrounds, so a read-only field can blend
	 * into the panel and an editable one can get its normal look back.
	 */
	private Color                disabledEditorColor;
	private Color                enabledEditorColor;

	/**
	 * Only stores the arguments; no widget exists until showDialog is called.
	 */
	public ChangeFailoverHostDialog( AdminMain mainframe, JDialog parent, HostConnection hostConnection, String failoverName, long failoverId) {
		super( mainframe, "ChangeFailoverHost");
		this.parent		   = parent;
		this.hostConnection = hostConnection;
		this.failoverName   = failoverName;
		this.failoverId     = failoverId;
	}

	public void showDialog() {
		JLabel serverNameTitle = new JLabel( getNls( "ServerName.Title"));
		serverName = new JLabel( failoverName);
		JLabel serverIdTitle = new JLabel( getNls( "ServerId.Title"));
		serverId = new JLabel( Misc.formatTargetId( failoverId));
		changeComputerName = new JRadioButton( getNls( "ChangeComputerName.Title"));
		changeComputerName.setName( "ChangeComputerName");
		changeComputerName.setToolTipText( getNls( "ChangeComputerName.ShortHelp", failoverName));
		updateComputerId = new JRadioButton( getNls( "UpdateComputerId.Title"));
		updateComputerId.setName( "UpdateComputerId");
		updateComputerId.setToolTipText( getNls( "UpdateComputerId.ShortHelp", failoverName));
		replaceComputer = new JRadioButton( getNls( "ReplaceComputer.Title"));
		replaceComputer.setName( "ReplaceComputer");
		replaceComputer.setToolTipText( getNls( "ReplaceComputer.ShortHelp", failoverName));
		repairComputer = new JRadioButton( getNls( "RepairComputer.Title"));
		repairComputer.setName( "RepairComputer");
		repairComputer.setToolTipText( getNls( "RepairComputer.ShortHelp", failoverName));
		newComputerName = new JTextField();
		newComputerName.setName( "NewComputerName");
		newComputer = new JTextField();
		newComputer.setName( "NewComputer");
		contentPanel = new JPanel();
		// Both colors must be captured before the updateFields call below, which paints the fields
		// with them.
		disabledEditorColor = new Color( contentPanel.getBackground().getRGB());
		enabledEditorColor = new Color( newComputer.getBackground().getRGB());

		// The radio buttons are in no ButtonGroup, so the first option is selected by hand and
		// updateFields puts the text fields into the matching state.
		changeComputerName.setSelected( true);
		updateFields( changeComputerName);

		// The 6 x 2 grid has exactly the 12 cells filled below, added row by row; empty labels pad
		// the right column for options that take no text.
		GridLayout layout = new GridLayout( 6, 2);
		layout.setHgap( 5);
		layout.setVgap( 3);
		contentPanel.setLayout( layout);
		contentPanel.setBorder( new EmptyBorder( 10, 10, 10, 10));

		contentPanel.add( serverNameTitle);
		contentPanel.add( serverName);
		contentPanel.add( serverIdTitle);
		contentPanel.add( serverId);
		contentPanel.add( changeComputerName);
		contentPanel.add( newComputerName);
		contentPanel.add( updateComputerId);
		contentPanel.add( new JLabel());
		contentPanel.add( replaceComputer);
		contentPanel.add( newComputer);
		contentPanel.add( repairComputer);
		contentPanel.add( new JLabel());

		String buttonLabels[] = { "OK", "Cancel" };
		buttonsPanel = new DialogButtonPanel(getAdminMain(), buttonLabels);
		dialogButtons = buttonsPanel.getButtons();
		// The dialog is modal, so setVisible at the end blocks until the dialog is disposed.
		changeFailoverHostDialog = new JDialog(parent, getNls("Title"), true);
		changeFailoverHostDialog.setName("ChangeFailoverHostDialog");
		changeFailoverHostDialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE);
		changeFailoverHostDialog.setResizable(false);
		changeFailoverHostDialog.getContentPane().add( contentPanel, BorderLayout.CENTER);
		changeFailoverHostDialog.getContentPane().add( buttonsPanel, BorderLayout.SOUTH);
		// Makes Enter trigger OK.
		changeFailoverHostDialog.getRootPane().setDefaultButton(dialogButtons[0]);
		// Runs after both panels are added, so the recursive walk reaches the radio buttons and
		// the OK and Cancel buttons.
		setActionListener(changeFailoverHostDialog);
		changeFailoverHostDialog.pack();
 		changeFailoverHostDialog.setLocationRelativeTo(parent);
		changeFailoverHostDialog.addWindowListener( new WindowListener() {
			@Override
			public void windowActivated(WindowEvent e) {
			}
			@Override
			public void windowClosed(WindowEvent e) {
			}
			@Override
			public void windowClosing(WindowEvent e) {
			}
			@Override
			public void windowDeactivated(WindowEvent e) {
			}
			@Override
			public void windowDeiconified(WindowEvent e) {
			}
			@Override
			public void windowIconified(WindowEvent e) {
			}
			@Override
			public void windowOpened(WindowEvent e) {
				// Focus goes to the name field because "change computer name" is the option
				// selected at start.
				newComputerName.requestFocus();
			}
		});
		changeFailoverHostDialog.setVisible(true);
	}
	
	/**
	 * Walks the component tree depth-first and adds this dialog as listener to every
	 * AbstractButton. It does not descend into buttons. It descends into JComponents and passes
	 * over other AWT containers. Starting from the JDialog, it goes down through the root pane and
	 * content pane.
	 */
	private void setActionListener(Container container) {
		Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof AbstractButton) {
				((AbstractButton) components[i]).addActionListener(this);
			} else if (components[i] instanceof JComponent ) {
				setActionListener( (Container) components[i]);
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// JRadioButton is a JToggleButton and not a JButton, so the two branches never overlap.
		// Any other JButton is ignored.
		if( e.getSource() instanceof JButton) {
			JButton source = (JButton) e.getSource();
			if( source == dialogButtons[0]) {
				okPerformed();
			} else if( source == dialogButtons[1]) {
				cancelPerformed();
			}
		} else if( e.getSource() instanceof JRadioButton) {
			updateFields( (JRadioButton) e.getSource());
		}
	}

	private void okPerformed() {
		// In read-only mode OK behaves like Cancel and sends nothing.
		if( hostConnection.isReadOnlyMode()) {
			cancelPerformed();
			return;
		}
		
		// Only on non-cloud hosts, updating the id or replacing the computer needs a Yes in the
		// warning box. Any other answer returns and leaves the dialog open.
		if( !hostConnection.isCloud() && 
		    (updateComputerId.isSelected() || replaceComputer.isSelected())) {
			if( JOptionPane.showConfirmDialog( changeFailoverHostDialog,
					getNls( "UpdateWarning.Text"),
					getNls( "UpdateWarning.Title"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE)
				!= JOptionPane.YES_OPTION)
				return;
		}
		// The dialog stays open when the request fails, so the user can correct the input.
		if( updateConfiguration())
			changeFailoverHostDialog.dispose();
	}

	private void cancelPerformed() {
		changeFailoverHostDialog.dispose();
	}

	/**
	 * Clicking an option that is already selected turns it off. It then arrives here unselected
	 * and the early return changes nothing, which can leave no option selected. setSelected(false)
	 * on the other options fires no action event, so this method is not re-entered.
	 */
	private void updateFields( JRadioButton item) {
		if( !item.isSelected())
			return;
		// Each branch clears the other three options. It makes newComputerName editable only for
		// the rename option and newComputer only for the replace option, and focuses the field
		// that was enabled.
		if( item == changeComputerName) {
			newComputerName.setEditable( true);
			newComputerName.setOpaque( true);
			newComputerName.setBackground( enabledEditorColor);
			newComputerName.requestFocus();
			updateComputerId.setSelected( false);
			replaceComputer.setSelected( false);
			newComputer.setEditable( false);
			newComputer.setOpaque( false);
			newComputer.setBackground( disabledEditorColor);
			repairComputer.setSelected( false);
		}
		else if( item == updateComputerId) {
			changeComputerName.setSelected( false);
			newComputerName.setEditable( false);
			newComputerName.setOpaque( false);
			newComputerName.setBackground( disabledEditorColor);
			replaceComputer.setSelected( false);
			newComputer.setEditable( false);
			newComputer.setOpaque( false);
			newComputer.setBackground( disabledEditorColor);
			repairComputer.setSelected( false);
		}
		else if( item == replaceComputer) {
			changeComputerName.setSelected( false);
			newComputerName.setEditable( false);
			newComputerName.setOpaque( false);
			newComputerName.setBackground( disabledEditorColor);
			updateComputerId.setSelected( false);
			newComputer.setEditable( true);
			newComputer.setOpaque( true);
			newComputer.setBackground( enabledEditorColor);
			newComputer.requestFocus();
			repairComputer.setSelected( false);
		}
		else if( item == repairComputer) {
			changeComputerName.setSelected( false);
			newComputerName.setEditable( false);
			newComputerName.setOpaque( false);
			newComputerName.setBackground( disabledEditorColor);
			updateComputerId.setSelected( false);
			replaceComputer.setSelected( false);
			newComputer.setEditable( false);
			newComputer.setOpaque( false);
			newComputer.setBackground( disabledEditorColor);
		}
	}

	private boolean updateConfiguration() {
		boolean success = false;
		// The selected option sets the operation code and the new host name. Rename and replace
		// send the trimmed text of their own field, and update id and repair send an empty string.
		String newHostName = null;
		int operationCode = -1;
		// operation codes: 1 = change name, 2 = update id, 3 = replace, 4 = repair
		if( changeComputerName.isSelected()) {
			newHostName = newComputerName.getText().trim();
			operationCode = 1;
		} else if( updateComputerId.isSelected()) {
			newHostName = "";
			operationCode = 2;
		} else if( replaceComputer.isSelected()) {
			newHostName = newComputer.getText().trim();
			operationCode = 3;
		} else if( repairComputer.isSelected()) {
			newHostName = "";
			operationCode = 4;
		} else
			return success;

		IAdminMessageFactory messageFactory = getMessageFactory();
		IModifyClusterMember request;
		try {
			request = messageFactory.createModifyClusterMemberMessage();
			request.setHostName( failoverName);
			request.setNewHostName( newHostName);
			request.setOperation( operationCode);
			// The returned object replaces the request and is read for the outcome.
			request = hostConnection.executeMessage( request);
			if( request.isCompleted()) {
				success = true;
			} else {
				String title = getNls( "UpdateConfiguration.Error.Title");
				// The server's error message is used as a resource key prefix: an error K is shown
				// with the text under "K.Text", filled with the server's error parameters.
				String errorMessage = getNls( request.getErrorMessage() + ".Text", (Object[]) request.getErrorParameters());
				JOptionPane.showMessageDialog( adminMain.getFrame(), errorMessage, title, JOptionPane.ERROR_MESSAGE);
			}
		} catch( OperationNotPermitted e) {
			adminMain.operationNotPermitted( hostConnection);
		} catch( IOException e) {
			adminMain.lostConnection( hostConnection);
		}
		return success;
	}
}
