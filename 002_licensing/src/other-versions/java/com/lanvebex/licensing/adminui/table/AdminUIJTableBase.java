/*
 * Base table that sets the row height from look-and-feel properties and offers a per-row
 * foreground colour hook, which returns null here to mean the default colour.
 */
package com.lanvebex.licensing.adminui.table;

import com.lanvebex.licensing.adminui.LookAndFeelProperties;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public abstract class AdminUIJTableBase extends JTable
{
	public AdminUIJTableBase(AbstractTableModel model)
	{
		super(model);
		// The JTable constructor has already run updateUI; this direct field write replaces that
		// height, and later look-and-feel changes recompute it.
		rowHeight = LookAndFeelProperties.getRowHeight();
	}

	public Color getForegroundColor(int modelRow)
	{
		return null;
	}

	@Override
	public void updateUI()
	{
		super.updateUI();
		// Row height taken from a sample label with the table font and cell border
		JLabel label = new JLabel("Z");
		label.setFont(getFont());
		label.setBorder(LookAndFeelProperties.tableCellBorder);
		setRowHeight(label.getPreferredSize().height);
	}
}
