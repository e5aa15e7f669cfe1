/*
 * A group of hosts whose members are held in the inherited children array and which reports itself
 * as host type.
 */
package com.lanvebex.licensing.authorization;

/**
 * A named group of hosts.
 */
public class HostNameGroupAdminView extends TokenGroupAdminView<HostNameAdminView> {

	private static final long serialVersionUID = 1L;

	/**
	 * Lets the inherited group code build member arrays of the host type.
	 */
	@Override
	public HostNameAdminView[] newArray(int size) {
		return new HostNameAdminView[size];
	}

	public HostNameAdminView[] getHostNames() {
		return getChildren();
	}

	public void setHostNames(HostNameAdminView[] members) {
		setChildren(members);
	}

	@Override
	public boolean isHostType() {
		return true;
	}
}
