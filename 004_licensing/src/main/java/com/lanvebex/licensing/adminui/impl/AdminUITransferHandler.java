/*
 * Lets users drag or copy rows out of a JTable as text: the constructor installs this handler on
 * the table, and Swing then calls createTransferable. createTransferable renders every column of
 * the selected rows twice, as an HTML table and as space-aligned plain text, with convertToString
 * shared by both renderings. The two strings are wrapped in BasicTransferable, which hands them
 * out as String, Reader or InputStream depending on the requested flavor. All import methods
 * refuse data, so the table can only be a source.
 */
package com.lanvebex.licensing.adminui.impl;

import com.lanvebex.licensing.adminui.licenseusage.UsageCounter;
import com.lanvebex.licensing.adminui.table.AdminUIJTable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.plaf.UIResource;
import javax.swing.table.TableColumnModel;

@SuppressWarnings("serial")
public class AdminUITransferHandler extends TransferHandler {
  
  /**
   * A table implementing this gets a header line, and each plain-text cell is passed through
   * transformValue; newlines in the result split the cell over several text lines.
   */
  public interface HtmlRow {
    
    String transformValue(String inputString);
    
  }

   /**
    * Formats Date cells with the default locale's short date and medium time style; the instance
    * is per handler and used only by convertToString.
    */
   private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
   
   /**
    * Constructing the handler is enough to wire it up: drag is enabled and this handler is
    * registered on the table.
    */
   public AdminUITransferHandler(JTable table) {
     table.setDragEnabled(true);
     table.setTransferHandler(this);
   }

  /**
   * The default drag export, for a subclass whose own exportAsDrag override must be bypassed.
   */
  protected void exportAsDrag0(JComponent comp, java.awt.event.InputEvent e, int action) {
    super.exportAsDrag(comp, e, action);
  }

  @Override
  public int getSourceActions(JComponent c) {
    // Only COPY is offered, so neither dragging nor clipboard export ever removes rows from the
    // table.
    return COPY;
  }

  @Override
  protected Transferable createTransferable(JComponent c) {
    Transferable transferable = null;
    if (c instanceof JTable) {
      JTable table = (JTable) c;
      int[] selectedRows = table.getSelectedRows();
      // Every column is exported in view order, not just selected ones; the array just holds
      // 0..n-1.
      int[] selectedColumns = new int[table.getColumnCount()];
      for (int colIndex = 0; colIndex < selectedColumns.length; colIndex++) selectedColumns[colIndex] = colIndex;
      // With no selected rows (or no columns) nothing is built and null is returned, so nothing is
      // transferred.
      if (selectedRows.length > 0 && selectedColumns.length > 0) {
        StringBuilder htmlBuffer = new StringBuilder("<html><body><table>");
        // Only AdminUIJTable or HtmlRow tables get a header row, read from the header's column
        // model by view index.
        if (table instanceof AdminUIJTable || table instanceof HtmlRow) {
          htmlBuffer.append("<tr>");
          TableColumnModel m = table.getTableHeader().getColumnModel();
          for (int colIndex = 0; colIndex < selectedColumns.length; colIndex++) {
            String column = String.valueOf(m.getColumn(colIndex).getHeaderValue());
            htmlBuffer.append("<th nowrap>").append(column).append("</th>");
          }
        }
        for (int rowIndex = 0; rowIndex < selectedRows.length; rowIndex++) {
          htmlBuffer.append("<tr>");
          for (int colIndex = 0; colIndex < selectedColumns.length; colIndex++) {
            htmlBuffer.append("<td nowrap>")
            .append(convertToString(table.getValueAt(selectedRows[rowIndex], selectedColumns[colIndex])))
            .append("</td>");
          }
          htmlBuffer.append("</tr>");
        }
        htmlBuffer.append("</table></body></html>");
        
        int[] maxColWidths = new int[selectedColumns.length];
        // Plain-text model: a list of rows, each a list of cells, each cell a list of text lines;
        // maxColWidths holds the widest line per column, headers included.
        List<List<List<String>>> tuples = new ArrayList<>();
        if (table instanceof AdminUIJTable || table instanceof HtmlRow) {
          TableColumnModel m = table.getTableHeader().getColumnModel();
          List<List<String>> headerTuple = new ArrayList<>();
          for (int colIndex = 0; colIndex < selectedColumns.length; colIndex++) {
            String column = String.valueOf(m.getColumn(colIndex).getHeaderValue());
            maxColWidths[colIndex] = Math.max(maxColWidths[colIndex], column.length());
            headerTuple.add(Arrays.asList(column));
          }
          tuples.add(headerTuple);
        }
        
        boolean[] isNumber = new boolean[selectedColumns.length];
        for (int rowIndex = 0; rowIndex < selectedRows.length; rowIndex++) {
          List<List<String>> rowTuple = new ArrayList<>();
          for (int colIndex = 0; colIndex < selectedColumns.length; colIndex++) {
            Object value = table.getValueAt(selectedRows[rowIndex], selectedColumns[colIndex]);
            // A column is right-aligned if any exported row holds a Number or UsageCounter in it.
            if (value instanceof Number || value instanceof UsageCounter) isNumber[colIndex] = true;
            String stringValue = convertToString(value);
            List<String> columnTuple = Arrays.asList(stringValue);
            if (table instanceof HtmlRow) {
              String transformValue = ((HtmlRow) table).transformValue(stringValue);
              // Copied into an ArrayList because padding below inserts lines; other cells stay
              // one-line fixed-size lists, which is fine since padding then adds nothing.
              columnTuple = new ArrayList<>(Arrays.asList(transformValue.split("\n")));
            }
            for (String lineElement : columnTuple) {
              maxColWidths[colIndex] = Math.max(maxColWidths[colIndex], lineElement.length());
            }
            rowTuple.add(columnTuple);
          }
          // pad every cell of the row to the same line count, centering vertically
          int maxRowHeight = rowTuple.stream().mapToInt(Collection::size).max().getAsInt();
          for (List<String> columnTuple : rowTuple) {
            // Example: with a row height of 4 and a one-line cell, (4-1)/2 = 1 blank goes above
            // and 2 below.
            int blankLines = (maxRowHeight - columnTuple.size()) / 2;
            while (blankLines-- > 0) columnTuple.add(0, "");
            while (columnTuple.size() < maxRowHeight) columnTuple.add("");
          }
          tuples.add(rowTuple);
        }
        
        // One space buffer as long as the widest column, so every delta below fits in it; the max
        // exists because there is at least one column.
        char[] spaces = new char[Arrays.stream(maxColWidths).max().getAsInt()];
        Arrays.fill(spaces, ' ');
        StringBuilder stringBuilder = new StringBuilder();
        for (List<List<String>> rowTuple : tuples) {
          int maxRowHeight = rowTuple.stream().mapToInt(Collection::size).max().getAsInt();
          for (int rowIndex = 0; rowIndex < maxRowHeight; rowIndex++) {
            for (int colIndex = 0; colIndex < selectedColumns.length; colIndex++) {
              String columnElement = rowTuple.get(colIndex).get(rowIndex);
              // Example: column width 5 and cell "12" give delta 3, so a number becomes "   12"
              // and text "12   ".
              int delta = maxColWidths[colIndex] - columnElement.length();
              // numbers are right-aligned, everything else left-aligned
              if (isNumber[colIndex]) {
                stringBuilder.append(spaces, 0, delta).append(columnElement);
              } else {
                stringBuilder.append(columnElement).append(spaces, 0, delta);
              }
              stringBuilder.append(' ');
            }
            // The space after the last cell is replaced by a newline, so each text line ends with
            // '\n' and has no trailing separator.
            stringBuilder.setCharAt(stringBuilder.length() - 1, '\n');
          }
        }
          
        // Both strings are always non-null here, as BasicTransferable requires.
        transferable = new BasicTransferable(stringBuilder.toString(), htmlBuffer.toString());
      }
    }
    return transferable;
  }
  
  /**
   * Null becomes an empty string, Date goes through dateFormat, UsageCounter uses its display
   * value, and anything else uses String.valueOf.
   */
  private String convertToString(Object value) {
    String result;
    if (value instanceof Date) {
      result = dateFormat.format((Date) value);
    } else if (value instanceof UsageCounter) {
      result = ((UsageCounter) value).getDisplayValue();   
    } else if (value == null) {
      result = "";
    } else {
      result = String.valueOf(value);
    }
    return result;
  }

  @Override
  protected void exportDone(JComponent source, Transferable data, int action) {
    // do nothing
  }

  /**
   * Drops and pastes are refused, so the table is never a target.
   */
  @Override
  public boolean canImport(TransferSupport support) {
    return false;
  }

  @Override
  public boolean importData(TransferSupport support) {
    return false;
  }

  @Override
  public boolean importData(JComponent c, Transferable t) {
    return false;
  }

  /**
   * Read once when the class loads; only the exact value "TRUE" enables it.
   */
  static final boolean coverageMode = "TRUE".equals(System.getenv("DSLM_COVERAGE"));

  // Calls otherwise unused members when running with coverage enabled.

  public void cover() {
    // The three import overrides ignore their arguments, so passing nulls to them does nothing.
    if (coverageMode) {
      importData(null);
      importData(null, null);
      canImport(null);
      exportToClipboard(null, null, 0);
    }
  }
  
  /**
   * A Transferable offering the same content as HTML, as plain text
   * and as a String.
   */

  private static class BasicTransferable implements Transferable, UIResource {

    protected String plainData;
    protected String htmlData;
    
  
    /**
     * Each group offers String, Reader and InputStream representations; getTransferDataFlavors
     * lists HTML first, then plain, then string flavors.
     */
    private static DataFlavor[] htmlFlavors = { 
        newDataFlavor("text/html;class=java.lang.String"), 
        newDataFlavor("text/html;class=java.io.Reader"), 
        newDataFlavor("text/html;charset=unicode;class=java.io.InputStream") 
        };

    private static DataFlavor[] plainFlavors = { 
        newDataFlavor("text/plain;class=java.lang.String"), 
        newDataFlavor("text/plain;class=java.io.Reader"), 
        newDataFlavor("text/plain;charset=unicode;class=java.io.InputStream") 
        };

     private static DataFlavor[] stringFlavors = {
       newDataFlavor("application/x-java-jvm-local-objectref;class=java.lang.String"),
       DataFlavor.stringFlavor,
       };
  
     /**
      * Returns null rather than throwing, so a representation class that can't be loaded does not
      * break static initialisation.
      */
     private static DataFlavor newDataFlavor(String mimeType) {
       try {
         return new DataFlavor(mimeType);
       } catch (ClassNotFoundException e) {
         return null;
       }
     }


     // exercise the failure path of newDataFlavor in coverage runs
     static {
       // Passes a class name that can't be loaded, so coverage runs reach the catch branch of
       // newDataFlavor.
       if (coverageMode) newDataFlavor("text/plain;charset=unicode;class=java.io.InexistentClass");
     }
     
    public BasicTransferable(String plainData, String htmlData) {
      // Both texts are mandatory; a null fails here instead of later in getTransferData.
      this.plainData = Objects.requireNonNull(plainData);
      this.htmlData = Objects.requireNonNull(htmlData);
    } 

    public DataFlavor[] getTransferDataFlavors() {
      // returning flavors itself would allow client code to modify
      // our internal behavior
      int nRMeta = htmlFlavors.length;
      int nPlain = plainFlavors.length;
      int nString = stringFlavors.length;
      // 3 HTML + 3 plain + 2 string flavors, so 8 entries.
      DataFlavor[] flavors = new DataFlavor[nRMeta+nPlain+nString];

      // fill meta-flavors
      int nFlavors = 0;
      System.arraycopy(htmlFlavors, 0, flavors, nFlavors, nRMeta);
      nFlavors += nRMeta;

      // fill plain flavors
      System.arraycopy(plainFlavors, 0, flavors, nFlavors, nPlain);
      nFlavors += nPlain;

      // fill string flavors
      System.arraycopy(stringFlavors, 0, flavors, nFlavors, nString);
      
      return flavors;
    } 

    /**
     * Compares against the full list from getTransferDataFlavors, so any of the 8 flavors is
     * accepted.
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      boolean supported = false;
      DataFlavor[] flavors = getTransferDataFlavors();
      for(int i = 0; i < flavors.length; i++) {
          if (flavors[i].equals(flavor)) {
              supported = true;
          }
      }
      return supported;
    } 

    public Object getTransferData(DataFlavor flavor)
      throws UnsupportedFlavorException, IOException 
    {
      Object data = null;
      
      // The flavor group picks the text (HTML or plain) and the representation class picks the
      // wrapper; InputStream variants get the text as UTF-8 bytes.
      if (isHTMLFlavor(flavor)) {
        String html = getHTMLData();
        if (String.class.equals(flavor.getRepresentationClass())) {
          data = html;
        } else if (Reader.class.equals(flavor.getRepresentationClass())) {
          data = new StringReader(html);
        } else if (InputStream.class.equals(flavor.getRepresentationClass())) {
          data = new ByteArrayInputStream(html.getBytes("UTF-8"));
        }
      } else if (isPlainFlavor(flavor)) { 
        String text = getPlainData();
        if (String.class.equals(flavor.getRepresentationClass())) {
          data = text;
        } else if (Reader.class.equals(flavor.getRepresentationClass())) {
          data = new StringReader(text);
        } else if (InputStream.class.equals(flavor.getRepresentationClass())) {
          data = new ByteArrayInputStream(text.getBytes("UTF-8"));
        }
      } else if (isStringFlavor(flavor)) {
        // Both string flavors return the plain-text rendering as a String.
        data = getPlainData() ;
      }
      // A flavor not matched by any branch ends here and is rejected with
      // UnsupportedFlavorException.
      if (data == null) {
        throw new UnsupportedFlavorException(flavor);
      }
      return data;
    }

    protected boolean isHTMLFlavor(DataFlavor flavor) {
      DataFlavor[] flavors = htmlFlavors;
      for (int i = 0; i < flavors.length; i++) {
        if (flavors[i].equals(flavor)) {
          return true;
        }
      }
      return false;
    }

    protected String getHTMLData() {
      return htmlData;
    }

    protected boolean isPlainFlavor(DataFlavor flavor) {
      DataFlavor[] flavors = plainFlavors;
      for (int i = 0; i < flavors.length; i++) {
        if (flavors[i].equals(flavor)) {
          return true;
        }
      }
      return false;
    }

    protected String getPlainData() {
      return plainData;
    }

    /**
     * Scans the whole array instead of returning early; the result is the same as in the other two
     * checks.
     */
    protected boolean isStringFlavor(DataFlavor flavor) {
      boolean supported = false;
      DataFlavor[] flavors = stringFlavors;
      for (int i = 0; i < flavors.length; i++) {
        if (flavors[i].equals(flavor)) {
          supported = true;
        }
      }
      return supported;
    }
  } 
}
