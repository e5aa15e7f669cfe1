// Part of the license-server stand-in (the license server the admin console and UI administer).
package com.lanvebex.licensing.standin;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel.Abilities;
import com.lanvebex.licensing.admin.interfaces.IConnect;
import com.lanvebex.licensing.admin.interfaces.IExtractNomad;
import com.lanvebex.licensing.admin.interfaces.IManageNomadLicense;
import com.lanvebex.licensing.admin.interfaces.IManageNomadLicense.Op;
import com.lanvebex.licensing.admin.interfaces.IReturnNomad;
import com.lanvebex.licensing.admin.transport.AdminMessage;
import com.lanvebex.licensing.admin.transport.HttpAdminTransport;
import com.lanvebex.licensing.client.interfaces.RequestError;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.CommercialType;
import com.lanvebex.licensing.data.ExtendedModelType;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.NomadLicense;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;
import com.lanvebex.licensing.exceptions.OperationNotSupported;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Nomad licenses. Every server is a provider: it lends units of its enrolled, active licenses to
 * a nomad server for at most 30 days, and accounts the loans (IManageNomadLicense Extract, Extend,
 * Restitute, asked on a read-only session). A server started with -nomad holds the licenses it
 * borrowed: the extract and return commands name the providers in a server-definitions file
 * ("host:port" lines, the provider's admin port); the nomad server asks them over the admin
 * protocol and keeps what they lend (IManageNomadLicense List, Add, Replace, Remove).
 * A nomad server borrows a license once; a loan ends when returned or at its end date.
 */
final class NomadHandlers {
	private NomadHandlers() {
	}

	static final long MAX_DURATION = 30 * 86_400_000L;
	/** Provider refusal code: this nomad server already holds the license. */
	static final int ALREADY_EXTRACTED = 1;
	/** Provider refusal code: no loan of this license to this nomad server. */
	static final int UNKNOWN_LOAN = 4;

	/** A unit count of a provider's license lent to a nomad server until an end date. */
	static final class Loan {
		final UID licenseId;
		final String borrower, borrowerHost, tenant, keyword;
		final int quantity;
		final long start;
		long end;

		Loan(UID licenseId, String borrower, String borrowerHost, String tenant, String keyword, int quantity, long start, long end) {
			this.licenseId = licenseId;
			this.borrower = borrower;
			this.borrowerHost = borrowerHost;
			this.tenant = tenant;
			this.keyword = keyword;
			this.quantity = quantity;
			this.start = start;
			this.end = end;
		}
	}

	static final class NomadState {
		boolean nomad;
		/** Identifies this server as a borrower. */
		final String nomadId = UID.generateUID().toString();
		/** Nomad side: the licenses borrowed, each with its provider "host:port". */
		final List<NomadLicense> held = new ArrayList<>();
		/** Provider side: the loans to nomad servers. */
		final List<Loan> loans = new ArrayList<>();

		void dropEnded(long now) {
			held.removeIf(l -> l.getEndDate() != 0 && l.getEndDate() < now);
			loans.removeIf(l -> l.end < now);
		}
	}

	private static final Map<LicenseServer, NomadState> STATES = Collections.synchronizedMap(new WeakHashMap<>());

	static void register(LicenseServer server) {
		STATES.put(server, new NomadState());
		server.abilities.add(Abilities.ManageNomad);
		// a provider is asked on a read-only session: the nomad side checks the access itself
		server.reads(IManageNomadLicense.class, NomadHandlers::manage);
		server.changes(IExtractNomad.class, NomadHandlers::extract);
		server.changes(IReturnNomad.class, NomadHandlers::giveBack);
	}

	static NomadState state(LicenseServer server) {
		return STATES.get(server);
	}

	/** Makes the server a nomad server (option -nomad) or not. */
	static void setNomad(LicenseServer server, boolean nomad) {
		state(server).nomad = nomad;
	}

	static boolean isNomad(LicenseServer server) {
		return state(server).nomad;
	}

	static String nomadId(LicenseServer server) {
		return state(server).nomadId;
	}

	// ------------------------------------------------------------------------------------------
	// IManageNomadLicense: provider operations, then nomad operations
	// ------------------------------------------------------------------------------------------

	static void manage(Request r) throws IOException {
		NomadState s = state(r.server);
		long now = System.currentTimeMillis();
		s.dropEnded(now);
		Op op = (Op) r.get("Operation");
		if (op == null)
			op = Op.List;
		switch (op) {
		case Extract:
		case Extend:
		case Restitute:
			if (s.nomad)
				throw new OperationNotSupported("a nomad server lends no license");
			lend(r, s, op, now);
			return;
		default:
			if (!s.nomad)
				throw new OperationNotSupported("not a nomad server");
			if (op != Op.List && r.session.readOnly)
				throw new OperationNotPermitted(op + " needs a read-write session");
			hold(r, s, op);
		}
	}

	/** Provider side: grants, extends or ends a loan; answers Granted/Error or Succeeded. */
	private static void lend(Request r, NomadState s, Op op, long now) {
		String borrower = r.get("InternalId") != null ? (String) r.get("InternalId") : r.session.host;
		Integer seconds = (Integer) r.get("Duration");
		long duration = seconds == null ? MAX_DURATION : seconds * 1000L;
		r.put("Granted", false);
		r.put("Succeeded", false);
		r.put("Error", 0);
		if (op == Op.Restitute) {
			Loan loan = loan(s, borrower, (UID) r.get("LicenseId"));
			if (loan != null) {
				s.loans.remove(loan);
				r.server.log.add("nomad license " + loan.licenseId.toProductId() + " returned by " + loan.borrowerHost);
			}
			r.put("Succeeded", loan != null);
			return;
		}
		if (duration <= 0 || duration > MAX_DURATION) {
			refuse(r, 100 + RequestError.ExcessiveDuration.ordinal());
			return;
		}
		List<CATLicenseData> granted = new ArrayList<>();
		if (op == Op.Extend) {
			Loan loan = loan(s, borrower, (UID) r.get("LicenseId"));
			CATLicenseData license = loan == null ? null : enrolled(r.server, loan.licenseId, now);
			if (license == null) {
				refuse(r, UNKNOWN_LOAN);
				return;
			}
			loan.end = end(license, now + duration);
			granted.add(lent(license, loan));
			r.server.log.add("nomad license " + loan.licenseId.toProductId() + " of " + loan.borrowerHost + " extended until " + new Date(loan.end));
		} else {
			UID editor = r.get("EditorId") != null ? (UID) r.get("EditorId") : CATLicenseData.EditorV6UID;
			String feature = (String) r.get("Feature");
			ExtendedModelType model = (ExtendedModelType) r.get("ModelType");
			int quantity = r.get("Quantity") == null ? 1 : (Integer) r.get("Quantity");
			String tenant = r.get("TenantId") == null ? "" : (String) r.get("TenantId");
			String keyword = r.get("Keyword") == null ? "" : (String) r.get("Keyword");
			CommercialType commercialType = (CommercialType) r.get("CommercialType");
			String pricing = r.get("PricingStruct") == null ? "" : (String) r.get("PricingStruct");
			String host = r.get("Host") != null ? (String) r.get("Host") : r.session.host;
			List<CATLicenseData> candidates = new ArrayList<>();
			// how far the closest license came: 0 none of the editor (and tenant), 1 none of the
			// feature and model, 2 none of the commercial type, 3 none of the pricing structure
			int stage = 0;
			for (CATLicenseData l : active(r.server, now)) {
				if (!editor.equals(l.getEditorId()) || !tenant.isEmpty() && !tenant.equals(l.getCustomerId()))
					continue;
				stage = Math.max(stage, 1);
				if (feature != null && !feature.equals(l.getFeature()) || model != null && model != l.getExtendedModelType())
					continue;
				stage = Math.max(stage, 2);
				if (commercialType != null && commercialType != l.getCommercialType())
					continue;
				stage = Math.max(stage, 3);
				if (pricing.isEmpty() || pricing.equals(l.getKeyValue("PricingStruct", "")))
					candidates.add(l);
			}
			RequestError[] reasons = { RequestError.EditorNotRegistered, RequestError.UnknownProduct, RequestError.CommercialTypeNotAvailable,
					RequestError.PricingStructNotAvailable };
			int refusal = 100 + (candidates.isEmpty() ? reasons[stage] : RequestError.NoMoreAvailable).ordinal();
			for (CATLicenseData l : candidates) {
				if (loan(s, borrower, l.getLicenseId()) != null) {
					refusal = ALREADY_EXTRACTED;
					continue;
				}
				if (available(r.server, s, l) < quantity)
					continue;
				Loan loan = new Loan(l.getLicenseId(), borrower, host, tenant, keyword, quantity, now, end(l, now + duration));
				s.loans.add(loan);
				granted.add(lent(l, loan));
				r.server.log.add("nomad license " + l.getLicenseId().toProductId() + " (" + l.getFeature() + ", " + quantity + ") lent to "
						+ host + " until " + new Date(loan.end));
				if (feature != null)
					break;
			}
			if (granted.isEmpty()) {
				refuse(r, refusal);
				return;
			}
		}
		r.put("Granted", true);
		r.put("Succeeded", true);
		r.put("Licenses", new ArrayList<>(granted));
	}

	private static void refuse(Request r, int code) {
		r.put("Granted", false);
		r.put("Error", code);
	}

	private static Loan loan(NomadState s, String borrower, UID licenseId) {
		for (Loan loan : s.loans)
			if (loan.borrower.equals(borrower) && loan.licenseId.equals(licenseId))
				return loan;
		return null;
	}

	/** @return the enrolled licenses that fit the server and are valid now */
	private static List<CATLicenseData> active(LicenseServer server, long now) {
		List<CATLicenseData> list = new ArrayList<>();
		for (CATLicenseData l : LicenseStore.of(server).licenses())
			if (LicenseStore.fit(l, server.config) == LicenseStore.ENROLLED && l.getStartDate() <= now
					&& (l.getEndDate() == 0 || l.getEndDate() >= now))
				list.add(l);
		return list;
	}

	private static CATLicenseData enrolled(LicenseServer server, UID licenseId, long now) {
		for (CATLicenseData l : active(server, now))
			if (l.getLicenseId().equals(licenseId))
				return l;
		return null;
	}

	/** @return the units of a license neither lent nor in use */
	private static int available(LicenseServer server, NomadState s, CATLicenseData license) {
		UsageState usage = UsageState.of(server);
		usage.advance(server);
		return license.getQuantity() - lent(server, license, System.currentTimeMillis()) - usage.inUse(license);
	}

	/** @return the loans of the license to nomad servers not ended at the time */
	static List<Loan> loans(LicenseServer server, CATLicenseData license, long time) {
		List<Loan> found = new ArrayList<>();
		for (Loan loan : state(server).loans)
			if (loan.licenseId.equals(license.getLicenseId()) && loan.end > time)
				found.add(loan);
		return found;
	}

	/** @return the units of the license lent at the time: in use on this provider until returned or ended */
	static int lent(LicenseServer server, CATLicenseData license, long time) {
		int units = 0;
		for (Loan loan : loans(server, license, time))
			units += loan.quantity;
		return units;
	}

	/** @return the loan's end, not after the license's own end */
	private static long end(CATLicenseData license, long end) {
		return license.getEndDate() != 0 ? Math.min(end, license.getEndDate()) : end;
	}

	/** @return the license as lent: the loan's quantity and end date */
	private static CATLicenseData lent(CATLicenseData license, Loan loan) {
		NomadLicense copy = new NomadLicense(license, "");
		copy.setQuantity(loan.quantity);
		copy.setEndDate(loan.end);
		return copy;
	}

	/** Nomad side: lists, adds, replaces or removes borrowed licenses; answers Succeeded. */
	@SuppressWarnings("unchecked")
	private static void hold(Request r, NomadState s, Op op) {
		boolean done = true;
		List<CATLicenseData> licenses = r.get("Licenses") == null ? new ArrayList<>() : (List<CATLicenseData>) r.get("Licenses");
		String provider = (String) r.get("Provider");
		switch (op) {
		case Add:
			for (CATLicenseData l : licenses)
				keep(r.server, s, l, provider);
			done = !licenses.isEmpty();
			break;
		case Replace:
			for (CATLicenseData l : licenses)
				done &= s.held.removeIf(h -> h.getLicenseId().equals(l.getLicenseId()));
			for (CATLicenseData l : licenses)
				keep(r.server, s, l, provider);
			break;
		case Remove:
			UID id = (UID) r.get("LicenseId");
			done = s.held.removeIf(h -> h.getLicenseId().equals(id));
			if (done)
				r.server.log.add("nomad license " + id.toProductId() + " given back to " + provider);
			break;
		default:
			break;
		}
		r.put("Succeeded", done);
		r.put("NomadLicenseList", new ArrayList<>(s.held));
	}

	private static NomadLicense keep(LicenseServer server, NomadState s, CATLicenseData license, String provider) {
		NomadLicense held = new NomadLicense(license, provider);
		s.held.add(held);
		server.log.add("nomad license " + license.getLicenseId().toProductId() + " (" + license.getFeature() + ", " + license.getQuantity()
				+ ") borrowed from " + provider + " until " + new Date(license.getEndDate()));
		return held;
	}

	// ------------------------------------------------------------------------------------------
	// IExtractNomad, IReturnNomad: the nomad server asks its providers
	// ------------------------------------------------------------------------------------------

	/**
	 * Borrows from the providers of the definitions, in their order: the feature asked (from the
	 * first provider that lends it), or without a feature, one unit of each license of the editor
	 * that each provider lends. Answers result rows (NLS key suffix, parameters).
	 */
	static void extract(Request r) throws IOException {
		NomadState s = state(r.server);
		if (!s.nomad)
			throw new OperationNotSupported("not a nomad server");
		ArrayList<String[]> rows = new ArrayList<>();
		r.put("Result", rows);
		String[] definitions = (String[]) r.get("ServerDefinitions");
		if (definitions == null || definitions.length == 0) {
			rows.add(new String[] { "NoServerDefinitions" });
			return;
		}
		Object[] feature = (Object[]) r.get("Feature");
		int days = r.get("Duration") == null ? 30 : (Integer) r.get("Duration");
		for (String definition : definitions) {
			String[] provider = provider(r.server, definition, rows);
			if (provider == null)
				continue;
			IManageNomadLicense ask = AdminMessage.create(IManageNomadLicense.class);
			ask.setOperation(Op.Extract);
			ask.setEditorId((UID) r.get("EditorId"));
			ask.setDuration((int) Math.min(days * 86_400L, Integer.MAX_VALUE));
			if (feature != null) {
				ask.setFeature((String) feature[0]);
				ask.setModelType(ExtendedModelType.get((ModelType) feature[1]));
				ask.setQuantity((Integer) feature[2]);
				ask.setKeyword(feature[3] == null ? "" : (String) feature[3]);
			}
			AdminMessage.of(ask).put("TenantId", r.get("TenantId"));
			IManageNomadLicense answer = ask(r.server, provider, ask, rows);
			if (answer == null)
				continue;
			if (!answer.isGranted()) {
				rows.add(new String[] { "Refused" + reason(answer.getError()), definition, feature == null ? "*" : (String) feature[0] });
				continue;
			}
			@SuppressWarnings("unchecked")
			List<CATLicenseData> lent = (List<CATLicenseData>) AdminMessage.of(answer).get("Licenses");
			for (CATLicenseData l : lent) {
				keep(r.server, s, l, definition);
				rows.add(new String[] { "Extracted", l.getFeature(), l.getModelType().name(), String.valueOf(l.getQuantity()),
						l.getLicenseId().toProductId(), definition, date(l.getEndDate()) });
			}
			if (feature != null)
				return;
		}
	}

	/** Gives back the licenses named (all when none is named) to the providers they came from. */
	static void giveBack(Request r) throws IOException {
		NomadState s = state(r.server);
		if (!s.nomad)
			throw new OperationNotSupported("not a nomad server");
		s.dropEnded(System.currentTimeMillis());
		ArrayList<String[]> rows = new ArrayList<>();
		r.put("Result", rows);
		UID[] ids = (UID[]) r.get("Licenses");
		List<NomadLicense> targets = new ArrayList<>();
		if (ids == null) {
			targets.addAll(s.held);
			if (targets.isEmpty())
				rows.add(new String[] { "NothingToReturn" });
		} else
			for (UID id : ids) {
				NomadLicense found = null;
				for (NomadLicense l : s.held)
					if (l.getLicenseId().equals(id))
						found = l;
				if (found == null)
					rows.add(new String[] { "NotHeld", id.toProductId() });
				else
					targets.add(found);
			}
		for (NomadLicense l : targets) {
			String[] provider = provider(r.server, l.getProvider(), rows);
			if (provider == null)
				continue;
			IManageNomadLicense ask = AdminMessage.create(IManageNomadLicense.class);
			ask.setOperation(Op.Restitute);
			ask.setLicenseId(l.getLicenseId());
			if (ask(r.server, provider, ask, rows) == null)
				continue;
			// a loan the provider no longer knows (ended, or the provider restarted) is given up too
			s.held.remove(l);
			r.server.log.add("nomad license " + l.getLicenseId().toProductId() + " given back to " + l.getProvider());
			rows.add(new String[] { "Returned", l.getFeature(), l.getLicenseId().toProductId(), l.getProvider() });
		}
	}

	/** @return {host, port} of a "host:port" definition, null (with a row saying why) if unusable */
	private static String[] provider(LicenseServer server, String definition, List<String[]> rows) {
		int colon = definition.lastIndexOf(':');
		String host = colon > 0 ? definition.substring(0, colon).trim() : "";
		int port;
		try {
			port = Integer.parseInt(definition.substring(colon + 1).trim());
		} catch (NumberFormatException e) {
			port = -1;
		}
		if (host.isEmpty() || port < 1 || port > 65535) {
			rows.add(new String[] { "InvalidDefinition", definition });
			return null;
		}
		try {
			InetAddress address = InetAddress.getByName(host);
			if (port == server.getPort() && (address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null)) {
				rows.add(new String[] { "SelfProvider", definition });
				return null;
			}
		} catch (IOException e) {
			rows.add(new String[] { "ProviderUnreachable", definition, e.toString() });
			return null;
		}
		return new String[] { host, String.valueOf(port) };
	}

	/**
	 * Sends the request to the provider on a read-only admin session of the nomad server's own.
	 * @return the answer, null (with a row saying why) if the provider cannot be asked
	 */
	private static IManageNomadLicense ask(LicenseServer server, String[] provider, IManageNomadLicense request, List<String[]> rows) {
		String definition = provider[0] + ":" + provider[1];
		HttpAdminTransport transport = new HttpAdminTransport(null);
		transport.setServerMachine(provider[0]);
		transport.setAdminPort(Integer.parseInt(provider[1]));
		transport.setReadOnlyMode(true);
		transport.setAdminMode("script");
		transport.setAdminId(UID.generateUID());
		try {
			IConnect connect = transport.executeMessage(AdminMessage.create(IConnect.class));
			if (!transport.hasAbility(Abilities.ManageNomad) || AdminMessage.of(connect).get("Nomad") == Boolean.TRUE) {
				rows.add(new String[] { "NotProvider", definition });
				return null;
			}
			request.setInternalId(state(server).nomadId);
			request.setHost(server.computerName);
			return transport.executeMessage(request);
		} catch (IOException | RuntimeException e) {
			rows.add(new String[] { "ProviderUnreachable", definition, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage() });
			return null;
		} finally {
			transport.disconnect();
		}
	}

	/** @return the name of a provider's refusal code */
	private static String reason(int code) {
		if (code == ALREADY_EXTRACTED)
			return "AlreadyExtracted";
		if (code >= 100 && code - 100 < RequestError.values().length)
			return RequestError.values()[code - 100].name();
		return "Error";
	}

	private static String date(long time) {
		return time == 0 ? "-" : new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(time));
	}
}
