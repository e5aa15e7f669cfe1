package com.lanvebex.licensing.adminui;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.UIManager;

public abstract class TreeNodeValue {
	private static Color nonSelectionColor;
	private static Color selectionColor;
	
	static {
		// Both colors are read once at class load and shared by every subclass, so a later
		// look-and-feel change is not picked up. Either may be null if the key holds no Color.
		nonSelectionColor = UIManager.getColor("Tree.textForeground");
		selectionColor = UIManager.getColor("Tree.selectionForeground");
	}

	
	/**
	 * Get the tree item icon.
	 * @return Icon - the icon.
	 */
	public abstract Icon getIcon();
	
	/**
	 * Get the color for selected text.
	 * @return Color - the text color when the item is selected.
	 */
	public  Color getTextSelectionColor() {
		return selectionColor;
	}

	/**
	 * Get the color for non selected text.
	 * @return Color - the text color when the item is unselected.
	 */
	public  Color getTextNonSelectionColor() {
		return nonSelectionColor;
	}
}
