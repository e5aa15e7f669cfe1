/*
 * Shows per-client license usage for one editor and product in a modal dialog, using this object
 * itself as the table model fed by the usage lists given at construction. showClients builds a
 * sortable table over the model, applies the sort orders and dialog size remembered on the owning
 * tab and in its admin preferences, and writes them back when the window is closed. dispose drops
 * the tab, model data, table and dialog references afterwards.
 */
package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.adminui.ScrollBarTooltip;
import com.lanvebex.licensing.adminui.TableSorter;
import com.lanvebex.licensing.adminui.table.AdminUIJTable;
import com.lanvebex.licensing.data.ClientInfoUsage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

final class DetailedUsage  extends UsagePerFeatureTableModel{

    private LicenseUsagePerFeatureTab licenseUsageTab;
	private AdminUIJTable usageTable;
    private JDialog detailedUsageDialog;
    private String editor;
    private String product;

	public DetailedUsage(LicenseUsagePerFeatureTab licenseUsageTab,
            String aEditor, String aProduct,
            List<NamedList<ClientInfoUsage>> usages) {
	    super(licenseUsageTab, "UsagePerFeature");
        this.licenseUsageTab = licenseUsageTab;
        this.editor = aEditor;
        this.product = aProduct;

        setUsages(usages);
	}

	/**
	 * show clients
	 */
	public void showClients() {

        // With no model rows nothing is built or shown, so usageTable and detailedUsageDialog stay
        // null.
        if (getModelData().isEmpty()) {
            return;
        }
        // table
        // build table element
        usageTable = new AdminUIJTable(new TableSorter(this));
        usageTable.setName( "UsageTable" );
        usageTable.getTableHeader().setName( "UsageTableHeader" );

        DetailedUsageTableCellRenderer detailedUsageTableCellRenderer = new DetailedUsageTableCellRenderer();
        detailedUsageTableCellRenderer.initClassRendering(usageTable);

        // Sort orders saved by an earlier dialog's close handler are reapplied here; null means
        // none have been saved yet.
        List detailSorts = licenseUsageTab.detailedSortOrders;
        if (detailSorts != null) {
            final TableSorter tableSorter = (TableSorter)usageTable.getModel();
            tableSorter.setSortingStatus(detailSorts);
        }

        JScrollPane scrollPane = ScrollBarTooltip.makeScrollPane(usageTable);

        // dialog contains table
        JPanel detailedUsagePanel = new JPanel();
        detailedUsagePanel.setLayout(new BorderLayout());
        detailedUsagePanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

        JLabel labelInfo =  new JLabel(getNls("Dialog.Text", new String[] { editor, product }), JLabel.CENTER);
        detailedUsagePanel.add(labelInfo, BorderLayout.NORTH);
        detailedUsagePanel.add(scrollPane, BorderLayout.CENTER);

        // Create and set up the window.
        this.detailedUsageDialog =
           new JDialog(getFrame(), getNls("Dialog.Title"), true);
        this.detailedUsageDialog.setName("DetailedUsageDialog");
        this.detailedUsageDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        //Add contents to the window.
        this.detailedUsageDialog.getContentPane().add(detailedUsagePanel, BorderLayout.CENTER);

        // On window closing, the root pane size is stored as preferences and the current sorting
        // is copied onto the tab, so the next dialog reopens with the same size and order.
        this.detailedUsageDialog.addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent evt) {
                Dimension size = detailedUsageDialog.getRootPane().getSize();
                licenseUsageTab.adminMain.setPreference("UsageTable.Width", String.valueOf(size.width));
                licenseUsageTab.adminMain.setPreference("UsageTable.Height", String.valueOf(size.height));
                final TableSorter tableSorter = (TableSorter)usageTable.getModel();
                licenseUsageTab.detailedSortOrders = tableSorter.getSortingStatus();
            }
        });

        // A value of -1 marks a missing size; an unparsable preference is swallowed, leaving
        // height (or both values) at -1, which selects the screen-fit branch below.
        int width  = -1;
        int height = -1;
        try {
            width  = Integer.parseInt(licenseUsageTab.adminMain.getPreference("UsageTable.Width",  "-1"));
            height = Integer.parseInt(licenseUsageTab.adminMain.getPreference("UsageTable.Height", "-1"));
        } catch (NumberFormatException nfe) {}

        if (width >= 0 && height >= 0) {
            Insets insets = detailedUsagePanel.getInsets();
            // The restored height is raised to fit at least the label, the header, two rows and
            // the panel's vertical insets; e.g. label 16, header 20, rows 16 each and insets 10+10
            // give a minimum of 88.
            int minHeight = labelInfo.getPreferredSize().height +
                    usageTable.getTableHeader().getPreferredSize().height +
                    usageTable.getRowHeight() * 2 +
                    insets.top + insets.bottom;
            if (height < minHeight) {
                height = minHeight;
            }
            this.detailedUsageDialog.getRootPane().setPreferredSize(new Dimension(width, height));
        } else {
            // Without a saved size, the preferred size is clamped to the screen one side at a
            // time, e.g. 1400x900 on a 1280x1024 screen becomes 1280x900.
            Toolkit kit = java.awt.Toolkit.getDefaultToolkit();
            Dimension screenSize = kit.getScreenSize();
            Dimension size = this.detailedUsageDialog.getPreferredSize();
            if (size.width > screenSize.width || size.height > screenSize.height) {
                // keep the dialog within the screen
                size.width =  Math.min(size.width,  screenSize.width);
                size.height = Math.min(size.height, screenSize.height);
                this.detailedUsageDialog.setPreferredSize(size);
            }
        }
        this.detailedUsageDialog.pack();

        //Center the window
        this.detailedUsageDialog.setLocationRelativeTo(getFrame());

        // The dialog is modal, so this call blocks until the dialog is closed.
        this.detailedUsageDialog.setVisible(true);
    } // end of showClients



    // Misc private helpers.

    private final JFrame getFrame() {
        return licenseUsageTab.getFrame();
    }

    private final String getNls(String key) {
        return licenseUsageTab.getNls(key);
    }

    private final String getNls(String key, Object[] parameters) {
        return licenseUsageTab.getNls(key, parameters);
    }

    /**
     * dispose
     */
    public void dispose() {
        // After this licenseUsageTab is null, so showClients must not be called again on this
        // object.
        this.licenseUsageTab = null;
        this.clear();
        this.usageTable = null;
        this.detailedUsageDialog = null;
    }
}
