/*
 * A group of IP ranges whose members are held in the inherited children array and which reports
 * itself as IP type.
 */
package com.lanvebex.licensing.authorization;

/**
 * A named group of IP ranges.
 */
public class IPRangeGroupAdminView extends TokenGroupAdminView<IPRangeAdminView> {

	private static final long serialVersionUID = 1L;

	/**
	 * Lets the inherited group code build member arrays of the IP range type.
	 */
	@Override
	public IPRangeAdminView[] newArray(int size) {
		return new IPRangeAdminView[size];
	}

	public IPRangeAdminView[] getIpRanges() {
		return getChildren();
	}

	public void setIpRanges(IPRangeAdminView[] members) {
		setChildren(members);
	}

	@Override
	public boolean isIPType() {
		return true;
	}
}
