/*
 * Read-only table model that lists individual identity tokens: user names, host names and IP
 * ranges. Like the group model, it keeps a reallocated array and per-kind counters that size the
 * arrays returned by getUsers, getHosts and getIPs. Column 1 shows the localized kind from the
 * "CreateNewId.Dialog" resources. Edits through setValueAt are discarded.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;

import java.util.List;

class AuthorizeIdentModel extends AuthorizeTableModel
{
  public AuthorizeIdentModel(String[] columnName)
  {
    super(columnName);
  }

  /**
   * The array is sized by nbuser. Each user entry is copied into a new view object with only its
   * id and name.
   */
  public UserNameAdminView[] getUsers()
  {
    UserNameAdminView ui[] = null;
    ui = new UserNameAdminView[nbuser];
    int k = 0;
    if (data != null)
    {
      for (int i = 0; i < data.length; i++)
      {
        if (data[i] instanceof UserNameAdminView)
        {
          ui[k] = new UserNameAdminView();
          ui[k].setId(data[i].getId());
          ui[k].setName(data[i].getName());
          k++;
        }
      }
    }
    return ui;
  }

  /**
   * Same as getUsers, sized by nbhost and copying only id and name.
   */
  public HostNameAdminView[] getHosts()
  {
    HostNameAdminView hi[] = null;
    hi = new HostNameAdminView[nbhost];
    int k = 0;
    if (data != null)
    {
      for (int i = 0; i < data.length; i++)
      {
        if (data[i] instanceof HostNameAdminView)
        {
          hi[k] = new HostNameAdminView();
          hi[k].setId(data[i].getId());
          hi[k].setName(data[i].getName());
          k++;
        }
      }
    }
    return hi;
  }

  /**
   * The array is sized by nbip. Besides id and name, each copy also takes the high and low
   * addresses of the range.
   */
  public IPRangeAdminView[] getIPs()
  {
    IPRangeAdminView ii[] = null;
    ii = new IPRangeAdminView[nbip];
    int k = 0;
    if (data != null)
    {
      for (int i = 0; i < data.length; i++)
      {
        if (data[i] instanceof IPRangeAdminView)
        {
          IPRangeAdminView iaview = (IPRangeAdminView) data[i];
          ii[k] = new IPRangeAdminView();
          ii[k].setId(iaview.getId());
          ii[k].setName(iaview.getName());
          ii[k].setHighAddress(iaview.getHighAddress());
          ii[k].setLowAddress(iaview.getLowAddress());
          k++;
        }
      }
    }
    return ii;
  }

  /**
   * Appends one token at the end and bumps its kind counter. For example, 2 rows become 3, with
   * the new token at index 2. A null token is ignored.
   */
  public void addRow(TokenAdminView newt)
  {
    if (newt != null)
    {
      TokenAdminView[] oldData = data;
      int ls = 0;
      if (oldData != null)
      {
        ls = oldData.length;
        data = new TokenAdminView[ls + 1];
        System.arraycopy(oldData, 0, data, 0, ls);
      }
      else data = new TokenAdminView[1];
      if (newt instanceof UserNameAdminView)
        nbuser++;
      else if (newt instanceof HostNameAdminView)
        nbhost++;
      else if (newt instanceof IPRangeAdminView)
        nbip++;
      data[ls] = newt;
      fireTableRowsInserted(ls, ls);
    }
  }

  public void removeAll()
  {
    // Reads the length before clearing so the deletion event spans the old rows. Counters reset to
    // zero.
    int ls = (data != null) ? data.length : 0;
    data = null;
    nbuser = 0;
    nbhost = 0;
    nbip = 0;
    if (ls > 0)
      fireTableRowsDeleted(0, ls - 1);
  }

  /**
   * A null list is ignored. Otherwise it nulls each listed row, adjusting its counter, then packs
   * the survivors. For example, 4 rows with [0,2] removed leave old rows 1 and 3. The indices are
   * expected to be distinct and within the current array.
   */
  public void removeRows(List<Integer> lindex)
  {
    if (lindex != null)
    {
      for (int i = 0; i < lindex.size(); i++)
      {
        int index = lindex.get(i);
        if (data[index] instanceof UserNameAdminView)
          nbuser--;
        else if (data[index] instanceof HostNameAdminView)
          nbhost--;
        else if (data[index] instanceof IPRangeAdminView)
          nbip--;
        data[index] = null;
      }
      int newls = data.length - lindex.size();
      if (newls > 0)
      {
        TokenAdminView[] addsTree = new TokenAdminView[newls];
        int ls2 = 0;
        for (int i = 0; i < data.length; i++)
        {
          if (data[i] != null)
          {
            addsTree[ls2] = data[i];
            ls2++;
          }
        }
        data = addsTree;
      }
      else
        data = null;

      fireTableRowsDeleted(0, newls);
    }
  }

  /**
   * Removes one in-range row and packs the rest into an array one shorter. Removing the last
   * remaining row sets data to null.
   */
  public void removeRow(int index)
  {
    if ((index >= 0) && (index < data.length))
    {

      if (data[index] instanceof UserNameAdminView)
        nbuser--;
      else if (data[index] instanceof HostNameAdminView)
        nbhost--;
      else if (data[index] instanceof IPRangeAdminView)
        nbip--;
      data[index] = null;
      int newls = data.length - 1;
      if (newls > 0)
      {
        TokenAdminView[] addsTree = new TokenAdminView[newls];
        int ls2 = 0;
        for (int i = 0; i < data.length; i++)
        {
          if (data[i] != null)
          {
            addsTree[ls2] = data[i];
            ls2++;
          }
        }
        data = addsTree;
      }
      else data = null;

      fireTableRowsDeleted(index, index);
    }
  }

  /**
   * Does nothing, so table edits are discarded. isCellEditable also returns false for every cell.
   */
  @Override
  public void setValueAt(Object obj, int rowIndex, int columnIndex)
  {

  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    String value = null;
    if (data != null && rowIndex < data.length)
    {
      TokenAdminView c = data[rowIndex];
      if (c != null)
      {
        if (columnIndex == 0)
        {
          value = c.getName();
        }
        else if (columnIndex == 1)
        {
          if (c instanceof UserNameAdminView)
            value = AdminMain.getString("CreateNewId.Dialog.TypeUser");
          else if (c instanceof HostNameAdminView)
            value = AdminMain.getString("CreateNewId.Dialog.TypeMachine");
          else if (c instanceof IPRangeAdminView)
            value = AdminMain.getString("CreateNewId.Dialog.TypeIP");
        }
      }
    }
    return value;
  }

  @Override
  public boolean isCellEditable(int row, int col)
  {
    return false;
  }
}
