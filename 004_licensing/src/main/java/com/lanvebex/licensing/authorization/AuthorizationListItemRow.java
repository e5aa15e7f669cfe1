package com.lanvebex.licensing.authorization;

/**
 * An authorization list entry shown as a row of a rule table.
 */
public class AuthorizationListItemRow extends AuthorizationListItem {

	private static final long serialVersionUID = 1L;

	public AuthorizationListItemRow(FilterItemAdminView token, int number, RuleType ruleType) {
		super(token, number, ruleType);
	}
}
