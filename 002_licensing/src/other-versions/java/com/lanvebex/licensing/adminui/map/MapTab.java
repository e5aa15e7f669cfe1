/*
 * Swing tab that shows per-country license totals on a map, split by server. buildUI creates the
 * map, and refreshUI must run after it, since the map is added only when non-null. For each
 * connected, selected server, refreshUI runs a task that fetches its licenses and sums the
 * quantities of those with status 4 into a country-to-server-list table, which it hands to the
 * map.
 */
package com.lanvebex.licensing.adminui.map;

import com.lanvebex.licensing.admin.interfaces.IGetLicenses;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUITab;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.LicenseDataReport;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.border.EtchedBorder;

public class MapTab extends AdminUITab
{
	/**
	 * Running total for one server name within one country's list; numberOfLicenses starts at 0
	 * and only grows.
	 */
	static class LicensesPerServer
	{
		final String server;
		long numberOfLicenses;

		public LicensesPerServer(String server)
		{
			this.server = server;
		}
	}

	private UkuMap	map;

	public MapTab(AdminMain adminMain)
	{
		super(adminMain, "Map");
	}

	@Override
	public void buildUI()
	{
		map = new UkuMap();
	}

	@Override
	public void refreshUI()
	{
		setLayout(new BorderLayout());
		setBorder(new EtchedBorder());
		// Clears components from the previous refresh so that repeated calls don't stack check
		// boxes or maps.
		removeAll();
		add(getServerCollection().getServerCheckBoxes(), BorderLayout.NORTH);
		if (map != null)
		{
			HashMap<String, List<LicensesPerServer>> countriesAggregation = new HashMap<>();
			for (ServerConnection serverConnection : adminMain.getServerCollection().getConnections())
				if (serverConnection.isConnected() && serverConnection.isSelected())
				{
					serverConnection.executeTask(() ->
					{
						IGetLicenses getLicensesService = (IGetLicenses) serverConnection.executeMessage(getMessageFactory().createMessage(IGetLicenses.class));
						for (LicenseDataReport licenseReport : (List<LicenseDataReport>) (List) getLicensesService.getLicenses())
						{
							if (licenseReport.getStatus() == 4)
							{
								CATLicenseData licenseData = licenseReport.getLicenseData();
								String customerCountry = licenseData.getCustomerCountry();
								List<MapTab.LicensesPerServer> licensesPerServers = countriesAggregation.get(customerCountry);
								if (licensesPerServers == null)
								{
									licensesPerServers = new ArrayList<>();
									countriesAggregation.put(customerCountry, licensesPerServers);
								}
								// Servers are matched by computer name, so each country's list
								// holds at most one entry per name. For example, two licenses of
								// quantity 3 and 2 from one server in one country yield a single
								// entry with a total of 5.
								MapTab.LicensesPerServer licensesPerServer = licensesPerServers.stream()
										.filter(server -> server.server.equals(serverConnection.getComputerName())).findFirst()
										.orElse(null);
								if (licensesPerServer == null)
								{
									licensesPerServer = new MapTab.LicensesPerServer(serverConnection.getComputerName());
									licensesPerServers.add(licensesPerServer);
								}
								licensesPerServer.numberOfLicenses += licenseData.getQuantity();
							}
						}
					});
				}
			map.setCountryData(countriesAggregation);
			add(map, BorderLayout.CENTER);
		}
	}
}
