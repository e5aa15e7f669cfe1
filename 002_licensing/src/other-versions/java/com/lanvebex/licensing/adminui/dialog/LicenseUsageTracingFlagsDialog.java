/*
 * Fetches the license usage tracing flags from the host, shows one check box per flag grouped by
 * editor, and sends the changes back when OK is pressed. showDialog runs the fetch through
 * hostConnection.executeTask and keeps each flag's starting state in activeRefs. If executeTask
 * returns false, nothing is shown. The check boxes write straight into the fetched
 * LicenseUsageTracingFlag objects, so onOKButton compares them with the snapshot and sends
 * select-all, unselect-all or the full list. Without full access the boxes and the select buttons
 * are disabled and no request is sent; in read-only mode only OK is offered.
 */
package com.lanvebex.licensing.adminui.dialog;

import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsageTracingFlags;
import com.lanvebex.licensing.admin.interfaces.ISetLicenseUsageTracingFlags;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.data.LicenseUsageTracingFlag;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.util.Misc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;

public class LicenseUsageTracingFlagsDialog extends AdminUIDialog {
	private JDialog parent;
	private JButton selectAllButton;
	private JButton unselectAllButton;
	private JPanel centerPanel;
	private JPanel buttonPanel;
	private JPanel checkBoxPanel;
	/**
	 * Receives focus in windowOpened. It stays null when there are no flags.
	 */
	private TracingFlagCheckBox firstCheckBox;
	private LicenseUsageTracingFlag[] tracingFlags;
	/**
	 * Holds the active state of each flag as fetched, indexed like tracingFlags, so onOKButton can
	 * detect edits.
	 */
	private boolean[] activeRefs;
	private boolean activeForAll;
	/**
	 * Sets the minimum dialog width: 300 by default, or the button row's width plus 38 when the
	 * buttons are shown.
	 */
	int buttonPanelWidth;
	private HostConnection hostConnection;

	public LicenseUsageTracingFlagsDialog(AdminMain main, JDialog parent, HostConnection hostConnection) {
		super(main, "LicenseUsageTracingFlags");
		this.parent = parent;
		this.hostConnection = hostConnection;
	}

	public void showDialog() {
		IGetLicenseUsageTracingFlags request = getMessageFactory()
				.createMessage(IGetLicenseUsageTracingFlags.class);

		// The fields are filled inside the task. When executeTask returns false, the method
		// returns before building any UI.
		if (!hostConnection.executeTask(() -> {
			IGetLicenseUsageTracingFlags response = hostConnection.executeMessage(request);
			activeForAll = response.isTracingForAll();
			tracingFlags = response.getTracingFlags();
			activeRefs = new boolean[tracingFlags.length];
			for (int i = 0; i < tracingFlags.length; i++) {
				activeRefs[i] = tracingFlags[i].isActive();
			}
		}))
			return;

		boolean fullAccess = hostConnection.isFullAccess();

		checkBoxPanel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		checkBoxPanel.setLayout(layout);
		GridBagConstraints c = new GridBagConstraints();

		c.weighty = 0.0;
		c.weightx = 1.0;

		int row = 0;

		if (tracingFlags.length > 0) {
			c.anchor = GridBagConstraints.WEST;

			// Each pass takes the run of flags starting at index0 that share one editor ID, giving
			// the range [index1, index2). Only consecutive equal IDs are grouped, so an editor
			// that reappears later starts a new group. If no different editor follows, index2
			// stays at the array length.
			UID lastEditor = tracingFlags[0].getEditorId();
			int index0 = 0;
			while (true) {
				int index1 = index0, index2 = tracingFlags.length;
				for (int index = index0 + 1; index < tracingFlags.length; index++) {
					UID editor = tracingFlags[index].getEditorId();
					if (!lastEditor.equals(editor)) {
						index1 = index0;
						index2 = index;
						lastEditor = editor;
						break;
					}
				}

				int row2 = row;

				// An editor heading is added only when the run is not the whole array, so a list
				// with a single editor shows no heading. row2 moves past the heading so the right
				// column starts below it.
				if (index1 != 0 || index2 != tracingFlags.length) {
					c.insets = new Insets(10, 1, 3, 1);

					c.gridx = 0;
					c.gridy = row++;
					c.gridwidth = 2;
					c.gridheight = 1;
					c.fill = GridBagConstraints.NONE;
					JLabel editorName = new JLabel(tracingFlags[index1].getEditorName());
					layout.setConstraints(editorName, c);
					checkBoxPanel.add(editorName);
					row2++;
				}

				c.insets = new Insets(1, 10, 1, 1);

				c.gridx = 0;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.fill = GridBagConstraints.HORIZONTAL;
				// Runs of more than five flags are split into two columns, with the left part
				// ending at index3. For example, 8 flags put 4 on each side, starting at index1 +
				// 4. When Misc.bitsSet(count, 1) holds, the left column takes one extra. Runs of
				// five or fewer stay in one column.
				int index3 = index2;
				int count = index2 - index1;
				if (count > 5) {
					index3 = index1 + count / 2;
					if (Misc.bitsSet(count, 1))
						index3++;
				}
				for (int index = index1; index < index3; index++) {
					c.gridy = row++;

					TracingFlagCheckBox checkBox = new TracingFlagCheckBox(tracingFlags[index], fullAccess);
					layout.setConstraints(checkBox, c);
					if (firstCheckBox == null)
						firstCheckBox = checkBox;
					checkBoxPanel.add(checkBox);
				}

				// The right column restarts at row2 so it sits beside the left one. Afterwards,
				// row continues from where the left column ended.
				int row3 = row;
				row = row2;

				c.gridx = 1;
				for (int index = index3; index < index2; index++) {
					c.gridy = row++;

					TracingFlagCheckBox checkBox = new TracingFlagCheckBox(tracingFlags[index], fullAccess);
					layout.setConstraints(checkBox, c);
					checkBoxPanel.add(checkBox);
				}

				row = row3;
				index0 = index2;
				if (index0 >= tracingFlags.length) {
					// Filler label takes the remaining vertical space
					c.weighty = 1.0;
					c.gridy = row++;
					JLabel fill = new JLabel();
					layout.setConstraints(fill, c);
					checkBoxPanel.add(fill);
					break;
				}
			}
		}

		// Simple scroll mode repaints the whole viewport on each scroll instead of blitting.
		JScrollPane scrolledPane = new JScrollPane(checkBoxPanel);
		scrolledPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrolledPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrolledPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

		centerPanel = new JPanel();

		buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		buttonPanelWidth = 300;

		// With no flags and tracing not active for all, centerPanel stays empty and only the top
		// text is shown.
		if (tracingFlags.length > 0 || activeForAll) {
			selectAllButton = new JButton(getNls("SelectAll.Text"));
			selectAllButton.setName("SelectAll");
			if (fullAccess)
				selectAllButton.addActionListener(event -> modifyCheckBoxes(true));
			else
				selectAllButton.setEnabled(false);
			buttonPanel.add(selectAllButton);

			unselectAllButton = new JButton(getNls("UnselectAll.Text"));
			unselectAllButton.setName("UnselectAll");
			if (fullAccess)
				unselectAllButton.addActionListener(event -> modifyCheckBoxes(false));
			else
				unselectAllButton.setEnabled(false);
			buttonPanel.add(unselectAllButton);

			buttonPanelWidth = buttonPanel.getPreferredSize().width + 19 * 2;

			GridBagLayout cpLayout = new GridBagLayout();
			centerPanel.setLayout(cpLayout);
			GridBagConstraints cpC = new GridBagConstraints();

			// Without a gridy, the button row falls into the first row. The scroll pane below it
			// is in row 1 and takes all extra space.
			cpC.insets = new Insets(0, 10, 0, 0);
			cpC.fill = GridBagConstraints.NONE;
			cpC.anchor = GridBagConstraints.WEST;

			cpC.weighty = 0.0;
			cpC.weightx = 1.0;
			cpC.gridwidth = 1;
			cpC.gridheight = 1;
			cpC.gridx = 0;
			cpLayout.setConstraints(buttonPanel, cpC);
			centerPanel.add(buttonPanel);

			cpC.insets = new Insets(0, 0, 0, 0);
			cpC.fill = GridBagConstraints.BOTH;

			cpC.weighty = 1.0;
			cpC.gridy = 1;
			cpLayout.setConstraints(scrolledPane, cpC);
			centerPanel.add(scrolledPane);
		}

		JPanel centerTopComponent = new JPanel();
		centerTopComponent.setBorder(new EmptyBorder(10, 10, 10, 10));
		centerTopComponent.setLayout(new FlowLayout(FlowLayout.CENTER));
		JLabel topText = new JLabel(getNls(tracingFlags.length == 0 ? "NoTraces.Text" : "SelectTraces.Text"));
		centerTopComponent.add(topText, BorderLayout.NORTH);

		Button[] buttons = { Button.OK, Button.Cancel };
		// Read-only mode keeps only the OK button.
		if (hostConnection.isReadOnlyMode())
			buttons = Arrays.copyOf(buttons, 1);

		createAndShowDialog(parent, "LicenseUsageTracingDialog", getNls("Title"), centerTopComponent, centerPanel,
				3, buttons);
	}

	@Override
	public void windowOpened(WindowEvent event) {
		if (firstCheckBox != null)
			firstCheckBox.requestFocus();
	}

	@Override
	protected void manageDialogSize() {
		// Grows the packed size to at least buttonPanelWidth wide and 300 tall, then hands it to
		// the base sizing.
		Dimension preferredSize = dialog.getPreferredSize();
		preferredSize.width = Math.max(preferredSize.width, buttonPanelWidth);
		preferredSize.height = Math.max(preferredSize.height, 300);
		dialog.setPreferredSize(preferredSize);
		super.manageDialogSize();
	}

	/**
	 * Only TracingFlagCheckBox children change; the editor headings and the filler label are
	 * skipped. This is reached only with full access.
	 */
	private void modifyCheckBoxes(boolean selected) {
		for (Component component : checkBoxPanel.getComponents()) {
			if (component instanceof TracingFlagCheckBox)
				((TracingFlagCheckBox) component).forceSelected(selected);
		}
	}

	@Override
	protected void onOKButton() {
		// Checks whether any flag's current state differs from the fetched one. Toggling a box and
		// toggling it back counts as no change, so no request is sent.
		boolean changed = false;
		for (int index = 0; index < tracingFlags.length; index++) {
			LicenseUsageTracingFlag tracingFlag = tracingFlags[index];
			boolean active = tracingFlag.isActive();
			if (active != activeRefs[index]) {
				changed = true;
				break;
			}
		}

		// selectAll stays true only when every flag is active, and unselectAll only when none is.
		// With no flags both stay true, but changed is then false.
		boolean selectAll = true;
		boolean unselectAll = true;
		for (int i = 0; i < tracingFlags.length; i++) {
			if (tracingFlags[i].isActive())
				unselectAll = false;
			else
				selectAll = false;
		}

		// Sends the shortest form of the change: select-all is tested first, then unselect-all,
		// and otherwise the full flag array.
		if (changed && hostConnection.isFullAccess()) {
			ISetLicenseUsageTracingFlags request = getMessageFactory()
					.createMessage(ISetLicenseUsageTracingFlags.class);
			if (selectAll)
				request.selectAll();
			else if (unselectAll)
				request.unselectAll();
			else
				request.setTracingFlags(tracingFlags);
			// The result of executeTask is not checked; the dialog closes either way.
			hostConnection.executeTask(() -> hostConnection.executeMessage(request));
		}

		super.onOKButton();
	}

	/**
	 * Binds one check box to one flag object. The box is named "editorName.feature", and its full
	 * feature text is also its tooltip.
	 */
	private class TracingFlagCheckBox extends JCheckBox implements ActionListener, FocusListener {
		private LicenseUsageTracingFlag tracingFlag;

		public TracingFlagCheckBox(LicenseUsageTracingFlag tracingFlag, boolean enabled) {
			this.tracingFlag = tracingFlag;
			setName(tracingFlag.getEditorName() + "." + tracingFlag.getFeature());
			String feature = tracingFlag.getFeature();
			setToolTipText(feature);
			setText(feature);
			Dimension maxSize = getPreferredSize();
			// Caps the preferred width at 200 pixels; a longer feature name is cut off, and the
			// tooltip still shows all of it.
			maxSize.width = Math.min(maxSize.width, 200);
			setPreferredSize(maxSize);
			setSelected(tracingFlag.isActive());
			setEnabled(enabled);
			// Disabled boxes get no action listener, so they never write to their flag.
			if (enabled)
				addActionListener(this);
			addFocusListener(this);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if (event.getSource() == this)
				tracingFlag.setActive(isSelected());
		}

		/**
		 * setSelected does not fire action events, so the flag is updated here directly. Without
		 * this, Select All would change only what is displayed.
		 */
		public void forceSelected(boolean selected) {
			setSelected(selected);
			tracingFlag.setActive(selected);
		}

		@Override
		public void focusGained(FocusEvent event) {
			// getBounds is in parent coordinates, but scrollRectToVisible expects the component's
			// own, hence the origin is moved to 0,0. This keeps a box reached by keyboard visible
			// in the scroll pane.
			Rectangle box = getBounds();
			box.y = 0;
			box.x = 0;
			scrollRectToVisible(box);
		}

		@Override
		public void focusLost(FocusEvent event) {
		}
	}
}
