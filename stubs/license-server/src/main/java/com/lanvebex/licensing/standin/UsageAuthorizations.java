// Part of the license-server stand-in (the license server the admin console and UI administer).
package com.lanvebex.licensing.standin;

import com.lanvebex.licensing.authorization.AuthorizationListAdminView;
import com.lanvebex.licensing.authorization.AuthorizationListItem;
import com.lanvebex.licensing.authorization.AuthorizationListWithFeature;
import com.lanvebex.licensing.authorization.EditorAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.FilterItemAdminView;
import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.TokenGroupAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.util.AuthorizationNameRule;

import java.util.ArrayList;
import java.util.List;

/**
 * What the server's authorizations (see {@link AuthorizationHandlers}) refuse to a usage event,
 * for a license it would grant. The lists that apply to a license are the list of its editor and
 * the list of its feature, model and license id (or of every license id); each must admit:
 * <ul>
 * <li>ALLOW admits only the users and hosts it names, DENY refuses them;</li>
 * <li>a LIMIT entry (of a LIMIT list, or a COMPOSITE entry whose own rule is LIMIT) lets the users
 * or hosts it names hold together at most its number of the licenses the list is for; users and
 * hosts it does not name are not limited;</li>
 * <li>RESERVE (lists and COMPOSITE entries) is not applied: it keeps licenses for some users
 * against the others, which no single event decides.</li>
 * </ul>
 * An offline extraction must also fit the offline restrictions of the license's feature, model and
 * license id: at most their maximum duration, and their ALLOW or DENY rule. Their keyword is not
 * checked: a usage event carries none. Names are compared ignoring case; a group names its
 * members; an IP range names no one, as a usage event carries no address; an assignment has no
 * host, so host entries never name it. The first list that names a holder it admits is the list
 * that admitted it, which the usage answers report.
 */
final class UsageAuthorizations {
	private UsageAuthorizations() {
	}

	/** @return null when the authorizations let user on host (or "") take a unit of the license, else why not */
	static String refusal(LicenseServer server, UsageState state, CATLicenseData license, String user, String host) {
		for (TokenAdminView token : lists(server)) {
			if (!isFor((AuthorizationListAdminView) token, license))
				continue;
			AuthorizationListAdminView list = (AuthorizationListAdminView) token;
			String refused = basic(list, user, host);
			if (refused != null)
				return refused;
			for (AuthorizationListItem item : list.getItems()) {
				RuleType rule = list.getRuleType() == RuleType.COMPOSITE ? item.getRuleType() : list.getRuleType();
				if (rule != RuleType.LIMIT || !names(item.getToken(), user, host))
					continue;
				int held = 0;
				for (UsageState.Consumer c : state.consumers)
					if (isFor(list, c.license) && names(item.getToken(), c.user, c.host))
						held++;
				if (held >= item.getNumber())
					return item.getToken().getName() + " already holds " + held + " of the " + item.getNumber() + " licenses the LIMIT list "
							+ list.getName() + " allows";
			}
		}
		return null;
	}

	/**
	 * @return the id of the first list that applies to the license and admits user on host (or "")
	 *         by naming them in an entry that is not DENY, null when no list names them
	 */
	static UID admittedBy(LicenseServer server, CATLicenseData license, String user, String host) {
		for (TokenAdminView token : lists(server)) {
			AuthorizationListAdminView list = (AuthorizationListAdminView) token;
			if (isFor(list, license))
				for (AuthorizationListItem item : list.getItems()) {
					RuleType rule = list.getRuleType() == RuleType.COMPOSITE ? item.getRuleType() : list.getRuleType();
					if (rule != RuleType.DENY && names(item.getToken(), user, host))
						return list.getId();
				}
		}
		return null;
	}

	/** @return the server's authorization lists of editors and of features */
	static List<TokenAdminView> lists(LicenseServer server) {
		List<TokenAdminView> lists = new ArrayList<>();
		for (TokenAdminView token : AuthorizationHandlers.of(server))
			if (token instanceof EditorAuthorizationListAdminView || token instanceof FeatureAuthorizationListAdminView)
				lists.add(token);
		return lists;
	}

	/** @return null when the offline restrictions of the license let user extract it to host for days, else why not */
	static String offlineRefusal(LicenseServer server, CATLicenseData license, String user, String host, int days) {
		for (TokenAdminView token : AuthorizationHandlers.of(server)) {
			if (!(token instanceof OfflineRestrictionsAdminView) || !isFor((OfflineRestrictionsAdminView) token, license))
				continue;
			OfflineRestrictionsAdminView restrictions = (OfflineRestrictionsAdminView) token;
			if (restrictions.getMaxDuration() >= 0 && days > restrictions.getMaxDuration())
				return days + " days offline exceed the " + restrictions.getMaxDuration() + " days of the offline restrictions "
						+ restrictions.getName();
			String refused = basic(restrictions, user, host);
			if (refused != null)
				return refused;
		}
		return null;
	}

	/** @return why an ALLOW or DENY list refuses user on host, or null */
	private static String basic(AuthorizationListAdminView list, String user, String host) {
		boolean named = false;
		for (AuthorizationListItem item : list.getItems())
			named |= names(item.getToken(), user, host);
		if (list.getRuleType() == RuleType.ALLOW && !named)
			return user + (host.isEmpty() ? "" : " on " + host) + " is not named by the ALLOW list " + list.getName();
		if (list.getRuleType() == RuleType.DENY && named)
			return user + (host.isEmpty() ? "" : " on " + host) + " is named by the DENY list " + list.getName();
		return null;
	}

	/** @return true when the list is the editor's list of the license, or the list of its feature, model and license id */
	private static boolean isFor(AuthorizationListAdminView list, CATLicenseData license) {
		if (!license.getEditorId().equals(list.getEditorId()))
			return false;
		if (list instanceof EditorAuthorizationListAdminView)
			return true;
		AuthorizationListWithFeature f = (AuthorizationListWithFeature) list;
		return license.getFeature().equals(f.getFeature()) && license.getModelType() == f.getModelType()
				&& (f.getLicenseId() == null || f.getLicenseId().equals(license.getLicenseId()));
	}

	/** @return true when the entry's item is the user or the host, or a group with one of them */
	private static boolean names(FilterItemAdminView token, String user, String host) {
		if (token instanceof TokenGroupAdminView) {
			for (FilterItemAdminView member : ((TokenGroupAdminView<?>) token).getChildren())
				if (names(member, user, host))
					return true;
			return false;
		}
		if (token instanceof UserNameAdminView)
			return token.getName().equalsIgnoreCase(AuthorizationNameRule.transformUserName(user));
		if (token instanceof HostNameAdminView)
			return !host.isEmpty() && token.getName().equalsIgnoreCase(AuthorizationNameRule.transformHostName(host));
		return false;
	}
}
