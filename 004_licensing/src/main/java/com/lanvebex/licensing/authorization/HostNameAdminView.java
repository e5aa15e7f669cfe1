package com.lanvebex.licensing.authorization;

/**
 * A host, known by its name.
 */
public class HostNameAdminView extends FilterItemAdminView {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean isHostType() {
		return true;
	}
}
