/*
 * Wraps an integer usage count with an excess flag, so a table can sort cells by the number and
 * render negative counts as the localized not-available text.
 */
package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.adminui.AdminMain;

public class UsageCounter implements Comparable<UsageCounter> {
	private static final String NLSNA = AdminMain.getNls ("TableColumn.NA.Text"); //$NON-NLS-1$
	private final int counter;
	private final boolean inExcess; 
	
	public UsageCounter(int counter, boolean inExcess) {
		this.counter = counter;
		this.inExcess = inExcess;
	}
	
	@Override
	public String toString() {
		return Integer.toString(this.counter);
	}
	
	public String getDisplayValue() {
		// Any negative counter, for instance Integer.MIN_VALUE, displays NLSNA, while toString
		// still gives the raw number.
		return this.counter >= 0 ? this.toString() : NLSNA;
	}
	
	public boolean inExcess() {
		return this.inExcess;
	}
	
	@Override
	public int compareTo(UsageCounter usageCounter) {
		return Integer.compare(this.counter, usageCounter.counter);
	}

}
