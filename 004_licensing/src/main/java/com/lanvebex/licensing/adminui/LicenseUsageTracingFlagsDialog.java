/*
 * Fetches the license usage tracing flags from the host, keeps a snapshot of each flag's active
 * state, and shows them in a modal dialog as check boxes grouped by editor, with optional Select
 * All and Unselect All buttons. Each TracingFlagCheckBox writes its state straight into its
 * element of the shared tracingFlags array. On OK, the dialog compares that array with the
 * snapshot and sends a set message only when something changed and the connection is writable.
 * showDialog must run first, because it fills every field the handlers read. OK and Cancel both
 * store the dialog size in preferences, and the next showDialog reuses it.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsageTracingFlags;
import com.lanvebex.licensing.admin.interfaces.ISetLicenseUsageTracingFlags;
import com.lanvebex.licensing.data.LicenseUsageTracingFlag;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;

/**
 * Dialog for customization of license usage traces.
 */
public class LicenseUsageTracingFlagsDialog extends AdminUIDialog implements ActionListener {

	private JDialog licenseUsageTracingFlagsDialog;
	/**
	 * Holds OK and, outside read-only mode, Cancel; index 0 is always OK and is also the default
	 * button.
	 */
	private JButton[] dialogButtons;
	private DialogButtonPanel buttonsPanel;
	private JDialog parent;
	private JButton selectAllButton;
	private JButton unselectAllButton;
	private JPanel centerPanel;
	private JPanel buttonPanel;
	private JPanel checkBoxPanel;
	/**
	 * The first check box created, used only to receive the initial focus; it stays null when
	 * there are no flags.
	 */
	private TracingFlagCheckBox firstCheckBox;
	
	/**
	 * Filled from the host reply; the check boxes change the active state of these same objects in
	 * place.
	 */
	private LicenseUsageTracingFlag[] tracingFlags;
	/**
	 * Active states captured right after loading, where index i matches tracingFlags[i];
	 * okPerformed compares them with the current states to detect changes.
	 */
	private boolean[] activeRefs;
	/**
	 * Reported by the host; used only to decide whether the select buttons and the scroll pane are
	 * shown.
	 */
	private boolean activeForAll;
	
	/**
	 * Used to fetch the flags, to check read-only mode and to send the changes.
	 */
	private HostConnection hostConnection;	
	
	/**
	 * Constructor.
	 */ 
	public LicenseUsageTracingFlagsDialog(AdminMain adminMain, JDialog parent, HostConnection hostConnection) {
		super(adminMain, "LicenseUsageTracingFlags");
		
		// Kept as the owner of the modal dialog and as the reference for centering it.
		this.parent = parent;
		this.hostConnection = hostConnection;
	}

	/**
	 * Shows the dialog.
	 */
	public void showDialog() {
		// Get the license usage tracing flags ...
		IGetLicenseUsageTracingFlags message = getMessageFactory().createGetLicenseUsageTracingFlagsMessage();

		try {
			// The call returns the reply message, so the variable is reassigned before the flags
			// are read from it.
			message = hostConnection.executeMessage(message);
			activeForAll = message.isTracingForAll();
			tracingFlags = message.getTracingFlags();
			activeRefs = new boolean[tracingFlags.length];
			for (int i = 0; i < tracingFlags.length; i++) {
				activeRefs[i] = tracingFlags[i].isActive();
			}
		} catch (OperationNotPermitted e) {
			adminMain.operationNotPermitted(hostConnection);
			return;			
		} catch (IOException e) {
			adminMain.lostConnection(hostConnection);
			return;
		}

		boolean readWrite = !hostConnection.isReadOnlyMode();  

		// Create the dialog buttons ...
		final String[] names = { "OK", "Cancel" };
		// In read-only mode only OK exists, and it is the only component registered with this
		// listener, since the select buttons get none and check boxes use their own.
		// actionPerformed therefore matches dialogButtons[0] first and never reads
		// dialogButtons[1].
		if (readWrite) {
			buttonsPanel = new DialogButtonPanel(getAdminMain(), names);
		} else {
			final String[] emergencyNames = { "OK" };
			buttonsPanel = new DialogButtonPanel(getAdminMain(), emergencyNames);
		}
		dialogButtons = buttonsPanel.getButtons();
		for (int i = 0; i < dialogButtons.length; i++) {
			dialogButtons[i].addActionListener(this);
		}
		
		// Create and fill the check box panel ...
		checkBoxPanel = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		checkBoxPanel.setLayout(gbl);
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.weighty = 0.0;
		constraints.weightx = 1.0;

		int ygIndex = 0; // Current line in the panel.
		
		// Groups are runs of consecutive flags with equal editor ids, so one editor's flags placed
		// apart form separate groups, each with its own label. For ids A, A, B, the first pass
		// finds that index 2 differs and builds group [0,2); the second pass builds [2,3). The
		// loop ends through the break after the last group.
		if (tracingFlags.length > 0) {
			constraints.anchor = GridBagConstraints.WEST;
			// Editor id of the group being scanned; at a boundary it moves to the next group's id
			// before the next pass.
			UID gid = tracingFlags[0].getEditorId();
			int ngLeftIndex = 0;
			while (true) {
				// Find the end of the current editor group ...
				int ngRightIndex = tracingFlags.length;
				int ngCurIndex = ngLeftIndex + 1;
				// Row where this group's check boxes start; it moves down one when a label is
				// added, so the right column also starts under the label.
				int ygStart = ygIndex; // First line of the check boxes of the group.
				
				while (ngCurIndex < tracingFlags.length) {
					// If different group ...
					if (!gid.equals(tracingFlags[ngCurIndex].getEditorId())) {
						ngRightIndex = ngCurIndex;
						gid = tracingFlags[ngCurIndex].getEditorId();
						break;
					}
					ngCurIndex++;							
				}
				
				// The label is left out only when a single group covers the whole array.
				if (ngRightIndex == tracingFlags.length && ngLeftIndex == 0) {
					// Only one group, no need of a label ...
				} else {
					constraints.insets = new Insets(10, 1, 3, 1);
					constraints.gridx = 0;
					constraints.gridy = ygIndex++;
					constraints.gridwidth = 2;
					constraints.gridheight = 1;
					constraints.fill = GridBagConstraints.NONE;
					JLabel label = new JLabel(tracingFlags[ngLeftIndex].getEditorName());
					gbl.setConstraints(label, constraints);
					checkBoxPanel.add(label);		

					ygStart++;					
				}
				
				constraints.insets = new Insets(1, 10, 1, 1);
				constraints.gridx = 0;
				constraints.gridwidth = 1;
				constraints.gridheight = 1;
				constraints.fill = GridBagConstraints.HORIZONTAL;
				// Groups of more than five flags are split into two columns, and the left column
				// gets the larger half. For 7 flags the delimiter is left + 3 + 1, so 4 go left
				// and 3 go right; a group of 5 stays in one column.
				int delimiter = ngRightIndex;
				int ngLength = ngRightIndex - ngLeftIndex;
				if (ngLength > 5) {
					delimiter = ngLeftIndex + ngLength / 2;
					if (ngLength % 2 == 1) {
						delimiter = delimiter + 1;
					}
				}
				for (int i = ngLeftIndex; i < delimiter; i++) {
					constraints.gridy = ygIndex++;
					TracingFlagCheckBox checkBox = new TracingFlagCheckBox(tracingFlags[i], readWrite);
					gbl.setConstraints(checkBox, constraints);

					if (firstCheckBox == null) {
						firstCheckBox = checkBox;
					}
					
					checkBoxPanel.add(checkBox);					
				}

				// The right column restarts at the group's first row. Afterwards ygIndex returns
				// to the row after the left column, which is never shorter than the right one.
				int saveYgi = ygIndex;
				ygIndex = ygStart;
				constraints.gridx = 1;
				for (int i = delimiter; i < ngRightIndex; i++) {
					constraints.gridy = ygIndex++;
					TracingFlagCheckBox checkBox = new TracingFlagCheckBox(tracingFlags[i], readWrite);
					gbl.setConstraints(checkBox, constraints);
					checkBoxPanel.add(checkBox);					
				}
				ygIndex = saveYgi;
								
				// Prepare a new group ...
				ngLeftIndex = ngRightIndex;
				if (ngLeftIndex < tracingFlags.length) {
					continue;
				}
	
				// After the last group, an empty label with vertical weight 1 takes the spare
				// height and keeps the check boxes packed at the top.
				constraints.weighty = 1.0;
				constraints.gridy = ygIndex++;
				JLabel label = new JLabel();
				gbl.setConstraints(label, constraints);
				checkBoxPanel.add(label);
				break;
			}		
		}
	
		// Create the scroll pane that contains the panel with the check boxes ...
		JScrollPane scrollPane = new JScrollPane(checkBoxPanel);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

		centerPanel = new JPanel();
		buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		// Based on a 2 columns 300 wide check box panel (+ scroll bar) ...
		int wdt = 300;

		// With no flags and no tracing for all, the center panel stays empty, and neither the
		// select buttons nor the scroll pane are added.
		if (tracingFlags.length > 0 || activeForAll) {
			selectAllButton = new JButton(getNls("SelectAll.Text"));
			selectAllButton.setName("SelectAll");
			if (readWrite) {
				selectAllButton.addActionListener(this);
			} else {
				selectAllButton.setEnabled(false);
			}
			buttonPanel.add(selectAllButton);
					
			unselectAllButton = new JButton(getNls("UnselectAll.Text"));
			unselectAllButton.setName("UnselectAll");
			if (readWrite) {
				unselectAllButton.addActionListener(this);
			} else {
				unselectAllButton.setEnabled(false);
			}
			buttonPanel.add(unselectAllButton);
			
			// Fix the minimal width of the dialog ...
			wdt = buttonPanel.getPreferredSize().width + 38;

			gbl = new GridBagLayout();
			centerPanel.setLayout(gbl);
			constraints = new GridBagConstraints();
			constraints.insets = new Insets(0, 10, 0, 0);
			constraints.fill = GridBagConstraints.NONE;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.weighty = 0.0;
			constraints.weightx = 1.0;
			constraints.gridwidth = 1;
			constraints.gridheight = 1;
			constraints.gridx = 0;
			gbl.setConstraints(buttonPanel, constraints);
			centerPanel.add(buttonPanel);		

			constraints.insets = new Insets(0, 0, 0, 0);
			constraints.fill = GridBagConstraints.BOTH;
			constraints.weighty = 1.0;
			constraints.gridy = 1;
			gbl.setConstraints(scrollPane, constraints);
			centerPanel.add(scrollPane);		
		}
		
		JPanel topPanel = new JPanel();
		topPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		topPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		JLabel label2 = new JLabel(getNls((tracingFlags.length == 0) ? "NoTraces.Text" : "SelectTraces.Text"));
		topPanel.add(label2, BorderLayout.NORTH);
		
		// Create the dialog ...
		licenseUsageTracingFlagsDialog = new JDialog(parent, getNls("Title"), true);
		licenseUsageTracingFlagsDialog.setName("LicenseUsageTracingDialog");
		licenseUsageTracingFlagsDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		licenseUsageTracingFlagsDialog.setResizable(true);
		
		licenseUsageTracingFlagsDialog.getContentPane().add(topPanel, BorderLayout.NORTH);
		licenseUsageTracingFlagsDialog.getContentPane().add(centerPanel, BorderLayout.CENTER);
		licenseUsageTracingFlagsDialog.getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
		// Pressing Enter triggers OK.
		licenseUsageTracingFlagsDialog.getRootPane().setDefaultButton(dialogButtons[0]);

		// Manage the size ...
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension screenSize = toolkit.getScreenSize();
		Dimension preferredSize = licenseUsageTracingFlagsDialog.getPreferredSize();
		int ht = 300;
		// The preferred size is raised to at least wdt by 300 and then cut to the screen size; a
		// preferred 250 by 200 with wdt 300 becomes 300 by 300.
		if (preferredSize.width < wdt || preferredSize.height < ht) {
			if (preferredSize.width < wdt) {
				preferredSize.width = wdt;
			}
			if (preferredSize.height < ht) {
				preferredSize.height = ht;
			}
			licenseUsageTracingFlagsDialog.setPreferredSize(preferredSize);
		}
		if (preferredSize.width > screenSize.width || preferredSize.height > screenSize.height) {
			preferredSize.width = Math.min(preferredSize.width, screenSize.width);
			preferredSize.height = Math.min(preferredSize.height, screenSize.height);
			licenseUsageTracingFlagsDialog.setPreferredSize(preferredSize);
		}
		
		// A size saved by a previous OK or Cancel replaces the computed one entirely. The default
		// "0" fails the test, so the dialog is packed to its preferred size instead.
		int w = Integer.parseInt(getPreference("TracingFlagsDialog.Width", "0")); 
		int h = Integer.parseInt(getPreference("TracingFlagsDialog.Height", "0"));
		if (w > 0 && h > 0) {
			licenseUsageTracingFlagsDialog.setSize(w, h);
		} else {
			licenseUsageTracingFlagsDialog.pack();
		}
		licenseUsageTracingFlagsDialog.setLocationRelativeTo(parent);
		
		// Focus is requested before the dialog is shown; TracingFlagCheckBox.focusGained then
		// scrolls the box into view if needed.
		if (firstCheckBox != null) {
			firstCheckBox.requestFocus();			
		}
		// The dialog is modal, so this call blocks until something disposes it.
		licenseUsageTracingFlagsDialog.setVisible(true);
	}
	
	/**
	 * Selects or unselects all check boxes depending on aSelectAll.
	 */
	private void modifyCheckBoxes(boolean aSelectAll) {
		// The type test skips the group labels. forceSelected changes both the box and its flag,
		// because setSelected alone fires no action event.
		Component[] comps = checkBoxPanel.getComponents();
		for (Component comp : comps) {
			if (comp instanceof TracingFlagCheckBox) {
				((TracingFlagCheckBox)comp).forceSelected(aSelectAll);
			}
		}
	}
	
	/**
	 * Process button events.
	 */
	public void actionPerformed(ActionEvent e) {
		// The source is compared by identity with the buttons created in showDialog; check boxes
		// never reach here, because each is registered only with itself.
		if (e.getSource() instanceof AbstractButton) {
			AbstractButton button = (AbstractButton)e.getSource();
			if (button == dialogButtons[0]) {
				okPerformed();
			} else if (button == dialogButtons[1]) {
				cancelPerformed();
			} else if (button == selectAllButton) {
				modifyCheckBoxes(true);
			} else if (button == unselectAllButton) {
				modifyCheckBoxes(false);
			}
		}
	}

	/**
	 * The OK button was pressed.
	 */
	private void okPerformed() {
		// Has something changed?
		boolean changed = false;
		// The check boxes have already written their states into tracingFlags, so any difference
		// from the snapshot means the user changed something.
		for (int i = 0; i < tracingFlags.length; i++) {
			if (tracingFlags[i].isActive() != activeRefs[i]) {
				changed = true;
				break;
			}
		}

		// Both stay true for an empty array, but then changed is false and nothing is sent. If
		// every flag is on, selectAll is used; if every flag is off, unselectAll is used;
		// otherwise the full flag array is sent.
		boolean selectAll = true;
		boolean unselectAll = true;
		for (int i = 0; i < tracingFlags.length; i++) {
			if (tracingFlags[i].isActive()) {
				unselectAll = false;
			} else {
				selectAll = false;
			}			
		}

		// If something changed ...
		if (changed && !hostConnection.isReadOnlyMode()) {
			ISetLicenseUsageTracingFlags message = getMessageFactory().createSetLicenseUsageTracingFlagsMessage();
			if (selectAll) {
				message.selectAll();
			} else if (unselectAll) {
				message.unselectAll(); 
			} else {
				message.setTracingFlags(tracingFlags);
			}
			
			// Failures are reported through adminMain, but the dialog still closes below.
			try {
				hostConnection.executeMessage(message);
			} catch (OperationNotPermitted e) {
				adminMain.operationNotPermitted(hostConnection);
			} catch (IOException e) {
				adminMain.lostConnection(hostConnection);
			}
		}

		// Reuses the cancel path, so the size is saved and the dialog disposed in both cases.
		cancelPerformed();
	}

	/**
	 * Cancel/Hide the dialog.
	 */
	private void cancelPerformed() {
		// The saved width and height are read back by the next showDialog to restore the dialog's
		// dimensions.
		Dimension size = licenseUsageTracingFlagsDialog.getSize();
		setPreference("TracingFlagsDialog.Width", String.valueOf(size.width));
		setPreference("TracingFlagsDialog.Height", String.valueOf(size.height));
		licenseUsageTracingFlagsDialog.dispose();
	}
		
	/**
	 * Check box that edits a tracing flag.
	 */
	private class TracingFlagCheckBox extends JCheckBox implements ActionListener, FocusListener {
		/**
		 * The flag object shared with the dialog's tracingFlags array; this box updates its active
		 * state.
		 */
		private LicenseUsageTracingFlag tracingFlag;
		
		/**
		 * Constructor.
		 * Adds 'this' as its own action listener if readWrite is true.
		 */
		public TracingFlagCheckBox(LicenseUsageTracingFlag tracingFlag, boolean readWrite) {
			this.tracingFlag = tracingFlag;
			// The component name is the editor name, a dot and the feature.
			this.setName(tracingFlag.getEditorName() + "." + tracingFlag.getFeature());
			String str = tracingFlag.getFeature();
			setToolTipText(str);
			setText(str);
			Dimension size = getPreferredSize();
			// Width is capped at 200 pixels; a longer feature name is cut off in the box but shown
			// in full in the tool tip.
			if (size.width > 200) {
				size.width = 200;
				setPreferredSize(size);
			}
			setSelected(tracingFlag.isActive());
			// In read-only mode the box is disabled and gets no action listener, so its flag never
			// changes; the focus listener is added in both modes.
			setEnabled(readWrite);

			if (readWrite) {
				addActionListener(this);
			}
			addFocusListener(this);
		}

		/**
		 * This method is called when the check box is toggled ('this' must belong to readWrite check boxes).
		 * Sets the field of the tracing flag master object according to the check box status. 
		 */
		public void actionPerformed(ActionEvent aAe) {
			// Only this box's own events update its flag, keeping the flag equal to the box's
			// state.
			if (aAe.getSource() == this) {
				tracingFlag.setActive(isSelected());
			}
		}
		
		/**
		 * This method is called when the select all or unselect all button is pressed.
		 * Sets the check box selected status and the field of the tracing flag master object
		 * according to select. 
		 */
		public void forceSelected(boolean select) {
			// setSelected fires no action event, so the flag is set directly to keep both in step.
			this.setSelected(select);
			tracingFlag.setActive(select);
		}

		public void focusGained(FocusEvent aE) {
			// The box sits in the panel, whose parent is the scroll pane's viewport when the panel
			// is scrolled; otherwise nothing happens.
			Container c = getParent(); // In the interior panel ...
			c = c.getParent(); // In the scroll pane ...
			if (c instanceof JViewport) {
				// The box bounds are in panel coordinates, the same space as the viewport's view
				// rectangle.
				Rectangle rect1 = getBounds();
				JViewport vport = (JViewport)c;
				Rectangle rect2 = vport.getViewRect();
				// If not in the visible rectangle ...
				if (!rect2.contains(rect1)) {
					// Get the outcode of the check box location.
					int state = rect2.outcode(rect1.getLocation());
					int dx = 0;
					int dy = 0;
					// Left of the visible rectangle ...
					if ((state & Rectangle2D.OUT_LEFT) > 0) {
						// A box to the left gives a negative dx that aligns its left edge with the
						// view's left; a box to the right aligns its right edge with the view's
						// right.
						dx = rect1.x - rect2.x;
					// Right of the visible rectangle ...
					} else if ((state & Rectangle2D.OUT_RIGHT) > 0) {
						dx = (rect1.x + rect1.width) - (rect2.x + rect2.width);
					}
					// With a view rectangle at y 0 and height 100, a box at y 110 and height 20 is
					// OUT_BOTTOM. dy is then 130 minus 100, or 30, so the view moves to y 30 and
					// the box's bottom meets the view's bottom.
					if ((state & Rectangle2D.OUT_TOP) > 0) {
						dy = rect1.y - rect2.y;
					} else if ((state & Rectangle2D.OUT_BOTTOM) > 0) {
						dy = (rect1.y + rect1.height) - (rect2.y + rect2.height);						
					}
					if (dx != 0 || dy != 0) {
						Point pt = new Point(rect2.x + dx, rect2.y + dy);
						vport.setViewPosition(pt);
					}
				}
			}
		}
		/**
		 * Losing focus needs no action.
		 */
		public void focusLost(FocusEvent e) {
			
		}
	}
}
