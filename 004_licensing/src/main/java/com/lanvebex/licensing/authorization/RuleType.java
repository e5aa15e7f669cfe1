package com.lanvebex.licensing.authorization;

/**
 * The rule of an authorization list. Basic lists allow or deny their items; advanced lists limit
 * or reserve a number of licenses per item; composite lists give each item its own LIMIT or
 * RESERVE rule and number. NONE is an offline restriction without a list.
 * <p>
 * The console picks a choice by its position in RuleType.values(), so the order here matches
 * its choice lists: ALLOW, DENY for offline restrictions, every constant but NONE for lists.
 */
public enum RuleType {
	ALLOW, DENY, LIMIT, RESERVE, COMPOSITE, NONE;

	public boolean isBasic() {
		return this == ALLOW || this == DENY;
	}

	public boolean isAdvanced() {
		return this == LIMIT || this == RESERVE;
	}

	public boolean isComposite() {
		return this == COMPOSITE;
	}
}
