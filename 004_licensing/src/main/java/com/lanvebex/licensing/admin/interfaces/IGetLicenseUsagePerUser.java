package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.data.ClientInfo;
import com.lanvebex.licensing.data.ClientInfoUsage;

import java.util.List;
import java.util.Map;

/**
 * Asks the server for the clients of each user and their authorizations, or for the usage of the
 * given clients; the answer carries them.
 */
public interface IGetLicenseUsagePerUser extends IAdminMessage {

	void requestAuthorizations();

	void setClientInfos(List<ClientInfo> clientInfos);

	List<TokenAdminView> getAuthorizations();

	Map<String, List<ClientInfo>> getClientInfos();

	List<ClientInfoUsage> getClientInfoUsages();
}
