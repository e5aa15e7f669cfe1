/*
 * Gives typed views of the inherited list entries. Each getter passes an empty array of one class
 * to tokens, which returns the entries' items of that class in list order.
 */
package com.lanvebex.licensing.authorization;

import java.util.ArrayList;
import java.util.List;

/**
 * The authorization list of a feature: basic, advanced or composite rule.
 */
public class FeatureAuthorizationListAdminView extends AuthorizationListWithFeature {

	private static final long serialVersionUID = 1L;

	public UserNameAdminView[] getUserNames() {
		return tokens(new UserNameAdminView[0]);
	}

	public HostNameAdminView[] getHostNames() {
		return tokens(new HostNameAdminView[0]);
	}

	public IPRangeAdminView[] getIPRanges() {
		return tokens(new IPRangeAdminView[0]);
	}

	public UserNameGroupAdminView[] getUserNameGroups() {
		return tokens(new UserNameGroupAdminView[0]);
	}

	public HostNameGroupAdminView[] getHostNameGroups() {
		return tokens(new HostNameGroupAdminView[0]);
	}

	public IPRangeGroupAdminView[] getIPRangeGroups() {
		return tokens(new IPRangeGroupAdminView[0]);
	}

	/**
	 * The entries' items of the array's component type, in list order.
	 */
	@SuppressWarnings("unchecked")
	private <T extends FilterItemAdminView> T[] tokens(T[] empty) {
		// The component type of the empty array picks the filter. Because isInstance is used,
		// subclasses of that type match too.
		Class<?> type = empty.getClass().getComponentType();
		List<T> result = new ArrayList<T>();
		for (AuthorizationListItem item : getItems()) {
			if (type.isInstance(item.getToken())) {
				result.add((T) item.getToken());
			}
		}
		// With a zero-length array, toArray allocates a new one of the same runtime type. When
		// nothing matches, the given empty array itself is returned.
		return result.toArray(empty);
	}
}
