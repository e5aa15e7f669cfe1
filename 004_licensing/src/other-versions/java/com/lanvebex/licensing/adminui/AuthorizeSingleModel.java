/*
 * Splits the inherited tokens collection by runtime type into user-name, host-name and IP-range
 * lists, keeping the iteration order of tokens. Each getter builds its list again on every call. A
 * token of none of these types appears in no list.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;

import java.util.ArrayList;
import java.util.List;

public class AuthorizeSingleModel extends AuthorizeIdentModel
{

	@Override
	public List<TokenAdminView> getUsers()
	{
		// A new list each call, so changes to it leave tokens untouched.
		List<TokenAdminView> users = new ArrayList<TokenAdminView>();
		for (TokenAdminView tav : tokens)
			if(tav instanceof UserNameAdminView)
				users.add((UserNameAdminView)tav);
		return users;
	}

	@Override
	public List<TokenAdminView> getHosts()
	{
		List<TokenAdminView> hosts = new ArrayList<TokenAdminView>();
		for (TokenAdminView tav : tokens)
			if(tav instanceof HostNameAdminView)
				hosts.add(tav);
		return hosts;
	}

	@Override
	public List<TokenAdminView> getIPs()
	{
		List<TokenAdminView> ips = new ArrayList<TokenAdminView>();
		for (TokenAdminView tav : tokens)
			if(tav instanceof IPRangeAdminView)
				ips.add(tav);
		return ips;
	}
}
