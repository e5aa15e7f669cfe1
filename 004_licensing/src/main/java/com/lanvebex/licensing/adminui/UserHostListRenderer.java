/*
 * Renders list entries by taking the default Swing cell component and then forcing a fixed font
 * and the value's toString text. Entries found in the token table are colored by their view type:
 * pink for user names and user groups, blue for host names and host groups. Other entries keep the
 * foreground chosen by the default renderer.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Hashtable;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class UserHostListRenderer implements ListCellRenderer {
	/**
	 * The delegate supplies the selection background, border and default colors that this renderer
	 * then adjusts.
	 */
	protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

	private Font font;

	private Hashtable<String, TokenAdminView> hashtoken;

	public UserHostListRenderer(Font font,
			Hashtable<String, TokenAdminView> hashToken) {
		this.font = font;
		this.hashtoken = hashToken;
	}

	/**
	 * Method for the List Cell Renderer component
	 */
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(
				list, value, index, isSelected, cellHasFocus);

		renderer.setFont(font);
		// Replaces the delegate's text with toString, so value must not be null.
		renderer.setText(value.toString());

		// The list value itself is the lookup key, so only values equal to a String key in the
		// table get a color.
		if (hashtoken.containsKey(value)) {
			TokenAdminView tokenAdmin = hashtoken.get(value);

			if (tokenAdmin instanceof UserNameAdminView
					|| tokenAdmin instanceof UserNameGroupAdminView) {
				renderer.setForeground(Color.pink);
			} else if (tokenAdmin instanceof HostNameAdminView
					|| tokenAdmin instanceof HostNameGroupAdminView) {
				renderer.setForeground(new Color(72, 118, 255));
			}
		}
		return renderer;
	}
}
