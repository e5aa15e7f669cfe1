/*
 * Renders every cell of the usage tables with one of two reused components: a JLabel for plain
 * values and icons, and a JTextArea for arrays and CellTokens. initClassRendering must run on each
 * table first; it registers this renderer for several column classes and captures the font metrics
 * that getCellWidth needs. Each render call stores the chosen component's preferred height in a
 * [row][column] grid and sets the row height to the tallest cell recorded for that row. Rows that
 * a UsageTableModel behind a TableSorter reports as highlighted use the bold font. reset drops the
 * height grid so it is rebuilt on the next render.
 */
package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.adminui.LookAndFeelProperties;
import com.lanvebex.licensing.adminui.TableSorter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Generic TableCellRenderer for the usage tables. It displays strings, numbers, dates and icons with a single JLabel
 * instance, and arrays and tokens with a single JTextArea instance, so it can be used for the whole table.
 */
public final class UsageTableCellRenderer implements TableCellRenderer
{

   /** Instance to format numbers */
   private final NumberFormat numberFormat=NumberFormat.getInstance();

   /** Instance to format date */
   private final DateFormat dateFormat=DateFormat.getInstance();

   /** JLabel use as a rubber stamp renderer for Object on JTables */
   private JLabel label=new JLabel();
   /** JTextArea use as a rubber stamp renderer for array of Object on JTables */
   private JTextArea textArea=new JTextArea();

   /**
    * Preferred height of each rendered cell, indexed [row][column]. It is reallocated when the
    * table's row or column count changes, and cells not yet rendered hold 0.
    */
   private int[][] cellHeights;

   /** Font metrics of the table */
   private FontMetrics fm;
   /**
    * Metrics of the monospaced font, used only to measure CellTokens. Both metrics fields stay
    * null until initClassRendering runs, so getCellWidth needs that call first for any non-null
    * value.
    */
   private FontMetrics monofm;

   public UsageTableCellRenderer()
   {
      super();
   }

   /**
    * Initialize the cell renderer. Must be called on each JTable using this rendered to define standard cell renderers
    * per class and compute fontmetrics.
    * @param table table on which is applied this renderer
    */
   public void initClassRendering(final JTable table)
   {
      // JTable looks up a renderer by the exact class first and then by superclasses. Registering
      // each class that JTable already has a built-in renderer for replaces those defaults, while
      // Object covers every other column class.
      table.setDefaultRenderer(Object.class,this);
      table.setDefaultRenderer(Number.class,this);
      table.setDefaultRenderer(Float.class,this);
      table.setDefaultRenderer(Double.class,this);
      table.setDefaultRenderer(Date.class,this);
      table.setDefaultRenderer(Icon.class,this);
      table.setDefaultRenderer(ImageIcon.class,this);
      table.setDefaultRenderer(Boolean.class,this);
      // Metrics are taken once here, so the method must be called again if the table fonts in
      // LookAndFeelProperties change.
      fm=table.getFontMetrics(LookAndFeelProperties.tableFont);
      monofm=table.getFontMetrics(LookAndFeelProperties.tableMonospacedFont);
   }

   private void initCellHeights(final JTable table)
   {
      // Rebuilding the grid drops every stored height, so after a change in table size rows are
      // resized again from scratch as cells render.
      if (cellHeights==null||cellHeights.length!=table.getRowCount()||
               cellHeights[0].length!=table.getColumnCount())
      {
         cellHeights=new int[table.getRowCount()][];
         for (int i=0;i<cellHeights.length;i++)
         {
            cellHeights[i]=new int[table.getColumnCount()];
         }
      }
   }

   private void setCellHeight(final int row,final int col,final int height)
   {
      cellHeights[row][col]=height;
   }

   private int getMaxCellHeight(final int row)
   {
      // Starting from the smallest int lets any stored height win. For example, stored heights
      // {16, 48, 0} give 48, and a cell not yet rendered (0) never lowers the result.
      int height=Integer.MIN_VALUE;
      for (final int h : cellHeights[row])
      {
         height=Math.max(height,h);
      }
      return height;
   }

   @Override
   public Component getTableCellRendererComponent(final JTable table,final Object value,final boolean isSelected,final boolean hasFocus,
            final int row,final int column)
   {
      initCellHeights(table);
      Component cellComp=label;
      // Arrays and CellTokens go to the text area; null and every other value go to the label.
      if (value!=null&&(value.getClass().isArray()||(value instanceof CellTokens)))
      {
         cellComp=textArea;
      }
      Font font=LookAndFeelProperties.tableFont;
      // The sorter can reorder rows, so the view row is converted with viewToModel before asking
      // the model. Without this, sorting would bold the wrong rows.
      if (table.getModel() instanceof TableSorter)
      {
         final TableSorter sorter=(TableSorter)table.getModel();
         if ((sorter.getTableModel() instanceof UsageTableModel)&&
                  ((UsageTableModel)sorter.getTableModel()).isRowHighlighted(sorter.viewToModel(row)))
         {
            font=LookAndFeelProperties.tableBoldFont;
         }
      }
      cellComp.setFont(font);

      Color cellBackgroundColor;
      if (!isSelected)
      {
         // Stripes are chosen from the view row, so they keep alternating after sorting.
         cellBackgroundColor=row%2==0?LookAndFeelProperties.tableRowEvenColor:LookAndFeelProperties.tableRowOddColor;
      }
      else
      {
         cellBackgroundColor=table.getSelectionBackground();
      }
      cellComp.setBackground(cellBackgroundColor);

      // The column's current width is passed on so the wrapped CellTokens text can work out its
      // height for that width.
      final int cellWidth=table.getTableHeader().getColumnModel().getColumn(column).getWidth();

      Color cellForegroundColor;
      if (isSelected)
      {
         cellForegroundColor=table.getSelectionForeground();
      }
      else
      {
         cellForegroundColor=Color.black;
      }
      cellComp.setForeground(cellForegroundColor);

      if (cellComp==label)
      {
         drawJLabelValue(value);
      }
      else
      {
         // The text area takes the row's font.
         drawJTextAreaValue(value,font,cellWidth);
      }
      // The row takes the largest height among its cells. For example, a label of 16 and a
      // three-line array of 48 in the same row give a row height of 48. The comparison avoids
      // calling setRowHeight, which starts a new layout and repaint, when the height is already
      // right.
      setCellHeight(row,column,cellComp.getPreferredSize().height);
      final int cellHeight=getMaxCellHeight(row);
      if (table.getRowHeight(row)!=cellHeight)
      {
         table.setRowHeight(row,cellHeight);
      }
      return cellComp;
   }

   /**
    * The label is shared by all cells, so the icon is cleared and the alignment is set on each
    * call. Otherwise an icon or alignment left from an earlier cell would carry over.
    */
   private final void drawJLabelValue(final Object value)
   {
      label.setOpaque(true);
      label.setBorder(LookAndFeelProperties.tableCellBorder);
      label.setVerticalAlignment(SwingConstants.TOP);
      label.setIcon(null);
      if (value==null)
      {
         label.setText(""); //$NON-NLS-1$
      }
      else if (value instanceof Double)
      {
         label.setHorizontalAlignment(SwingConstants.RIGHT);
         // Double and Float use the locale's NumberFormat, for example 1234.5 becomes "1,234.5" in
         // an English locale. Other Numbers such as Integer use String.valueOf, so 1234 stays
         // "1234" with no grouping.
         label.setText(numberFormat.format(((Double)value).doubleValue()));
      }
      else if (value instanceof Float)
      {
         label.setHorizontalAlignment(SwingConstants.RIGHT);
         label.setText(numberFormat.format(((Float)value).doubleValue()));
      }
      else if (value instanceof Number)
      {
         label.setHorizontalAlignment(SwingConstants.RIGHT);
         label.setText(String.valueOf(value));
      }
      else if (value instanceof Date)
      {
         label.setHorizontalAlignment(SwingConstants.LEFT);
         label.setText(dateFormat.format((Date)value));
      }
      else if (value instanceof Icon)
      {
         label.setHorizontalAlignment(SwingConstants.CENTER);
         label.setText(""); //$NON-NLS-1$
         label.setIcon((Icon)value);
      }
      else
      {
         label.setHorizontalAlignment(SwingConstants.LEFT);
         label.setText(String.valueOf(value));
      }
   }

   private final void drawJTextAreaValue(final Object value,final Font labelFont,final int cellWidth)
   {
      textArea.setOpaque(true);
      textArea.setBorder(LookAndFeelProperties.tableCellBorder);
      textArea.setEditable(false);
      textArea.setMargin(new Insets(0,0,0,0));
      // Setting the column width on the wrapping text area means its preferred height, read in
      // getTableCellRendererComponent, is the height of the text wrapped to that width.
      if (value instanceof CellTokens)
      {
         textArea.setLineWrap(true);
         textArea.setWrapStyleWord(true);
         textArea.setFont(LookAndFeelProperties.tableMonospacedFont);
         textArea.setText(value.toString());
         textArea.setSize(new Dimension(cellWidth,10));
      }
      else
      {
         // Other arrays are shown one element per line with no wrapping, so the row height grows
         // with the number of elements. The shared text area is emptied first.
         textArea.setLineWrap(false);
         textArea.setText(""); //$NON-NLS-1$
         textArea.setFont(labelFont);
         if (value instanceof String[])
         {
            final String[] values=(String[])value;
            for (int i=0;i<values.length;i++)
            {
               if (i>0)
               {
                  textArea.append("\n"); //$NON-NLS-1$
               }
               textArea.append(values[i]);
            }
         }
         else if (value instanceof double[])
         {
            final double[] values=(double[])value;
            for (int i=0;i<values.length;i++)
            {
               if (i>0)
               {
                  textArea.append("\n"); //$NON-NLS-1$
               }
               textArea.append(numberFormat.format(values[i]));
            }
         }
         else if (value instanceof float[])
         {
            final float[] values=(float[])value;
            for (int i=0;i<values.length;i++)
            {
               if (i>0)
               {
                  textArea.append("\n"); //$NON-NLS-1$
               }
               textArea.append(numberFormat.format(values[i]));
            }
         }
         else if (value instanceof int[])
         {
            final int[] values=(int[])value;
            for (int i=0;i<values.length;i++)
            {
               if (i>0)
               {
                  textArea.append("\n"); //$NON-NLS-1$
               }
               textArea.append(String.valueOf(values[i]));
            }
         }
         else if (value instanceof Date[])
         {
            final Date[] values=(Date[])value;
            for (int i=0;i<values.length;i++)
            {
               if (i>0)
               {
                  textArea.append("\n"); //$NON-NLS-1$
               }
               textArea.append(dateFormat.format(values[i]));
            }
         }
         else
         {
            textArea.append(String.valueOf(value));
         }
      }
   }

   /**
    * Dispatches on the same test as getTableCellRendererComponent and measures the value with the
    * text formatted as it is drawn. The border is not included in the width.
    */
   public int getCellWidth(final Object value)
   {
      if (value!=null&&(value.getClass().isArray()||(value instanceof CellTokens)))
      {
         return getTextAreaWidth(value);
      }
      else
      {
         return getLabelWidth(value);
      }
   }

   /**
    * Each branch matches a branch of drawJLabelValue, so the measured string is the one displayed.
    * An icon counts by its own width, and null counts as 0.
    */
   private final int getLabelWidth(final Object value)
   {
      int w=0;
      if (value==null)
      {
         w=0;
      }
      else if (value instanceof Double)
      {
         w=fm.stringWidth(numberFormat.format(((Double)value).doubleValue()));
      }
      else if (value instanceof Float)
      {
         w=fm.stringWidth(numberFormat.format(((Float)value).doubleValue()));
      }
      else if (value instanceof Number)
      {
         w=fm.stringWidth(String.valueOf(value));
      }
      else if (value instanceof Date)
      {
         w=fm.stringWidth(dateFormat.format((Date)value));
      }
      else if (value instanceof Icon)
      {
         w=((Icon)value).getIconWidth();
      }
      else
      {
         w=fm.stringWidth(String.valueOf(value));
      }
      return w;
   }

   /**
    * For arrays the result is the widest element, and an empty array gives 0. CellTokens is
    * measured as a single unwrapped line in monospaced metrics, which is the width it needs to
    * avoid wrapping.
    */
   private final int getTextAreaWidth(final Object value)
   {
      int w=0;
      if (value instanceof CellTokens)
      {
         w=monofm.stringWidth(value.toString());
      }
      else
      {
         if (value instanceof String[])
         {
            final String[] values=(String[])value;
            for (int i=0;i<values.length;i++)
            {
               w=Math.max(w,fm.stringWidth(values[i]));
            }
         }
         else if (value instanceof double[])
         {
            final double[] values=(double[])value;
            for (int i=0;i<values.length;i++)
            {
               w=Math.max(w,fm.stringWidth(numberFormat.format(values[i])));
            }
         }
         else if (value instanceof float[])
         {
            final float[] values=(float[])value;
            for (int i=0;i<values.length;i++)
            {
               w=Math.max(w,fm.stringWidth(numberFormat.format(values[i])));
            }
         }
         else if (value instanceof int[])
         {
            final int[] values=(int[])value;
            for (int i=0;i<values.length;i++)
            {
               w=Math.max(w,fm.stringWidth(String.valueOf(values[i])));
            }
         }
         else if (value instanceof Date[])
         {
            final Date[] values=(Date[])value;
            for (int i=0;i<values.length;i++)
            {
               w=Math.max(w,fm.stringWidth(dateFormat.format(values[i])));
            }
         }
         else
         {
            w=fm.stringWidth(String.valueOf(value));
         }
      }
      return w;
   }

   /**
    * Without this, heights stored for cells that are never rendered again would stay in
    * getMaxCellHeight and keep rows taller than their new contents.
    */
   public void reset()
   {
      cellHeights=null;
   }
}
