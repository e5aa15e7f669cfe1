package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.util.KeyValue;
import com.lanvebex.licensing.adminui.licenseusage.DetailedUsageTableCellRenderer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * This class is responsible for generating a dialog showing the current list of
 * ALM stats and their current values for the selected host.
 */
final class StatsCounters extends AbstractTableModel
{

    /** Statistics data. */
    private KeyValue[] data;
    /** Override for table cell rendering. */
    private DetailedUsageTableCellRenderer tableCellRenderer;
    /** Reference back to the StatsTab. */
    private StatsTab parent;
    /** The table holding all the counter names and values. */
    private JTable dataTable;
    /** The dialog holding the counter table. */
    private JDialog dataDialog;

    /**
     * Constructs a new StatsCounters object showing the counter info
     * associated with a ServerConnection.
     * 
     * @param data
     *            An array of data for this dialog.
     * @param parent
     *            A reference to the StatsTab.
     */
    public StatsCounters(KeyValue[] data, StatsTab parent)
    {
        this.tableCellRenderer = new DetailedUsageTableCellRenderer();
        this.data = data;
        this.parent = parent;
    }

    /**
     * Returns the number of columns in the table.
     * 
     * @return Always 2 columns.
     */
    public int getColumnCount()
    {
        return 2;
    }

    /**
     * Returns the name of a column.
     * 
     * @param column
     *            Index of the column.
     * @return The name of the column.
     */
    public String getColumnName(int column)
    {
        return column == 0 ? getNls("Counters.Name.Text")
                : getNls("Counters.Value.Text");
    }

    /**
     * Returns the class for this column.
     * 
     * @param column
     *            Index of the column.
     * @return Always the String class.
     */
    public Class<?> getColumnClass(int column)
    {
        return String.class;
    }

    /**
     * Returns the number of rows in the table.
     * 
     * @return The number of rows in the table (which can be 0).
     */
    public int getRowCount()
    {
        // Null data gives an empty table rather than an exception. dispose() sets data to null.
        return data == null ? 0 : data.length;
    }

    /**
     * Returns the value of a cell in the table.
     * 
     * @param row
     *            Index of the row.
     * @param col
     *            Index of the column.
     * @return The value in the cell.
     */
    public Object getValueAt(int row, int col)
    {
        // Column 0 is the key and any other column is the value. A row outside the data array
        // throws.
        return col == 0 ? data[row].getKey() : data[row].getValue();
    }

    /**
     * Determines if a cell value in the table is editable.
     * 
     * @param row
     *            Index of the row.
     * @param col
     *            Index of the column.
     * @return Always false (we are creating a read-only table).
     */
    public boolean isCellEditable(int row, int col)
    {
        return false;
    }

    /**
     * Shows the dialog listing the counters and their values.
     */
    public void showDialog()
    {
        // With no data, for example after dispose(), no dialog is built or shown.
        if (null == data)
            return;
        // -----------------------------
        // Create the interface panel.
        // -----------------------------
        dataTable = new CounterTable(this);
        // Grid lines and cell spacing are removed so the alternating row colours meet without
        // gaps.
        dataTable.setShowVerticalLines(false);
        dataTable.setShowHorizontalLines(false);
        dataTable.setIntercellSpacing(new Dimension(0, 0));
        tableCellRenderer.initClassRendering(dataTable);
        dataTable.getTableHeader().setReorderingAllowed(false);
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // ---------------------
        // Create the info label.
        // ---------------------
        String cntLabel = getNls("Counters.Dialog.Text",
                new String[]
                { parent.currentHostConnection.getHostName() });
        mainPanel.add(new JLabel(cntLabel, SwingConstants.CENTER),
                BorderLayout.NORTH);
        // ------------------------------------------
        // Resize the table using the preferred size.
        // ------------------------------------------
        Dimension tableSize = dataTable.getPreferredSize();
        // tableSize was read before the table had a viewport parent, so the getPreferredSize
        // override below returned the full, unclipped size.
        JScrollPane scrollPane = new JScrollPane(dataTable);
        scrollPane
                .setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane
                .setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Simple scroll mode repaints the whole view on each scroll instead of copying pixels.
        scrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        // The minimum size holds the full table size. CounterTable.getPreferredSize falls back to
        // it when the viewport is narrower, so the table keeps its width and a horizontal
        // scrollbar appears instead of squeezed columns.
        dataTable.setMinimumSize(tableSize);
        dataTable.setPreferredScrollableViewportSize(tableSize);
        // The table stretches to the viewport height, so its background fills the area below the
        // last row.
        dataTable.setFillsViewportHeight(true);
        // -----------------------
        // Create the dialog box.
        // -----------------------
        dataDialog = new JDialog(getFrame(), getNls("Counters.Dialog.Title",
                new String[]
                { parent.currentHostConnection.getHostName() }), true);
        dataDialog.setName("CountersDialog");
        // windowClosing runs before the dispose, so the dialog size can still be read there. It
        // only fires on a window-manager close, not on a programmatic dispose.
        dataDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dataDialog.getContentPane().add(mainPanel, BorderLayout.CENTER);
        // --------------------------------------------------------------
        // Add handling for close so we can store the dialog dimensions.
        // --------------------------------------------------------------
        dataDialog.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                Dimension windowSize = dataDialog.getSize();
                parent.adminMain.setPreference("CountersTable.Width",
                        String.valueOf(windowSize.width));
                parent.adminMain.setPreference("CountersTable.Height",
                        String.valueOf(windowSize.height));
            }
        });
        // -----------------------------
        // Determine the dialog's size.
        // -----------------------------
        String sizeWidth = parent.adminMain
                .getPreference("CountersTable.Width");
        String sizeHeight = parent.adminMain
                .getPreference("CountersTable.Height");
        // A saved size is used only when both values exist. It is applied as is and is not clamped
        // to the screen.
        if ((null != sizeWidth) && (null != sizeHeight))
        {
            try
            {
                // If either value fails to parse, no preferred size is set and pack() uses the
                // content size.
                dataDialog.setPreferredSize(new Dimension(Integer
                        .parseInt(sizeWidth), Integer.parseInt(sizeHeight)));
            }
            catch (NumberFormatException nfe)
            {
                // An unparsable preference leaves the default size.
            }
        }
        else
        {
            // ------------------------------------------
            // If there is no saved preference, we limit
            // the dialog to the screen size if the
            // contents are too big.
            // ------------------------------------------
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // Before pack() this is the content-driven size. For example, 1400x900 content on a
            // 1280x1024 screen is trimmed to 1280x900, and only the oversized dimension changes.
            Dimension dlgSize = dataDialog.getPreferredSize();
            if (dlgSize.width > screenSize.width
                    || dlgSize.height > screenSize.height)
            {
                dlgSize.width = Math.min(dlgSize.width, screenSize.width);
                dlgSize.height = Math.min(dlgSize.height, screenSize.height);
                dataDialog.setPreferredSize(dlgSize);
            }
        }
        // pack() applies whichever preferred size was set above.
        dataDialog.pack();
        // The dialog is modal, so the setVisible call below blocks until it is closed.
        dataDialog.setLocationRelativeTo(getFrame());
        // --------------------------------------------------------
        // Show the dialog after it has been re-sized appropriate-
        // ly.
        // --------------------------------------------------------
        dataDialog.setVisible(true);
    }

    /**
     * Gets the parent JFrame for use as a parent frame for dialogs.
     * 
     * @return The parent JFrame.
     */
    private final JFrame getFrame()
    {
        return parent.getFrame();
    }

    /**
     * Looks up a string identified by a key in a localization-specific String
     * resource bundle. To support locale-specific messages, the preferred
     * language-specific property file will be used if one matches the user's
     * locale.
     * 
     * @param key
     *            The locale-specific string's key.
     * @return The locale-specific string.
     */
    private final String getNls(String key)
    {
        return parent.getNls(key);
    }

    /**
     * Looks up a string identified by a key in a localization-specific String
     * resource bundle. To support locale-specific messages, the prefered
     * language-specific property file will be used if one matches the user's
     * locale.
     * 
     * @param key
     *            The locale-specific string's key.
     * @param arguments
     *            The arguments to the string specification.
     * @return The locale-specific string.
     */
    private final String getNls(String key, String[] arguments)
    {
        return parent.getNls(key, (Object[]) arguments);
    }

    private static class CounterTable extends JTable
    {

        public CounterTable(AbstractTableModel data)
        {
            super(data);
        }

        /**
         * The JTable constructor and look-and-feel changes call this method. The row height is the
         * font height of a one-character label plus the table cell border.
         */
        public void updateUI()
        {
            super.updateUI();
            // -------------------------------------------------
            // Specify the row height based on what we expect.
            // -------------------------------------------------
            JLabel label = new JLabel("Z"); //$NON-NLS-1$
            label.setFont(getFont());
            label.setBorder(LookAndFeelProperties.tableCellBorder);
            setRowHeight(label.getPreferredSize().height);
        }

        public Component prepareRenderer(TableCellRenderer r, int row, int col)
        {
            Component c = super.prepareRenderer(r, row, col);
            // -------------------------------------
            // Always render with a monospaced font
            // to ensure the columns are aligned.
            // -------------------------------------
            c.setFont(LookAndFeelProperties.tableMonospacedFont);
            // Selected rows use the selection colours. Other rows alternate, and row 0 takes the
            // even colour.
            if (isRowSelected(row))
            {
                c.setBackground(getSelectionBackground());
                c.setForeground(getSelectionForeground());
            }
            else
            {
                c.setForeground(getForeground());
                c.setBackground((row % 2 == 0) ? LookAndFeelProperties.tableRowEvenColor
                        : LookAndFeelProperties.tableRowOddColor);
            }
            return c;
        }

        public boolean getScrollableTracksViewportWidth()
        {
            // The table follows the viewport width only when auto-resize is on and the viewport is
            // wider than the table. Otherwise it keeps its own width and scrolls horizontally.
            if ((autoResizeMode != AUTO_RESIZE_OFF)
                    && (getParent() instanceof JViewport))
            {
                return (((JViewport) getParent()).getWidth() > getPreferredSize().width);
            }
            return false;
        }

        public Dimension getPreferredSize()
        {
            // In a viewport narrower than the natural width, this returns the minimum size that
            // showDialog set to the full table size.
            if ((getParent() instanceof JViewport)
                    && (((JViewport) getParent()).getWidth() < super
                    .getPreferredSize().width))
            {
                return getMinimumSize();
            }
            return super.getPreferredSize();
        }
    }

    /**
     * This only drops references and does not close an open dialog. Afterwards getRowCount returns
     * 0 and showDialog does nothing.
     */
    public void dispose()
    {
        parent = null;
        data = null;
        tableCellRenderer = null;
        dataTable = null;
        dataDialog = null;
    }
}
