/*
 * Swing table model for license usage that merges entries sharing an editor and product into one
 * UsageTableRow, summing their counts and in-use values and collecting their client info lists.
 * Cell values, highlighting and column ids are all read through the row list by index.
 */
package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.data.ClientInfoUsage;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

final class UsageTableModel extends AbstractTableModel
{
	private static final String NlsRootKey = "LicenseUsagePerFeature";
	private static final String NLSEDITOR = AdminMain.getString("LicenseUsagePerFeature.Table.Editor.Title");
	private static final String NLSPRODUCT = AdminMain.getString("LicenseUsagePerFeature.Table.Product.Title");
	private static final String NLSCOUNT = AdminMain.getString("LicenseUsagePerFeature.Table.Count.Title");
	private static final String NLSINUSE = AdminMain.getString("LicenseUsagePerFeature.Table.InUse.Title");

	/**
	 * Both arrays share one index order, and that order is not field order: indexes 2 and 3 are
	 * in-use and count, matching getColumnClass and UsageTableRow.getValueAt.
	 */
	private static final String[] columnNames = { NLSEDITOR, NLSPRODUCT, NLSINUSE, NLSCOUNT };
	private static final String[] columnIds = { "Editor", "Product", "InUse", "Count" };

	private List<UsageTableRow> rows = new ArrayList<UsageTableRow>();

	public void reset()
	{
		rows.clear();
	}

	public UsageTableRow getRow(int row)
	{
		return rows.get(row);
	}

	/**
	 * Merges by case-sensitive equality on editor and product, adding to the matching row's totals
	 * and appending the client list; otherwise a new row goes at the end. For example, two calls
	 * for the same pair with counts 3 and 2 leave one row with count 5.
	 */
	public void addData(final String editor, final String product, final int count, final int inuse, final NamedList<ClientInfoUsage> clientInfos)
	{
		UsageTableRow found = null;
		for (UsageTableRow row : rows)
		{
			if (row.getEditor().equals(editor) && row.getProduct().equals(product))
			{
				row.addCount(count);
				row.addInuse(inuse);
				row.add(clientInfos);
				found = row;
			}
		}

		if (found == null)
		{
			found = new UsageTableRow(editor, product);
			found.addCount(count);
			found.addInuse(inuse);
			found.add(clientInfos);
			rows.add(found);
		}
	}

	@Override
	public int getColumnCount()
	{
		return columnNames.length;
	}

	@Override
	public Class<?> getColumnClass(final int col)
	{
		switch (col)
		{
		case 2:
		case 3:
			return Integer.class;
		default:
			return String.class;
		}
	}

	@Override
	public int getRowCount()
	{
		return rows.size();
	}

	@Override
	public String getColumnName(final int col)
	{
		return columnNames[col];
	}

	public static String getColumnId(final int col)
	{
		return columnIds[col];
	}

	@Override
	public Object getValueAt(final int row, final int col)
	{
		return rows.get(row).getValueAt(col);
	}

	/**
	 * Highlight row if all enable tokens are used
	 */
	public boolean isRowHighlighted(final int row)
	{
		UsageTableRow feature = rows.get(row);
		// True when every counted token is in use, for example 5 of 5; two zero totals also count
		// as highlighted.
		return feature.getInuse() == feature.getCount();
	}
}
