/*
 * Keeps a table's vertical scroll bar tooltip in step with the rows currently in view.
 * makeScrollPane wraps the table in a scroll pane and registers a listener on its viewport. On
 * each viewport change, the listener finds the first and last visible rows from the view position
 * and passes them, with the model row count, to a localized message.
 */
package com.lanvebex.licensing.adminui;

import java.awt.Point;
import java.text.NumberFormat;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ScrollBarTooltip implements ChangeListener
{
   private JTable table;
   public ScrollBarTooltip(JTable table)
   {
      this.table=table;
   }
   public void stateChanged(ChangeEvent e)
   {
      if ( e.getSource() instanceof JViewport )
      {
         JViewport viewport = (JViewport)e.getSource();
         if (viewport.getParent() instanceof JScrollPane)
         {
            JScrollBar scrollbar =
               ((JScrollPane)viewport.getParent()).getVerticalScrollBar();
            if (scrollbar!=null && scrollbar.isVisible())
            {
               int   rowCount = table.getModel().getRowCount();
               Point topPoint = viewport.getViewPosition();
               // The probe point sits 5 pixels below the viewport, so rowAtPoint returns the first
               // hidden row. That zero-based index equals the one-based number of the last visible
               // row: with 20-pixel rows and a 100-pixel view at y=0, the probe at y=105 hits row
               // 5, and rows 1 to 5 are visible.
               Point bottomPoint = new Point(topPoint.x, topPoint.y + viewport.getSize().height + 5);
               int   topIndex = table.rowAtPoint(topPoint);
               int   bottomIndex = table.rowAtPoint(bottomPoint);
               // No row below the viewport: the last row is visible
               if (bottomIndex==-1)
                  bottomIndex=rowCount;
               // Convert to visible index
               if (topIndex>-1)
               {
                  // rowAtPoint is zero-based, so the top row becomes one-based to match the bottom
                  // value: a top row of 0 is shown as 1.
                  topIndex++;
                  NumberFormat nf = NumberFormat.getInstance();
                  String firstRow=nf.format(topIndex);
                  String lastRow=nf.format(bottomIndex);
                  String rows=nf.format(rowCount);
                  // All three numbers are formatted for the default locale, so large counts get
                  // grouping separators.
                  scrollbar.setToolTipText(AdminMain.getNls("TableVerticalScrollBar.ShortHelp", firstRow, lastRow, rows));
               }
               else
                  scrollbar.setToolTipText(null);
            }
         }
      }
   }

   public static JScrollPane makeScrollPane(JTable table)
   {
      JScrollPane   scrollPane = new JScrollPane(table);
      scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      scrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
      // The listener is added to the viewport, so in stateChanged the event source is this
      // viewport and its parent is this scroll pane.
      scrollPane.getViewport().addChangeListener(new ScrollBarTooltip(table));
      return scrollPane;
   }

}
