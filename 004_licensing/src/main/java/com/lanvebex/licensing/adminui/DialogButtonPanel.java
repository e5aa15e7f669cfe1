package com.lanvebex.licensing.adminui;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The row of buttons at the bottom of a dialog, one button per label key, right-aligned. A button's
 * text is the NLS entry {@code Dialog.<key>.Title} and its name is the key; the caller adds the
 * listeners.
 */
@SuppressWarnings("serial")
public class DialogButtonPanel extends JPanel {

	private final JButton[] buttons;

	public DialogButtonPanel(AdminMain adminMain, String[] labelKeys) {
		super(new FlowLayout(FlowLayout.RIGHT));
		buttons = new JButton[labelKeys.length];
		for (int i = 0; i < labelKeys.length; i++) {
			buttons[i] = new JButton(AdminMain.getNls("Dialog." + labelKeys[i] + ".Title"));
			buttons[i].setName(labelKeys[i]);
			add(buttons[i]);
		}
	}

	/**
	 * @return the buttons in the order of the label keys given to the constructor
	 */
	public JButton[] getButtons() {
		return buttons.clone();
	}
}
