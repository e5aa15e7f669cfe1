package com.lanvebex.licensing.authorization;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of users, hosts or IP ranges.
 * 
 * @param <T> the kind of the members
 */
public abstract class TokenGroupAdminView<T extends FilterItemAdminView> extends FilterItemAdminView {

	private static final long serialVersionUID = 1L;

	private T[] children = newArray(0);

	/**
	 * A new array of the member type, e.g. for List.toArray.
	 */
	public abstract T[] newArray(int size);

	public T[] getChildren() {
		return children;
	}

	public void setChildren(T[] children) {
		this.children = children;
	}

	/**
	 * Drops item from the members; a group left without members must be deleted.
	 */
	@Override
	public boolean deleteSubItem(TokenAdminView item) {
		List<T> kept = new ArrayList<T>();
		for (T child : children) {
			if (!item.isSame(child)) {
				kept.add(child);
			}
		}
		if (kept.size() == children.length) {
			return false;
		}
		children = kept.toArray(newArray(kept.size()));
		return children.length == 0;
	}
}
