package com.lanvebex.licensing.adminui.table;

import com.lanvebex.licensing.adminui.LookAndFeelProperties;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class AdminUIJTableBase extends JTable
{
	public AdminUIJTableBase(final AbstractTableModel model)
	{
		super(model);
	}

	/**
	 * Override this method to manage the row selection through {@link #isSelected(int)}.
	 * Return true to indicate that {@link JTable#isRowSelected(int)} is not used when rendering a row.
	 */
	public boolean manageSelection()
	{
		// False leaves JTable's view selection in charge of rendering.
		return false;
	}

	/**
	 * Override this method to tell whether the given model row is selected,
	 * used when {@link #manageSelection()} returns true.
	 */
	public boolean isSelected(final int modelRow)
	{
		return false;
	}

	/**
	 * Override this method to give a specific foreground color to the given model row.
	 * Return null to keep the default color.
	 */
	public Color getForegroundColor(final int modelRow)
	{
		return null;
	}

	@Override
	public void updateUI()
	{
		super.updateUI();

		// Row height comes from one line of text in the table font plus the cell border that
		// prepareRenderer applies. It is recomputed whenever the look and feel changes.
		final JLabel label2 = new JLabel("Z");
		label2.setFont(getFont());
		label2.setBorder(LookAndFeelProperties.tableCellBorder);
		setRowHeight(label2.getPreferredSize().height);
	}
}
