package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.adminui.LookAndFeelProperties;
import com.lanvebex.licensing.adminui.table.CustomRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer used for displaying data into the clients/processes tables.
 */
public final class DetailedUsageTableCellRenderer extends JLabel implements
        TableCellRenderer, CustomRenderer {

    /**
     * Number format instance for formatting numbers.
     */
    private final NumberFormat numberFormat = NumberFormat.getInstance();

    /**
     * Date format instance for formatting dates.
     */
    private final DateFormat dateFormat = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.MEDIUM);

    /**
     * Font metrics for regular data.
     */
    private FontMetrics fm = null;

    /**
     * Font metrics for monospaced data.
     */
    private FontMetrics monofm = null;

    /**
     * Foreground color used by the table.
     */
    private Color tableForeground;

    /**
     * Foreground color used to display in excess clients/processes.
     */
    private Color errorForeground;

    /**
     * @see CustomRenderer#initClassRendering(JTable)
     */
    public void initClassRendering(final JTable table) {
        // JTable picks a renderer by column class and has its own defaults for Number, Float,
        // Double, Date, Icon, ImageIcon and Boolean. Each class is registered here so that every
        // cell goes to this renderer.
        table.setDefaultRenderer(Object.class, this);
        table.setDefaultRenderer(Number.class, this);
        table.setDefaultRenderer(Float.class, this);
        table.setDefaultRenderer(Double.class, this);
        table.setDefaultRenderer(Date.class, this);
        table.setDefaultRenderer(Icon.class, this);
        table.setDefaultRenderer(ImageIcon.class, this);
        table.setDefaultRenderer(Boolean.class, this);
        table.setDefaultRenderer(UsageCounter.class, this);
        // Both metrics stay null until this method runs, so getCellWidth must not be called before
        // initClassRendering.
        fm = table.getFontMetrics(LookAndFeelProperties.tableFont);
        monofm = table
                .getFontMetrics(LookAndFeelProperties.tableMonospacedFont);
        tableForeground = table.getForeground();
        errorForeground = Color.RED;
    }

    /**
     * Default constructor.
     */
    public DetailedUsageTableCellRenderer() {
        super();
    }

    /**
     * See table.setDefaultRenderer(Object.class,
     * DetailedUsageTableCellRenderer.this).
     * 
     * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
     *      java.lang.Object, boolean, boolean, int, int)
     */
    @Override
    public Component getTableCellRendererComponent(final JTable table,
            final Object value, final boolean isSelected,
            final boolean hasFocus, final int row, final int column) {

        // The same label paints every cell, so font, color, border and alignment are reset on each
        // call. Without the reset to tableForeground, the red of one in-excess counter would carry
        // over to the following cells.
        setFont(LookAndFeelProperties.tableFont);
        setForeground(tableForeground);
        setOpaque(true);
        setBorder(LookAndFeelProperties.tableCellBorder);
        setVerticalAlignment(TOP);
        setIcon(null);

        if (value == null) {
            setText("");
        } else if (value instanceof Number) {
            setHorizontalAlignment(RIGHT);
            // Float and Double go through the locale number format. A UsageCounter is a Number
            // too, so it has to be tested inside this branch, before the generic Number case.
            if (value instanceof Float || value instanceof Double) {
                setText(numberFormat.format(((Number) value).doubleValue()));
            } else if (value instanceof UsageCounter) {
                UsageCounter counter = (UsageCounter) value;
                // A negative counter means no figure is available. It shows "N/A" and is never
                // drawn in red.
                if (counter.counter < 0) {
                    setText("N/A");
                } else {
                    if (counter.inExcess) {
                        setForeground(errorForeground);
                    }
                    setText(String.valueOf(counter.counter));
                }
            } else {
                setText(String.valueOf(value));
            }
        } else if (value instanceof Date) {
            setHorizontalAlignment(LEFT);
            setText(dateFormat.format((Date) value));
        } else if (value instanceof Icon) {
            setHorizontalAlignment(CENTER);
            setText("");
            setIcon((Icon) value);
        } else {
            setHorizontalAlignment(LEFT);
            setText(String.valueOf(value));
        }

        return this;
    }

    /**
     * Computes the rendered width of a cell value.
     * 
     * @param value
     *            an Object, can be a single value or a multiple value
     * @return the rendered width. NOTE: this also returns the width of an empty
     *         cell with no border
     */
    public int getCellWidth(final Object value) {
        int width;
        // Any array, whatever its element type, and CellTokens are measured as several lines. Null
        // falls through to getMonoLineWidth and yields 0.
        if (value != null
                && (value.getClass().isArray() || value instanceof CellTokens)) {
            width = getMultiLineWidth(value);
        } else {
            width = getMonoLineWidth(value);
        }
        return width;
    }

    /**
     * Used internally by getCellWidth.
     * 
     * @param value
     *            an Object, can be a single value or a multiple value
     * @return the rendered width. NOTE: this also returns the width of an empty
     *         cell with no border
     */
    private final int getMonoLineWidth(final Object value) {
        final int width;
        if (value == null) {
            width = 0;
        } else if (value instanceof Double) {
            // Values are formatted exactly as getTableCellRendererComponent formats them, so the
            // measured width matches the painted text.
            width = fm.stringWidth(numberFormat.format(((Double) value)
                    .doubleValue()));
        } else if (value instanceof Float) {
            width = fm.stringWidth(numberFormat.format(((Float) value)
                    .doubleValue()));
        } else if (value instanceof Number) {
            width = fm.stringWidth(String.valueOf(value));
        } else if (value instanceof Date) {
            width = fm.stringWidth(dateFormat.format((Date) value));
        } else if (value instanceof Icon) {
            width = ((Icon) value).getIconWidth();
        } else {
            width = fm.stringWidth(String.valueOf(value));
        }
        // Adds 10 pixels of padding only to a nonzero width. Text 42 pixels wide gives 52, and an
        // empty string gives 0.
        return (width > 0 ? width + 10 : 0);
    }

    /**
     * Used internally by getCellWidth.
     * 
     * @param value
     *            an Object, can be a single value or a multiple value
     * @return the rendered width. NOTE: this also returns the width of an empty
     *         cell with no border
     */
    private final int getMultiLineWidth(final Object value) {
        int width = 0;
        if (value instanceof CellTokens) {
            // CellTokens are measured as one string with the monospaced metrics.
            width = monofm.stringWidth(value.toString());
        } else if (value instanceof String[]) {
            final String[] toks = (String[]) value;
            // The widest token sets the width. An empty array leaves it at 0, so the result is 0.
            for (int j = 0; j < toks.length; j++) {
                width = Math.max(width, fm.stringWidth(toks[j]));
            }
        } else if (value instanceof double[]) {
            final double[] toks = (double[]) value;
            for (int j = 0; j < toks.length; j++) {
                width = Math
                        .max(width, fm.stringWidth(numberFormat.format(toks[j])));
            }
        } else if (value instanceof float[]) {
            final float[] toks = (float[]) value;
            for (int j = 0; j < toks.length; j++) {
                width = Math
                        .max(width, fm.stringWidth(numberFormat.format(toks[j])));
            }
        } else if (value instanceof int[]) {
            final int[] toks = (int[]) value;
            for (int j = 0; j < toks.length; j++) {
                width = Math.max(width,
                        fm.stringWidth(String.valueOf(toks[j])));
            }
        } else if (value instanceof Date[]) {
            final Date[] toks = (Date[]) value;
            for (int j = 0; j < toks.length; j++) {
                width = Math.max(width,
                        fm.stringWidth(dateFormat.format(toks[j])));
            }
        } else {
            width = fm.stringWidth(String.valueOf(value));
        }
        return (width > 0 ? width + 10 : 0);
    }
}
