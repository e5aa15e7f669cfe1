/*
 * Removes superseded license groups: for each license, every group below its highest group among
 * reports with status 4. If the transport can do this itself, one message does it. Otherwise the
 * licenses are fetched, the deletable (ID, group) pairs are worked out here, and they are sent in
 * one multi-delete message or in one message per pair. The return code drives the command-line
 * message: 0 done, 1 nothing to delete, 2 undeletable, and higher values a cluster-down error.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IDeleteLicense;
import com.lanvebex.licensing.admin.interfaces.IGetLicenses;
import com.lanvebex.licensing.data.LicenseDataReport;
import com.lanvebex.licensing.data.UID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DeleteSupersededLicensesAction extends AdminAction {

	public DeleteSupersededLicensesAction(AdminConsole master) {
		super(master, "DeleteSupersededCommand"); //$NON-NLS-1$
	}

	@Override
	public boolean execute(CommandLineParser.Fragment[] options) {
		if (!master.isConfirmed1(getNls("Confirm.Text", yesText, noText))) { //$NON-NLS-1$
			return true; // declining is not reported as a failure
		}
		Object tmp = executeAction(null);
		if (tmp == null) {
			return false;
		}
		int rc = (Integer)tmp;
		String key;
		switch(rc) {
		case 0: key = "OK.Text"; break; //$NON-NLS-1$
		case 1: key = "None.Text"; break; //$NON-NLS-1$
		case 2: key = "Undeletable.Text"; break; //$NON-NLS-1$
		default: key = "ClusterDown.Text"; break; //$NON-NLS-1$
		}
		// Codes 0 to 2 are successes; 3 and above set the cluster-down error and return false.
		if (rc < 3) {
			setSuccessString(getNls(key));
		} else {
			setError(CLUSTERDOWN, getNls(key));
		}
		return rc<3;
	}

	@Override
	protected Object execute(Object[] args) {
		return executeAction(null);
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected Object executeCommand(Object[] args) throws IOException {
		if (master.getTransport().hasAbility(IAdminTransport.Abilities.DeleteSuperseded)) {
			return master.getTransport().executeMessage(master.getMessageFactory().createDeleteSupersededMessage()).getReturnCode();
		}
		IGetLicenses message = master.getMessageFactory().createGetLicensesMessage();
		message = master.getTransport().executeMessage(message);
		List<LicenseDataReport> licenses = (List<LicenseDataReport>) (List) message.getLicenses();
		// highest group index per license among reports with status 4
		HashMap<UID, Integer> cache = new HashMap<UID, Integer>();
		for(LicenseDataReport report : licenses) {
			if (report.getStatus() != 4) {
				continue;
			}
			UID id = report.getLicenseData().getLicenseId();
			Integer value = cache.get(id);
			if (value != null && value >= report.getLicenseData().getRepGroupIndex()) {
				continue;
			}
			cache.put(id,  report.getLicenseData().getRepGroupIndex());
		}
		// Every report of a cached license, whatever its status, is collected when its group is
		// below that highest group; e.g. status-4 groups 1 and 3 give a maximum of 3, so reports
		// in groups 1 and 2 are deleted and group 3 is kept.
		ArrayList<LicenseDataReport> licenses2d = new ArrayList<LicenseDataReport>();
		for(LicenseDataReport report : licenses) {
			UID id = report.getLicenseData().getLicenseId();
			if (cache.containsKey(id)) {
				int value = cache.get(id);
				if (report.getLicenseData().getRepGroupIndex() < value) {
					licenses2d.add(report);
				}
			}
		}
		// Returning 1 maps to the nothing-to-delete message.
		if (licenses2d.isEmpty()) {
			return 1;
		}
		// Several reports can share one group, so the group indices are de-duplicated per ID; max
		// is the largest group count of any ID.
		HashMap<UID, List<Integer>> groupsById = new HashMap<UID, List<Integer>>();
		int max = 0;
		for(LicenseDataReport report : licenses2d) {
			UID id = report.getLicenseData().getLicenseId();
			List<Integer> groups = groupsById.get(id);
			if (groups == null) {
				groupsById.put(id, groups = new ArrayList<Integer>());
			}
			boolean exist = false;
			for(Integer g : groups) {
				if (g == report.getLicenseData().getRepGroupIndex()) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				groups.add(report.getLicenseData().getRepGroupIndex());
			}
			max = Math.max(max, groups.size());
		}
		// IDs times max bounds the pair count, and the arrays are trimmed to the filled length;
		// e.g. IDs with groups {1,2} and {1} give room for 4 and keep 3.
		int count = groupsById.size() * max;
		UID[] ids = new UID[count];
		int[] group = new int[count];
		int index = 0;
		for(UID id : groupsById.keySet()) {
			for(int i : groupsById.get(id)) {
				ids[index]=id;
				group[index]=i;
				index ++;
			}
		}
		ids = Arrays.copyOf(ids, index);
		group = Arrays.copyOf(group, index);
		if (master.getTransport().hasAbility(IAdminTransport.Abilities.LicenseData_multiDelete)) {
			IDeleteLicense message2 = master.getMessageFactory().createDeleteLicenseMessage();
			message2.setLicenseIds(ids);
			message2.setGroupIndices(group);
			message2 = master.getTransport().executeMessage(message2);
			return message2.getReturnCode();
		} else {
			// The overall code is the highest that any single deletion returned, so one failing
			// pair outweighs the successes.
			int rc = 0;
			for(int i=0; i < ids.length; i++) {
				IDeleteLicense message2 = master.getMessageFactory().createDeleteLicenseMessage();
				message2.setLicenseId(ids[i]);
				message2.setGroupIndex(group[i]);
				message2 = master.getTransport().executeMessage(message2);
				rc = Math.max(rc, message2.getReturnCode());
			}
			return rc;
		}
	}

}
