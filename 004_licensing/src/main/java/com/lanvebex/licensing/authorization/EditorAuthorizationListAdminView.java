package com.lanvebex.licensing.authorization;

/**
 * The authorization list that applies to every product of an editor; its rule is basic (ALLOW or
 * DENY).
 */
public class EditorAuthorizationListAdminView extends AuthorizationListAdminView {

	private static final long serialVersionUID = 1L;
}
