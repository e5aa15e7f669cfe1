/*
 * Abstract base for the authorization tables that holds the token array, the column names and the
 * per-kind counters that subclasses keep in step with the array. A null array means zero rows.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.authorization.TokenAdminView;

import javax.swing.table.AbstractTableModel;

public abstract class AuthorizeTableModel extends AbstractTableModel
{
  protected TokenAdminView[] data;
  protected String[] columnName = null;
  protected int nbuser = 0;
  protected int nbhost = 0;
  protected int nbip = 0;

  public AuthorizeTableModel(String[] columnName)
  {
    this.columnName = columnName;
  }

  public int getRowCount()
  {
    return data == null ? 0 : data.length;
  }

  public int getColumnCount()
  {
    return columnName == null ? 0 : columnName.length;
  }

  @Override
  public String getColumnName(int col)
  {
    // Indexes the column-name array directly with the given column.
    return columnName[col];
  }

  public abstract Object getValueAt(int row, int col);

  /**
   * Returns the token at the row itself rather than a cell value. It returns null when there is no
   * data or the row is past the end.
   */
  public TokenAdminView getValueAt(int row)
  {
    TokenAdminView val = null;
    if (data != null && row < data.length)
    {
      TokenAdminView c = data[row];
      val = c;
    }
    return val;
  }

}
