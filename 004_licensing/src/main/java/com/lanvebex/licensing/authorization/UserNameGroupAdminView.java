/*
 * A group of users whose members are held in the inherited children array and which reports itself
 * as user type.
 */
package com.lanvebex.licensing.authorization;

/**
 * A named group of users.
 */
public class UserNameGroupAdminView extends TokenGroupAdminView<UserNameAdminView> {

	private static final long serialVersionUID = 1L;

	/**
	 * Lets the inherited group code build member arrays of the user type.
	 */
	@Override
	public UserNameAdminView[] newArray(int size) {
		return new UserNameAdminView[size];
	}

	public UserNameAdminView[] getUserNames() {
		return getChildren();
	}

	public void setUserNames(UserNameAdminView[] members) {
		setChildren(members);
	}

	@Override
	public boolean isUserType() {
		return true;
	}
}
