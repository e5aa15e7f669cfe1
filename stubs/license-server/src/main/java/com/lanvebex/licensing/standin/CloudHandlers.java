// Part of the license-server stand-in (the license server the admin console and UI administer).
package com.lanvebex.licensing.standin;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel.Abilities;
import com.lanvebex.licensing.admin.interfaces.IDeleteTenants;
import com.lanvebex.licensing.admin.interfaces.IManageCustomerAuthentications;
import com.lanvebex.licensing.admin.interfaces.IManageCustomerSettings;
import com.lanvebex.licensing.admin.interfaces.ITransferCustomer;
import com.lanvebex.licensing.admin.transport.AdminMessage;
import com.lanvebex.licensing.admin.transport.HttpAdminTransport;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.LicenseType;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.exceptions.OperationNotSupported;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Tenants and customers of a server started with -cloud. A tenant (a customer) owns the enrolled
 * licenses whose CustomerId it is; its authentication certificate is its enrolled Authentication
 * license. Here: deleting tenants (their licenses), the customer authentications (managed by
 * customer or not, revocations, list, extraction of the certificates), the settings of a
 * customer, and the transfer of a customer to another cloud server.
 */
final class CloudHandlers {
	private CloudHandlers() {
	}

	/** What a customer set for itself; the server's defaults until then. */
	static final class Settings {
		boolean offline = true, autoRecycling;
		String fullCredentials = "", restrictedCredentials = "";
	}

	/**
	 * A customer on its way to another server: its licenses (the files) and settings. It goes
	 * through the admin (in the answer of the source, then in the destination's request) as an
	 * Object[] of JDK types: {customer, files, {offline, autoRecycling, full, restricted} or null,
	 * revoked}.
	 */
	static final class Export {
		final String customer;
		final byte[][] files;
		final Settings settings;
		final boolean revoked;

		Export(String customer, byte[][] files, Settings settings, boolean revoked) {
			this.customer = customer;
			this.files = files;
			this.settings = settings;
			this.revoked = revoked;
		}

		Object[] pack() {
			Object[] packedSettings = settings == null ? null
					: new Object[] { settings.offline, settings.autoRecycling, settings.fullCredentials, settings.restrictedCredentials };
			return new Object[] { customer, files, packedSettings, revoked };
		}

		static Export unpack(Object value) {
			if (!(value instanceof Object[]))
				return null;
			Object[] v = (Object[]) value;
			Settings settings = null;
			if (v[2] != null) {
				Object[] p = (Object[]) v[2];
				settings = new Settings();
				settings.offline = (Boolean) p[0];
				settings.autoRecycling = (Boolean) p[1];
				settings.fullCredentials = (String) p[2];
				settings.restrictedCredentials = (String) p[3];
			}
			return new Export((String) v[0], (byte[][]) v[1], settings, (Boolean) v[3]);
		}
	}

	static final class CloudState {
		boolean managedByCustomer;
		final Set<String> revoked = new HashSet<>();
		final Map<String, Settings> settings = new HashMap<>();
		/** Source side: customers being exported, with where their clients go (redirection). */
		final Map<String, String> exporting = new HashMap<>();
		/** Destination side: customers about to be imported. */
		final Map<String, Export> importing = new HashMap<>();
	}

	private static final Map<LicenseServer, CloudState> STATES = Collections.synchronizedMap(new WeakHashMap<>());

	static void register(LicenseServer server) {
		STATES.put(server, new CloudState());
		server.abilities.add(Abilities.DeleteTenants);
		server.abilities.add(Abilities.ManagedByCustomer);
		server.abilities.add(Abilities.TransferCustomer);
		server.changes(IDeleteTenants.class, CloudHandlers::deleteTenants);
		// list and extract only read: the handler checks the access of the other operations
		server.reads(IManageCustomerAuthentications.class, CloudHandlers::authentications);
		server.reads(IManageCustomerSettings.class, CloudHandlers::settings);
		server.changes(ITransferCustomer.class, CloudHandlers::transfer);
	}

	static CloudState state(LicenseServer server) {
		return STATES.get(server);
	}

	/** @return true when the customers manage their authentications (reported on Connect) */
	static boolean isManagedByCustomer(LicenseServer server) {
		return state(server).managedByCustomer;
	}

	private static void cloudOnly(Request r) throws OperationNotSupported {
		if (!r.server.cloud)
			throw new OperationNotSupported("not a cloud server");
	}

	private static LicenseStore store(Request r) {
		return LicenseStore.of(r.server);
	}

	/** @return the enrolled licenses of a customer (tenant) */
	private static List<CATLicenseData> licensesOf(Request r, String customer) {
		List<CATLicenseData> list = new ArrayList<>();
		for (CATLicenseData l : store(r).licenses())
			if (customer.equals(l.getCustomerId()))
				list.add(l);
		return list;
	}

	// ------------------------------------------------------------------------------------------
	// Tenants

	/**
	 * Deletes the licenses of the tenants; answers per license its id and return code (0 deleted,
	 * 1 kept: in use).
	 */
	static void deleteTenants(Request r) throws IOException {
		cloudOnly(r);
		String[] tenants = (String[]) r.get("TenantIds");
		CloudState s = state(r.server);
		List<UID> ids = new ArrayList<>();
		List<Integer> codes = new ArrayList<>();
		for (String tenant : tenants == null ? new String[0] : tenants) {
			Set<UID> own = new LinkedHashSet<>();
			for (CATLicenseData l : licensesOf(r, tenant))
				own.add(l.getLicenseId());
			boolean kept = false;
			for (UID id : own) {
				boolean deleted = store(r).delete(id, -1) != LicenseStore.Outcome.IN_USE;
				kept |= !deleted;
				ids.add(id);
				codes.add(deleted ? 0 : 1);
			}
			if (!kept) {
				s.settings.remove(tenant);
				s.revoked.remove(tenant);
			}
			r.server.log.add("tenant " + tenant + " deleted by " + r.session.host + ": " + own.size() + " license(s)" + (kept ? ", some kept in use" : ""));
		}
		r.put("LicenseIds", ids.toArray(new UID[0]));
		r.put("ReturnCodes", codes.stream().mapToInt(Integer::intValue).toArray());
	}

	// ------------------------------------------------------------------------------------------
	// Customer authentications: 1 enable, 2 disable, 3 revoke, 4 clear (lift a revocation),
	// 5 list ("customer,status": 0 valid, 1 not yet valid, 2 expired, 3 revoked), 6 extract

	static void authentications(Request r) throws IOException {
		cloudOnly(r);
		CloudState s = state(r.server);
		Object[] params = (Object[]) r.get("Params");
		int op = (Integer) params[0];
		String customer = params[1] == null ? "" : ((String) params[1]).trim();
		if (op >= 1 && op <= 4 && r.session.readOnly)
			throw new com.lanvebex.licensing.exceptions.OperationNotPermitted("needs a read-write session");
		long now = System.currentTimeMillis();
		List<CATLicenseData> certificates = new ArrayList<>();
		for (CATLicenseData l : store(r).licenses())
			if (l.getLicenseType() == LicenseType.Authentication)
				certificates.add(l);
		switch (op) {
		case 1:
		case 2:
			s.managedByCustomer = op == 1;
			r.server.log.add("customer authentications " + (op == 1 ? "enabled" : "disabled") + " by " + r.session.host);
			r.put("Result", Boolean.TRUE);
			break;
		case 3:
		case 4:
			boolean known = false;
			for (CATLicenseData c : certificates)
				known |= customer.equals(c.getCustomerId());
			boolean changed = known && (op == 3 ? s.revoked.add(customer) : s.revoked.remove(customer));
			if (changed)
				r.server.log.add("authentication of customer " + customer + (op == 3 ? " revoked" : " restored") + " by " + r.session.host);
			r.put("Result", changed);
			break;
		case 5:
			List<String> list = new ArrayList<>();
			for (CATLicenseData c : certificates) {
				int status = s.revoked.contains(c.getCustomerId()) ? 3
						: c.getStartDate() > now ? 1 : c.getEndDate() != 0 && c.getEndDate() < now ? 2 : 0;
				list.add(c.getCustomerId() + "," + status);
			}
			r.put("Result", list.toArray(new String[0]));
			break;
		case 6:
			byte[][] files = new byte[certificates.size()][];
			for (int i = 0; i < files.length; i++)
				files[i] = certificates.get(i).getRawData();
			r.put("Result", files);
			break;
		default:
			throw new OperationNotSupported("customer authentication operation " + op);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Customer settings: those of the customer the session names (X-Admin-Customer), else the
	// server's defaults. A request that carries the credentials changes them.

	static void settings(Request r) throws IOException {
		cloudOnly(r);
		CloudState s = state(r.server);
		String header = r.header(HttpAdminTransport.CUSTOMER);
		String customer = header == null ? "" : header.substring(0, Math.max(0, header.indexOf(':')));
		Settings settings = s.settings.computeIfAbsent(customer, c -> new Settings());
		if (r.get("FullCredentials") != null) {
			if (r.session.readOnly)
				throw new com.lanvebex.licensing.exceptions.OperationNotPermitted("needs a read-write session");
			settings.offline = Boolean.TRUE.equals(r.get("OfflineEnabled"));
			settings.autoRecycling = Boolean.TRUE.equals(r.get("AutoRecyclingEnabled"));
			settings.fullCredentials = (String) r.get("FullCredentials");
			settings.restrictedCredentials = r.get("RestrictedCredentials") == null ? "" : (String) r.get("RestrictedCredentials");
			r.server.log.add("settings of customer " + (customer.isEmpty() ? "(default)" : customer) + " changed by " + r.session.host);
			r.put("Completed", true);
		}
		long expiration = 0;
		for (CATLicenseData l : store(r).licenses())
			if (l.getLicenseType() == LicenseType.Authentication && customer.equals(l.getCustomerId()))
				expiration = l.getEndDate();
		r.put("OfflineEnabled", settings.offline);
		r.put("AutoRecyclingEnabled", settings.autoRecycling);
		r.put("FullCredentials", settings.fullCredentials);
		r.put("RestrictedCredentials", settings.restrictedCredentials);
		r.put("LicenseStatsEnabled", r.server.config.isEnableLicenseStats());
		r.put("CertificateExpiration", expiration);
	}

	// ------------------------------------------------------------------------------------------
	// Customer transfer, driven by the admin from the source and the destination in turn:
	// source 4 (check, hand the customer over in the answer), destination 5 (check, take it from
	// the linked source message), destination 2 or 3 (import), source 1 (export: clients go to
	// the redirection), source 6 (done: delete it here) or 7 (cancelled: keep it here).
	// Errors: 0 none, 2 unknown customer, 3 customer already here, 4 a license id shared with
	// another customer, 6 internal error (what failed goes to the log).

	static void transfer(Request r) throws IOException {
		cloudOnly(r);
		CloudState s = state(r.server);
		String customer = (String) r.get("Customer");
		int op = r.get("Operation") == null ? 0 : (Integer) r.get("Operation");
		int error = 0;
		switch (op) {
		case 4: {
			List<CATLicenseData> own = licensesOf(r, customer);
			if (own.isEmpty() && !s.settings.containsKey(customer)) {
				error = 2;
				break;
			}
			for (CATLicenseData l : store(r).licenses())
				for (CATLicenseData o : own)
					if (l.getLicenseId().equals(o.getLicenseId()) && !customer.equals(l.getCustomerId()))
						error = 4;
			if (error != 0)
				break;
			byte[][] files = new byte[own.size()][];
			for (int i = 0; i < files.length; i++)
				files[i] = own.get(i).getRawData();
			r.put("Export", new Export(customer, files, s.settings.get(customer), s.revoked.contains(customer)).pack());
			r.server.log.add("customer " + customer + " ready for transfer: " + files.length + " license file(s)");
			break;
		}
		case 5: {
			Object linked = r.get("ImportExportMessage");
			Export export = linked == null ? null : Export.unpack(AdminMessage.of(linked).get("Export"));
			if (!licensesOf(r, customer).isEmpty() || s.settings.containsKey(customer))
				error = 3;
			else if (export == null || !export.customer.equals(customer))
				error = 6;
			else
				s.importing.put(customer, export);
			break;
		}
		case 2:
		case 3: {
			Export export = s.importing.remove(customer);
			if (export == null) {
				error = 6;
				break;
			}
			byte[] status = store(r).enroll(export.files, r.server.config, false, System.currentTimeMillis());
			for (int i = 0; i < status.length; i++)
				if (status[i] != LicenseStore.ENROLLED) {
					r.server.log.add("customer " + customer + " not imported: license file " + (i + 1) + " refused (enrollment status " + status[i] + ")");
					for (CATLicenseData l : licensesOf(r, customer))
						store(r).delete(l.getLicenseId(), -1);
					error = 6;
					break;
				}
			if (error != 0)
				break;
			if (export.settings != null)
				s.settings.put(customer, export.settings);
			if (export.revoked)
				s.revoked.add(customer);
			r.server.log.add("customer " + customer + " imported: " + export.files.length + " license file(s)");
			break;
		}
		case 1:
			if (licensesOf(r, customer).isEmpty() && !s.settings.containsKey(customer))
				error = 2;
			else {
				s.exporting.put(customer, (String) r.get("RedirectionInfo"));
				r.server.log.add("customer " + customer + " exported, its clients go to " + r.get("RedirectionInfo"));
			}
			break;
		case 6: {
			s.exporting.remove(customer);
			boolean kept = false;
			for (CATLicenseData l : licensesOf(r, customer))
				kept |= store(r).delete(l.getLicenseId(), -1) == LicenseStore.Outcome.IN_USE;
			s.settings.remove(customer);
			s.revoked.remove(customer);
			if (kept) {
				r.server.log.add("customer " + customer + " transferred, but licenses in use are kept here");
				error = 6;
			} else
				r.server.log.add("customer " + customer + " transferred and removed");
			break;
		}
		case 7:
			s.exporting.remove(customer);
			r.server.log.add("customer " + customer + " stays here");
			break;
		default:
			error = 6;
		}
		r.put("Error", error);
	}
}
