/*
 * Builds a popup menu for each right click on a TableIdent, with Add, Edit, Delete and a Copy
 * submenu holding one entry per other server connection. Items dispatch by comparing their stored
 * label with the static localized labels, and they call ident or group methods on
 * AuthorizeAdminTab depending on the model's type. The click point comes from the mouse event that
 * opened the menu. Copy entries fetch tokens through TableIdent.getData, sort them into buckets by
 * type and send each non-empty kind to the chosen server.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.authorization.IPRangeGroupAdminView;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class TableMenu extends JPopupMenu 
{
	// Members
	private AuthorizeAdminTab _mainTab;
	private ServerConnection _server;
	
	/**
	 * True when the click hit no row, because TableIdent passes its noselect flag here; buildMenu
	 * then disables Edit, Delete and Copy.
	 */
	private boolean _enable;
	private boolean _multisel;
	private MouseEvent _mousevent;
	private TableIdent _listIdent;
	
	// Menu labels, used in actionPerformed to determine what to do
	public static String AddNewMenu		= AdminMain.getString("Authorize.Menu.Add");
	public static String EditMenu		  = AdminMain.getString("Authorize.Menu.Edit");
	public static String DeleteMenu		= AdminMain.getString("Authorize.Menu.Rem");
	public static String CopyMenu		  = AdminMain.getString("Authorize.Menu.Copy");

	// Inner classes, one is for the normal items and one is for the copy items
	class TableMenuItem extends JMenuItem implements ActionListener
	{
		// Members
		protected String name;
		
		// Constructor
		public TableMenuItem(String tab)
		{
			super(tab);
			// The label text kept here drives dispatch; the Swing component name set through
			// setMenuName is separate and is not consulted.
			name = new String(tab);
			
			// This reads the outer _server, so items can only be created after the TableMenu
			// constructor has assigned it, as buildMenu does.
			if (_server.isReadOnlyMode())
			{
				setEnabled(false);
			}
			else
			{
				setEnabled(true);
			}
			
			this.addActionListener(this);
		}
		
		public void setMenuName(String value)
		{
			this.setName(value);
		}
		
		@Override
		public void actionPerformed(ActionEvent ae)
		{
			boolean isSingle = (_listIdent.getIdentModel() instanceof AuthorizeSingleModel);

			// A name matching none of the three labels does nothing; copy items override this
			// method instead.
			if (name.equals(AddNewMenu))
			{
				if (isSingle)
				{
					_mainTab.setIdent();
				}
				else
				{
					_mainTab.setGroup();
				}
			}
			else if (name.equals(EditMenu))
			{
				if (isSingle)
				{
					// Uses the point of the click that opened the menu, not the place where the
					// menu item was chosen.
					_mainTab.editIdent(_mousevent.getPoint());
				}
				else
				{
					_mainTab.editGroup(_mousevent.getPoint());
				}
			}
			else if (name.equals(DeleteMenu))
			{
				if (isSingle)
				{
					_mainTab.deleteIdent(_mousevent.getPoint());
				}
				else
				{
					_mainTab.deleteGroup(_mousevent.getPoint());
				}
			}
		}
	}
	
	class TableMenuCopyItem extends TableMenuItem
	{
		private ServerConnection server;
		
		// Constructor
		public TableMenuCopyItem(ServerConnection server)
		{
			// The visible label is the target server's name, and then name is reset so it no
			// longer matches any dispatch label. The enabled state set by the parent from
			// _server's read-only mode is replaced below by the target server's own state.
			super(server.getComputerName());
			name = TableMenu.CopyMenu;
			
			this.server = server;
			
			if (this.server.isConnected() &&
					!this.server.isReadOnlyMode())
			{
				setEnabled(true);
			}
			else
			{
				setEnabled(false);
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent ae)
		{
			// The tokens are the selected rows, or the row under the original click when nothing
			// is selected.
			List<TokenAdminView> tokens = _listIdent.getData(_mousevent.getPoint());
			Hashtable<String, UserNameAdminView> users = new Hashtable<String, UserNameAdminView>();
			Hashtable<String, HostNameAdminView> hosts = new Hashtable<String, HostNameAdminView>();
			Hashtable<String, IPRangeAdminView> ips = new Hashtable<String, IPRangeAdminView>();
			Hashtable<String, UserNameGroupAdminView> usersgroup = new Hashtable<String, UserNameGroupAdminView>();
			Hashtable<String, HostNameGroupAdminView> hostsgroup = new Hashtable<String, HostNameGroupAdminView>();
			Hashtable<String, IPRangeGroupAdminView> ipsgroup = new Hashtable<String, IPRangeGroupAdminView>();
			
			int numU = 0;
			int numH = 0;
			int numI = 0;
			int numUG = 0;
			int numHG = 0;
			int numIG = 0;
			
			// The checks run in this order and the first match wins; tokens of none of the six
			// types are ignored.
			for (TokenAdminView token : tokens)
			{
				if (token instanceof UserNameAdminView) 
				{
					users.put(token.getName(), (UserNameAdminView)token);
					numU++;
				} 
				else if (token instanceof HostNameAdminView) 
				{
					hosts.put(token.getName(), (HostNameAdminView)token);
					numH++;
				} 
				else if (token instanceof IPRangeAdminView) 
				{
					ips.put(token.getName(), (IPRangeAdminView)token);
					numI++;
				}
				else if (token instanceof UserNameGroupAdminView) 
				{
					usersgroup.put(token.getName(), (UserNameGroupAdminView)token);
					numUG++;
				} 
				else if (token instanceof HostNameGroupAdminView) 
				{
					hostsgroup.put(token.getName(), (HostNameGroupAdminView)token);
					numHG++;
				} 
				else if (token instanceof IPRangeGroupAdminView) 
				{
					ipsgroup.put(token.getName(), (IPRangeGroupAdminView)token);
					numIG++;
				}
			}

			try
			{
				if (numU > 0)
				{
					int i = 0;
					UserNameAdminView[] usernames = new UserNameAdminView[numU];
					Enumeration<UserNameAdminView> e = users.elements();

					while (e.hasMoreElements())
					{
						// Hashtable enumeration has no defined order, so the array need not follow
						// the table's row order.
						usernames[i++] = (UserNameAdminView)e.nextElement();
					}

					_mainTab.copyUserToServer(server, usernames);
				}

				if (numH > 0)
				{
					int i = 0;
					HostNameAdminView[] hostnames = new HostNameAdminView[numH];
					Enumeration<HostNameAdminView> e = hosts.elements();

					while (e.hasMoreElements())
					{
						hostnames[i++] = (HostNameAdminView)e.nextElement();
					}

					_mainTab.copyHostToServer(server, hostnames);
				}

				if (numI > 0)
				{
					int i = 0;
					IPRangeAdminView[] ipranges = new IPRangeAdminView[numI];
					Enumeration<IPRangeAdminView> e = ips.elements();

					while (e.hasMoreElements())
					{
						ipranges[i++] = (IPRangeAdminView)e.nextElement();
					}

					_mainTab.copyIPToServer(server, ipranges);
				}

				// A single copyGroupToServer call covers every group kind and receives none of the
				// collected group tokens.
				if (numUG > 0 || numHG > 0 || numIG > 0)
				{
					_mainTab.copyGroupToServer(server);
				}
			}
			catch (IOException e)
			{
				// One try block wraps all the copies, so an IOException in an earlier copy, for
				// example users, skips the later ones, and the error is shown in a dialog titled
				// with the Copy label.
				JOptionPane.showMessageDialog(null, e.toString(), TableMenu.CopyMenu, JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	
	
	// Main Constructor
	public TableMenu(AuthorizeAdminTab value, ServerConnection server, TableIdent elem, boolean enable,
			             boolean multisel, MouseEvent e)
	{
		super();
		this.setName("Context");
		this._server = server;
		this._mainTab = value;
		this._listIdent = elem;
		this._mousevent = e;
		this._enable = enable;
		this._multisel = multisel;
		
		// Build menu
		buildMenu();
	}
	
	private void buildMenu()
	{
		TableMenuItem m = new TableMenuItem(AddNewMenu);
		m.setMenuName("Add");
		
		if (_server.isReadOnlyMode())
		{
			m.setEnabled(false);
		}
		
		TableMenuItem m2 = new TableMenuItem(EditMenu);
		m2.setMenuName("Edit");
		
		// Edit needs exactly one target row, so it is disabled when several rows are selected or
		// none was hit.
		if (_multisel == true || _enable == true)
		{
			m2.setEnabled(false);
		}
		else
		{
			m2.setEnabled(true);
		}
		
		TableMenuItem m3 = new TableMenuItem(DeleteMenu);
		m3.setMenuName("Rem");

		// Delete stays available for several selected rows; it is disabled only when no row was
		// hit or the server is read-only.
		if (_enable == true)
		{
			m3.setEnabled(false);
		}
		
		if (_server.isReadOnlyMode())
		{
			m3.setEnabled(false);
		}

		JMenu mCopy = new JMenu(CopyMenu);
		mCopy.setName("CopyRule");
		
		// Retrieve the server connections
		ServerConnection[] servers = _mainTab.adminMain.getServerCollection().getConnections();
		
		// Add a copy item for every other server to the copy menu
		TableMenuCopyItem copy = null;
		Hashtable<String, ServerConnection> servs = new Hashtable<String, ServerConnection>();
		
		for (int i = 0; i < servers.length; i++)
		{
			// Connections whose connection name equals the current server's computer name are left
			// out. Entries for disconnected or read-only servers are still added, but their
			// constructor disables them.
			if (!servers[i].getConnectionName().equals(_server.getComputerName()))
			{
				servs.put(servers[i].getConnectionName(), servers[i]);
				copy = new TableMenuCopyItem(servers[i]);
				mCopy.add(copy);
			}
		}
		
		if (_multisel == true)
		{
			m2.setEnabled(false);
		}
		
		// Copying is offered only for a single row that was hit.
		if ((_multisel == true) || (_enable == true))
		{
			mCopy.setEnabled(false);
		}
		else
		{
			mCopy.setEnabled(true);
		}
		
		// Items appear in the order Add, Edit, Delete, Copy.
		this.add(m);
		this.add(m2);
		this.add(m3);
		this.add(mCopy);
	}

}
