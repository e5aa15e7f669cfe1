/*
 * Holds table styling values in static fields, computed by initialize() from the UIManager
 * defaults installed at the time it is called. The font and row color fields stay null until
 * initialize() has run, so it must be called before they are read. The cell padding and border are
 * set when the class loads.
 */
package com.lanvebex.licensing.adminui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class LookAndFeelProperties {
	public static Font tableFont;
	public static Font tableBoldFont;
	public static Font tableMonospacedFont;
	
	public static int tableCellHeightPadding = 2;
	/**
	 * The border copies the padding when the class loads, so later changes to
	 * tableCellHeightPadding do not affect it.
	 */
	public static Border tableCellBorder = new EmptyBorder(tableCellHeightPadding, 5, tableCellHeightPadding, 5);
	
	public static Color tableRowEvenColor;
	public static Color tableRowOddColor;
	
	public static void initialize() {
		tableFont = UIManager.getFont("Table.font");
		tableBoldFont = new Font(tableFont.getName(), Font.BOLD, tableFont.getSize());
		tableMonospacedFont = new Font("Monospaced", tableFont.getStyle(), tableFont.getSize());
		
		// A look and feel without an alternate row color falls back to the panel background.
		Color c = UIManager.getColor("Table.alternateRowColor");
		if (c == null) {
			c = UIManager.getColor("Panel.background");
		}
		// Copied by RGB value into plain Color objects.
		tableRowEvenColor = new Color(c.getRGB());
		c = UIManager.getColor("Table.background");
		tableRowOddColor = new Color(c.getRGB());
		// Identical stripe colors would hide the alternation, so odd rows become white, or a
		// darker shade when even rows are already white.
		if (tableRowEvenColor.equals(tableRowOddColor)) {
			tableRowOddColor = Color.WHITE.equals(tableRowEvenColor) ? tableRowEvenColor.darker() : Color.WHITE;
		}		
		// The selection color is computed but not stored.
		try {
			Color c2 = UIManager.getColor(UIManager.getColor("Table.selectionBackground"));
			if (c2 == null) {
				c2 = new Color(57, 105, 138);
			}			
		} catch (Exception e) {
			c = new Color(57, 105, 138);
		}
	}
}
