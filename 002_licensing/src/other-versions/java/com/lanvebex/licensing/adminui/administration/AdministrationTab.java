/*
 * Shows the licenses reported by every connected, selected server in a sortable Swing table, and
 * lets the user toggle superseded and expired rows, remove expired licenses on the servers, choose
 * visible columns and start Nomad operations from a context menu. buildUI creates the table model
 * once. refreshUI then queries the servers, derives the button states and expired-row handling,
 * adds any new columns, loads the rows and calls updateSwing, which rebuilds every widget from
 * scratch. The fields cleanupAction, displaySuperseded and sortOrders carry state across these
 * rebuilds. Button clicks change that state and call refreshUI again, and the sorter writes its
 * sort keys back into sortOrders.
 */
package com.lanvebex.licensing.adminui.administration;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel;
import com.lanvebex.licensing.admin.interfaces.ICleanupExpiredLicenses;
import com.lanvebex.licensing.admin.interfaces.IGetLicenses;
import com.lanvebex.licensing.admin.interfaces.IManageNomadLicense;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUITab;
import com.lanvebex.licensing.adminui.AdminUITransferHandler;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.adminui.PopupTrigger;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.adminui.dialog.AdminUIDialog;
import com.lanvebex.licensing.adminui.dialog.NomadDialog;
import com.lanvebex.licensing.adminui.table.AdminUIJTable;
import com.lanvebex.licensing.adminui.table.AdminUIModel;
import com.lanvebex.licensing.adminui.table.ColumnInfo;
import com.lanvebex.licensing.adminui.table.ScrollBarTooltip;
import com.lanvebex.licensing.adminui.table.TableSorter;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.CommercialType;
import com.lanvebex.licensing.data.LicenseDataReport;
import com.lanvebex.licensing.data.LicenseType;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.border.EtchedBorder;

public final class AdministrationTab
extends AdminUITab
implements ActionListener
{
	/**
	 * Base name of the additional-info columns. The model is expected to hold a column named with
	 * suffix 0, and refreshUI adds suffixes 1, 2 and so on. Every column whose name starts with
	 * this prefix is grouped under one checkbox in ColumnsDialog.
	 */
	static final String ADDITIONALINFO = "AdditionalInfo";
	/**
	 * cleanupAction takes one of these three values. cleanupExpired means the button deletes
	 * expired licenses on the servers. showExpired means expired rows are listed and the button
	 * offers to mask them. hideExpired means expired rows are dropped before display and the
	 * button offers to show them.
	 */
	static final int cleanupExpired = 1;
	static final int showExpired = 2;
	static final int hideExpired = 3;
	static final String ENROLLDATEID = "EnrollDate";
	LicenseTabTableModel model;
	/**
	 * True only when no connected, selected server is in read-only mode. It is recomputed on every
	 * refresh and gates the cleanup action.
	 */
	boolean fullAccess;
	LicenseTable table;
	TableSorter sorter;
	JButton showAll;
	JButton cleanup;
	JButton showColumns;
	/**
	 * When false, each license request asks the server to hide superseded licenses. refreshUI
	 * forces it back to false when no server reports any superseded license.
	 */
	boolean displaySuperseded;
	boolean supersededExist;
	int cleanupAction;
	boolean expiredExist;
	boolean canDeleteExpired;
	/**
	 * Sort keys last reported by the sorter, reapplied after each rebuild. They are set to null
	 * whenever the column set or column visibility changes, since the column indexes would no
	 * longer match.
	 */
	List<RowSorter.SortKey> sortOrders;
	/**
	 * The single Nomad host among the connections, or null when there are none or several. It
	 * receives every Nomad operation and supplies the full-access check for the menu.
	 */
	HostConnection nomadServer;

	public AdministrationTab(AdminMain adminMain)
	{
		super(adminMain, "License");
	}

	@Override
	public void buildUI()
	{
		setLayout(new BorderLayout());
		setBorder(new EtchedBorder());

		// Expired licenses start out listed, with the button offering to mask them.
		cleanupAction = showExpired;

		// The order must match the p* index constants in LicenseTabTableModel, which getValueAt,
		// getColumnClass and getPreferredWidth switch on. defaultVisible pairs with this array by
		// index, and both hold 29 entries.
		String[] columnNames = new String[] { "Status", "Server", "Editor", "Model", "Feature", "Quantity", "StartDate",
				"EndDate", "Duration", "Release", "MaxReleaseDate", "MaxUsageDuration", "MaxUsagePeriod", "LicenseType",
				"CommercialType", "LicenseId", "RepGroupIndex", "RepFileIndex", "RepFileQuantity", "ComputerId",
				"ComputerName", "CustomerSite", "CustomerCountry", "CustomerId", "GenerationDate", "GenCompany", "GeneratorId",
				"EditorId", "AdditionalInfo",
		};
		boolean[] defaultVisible = new boolean[] { true, true, true, true, true, true, false, true, false, true, false, false,
				false, true, false, true, true, false, false, false, false, true, true, false, false, false, false, false, false,
		};

		model = new LicenseTabTableModel(this, "LicenseTab", columnNames, defaultVisible, ADDITIONALINFO);

	}

	@Override
	public void setNotActive()
	{
		// Drops widgets, rows and sort state while the tab is inactive. sortOrders is kept, so a
		// later updateSwing can restore the previous sort.
		removeAll();
		model.clear();
		if (sorter != null)
		{
			sorter.clearSortingState();
		}
		sorter = null;
		table = null;
	}

	private void cleanupExpiredLicenses()
	{
		// Sends one cleanup request per connected, selected server and shows one dialog per
		// server. Return codes 0 to 3 pick a message key, and any code above 3 picks UnexpectedRC.
		// For example, code 2 gives "RemoveExpiredLicenses.ClusterDown.Text" and an error icon;
		// only code 0 gives an information icon.
		ServerConnection[] servers = adminMain.getServerCollection().getConnections();
		for (ServerConnection server : servers)
		{
			if (server.isConnected() && server.isSelected())
			{
				server.executeTask(() ->
				{
					ICleanupExpiredLicenses cleanupExpiredLicenses = (ICleanupExpiredLicenses) server
							.executeMessage(getMessageFactory().createMessage(ICleanupExpiredLicenses.class));
					int rv = (int) cleanupExpiredLicenses.getReturnCode();
					String[] rvStrings = { "OK", "None", "ClusterDown", "Undeletable" };
					String IDCode = "RemoveExpiredLicenses." + (rv > 3 ? "UnexpectedRC" : rvStrings[rv]) + ".Text";
					JOptionPane.showMessageDialog(AdminMain.getFrame(),
							getNls(IDCode, server.getConnectedServerName(), rv),
							getNls("RemoveExpiredLicenses.Title"),
							rv == 0 ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);

				});
			}
		}

		// The caller's refreshUI then hides any expired rows that remain. It switches back to
		// cleanupExpired only if deletable expired licenses are still reported and access is full.
		cleanupAction = hideExpired;
	}

	@Override
	public void refreshUI()
	{
		ServerConnection[] servers = adminMain.getServerCollection().getConnections();
		fullAccess = true;
		supersededExist = false;

		final List<LicenseDataReport> rows = new ArrayList<>();
		for (ServerConnection server : servers)
		{
			if (server.isConnected() && server.isSelected())
			{
				// A single read-only server disables cleanup for the whole tab.
				fullAccess = fullAccess && !server.getHostConnection().isReadOnlyMode();
				server.executeTask(() ->
				{
					IGetLicenses message = (IGetLicenses) getMessageFactory().createMessage(IGetLicenses.class);
					if (!displaySuperseded)
					{
						message.hideSuperseded();
					}

					IGetLicenses response = (IGetLicenses) server.executeMessage(message);
					// ORed across servers, so the show-all button is enabled if any server has
					// superseded licenses. The checks after the loop read rows and this flag as
					// filled by these tasks.
					supersededExist = supersededExist || response.hasSuperseded();

					for (LicenseDataReport licenseDataReport : response.getLicenses())
					{
						// Each report is tagged with its source server, which the Server column,
						// hostConnection and popup rely on.
						licenseDataReport.setServer(server);
					}
					rows.addAll(response.getLicenses());
				});
			}
		}

		if (!supersededExist)
		{
			displaySuperseded = false;
		}

		// Compute whether we need to use Cleanup expired or Display expired.
		expiredExist = false;
		for (LicenseDataReport licenseReport : rows)
		{
			// Status 0: expired.
			if (licenseReport.getStatus() == 0)
			{
				expiredExist = true;
				break;
			}
		}

		// Compute whether we need to use Hide expired or Display expired; you may have to cleanup first.
		if (expiredExist)
		{
			// This is there is Expired licenses.
			canDeleteExpired = false;
			// Construct map with all licenses.
			Map<UID, List<LicenseDataReport>> map = new HashMap<>();
			// Groups the reports by license id, because the same license can be reported by
			// several servers.
			for (LicenseDataReport licenseReport : rows)
			{
				UID uid = licenseReport.getLicenseData().getLicenseId();
				List<LicenseDataReport> list = map.get(uid);
				if (list == null)
				{
					list = new ArrayList<>();
					map.put(uid, list);
				}
				list.add(licenseReport);
			}
			for (UID uid : map.keySet())
			{
				List<LicenseDataReport> list = map.get(uid);
				boolean activeExist = false;
				boolean expiredInList = false;
				for (LicenseDataReport licenseDataReport : list)
				{
					// Status 4: active, status 0: expired.
					if (licenseDataReport.getStatus() == 4)
					{
						activeExist = true;
					}
					else if (licenseDataReport.getStatus() == 0)
					{
						expiredInList = true;
					}
				}
				// A license id counts as deletable when no report of it is active and at least one
				// is expired. For example, statuses {0, 0} qualify, but {0, 4} do not, because one
				// server still holds it active. A single qualifying id is enough.
				if (!activeExist && expiredInList)
				{
					canDeleteExpired = true;
					break;
				}
			}

			// When this does not hold, cleanupAction keeps its previous show or hide value.
			if (canDeleteExpired && fullAccess)
			{
				cleanupAction = cleanupExpired;
			}

			if (cleanupAction == hideExpired)
			{
				// Expired rows are removed from the list before it reaches the model, so hiding
				// needs a refresh to undo it.
				for (Iterator<LicenseDataReport> iterator = rows.iterator(); iterator.hasNext();)
				{
					LicenseDataReport key = iterator.next();
					if (key.getStatus() == 0)
					{
						iterator.remove();
					}
				}
			}
		}
		else
		{
			cleanupAction = showExpired;
		}

		// The model's own column list is extended in place, and new columns are appended at its
		// end with their position equal to the current size.
		List<ColumnInfo> columns = model.getColumnInfos();
		int originalSize = columns.size();
		// Build a map of ColumnInfo to test existence quickly
		Map<String, ColumnInfo> mapCols = new HashMap<>();
		for (ColumnInfo col : columns)
		{
			mapCols.put(col.getColumnName(), col);
		}
		// Add EnrollDate
		ColumnInfo additionalInfoCol = mapCols.get(ENROLLDATEID);
		// EnrollDate is added once as a hidden column. Its values come from the report itself
		// rather than from the license data.
		if (additionalInfoCol == null)
		{
			ColumnInfo addInfoSelf = new ColumnInfo();
			addInfoSelf.setColumnName(ENROLLDATEID);
			addInfoSelf.setColumnPosition(columns.size());
			addInfoSelf.setColumnVisible(false);
			addInfoSelf.setColumnWidth(-1);
			addInfoSelf.setColumnNlsName(getColumnTitle(AdministrationTab.ENROLLDATEID));
			mapCols.put(ENROLLDATEID, addInfoSelf);
			columns.add(addInfoSelf);
		}
		// Explore license reports and check if there are new useful elements to
		// be shown.
		for (LicenseDataReport row : rows)
		{
			String[] additionalInfo = row.getLicenseData().getAdditionalInfos();
			if (additionalInfo != null && additionalInfo.length > 1)
			{
				// Index 0 is covered by the existing AdditionalInfo0 column, so the loop starts at 1
				String prefix = AdministrationTab.ADDITIONALINFO;
				// For example, a license with three additional infos creates AdditionalInfo1 and
				// AdditionalInfo2 if they are absent. Each copies the visibility of
				// AdditionalInfo0, so the group shows or hides together.
				for (int j = 1; j < additionalInfo.length; ++j)
				{
					String key = prefix + j;
					additionalInfoCol = mapCols.get(key);
					if (additionalInfoCol == null)
					{
						ColumnInfo addInfoSelf = new ColumnInfo();
						addInfoSelf.setColumnName(key);
						addInfoSelf.setColumnPosition(columns.size());
						addInfoSelf.setColumnVisible(mapCols.get(prefix + 0).isColumnVisible());
						addInfoSelf.setColumnWidth(-1);
						addInfoSelf.setColumnNlsName(getColumnTitle(key));
						mapCols.put(key, addInfoSelf);
						columns.add(addInfoSelf);
					}
				}
			}

			// Each distinct key found in any license becomes a hidden column named after that key.
			// getValueAt then looks up its value by column name.
			String[] keys = row.getLicenseData().getKeys();
			if (null != keys)
			{
				for (int i = 0; i < keys.length; i++)
				{
					String key = keys[i];
					additionalInfoCol = mapCols.get(key);
					if (additionalInfoCol == null)
					{
						ColumnInfo addInfoSelf = new ColumnInfo();
						addInfoSelf.setColumnName(key);
						addInfoSelf.setColumnPosition(columns.size());
						addInfoSelf.setColumnVisible(false);
						addInfoSelf.setColumnWidth(-1);
						addInfoSelf.setColumnNlsName(getColumnTitle(key));
						mapCols.put(key, addInfoSelf);
						columns.add(addInfoSelf);
					}
				}
			}

			// The size is compared with the size before EnrollDate was considered, so adding
			// EnrollDate alone also triggers a save. The check runs once per row, so with no rows
			// nothing is saved here.
			if (columns.size() != originalSize)
			{
				sortOrders = null;
				model.saveColumnInfos(); // Let's save the new state immediately.
			}
		}

		// Display data.
		model.setModelData(rows);

		updateSwing();
	}

	/**
	 * Looks up "TableColumn.<col>.Title". A result starting with "!" falls back to the raw name,
	 * so a key column named Region is titled "Region" unless a translation exists.
	 */
	private String getColumnTitle(String col)
	{
		String title = AdminMain.getNls("TableColumn." + col + ".Title");
		// If there is no title, we return col.
		return (title.startsWith("!")) ? col : title;
	}

	/**
	 * Rebuilds the whole tab each time it is called: a new sorter, a new table, new buttons and
	 * panels. Connections without a host are skipped when looking for Nomad hosts. The context
	 * menu is attached only when exactly one Nomad host exists; otherwise nomadServer stays null.
	 */
	final void updateSwing()
	{
		removeAll();
		sorter = new LicenseTabTableSorter(this, model);
		table = new LicenseTable(sorter, this);
		table.setName("LicenseTable");
		nomadServer = null;
		List<HostConnection> nomadList = Arrays.stream(adminMain.getServerCollection().getConnections()).map(ServerConnection::getHostConnection).filter(Objects::nonNull).filter(IAdminChannel::isNomad).collect(Collectors.toList());
		if (nomadList.size() == 1)
		{
			table.addMouseListener(new PopupTrigger(table, this::popup));
			nomadServer = nomadList.get(0);
		}
		table.getTableHeader().setName("LicenseTableHeader");

		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());

		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

		// The label names the opposite of the current mode. The button is disabled when no server
		// reported a superseded license.
		showAll = new JButton(getNls(displaySuperseded ? "ShowActiveLicenses.Title" : "ShowAllLicenses.Title"));
		showAll.setName("DisplaySuperseded");
		showAll.addActionListener(this);
		showAll.setEnabled(supersededExist);
		bottomPanel.add(showAll);

		// The label follows cleanupAction: Cleanup when deletion is possible, Mask while expired
		// rows are shown, and Display while they are hidden. The button is enabled only when
		// expired rows exist.
		cleanup = new JButton(getNls((cleanupAction == cleanupExpired)
				? "CleanupExpiredLicenses.Title"
				: (cleanupAction == showExpired)
						? "MaskExpiredLicenses.Title"
						: "DisplayExpiredLicenses.Title"));
		cleanup.setName("CleanupExpired");
		cleanup.addActionListener(this);
		cleanup.setEnabled(expiredExist);
		bottomPanel.add(cleanup);

		showColumns = new JButton(getNls("ShowDialog.Title"));
		showColumns.setName("DisplayColumns");
		// The columns dialog has its own listener, so opening it does not trigger the refresh done
		// in actionPerformed.
		showColumns.addActionListener((event) ->
		{
			ColumnsDialog dialog = new ColumnsDialog(adminMain);
			dialog.show();
		});
		bottomPanel.add(showColumns);

		centerPanel.add(bottomPanel, BorderLayout.NORTH);

		// Sort keys are reapplied only after the new sorter and table exist, because each rebuild
		// starts unsorted.
		if (sortOrders != null)
		{
			for (RowSorter.SortKey key : sortOrders)
			{
				sorter.setSortingStatus(key.getColumn(), key.getSortOrder());
			}
		}
		centerPanel.add(ScrollBarTooltip.makeScrollPane(table), BorderLayout.CENTER);

		add(getServerCollection().getServerCheckBoxes(), BorderLayout.NORTH);
		add(centerPanel, BorderLayout.CENTER);

		revalidate();
		repaint();
	}

	/**
	 * Every event handled here ends with a full refresh from the servers. For example, with
	 * cleanupAction at showExpired, a click on the cleanup button sets hideExpired. The refresh
	 * then drops the status-0 rows, unless deletable expired licenses and full access switch it to
	 * cleanupExpired.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == showAll)
		{
			displaySuperseded = !displaySuperseded;
		}
		else if (e.getSource() == cleanup)
		{
			if (cleanupAction == cleanupExpired)
			{
				cleanupExpiredLicenses();
			}
			else
			{
				cleanupAction = (cleanupAction == showExpired) ? hideExpired : showExpired;
			}
		}
		refreshUI();
	}

	/**
	 * Column chooser. All additional-info columns are collapsed into one checkbox named
	 * AdditionalInfo0. Its initial state and label come from the last such column in the model's
	 * order.
	 */
	class ColumnsDialog
	extends AdminUIDialog
	{
		private JCheckBox[] cols;

		ColumnsDialog(AdminMain adminMain)
		{
			super(adminMain, "License");
		}

		public void show()
		{
			JLabel title = new JLabel(getNls("ChooseColumn.Text"));

			List<ColumnInfo> normalCols = new ArrayList<>();
			boolean hasAdditionalInfo = false;
			String additionalInfoName = null;
			for (ColumnInfo ci : model.getColumnInfos())
			{
				if (ci.getColumnName().startsWith(ADDITIONALINFO))
				{
					hasAdditionalInfo = ci.isColumnVisible();
					additionalInfoName = ci.getColumnNlsName();
				}
				else
				{
					normalCols.add(ci);
				}
			}
			// One extra slot holds the grouped additional-info checkbox, which is always last.
			cols = new JCheckBox[normalCols.size() + 1];
			for (int i = 0; i < cols.length - 1; ++i)
			{
				ColumnInfo ci = normalCols.get(i);
				cols[i] = new JCheckBox(ci.getColumnNlsName());
				cols[i].setName(ci.getColumnName());
				cols[i].setSelected(ci.isColumnVisible());
			}
			cols[cols.length - 1] = new JCheckBox(additionalInfoName);
			cols[cols.length - 1].setName(AdministrationTab.ADDITIONALINFO
					+ 0);
			cols[cols.length - 1].setSelected(hasAdditionalInfo);

			JPanel panel = new JPanel();
			GridBagLayout gbag = new GridBagLayout();
			panel.setLayout(gbag);
			GridBagConstraints gc = new GridBagConstraints();
			gc.weighty = 0.0;
			gc.weightx = 0.0;
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.anchor = GridBagConstraints.CENTER;
			gc.insets = new Insets(3, 10, 3, 5);
			int y = 0;
			gc.gridx = 0;
			gc.gridy = y++;
			gc.gridwidth = 2;
			gc.gridheight = 1;
			gbag.setConstraints(title, gc);
			panel.add(title);
			gc.insets = new Insets(1, 3, 1, 3);
			// The first half of the checkboxes goes in column 0 and the rest in column 1, both
			// starting on the row below the title. With 9 checkboxes, 4 go left and 5 go right.
			for (int i = 0; i < cols.length / 2; ++i)
			{
				gc.gridx = 0;
				gc.gridy = y++;
				gc.gridwidth = 1;
				gc.gridheight = 1;
				gbag.setConstraints(cols[i], gc);
				panel.add(cols[i]);
			}
			y = 1;
			for (int i = cols.length / 2; i < cols.length; ++i)
			{
				gc.gridx = 1;
				gc.gridy = y++;
				gc.gridwidth = 1;
				gc.gridheight = 1;
				gbag.setConstraints(cols[i], gc);
				panel.add(cols[i]);
			}

			// Show the dialog.
			createAndShowDialog(AdminMain.getFrame(), "SelectColumnsDialog", getNls("ChooseColumn.Title"), null, panel, 0,
					Button.OK,
					Button.Cancel,
					Button.Apply);
		}

		@Override
		protected void onOKButton()
		{
			// Applies the checkbox states before the dialog closes.
			onApplyButton();
			super.onOKButton();
		}

		@Override
		protected void onApplyButton()
		{
			// cols stays null until show has built the checkboxes.
			if (cols != null)
			{
				boolean modified = false;
				for (int i = 0; i < cols.length; i++)
				{
					// Looks up the column by the checkbox name. The grouped checkbox uses
					// AdditionalInfo0, so the model must hold a column with that name.
					ColumnInfo info = model.getColumnInfo(cols[i].getName());
					if (info.isColumnVisible() != cols[i].isSelected())
					{
						modified = true;
						info.setColumnVisible(cols[i].isSelected());
						// A change to the grouped checkbox is copied to every additional-info
						// column, including those added at runtime.
						if (info.getColumnName().startsWith(ADDITIONALINFO))
						{
							for (ColumnInfo infoAddInfo : model.getColumnInfos())
							{
								if (infoAddInfo.getColumnName().startsWith(ADDITIONALINFO))
								{
									infoAddInfo.setColumnVisible(cols[i].isSelected());
								}
							}
						}
					}
				}
				// Only a real change saves the layout and rebuilds the table; the server data is
				// not reloaded.
				if (modified)
				{
					// Reset sorting as we change arrangement of columns.
					sortOrders = null;

					model.saveColumnInfos();
					updateSwing();
				}
			}
		}
	}

	private static class LicenseTabTableModel
	extends AdminUIModel<LicenseDataReport>
	{
		// Positions in the array that defines the defaults for the columns.
		private static final int pStatus = 0;
		private static final int pServer = 1;
		private static final int pEditor = 2;
		private static final int pModel = 3;
		private static final int pFeature = 4;
		private static final int pQuantity = 5;
		private static final int pStartDate = 6;
		private static final int pEndDate = 7;
		private static final int pDuration = 8;
		private static final int pRelease = 9;
		private static final int pMaxReleaseDate = 10;
		private static final int pMaxUsageDuration = 11;
		private static final int pMaxUsagePeriod = 12;
		private static final int pLicenseType = 13;
		private static final int pCommercialType = 14;
		private static final int pLicenseId = 15;
		private static final int pRepGroupIndex = 16;
		private static final int pRepFileIndex = 17;
		private static final int pRepFileQuantity = 18;
		private static final int pComputerId = 19;
		private static final int pComputerName = 20;
		private static final int pCustomerSite = 21;
		private static final int pCustomerCountry = 22;
		private static final int pCustomerId = 23;
		private static final int pGenerationDate = 24;
		private static final int pGenCompany = 25;
		private static final int pGeneratorId = 26;
		private static final int pEditorId = 27;
		/**
		 * Indexed directly by the status byte 0 to 4, as used in getValueAt, so status values
		 * outside that range have no entry.
		 */
		private final static String[] NLSStatus = new String[5];
		static
		{
			NLSStatus[0] = AdminMain.getNls(
					"License.Status.Expired.Text");
			NLSStatus[1] = AdminMain.getNls(
					"License.Status.Available.Text");
			NLSStatus[2] = AdminMain
					.getNls("License.Status.NotYetAvailable.Text");
			NLSStatus[3] = AdminMain.getNls(
					"License.Status.Incomplete.Text");
			NLSStatus[4] = AdminMain.getNls(
					"License.Status.Active.Text");
		};
		/**
		 * These widths are static and shared by all instances. They are measured once from the
		 * first FontMetrics received, and a dateWidth of 0 marks them as not yet measured.
		 */
		private static int dateWidth;
		private static int editorWidth;
		private static int productIdWidth;
		private static int UIDWidth;
		private static int targetIdWidth;
		private static int modelTypeWidth;
		private static int commercialTypeWidth;
		private static int licenseTypeWidth;
		private static int statusWidth;
		// Pattern used to display dates.
		private final DateFormat df = new SimpleDateFormat("yyyy'-'MM'-'dd'.'HH':'mm'.UTC'");

		public LicenseTabTableModel(AdminUITab licenseTab, String preferencePrefix, String[] columnNames, boolean[] defaultVisible, String additionalInfo)
		{
			super(licenseTab, preferencePrefix, columnNames, false, defaultVisible, additionalInfo);
			// Set timezone to UTC.
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			switch (column)
			{
			case pQuantity:
			case pDuration:
			case pRelease:
			case pMaxUsageDuration:
			case pMaxUsagePeriod:
			case pRepGroupIndex:
			case pRepFileIndex:
			case pRepFileQuantity:
				return Integer.class;
			default:
				return String.class;
			}
		}

		@Override
		public int getPreferredWidth(FontMetrics fontMetrics, int column)
		{
			// Initialize list of widths on 1st access.
			if (dateWidth == 0)
			{
				// Measures a formatted current time, so the date columns fit any date in this
				// pattern.
				dateWidth = fontMetrics.stringWidth(df.format(new Date()));
				editorWidth = fontMetrics.stringWidth("Example Publisher");
				productIdWidth = fontMetrics.stringWidth("MMMMM-MMMMM-MMMMM-MMMMM-MMMMM");
				UIDWidth = fontMetrics.stringWidth("MMMMMMMM-MMMM-MMMM-MMMM-MMMMMMMMMMMM");
				targetIdWidth = fontMetrics.stringWidth("MMM-MMMMMMMMMMMMMMMM");
				modelTypeWidth = fontMetrics.stringWidth(ModelType.ConcurrentUser.toString());
				commercialTypeWidth = fontMetrics.stringWidth(CommercialType.DEMO.toString());
				licenseTypeWidth = fontMetrics.stringWidth(LicenseType.Nodelock.toString());
				for (String s : NLSStatus)
				{
					// Takes the widest of the five translated status texts.
					statusWidth = Math.max(statusWidth, fontMetrics.stringWidth(s));
				}
			}

			// Return the appropriate width for the requested column.
			switch (column)
			{
			// Date type columns.
			case pStartDate:
			case pEndDate:
			case pMaxReleaseDate:
			case pGenerationDate:
				return dateWidth;
			// String type columns.
			case pEditor:
				return editorWidth;
			case pModel:
				return modelTypeWidth;
			case pLicenseType:
				return licenseTypeWidth;
			case pCommercialType:
				return commercialTypeWidth;
			case pLicenseId:
				return productIdWidth;
			case pStatus:
				return statusWidth;
			case pComputerId:
			case pGeneratorId:
				return targetIdWidth;
			case pEditorId:
				return UIDWidth;
			default:
				// Columns without a fixed width get -1, the same value given to columns added at
				// runtime.
				return -1;
			}
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			Object rv = null;
			// Row indexes beyond the model data fall through and show a dash.
			if (rowIndex < modelData.size())
			{
				LicenseDataReport row = (LicenseDataReport) modelData.get(rowIndex);
				ColumnInfo ci = getColumnInfos().get(columnIndex);
				CATLicenseData license = row.getLicenseData();
				// Indexes 0 to 27 map to fixed fields. Anything higher, including the
				// additional-info, EnrollDate and key columns, goes to the default branch, which
				// dispatches by column name.
				switch (columnIndex)
				{
				case pStatus:
					rv = NLSStatus[row.getStatus()];
					break;
				case pServer:
					rv = String.valueOf(hostConnection(row));
					break;
				case pEditor:
					rv = license.getEditorName();
					break;
				case pModel:
					rv = license.getExtendedModelType().toString();
					break;
				case pFeature:
					rv = license.getFeature();
					break;
				case pStartDate:
					rv = df.format(license.getStartDate());
					break;
				case pEndDate:
					rv = df.format(license.getEndDate());
					break;
				case pQuantity:
					rv = license.getQuantity();
					break;
				case pComputerId:
					rv = license.getComputerId();
					// If we are a failover, we need to display all computerIds.
					if (rv != null && LicenseType.Failover.equals(license.getLicenseType()))
					{
						// A failover license lists its three computer ids separated by spaces.
						rv = rv.toString() + ' ' + license.getComputerId2().toString() + ' ' + license.getComputerId3()
								.toString();
					}
					break;
				case pComputerName:
					rv = license.getComputerName();
					break;
				case pRelease:
					rv = license.getRelease();
					break;
				case pLicenseId:
					rv = license.getLicenseId().toProductId();
					break;
				case pGeneratorId:
					rv = license.getGeneratorId();
					break;
				case pEditorId:
					rv = license.getEditorId();
					break;
				case pRepGroupIndex:
					rv = license.getRepGroupIndex();
					break;
				case pRepFileQuantity:
					rv = license.getRepFileQuantity();
					break;
				case pRepFileIndex:
					rv = license.getRepFileIndex();
					break;
				case pLicenseType:
					rv = license.getLicenseType().name();
					break;
				case pCommercialType:
					rv = license.getCommercialType().name();
					break;
				case pGenerationDate:
					long d = license.getGenerationDate();
					// A generation date of 0 is left null and shown as a dash.
					if (d != 0)
					{
						rv = df.format(d);
					}
					break;
				case pGenCompany:
					rv = license.getGenCompany();
					break;
				case pMaxUsageDuration:
					rv = license.getMaxUsageDuration();
					break;
				case pCustomerCountry:
					rv = license.getCustomerCountry();
					break;
				case pCustomerId:
					rv = license.getCustomerId();
					break;
				case pCustomerSite:
					rv = license.getCustomerSite();
					break;
				case pMaxUsagePeriod:
					rv = license.getMaxUsagePeriod();
					break;
				case pMaxReleaseDate:
					rv = df.format(license.getMaxReleaseDate());
					break;
				case pDuration:
					// The span in milliseconds is converted to whole hours, truncated. For
					// example, 7,200,000 ms becomes 7,200 s, which is 2 hours; 90 minutes gives 1.
					rv = (int) (((license.getEndDate() - license.getStartDate()) / 1000) / 60 / 60);
					break;
				default:
					if (ci.getColumnName().equals(ENROLLDATEID))
					{
						if (row.getEnrollDate() != 0)
						{
							rv = df.format(row.getEnrollDate());
						}
					}
					else if (ci.getColumnName().startsWith(ADDITIONALINFO))
					{
						// The numeric suffix gives the array index, so AdditionalInfo2 reads entry
						// 2. An index past the license's array leaves a dash.
						int index = Integer.parseInt(ci.getColumnName().substring(ADDITIONALINFO
								.length()));
						String[] additionalInfos = license.getAdditionalInfos();
						if (additionalInfos != null)
						{
							if (index < additionalInfos.length)
							{
								rv = additionalInfos[index];
							}
						}
					}
					else
					{
						if (license.getKeys() != null)
						{
							// Any other runtime column is treated as a key name and read from the
							// license's key/value data.
							rv = license.getKeyValue(ci.getColumnName(), null);
						}
					}
					break;
				}
			}
			// Missing values are shown as a dash.
			return (rv == null) ? "-" : rv;
		}
	}

	private static class LicenseTable
	extends AdminUIJTable
	{
		public LicenseTable(TableSorter sorter, AdministrationTab licenseTab)
		{
			super(sorter);

			AdminUITransferHandler transferHandler = (AdminUITransferHandler) getTransferHandler();
			transferHandler.cover();
		}

		private LicenseTabTableModel getLicenseTabTableModel()
		{
			// The table's model is the sorter, which wraps the license model.
			return (LicenseTabTableModel) ((LicenseTabTableSorter) getModel()).getTableModel();
		}

		@Override
		public Color getForegroundColor(int rowIndex)
		{
			Color color = null;
			byte status = ((LicenseDataReport) getLicenseTabTableModel().getModelData().get(rowIndex)).getStatus();
			// Expired (0) and incomplete (3) rows are red and not-yet-available (2) rows are blue.
			// Other statuses return null.
			switch (status)
			{
			case 0: // expired
			case 3: // incomplete
				color = Color.RED;
				break;
			case 2: // not yet available
				color = Color.BLUE;
			}
			return color;
		}
	}

	private static class LicenseTabTableSorter
	extends TableSorter
	{
		private AdministrationTab licenseTab;

		public LicenseTabTableSorter(AdministrationTab licenseTab, LicenseTabTableModel model)
		{
			super(model);
			this.licenseTab = licenseTab;
		}

		@Override
		protected void sortingStatusChanged()
		{
			super.sortingStatusChanged();
			// Copies the new sort keys into the tab so that updateSwing can restore them after the
			// next rebuild.
			licenseTab.sortOrders = getSortingStatus();
		}
	}

	// Shows the Nomad context menu for an active token license.
	public void popup(Point point)
	{
		final int viewRow;
		if ((viewRow = table.rowAtPoint(point)) != -1)
		{
			// The clicked view row is converted through the sorter, because sorting reorders rows.
			final int modelRow = sorter.viewToModel(viewRow);
			final LicenseDataReport report = ((LicenseDataReport) model.getModelData().get(modelRow));
			HostConnection host = hostConnection(report);
			// Cloud hosts get no menu unless they are both customer-managed and customer.
			if (host.isCloud() && (!host.isCustomerManaged() || !host.isCustomer()))
			{
				return;
			}
			CATLicenseData licenseData = report.getLicenseData();
			ListSelectionModel selectionModel = table.getSelectionModel();
			// Status 4: active.
			if (report.getStatus() == 4 && licenseData.getModelType() == ModelType.Token)
			{
				selectionModel.setSelectionInterval(viewRow, viewRow);

				JPopupMenu menu = new JPopupMenu();
				menu.setName("Context");

				// Items are enabled only if the row's host has the ManageNomad ability and the
				// Nomad host has full access.
				boolean enabled = host.hasAbility(IAdminChannel.Abilities.ManageNomad) && nomadServer.isFullAccess();

				// Licenses held on the Nomad host itself offer Extend and Restitute, while those
				// on other hosts offer Extract.
				if (host == nomadServer)
				{
					createPopupMenuItem(menu, IManageNomadLicense.Op.Extend, report, enabled);
					createPopupMenuItem(menu, IManageNomadLicense.Op.Restitute, report, enabled);
				}
				else
				{
					createPopupMenuItem(menu, IManageNomadLicense.Op.Extract, report, enabled);
				}

				menu.show(table, point.x, point.y);
			}
			else
			{
				selectionModel.clearSelection();
			}
		}
	}

	private void createPopupMenuItem(JPopupMenu menu, IManageNomadLicense.Op op, final LicenseDataReport licenseDataReport, boolean enabled)
	{
		// The title key is the operation name plus ".Title", and the item is named after the
		// operation.
		JMenuItem item = new JMenuItem(getNls(op.name().concat(".Title")));
		item.setName(op.name());
		if (enabled)
		{
			// A disabled item gets no listener. After the dialog closes, the list is reloaded from
			// the servers.
			item.addActionListener(event ->
			{
				NomadDialog.showNomadDialog(adminMain, op, licenseDataReport, nomadServer);
				refreshUI();
			});
		}
		item.setEnabled(enabled);
		menu.add(item);
	}

	static HostConnection hostConnection(LicenseDataReport row)
	{
		// Relies on refreshUI having tagged the report with its ServerConnection.
		return ((ServerConnection) row.getServer()).getHostConnection();
	}
}
