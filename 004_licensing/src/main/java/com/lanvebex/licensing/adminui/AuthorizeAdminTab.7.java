package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IGetAuthorizations;
import com.lanvebex.licensing.admin.interfaces.ISetAuthorizations;
import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.authorization.IPRangeGroupAdminView;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;
import com.lanvebex.licensing.data.UID;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionListener;

public class AuthorizeAdminTab extends AdminUITab implements TableModelListener,
                                                             ActionListener,
                                                             TreeSelectionListener,
                                                             ListSelectionListener
{
    private JTable listGroup;
    private AuthorizeGroupModel groupModel;

    private void copyIPToServer (ServerConnection connection, IPRangeAdminView[] ipRangeCopy)
    throws IOException
    {
        if(ipRangeCopy == null)
            return;
        if(connection == null)
            return;
        // Get the current authorizations on the server and add the IP ranges not there yet
        IGetAuthorizations pGetAuthorizations =
           this.getMessageFactory().createGetAuthorizationsMessage();

        String errorText = AdminMain.getString("AssignLic.Dialog.CopyIP");
        String errorTitle = AdminMain.getString("AssignLic.Dialog.CopyTitle");
        boolean duplicate = false;
        try
        {
            IGetAuthorizations results = connection.executeMessage (pGetAuthorizations);
            results.getHostNames();
            results.getUserNames();
            IPRangeAdminView[] currentIPs = results.getIPRanges();
            Hashtable currentAuthHash = new Hashtable();

            if(currentIPs != null)
            {
                for(int i = 0; i < currentIPs.length; i++)
                {
                    currentAuthHash.put(new String(currentIPs[i].getName()).concat("-").concat(currentIPs[i].getClass().getSimpleName()), currentIPs[i]);
                }
            }

            IPRangeAdminView[] newAuthCopy;
            boolean copyAD[] = new boolean[ipRangeCopy.length];
            int copyCount = 0;
            for(int i = 0; i < ipRangeCopy.length; i++)
            {
                copyAD[i] = false;
                if( !(currentAuthHash.containsKey( new String(ipRangeCopy[i].getName()).concat("-").concat(ipRangeCopy[i].getClass().getSimpleName()))) )
                {
                    copyAD[i] = true;
                    copyCount ++;
                }
                else
                {
                    duplicate = true;
                    errorText = errorText.concat(ipRangeCopy[i].getName()).concat(" ");
                }
            }

            if(copyCount>0)
            {
               newAuthCopy = new IPRangeAdminView[copyCount];
               int j = 0;
               for(int i = 0; i < ipRangeCopy.length; i++)
               {
                   if(copyAD[i])
                   {
                       newAuthCopy[j] = new IPRangeAdminView();
                       newAuthCopy[j].setId((ipRangeCopy[i]).getId());
                       newAuthCopy[j].setName((ipRangeCopy[i]).getName());
                       newAuthCopy[j].setLowAddress((ipRangeCopy[i]).getLowAddress());
                       newAuthCopy[j].setHighAddress((ipRangeCopy[i]).getHighAddress());
                       j++;
                   }
               }

               ISetAuthorizations pSetAuthorizations =
                        this.getMessageFactory().createSetAuthorizationsMessage();
               pSetAuthorizations.setOperation("add");
               pSetAuthorizations.setIPRanges(newAuthCopy);
               connection.executeMessage (pSetAuthorizations);
            }
            if(duplicate==true)
               JOptionPane.showMessageDialog(adminMain.getFrame(), errorText, errorTitle,
                                             JOptionPane.ERROR_MESSAGE);
        }
        catch (IOException ioe)
        {
           throw ioe;
        }
    }

    private void copyUserHostGroupToServer(ServerConnection connection, HostNameGroupAdminView[] hostGroupCopy, UserNameGroupAdminView[] userGroupCopy)
    {
        if(connection != null)
        {
            try
            {
                ISetAuthorizations pSetAuthorizations =
                        getMessageFactory().createSetAuthorizationsMessage();
                pSetAuthorizations.setOperation("add");
                if(hostGroupCopy != null)
                {
                  for(int i = 0; i < hostGroupCopy.length; i++)
                  {
                      copyHostToServer(connection,(hostGroupCopy[i]).getHostNames());
                      HostNameGroupAdminView[] hostCopyList = new HostNameGroupAdminView[1];
                      HostNameGroupAdminView hostCopy = new HostNameGroupAdminView();
                      hostCopy.setId((hostGroupCopy[i]).getId());
                      hostCopy.setName((hostGroupCopy[i]).getName());
                      hostCopy.setHostNames((hostGroupCopy[i]).getHostNames());
                      hostCopyList[0] = hostCopy;
                      pSetAuthorizations.setHostNameGroups(hostCopyList);
                      connection.executeMessage (pSetAuthorizations);
                  }
                }
                if(userGroupCopy != null)
                {
                  for(int i = 0; i < userGroupCopy.length; i++)
                  {
                      copyUserToServer(connection,(userGroupCopy[i]).getUserNames());
                      UserNameGroupAdminView[] userCopyList = new UserNameGroupAdminView[1];
                      UserNameGroupAdminView userCopy = new UserNameGroupAdminView();
                      userCopy.setId((userGroupCopy[i]).getId());
                      userCopy.setName((userGroupCopy[i]).getName());
                      userCopy.setUserNames((userGroupCopy[i]).getUserNames());
                      userCopyList[0] = userCopy;
                      pSetAuthorizations.setUserNameGroups(userCopyList);
                  }
                }
            }
            catch (IOException ioe)
            {
            }
        }
    }

    private int copyGroupToServer (ServerConnection connection)
    {
      int returnCode = 1;
      if(connection != null)
      {
          IGetAuthorizations pGetAuthorizations =
           this.getMessageFactory().createGetAuthorizationsMessage();
          Hashtable currentAuthHash = new Hashtable();
          try
          {
              IGetAuthorizations results = connection.executeMessage (pGetAuthorizations);
              HostNameGroupAdminView[] currentHostGroups = results.getHostNameGroups();
              UserNameGroupAdminView[] currentUserGroups = results.getUserNameGroups();
              IPRangeGroupAdminView[] currentIPRangeGroups = results.getIPRangeGroups();
              UserNameAdminView[] currentUsers = results.getUserNames();
              HostNameAdminView[] currentHosts = results.getHostNames();
              IPRangeAdminView[] currentIPs = results.getIPRanges();

              for(int i = 0; i < currentUsers.length; i++)
              {
                  currentAuthHash.put(new String(currentUsers[i].getName()).concat("-").concat(currentUsers[i].getClass().getSimpleName()), currentUsers[i]);
              }
              for(int i = 0; i < currentHosts.length; i++)
              {
                  currentAuthHash.put(new String(currentHosts[i].getName()).concat("-").concat(currentHosts[i].getClass().getSimpleName()), currentHosts[i]);
              }
              for(int i = 0; i < currentIPs.length; i++)
              {
                  currentAuthHash.put(new String(currentIPs[i].getName()).concat("-").concat(currentIPs[i].getClass().getSimpleName()), currentIPs[i]);
              }
              for(int i = 0; i < currentHostGroups.length; i++)
              {
                  currentAuthHash.put(new String(currentHostGroups[i].getName()).concat("-").concat(currentHostGroups[i].getClass().getSimpleName()), currentHostGroups[i]);
              }
              for(int i = 0; i < currentUserGroups.length; i++)
              {
                  currentAuthHash.put(new String(currentUserGroups[i].getName()).concat("-").concat(currentUserGroups[i].getClass().getSimpleName()), currentUserGroups[i]);
              }
              for(int i = 0; i < currentIPRangeGroups.length; i++)
              {
                  currentAuthHash.put(new String(currentIPRangeGroups[i].getName()).concat("-").concat(currentIPRangeGroups[i].getClass().getSimpleName()), currentIPRangeGroups[i]);
              }
              int[] rowVals = listGroup.getSelectedRows();
              for(int i = 0; i < listGroup.getSelectedRowCount(); i++)
              {
                  TokenAdminView groupValue = groupModel.getValueAt(rowVals[i]);
                  String sName = groupValue.getName();
                  if( currentAuthHash.containsKey( new String(groupValue.getName()).concat("-").concat(groupValue.getClass().getSimpleName()) ))
                  {
                      String errorTitle = AdminMain.getString("AssignLic.Dialog.CopyTitle");
                      String errorText = new String();
                      if(groupValue instanceof HostNameGroupAdminView)
                        errorText = errorText.concat(AdminMain.getString("AssignLic.Dialog.CopyHostGroup"));
                      else if(groupValue instanceof HostNameAdminView)
                        errorText = errorText.concat(AdminMain.getString("AssignLic.Dialog.CopyHost"));
                      else if(groupValue instanceof UserNameGroupAdminView)
                        errorText = errorText.concat(AdminMain.getString("AssignLic.Dialog.CopyUserGroup"));
                      else if(groupValue instanceof UserNameAdminView)
                        errorText = errorText.concat(AdminMain.getString("AssignLic.Dialog.CopyUser"));
                      else if(groupValue instanceof IPRangeGroupAdminView)
                        errorText = errorText.concat(AdminMain.getString("AssignLic.Dialog.CopyIPGroup"));
                      else if(groupValue instanceof IPRangeAdminView)
                        errorText = errorText.concat(AdminMain.getString("AssignLic.Dialog.CopyIP"));
                      errorText = errorText.concat(sName);
                      JOptionPane.showMessageDialog(adminMain.getFrame(), errorText, errorTitle,
                                                    JOptionPane.ERROR_MESSAGE);
                      return returnCode;
                  }
                  else
                  {
                      if(groupValue instanceof HostNameGroupAdminView)
                      {
                          HostNameGroupAdminView[] currentHostGroupAdd = results.getHostNameGroups();
                          if(currentHostGroupAdd!=null)
                          {
                              ISetAuthorizations pSetAuthorizations =
                                    this.getMessageFactory().createSetAuthorizationsMessage();
                              pSetAuthorizations.setOperation("set");

                              Hashtable currentHostAuthHash = new Hashtable();
                              for(int j = 0; j < currentHosts.length; j++)
                              {
                                  currentHostAuthHash.put(currentHosts[j].getName(), currentHosts[j]);
                              }
                              HostNameAdminView[] selectedHosts = ((HostNameGroupAdminView)groupValue).getHostNames();
                              for(int j = 0; j < selectedHosts.length; j++)
                              {
                                  if( currentHostAuthHash.containsKey( selectedHosts[j].getName() ))
                                  {
                                      String errorTitle = AdminMain.getString("Authorize.GroupDef.ErrorDup");
                                      String errorText = AdminMain.getString("Authorize.GroupDef.Error.Text");
                                      errorTitle = errorTitle.concat(selectedHosts[j].getName());
                                      JOptionPane.showMessageDialog (adminMain.getFrame(), errorTitle, errorText, JOptionPane.ERROR_MESSAGE);
                                      return returnCode;
                                  }
                                  else
                                      currentHostAuthHash.put(selectedHosts[j].getName(),selectedHosts[j]);
                              }

                              HostNameGroupAdminView[] newHostGroups = new HostNameGroupAdminView[currentHostGroupAdd.length+1];
                              int j = 0;
                              for(j = 0; j < currentHostGroupAdd.length; j++)
                              {
                                  newHostGroups[j] = currentHostGroupAdd[j];
                              }
                              newHostGroups[currentHostGroupAdd.length] = new HostNameGroupAdminView();
                              newHostGroups[currentHostGroupAdd.length].setId(UID.generateUID());
                              newHostGroups[currentHostGroupAdd.length].setName(sName);
                              newHostGroups[currentHostGroupAdd.length].setHostNames(selectedHosts);
                              //
                              // Get the Hosts
                              //
                              HostNameAdminView[] newHosts = new HostNameAdminView[currentHostAuthHash.size()];
                              j = 0;
                              Enumeration hEnum = currentHostAuthHash.elements();
                              while( hEnum.hasMoreElements() )
                              {
                                  newHosts[j] = (HostNameAdminView)hEnum.nextElement();
                                  j++;
                              }
                              pSetAuthorizations.setHostNames(newHosts);
                              pSetAuthorizations.setHostNameGroups(newHostGroups);
                              pSetAuthorizations.setUserNameGroups(results.getUserNameGroups());
                              pSetAuthorizations.setUserNames(results.getUserNames());
                              pSetAuthorizations.setAllowDenyLists(results.getAllowDenyLists());
                              pSetAuthorizations.setOfflineRestrictions(results.getOfflineRestrictions());
                              connection.executeMessage (pSetAuthorizations);
                          }
                      }
                      else if(groupValue instanceof UserNameGroupAdminView)
                      {
                          ISetAuthorizations pSetAuthorizations =
                                this.getMessageFactory().createSetAuthorizationsMessage();
                          pSetAuthorizations.setOperation("set");

                          Hashtable currentUserAuthHash = new Hashtable();
                          for(int j = 0; j < currentUsers.length; j++)
                          {
                              currentUserAuthHash.put(currentUsers[j].getName(), currentUsers[j]);
                          }
                          UserNameAdminView[] selectedUsers = ((UserNameGroupAdminView)groupValue).getUserNames();
                          for(int j = 0; j < selectedUsers.length; j++)
                          {
                              if(!currentUserAuthHash.containsKey(selectedUsers[j].getName()))
                              {
                                  currentUserAuthHash.put(selectedUsers[j].getName(),selectedUsers[j]);
                              }
                          }

                          UserNameGroupAdminView[] newUserGroups = new UserNameGroupAdminView[currentUserGroups.length + 1];
                          for(int j = 0; j < currentUserGroups.length; j++)
                          {
                              newUserGroups[j] = currentUserGroups[j];
                          }
                          newUserGroups[currentUserGroups.length] = new UserNameGroupAdminView();
                          newUserGroups[currentUserGroups.length].setId(UID.generateUID());
                          newUserGroups[currentUserGroups.length].setName(sName);
                          newUserGroups[currentUserGroups.length].setUserNames(selectedUsers);
                          //
                          // Get the Users
                          //
                          UserNameAdminView[] newUsers = new UserNameAdminView[currentUserAuthHash.size()];
                          int j = 0;
                          Enumeration uEnum = currentUserAuthHash.elements();
                          while( uEnum.hasMoreElements() )
                          {
                              newUsers[j] = (UserNameAdminView)uEnum.nextElement();
                              j++;
                          }
                          pSetAuthorizations.setUserNames(newUsers);
                          pSetAuthorizations.setUserNameGroups(newUserGroups);

                          pSetAuthorizations.setIPRanges(results.getIPRanges());
                          pSetAuthorizations.setIPRangeGroups(results.getIPRangeGroups());
                          pSetAuthorizations.setHostNameGroups(results.getHostNameGroups());
                          pSetAuthorizations.setHostNames(results.getHostNames());
                          pSetAuthorizations.setAllowDenyLists(results.getAllowDenyLists());
                          pSetAuthorizations.setOfflineRestrictions(results.getOfflineRestrictions());

                          returnCode = connection.executeMessage (pSetAuthorizations).getReturnCode();
                      }
                      else if(groupValue instanceof IPRangeGroupAdminView)
                      {
                          ISetAuthorizations pSetAuthorizations =
                                this.getMessageFactory().createSetAuthorizationsMessage();
                          pSetAuthorizations.setOperation("set");

                          Hashtable currentIPRangeAuthHash = new Hashtable();
                          for(int j = 0; j < currentIPs.length; j++)
                          {
                              currentIPRangeAuthHash.put(currentIPs[j].getName(), currentIPs[j]);
                          }
                          IPRangeAdminView[] selectedIPRanges = ((IPRangeGroupAdminView)groupValue).getIpRanges();
                          for(int j = 0; j < selectedIPRanges.length; j++)
                          {
                              if(!currentIPRangeAuthHash.containsKey(selectedIPRanges[j].getName()))
                              {
                                  currentIPRangeAuthHash.put(selectedIPRanges[j].getName(),selectedIPRanges[j]);
                              }
                          }

                          IPRangeGroupAdminView[] newIPGroups = new IPRangeGroupAdminView[currentIPRangeGroups.length + 1];
                          for(int j = 0; j < currentIPRangeGroups.length; j++)
                          {
                              newIPGroups[j] = currentIPRangeGroups[j];
                          }
                          newIPGroups[currentIPRangeGroups.length] = new IPRangeGroupAdminView();
                          newIPGroups[currentIPRangeGroups.length].setId(UID.generateUID());
                          newIPGroups[currentIPRangeGroups.length].setName(sName);
                          newIPGroups[currentIPRangeGroups.length].setIpRanges(selectedIPRanges);
                          //
                          // Get the IPRanges
                          //
                          IPRangeAdminView[] newIPRanges = new IPRangeAdminView[currentIPRangeAuthHash.size()];
                          int j = 0;
                          Enumeration iEnum = currentIPRangeAuthHash.elements();
                          while( iEnum.hasMoreElements() )
                          {
                              newIPRanges[j] = (IPRangeAdminView)iEnum.nextElement();
                              j++;
                          }

                          pSetAuthorizations.setUserNames(results.getUserNames());
                          pSetAuthorizations.setUserNameGroups(results.getUserNameGroups());
                          pSetAuthorizations.setIPRanges(newIPRanges);
                          pSetAuthorizations.setIPRangeGroups(newIPGroups);
                          pSetAuthorizations.setHostNameGroups(results.getHostNameGroups());
                          pSetAuthorizations.setHostNames(results.getHostNames());
                          pSetAuthorizations.setAllowDenyLists(results.getAllowDenyLists());
                          pSetAuthorizations.setOfflineRestrictions(results.getOfflineRestrictions());

                          returnCode = connection.executeMessage (pSetAuthorizations).getReturnCode();
                      }
                  }
              }
              return returnCode;
          }
          catch (IOException ioe)
          {
              return returnCode;
          }
      }
      return returnCode;
    }
}
