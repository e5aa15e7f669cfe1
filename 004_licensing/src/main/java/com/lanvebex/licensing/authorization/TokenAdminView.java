package com.lanvebex.licensing.authorization;

import com.lanvebex.licensing.data.UID;

import java.io.Serializable;

/**
 * Base of every authorization object the server holds (users, hosts, IP ranges, their groups and
 * the authorization lists): an id and a name. Views are sent to and from the server with Java
 * serialisation.
 */
public abstract class TokenAdminView implements Serializable, Comparable<TokenAdminView> {

	private static final long serialVersionUID = 1L;

	private UID id;
	private String name;

	public UID getId() {
		return id;
	}

	public void setId(UID id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * True for users and user groups.
	 */
	public boolean isUserType() {
		return false;
	}

	/**
	 * True for hosts and host groups.
	 */
	public boolean isHostType() {
		return false;
	}

	/**
	 * True for IP ranges and IP range groups.
	 */
	public boolean isIPType() {
		return false;
	}

	/**
	 * Removes every reference this view holds to item (a group member, a list entry).
	 * 
	 * @return true when the removal leaves this view empty, so that it must be deleted as well
	 */
	public boolean deleteSubItem(TokenAdminView item) {
		return false;
	}

	/**
	 * Orders views by name, case ignored first (the admin UI sorts its lists of users, hosts and
	 * groups so); a missing name comes first.
	 */
	@Override
	public int compareTo(TokenAdminView other) {
		String mine = name == null ? "" : name;
		String theirs = other.getName() == null ? "" : other.getName();
		int order = mine.compareToIgnoreCase(theirs);
		return order != 0 ? order : mine.compareTo(theirs);
	}

	/**
	 * Same object, or same id.
	 */
	boolean isSame(TokenAdminView other) {
		return other == this || (other != null && id != null && id.equals(other.getId()));
	}
}
