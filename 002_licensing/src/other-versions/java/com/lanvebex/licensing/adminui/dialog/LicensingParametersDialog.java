/*
 * Edits a copy of the licensing parameters in a grid of labels and text fields and records whether
 * OK was accepted. setCurrentParameters must be called before showDialog; it builds new
 * LicensingParameter objects from the given ones. Text field callbacks go through testAndValuate,
 * which writes valid integers into the copy, turns bad entries red and disables OK while any field
 * is red. In read-only mode the fields cannot be edited, only OK is shown and isOKSelected stays
 * false.
 */
package com.lanvebex.licensing.adminui.dialog;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.swing.TextField;
import com.lanvebex.licensing.data.LicensingParameter;
import com.lanvebex.licensing.data.LicensingParameters;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class LicensingParametersDialog extends AdminUIDialog {
	private JPanel contentPanel;
	private JDialog parent;
	private LicensingParameters newParameters;
	private boolean fullAccess;
	/**
	 * Set only with full access, so a caller can tell an accepted edit from a cancel or a
	 * read-only view.
	 */
	private boolean okSelected;

	public LicensingParametersDialog(AdminMain main, JDialog parent, boolean readOnly) {
		super(main, "LicensingParameters");
		this.parent = parent;
		fullAccess = !readOnly;
	}

	public void setCurrentParameters(LicensingParameters parameters) {
		newParameters = new LicensingParameters();
		for (Iterator<LicensingParameter> i = parameters.iterator(); i.hasNext();) {
			LicensingParameter parameter = i.next();
			newParameters.add(new LicensingParameter(parameter.getName(), parameter.getMinValue(),
					parameter.getMaxValue(), parameter.getValue()));
		}
	}

	public LicensingParameters getNewLicensingParameters() {
		return newParameters;
	}

	public boolean isOKSelected() {
		return okSelected;
	}

	public void showDialog() {
		contentPanel = new JPanel();
		GridLayout layout = new GridLayout(newParameters.size(), 2);
		layout.setHgap(5);
		layout.setVgap(3);
		contentPanel.setLayout(layout);
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

		for (Iterator<LicensingParameter> i = newParameters.iterator(); i.hasNext();) {
			LicensingParameter parameter = i.next();
			// The tooltip text comes from the parameter's ".ShortHelp" entry, filled with its min
			// and max values.
			String text = getNls(parameter.getName() + ".ShortHelp", parameter.getMinValue(), parameter.getMaxValue());
			JLabel label = new JLabel(getNls(parameter.getName() + ".Title"));
			// The field carries the parameter name so testAndValuate can find the parameter
			// through getName. The same check is registered in two of the TextField callbacks.
			JTextField value = new TextField(parameter.getName(), String.valueOf(parameter.getValue()), 0,
					this::testAndValuate, null, this::testAndValuate);
			label.setToolTipText(text);
			value.setToolTipText(text);
			value.setEditable(fullAccess);
			contentPanel.add(label);
			contentPanel.add(value);
		}

		Button[] buttons = { Button.OK, Button.Cancel };
		if (!fullAccess)
			buttons = Arrays.copyOf(buttons, 1);

		createAndShowDialog(parent, "LicensingParametersDialog", getNls("Title"),
				fullAccess ? new JLabel(getNls("Warning.Text")) : null, contentPanel, false, buttons);
	}

	@Override
	protected void onOKButton() {
		if (fullAccess)
			okSelected = true;
		super.onOKButton();
	}

	/**
	 * Adapts the two-argument callback; whether focus was lost makes no difference.
	 */
	private void testAndValuate(JTextField component, boolean isLostFocus) {
		testAndValuate(component);
	}

	private void testAndValuate(JTextField component) {
		if (fullAccess) {
			// A field whose name matches no parameter is left uncoloured, but it still takes part
			// in the OK check below.
			LicensingParameter parameter = newParameters.get(component.getName());
			if (parameter != null) {
				Color color = Color.red;
				try {
					String sValue = component.getText();
					// A NumberFormatException from parsing, such as for "12a", is an
					// IllegalArgumentException, so it leaves the colour red and the stored value
					// unchanged. Any IllegalArgumentException from setValue has the same effect.
					int value = Integer.parseInt(sValue);
					parameter.setValue(value);
					color = Color.black;
				} catch (IllegalArgumentException error) {
				}
				component.setForeground(color);
			}

			boolean enableOK = true;
			// Every field is scanned, not just the edited one, so OK is enabled only when no field
			// is red. The reference comparison works because the colour is always set from the
			// Color.red constant.
			for (int i = 0; i < contentPanel.getComponentCount(); i++) {
				Component child = contentPanel.getComponent(i);
				if (child instanceof JTextField && child.getForeground() == Color.red) {
					enableOK = false;
					break;
				}
			}
			okButton.setEnabled(enableOK);

		}
	}
}
