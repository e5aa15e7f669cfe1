/*
 * Read-only table model that lists group tokens: user-name, host-name and IP-range groups. Rows
 * live in a plain array that is reallocated on every add or remove. The per-kind counters are
 * updated in step with the array, because getUsersGroup, getHostsGroup and getIPsGroup size their
 * result arrays from them. Column 0 shows the group name and column 1 shows its localized kind.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.IPRangeGroupAdminView;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;

import java.util.List;

class AuthorizeGroupModel extends AuthorizeTableModel
{
  public AuthorizeGroupModel(String[] columnName)
  {
    super(columnName);
  }

  /**
   * Grows the array by one, copies the old rows and puts the new token at the end. It then bumps
   * the counter for its kind and fires an insert for that last row. For example, 3 rows become 4,
   * with newt at index 3. A null token is ignored. A token of another kind is stored but not
   * counted.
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
      if (newt instanceof UserNameGroupAdminView)
        nbuser++;
      else if (newt instanceof HostNameGroupAdminView)
        nbhost++;
      else if (newt instanceof IPRangeGroupAdminView)
        nbip++;
      data[ls] = newt;
      fireTableRowsInserted(ls, ls);
    }
  }

  public void removeAll()
  {
    // The old length is captured before clearing so the deletion event can cover rows 0 to
    // length-1. No event is fired when the table was already empty.
    int ls = (data != null) ? data.length : 0;
    data = null;
    nbuser = 0;
    nbhost = 0;
    nbip = 0;
    if (ls > 0)
      fireTableRowsDeleted(0, ls - 1);
  }

  /**
   * Works in two passes. First it nulls each listed row and decrements its kind counter; then it
   * packs the remaining rows into a new array of the old length minus the list size. For example,
   * 5 rows with [1,3] removed leave old rows 0, 2 and 4. The listed indices are expected to be
   * distinct and in range. An empty list changes nothing.
   */
  public void removeRows(List<Integer> lindex)
  {
    if ((lindex.size() > 0) && lindex.size() <= data.length)
    {
      for (int i = 0; i < lindex.size(); i++)
      {
        int index = lindex.get(i);
        if (data[index] instanceof UserNameGroupAdminView)
          nbuser--;
        else if (data[index] instanceof HostNameGroupAdminView)
          nbhost--;
        else if (data[index] instanceof IPRangeGroupAdminView)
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
   * Nulls the row, decrements its kind counter and packs the rest into an array one shorter. For
   * example, removing index 1 of 3 keeps old rows 0 and 2. Removing the only row sets data to
   * null.
   */
  public void removeRow(int index)
  {
    if ((index >= 0) && (index < data.length))
    {

      if (data[index] instanceof UserNameGroupAdminView)
        nbuser--;
      else if (data[index] instanceof HostNameGroupAdminView)
        nbhost--;
      else if (data[index] instanceof IPRangeGroupAdminView)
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
      else
        data = null;
      fireTableRowsDeleted(index, index);
    }
  }

  /**
   * A two-argument overload, not the TableModel setter. It replaces a row only when both the
   * current row and the new object are user-name groups, and ignores every other case. It fires no
   * change event.
   */
  public void setValueAt(Object obj, int rowIndex)
  {
    if (data != null)
    {
      if ((obj != null) && (rowIndex >= 0 && rowIndex < data.length) && (data[rowIndex] instanceof UserNameGroupAdminView) && (obj instanceof UserNameGroupAdminView))
      {
        UserNameGroupAdminView ugr = (UserNameGroupAdminView) obj;
        data[rowIndex] = ugr;
      }
    }
  }

  /**
   * Returns null for columns other than 0 and 1, for rows past the end and for null entries.
   * Column 1 text comes from the "CreateNewGroup.Dialog" resources.
   */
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
          if (c instanceof UserNameGroupAdminView)
            value = AdminMain.getString("CreateNewGroup.Dialog.TypeUser");
          else if (c instanceof HostNameGroupAdminView)
            value = AdminMain.getString("CreateNewGroup.Dialog.TypeMachine");
          else if (c instanceof IPRangeGroupAdminView)
            value = AdminMain.getString("CreateNewGroup.Dialog.TypeIP");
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

  /**
   * The result length comes from nbip, so it relies on that counter matching the number of
   * IP-range groups in data. Each entry is a new view object that carries the original's id, name
   * and ranges.
   */
  public IPRangeGroupAdminView[] getIPsGroup()
  {
    IPRangeGroupAdminView[] ips = null;
    ips = new IPRangeGroupAdminView[nbip];
    int k = 0;
    if (data != null)
    {
      for (int i = 0; i < data.length; i++)
      {
        if (data[i] instanceof IPRangeGroupAdminView)
        {
          ips[k] = new IPRangeGroupAdminView();
          ips[k].setId(data[i].getId());
          ips[k].setName(data[i].getName());
          ips[k].setIpRanges(((IPRangeGroupAdminView) data[i]).getIpRanges());
          k++;
        }
      }
    }
    return ips;
  }

  /**
   * Same pattern as getIPsGroup, sized by nbhost and carrying the host names.
   */
  public HostNameGroupAdminView[] getHostsGroup()
  {
    HostNameGroupAdminView[] hosts = null;
    hosts = new HostNameGroupAdminView[nbhost];
    int k = 0;
    if (data != null)
    {
      for (int i = 0; i < data.length; i++)
      {
        if (data[i] instanceof HostNameGroupAdminView)
        {
          hosts[k] = new HostNameGroupAdminView();
          hosts[k].setId(data[i].getId());
          hosts[k].setName(data[i].getName());
          hosts[k].setHostNames(((HostNameGroupAdminView) data[i]).getHostNames());
          k++;
        }
      }
    }
    return hosts;
  }

  /**
   * Same pattern, sized by nbuser and carrying the user names.
   */
  public UserNameGroupAdminView[] getUsersGroup()
  {
    UserNameGroupAdminView[] users = null;
    users = new UserNameGroupAdminView[nbuser];
    int k = 0;
    if (data != null)
    {
      for (int i = 0; i < data.length; i++)
      {
        if (data[i] instanceof UserNameGroupAdminView)
        {
          users[k] = new UserNameGroupAdminView();
          users[k].setId(data[i].getId());
          users[k].setName(data[i].getName());
          users[k].setUserNames(((UserNameGroupAdminView) data[i]).getUserNames());
          k++;
        }
      }
    }
    return users;
  }
}
