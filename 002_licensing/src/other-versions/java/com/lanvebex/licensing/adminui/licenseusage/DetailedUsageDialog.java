/*
 * Shows the per-client detail of one usage table row in a dialog. The constructor loads the row's
 * usages into a UsagePerFeatureTableModel, showClients wraps that model in a sorted table drawn by
 * DetailedUsageTableCellRenderer and opens the dialog, and windowClosed clears the model and drops
 * every reference.
 */
package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.dialog.AdminUIDialog;
import com.lanvebex.licensing.adminui.table.AdminUIJTable;
import com.lanvebex.licensing.adminui.table.ScrollBarTooltip;
import com.lanvebex.licensing.adminui.table.TableSorter;

import java.awt.event.WindowEvent;

import javax.swing.JLabel;
import javax.swing.JScrollPane;

final class DetailedUsageDialog extends AdminUIDialog {
	
	private UsagePerFeatureTableModel model;
	private UsageTableRow usageTableRow;
	private AdminUIJTable usageTable;

	public DetailedUsageDialog(LicenseUsagePerFeatureTab licenseUsagePerFeatureTab, UsageTableRow usageTableRow) {
		super(licenseUsagePerFeatureTab.adminMain, "LicenseUsagePerFeature");
		
		this.usageTableRow = usageTableRow;

		model = new UsagePerFeatureTableModel(licenseUsagePerFeatureTab, "UsagePerFeature");
		model.setUsages(usageTableRow);
	}
	
	/**
	 * Must run before the window closes, because windowClosed sets model to null; each call builds
	 * a new table over the same model.
	 */
	public void showClients() {

		usageTable = new AdminUIJTable(new TableSorter(model));
		usageTable.setName("UsageTable");
		usageTable.getTableHeader().setName("UsageTableHeader");

		DetailedUsageTableCellRenderer detailedUsageTableCellRenderer = new DetailedUsageTableCellRenderer();
		detailedUsageTableCellRenderer.initClassRendering(usageTable);

		JScrollPane scrollPane = ScrollBarTooltip.makeScrollPane(usageTable);

		JLabel message = new JLabel(getNls("Dialog.Text", usageTableRow.getEditor(), usageTableRow.getProduct()), JLabel.CENTER);

		createAndShowDialog(AdminMain.getFrame(), "DetailedUsageDialog", getNls("Dialog.Title"), message, scrollPane, 3);
	}

	@Override
	public void windowClosed(WindowEvent e) {
		super.windowClosed(e);
		
		// The model's data is emptied first, then the fields are nulled so the closed dialog no
		// longer holds the table, the row or the model.
		model.clear();
		usageTable = null;
		usageTableRow = null;
		model = null;
	}
}
