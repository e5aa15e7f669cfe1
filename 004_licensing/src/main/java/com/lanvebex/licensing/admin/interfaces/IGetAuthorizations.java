/*
 * Carries no request setters, so it is sent as created, and after execution its getters read back
 * the server's authorization objects.
 */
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

import java.util.List;

/**
 * Asks the server for its authorization objects; the answer carries them, all together and per
 * kind.
 */
public interface IGetAuthorizations extends IAdminMessage {

	/**
	 * Tokens come as one list, while the getters below split the objects into arrays per kind:
	 * user names, host names, IP ranges, their groups, allow and deny lists, and offline
	 * restrictions.
	 */
	List<TokenAdminView> getTokenAdminViews();

	UserNameAdminView[] getUserNames();

	HostNameAdminView[] getHostNames();

	IPRangeAdminView[] getIPRanges();

	UserNameGroupAdminView[] getUserNameGroups();

	HostNameGroupAdminView[] getHostNameGroups();

	IPRangeGroupAdminView[] getIPRangeGroups();

	FeatureAuthorizationListAdminView[] getAllowDenyLists();

	OfflineRestrictionsAdminView[] getOfflineRestrictions();
}
