/*
 * Holds the running totals for one editor and product pair. As an ArrayList it also keeps each
 * client info list passed in, one entry per merge in UsageTableModel.addData.
 */
package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.data.ClientInfoUsage;

import java.util.ArrayList;

final class UsageTableRow extends ArrayList<NamedList<ClientInfoUsage>>
{
	private final String editor;
	private final String feature;
	private int count;
	private int inuse;

	public UsageTableRow(final String ed, final String fe)
	{
		editor = ed;
		feature = fe;
	}

	public final int getCount()
	{
		return count;
	}

	public final int getInuse()
	{
		return inuse;
	}

	public final String getEditor()
	{
		return editor;
	}

	public final String getProduct()
	{
		return feature;
	}

	public final void addCount(final int count)
	{
		this.count += count;
	}

	public final void addInuse(final int inuse)
	{
		this.inuse += inuse;
	}

	/**
	 * Index 2 gives the in-use total and 3 the count, following the model's column order; any
	 * other index gives null.
	 */
	public Object getValueAt(final int col)
	{
		switch (col)
		{
		case 0:
			return editor;
		case 1:
			return feature;
		case 2:
			return new Integer(inuse);
		case 3:
			return new Integer(count);
		default:
			return null;
		}
	}
}
