/*
 * Deletes tenants by ID through a single transport message, offered as an admin-only script action
 * gated on the DeleteTenants ability. executeCommand sends the message only while connected, and
 * then only when the caller forces it or the transport reports running in the cloud; otherwise it
 * returns null. The reply's return codes and license IDs are kept in a Result, whose text form
 * becomes the success string.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IDeleteTenants;
import com.lanvebex.licensing.data.UID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeleteTenantsAction  extends AdminOnlyScriptAction {

	public static class Result {

		private int[] returnCodes;
		private UID[] licenseIds;

		public Result(IDeleteTenants message) {
			super();
			returnCodes = message.getReturnCodes();
			licenseIds = message.getLicenseIds();
		}

		public final int[] getReturnCodes() {
			return returnCodes;
		}

		public final UID[] getLicenseIds() {
			return licenseIds;
		}

		@Override
		public String toString() {
			StringBuilder buff = new StringBuilder();
			List<String> licenceStr = new ArrayList<String>();
			for(UID i : getLicenseIds()) {
				licenceStr.add(i.toProductId());
			}
			buff.append(Arrays.toString(getReturnCodes())).append(' ').append(licenceStr);
			return buff.toString();
		}
		
		
	}
	
	public DeleteTenantsAction(AdminConsole master) {
		super(master);
	}

	@Override
	public Object execute(Object[] args) {
		return executeAction(IAdminTransport.Abilities.DeleteTenants, args);
	}

	@Override
	protected Object executeCommand(Object[] args) throws IOException {
		Result res = null;
		// args[1] is a Boolean override; when it is false, deletion still proceeds if the
		// transport is in the cloud.
		if (getConnection().isConnected() && ((Boolean)args[1] || getConnection().getTransport().isInCloud())) {
			String[] ids = (String[])args[0]; 
			IDeleteTenants message = master.getMessageFactory().createDeleteTenantsMessage();
			message.setTenantIds(ids);
			res = new Result(master.getTransport().executeMessage(message));
			setSuccessString(res.toString());
		}
		return res;
	}

}
