/*
 * Renders cells of the detailed usage table with one reused JLabel. initClassRendering registers
 * it for the Object, Number, Date and UsageCounter column classes, and each render call resets
 * font, color, border and alignment before valueToString supplies the text.
 */
package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.adminui.LookAndFeelProperties;
import com.lanvebex.licensing.adminui.table.CustomRenderer;

import java.awt.Color;
import java.awt.Component;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public final class DetailedUsageTableCellRenderer extends JLabel implements TableCellRenderer, CustomRenderer {
	
	/**
	 * Gives a short date with a medium time, and is used only for Date values in valueToString.
	 */
	private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
	
	public void initClassRendering(JTable table) {
		table.setDefaultRenderer(Object.class, this);
		table.setDefaultRenderer(Number.class, this);
		table.setDefaultRenderer(Date.class, this);
		table.setDefaultRenderer(UsageCounter.class, this);
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		
		setFont(LookAndFeelProperties.tableFont);
		
		// Counters flagged in excess are drawn red, and every other value gets the table's
		// foreground; the color is set on every call because the same label serves all cells.
		Color color = table.getForeground();
		if (value instanceof UsageCounter) {
			UsageCounter usageCounter = (UsageCounter) value;
			if (usageCounter.inExcess()) {
				color = Color.RED;
			} 
		}
		setForeground(color);
		
		setOpaque(true);
		setBorder(LookAndFeelProperties.tableCellBorder);
		setVerticalAlignment(SwingConstants.TOP);
		setHorizontalAlignment(value instanceof Number || value instanceof UsageCounter? SwingConstants.RIGHT : SwingConstants.LEFT);
		
		setText(valueToString(value));

		return this;
	}

	@Override
	public String valueToString(Object value) {
		
		// A null value gives an empty cell, and a UsageCounter shows its own display value rather
		// than its toString.
		if (value == null) {
			return "";
		} else if (value instanceof UsageCounter) {
			return ((UsageCounter) value).getDisplayValue();
		} else if (value instanceof Date) {
			return dateFormat.format((Date) value);
		} else {
			return String.valueOf(value);
		}
	}
}
