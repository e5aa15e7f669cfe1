/*
 * Deletes one license, optionally limited to a single group, after checking it against the
 * server's license list. Both the command-line and script entry points go through executeAction
 * into executeCommand with the arguments ID, group (-1 meaning every group) and a confirm flag,
 * and only the command line asks for confirmation. executeCommand fetches all license reports,
 * validates the ID and group, and lists the matching reports in the confirmation text. It then
 * sends one delete message and returns the reply wrapped in Result.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IDeleteLicense;
import com.lanvebex.licensing.admin.interfaces.IGetLicenses;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.LicenseDataReport;
import com.lanvebex.licensing.data.UID;

import java.io.IOException;
import java.util.List;

public class DeleteLicenseAction extends AdminAction {

	public static class Result {

		private IDeleteLicense response;

		public Result(IDeleteLicense response) {
			super();
			this.response = response;
		}

		public int getReturnCode() {
			return response.getReturnCode();
		}
	}
	
	/**
	 * execute reads option index 1 as the license ID and index 2 as the group number, so the order
	 * of entries here must stay fixed.
	 */
	private final OptionDesc[] availableOptions = new OptionDesc[] {
		OptionDesc.NOCOMMANDPARAMETER,
		new OptionDesc(getOptionAliases("licenseID"), 1, new OptionDesc.ValueType[] {OptionDesc.ValueType.OptLicenseId}),  //$NON-NLS-1$
		new OptionDesc(getOptionAliases("group"), false, 1, new OptionDesc.ValueType[] {OptionDesc.ValueType.OptPositiveNumber}), //$NON-NLS-1$
	};

	public DeleteLicenseAction(AdminConsole master) {
		super(master, "DeleteLicenseCommand"); //$NON-NLS-1$
	}

	@Override
	public OptionDesc[] getOptionDescriptions() {
		return availableOptions;
	}

	@Override
	public boolean execute(CommandLineParser.Fragment[] options) {
		UID id = null;
		int group = -1;
		for(CommandLineParser.Fragment o : options) {
			switch(o.getOptionIndex()) {
			case 1: id = o.getUID(); break;
			case 2: group = o.getIntValue(); break;
			}
		}
		// A null result counts as failure; a non-Result value, such as the 1 returned when
		// confirmation is declined, counts as success without anything deleted.
		Object tmp = executeAction(null, id, group, true);
		if (tmp == null) {
			return false;
		}
		if (!(tmp instanceof Result)) {
			return true;
		}
		Result res = (Result)tmp;
		// A nonzero server code is reported as the license being in use.
		if (res.getReturnCode() != 0) {
			setError(INVALIDDATA, getNls("Error.InUse.Text")); //$NON-NLS-1$
			return false;
		}
		return true;
	}

	@Override
	protected Object execute(Object[] args) {
		// Script calls pass only the ID or the ID and group; a missing group defaults to -1, and
		// no confirmation is asked.
		return executeAction(null, args[0], args.length==1?Integer.valueOf(-1):args[1], false);
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected Object executeCommand(Object[] args) throws IOException {
		UID id = (UID) args[0];
		int group = (Integer) args[1];
		boolean needConfirm = (Boolean)args[2];
		IGetLicenses message = master.getMessageFactory().createGetLicensesMessage();
		message = master.getTransport().executeMessage(message);
		List<LicenseDataReport> licenses = (List<LicenseDataReport>) (List) message.getLicenses();
		boolean exist = false;
		boolean existGroup = false;
		StringBuilder message2display = new StringBuilder();
		for(LicenseDataReport report : licenses) {
			CATLicenseData data = report.getLicenseData();
			// A null ID never matches and ends in the unknown-ID error. exist records that the ID
			// is known at all, and existGroup that one of its reports lies in the requested group;
			// e.g. group 2 with reports only in groups 1 and 3 gives exist true, existGroup false
			// and the unknown-group error.
			if (id != null && data.getLicenseId().equals(id)) {
				exist = true;
				if (group != -1 && data.getRepGroupIndex() != group) {
					continue;
				}
				existGroup = true;
				message2display.append(getNls("Request.Confirm.License.Text", id.toProductId(), data.getRepGroupIndex(), data.getRepFileIndex(), data.getFeature())); //$NON-NLS-1$
				message2display.append(System.getProperty("line.separator")); //$NON-NLS-1$
			}
		}
		if (!exist) {
			setError(INVALIDDATA, getNls("Error.UnknownID.Text", ((id == null) ? "null" : id.toProductId()))); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		if (group != -1 && !existGroup) {
			setError(INVALIDDATA, getNls("Error.UnknownGroup.Text", group)); //$NON-NLS-1$
			return null;
		}
		if (needConfirm && !master.isConfirmed(getNls("Request.Confirm.Text", message2display))) { //$NON-NLS-1$
			return 1;
		}
		IDeleteLicense message2 = master.getMessageFactory().createDeleteLicenseMessage();
		message2.setLicenseId(id);
		message2.setGroupIndex(group);
		message2 = master.getTransport().executeMessage(message2);
		return new Result(message2);
	}

}
