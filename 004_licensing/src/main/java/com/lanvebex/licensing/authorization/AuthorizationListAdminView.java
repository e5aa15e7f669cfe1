package com.lanvebex.licensing.authorization;

import com.lanvebex.licensing.data.UID;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A named authorization list of an editor: a rule and the users, hosts, IP ranges and groups it
 * applies to.
 */
public abstract class AuthorizationListAdminView extends TokenAdminView {

	private static final long serialVersionUID = 1L;

	private UID editorId;
	private RuleType ruleType = RuleType.NONE;
	private AuthorizationListItem[] items = new AuthorizationListItem[0];

	public UID getEditorId() {
		return editorId;
	}

	public void setEditorId(UID editorId) {
		this.editorId = editorId;
	}

	public RuleType getRuleType() {
		return ruleType;
	}

	public void setRuleType(RuleType ruleType) {
		this.ruleType = ruleType;
	}

	public AuthorizationListItem[] getItems() {
		return items;
	}

	public void setItems(AuthorizationListItem[] items) {
		this.items = items;
	}

	/**
	 * Drops the entries naming item; a list left without entries must be deleted.
	 */
	@Override
	public boolean deleteSubItem(TokenAdminView item) {
		List<AuthorizationListItem> kept = new ArrayList<AuthorizationListItem>();
		for (AuthorizationListItem listItem : items) {
			if (!item.isSame(listItem.getToken())) {
				kept.add(listItem);
			}
		}
		if (kept.size() == items.length) {
			return false;
		}
		items = kept.toArray(new AuthorizationListItem[kept.size()]);
		return items.length == 0;
	}

	/**
	 * Checks the list before it is sent to the server.
	 * 
	 * @return 0 when consistent, otherwise the first problem found:
	 *         <ul>
	 *         <li>1: no rule type, a rule without entries, or entries without a rule (NONE)</li>
	 *         <li>2: no editor id</li>
	 *         <li>3: an entry names no user, host, IP range or group (unknown item)</li>
	 *         <li>4: a negative number of licenses in an advanced or composite list</li>
	 *         <li>5: a composite entry whose own rule is not LIMIT or RESERVE</li>
	 *         <li>6: an advanced or composite list names both users (or user groups) and other
	 *         kinds (hosts, IP ranges, their groups): its numbers count either per user or per
	 *         machine</li>
	 *         <li>7: the same user, host, IP range or group is named more than once</li>
	 *         </ul>
	 */
	public int checkConsistency() {
		if (ruleType == null || (ruleType == RuleType.NONE) != (items.length == 0)) {
			return 1;
		}
		if (editorId == null) {
			return 2;
		}
		boolean users = false;
		boolean others = false;
		Set<UID> seen = new HashSet<UID>();
		boolean duplicate = false;
		for (AuthorizationListItem item : items) {
			FilterItemAdminView token = item.getToken();
			if (token == null) {
				return 3;
			}
			if (!ruleType.isBasic() && item.getNumber() < 0) {
				return 4;
			}
			if (ruleType.isComposite() && (item.getRuleType() == null || !item.getRuleType().isAdvanced())) {
				return 5;
			}
			if (token.isUserType()) {
				users = true;
			}
			else {
				others = true;
			}
			duplicate |= !seen.add(token.getId());
		}
		if (!ruleType.isBasic() && users && others) {
			return 6;
		}
		return duplicate ? 7 : 0;
	}
}
