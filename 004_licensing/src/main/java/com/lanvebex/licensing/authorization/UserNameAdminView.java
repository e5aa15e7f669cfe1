package com.lanvebex.licensing.authorization;

/**
 * A user, known by its name.
 */
public class UserNameAdminView extends FilterItemAdminView {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean isUserType() {
		return true;
	}
}
