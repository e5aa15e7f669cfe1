/*
 * Shows, in one sortable table, the license reports from every connected and selected server, and
 * lets the user save license files, delete licenses or groups, clean up or hide expired ones, show
 * superseded rows and choose columns. refreshUI fetches the reports and marks older repair groups
 * as status 1. It then filters the list, picks the cleanup button mode and adds columns for extra
 * additional infos and key-value keys. Finally it hands the list to the nested table model, and
 * updateSwing rebuilds the widgets. Row selection is mirrored in rowsSelected by model row, and
 * valueChanged, updateSelection and the sorter keep it in step with the JTable. Save and delete
 * both go through getSelected, which turns the selected rows into per-server SelectionItem
 * requests.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IDeleteLicense;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseData;
import com.lanvebex.licensing.admin.interfaces.IGetLicenses;
import com.lanvebex.licensing.adminui.table.AdminUIJTable;
import com.lanvebex.licensing.adminui.table.AdminUIModel;
import com.lanvebex.licensing.adminui.table.ColumnInfo;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.CommercialType;
import com.lanvebex.licensing.data.LicenseDataReport;
import com.lanvebex.licensing.data.LicenseType;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;
import com.lanvebex.licensing.util.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Acts as its own listener for table model changes, button and menu actions, and list selection.
 * buildUI must run before a context menu can be shown, because it creates popupMenu; refreshUI is
 * what fills and builds the table.
 */
public final class LicenseTab extends AdminUITab
	implements	TableModelListener, ActionListener, ListSelectionListener
{
	/**
	 * Base name of the repeatable additional-info columns. refreshUI and the column dialog expect
	 * a column named AdditionalInfo0, and add AdditionalInfo1, AdditionalInfo2 and so on for
	 * reports carrying more values.
	 */
	private static final String ADDITIONALINFO = "AdditionalInfo";

	// cleanup button
	private static final int cleanupExpired	= 1;
	/**
	 * Modes of the cleanup button. cleanupExpired sends a delete request to the servers.
	 * showExpired means expired rows are shown and the button offers to mask them. hideExpired
	 * means they are masked and the button offers to show them again.
	 */
	private static final int showExpired	= 2;
	private static final int hideExpired	= 3;

	// model properties
	private static final String[] ColumnIdentifiers =
	{
		"Status", "Server", "Editor", "Model", "Feature", "Quantity", "StartDate", "EndDate",
		"Duration", "Release", "MaxReleaseDate", "MaxUsageDuration", "MaxUsagePeriod", "LicenseType",
		"CommercialType", "LicenseId", "RepGroupIndex", "RepFileIndex", "RepFileQuantity", "ComputerId",
		"ComputerName", "CustomerSite", "CustomerCountry", "CustomerId", "GenerationDate", "GenCompany",
		"GeneratorId", "EditorId", ADDITIONALINFO
	};
	/**
	 * Entry i gives the default visibility of ColumnIdentifiers[i], so both arrays must keep the
	 * same 29 entries in the same order; for example StartDate, at index 6, starts hidden.
	 */
	private static final boolean[] defaultVisibility =
	{
		true, true, true, true, true, true, false, true,
		false, true, false, false, false, true,
		false, true, true, false, false, false,
		false, true, true, false, false, false,
		false, false, false
	};

	/**
	 * Created once per tab and kept across deactivation; setNotActive only clears its data.
	 */
	private final LicenseTabTableModel model;
	/**
	 * Recomputed on each refresh, starting true and turned false as soon as any connected,
	 * selected server is in read-only mode; together with canDeleteExpired it gates the
	 * cleanupExpired mode.
	 */
	private boolean					fullAccess;
	/**
	 * Replaced by every updateSwing call, and null while the tab is inactive.
	 */
	private LicenseTable			table;
	private TableSorter				sorter;
	private JButton					showAll;
	private JButton					saveAll;
	private JButton					cleanup;
	private JButton					showColumns;
	private JMenuItem				saveMenuItem;
	private JMenuItem				deleteMenuItem;
	private JPopupMenu				popupMenu;
	/**
	 * Selection flags indexed by model row, not view row; sorter.modelToView converts between the
	 * two. The array is resized by each refresh, which also drops the old selection. Null means no
	 * table data, and valueChanged and updateSelection then do nothing.
	 */
	private boolean[]				rowsSelected;
	/**
	 * Flipped by the showAll button; refreshUI forces it back to false when no status 1 rows
	 * exist.
	 */
	private boolean					displaySuperseded;
	private boolean					supersededExist;
	/**
	 * Starts at showExpired, so expired rows are shown until the user masks them.
	 */
	private int						cleanupAction = showExpired;
	private boolean					expiredExist;
	private boolean					canDeleteExpired;
	/**
	 * Written by the sorter whenever sorting changes and reapplied to each rebuilt table; reset to
	 * null whenever the column set changes, since column indexes then shift.
	 */
	private List<RowSorter.SortKey>	sortOrders;

	// column chooser dialog
	private JCheckBox[]				cols;
	/**
	 * Holds OK, Cancel and Apply in that order, matching buttonNames; cleared by the window
	 * adapter when the dialog closes, so actionPerformed stops matching them.
	 */
	private JButton[]				dialogButtons;
	private JDialog					dialog;

	protected LicenseTab(AdminMain mainUI)
	{
		super(mainUI, "License");

		model = new LicenseTabTableModel(this, "LicenseTab", ColumnIdentifiers, defaultVisibility, ADDITIONALINFO);
	}

	/**
	 * Builds only the context menu; both items report to actionPerformed. The table itself is
	 * created later by refreshUI through updateSwing.
	 */
	@Override
	public void buildUI()
	{
		setLayout(new BorderLayout());
		setBorder(new EtchedBorder());

		popupMenu = new JPopupMenu();
		popupMenu.setName("Context");
		saveMenuItem = createPopupMenuItem(popupMenu, "Save", "PopupMenu.Save.Title", createImageIcon("savemenuitem.gif"), this);
		deleteMenuItem = createPopupMenuItem(popupMenu, "Delete", "PopupMenu.Delete.Title", createImageIcon("deletemenuitem.gif"), this);
	}

	/**
	 * Removes the listener before clearing the selection so the clear does not fire valueChanged.
	 * It then drops the table, sorter and rowsSelected, so later calls to isSelected or
	 * updateSelection see no data.
	 */
	@Override
	public void setNotActive()
	{
		// clear the selection and remove listener
		ListSelectionModel selectionModel = table != null ? table.getSelectionModel() : null;
		if (selectionModel != null)
		{
			selectionModel.removeListSelectionListener(this);
			selectionModel.clearSelection();
		}
		removeAll();
		model.clear();
		if (sorter != null)
		{
			sorter.clearSortingState();
		}
		sorter = null;
		table = null;
		rowsSelected = null;
	}

	/**
	 * Sends a cleanup request to each connected, selected server and shows one result dialog per
	 * server. Return code 0 shows information, 1 a warning that nothing was removed, 2 and 3 their
	 * own error texts, and any other code the unexpected-code text. It then sets hideExpired
	 * before refreshing, so expired rows that remain undeletable are masked.
	 */
	private void cleanupExpiredLicenses()
	{
		for (ServerConnection serverConnection : adminMain.getServerCollection().getConnections())
		{
			if (serverConnection.isConnected() && serverConnection.isSelected())
			{
				try
				{
					// send the associated message and format the result string
					int rc = serverConnection.executeMessage(getMessageFactory().createCleanupExpiredLicensesMessage()).getReturnCode();
					String title = getNls("RemoveExpiredLicenses.Title");
					// Error is the default message type; only codes 0 and 1 lower it.
					int messageType = JOptionPane.ERROR_MESSAGE;
					String message;
					if (rc == 0)
					{
						messageType = JOptionPane.INFORMATION_MESSAGE;
						message = getNls("RemoveExpiredLicenses.OK.Text", serverConnection.getConnectedServerName());
					}
					else if (rc == 1)
					{
						messageType = JOptionPane.WARNING_MESSAGE;
						message = getNls("RemoveExpiredLicenses.None.Text", serverConnection.getConnectedServerName());
					}
					else if (rc == 2)
					{
						message = getNls("RemoveExpiredLicenses.ClusterDown.Text", serverConnection.getConnectedServerName());
					}
					else if (rc == 3)
					{
						message = getNls("RemoveExpiredLicenses.Undeletable.Text", serverConnection.getConnectedServerName());
					}
					else
					{
						message = getNls("RemoveExpiredLicenses.UnexpectedRC.Text", rc, serverConnection.getConnectedServerName());
					}

					JOptionPane.showMessageDialog(adminMain.getFrame(), message, title, messageType);
				}
				catch (OperationNotPermitted e)
				{
					// A failure on one server is reported and the loop continues with the next
					// server.
					adminMain.operationNotPermitted(serverConnection.getHostConnection());
				}
				catch (IOException e)
				{
					adminMain.lostConnection(serverConnection);
				}
			}
		}

		cleanupAction = hideExpired;
		refreshUI();
	}

	@Override
	public void refreshUI()
	{
		// collect the models for the table
		ServerConnection[] serverCollection = adminMain.getServerCollection().getConnections();
		// Assume full access until a read-only server is met below.
		fullAccess = true;
		List<LicenseDataReport> licenses = new ArrayList<LicenseDataReport>();
		for (ServerConnection serverConnection : serverCollection)
		{
			if (serverConnection.isConnected() && serverConnection.isSelected())
			{
				if (serverConnection.getHostConnection().isReadOnlyMode())
				{
					fullAccess = false;
				}

				try
				{
					IGetLicenses msg = serverConnection.executeMessage(getMessageFactory().createGetLicensesMessage());
					for (LicenseDataReport ldr : msg.getLicenses())
					{
						// Tags each report with the connection it came from; the Server column,
						// the save grouping and the delete grouping all read it back.
						ldr.setServer(serverConnection);
					}
					licenses.addAll(msg.getLicenses());
				}
				catch (OperationNotPermitted e)
				{
					adminMain.operationNotPermitted(serverConnection.getHostConnection());
				}
				catch (IOException e)
				{
					adminMain.lostConnection(serverConnection);
				}
			}

		}

		// gather active repairGroups (status 4)
		Map<UID, Integer> activeRepairGroups = new HashMap<UID, Integer>();
		for (LicenseDataReport licenseDataReport : licenses)
		{
			// Records the repair group index of the first active (status 4) report seen for each
			// license id; later active reports with the same id do not replace it.
			if (licenseDataReport.getStatus() == 4)
			{
				UID licenseId = licenseDataReport.getLicenseData().getLicenseId();
				if (!activeRepairGroups.containsKey(licenseId))
				{
					activeRepairGroups.put(licenseId, licenseDataReport.getLicenseData().getRepGroupIndex());
				}
			}
		}

		// set SUPERSEDED issuedLicenses (status 1)
		for (LicenseDataReport licenseDataReport : licenses)
		{
			UID licenseId = licenseDataReport.getLicenseData().getLicenseId();
			if (activeRepairGroups.containsKey(licenseId))
			{
				Integer activeRepairGroup = activeRepairGroups.get(licenseId);
				// Only groups strictly below the active one become status 1. For example, with
				// group 2 active, groups 0 and 1 are rewritten, while group 3 keeps its own
				// status, even an expired 0.
				if (licenseDataReport.getLicenseData().getRepGroupIndex() < activeRepairGroup)
				{
					licenseDataReport.setStatus((byte) 1);
				}
			}
		}

		// is superseded exist ?
		supersededExist = false;
		for (LicenseDataReport licenseDataReport : licenses)
		{
			if (licenseDataReport.getStatus() == 1)
			{
				supersededExist = true;
				break;
			}
		}

		// filter out superseded if required
		if (!supersededExist)
		{
			displaySuperseded = false;
		}
		if (!displaySuperseded)
		{
			Iterator<LicenseDataReport> iterator = licenses.iterator();
			while (iterator.hasNext())
			{
				LicenseDataReport candidate = iterator.next();
				if (candidate.getStatus() == 1)
				{
					iterator.remove();
				}
			}
		}

		//expired (status 0) exists (with or without superseded displayed)
		expiredExist = false;
		for (LicenseDataReport licenseDataReport : licenses)
		{
			if (licenseDataReport.getStatus() == 0)
			{
				expiredExist = true;
				break;
			}
		}

		// logic to decide cleanup and showAll action

		if (!expiredExist)
		{
			// With nothing expired the mode falls back to showExpired, so expired rows are shown
			// again when they next appear.
			cleanupAction = showExpired;
		}
		else // is there delatable expired license
		{
			// sort per licenseid
			canDeleteExpired = false;
			// Groups reports by license id alone, across all servers.
			Map<UID, List<LicenseDataReport>> perLicenseIdMap = new HashMap<UID, List<LicenseDataReport>>();
			for (LicenseDataReport licenseDataReport : licenses)
			{
				UID licenseId = licenseDataReport.getLicenseData().getLicenseId();
				List<LicenseDataReport> list = perLicenseIdMap.get(licenseId);
				if (list == null)
				{
					list = new ArrayList<LicenseDataReport>();
					perLicenseIdMap.put(licenseId, list);
				}
				list.add(licenseDataReport);
			}

			// for each license id
			for (UID licenseId : perLicenseIdMap.keySet())
			{
				// a license without active repairgroup but with an expired one is deletable
				List<LicenseDataReport> perLicenseId = perLicenseIdMap.get(licenseId);
				boolean containsActive = false;
				boolean containsExpired = false;
				for (LicenseDataReport ldr : perLicenseId)
				{
					if (ldr.getStatus() == 4)
					{
						containsActive = true;
					}
					else if (ldr.getStatus() == 0)
					{
						containsExpired = true;
					}
				}
				// A license id is deletable when it has expired rows and no active row; for
				// example statuses {0, 2} qualify, while {4, 0} do not. One such id is enough.
				if (!containsActive && containsExpired)
				{
					canDeleteExpired = true;
					break;
				}
			}

			// if deletable allow cleanup, else mask expired when requested
			if (canDeleteExpired && fullAccess)
			{
				cleanupAction = cleanupExpired;
			}
			else if (cleanupAction == hideExpired)
			{
				// remove expired from display
				Iterator<LicenseDataReport> iterator = licenses.iterator();
				while (iterator.hasNext())
				{
					LicenseDataReport candidate = iterator.next();
					if (candidate.getStatus() == 0)
					{
						iterator.remove();
					}
				}

			}
		}

		// prepare selection
		rowsSelected = new boolean[licenses.size()];

		// prepare columns
		List<ColumnInfo>lcis = model.getColumnInfos();
		// Column count before any dynamic columns are added in this pass.
		int maxColumns = lcis.size();

		// getAdditionalInfos may have more values than first column
		Map<String, ColumnInfo> map = new HashMap<String, ColumnInfo>();
		for (ColumnInfo lci : lcis)
		{
			map.put(lci.getColumnName(), lci);
		}

		for (LicenseDataReport licenseDataReport : licenses)
		{
			String[] additionalInfos = licenseDataReport.getLicenseData().getAdditionalInfos();
			if (additionalInfos != null && additionalInfos.length > 1)
			{
				// Value 0 uses the predefined column, and each further value i gets an
				// AdditionalInfo<i> column that copies AdditionalInfo0's visibility, so the group
				// shows and hides together. For example, a report with three values adds
				// AdditionalInfo1 and AdditionalInfo2 if they are missing.
				for (int i = 1; i < additionalInfos.length; i++)
				{
					String key = ADDITIONALINFO + i;
					if (map.get(key) == null)
					{
						ColumnInfo lci = new ColumnInfo();
						lci.setColumnName(key);
						// New columns are appended after all existing ones.
						lci.setColumnPosition(lcis.size());
						lci.setColumnVisible(map.get(ADDITIONALINFO + 0).isColumnVisible());
						lci.setColumnWidth(-1);
						String nlsName = AdminMain.getNls(getName() + ".Column." + key + ".Title");
						// A lookup result starting with "!" is taken as a missing translation, and
						// the raw key is used as the header instead.
						if (nlsName.startsWith("!"))
						{
							nlsName = key;
						}
						lci.setColumnNlsName(nlsName);
						map.put(key, lci);
						lcis.add(lci);
					}
				}
			}

			// Each key-value key becomes a column, hidden by default; getValueAt's default branch
			// reads the value back by that name.
			Map<String, Object> keyvalues = licenseDataReport.getLicenseData().getKeyValueMap();
			if (keyvalues != null)
			{

				Set<String> keys = keyvalues.keySet();

				for (String key : keys)
				{
					if (map.get(key) == null)
					{
						ColumnInfo lci = new ColumnInfo();
						lci.setColumnName(key);
						lci.setColumnPosition(lcis.size());
						lci.setColumnVisible(false);
						lci.setColumnWidth(-1);
						String nlsName = AdminMain.getNls(getName() + ".Column." + key + ".Title");
						if (nlsName.startsWith("!"))
						{
							nlsName = key;
						}
						lci.setColumnNlsName(nlsName);
						map.put(key, lci);
						lcis.add(lci);
					}
				}
			}

			// Inside the per-report loop, and maxColumns is not updated, so once any column has
			// been added this block runs again for every later report. updateSelection here
			// applies the freshly cleared rowsSelected to the old table.
			if (lcis.size() != maxColumns)
			{
				// columns has changed
                this.sortOrders = null; // reset user sorting control
				model.saveColumnInfos();
				updateSelection();
			}
		}

		// rebuild gui
		model.setModelData(licenses);
		updateSwing();
	}

	/**
	 * Rebuilds every widget from scratch with a new sorter, table and buttons. Button labels and
	 * enabled states come from the fields refreshUI has just set, so it must run after refreshUI
	 * or after a column change. The listener is taken off the old selection model first so
	 * clearing it fires nothing.
	 */
	private final void updateSwing()
	{
		// clear the selection and remove listener
		ListSelectionModel selectionModel = table != null ? table.getSelectionModel() : null;
		if (selectionModel != null)
		{
			selectionModel.removeListSelectionListener(this);
			selectionModel.clearSelection();
		}
		removeAll();

		// refresh table
		sorter = new LicenseTabTableSorter(this, model);
		sorter.addTableModelListener(this);
		table = new LicenseTable(sorter, this);
		table.setName("LicenseTable");
		table.getTableHeader().setName("LicenseTableHeader");

		// Build panel of buttons
		JPanel buttonPanel = new JPanel();
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

		// The label names what the next click will do.
		showAll = new JButton(displaySuperseded ? getNls("ShowActiveLicenses.Title") : getNls("ShowAllLicenses.Title"));
		showAll.setName("DisplaySuperseded");
		showAll.addActionListener(this);
		showAll.setEnabled(supersededExist);
		buttonPanel.add(showAll);

		saveAll = new JButton(getNls("SaveAllLicenses.Title"));
		saveAll.setName("SaveAll");
		saveAll.addActionListener(this);
		// Save-all is enabled only when there are rows and at least one connected, selected server
		// is not nomad.
		boolean serverNeedsLicense = false;
		for (ServerConnection connection : adminMain.getServerCollection().getConnections()) {
			if (connection.isConnected() && connection.isSelected()) {
				if (!connection.isNomad()) {
					serverNeedsLicense = true;
				}
			}
		}
		saveAll.setEnabled(!model.getModelData().isEmpty() && serverNeedsLicense);
		buttonPanel.add(saveAll);

		// The label follows cleanupAction. The button is enabled whenever expired rows exist,
		// including in hide mode, because expiredExist is computed before they are masked; that
		// lets the user bring them back.
		cleanup = new JButton(getNls(cleanupAction == cleanupExpired ? "CleanupExpiredLicenses.Title" : cleanupAction == showExpired ? "MaskExpiredLicenses.Title" : "DisplayExpiredLicenses.Title"));
		cleanup.setName("CleanupExpired");
		cleanup.addActionListener(this);
		cleanup.setEnabled(expiredExist);
		buttonPanel.add(cleanup);

		showColumns = new JButton(getNls("ShowDialog.Title"));
		showColumns.setName("DisplayColumns");
		showColumns.addActionListener(this);
		buttonPanel.add(showColumns);

		panel.add(buttonPanel, BorderLayout.NORTH);

		table.addMouseListener(new LicenseTabMouseAdapter(this));

		// Attached only after the new table exists.
		table.getSelectionModel().addListSelectionListener(this);

		// set the sort order
		if (sortOrders != null)
		{
			for (RowSorter.SortKey sortOrder : sortOrders)
			{
				sorter.setSortingStatus(sortOrder.getColumn(), sortOrder.getSortOrder());
			}
		}

		panel.add(ScrollBarTooltip.makeScrollPane(table), BorderLayout.CENTER);
		// Server checkboxes sit above the button panel and table.
		add(getServerCollection().getServerCheckBoxes(), BorderLayout.NORTH);
		add(panel, BorderLayout.CENTER);

		revalidate();
		repaint();
	}

	/**
	 * Builds a key from the product id followed by the repair group index, e.g. product id P with
	 * group 2 gives "P2"; valueChanged uses it to treat rows of the same license group as one
	 * unit.
	 */
	private static final String getLicenseDataReportKey(LicenseDataReport licenseDataReport)
	{
		StringBuilder builder = new StringBuilder();
		builder.append(licenseDataReport.getLicenseData().getLicenseId().toProductId());
		builder.append(licenseDataReport.getLicenseData().getRepGroupIndex());

		return builder.toString();
	}

	/**
	 * Update model selection
	 */
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		// Do nothing if modelA fires event before modelB
		if (rowsSelected == null)
		{
			return;
		}

		TableSorter sorter = (TableSorter) table.getModel();
		ListSelectionModel selectionModel = table.getSelectionModel();

		// disable selectionModel before updating other selectionModel
		selectionModel.removeListSelectionListener(this);

		// count if either all File or all UID are selected
		Map<String, UIDSelection> map = new HashMap<String, UIDSelection>();
		int rowCount = model.getModelData().size();
		for (int viewRow = 0; viewRow < rowCount; viewRow++)
		{
			// The loop index is used as the model row; modelToView gives the row the table shows.
			int modelRow = viewRow;

			LicenseDataReport licenseDataReport = model.getModelData().get(modelRow);
			UIDSelection uidselected = map.get(getLicenseDataReportKey(licenseDataReport));
			if (uidselected == null)
			{
				uidselected = new UIDSelection();
				map.put(getLicenseDataReportKey(licenseDataReport), uidselected);
			}
			if (selectionModel.isSelectedIndex(sorter.modelToView(modelRow)))
			{
				uidselected.nbSelected++;
			}
			else
			{
				uidselected.nbUnselected++;
			}
		}

		// if neither A or B for a give UID than update both
		rowCount = model.getModelData().size();
		for (int viewRow = 0; viewRow < rowCount; viewRow++)
		{
			int modelRow = viewRow;

			LicenseDataReport licenseDataReport = model.getModelData().get(modelRow);
			UIDSelection uidselected = map.get(getLicenseDataReportKey(licenseDataReport));
			int totalSelected = uidselected.nbSelected + uidselected.nbUnselected;
			// Single-row groups are left as the user set them.
			if (totalSelected == 1)
			{
				// all fine not more than one
				continue;
			}
			// True when exactly one row of the group is selected or none is unselected; any other
			// mix deselects the group.
			boolean allSelected = (uidselected.nbSelected == 1 || uidselected.nbUnselected == 0);
			int realModelRow = sorter.modelToView(modelRow);
			// toggle UID selection if airect selection was not a complete for all UIDs
			if (!allSelected && selectionModel.isSelectedIndex(realModelRow))
			{
				selectionModel.removeSelectionInterval(realModelRow, realModelRow);
			}
			else
			{
				if (allSelected && !selectionModel.isSelectedIndex(realModelRow))
				{
					selectionModel.addSelectionInterval(realModelRow, realModelRow);
				}
			}
		}
		selectionModel.addListSelectionListener(this);

		// update all selection
		rowCount = model.getModelData().size();
		// rowsSelected, indexed by model row, is what isSelected, getSelected and updateSelection
		// read afterwards.
		for (int viewRow = 0; viewRow < rowCount; viewRow++)
		{
			int realModelRow = sorter.modelToView(viewRow);
			rowsSelected[viewRow] = selectionModel.isSelectedIndex(realModelRow);
		}
	}

	/**
	 * After a sort or data change, view rows move, so the selection is reapplied from rowsSelected
	 * to keep the same licenses selected.
	 */
	@Override
	public void tableChanged(TableModelEvent e)
	{
		updateSelection();
	}

	/**
	 * Rebuilds the JTable selection from rowsSelected, mapping each model row to its view row. The
	 * listener is removed meanwhile so valueChanged does not rewrite rowsSelected halfway. Does
	 * nothing before the first refresh or while inactive.
	 */
	private final void updateSelection()
	{
		if ((rowsSelected != null) && (table != null) && (table.getModel() != null))
		{
			TableSorter sorter = (TableSorter) table.getModel();
			ListSelectionModel selectionModel = table.getSelectionModel();

			// disable selectionModel before updating other selectionModel
			selectionModel.removeListSelectionListener(this);

			// update all selections
			selectionModel.clearSelection();
			for (int i = 0; i < rowsSelected.length; i++)
			{
				if (rowsSelected[i])
				{
					int modelRow = sorter.modelToView(i);
					selectionModel.addSelectionInterval(modelRow, modelRow);
				}
			}
			selectionModel.addListSelectionListener(this);
		}
	}

	/**
	 * Dispatches by event source identity. The column dialog's buttons match only while
	 * dialogButtons is set, that is, while the dialog is open.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == showAll)
		{
			displaySuperseded = !displaySuperseded;
			refreshUI();
		}
		else if (e.getSource() == saveAll)
		{
			saveAllLicenses();
		}
		else if (e.getSource() == cleanup)
		{
			if (cleanupAction == cleanupExpired)
			{
				cleanupExpiredLicenses();
			}
			else
			{
				// In the show and hide modes the button only toggles between them and refreshes.
				cleanupAction = cleanupAction == showExpired ? hideExpired : showExpired;
				refreshUI();
			}
		}
		else
			if (e.getSource() == showColumns)
			{
				showColumnsDialog();
			}
			else
				if (dialogButtons != null && e.getSource() == dialogButtons[0])
				{
					columnsDialogOKPerformed();
				}
				else
					if (dialogButtons != null && e.getSource() == dialogButtons[1])
					{
						columnsDialogCancelPerformed();
					}
					else
						if (dialogButtons != null && e.getSource() == dialogButtons[2])
						{
							columnsDialogApplyPerformed();
						}
						else
							if (e.getSource() == saveMenuItem)
							{
								saveButtonPressed();
							}
							else
								if (e.getSource() == deleteMenuItem)
								{
									deleteButtonPressed();
								}
	}

	/**
	 * Apply must run before closing, because dispose fires the window adapter that nulls cols; in
	 * the other order Apply would see no checkboxes and change nothing.
	 */
	private final void columnsDialogOKPerformed()
	{
		// save the model selection
		columnsDialogApplyPerformed();

		// close dialog
		columnsDialogCancelPerformed();
	}

	/**
	 * Disposing fires windowClosed, which clears cols and dialogButtons.
	 */
	private final void columnsDialogCancelPerformed()
	{
		// close the dialog
		dialog.dispose();
	}

	/**
	 * Compares each checkbox with the visibility of the column it names. The single
	 * AdditionalInfo0 checkbox sets every AdditionalInfo column at once. On any change it drops
	 * the saved sort keys, saves the column infos and rebuilds the table. updateSelection then
	 * reapplies rowsSelected, since the new table starts with no selection.
	 */
	private final void columnsDialogApplyPerformed()
	{
		if (cols != null)
		{
			boolean modifiedSelection = false;
			for (int i = 0; i < cols.length; i++)
			{
				ColumnInfo lci = model.getColumnInfo(cols[i].getName());
				if (lci.isColumnVisible() != cols[i].isSelected())
				{
					modifiedSelection = true;
					lci.setColumnVisible(cols[i].isSelected());

					if (lci.getColumnName().startsWith(ADDITIONALINFO))
					{
						List<ColumnInfo> lcis = model.getColumnInfos();
						for (ColumnInfo lci1 : lcis)
						{
							if (lci1.getColumnName().startsWith(ADDITIONALINFO))
							{
								lci1.setColumnVisible(cols[i].isSelected());
							}
						}
					}
				}
			}

			if (modifiedSelection)
			{
				// columns has changed
                this.sortOrders = null; // reset user sorting control
				model.saveColumnInfos();

				updateSwing();
				updateSelection();
			}
		}
	}

	/**
	 * Turns selected rows into server requests in three steps. It collects distinct selected
	 * server, license and group items and notes servers with an unselected row. It notes license
	 * ids that have an unselected group among selected ones. Then a fully selected server
	 * collapses to one wildcard item, unless ignoreOutOfSelectedServer. Other items become
	 * whole-license items (group -1) or keep their group. For example, with every row on server S
	 * selected, saving sends one S/nullUID/nullUID/-1 item.
	 */
	private List<SelectionItem> getSelected(boolean ignoreOutOfSelectedServer)
	{
		// list of Server per selected license
		List<SelectionItem> list = new ArrayList<SelectionItem>();
		List<String> outOfSelectionServerList = new ArrayList<String>();
		// The static list is shared between calls, so each call starts by emptying it; the items
		// it returns are then changed in the last step.
		SelectionItem.clear();
		for (int row = 0; row < rowsSelected.length; row++)
		{
			LicenseDataReport licenseDataReport = model.getModelData().get(row);
			if (rowsSelected[row])
			{
				SelectionItem.addItem((ServerConnection) licenseDataReport.getServer(), licenseDataReport.getLicenseData().getEditorId(), licenseDataReport.getLicenseData().getLicenseId(), licenseDataReport.getLicenseData().getRepGroupIndex());
			}
			else
			{
				// Servers with at least one unselected row are never collapsed to a wildcard item.
				if (!outOfSelectionServerList.contains(((ServerConnection) licenseDataReport.getServer()).getConnectedServerName()))
				{
					outOfSelectionServerList.add(((ServerConnection) licenseDataReport.getServer()).getConnectedServerName());
				}

			}
		}

		list = SelectionItem.getItems();

		// what server + license++ combination do not have to be handled
		List<UID> unSelectedServerLicense = new ArrayList<UID>();
		int rowCount = model.getModelData().size();
		for (int viewRow = 0; viewRow < rowCount; viewRow++)
		{
			int modelRow = viewRow;

			LicenseDataReport licenseDataReport = model.getModelData().get(modelRow);

			ServerConnection thisServer = (ServerConnection) licenseDataReport.getServer();
			UID thisEditorId = licenseDataReport.getLicenseData().getEditorId();

			UID thisLicenseId = licenseDataReport.getLicenseData().getLicenseId();
			int licenseDataRRepairGroup = licenseDataReport.getLicenseData().getRepGroupIndex();

			boolean found = false;
			boolean serverLicenseFound = false;
			for (SelectionItem selectionItem : list)
			{
				// A row counts as part of a selected license when server (by identity), editor id
				// and license id match; a matching license with a different group index marks it
				// as only partly selected.
				if (selectionItem.getServer() == thisServer &&
					selectionItem.getEditorId().equals(thisEditorId) &&
					selectionItem.getLicenseId().equals(thisLicenseId))
				{
					serverLicenseFound = true;
					if (selectionItem.getRepGroupIndex() == licenseDataRRepairGroup)
					{
						found = true;
						break;
					}
				}

			}

			if (serverLicenseFound && !found)
			{
				unSelectedServerLicense.add(thisLicenseId);
			}
		}

		// prepare for all license per server
		List<UID> licenseList = new ArrayList<UID>();
		list = new ArrayList<SelectionItem>();
		for (SelectionItem selectionItem : SelectionItem.getItems())
		{
			// Only the first item of each fully selected server is kept, after being turned into a
			// wildcard with null ids and group -1.
			if (!ignoreOutOfSelectedServer && !outOfSelectionServerList.contains(selectionItem.getServer().getConnectedServerName()))
			{

				// treat whole server the same way and add all their license
				// impact is that not all requested license might get exported for that this server
				// this is only impacting usabillity not functionality
				selectionItem.setEditorId(UID.nullUID);
				selectionItem.setLicenseId(UID.nullUID);
				selectionItem.setRepGroupIndex(-1);
				boolean found = false;
				for (SelectionItem item : list)
				{
					if (item.getServer() == selectionItem.getServer() &&
						item.getLicenseId().equals(UID.nullUID) &&
						item.getEditorId().equals(UID.nullUID))
					{
						found = true;
						break;
					}
				}
				if (!found)
				{
					list.add(selectionItem);
				}

			}
			else
			{
				// While status 1 rows exist but are hidden, or the license is partly selected,
				// items keep their specific group. Otherwise one group -1 item is kept per license
				// id; licenseList checks the id alone, whichever server the item came from.
				if ((!unSelectedServerLicense.contains(selectionItem.getLicenseId())) && (!supersededExist || displaySuperseded))
				{
					if (!licenseList.contains(selectionItem.getLicenseId()))
					{
						licenseList.add(selectionItem.getLicenseId());
						selectionItem.setRepGroupIndex(-1);
						list.add(selectionItem);
					}
				}
				else
				{
					list.add(selectionItem);
				}
			}
		}
		return list;
	}

	/**
	 * Marks every row selected, runs the normal save flow, then restores the previous selection.
	 * The saved copy is separate from the array that saveButtonPressed clears at its end.
	 */
	private void saveAllLicenses()
	{
		if (rowsSelected != null)
		{
			// get back selection when done
			boolean[] savedSelection = Arrays.copyOf(rowsSelected, rowsSelected.length);
			Arrays.fill(rowsSelected, true);
			saveButtonPressed();
			// restore saved selection
			rowsSelected = savedSelection;
			updateSelection();
			table.repaint();
		}
	}

	/**
	 * Downloads license data for each selected item, asking for all releases and file indexes. It
	 * then asks for a target directory, creating it if needed, and writes one .LIC file per
	 * distinct name, confirming before replacing existing files. A failed request is reported and
	 * the remaining items are still fetched.
	 */
	private void saveButtonPressed()
	{
		// prepare a set of data to be saved
		List<String> fileNames = new ArrayList<String>();
		List<byte[]> licensesDatas = new ArrayList<byte[]>();

		List<SelectionItem> selectedItems = getSelected(false);

		for (SelectionItem selectionItem : selectedItems)
		{
			// download from the server

			ServerConnection serverConnection = selectionItem.getServer();

			IGetLicenseData msg = getMessageFactory().createGetLicenseDataMessage();

			msg.setEditorId(selectionItem.getEditorId());
			msg.setRelease(-1);
			msg.setLicenseId(selectionItem.getLicenseId());
			msg.setGroupIndex(selectionItem.getRepGroupIndex());
			msg.setFileIndex(-1);

			try
			{
				IGetLicenseData response = serverConnection.executeMessage(msg);

				// avoid duplicate file names
				for (int i = 0; i < response.getLicenseDatas().length; i++)
				{
					StringBuilder buildfileName = new StringBuilder();
					buildfileName.append(response.getLicenseIds()[i].toProductId());
					buildfileName.append('_');
					buildfileName.append(response.getGroupIndices()[i]);
					buildfileName.append('_');
					buildfileName.append(response.getFileIndices()[i]);
					buildfileName.append(".LIC");
					String fileName = buildfileName.toString();
					if (!fileNames.contains(fileName))
					{
						fileNames.add(fileName);
						licensesDatas.add(response.getLicenseDatas()[i]);
					}
				}

			}
			catch (OperationNotPermitted e)
			{
				adminMain.operationNotPermitted(serverConnection.getHostConnection());
			}
			catch (IOException e)
			{
				adminMain.lostConnection(serverConnection);
			}
		}

		// Nothing downloaded means no chooser is shown.
		if (fileNames.size() == 0)
		{
			return;
		}

		// Prepare a set of suggested files, for the JFileChooser
		File[] licensesFile = new File[fileNames.size()];
		for (int i = 0; i < licensesFile.length; i++)
		{
			licensesFile[i] = new File(fileNames.get(i));
		}

		// prepare a file chooser
		JFileChooser chooser = new JFileChooser();
		// The last directory used is remembered as a preference and updated only when a save goes
		// ahead.
		String pathname = getPreference("Save.Directory", "");
		File directory = new File(pathname);

		// Only a directory is chosen; file names are generated above.
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setCurrentDirectory(directory);
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setDialogTitle(getNls("Save.Title"));

		// hack the file chooser as much as possible,
		updateFileChooser(chooser, UIManager.getString("FileChooser.filesOfTypeLabelText"), UIManager.getString("FileChooser.fileNameLabelText"), getNls("Save.Folder.Title"));

		boolean ok = false;
		int rc = chooser.showSaveDialog(getFrame());
		if (rc == JFileChooser.APPROVE_OPTION)
		{
			// An existing directory is accepted; otherwise the user is offered to create it, and a
			// failed mkdirs shows an error and skips saving.
			ok = chooser.getSelectedFile().exists();

			if (!ok)
			{
				// propose to create the directory
				if (JOptionPane.showConfirmDialog(
					getFrame(),
					getNls("Save.Create.Text", chooser.getSelectedFile().getAbsolutePath()),
					getNls("Save.Create.Title"),
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				{
					ok = chooser.getSelectedFile().mkdirs();
					if (!ok)
					{
						// directory does not exist
						JOptionPane.showMessageDialog(
							getFrame(),
							getNls("Save.Error.Text", chooser.getSelectedFile().getAbsolutePath()),
							getNls("Save.Error.Title"),
							JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}

		if (ok)
		{
			boolean success = false;

			File file1 = null;
			// answer index: 0 Yes, 1 YesToAll, 2 No, 3 NoToAll, 4 Cancel
			int replaceAllAnswer = -1;
			File[] files = licensesFile;
			setPreference("Save.Directory", chooser.getSelectedFile().getAbsolutePath());
			for (int i = 0; i < fileNames.size(); i++)
			{
				file1 = new File(chooser.getSelectedFile(), files[i].toString());
				FileOutputStream fout = null;
				try
				{
					// check for file existence
					if (file1.exists())
					{
						// Asks again for each existing file unless YesToAll (1) or NoToAll (3) was
						// picked earlier; after Yes (0) or No (2) the next clash asks again.
						if (replaceAllAnswer != 1 && replaceAllAnswer != 3)
						{
							JButton[] options = new JButton[]
							{
								new CustomOptionPaneButton("Yes"), new CustomOptionPaneButton("YesToAll"), new CustomOptionPaneButton("No"), new CustomOptionPaneButton("NoToAll"), new CustomOptionPaneButton("Cancel")
							};

							String message = getNls("Replace.Confirm.Text", file1);
							// The preselected option is No, at index 2.
							replaceAllAnswer = JOptionPane.showOptionDialog(getFrame(), message, getNls("Replace.Confirm.Title"), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[2]);

							// Closing the dialog or Cancel stops the whole loop; files already
							// written stay.
							if (replaceAllAnswer == JOptionPane.CLOSED_OPTION || replaceAllAnswer == 4)
							{
								break;
							}
							else if (replaceAllAnswer == 2 || replaceAllAnswer == 3)
							{
								// No
								continue;
							}
						}
						else if (replaceAllAnswer == 3)
						{
							// NoToAll
							continue;
						}
					}

					fout = new FileOutputStream(file1);
					fout.write(licensesDatas.get(i));
					fout.close();
					// success turns true on any write and false on the error that ends the loop,
					// and skipped files leave it unchanged; if every file is skipped, no success
					// message appears.
					success = true;
				}
				catch (IOException e)
				{
					success = false;
					if (fout != null)
					{
						try
						{
							fout.close();
						}
						catch (IOException closeException)
						{
							// ignored, the write error is reported below
						}
					}
					JOptionPane.showMessageDialog(getFrame(), getNls("Save.Error.Text", file1.getAbsolutePath()), getNls("Save.Error.Title"), JOptionPane.ERROR_MESSAGE);
					break;
				}
			}
			// all done
			if (success)
			{
				JOptionPane.showMessageDialog(getFrame(), getNls("Save.Success.Text", chooser.getSelectedFile().getAbsolutePath()), getNls("Save.Success.Title"), JOptionPane.INFORMATION_MESSAGE);
			}

			// now clear the rowselected to avoid unlickly new clik with same row to raise no event
			Arrays.fill(rowsSelected, false);
			// Applies the cleared flags to the table; saveAllLicenses then restores its own copy
			// afterwards.
			updateSelection();
		}
	}

	/**
	 * Walks the file chooser's component tree recursively. The label whose text equals the
	 * look-and-feel file name text is renamed to the folder title. The files-of-type label and its
	 * combo box are disabled. Labels are matched by exact text, so with other texts nothing
	 * changes, and labels are not searched further.
	 */
	private static final void updateFileChooser(JComponent component, String filesOfTypeLabelText, String fileNameLabelText, String newLabel)
	{
		// try to rename "File Name" label and prevent user from fiddling with "Files of Type" modifiers
		if (component instanceof JLabel)
		{
			// possibly rename "File name"
			JLabel label = (JLabel) component;
			String text = label.getText();
			if (text.equals(fileNameLabelText))
			{
				label.setText(newLabel);
			}
			else if (text.equals(filesOfTypeLabelText) && label.getLabelFor() instanceof JComboBox)
			{
				// disable everything in the "Files of Type" combo box
				label.setEnabled(false);
				label.getLabelFor().setEnabled(false);
			}
		}
		else
		{
			for (Component childComponent : component.getComponents())
			{
				if (childComponent instanceof JComponent)
				{
					updateFileChooser((JComponent) childComponent, filesOfTypeLabelText, fileNameLabelText, newLabel);
				}
			}
		}
	}

	/**
	 * Uses getSelected(true), so no wildcard items are built and each item names a license (group
	 * -1) or one group. After confirmation it groups the items by server and sends one batch
	 * message to servers with the multi-delete ability, or one message per item otherwise. The tab
	 * is refreshed whether or not the user confirms.
	 */
	private void deleteButtonPressed()
	{
		List<SelectionItem> list = getSelected(true);
		String message = "";
		String title = "";
		// One item gets a specific message, naming the license or the group and license; several
		// items get a generic one.
		if (list.size() == 1)
		{
			UID licenseId = list.get(0).getLicenseId();
			int repGroupIndex = list.get(0).getRepGroupIndex();
			if (repGroupIndex == -1)
			{
				message = getNls("Delete.License.Confirm.Text", licenseId.toProductId());
			}
			else
			{
				message = getNls("Delete.Group.Confirm.Text", repGroupIndex, licenseId.toProductId());
			}
		}
		else
		{
			message = getNls("Delete.Licenses.Confirm.Text");
		}
		title = getNls("Delete.Confirm.Title");

		int rc = JOptionPane.showConfirmDialog(adminMain.getFrame(), message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (rc == JOptionPane.OK_OPTION)
		{
			Map<ServerConnection, List<SelectionItem>> map =  new HashMap<ServerConnection, List<SelectionItem>>();
			for (SelectionItem selectionItem : list)
			{
				List<SelectionItem> licensePerserverList = map.get(selectionItem.getServer());
				if (licensePerserverList == null)
				{
					licensePerserverList = new ArrayList<SelectionItem>();
					map.put(selectionItem.getServer(), licensePerserverList);
				}
				licensePerserverList.add(selectionItem);
			}

			for (ServerConnection server : map.keySet())
			{
				List<SelectionItem> licensePerserver = map.get(server);
				if (licensePerserver != null)
				{
					if (server.hasAbility(IAdminTransport.Abilities.LicenseData_multiDelete))
					{
						// Parallel arrays: entry i of groupIndices belongs to entry i of
						// licenseIds.
						UID[] licenseIds = new UID[licensePerserver.size()];
						int[] groupIndices = new int[licensePerserver.size()];

						int count = 0;
						for (SelectionItem selectionItem : licensePerserver)
						{
							licenseIds[count] = selectionItem.getLicenseId();
							groupIndices[count++] = selectionItem.getRepGroupIndex();
						}

						IDeleteLicense msg = getMessageFactory().createDeleteLicenseMessage();
						msg.setGroupIndices(groupIndices);
						msg.setLicenseIds(licenseIds);
						try
						{
							IDeleteLicense response = server.executeMessage(msg);

							if (response.getReturnCode() == 2)
							{
								String errorTitle = getNls("Delete.Error.Title");
								String errorText = getNls("Delete.Error.Text");
								JOptionPane.showMessageDialog(adminMain.getFrame(), errorText, errorTitle, JOptionPane.ERROR_MESSAGE);
								// This break leaves the loop over servers, so later servers get no
								// request; the same holds for the two catch blocks below.
								break;
							}
						}
						catch (OperationNotPermitted e)
						{
							adminMain.operationNotPermitted(server.getHostConnection());
							break;
						}
						catch (IOException e)
						{
							adminMain.lostConnection(server);
							break;
						}
					}
					else
					{
						for (SelectionItem selectionItem : licensePerserver)
						{
							UID licenseId = selectionItem.getLicenseId();
							int repGroupIndex = selectionItem.getRepGroupIndex();
							try
							{
								IDeleteLicense msg = getMessageFactory().createDeleteLicenseMessage();
								msg.setGroupIndex(repGroupIndex);
								msg.setLicenseId(licenseId);
								IDeleteLicense response = server.executeMessage(msg);
								if (response.getReturnCode() == 2)
								{
									String errorTitle = getNls("Delete.Error.Title");
									String errorText = getNls("Delete.Error.Text");
									JOptionPane.showMessageDialog(adminMain.getFrame(), errorText, errorTitle, JOptionPane.ERROR_MESSAGE);
									// Here break leaves only this server's item loop; the
									// remaining servers are still processed.
									break;
								}
							}
							catch (OperationNotPermitted e)
							{
								adminMain.operationNotPermitted(server.getHostConnection());
								break;
							}
							catch (IOException e)
							{
								adminMain.lostConnection(server);
								break;
							}
						}
					}

				}
			}
		}
		refreshUI();
	}

	/**
	 * Builds a modal dialog with one checkbox per column plus a single checkbox for all
	 * AdditionalInfo columns. setVisible blocks until the dialog closes, after which the dialog
	 * field is cleared.
	 */
	private void showColumnsDialog()
	{
		// prepare UI
		JLabel label = new JLabel(getNls("ChooseColumn.Text"));

		List<ColumnInfo> list = new ArrayList<ColumnInfo>();
		boolean additionalInfoVisible = false;
		String additionalInfoNlsName = null;
		for (ColumnInfo lci : model.getColumnInfos())
		{
			if (lci.getColumnName().startsWith(ADDITIONALINFO))
			{
				// Every AdditionalInfo column shares visibility, so the state and label of the
				// last one in list order stand for all of them.
				additionalInfoVisible = lci.isColumnVisible();
				additionalInfoNlsName = lci.getColumnNlsName();
			}
			else
			{
				list.add(lci);
			}
		}

		cols = new JCheckBox[list.size() + 1];

		for (int i = 0; i < cols.length - 1; i++)
		{
			ColumnInfo columnChooserInfo = list.get(i);
			cols[i] = new JCheckBox(columnChooserInfo.getColumnNlsName());
			cols[i].setName(columnChooserInfo.getColumnName());
			cols[i].setSelected(columnChooserInfo.isColumnVisible());
		}

		cols[cols.length - 1] = new JCheckBox(additionalInfoNlsName);
		cols[cols.length - 1].setName(ADDITIONALINFO + 0);
		cols[cols.length - 1].setSelected(additionalInfoVisible);

		String[] buttonNames = new String[] {"OK", "Cancel", "Apply"};
		DialogButtonPanel licenseButtonPanel = new DialogButtonPanel(adminMain, buttonNames);
		dialogButtons = licenseButtonPanel.getButtons();

		// Create and add button's listener
		for (int i = 0; i < dialogButtons.length; i++)
		{
			dialogButtons[i].addActionListener(this);
		}

		// Add controls into a panel
		JPanel panel = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		panel.setLayout(gridbag);

		GridBagConstraints c = new GridBagConstraints();
		c.weighty = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(3, 10, 3, 5);

		int gridy = 0;
		c.gridx = 0;
		c.gridy = gridy++;
		c.gridwidth = 2;
		c.gridheight = 1;
		gridbag.setConstraints(label, c);
		panel.add(label);

		c.insets = new Insets(1, 3, 1, 3);
		// The first half of the checkboxes goes in grid column 0 and the rest in column 1, both
		// starting at row 1 under the label; with 29 checkboxes, 14 go left and 15 right.
		for (int row = 0; row < cols.length / 2; row++)
		{
			c.gridx = 0;
			c.gridy = gridy++;
			c.gridwidth = 1;
			c.gridheight = 1;
			gridbag.setConstraints(cols[row], c);
			panel.add(cols[row]);
		}

		gridy = 1;
		for (int row = cols.length / 2; row < cols.length; row++)
		{
			c.gridx = 1;
			c.gridy = gridy++;
			c.gridwidth = 1;
			c.gridheight = 1;
			gridbag.setConstraints(cols[row], c);
			panel.add(cols[row]);
		}

		dialog = new JDialog(getFrame(), getNls("ChooseColumn.Title"), true);
		dialog.setName("SelectColumnsDialog");
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setResizable(false);
		dialog.getContentPane().add(panel, BorderLayout.CENTER);
		dialog.getContentPane().add(licenseButtonPanel, BorderLayout.SOUTH);

		JRootPane rootPane = dialog.getRootPane();
		// With no default button, Enter does not press OK.
		rootPane.setDefaultButton(null);

		dialog.pack();
		dialog.setLocationRelativeTo(getFrame());
		dialog.addWindowListener(new LicenseTabWindowAdapter(this));
		dialog.setVisible(true);
		dialog = null;
	}

	/**
	 * Maps each LicenseDataReport to table cells. The p* constants are column indexes and must
	 * follow the ColumnIdentifiers order. Any column past pEditorId is either an additional-info
	 * column or a key-value column, and is resolved by name in getValueAt's default branch.
	 */
	private static class LicenseTabTableModel extends AdminUIModel<LicenseDataReport>
	{
		private static final int pStatus = 0;
		private static final int pServer = pStatus + 1;
		private static final int pEditor = pServer + 1;
		private static final int pModel = pEditor + 1;
		private static final int pFeature = pModel + 1;
		private static final int pQuantity = pFeature + 1;
		private static final int pStartDate = pQuantity + 1;
		private static final int pEndDate = pStartDate + 1;
		private static final int pDuration = pEndDate + 1;
		private static final int pRelease = pDuration + 1;
		private static final int pMaxReleaseDate = pRelease + 1;
		private static final int pMaxUsageDuration = pMaxReleaseDate + 1;
		private static final int pMaxUsagePeriod = pMaxUsageDuration + 1;
		private static final int pLicenseType = pMaxUsagePeriod + 1;
		private static final int pCommercialType = pLicenseType + 1;
		private static final int pLicenseId = pCommercialType + 1;
		private static final int pRepGroupIndex = pLicenseId + 1;
		private static final int pRepFileIndex = pRepGroupIndex + 1;
		private static final int pRepFileQuantity = pRepFileIndex + 1;
		private static final int pComputerId = pRepFileQuantity + 1;
		private static final int pComputerName = pComputerId + 1;
		private static final int pCustomerSite = pComputerName + 1;
		private static final int pCustomerCountry = pCustomerSite + 1;
		private static final int pCustomerId = pCustomerCountry + 1;
		private static final int pGenerationDate = pCustomerId + 1;
		private static final int pGenCompany = pGenerationDate + 1;
		private static final int pGeneratorId = pGenCompany + 1;
		private static final int pEditorId = pGeneratorId + 1;

		/**
		 * Status texts indexed by the report's status byte; getValueAt indexes directly, so a
		 * status must lie in 0–4 for the Status cell.
		 */
		private static final String[] NLSStatus = new String[5];
		/**
		 * Prints year-month-day, hour and minute with literal separators and a ".UTC" suffix; the
		 * constructor sets the UTC zone so the suffix matches.
		 */
		private final DateFormat df = new SimpleDateFormat("yyyy'-'MM'-'dd'.'HH':'mm'.UTC'");

		// texts indexed by report status
		static
		{
			NLSStatus[0] = AdminMain.getNls("License.Status.Expired.Text");
			NLSStatus[1] = AdminMain.getNls("License.Status.Available.Text");
			NLSStatus[2] = AdminMain.getNls("License.Status.NotYetAvailable.Text");
			NLSStatus[3] = AdminMain.getNls("License.Status.Incomplete.Text");
			NLSStatus[4] = AdminMain.getNls("License.Status.Active.Text");
		}

		/**
		 * Computed once on the first width request and shared by all instances; dateWidth equal to
		 * 0 marks "not yet measured".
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

		public LicenseTabTableModel(AdminUITab adminUITab, String name, String[] columns, boolean[] columnsVisible, String repeatableColumn)
		{
			super(adminUITab, name, columns, columnsVisible, repeatableColumn);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		/**
		 * Integer for the columns whose getValueAt returns Integer; every other column, dynamic
		 * ones included, reports String.
		 */
		@Override
		public Class<?> getColumnClass(int col)
		{
			switch (col)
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

		/**
		 * Measures sample strings in the given font to size the fixed-format columns, and returns
		 * -1 for the others. The M-filled samples follow the layout of product ids, UIDs and
		 * target ids.
		 */
		@Override
		public int getPreferredWidth(FontMetrics fontMetrics, int col)
		{
			// initialization of common constant sizes
			if (dateWidth == 0)
			{
				dateWidth = fontMetrics.stringWidth(df.format(new Date()));
				editorWidth = fontMetrics.stringWidth("Dassault Systemes");
				productIdWidth = fontMetrics.stringWidth("MMMMM-MMMMM-MMMMM-MMMMM-MMMMM");
				UIDWidth = fontMetrics.stringWidth("MMMMMMMM-MMMM-MMMM-MMMM-MMMMMMMMMMMM");
				targetIdWidth = fontMetrics.stringWidth("MMM-MMMMMMMMMMMMMMMM");
				modelTypeWidth = fontMetrics.stringWidth(ModelType.ConcurrentUser.toString());
				commercialTypeWidth = fontMetrics.stringWidth(CommercialType.DEMO.toString());
				licenseTypeWidth = fontMetrics.stringWidth(LicenseType.Nodelock.toString());
				// Status width is the widest of the five status texts.
				for (String s : NLSStatus)
				{
					statusWidth = Math.max(statusWidth, fontMetrics.stringWidth(s));
				}
			}

			// rules for each column
			switch (col)
			{
				case pStatus:
					return statusWidth;
				case pServer:
					return -1;
				case pEditor:
					return editorWidth;
				case pModel:
					return modelTypeWidth;
				case pFeature:
					return -1;
				case pQuantity:
					return -1;
				case pStartDate:
					return dateWidth;
				case pEndDate:
					return dateWidth;
				case pDuration:
					return -1;
				case pRelease:
					return -1;
				case pMaxReleaseDate:
					return dateWidth;
				case pMaxUsageDuration:
					return -1;
				case pMaxUsagePeriod:
					return -1;
				case pLicenseType:
					return licenseTypeWidth;
				case pCommercialType:
					return commercialTypeWidth;
				case pLicenseId:
					return productIdWidth;
				case pRepGroupIndex:
					return -1;
				case pRepFileIndex:
					return -1;
				case pRepFileQuantity:
					return -1;
				case pComputerId:
					return targetIdWidth;
				case pComputerName:
					return -1;
				case pCustomerSite:
					return -1;
				case pCustomerCountry:
					return -1;
				case pCustomerId:
					return -1;
				case pGenerationDate:
					return dateWidth;
				case pGenCompany:
					return -1;
				case pGeneratorId:
					return targetIdWidth;
				case pEditorId:
					return UIDWidth;
				default: // AdditionalInfo's
					return -1;
			}
		}

		@Override
		public Object getValueAt(int row, int col)
		{
			// A row beyond the current data returns null and not an exception.
			if (row >= modelData.size())
			{
				return null;
			}
			LicenseDataReport licenseDataReport = modelData.get(row);
			ColumnInfo lci = getColumnInfos().get(col);
			CATLicenseData licenseData = licenseDataReport.getLicenseData();
			switch (col)
			{
				case pStatus:
					return NLSStatus[licenseDataReport.getStatus()];
				case pServer:
					return ((ServerConnection) licenseDataReport.getServer()).getConnectedServerName();
				case pEditor:
					return String.valueOf(licenseData.getEditorName());
				case pModel:
					return String.valueOf(licenseData.getModelType());
				case pFeature:
					return String.valueOf(licenseData.getFeature());
				case pQuantity:
					return new Integer(licenseData.getQuantity());
				case pStartDate:
					return df.format(new Date(licenseData.getStartDate()));
				case pEndDate:
					return df.format(new Date(licenseData.getEndDate()));
				case pDuration:
					// Milliseconds to whole hours, e.g. an end 172,800,000 ms after the start
					// gives 48.
					long durationHours = (licenseData.getEndDate() - licenseData.getStartDate()) / 60 / 60 / 1000;
					return new Integer((int) durationHours);
				case pRelease:
					return new Integer(licenseData.getRelease());
				case pMaxReleaseDate:
					return df.format(new Date(licenseData.getMaxReleaseDate()));
				case pMaxUsageDuration:
					return new Integer(licenseData.getMaxUsageDuration());
				case pMaxUsagePeriod:
					return new Integer(licenseData.getMaxUsagePeriod());
				case pLicenseType:
					if (licenseData.getLicenseType() == null)
					{
						return "-";
					}
					return String.valueOf(licenseData.getLicenseType());
				case pCommercialType:
					if (licenseData.getCommercialType() == null)
					{
						return "-";
					}
					return String.valueOf(licenseData.getCommercialType());
				case pLicenseId:
					return licenseData.getLicenseId().toProductId();
				case pRepGroupIndex:
					return new Integer(licenseData.getRepGroupIndex());
				case pRepFileIndex:
					return new Integer(licenseData.getRepFileIndex());
				case pRepFileQuantity:
					return new Integer(licenseData.getRepFileQuantity());
				case pComputerId:
					// A zero or null value shows as "-", here and in the similar checks below.
					if (licenseData.getComputerId() == 0)
					{
						return "-";
					}
					// Failover licenses show three target ids separated by spaces.
					if (LicenseType.Failover.equals(licenseData.getLicenseType()))
					{
						StringBuilder builder = new StringBuilder();
						builder.append(Misc.formatTargetId(licenseData.getComputerId())).append(' ');
						builder.append(Misc.formatTargetId(licenseData.getComputerId2())).append(' ');
						builder.append(Misc.formatTargetId(licenseData.getComputerId3()));
						return builder.toString();
					}
					return Misc.formatTargetId(licenseData.getComputerId());
				case pComputerName:
					if (licenseData.getComputerName() == null)
					{
						return "-";
					}
					return String.valueOf(licenseData.getComputerName());
				case pCustomerSite:
					if (licenseData.getCustomerSite() == null)
					{
						return "-";
					}
					return String.valueOf(licenseData.getCustomerSite());
				case pCustomerCountry:
					if (licenseData.getCustomerCountry() == null)
					{
						return "-";
					}
					return String.valueOf(licenseData.getCustomerCountry());
				case pCustomerId:
					if (licenseData.getCustomerId() == null)
					{
						return "-";
					}
					return String.valueOf(licenseData.getCustomerId());
				case pGenerationDate:
					if (licenseData.getGenerationDate() == 0)
					{
						return "-";
					}
					return df.format(new Date(licenseData.getGenerationDate()));
				case pGenCompany:
					if (licenseData.getGenCompany() == null)
					{
						return "-";
					}
					return String.valueOf(licenseData.getGenCompany());
				case pGeneratorId:
					if (licenseData.getGeneratorId() == 0)
					{
						return "-";
					}
					return Misc.formatTargetId(licenseData.getGeneratorId());
				case pEditorId:
					return String.valueOf(licenseData.getEditorId());
				default:
					{
						if (lci.getColumnName().startsWith(ADDITIONALINFO))
						{
							// The index follows the base name, e.g. "AdditionalInfo2" gives 2; an
							// index past the report's array shows "-".
							int index = Integer.parseInt(lci.getColumnName().substring(ADDITIONALINFO.length()));
							String[] additionalInfos = licenseData.getAdditionalInfos();
							if (additionalInfos != null && index < additionalInfos.length)
							{
								return additionalInfos[index];
							}
							else
							{
								return "-";
							}
						}
						else
						{
							// Key-value columns show the stored object itself, or "-" when the key
							// is absent or null.
							Map<String, Object> keyvalues = licenseData.getKeyValueMap();
							if (keyvalues != null && !keyvalues.isEmpty())
							{
								if (keyvalues.get(lci.getColumnName()) != null)
								{
									return keyvalues.get(lci.getColumnName());
								}
							}
							return "-";
						}
					}
			}
		}
	}

	/**
	 * Declares that it handles selection itself and reports each row as selected from the tab's
	 * rowsSelected array.
	 */
	private static class LicenseTable extends AdminUIJTable
	{
		private LicenseTab licenseTab;

		public LicenseTable(TableSorter sorter, LicenseTab licenseTab)
		{
			super(sorter);
			this.licenseTab = licenseTab;
		}

		@Override
		public boolean manageSelection()
		{
			return true;
		}

		@Override
		public boolean isSelected(int row)
		{
			// False when there is no data yet or the index is past the array.
			return licenseTab.rowsSelected != null && licenseTab.rowsSelected.length > row && licenseTab.rowsSelected[row];
		}

		private LicenseTabTableModel getLicenseTabTableModel()
		{
			// Reaches the license model through the sorter wrapped by this table.
			return (LicenseTabTableModel) ((LicenseTabTableSorter) getModel()).getTableModel();
		}

		/**
		 * Expired (0) and incomplete (3) rows in red, not yet available (2) rows in blue.
		 */
		@Override
		public Color getForegroundColor(int row)
		{
			byte status = getLicenseTabTableModel().getModelData().get(row).getStatus();
			if (status == 0 || status == 3)
			{
				return Color.RED;
			}
			else if (status == 2)
			{
				return Color.BLUE;
			}
			// Statuses 1 and 4 get null.
			return null;
		}
	}

	/**
	 * Checks both press and release because Swing reports the popup trigger on either, depending
	 * on the platform.
	 */
	private static class LicenseTabMouseAdapter extends MouseAdapter
	{
		private LicenseTab licenseTab;

		public LicenseTabMouseAdapter(LicenseTab tab)
		{
			licenseTab = tab;
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			maybePopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			maybePopup(e);
		}

		public void maybePopup(MouseEvent e)
		{
			if (e.isPopupTrigger() && e.getSource() == licenseTab.table)
			{
				// select row under context menu
				int row = licenseTab.table.rowAtPoint(e.getPoint());
				if (row != -1)
				{
					ListSelectionModel selectionModel = licenseTab.table.getSelectionModel();
					// Right-clicking an unselected row replaces the selection with it, while a
					// right-click inside the selection keeps it. The change fires valueChanged,
					// which updates rowsSelected and extends to the whole group before getSelected
					// reads it.
					if (!selectionModel.isSelectedIndex(row))
					{
						selectionModel.clearSelection();
						selectionModel.addSelectionInterval(row, row);
					}

					// enable or disable save/delete depending on selection
					List<SelectionItem> list = licenseTab.getSelected(true);
					// Becomes true as soon as one item's server is not in read-only mode.
					boolean isAllServerConnectionAllowDelete = false;
					boolean isAtLeastOneServerNomad = false;
					for (SelectionItem selectionItem : list)
					{
						if (!selectionItem.getServer().isReadOnlyMode())
						{
							isAllServerConnectionAllowDelete = true;
							break;
						}
					}

					for (SelectionItem selectionItem : list)
					{
						if (selectionItem.getServer().isNomad())
						{
							isAtLeastOneServerNomad = true;
							break;
						}
					}
					// Any nomad server disables both Save and Delete.
					licenseTab.saveMenuItem.setEnabled(!isAtLeastOneServerNomad);
					licenseTab.deleteMenuItem.setEnabled(isAllServerConnectionAllowDelete && !isAtLeastOneServerNomad);

					// dispay context Menu
					SwingUtilities.updateComponentTreeUI(licenseTab.popupMenu);
					licenseTab.popupMenu.show(licenseTab.table, e.getX(), e.getY());
				}
			}
		}
	}

	/**
	 * Clears the tab's checkbox and dialog button arrays when the column dialog is closing or
	 * closed, so stale buttons no longer match in actionPerformed and Apply does nothing.
	 */
	private static class LicenseTabWindowAdapter extends WindowAdapter
	{
		private LicenseTab licenseTab;

		public LicenseTabWindowAdapter(LicenseTab licenseTab)
		{
			super();
			this.licenseTab = licenseTab;
		}

		@Override
		public void windowClosed(WindowEvent e)
		{
			dialogClosed(e);
		}

		@Override
		public void windowClosing(WindowEvent e)
		{
			dialogClosed(e);
		}

		private void dialogClosed(WindowEvent e)
		{
			if (e.getSource() == licenseTab.dialog)
			{
				licenseTab.cols = null;
				licenseTab.dialogButtons = null;
			}
		}
	}

	/**
	 * Request item for one server, license and group. The static list is shared by every
	 * getSelected call, and getItems returns that same list. Items are mutable so getSelected can
	 * widen them to wildcards or whole licenses.
	 */
	private static class SelectionItem
	{
		// selection item
		private static List<SelectionItem> list = new ArrayList<SelectionItem>();

		// selection items fields
		private ServerConnection server;
		private UID editorId;
		private UID licenseId;
		private int repGroupIndex;

		private SelectionItem (final ServerConnection server, final UID editorId, final UID licenseId, final int repGroupIndex)
		{
			this.server = server;
			this.editorId = editorId;
			this.licenseId = licenseId;
			this.repGroupIndex = repGroupIndex;
		}

		public final ServerConnection getServer()
		{
			return server;
		}

		public final UID getLicenseId()
		{
			return licenseId;
		}

		public final void setLicenseId(final UID licenseId)
		{
			this.licenseId = licenseId;
		}

		public final UID getEditorId()
		{
			return editorId;
		}

		public final void setEditorId(final UID editorId)
		{
			this.editorId = editorId;
		}

		public final int getRepGroupIndex()
		{
			return repGroupIndex;
		}

		public final void setRepGroupIndex(final int repGroupIndex)
		{
			this.repGroupIndex = repGroupIndex;
		}

		public static void clear()
		{
			list.clear();
		}

		/**
		 * Ignores a duplicate with the same server (by identity), group and license id; for
		 * example two file rows of one group give one item. Editor id is not compared.
		 */
		public static void addItem(final ServerConnection server, final UID editorId, final UID licenseId, final int repGroupIndex)
		{
			// check if not already in list
			for (SelectionItem item : list)
			{
				if (item.server == server
					&& item.repGroupIndex == repGroupIndex
					&& item.licenseId.equals(licenseId))
				{
					return;
				}
			}

			list.add(new SelectionItem(server, editorId, licenseId, repGroupIndex));
		}

		public static List<SelectionItem> getItems()
		{
			return list;
		}

	}

	/**
	 * Sorter that keeps the tab's selection in step. fireTableDataChanged detaches the tab's
	 * listener and lets updateSelection reapply rowsSelected; updateSelection re-adds the listener
	 * only when rowsSelected and the table exist. It needs licenseTab.table to be set when it
	 * fires.
	 */
	private static class LicenseTabTableSorter extends TableSorter
	{
		private LicenseTab licenseTab;

		public LicenseTabTableSorter(LicenseTab licenseTab, LicenseTabTableModel licenseTabTableModel)
		{
			super(licenseTabTableModel);
			this.licenseTab = licenseTab;
		}

		@Override
		public void fireTableDataChanged()
		{

			// disable selectionModel before updating other selectionModel
			licenseTab.table.getSelectionModel().removeListSelectionListener(licenseTab);
			super.fireTableDataChanged();
			licenseTab.updateSelection();
		}

		@Override
		protected void sortingStatusChanged()
		{
			super.sortingStatusChanged();
			// Records the current sort keys so updateSwing can restore them on the next rebuilt
			// table.
			licenseTab.sortOrders = getSortingStatus();
		}
	}

	/**
	 * Per-group counters filled in valueChanged's first pass.
	 */
	private static class UIDSelection
	{
		private int nbSelected;
		private int nbUnselected;
	}

	/**
	 * Option button for JOptionPane dialogs. Its label is the NLS text "Dialog.<type>.Title", and
	 * its name is the type in upper case, e.g. "YesToAll" becomes "YESTOALL".
	 */
	private static class CustomOptionPaneButton extends JButton implements ActionListener
	{
		public CustomOptionPaneButton(String type)
		{
			super(AdminMain.getNls("Dialog." + type + ".Title"));
			this.setName(type.toUpperCase());
			this.addActionListener(this);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// find the parent JOptionPane and set its value as 'this' and that will return as an
			// integer matching one position in the array of buttons given by caller
			Component component = getParent();
			// Walks up the parent chain to the enclosing JOptionPane; setting its value closes the
			// dialog and makes showOptionDialog return this button's index. Without such an
			// ancestor, the click does nothing.
			while (component != null)
			{
				if (component instanceof JOptionPane)
				{
					JOptionPane optionPane = (JOptionPane) component;
					optionPane.setValue(this);
					break;
				}
				component = component.getParent();
			}
		}
	}
}
