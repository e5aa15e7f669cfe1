package com.lanvebex.licensing.authorizations;

/**
 * Queried through WAProdData.HasProperty, where a constant without a case answers false.
 */
public enum WAUEProperty {
	WITHDRAWN,
	HIDDEN_IN_PFMANAGEMENT,
	HIDDEN_ROLE_SILHOUETTE,
	HIDDEN_ROLE_AND_APPS,
	HAS_STORAGE,
	HAS_ADDITIONNAL_CONTENT,
	IS_3DEXPERIENCE_PLATFORM,
	TYPE_BASE,
	TYPE_OPTION,
	TYPE_AGGREGATE,
	HAS_OR_PREREQUISITE,
	IS_CROSS_COMPANY
}
