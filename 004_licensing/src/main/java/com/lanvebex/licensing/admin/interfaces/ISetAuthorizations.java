package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.authorization.IPRangeGroupAdminView;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

/**
 * Sends the server's whole set of authorization objects (operation "set"), or clears it
 * ("clear"); the answer carries a return code.
 */
public interface ISetAuthorizations extends IAdminMessage {

	void setOperation(String operation);

	void setTokenAdminViews(List<TokenAdminView> tokenAdminViews);

	int getReturnCode();

	// The UI sends the authorization objects per kind (operations "set", "add", "clear"); the
	// getters read back what was set on this message.

	void setUserNames(UserNameAdminView[] userNames);

	UserNameAdminView[] getUserNames();

	void setHostNames(HostNameAdminView[] hostNames);

	HostNameAdminView[] getHostNames();

	void setIPRanges(IPRangeAdminView[] ipRanges);

	IPRangeAdminView[] getIPRanges();

	void setUserNameGroups(UserNameGroupAdminView[] userNameGroups);

	UserNameGroupAdminView[] getUserNameGroups();

	void setHostNameGroups(HostNameGroupAdminView[] hostNameGroups);

	HostNameGroupAdminView[] getHostNameGroups();

	void setIPRangeGroups(IPRangeGroupAdminView[] ipRangeGroups);

	IPRangeGroupAdminView[] getIPRangeGroups();

	void setAllowDenyLists(FeatureAuthorizationListAdminView[] allowDenyLists);

	FeatureAuthorizationListAdminView[] getAllowDenyLists();

	void setOfflineRestrictions(OfflineRestrictionsAdminView[] offlineRestrictions);

	OfflineRestrictionsAdminView[] getOfflineRestrictions();

	/**
	 * Removes token from the objects set on this message, and with it every reference to it: a
	 * group or a rule that is left empty is removed in turn, and so on.
	 * 
	 * @return the objects removed because they were left empty (token itself not included)
	 */
	default List<TokenAdminView> deleteAndPropagate(TokenAdminView token) {
		List<TokenAdminView> removed = new ArrayList<>();
		List<TokenAdminView> pending = new ArrayList<>();
		pending.add(token);
		while (!pending.isEmpty()) {
			TokenAdminView gone = pending.remove(0);
			List<TokenAdminView> emptied = new ArrayList<>();
			setUserNames(prune(getUserNames(), gone, emptied, UserNameAdminView[]::new));
			setHostNames(prune(getHostNames(), gone, emptied, HostNameAdminView[]::new));
			setIPRanges(prune(getIPRanges(), gone, emptied, IPRangeAdminView[]::new));
			setUserNameGroups(prune(getUserNameGroups(), gone, emptied, UserNameGroupAdminView[]::new));
			setHostNameGroups(prune(getHostNameGroups(), gone, emptied, HostNameGroupAdminView[]::new));
			setIPRangeGroups(prune(getIPRangeGroups(), gone, emptied, IPRangeGroupAdminView[]::new));
			setAllowDenyLists(prune(getAllowDenyLists(), gone, emptied, FeatureAuthorizationListAdminView[]::new));
			setOfflineRestrictions(prune(getOfflineRestrictions(), gone, emptied, OfflineRestrictionsAdminView[]::new));
			removed.addAll(emptied);
			pending.addAll(emptied);
		}
		return removed;
	}

	/**
	 * @return views without gone; the views that deleting gone's references left empty are left
	 *         out too and added to emptied (null stays null)
	 */
	private static <T extends TokenAdminView> T[] prune(T[] views, TokenAdminView gone, List<TokenAdminView> emptied, IntFunction<T[]> newArray) {
		if (views == null) {
			return null;
		}
		List<T> kept = new ArrayList<>();
		for (T view : views) {
			boolean same = view == gone || (view.getId() != null && view.getId().equals(gone.getId()));
			if (same) {
				continue;
			}
			if (view.deleteSubItem(gone)) {
				emptied.add(view);
			} else {
				kept.add(view);
			}
		}
		return kept.size() == views.length ? views : kept.toArray(newArray.apply(kept.size()));
	}
}
