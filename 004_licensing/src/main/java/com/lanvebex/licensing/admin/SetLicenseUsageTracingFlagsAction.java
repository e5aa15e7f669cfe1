/*
 * Switches license-usage tracing on or off for named features, optionally limited to one editor
 * id, and for one user name. The command-line execute collects the option values, refuses feature
 * or user changes when a connected transport is read-only, and checks the transport abilities
 * needed; execute(Object[]) runs the same checks on a positional array laid out as features,
 * trace, editor id, user. Both then hand over to the action framework, which calls executeCommand
 * for the messaging. A feature list of just "all" becomes one select-all or unselect-all message;
 * other lists read the current flags, edit them in place and write them back.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsageTracingFlags;
import com.lanvebex.licensing.admin.interfaces.ISetLicenseUsageTracingFlags;
import com.lanvebex.licensing.admin.interfaces.IUserTracing;
import com.lanvebex.licensing.data.LicenseUsageTracingFlag;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;

import java.io.IOException;

public class SetLicenseUsageTracingFlagsAction extends AdminAction {
	/**
	 * The position of each entry is the index that getOptionIndex returns, so the switch cases in
	 * execute depend on this order; entry 0 is the bare feature list, which accepts any number of
	 * values.
	 */
	private final OptionDesc[] availableOptions = { //
			new OptionDesc(0, Integer.MAX_VALUE), //feature
			new OptionDesc(getOptionAliases("trace"), 1, OptionDesc.ValueType.OptBoolean), //
			new OptionDesc(getOptionAliases("editorID"), false, 1, OptionDesc.ValueType.OptEditorId), //
			new OptionDesc(getOptionAliases("user"), false, 1, OptionDesc.ValueType.OptNotEmptyString), //
	};

	public SetLicenseUsageTracingFlagsAction(AdminConsole master) {
		super(master, "SetLicenseUsageTracingFlagsCommand");
	}

	/* (non-Javadoc)
	 * @see com.lanvebex.licensing.admin.CommandLineAction#execute(com.lanvebex.licensing.admin.CommandLineParser.Fragment[])
	 */
	@Override
	public boolean execute(CommandLineParser.Fragment[] f) {
		// get parameters
		String[] features = null;
		// With no trace option the value stays false, so giving features or a user without it
		// turns their tracing off.
		boolean trace = false;
		UID editorid = null;
		String user = null;
		for (CommandLineParser.Fragment fi:f)
			switch (fi.getOptionIndex()) {
				case -1 :
					break;
				case 0 :
					features = fi.getStringValues();
					break;
				case 1 :
					trace = fi.getBooleanValue();
					break;
				case 2 :
					editorid = fi.getUID();
					break;
				case 3 :
					user = fi.getStringValue();
					break;
			}

		try {
			// The read-only refusal applies only when something would be written and the console
			// is connected; an unconnected console goes on to checkConnection instead.
			if (((features != null) || (user != null)) && getConnection().isConnected() && getConnection().getTransport().isReadOnlyMode())
				throw new OperationNotPermitted();
			if (features != null)
				checkConnection(IAdminTransport.Abilities.LicenseUsage_tracing);
			if (user != null)
				checkConnection(IAdminTransport.Abilities.UserTracing);
		} catch(IOException e) {
			consumeException(e);
			return false;
		}

		// execute action
		return executeActionAndReturn(null, features, trace, editorid, user);
	}

	/* (non-Javadoc)
	 * @see com.lanvebex.licensing.admin.AdminAction#execute(java.lang.Object[])
	 */
	@Override
	protected Object execute(Object[] args) {
		try {
			// Slot 0 holds the features and slot 3 the user; the length guards let shorter arrays
			// through these checks, but executeCommand still casts slot 1 unconditionally.
			if (((args.length >= 3) && (args[0] != null)) || ((args.length >= 4) && (args[3] != null)))
				if (getConnection().isConnected() && getConnection().getTransport().isReadOnlyMode())
					throw new OperationNotPermitted();
			if ((args.length >= 3) && (args[0] != null))
				checkConnection(IAdminTransport.Abilities.LicenseUsage_tracing);
			if ((args.length >= 4) && (args[3]) != null)
				checkConnection(IAdminTransport.Abilities.UserTracing);
		} catch(IOException e) {
			consumeException(e);
			return false;
		}
		return executeAction(null, args);
	}

	/* (non-Javadoc)
	 * @see com.lanvebex.licensing.admin.AdminAction#executeCommand(java.lang.Object[])
	 */
	@Override
	protected Object executeCommand(Object[] args) throws IOException {
		// do work
		String[] features = (String[])args[0];
		boolean trace = (Boolean)args[1];
		// for features
		if (features != null) {
			UID editorid = (UID)args[2];
			// "all" must be the only value; this path ignores the editor id and sends no read
			// request first.
			if ((features.length == 1) && (features[0].equals("all"))) {
				ISetLicenseUsageTracingFlags m = master.getMessageFactory().createSetLicenseUsageTracingFlagsMessage();
				if (trace)
					m.selectAll();
				else
					m.unselectAll();
				master.getTransport().executeMessage(m);
			} else {
				IGetLicenseUsageTracingFlags m = master.getMessageFactory().createGetLicenseUsageTracingFlagsMessage();
				IGetLicenseUsageTracingFlags r = (IGetLicenseUsageTracingFlags)master.getTransport().executeMessage(m);
				LicenseUsageTracingFlag[] lufs = r.getTracingFlags();
				boolean modif = false;
				for (String f:features) {
					boolean found = false;
					for (LicenseUsageTracingFlag luf:lufs)
						if (f.equals(luf.getFeature()) && ((editorid == null) || editorid.equals(luf.getEditorId()))) {
							found = true;
							if (trace != luf.isActive()) {
								luf.setActive(trace);
								modif = true;
							}
						}
					// One unknown feature aborts the whole command before any flag is sent, and
					// the user part is then skipped too.
					if (!found)
						return resultError(INVALIDDATA,getNls("FeatureNotFound.Text", f));
				}
				// The whole flag array goes back, untouched entries included, and only if at least
				// one flag actually changed.
				if (modif) {
					// commit modification
					ISetLicenseUsageTracingFlags msetLuf = master.getMessageFactory().createSetLicenseUsageTracingFlagsMessage();
					msetLuf.setTracingFlags(lufs);
					master.getTransport().executeMessage(msetLuf);
				}
			}
		}

		// The user tracing message runs after any feature change and reuses the same trace value.
		if ((args.length > 3) && (args[3] != null)) {
			String user = (String)args[3];
			IUserTracing um = master.getMessageFactory().createUserTracingMessage();
			um.setUserTracing(user, trace);
			master.getTransport().executeMessage(um);
		}

		return true;
	}

	@Override
	public OptionDesc[] getOptionDescriptions() {
		return availableOptions;
	}
}
