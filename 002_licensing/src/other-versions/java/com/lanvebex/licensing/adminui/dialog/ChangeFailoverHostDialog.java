/*
 * Shows a dialog that lets the user pick one of four actions for a failover cluster member and
 * sends that choice to the server. showDialog builds four radio buttons and two text fields.
 * updateFields keeps one radio selected at a time and enables only the text field that the chosen
 * action uses. On OK, onOKButton may first ask for confirmation. It then calls
 * updateConfiguration, which sends an IModifyClusterMember message with an operation code and a
 * new host name, and closes the dialog only if the server reports completion.
 */
package com.lanvebex.licensing.adminui.dialog;

import com.lanvebex.licensing.admin.interfaces.IModifyClusterMember;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.data.ComputerId;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class ChangeFailoverHostDialog extends AdminUIDialog {
    private JPanel          contentPanel;
    private JLabel          serverName;
    private JLabel          serverId;
    private JRadioButton    changeComputerName;
    private JRadioButton    updateComputerId;
    private JRadioButton    replaceComputer;
    private JRadioButton    repairComputer;
    private JTextField      newComputerName;
    private JTextField      newComputer;
    
	private JDialog         parent;
	private String          failoverName;
	private ComputerId      failoverId;
	private HostConnection  hostConnection;
	/**
	 * Both colours are captured in showDialog. A field that is not editable gets the panel
	 * background, so it looks inactive; an editable field gets the text field's default
	 * background.
	 */
	private Color           disabledEditorColor;
	private Color           enabledEditorColor;
	/**
	 * Set inside the lambda passed to executeTask, since a lambda cannot assign a local variable;
	 * updateConfiguration returns it after executeTask returns.
	 */
	private boolean         updateResult;
	

	public ChangeFailoverHostDialog(AdminMain adminMain, JDialog parent, HostConnection hostConnection, String failoverName, ComputerId failoverId) {
		super(adminMain, "ChangeFailoverHost");
		this.parent = parent;
		this.hostConnection = hostConnection;
		this.failoverName = failoverName;
		this.failoverId = failoverId;

	}

	public void showDialog() {
		JLabel              serverNameLabel = new JLabel(getNls("ServerName.Title"));
		serverName = new JLabel(failoverName);
		
		JLabel              serverIdLabel   = new JLabel(getNls("ServerId.Title"));
		serverId = new JLabel(String.valueOf(failoverId));

		changeComputerName = new JRadioButton(getNls("ChangeComputerName.Title"));
		changeComputerName.addActionListener(e -> updateFields(changeComputerName));
		changeComputerName.setName("ChangeComputerName");
		changeComputerName.setToolTipText(getNls("ChangeComputerName.ShortHelp", failoverName));

		updateComputerId = new JRadioButton(getNls("UpdateComputerId.Title"));
		updateComputerId.addActionListener(e -> updateFields(updateComputerId));
		updateComputerId.setName("UpdateComputerId");
		updateComputerId.setToolTipText(getNls("UpdateComputerId.ShortHelp", failoverName));

		replaceComputer = new JRadioButton(getNls("ReplaceComputer.Title"));
		replaceComputer.addActionListener(e -> updateFields(replaceComputer));
		replaceComputer.setName("ReplaceComputer");
		replaceComputer.setToolTipText(getNls("ReplaceComputer.ShortHelp", failoverName));

		repairComputer = new JRadioButton(getNls("RepairComputer.Title"));
		repairComputer.addActionListener(e -> updateFields(repairComputer));
		repairComputer.setName("RepairComputer");
		repairComputer.setToolTipText(getNls("RepairComputer.ShortHelp", failoverName));

		newComputerName = new JTextField();
		newComputerName.setName("NewComputerName");
		newComputer = new JTextField();
		newComputer.setName("NewComputer");
		
		contentPanel = new JPanel();

		// Read before updateFields is first called, so newComputer still has its default
		// background and no editor has been recoloured yet.
		disabledEditorColor = new Color(contentPanel.getBackground().getRGB());
		enabledEditorColor  = new Color(newComputer.getBackground().getRGB());

		// Must follow the colour setup, because updateFields paints the editors with these
		// colours; it starts the dialog on the rename option.
		changeComputerName.setSelected(true);
		updateFields(changeComputerName);

		// Six rows of two columns, filled in the order the components are added: each action's
		// radio is paired with its input field, or with an empty label when the action takes no
		// input.
		GridLayout layout = new GridLayout(6, 2);
		layout.setHgap(5);
		layout.setVgap(3);
		contentPanel.setLayout(layout);
		
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

		contentPanel.add(serverNameLabel);
		contentPanel.add(serverName);
		
		contentPanel.add(serverIdLabel);
		contentPanel.add(serverId);
		
		contentPanel.add(changeComputerName);
		contentPanel.add(newComputerName);

		contentPanel.add(updateComputerId);
		contentPanel.add(new JLabel());
		
		contentPanel.add(replaceComputer);
		contentPanel.add(newComputer);
		
		contentPanel.add(repairComputer);
		contentPanel.add(new JLabel());

		createAndShowDialog(parent, "ChangeFailoverHostDialog", getNls("Title"), null, contentPanel, false, Button.OK, Button.Cancel);
	}

	@Override
    protected void onOKButton() {
	    // In read-only mode the dialog just closes and nothing is sent.
	    if (hostConnection.isReadOnlyMode()) {
	        super.onOKButton();
	    }
	    else {
	        // Updating the computer ID or replacing the computer needs an extra Yes answer unless
	        // the connection is to the cloud; choosing No or closing the prompt returns and leaves
	        // the dialog open.
	        if (!hostConnection.isCloud() && (updateComputerId.isSelected() || replaceComputer.isSelected())) {
	            if (JOptionPane.showConfirmDialog(dialog, getNls("UpdateWarning.Text"), getNls("UpdateWarning.Title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
	                return;
	            }
	        }
	        // On failure the dialog stays open so the user can correct the input.
	        if (updateConfiguration()) {
	            super.onOKButton();
	        }
	    }
	}

	@Override
	public void windowOpened(WindowEvent e) {
		// Focuses the name field because the rename option is selected when the dialog opens.
		newComputerName.requestFocus();
	}

	/**
	 * The radios are not in a ButtonGroup, so this method enforces a single selection by hand. A
	 * click that deselects a button returns here at once, which can leave no option selected;
	 * updateConfiguration then sends nothing and returns false.
	 */
	private void updateFields(JRadioButton selected) {
		if (!selected.isSelected()) {
			return;
		}

		// Only rename and replace take input, so only those two branches make an editor editable
		// and focus it.
		if (selected == changeComputerName) {
			newComputerName.setEditable(true);
			newComputerName.setOpaque(true);
			newComputerName.setBackground(enabledEditorColor);
			newComputerName.requestFocus();
			
			updateComputerId.setSelected(false);
			replaceComputer.setSelected(false);
			newComputer.setEditable(false);
			newComputer.setOpaque(false);
			newComputer.setBackground(disabledEditorColor);
			repairComputer.setSelected(false);
		}
		else if (selected == updateComputerId) {
			changeComputerName.setSelected(false);
			newComputerName.setEditable(false);
			newComputerName.setOpaque(false);
			newComputerName.setBackground(disabledEditorColor);
			replaceComputer.setSelected(false);
			newComputer.setEditable(false);
			newComputer.setOpaque(false);
			newComputer.setBackground(disabledEditorColor);
			repairComputer.setSelected(false);
		}
		else if (selected == replaceComputer) {
			changeComputerName.setSelected(false);
			newComputerName.setEditable(false);
			newComputerName.setOpaque(false);
			newComputerName.setBackground(disabledEditorColor);
			updateComputerId.setSelected(false);
			newComputer.setEditable(true);
			newComputer.setOpaque(true);
			newComputer.setBackground(enabledEditorColor);
			newComputer.requestFocus();
			repairComputer.setSelected(false);
		}
		else if (selected == repairComputer) {
			changeComputerName.setSelected(false);
			newComputerName.setEditable(false);
			newComputerName.setOpaque(false);
			newComputerName.setBackground(disabledEditorColor);
			updateComputerId.setSelected(false);
			replaceComputer.setSelected(false);
			newComputer.setEditable(false);
			newComputer.setOpaque(false);
			newComputer.setBackground(disabledEditorColor);
		}
	}

	private boolean updateConfiguration() {
		updateResult = false;
		hostConnection.executeTask(() -> {
			// The array order sets the operation codes: rename is 1, update ID is 2, replace is 3
			// and repair is 4.
			JRadioButton[] radios = new JRadioButton[] { changeComputerName, updateComputerId, replaceComputer, repairComputer };

			// Stays -1 if no radio is selected; otherwise the loop keeps the index plus one of the
			// last selected radio.
			int operation = -1;
			for (int ii = 0; ii < radios.length; ii++) {
				if (radios[ii].isSelected()) {
					operation = ii + 1;
				}
			}

			String newName = newComputerName.getText().trim();
			String compId = newComputer.getText().trim();

			if (operation > 0) {
				// For example, replace with " hostB " in the field sends "hostB", and rename sends
				// the trimmed name field; update ID and repair send an empty name.
				String newServerName = (operation == 1) ? newName : (operation == 3) ? compId : "";

				IModifyClusterMember mcm = (IModifyClusterMember)getMessageFactory().createMessage(IModifyClusterMember.class);
				mcm.setHostName(failoverName);
				mcm.setNewHostName(newServerName);
				mcm.setOperation(operation);

				IModifyClusterMember  response = (IModifyClusterMember)hostConnection.executeMessage(mcm);
				// On failure the server's error text and parameters are shown in a popup and
				// updateResult stays false.
				if (response.isCompleted()) {
					updateResult = true;
				}
				else {
					ServerPropertyDialog.errorConfigPopup(nlsPrefix, response.getErrorMessage(), response.getErrorParameters());
				}
			}
		});

		return updateResult;
	}

}
