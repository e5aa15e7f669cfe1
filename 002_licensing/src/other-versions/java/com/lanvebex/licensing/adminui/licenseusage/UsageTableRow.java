/*
 * Holds one aggregated table row keyed by editor, feature and commercial type. The row itself
 * lists the per-server usage lists that fed it, alongside running count and in-use totals.
 */
package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.data.ClientInfoUsage;

import java.util.ArrayList;

/**
 * Contain counts of a particular (editor, feature) couple. 
 */
final class UsageTableRow extends ArrayList<NamedList<ClientInfoUsage>> {
	
	private final String editor;
	private final String feature;
	private final String commercialType;
	/**
	 * Both totals start at zero and grow only through addCount and addInuse. They are long, so
	 * summing many int deltas does not overflow.
	 */
	private long count;
	private long inuse;
	
	public UsageTableRow(String pEditor, String pFeature, String pCommercialType) {
		editor = pEditor;
		feature = pFeature;
		commercialType = pCommercialType;
	}
	
	public final long getCount() {
		return count;
	}
	
    public final long getInuse () {
        return this.inuse;
    }
    
	public final String getEditor() {
		return editor;
	}

	public final String getProduct() {
		return feature;
	}
	
	public final String getCommercialType() {
        return commercialType;
    }
	
	public final void addCount(int pCount) {
		count += pCount;
	}
	
	public final void addInuse(int pInuse) {
	    inuse  += pInuse;
	}
}
