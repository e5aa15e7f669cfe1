package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.data.ClientInfoUsage;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Model for the LicenseUsage tables. Contains rows for each (editor, product, commercial type),
 * Each row contains counts and reference to the corresponding original CATLM data.
 * 
 */
final class UsageTableModel extends AbstractTableModel {
	
	private static final String NlsRootKey = "LicenseUsagePerFeature"; //$NON-NLS-1$
	
	private static final String NLSEDITOR = AdminMain.getNls(NlsRootKey + ".Table.Editor.Title"); //$NON-NLS-1$
	private static final String NLSPRODUCT = AdminMain.getNls(NlsRootKey + ".Table.Product.Title"); //$NON-NLS-1$
	private static final String NLSCOUNT = AdminMain.getNls(NlsRootKey + ".Table.Count.Title"); //$NON-NLS-1$
	private static final String NLSCOMMERCIAL = AdminMain.getNls(NlsRootKey + ".Table.CommercialType.Title"); //$NON-NLS-1$
	private static final String NLSINUSE = AdminMain.getNls(NlsRootKey + ".Table.InUse.Title"); //$NON-NLS-1$
	
	private static final String columnNames[] = { // same order used in getValueAt(int, int)
			NLSEDITOR,
			NLSPRODUCT,
			NLSCOMMERCIAL,
			NLSINUSE,
			NLSCOUNT};
	
	/**
	 * These entries run parallel to columnNames, so reordering one array means reordering the
	 * other and the cases in getValueAt.
	 */
	private static final String columnIds[] = { 
			"Editor", "Product", "CommercialType", "InUse", "Count" }; //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
	
	private List<UsageTableRow> rows;
	public UsageTableModel() {
		this.rows = new ArrayList<UsageTableRow>();
	}
	
	public void reset () {
        this.rows.clear();
    }
	
	public UsageTableRow getRow(int pRowIndex) {
		return rows.get(pRowIndex);
	} 
	
	/* Searches for a row corresponding to provided (editor, product, commercial type) 
	 * and adds counts and CATLM original data provided as args.
	 */
	public void addData(String editor, String product, String commercialType, int count, int inuse, NamedList<ClientInfoUsage> pData) {
	   // Rows match on equal editor, product and commercial type, so a stored row with a null in
	   // any of these throws here. Matching rows add up the counts and append pData rather than
	   // replace it.
	   UsageTableRow aRowFind = null;
	   for (UsageTableRow aRow : rows) {
           if (aRow.getEditor().equals(editor) && aRow.getProduct().equals(product) && aRow.getCommercialType().equals(commercialType))  {
                aRow.addCount (count);
                aRow.addInuse (inuse);
                aRow.add (pData);
                
                // keep track that we found a row to add original data
                aRowFind = aRow;
            }
       }
        
        // If no row found to add original data, so we create it
        if (aRowFind == null) {
            UsageTableRow aRow = new UsageTableRow(editor, product, commercialType);
            aRow.addCount (count);
            aRow.addInuse (inuse);
            aRow.add (pData); // add CATLM original data
            rows.add(aRow);
        }
	}
	
	public int getColumnCount() {
		return columnNames.length;
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
	    // Columns 3 and 4 return the row's long counters, boxed as Long. The other columns are
	    // strings.
	    return columnIndex > 2 ? Long.class : String.class;
	}

	public int getRowCount() {
		return rows.size();
	}
	
	@Override
	public String getColumnName(int pColumnIndex) {
		return columnNames[pColumnIndex];
	}
	
	public static String getColumnId(int pColumnIndex) {
		return columnIds[pColumnIndex];
	}

	public Object getValueAt(int pRowIndex, int pColumnIndex) {
	    UsageTableRow row = rows.get(pRowIndex);
		switch(pColumnIndex) {
		case 0:
			return row.getEditor();
		case 1:
			return row.getProduct();
		case 2:
			return row.getCommercialType();
		case 3:
			return row.getInuse();
		default:
			// Any index past 3 falls through to the count.
			return row.getCount();
		}
	}
	
	/**
	 * A row is highlighted only when in-use equals count exactly, for example 5 in use of 5. A row
	 * at 0 of 0 is highlighted too.
	 */
	public boolean isRowHighlighted(int pRowIndex) {
		UsageTableRow aRow = rows.get(pRowIndex);
		boolean isRowHighHigh = false;
		if(aRow.getInuse() == aRow.getCount()){
			isRowHighHigh = true;
		}
		return isRowHighHigh;
	}
}
