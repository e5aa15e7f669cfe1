/*
 * Gathers license usage statistics from several admin server connections and merges them into one
 * view. Each connected transport is wrapped in a Server that owns a StatisticDigest. requestStats
 * refreshes digests that cannot cover the query by sending the stats request on one thread per
 * server, with the digest as the message's helper. waitFor blocks on each Server's monitor until
 * its thread signals terminated, while getPercent reports progress and testCompletion rethrows a
 * failed request's IOException. The extract and getStats methods combine only selected servers'
 * digests, and disconnect notifications drop servers from the list.
 */
package com.lanvebex.licensing.admin.stats;

import com.lanvebex.licensing.admin.AdminAction;
import com.lanvebex.licensing.admin.interfaces.IAdminDisconnectListener;
import com.lanvebex.licensing.admin.interfaces.IAdminMessageFactory;
import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IGetLicensesUsageStats;
import com.lanvebex.licensing.admin.interfaces.ILicenseUsageHelperFilter;
import com.lanvebex.licensing.data.LicenseForStats;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class StatisticDigestCollection implements IAdminDisconnectListener, ILicenseUsageHelperFilter {
	private class Server implements Runnable {
		IAdminTransport	server;
		StatisticDigest	digest;
		/**
		 * excp keeps the last request's failure, null on success; terminated is set true under the
		 * Server's monitor with notify, which waitFor relies on.
		 */
		IOException		excp;
		boolean			terminated;
		/** An unselected server keeps its digest but takes no part in the statistics. */
		boolean			selected	= true;

		Server(IAdminTransport server) {
			this.server = server;
		}

		/**
		 * Reuses the digest when it still covers the range, marking the server finished with no
		 * error; otherwise it starts a fresh digest and a named thread that fills it.
		 */
		void update(long queryStart, long queryEnd) {
			if (digest == null || !digest.isValid(queryStart, queryEnd)) {
				// Cleared before the thread starts, so waitFor and getPercent see the request as
				// pending.
				terminated = false;
				digest = new StatisticDigest(queryStart, queryEnd);
				Thread thread = new Thread(this);
				thread.setName("stats-" + server.getServerMachine());
				thread.start();
			}
			else {
				excp = null;
				terminated = true;
			}
		}

		@Override
		public void run() {
			try {
				IGetLicensesUsageStats get = messageFactory.createGetLicensesUsageStatsMessage();
				get.setDay(digest.getQueryStart());
				get.setEndDay(digest.getQueryEnd());
				get.setHelper(digest);
				server.executeMessage(get);
				// Runs only after executeMessage returned without an IOException, letting the
				// digest emit its final debug dump.
				digest.finish();
				excp = null;
			}
			catch (IOException e) {
				excp = e;
			}
			// terminated is set under the monitor, and notify wakes a waitFor blocked on this
			// server, whether the request succeeded or failed.
			synchronized (this) {
				terminated = true;
				notify();
			}
		}
	}

	private final List<Server>				servers	= new ArrayList<StatisticDigestCollection.Server>();
	private final IAdminMessageFactory		messageFactory;

	public StatisticDigestCollection(IAdminMessageFactory messageFactory) {
		this.messageFactory = messageFactory;
	}

	public void add(IAdminTransport server) {
		// Only connected transports are accepted; adding one already listed just selects it again
		// without registering a second listener.
		if (!server.isConnected())
			throw new IllegalArgumentException();
		for (Server s : servers)
			if (s.server == server) {
				s.selected = true;
				return; // Already in the list
			}
		server.addDisconnectListener(this);
		servers.add(new Server(server));
	}

	/**
	 * @return the servers that take part in the statistics (added and selected)
	 */
	public List<IAdminTransport> getActiveServers() {
		List<IAdminTransport> list = new ArrayList<IAdminTransport>();
		for (Server s : active())
			list.add(s.server);
		return list;
	}

	/**
	 * Includes (true) or leaves out (false) an added server, keeping its digest.
	 */
	public void setSelected(IAdminTransport server, boolean selected) {
		for (Server s : servers)
			if (s.server == server)
				s.selected = selected;
	}

	private List<Server> active() {
		List<Server> list = new ArrayList<Server>();
		for (Server s : servers)
			if (s.selected)
				list.add(s);
		return list;
	}

	public void remove(IAdminTransport server) {
		// Removal goes by machine name, so every listed server on that machine is dropped.
		connectionClosed(server.getServerMachine());
	}

	public void connectionClosed(String serverMachine) {
		System.out.println("StatisticDigestCollection.connectionClosed() " + serverMachine);
		for (Iterator<Server> iterator = servers.iterator(); iterator.hasNext();) {
			Server server = iterator.next();
			// Objects.equals also matches when both machine names are null.
			if (Objects.equals(server.server.getServerMachine(), serverMachine)) {
				server.server.removeDisconnectListener(this);
				iterator.remove();
			}
		}
	}

	public List<UID> extractEditorIds() {
		List<UID> list = new ArrayList<UID>();
		for (Server s : active()) {
			List<UID> n = s.digest.extractEditorIds();
			combine(list, n);
		}
		return list;
	}

	public List<ModelType> extractModelTypes() {
		List<ModelType> list = new ArrayList<ModelType>();
		for (Server s : active()) {
			List<ModelType> n = s.digest.extractModelTypes();
			combine(list, n);
		}
		return list;
	}

	public List<String> extractFeatures() {
		List<String> list = new ArrayList<String>();
		for (Server s : active()) {
			List<String> n = s.digest.extractFeatures();
			combine(list, n);
		}
		return list;
	}

	public List<UID> extractLicenseIds() {
		List<UID> list = new ArrayList<UID>();
		for (Server s : active()) {
			List<UID> n = s.digest.extractLicenseIds();
			combine(list, n);
		}
		return list;
	}

	public List<String> extractCustomerIds() {
		List<String> list = new ArrayList<String>();
		for (Server s : active()) {
			List<String> n = s.digest.extractCustomerIds();
			combine(list, n);
		}
		return list;
	}

	public List<String> extractCustomerSites() {
		List<String> list = new ArrayList<String>();
		for (Server s : active()) {
			List<String> n = s.digest.extractCustomerSites();
			combine(list, n);
		}
		return list;
	}

	public List<String> extractCustomerCountries() {
		List<String> list = new ArrayList<String>();
		for (Server s : active()) {
			List<String> n = s.digest.extractCustomerCountries();
			combine(list, n);
		}
		return list;
	}

	/**
	 * Keeps l0 sorted and free of duplicates: with l0 [a, c] and l1 [b, c], b gets index -2 and
	 * goes to index 1, while c is found and skipped.
	 */
	private <T extends Comparable<T>> void combine(List<T> l0, List<T> l1) {
		for (T id : l1) {
			int index = Collections.binarySearch(l0, id);
			if (index < 0)
				l0.add(-(index + 1), id);
		}
	}

	public void requestStats(long queryStart, long queryEnd) {
		for (Server s : active()) {
			s.update(queryStart, queryEnd);
		}
	}

	/**
	 * Searches all servers, selected or not, and throws the stored exception only for the matching
	 * transport.
	 */
	public void testCompletion(IAdminTransport server) throws IOException {
		// Find the server corresponding to the transport and throw back its exception.
		for (Server s : servers) {
			if (s.server == server && s.excp != null)
				throw s.excp;
		}
	}

	public int getPercent() {
		int percent = 0;
		int num = 0;
		for (Server s : active()) {
			++num;
			if (s.terminated)
				percent += 100;
			else {
				LicenseUsagePerPeriodList hourList = s.digest.hourList;
				if (hourList != null && !hourList.isEmpty()) {
					long queryStart = hourList.get(0).getStartTime();
					// Progress is how far the last hour start has moved from the first toward
					// queryEnd: first start 0, last start 50 and queryEnd 200 give 25. A finished
					// server counts as 100, the total is averaged, and with no active servers the
					// result is 100.
					percent += (int) (100 * (hourList.get(hourList.size() - 1).getStartTime() - queryStart) / (s.digest.getQueryEnd() - queryStart));
				}
			}
		}
		if (num == 0)
			return 100;
		return percent / num;
	}

	public void waitFor() {
		for (Server s : active()) {
			synchronized (s) {
				// Waits once per server; an interrupt, or a server already terminated, moves on to
				// the next one.
				if (!s.terminated) {
					try {
						s.wait();
					}
					catch (InterruptedException e) {
					}
				}
			}
		}
	}
	
	public LicenseUsagePerPeriodList getStats(long start, long end, Period period, String editorId, String modelType, String feature, String licenseId, String customerId, String customerSite, String customerCountry, boolean compact) {
		String newEditorId;
		if ((newEditorId = AdminAction.getWellKnownEditorId(editorId)) != null)
			editorId = newEditorId;
		return getStats(start, end, period, UID.fromString(editorId), ModelType.valueOf(modelType), feature, UID.fromString(licenseId), customerId, customerSite, customerCountry, compact);
	}

	/**
	 * Criteria for filter(), set by getStats because this collection itself is passed to each
	 * digest as the filter.
	 */
	private UID			editorIdF;
	private ModelType	modelTypeF;
	private String		featureF;
	private UID			licenseIdF;
	private String		customerIdF;
	private String		customerSiteF;
	private String		customerCountryF;

	public LicenseUsagePerPeriodList getStats(long start, long end, Period period, UID editorId, ModelType modelType, String feature, UID licenseId, String customerId, String customerSite, String customerCountry, boolean compact) {

		this.editorIdF = editorId;
		this.modelTypeF = modelType;
		this.featureF = feature;
		this.licenseIdF = licenseId;

		this.customerIdF = customerId;
		this.customerSiteF = customerSite;
		this.customerCountryF = customerCountry;

		return getStats(start, end, period, this, compact);
	}

	@Override
	public boolean filter(LicenseForStats license) {
		if (editorIdF != null && !editorIdF.equals(license.getEditorId())
			|| modelTypeF != null && !modelTypeF.equals(license.getModelType())
			|| featureF != null && !featureF.equals(license.getFeature())
			|| licenseIdF != null && !licenseIdF.equals(license.getLicenseId())
			|| customerIdF != null && !customerIdF.equals(license.getCustomerId())
			|| customerSiteF != null && !customerSiteF.equals(license.getCustomerSite())
			|| customerCountryF != null && !customerCountryF.equals(license.getCustomerCountry()))
			return true;
		return false;
	}

	/**
	 * Returns null when no server is active; otherwise the first server's result is the base and
	 * the others are summed into it. Each active digest must already hold the statistics its
	 * stop() builds.
	 */
	public LicenseUsagePerPeriodList getStats(long start, long end, Period period, ILicenseUsageHelperFilter filter, boolean compact) {
		LicenseUsagePerPeriodList result = null;
		List<Server> active = active();
		if (!active.isEmpty()) {
			Iterator<Server> it = active.iterator();
			result = it.next().digest.getStats(start, end, period, filter, compact);
			while (it.hasNext())
				result.sum(it.next().digest.getStats(start, end, period, filter, compact));
		}
		return result;
	}
}
