/*
 * Per-user usage table model using every base column except User, which is removed by name from a
 * copy so the shared ColumnIdentifiers array is left unchanged.
 */
package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.adminui.AdminUITab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class UsagePerUserTableModel extends UsagePerTableModel {
	public UsagePerUserTableModel(AdminUITab tab, String name) {
		super(tab, name, makeColumnIdentifiers());
	}
	
	private static String[] makeColumnIdentifiers() {
		List<String> columnIdentifiers = new ArrayList<String>(Arrays.asList(UsagePerTableModel.ColumnIdentifiers));
		columnIdentifiers.remove("User"); //$NON-NLS-1$
		return columnIdentifiers.toArray(new String[columnIdentifiers.size()]);
	}

}
