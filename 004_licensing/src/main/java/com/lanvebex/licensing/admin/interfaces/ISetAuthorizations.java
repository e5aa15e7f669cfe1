package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.authorization.TokenAdminView;

import java.util.List;

/**
 * Sends authorization objects to create, modify or delete as the operation says; the answer
 * carries a return code.
 */
public interface ISetAuthorizations extends IAdminMessage {

	void setOperation(String operation);

	void setTokenAdminViews(List<TokenAdminView> tokenAdminViews);

	int getReturnCode();
}
