/*
 * Shows the admin UI's server connections in a sortable seven-column Swing table. Popup-menu, key,
 * mouse and drag actions become connect, disconnect, property, create and remove calls on the main
 * admin object. buildUI must run first: it wraps the collection in ServerTableModel and then in a
 * TableSorter whose events resize rows. It also installs the shared renderer, the comment editor
 * and the row-reordering transfer handler. Table rows are view indices that getServerConnection
 * maps back to model order. A failover server fills three host bands in its row, and the vertical
 * pointer position picks which host an action, tooltip or comment edit targets.
 */
package com.lanvebex.licensing.adminui;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.dnd.DnDConstants;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * Registers itself as the collection listener, as the action listener of every popup item and as
 * the table's key listener, so menu, keyboard and collection events all come back through this one
 * object.
 */
public class ServerTab extends com.lanvebex.licensing.adminui.AdminUITab implements com.lanvebex.licensing.adminui.impl.ServerCollectionListener, java.awt.event.ActionListener, java.awt.event.KeyListener 
{
   /**
    * Model column indices; they also equal view indices because buildUI disables header
    * reordering, so they are passed straight to getCellRect and columnAtPoint.
    */
   private static final int STATUSPOSITION = 0, HOSTNAMEPOSITION = 1, HOSTIDPOSITION = 2, RELEASEPOSITION = 3, BUILDDATEPOSITION = 4, HOSTOSNAMEPOSITION = 5, COMMENTPOSITION = 6;

   private ServerTableModel serverTableModel;

   private JTable table;

   private ServerTabCellRenderer tableCellRenderer;

   /**
    * Sits between serverTableModel and the table; every refresh in this class fires through it, so
    * sort order and row heights are redone together.
    */
   private TableSorter sorter;

   private JPopupMenu popupMenu;

   private JMenuItem newMenuItem, removeMenuItem, connectMenuItem, connectRestrictedMenuItem, disconnectMenuItem, propertyMenuItem;

   protected ServerTab( final com.lanvebex.licensing.adminui.AdminMain pAdminMain )
   {
      super( pAdminMain, "Servers" );
   }

   public void buildUI()
   {
      // The renderer must exist before ServerJTable is built, since that table's
      // setDefaultRenderer override always installs this field.
      tableCellRenderer = new ServerTabCellRenderer();
      setLayout( new java.awt.BorderLayout() );
      setBorder( new javax.swing.border.EtchedBorder() );
      // //////////////////////////////
      // Table
      // //////////////////////////////
      serverTableModel = new ServerTableModel( getServerCollection() );
      sorter = new TableSorter( serverTableModel );
      // The model listens to the sorter, so each sorter event runs ServerTableModel.tableChanged
      // and resets every row height in view order.
      sorter.addTableModelListener( serverTableModel );
      // Later collection changes arrive through stateChanged.
      getServerCollection().addCollectionListener( this );
      table = new ServerJTable( sorter );
      table.setName( "ServerTable" );
      // Fired once by hand so the row heights are set before the table is first shown.
      sorter.fireTableChanged( new javax.swing.event.TableModelEvent( sorter ) );
      table.setSelectionMode( javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
      javax.swing.table.JTableHeader head = table.getTableHeader();
      head.setName( "ServerTableHeader" );
      // Keeping columns in model order lets the position constants be used as view columns.
      head.setReorderingAllowed( false );
      // Store identifier for each table column
      for( int column = 0; column < serverTableModel.getColumnCount(); ++column )
         table.getColumnModel().getColumn( column ).setIdentifier( serverTableModel.getColumnId( column ) );
      // Fixes the status column to its header title width plus 20 pixels; for a title label 40
      // pixels wide, min and max both become 60, so that column cannot be resized.
      Object columnTitle = table.getColumnModel().getColumn( 0 ).getHeaderValue();
      int keepW = (int) new javax.swing.JLabel( columnTitle.toString() ).getPreferredSize().getWidth();
      keepW += 20;
      table.getColumnModel().getColumn( 0 ).setMinWidth( keepW );
      table.getColumnModel().getColumn( 0 ).setMaxWidth( keepW );
      // Comments are the only editable column; the editor swaps in a stacked component for
      // failover rows.
      table.getColumnModel().getColumn( COMMENTPOSITION ).setCellEditor( new CommentCellEditor( new javax.swing.JTextField() ) );
      table.setShowVerticalLines( false );
      table.setShowHorizontalLines( false );
      // //////////////////////////////
      // Drag and drop
      // //////////////////////////////
      new ServerCollectionTransferHandler( table, serverTableModel, sorter, tableCellRenderer, getServerCollection() );
      // The handler installs itself on the table in its constructor, so no reference is kept here;
      // INSERT_ROWS lets a drop land between rows for reordering.
      table.setDropMode( DropMode.INSERT_ROWS );
      // //////////////////////////////
      // Renderer
      // //////////////////////////////
      table.setDefaultRenderer( Object.class, tableCellRenderer );
      table.setDefaultRenderer( Icon.class, tableCellRenderer );
      table.setDefaultRenderer( ImageIcon.class, tableCellRenderer );
      table.setIntercellSpacing( new java.awt.Dimension( 0, 0 ) );
      table.setFillsViewportHeight( true );
      sorter.setTableHeader( head );
      // Columns reported as HTMLString sort by their tag-stripped text instead of raw markup.
      sorter.setColumnComparator( HTMLString.class, new HTMLString() );
      final javax.swing.JScrollPane scrollPane = new javax.swing.JScrollPane( table );
      add( scrollPane, java.awt.BorderLayout.CENTER );
      // //////////////////////////////
      // Popup menu
      // //////////////////////////////
      popupMenu = new javax.swing.JPopupMenu();
      popupMenu.setName( "Context" );
      // Each item sends its action to actionPerformed, which matches on the source item; enabled
      // states are set just before showing, by maybePopup or updateMultiSelMenuItems.
      connectMenuItem = createPopupMenuItem( popupMenu, "Connect", "PopupMenu.Connect.Title", null, this );
      connectRestrictedMenuItem = createPopupMenuItem( popupMenu, "ConnectRestricted", "PopupMenu.ConnectRestricted.Title", null, this );
      disconnectMenuItem = createPopupMenuItem( popupMenu, "Disconnect", "PopupMenu.Disconnect.Title", null, this );
      propertyMenuItem = createPopupMenuItem( popupMenu, "Properties", "PopupMenu.Property.Title", null, this );
      removeMenuItem = createPopupMenuItem( popupMenu, "Remove", "PopupMenu.Remove.Title", null, this );
      newMenuItem = createPopupMenuItem( popupMenu, "New", "PopupMenu.New.Title", null, this );
      // //////////////////////////////
      // Listeners
      // //////////////////////////////
      table.addMouseListener( new TableMouseAdapter() );
      table.addKeyListener( this );
   }

   public void keyTyped( java.awt.event.KeyEvent event )
   {
   }

   public void keyPressed( java.awt.event.KeyEvent event )
   {
      // Opens the context menu from the keyboard, at a point computed from the selection instead
      // of a pointer position.
      if( event.getKeyCode() == java.awt.event.KeyEvent.VK_CONTEXT_MENU )
      {
         updateMultiSelMenuItems();
         SwingUtilities.updateComponentTreeUI( popupMenu );
         java.awt.Point p = null;
         // Scans from the bottom, so the first hit is the lowest selected view row; the menu opens
         // at the centre of its status cell.
         for( int row = table.getRowCount() - 1; row >= 0; --row )
            if( table.getSelectionModel().isSelectedIndex( row ) )
            {
               java.awt.Rectangle r = table.getCellRect( row, STATUSPOSITION, false );
               p = new java.awt.Point( r.x + r.width / 2, r.y + r.height / 2 );
               break;
            }
         // With no selection the menu opens at the bottom edge of the last row, or at the table
         // origin when there are no rows.
         if( p == null )
            if( table.getRowCount() == 0 )
               p = new java.awt.Point( 0, 0 );
            else
            {
               java.awt.Rectangle r = table.getCellRect( table.getRowCount() - 1, STATUSPOSITION, false );
               p = new java.awt.Point( r.x + r.width / 2, r.y + r.height );
            }
         popupMenu.show( table, p.x, p.y );
      }
   }

   public void keyReleased( java.awt.event.KeyEvent e )
   {
   }

   public void actionPerformed( java.awt.event.ActionEvent event )
   {
      // Dispatch is by identity against the stored items; New opens the creation dialog with an
      // empty host name.
      if( event.getSource() == connectMenuItem )
         connectServers( false );
      else if( event.getSource() == connectRestrictedMenuItem )
         connectServers( true );
      else if( event.getSource() == disconnectMenuItem )
         disconnectServers();
      else if( event.getSource() == propertyMenuItem )
         propertyServers();
      else if( event.getSource() == removeMenuItem )
         removeConnections();
      else if( event.getSource() == newMenuItem )
         createConnection( "" );
   }

   public void refreshUI()
   {
      // Asks the main object to refresh each active host connection of every server before
      // repainting through the sorter.
      ServerConnection[] connections = getServerCollection().getConnections();
      for( int sc = 0, length = connections.length; sc < length; ++sc )
      {
         List<HostConnection> hcs = connections[sc].getActiveHostConnections();
         for( HostConnection element : hcs )
            adminMain.refreshConnection( element );
      }
      sorter.fireTableDataChanged();
   }

   protected void createConnection( final String pHostName )
   {
      // No existing connection is passed in, and the two false flags and the host name are
      // forwarded unchanged to the dialog.
      com.lanvebex.licensing.adminui.impl.ServerConnectionParametersDialog edit = new com.lanvebex.licensing.adminui.impl.ServerConnectionParametersDialog( adminMain, adminMain.getFrame(), null, false );
      edit.showDialog( false, false, pHostName );
      // Both OK and Connect keep the new connection and mark it selected; only Connect also tries
      // to connect it.
      if( edit.isOKSelected() || edit.isConnectSelected() )
      {
         ServerConnection sc = edit.getConnection();
         sc.setSelected( true );
         sorter.fireTableDataChanged();
         if( edit.isConnectSelected() )
         {
            // Only the first host of the new connection is connected, and only if it is not
            // connected already.
            java.util.Iterator<HostConnection> iterConn = sc.getHostConnections().iterator();
            if( iterConn.hasNext() )
            {
               HostConnection hc = iterConn.next();
               if( !hc.isConnected() )
                  adminMain.connectServer( hc, true, true, false );
            }
         }
      }
   }

   private void removeConnections()
   {
      // Nothing is asked when no row is selected.
      java.util.List<ServerConnection> servers = getSelectedServerConnections();
      if( !servers.isEmpty() )
      {
         int res = javax.swing.JOptionPane.showConfirmDialog( adminMain.getFrame(), getNls( "RemoveConnection.Text" ), getNls( "RemoveConnection.Title" ), javax.swing.JOptionPane.YES_NO_OPTION );
         if( res == javax.swing.JOptionPane.YES_OPTION )
         {
            // Each server is disconnected before it is removed from the collection, and the table
            // is refreshed once after the loop.
            for( final ServerConnection holder : servers )
            {
               adminMain.disconnectServer( holder );
               adminMain.getServerCollection().removeConnection( holder );
            }
            sorter.fireTableDataChanged();
         }
      }
   }

   private void connectServers( final boolean pRestricted )
   {
      // Selected hosts are gathered first, with a server that has no selected host giving all of
      // its hosts, and connected ones are then dropped. One host uses the single-connect call with
      // both flags true; several use the batch call.
      java.util.List<HostConnection> disconnected = getSelectedDisconnectedHostConnections( getSelectedHostConnections() );
      if( !disconnected.isEmpty() )
         if( disconnected.size() == 1 )
            adminMain.connectServer( disconnected.get( 0 ), true, true, pRestricted );
         else
            adminMain.connectServers( disconnected.toArray( new HostConnection[disconnected.size()] ),
                  pRestricted );
      // The selection is cleared even when nothing was connected.
      table.clearSelection();
   }

   private void disconnectServers()
   {
      // The array is empty when no selected host is connected; it is still passed on.
      java.util.List<HostConnection> connected = getSelectedConnectedHostConnections( getSelectedHostConnections() );
      adminMain.disconnectServers( connected.toArray( new HostConnection[connected.size()] ) );
      table.clearSelection();
   }

   private void propertyServers()
   {
      java.util.List<ServerConnection> servers = getSelectedServerConnections();
      // Properties need exactly one selected server. A connected selected host is preferred, then
      // the server itself if connected; otherwise nothing opens.
      if( servers.size() == 1 )
      {
         ServerConnection server = servers.get( 0 );
         HostConnection host = server.getSelectedHostConnection();
         if( host != null && host.isConnected() )
            adminMain.propertyServer( host );
         else
            if( server.isConnected() )
               adminMain.propertyServer( server );
      }
      table.clearSelection();
   }

   /**
    * Collection listener callback: refreshing through the sorter keeps the order and row heights
    * in step with the change.
    */
   public void stateChanged()
   {
      sorter.fireTableDataChanged();
   }

   /**
    * Maps a view row to its connection through the sorter; out-of-range rows, including the -1
    * that rowAtPoint gives below the rows, return null.
    */
   private ServerConnection getServerConnection( final int pRow )
   {
      if( pRow >= 0 && pRow < serverTableModel.getRowCount() )
         return serverTableModel.connections.get( sorter.viewToModel( pRow ) );
      else
         return null;
   }

   /**
    * Splits the cell height into three equal bands and returns the host for the band under the
    * point. In a 60-pixel row, a point 45 pixels below the top gives 45 * 3 / 60 = 2, and one 10
    * pixels down gives 0.
    */
   private static HostConnection getHostConnection( final ServerConnection pServer, final java.awt.Rectangle pRect, final java.awt.Point pPoint )
   {
      return pServer.getHostConnection( ( pPoint.y - pRect.y ) * 3 / pRect.height );
   }

   /**
    * The server table model
    */
   public class ServerTableModel extends javax.swing.table.AbstractTableModel implements javax.swing.event.TableModelListener
   {
      /**
       * Server connections
       */
      private final java.util.List<ServerConnection> connections;

      /**
       * Plain text mode
       */
      private boolean plainTextMode;

      /**
       * Construct a ServerTableModel with data
       * 
       * @param pHolder
       *           the server connection data
       */
      public ServerTableModel( final ServerConnectionCollection pHolder )
      {
         // Rows index into this list in model order, and the sorter maps view rows onto it.
         connections = pHolder.getServerConnectionList();
      }

      /**
       * @see javax.swing.table.TableModel#getColumnCount()
       */
      @Override
      public int getColumnCount()
      {
         // Seven columns, one per position constant from 0 to 6.
         return 7;
      }

      /**
       * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
       */
      @Override
      public Class<? extends java.io.Serializable> getColumnClass( final int pColumn )
      {
         // The status column yields icons; all others are reported as HTMLString so the sorter
         // applies the tag-stripping comparator to them.
         return pColumn == STATUSPOSITION ? ImageIcon.class : HTMLString.class;
      }

      /**
       * @see javax.swing.table.TableModel#getRowCount()
       */
      @Override
      public int getRowCount()
      {
         return connections.size();
      }

      /**
       * @see javax.swing.table.TableModel#getValueAt(int, int)
       */
      @Override
      public Object getValueAt( final int pRowIndex, final int pColumnIndex )
      {
         // Unknown columns return null, which the renderer shows as empty text.
         Object ret = null;
         ServerConnection connection = connections.get( pRowIndex );
         switch( pColumnIndex )
         {
            default:
               break;
            case STATUSPOSITION:
               ret = connection.getIcon();
               break;
            case HOSTNAMEPOSITION:
               // In plain text mode, which the transfer handler sets during clipboard and drag
               // export, the text getters are asked for plain text; otherwise for HTML.
               ret = connection.getText( plainTextMode );
               break;
            case HOSTIDPOSITION:
               ret = connection.getTargetIdText( plainTextMode );
               break;
            case RELEASEPOSITION:
               // A disconnected server shows the localized not-connected text instead of a
               // version.
               if( !connection.isConnected() )
                  ret = getNls( "Table.NotConnected.Text" );
               else
                  ret = connection.getVersionText( plainTextMode );
               break;
            case BUILDDATEPOSITION:
               ret = connection.getGenerationDateText( plainTextMode );
               break;
            case HOSTOSNAMEPOSITION:
               ret = connection.getHostOSName( plainTextMode );
               break;
            case COMMENTPOSITION:
               ret = connection.getComment( plainTextMode );
               break;
         }
         return ret;
      }

      /**
       * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
       */
      @Override
      public void setValueAt( final Object pAValue, final int pRowIndex, final int pColumnIndex )
      {
         // Only the comment column is stored, as the String.valueOf form of the value, and only on
         // the server's selected host; with no selected host the edited text is dropped.
         if( pColumnIndex == COMMENTPOSITION )
         {
            ServerConnection conn = connections.get( pRowIndex );
            if( conn != null )
               if( conn.getSelectedHostConnection() != null )
                  conn.getSelectedHostConnection().setComment( String.valueOf( pAValue ) );
         }
      }

      /**
       * @see javax.swing.table.AbstractTableModel#getColumnName(int)
       */
      @Override
      public String getColumnName( final int pColumn )
      {
         String ret = "";
         switch( pColumn )
         {
            case STATUSPOSITION:
               ret = getNls( "Table.Status.Title" );
               break;
            case HOSTNAMEPOSITION:
               ret = getNls( "Table.HostName.Title" );
               break;
            case HOSTIDPOSITION:
               ret = getNls( "Table.HostId.Title" );
               break;
            case RELEASEPOSITION:
               ret = getNls( "Table.Version.Title" );
               break;
            case BUILDDATEPOSITION:
               ret = getNls( "Table.GenerationDate.Title" );
               break;
            case HOSTOSNAMEPOSITION:
               ret = getNls( "Table.HostOSName.Title" );
               break;
            case COMMENTPOSITION:
               ret = getNls( "Table.Comment.Title" );
               break;
         }
         return ret;
      }

      /**
       * Get column id
       * 
       * @param pColumn
       *           column index
       * @return column id
       */
      public String getColumnId( final int pColumn )
      {
         // Fixed identifiers that buildUI puts on the table columns; unlike getColumnName they do
         // not depend on localized text.
         String ret = "";
         switch( pColumn )
         {
            case STATUSPOSITION:
               ret = "Status";
               break;
            case HOSTNAMEPOSITION:
               ret = "HostName";
               break;
            case HOSTIDPOSITION:
               ret = "HostId";
               break;
            case RELEASEPOSITION:
               ret = "Version";
               break;
            case BUILDDATEPOSITION:
               ret = "GenerationDate";
               break;
            case COMMENTPOSITION:
               ret = "Comment";
               break;
            case HOSTOSNAMEPOSITION:
               ret = "HostOSName";
               break;
         }
         return ret;
      }

      /**
       * @see javax.swing.table.TableModel#isCellEditable(int, int)
       */
      @Override
      public boolean isCellEditable( final int pRowIndex, final int pColumnIndex )
      {
         // Matches the editor installed in buildUI; ServerJTable.editCellAt further limits editing
         // to mouse-started edits.
         return pColumnIndex == COMMENTPOSITION;
      }

      /**
       * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
       */
      public void tableChanged( final javax.swing.event.TableModelEvent pEvent )
      {
         // Any running comment edit is cancelled before the rows change underneath it.
         table.editingCanceled( null );
         // Requires the table's model to be the TableSorter, as buildUI sets it; the local name
         // hides the outer sorter field.
         TableSorter sorter = (TableSorter) table.getModel();
         int rowIndex = 0;
         // Walks view rows and maps each one to its connection. A failover row gets three times
         // its current height plus twice the padding plus 4; with height 16 and padding 2 that is
         // 48 + 4 + 4 = 56. CommentContainer later splits this back into three host bands. Other
         // rows get their current height plus twice the padding plus 4.
         for( ; rowIndex < connections.size(); rowIndex++ )
            if( connections.get( sorter.viewToModel( rowIndex ) ).isFailoverMode() )
               table.setRowHeight( rowIndex,
                     table.getRowHeight( rowIndex ) * 3 + 2 * LookAndFeelProperties.tableCellHeightPadding + 4 );
            else
               table.setRowHeight( rowIndex, table.getRowHeight( rowIndex ) + 2 * LookAndFeelProperties.tableCellHeightPadding + 4 );
      }

      /**
       * Set plain text mode
       * 
       * @param pPlainText
       *           <code>true</code> for plain text, <code>false</code> for HTML
       */
      public void setPlainText( final boolean pPlainText )
      {
         // Set in pairs by the transfer handler, which always resets it in a finally block.
         plainTextMode = pPlainText;
      }
   }

   /**
    * The server tab cell renderer
    */
   private class ServerTabCellRenderer extends javax.swing.JLabel implements javax.swing.table.TableCellRenderer
   {
      /**
       * Draw for export as image
       */
      private boolean drawForImage;

      /**
       * Set draw for export as image
       * 
       * @param pForImage
       *           draw for export as image
       */
      public void setDrawForImage( boolean pForImage )
      {
         // Set around the table paint that builds the drag image, so selection and stripe colours
         // stay out of that image.
         drawForImage = pForImage;
      }

      /**
       * Construct ServerTabCellRenderer
       */
      public ServerTabCellRenderer()
      {
         // Opaque so that the background chosen for each cell is actually painted.
         setOpaque( true );
      }

      /**
       * @see java.awt.Component#isVisible()
       */
      @Override
      public boolean isVisible()
      {
         return false;
      }

      /**
       * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object,
       *      boolean, boolean, int, int)
       */
      public java.awt.Component getTableCellRendererComponent( final JTable pTable, final Object pValue, final boolean pIsSelected, final boolean pHasFocus, final int pRow, final int pColumn )
      {
         // The same label paints every cell, so the border, colours, font, icon, text and
         // alignment are all reset on each call.
         setBorder( LookAndFeelProperties.tableCellBorder );
         if( drawForImage )
         {
            setForeground( pTable.getForeground() );
            setBackground( pTable.getBackground() );
         }
         else
            if( pIsSelected )
            {
               setForeground( pTable.getSelectionForeground() );
               setBackground( pTable.getSelectionBackground() );
            }
            else
            {
               setForeground( pTable.getForeground() );
               // Even and odd view rows alternate between the two theme colours.
               setBackground( pRow % 2 == 0 ? LookAndFeelProperties.tableRowEvenColor : LookAndFeelProperties.tableRowOddColor );
            }
         // The host id column uses the monospaced table font.
         setFont( pColumn == HOSTIDPOSITION ? LookAndFeelProperties.tableMonospacedFont : LookAndFeelProperties.tableFont );
         // Icons, the status column values, are centred with no text; anything else shows its
         // toString form, or empty text for null.
         if( pValue instanceof Icon )
         {
            setIcon( (Icon) pValue );
            setText( "" );
            setHorizontalAlignment( SwingConstants.CENTER );
         }
         else
         {
            setIcon( null );
            setText( pValue == null ? "" : pValue.toString() );
            setHorizontalAlignment( SwingConstants.LEADING );
         }
         return this;
      }
   }

   /**
    * Comparator given to the sorter for HTMLString columns; it orders values by their markup-free
    * text.
    */
   public static class HTMLString implements java.io.Serializable, Comparator<Object>
   {
      @Override
      public int compare( final Object pObj1, final Object pObj2 )
      {
         // Nulls sort before any value, and two nulls are equal.
         if( pObj1 == null && pObj2 == null )
            return 0;
         if( pObj1 == null )
            return -1;
         if( pObj2 == null )
            return 1;
         return clearHTML( pObj1 ).compareTo( clearHTML( pObj2 ) );
      }

      /**
       * Strips tags with a non-greedy match and then decodes four entities. &amp; is decoded last,
       * so "&amp;lt;" becomes "&lt;" and not "<". For example "<b>a&amp;b</b>" becomes "a&b".
       * Values that are not strings compare by their String.valueOf form.
       */
      private static final String clearHTML( final Object pObj )
      {
         if( !( pObj instanceof String ) )
            return String.valueOf( pObj );
         String ret = ( (String) pObj ).replaceAll( "\\<.*?\\>", "" );
         // Entity decoding is skipped entirely when the text has no ampersand.
         if( ret.indexOf( '&' ) != -1 )
            ret = ret.replaceAll( "&nbsp;", " " ).replaceAll( "&lt;", "<" ).replaceAll( "&gt;", ">" ).replaceAll( "&amp;", "&" );
         return ret;
      }
   }

   /**
    * The table in servers tab
    */
   private class ServerJTable extends javax.swing.JTable
   {
      /**
       * Construct ServerJTable
       * 
       * @param pDm
       *           the table model
       */
      public ServerJTable( final javax.swing.table.TableModel pDm )
      {
         super( pDm );
      }

      /**
       * @see javax.swing.JTable#setDefaultRenderer(java.lang.Class, javax.swing.table.TableCellRenderer)
       */
      @Override
      public void setDefaultRenderer( final Class<?> pColumnClass, final javax.swing.table.TableCellRenderer pRenderer )
      {
         // Ignores the renderer passed in and always installs the tab's shared renderer, so every
         // column class is painted by it.
         super.setDefaultRenderer( pColumnClass, tableCellRenderer );
      }

      /**
       * @see javax.swing.JComponent#updateUI()
       */
      @Override
      public void updateUI()
      {
         super.updateUI();
         // updateUI also runs from the JTable constructor, before the outer table field is
         // assigned, hence the null checks; later calls refresh data and row heights.
         if( table != null && sorter != null )
            sorter.fireTableDataChanged();
      }

      /**
       * @see javax.swing.JTable#editCellAt(int, int, java.util.EventObject)
       */
      @Override
      public boolean editCellAt( final int pRow, final int pColumn, final java.util.EventObject pEventObject )
      {
         // Only mouse-started edits of the comment column are allowed; keyboard edits and all
         // other columns return false.
         if( pEventObject instanceof java.awt.event.MouseEvent && pColumn == COMMENTPOSITION )
         {
            ServerConnection connection = getServerConnection( pRow );
            if( connection != null )
               connection.setSelectedHost( getHostConnection( connection, getCellRect( pRow, pColumn, false ), ( (java.awt.event.MouseEvent) pEventObject ).getPoint() ) );
            return super.editCellAt( pRow, pColumn, pEventObject );
         }
         return false;
      }

      /**
       * @see javax.swing.JTable#getToolTipText(java.awt.event.MouseEvent)
       */
      @Override
      public String getToolTipText( final MouseEvent pEvent )
      {
         // Below the rows, rowAtPoint gives -1, which getServerConnection turns into no tooltip.
         int rowIndex = rowAtPoint( pEvent.getPoint() );
         java.awt.Rectangle r = getCellRect( rowIndex, columnAtPoint( pEvent.getPoint() ), false );
         ServerConnection connection = getServerConnection( rowIndex );
         // The tooltip is chosen per host band under the pointer.
         return connection == null ? null : connection.getToolTip( getHostConnection( connection, r, pEvent.getPoint() ) );
      }
   }

   /**
    * The server collection transfer handler
    */
   private static class ServerCollectionTransferHandler extends com.lanvebex.licensing.adminui.impl.AdminUITransferHandler
   {
      /**
       * Table
       */
      private javax.swing.JTable table;

      /**
       * Table model
       */
      private ServerTableModel tableModel;

      /**
       * Table sorter
       */
      private TableSorter sorter;

      /**
       * Cell renderer
       */
      private ServerTabCellRenderer cellRenderer;

      /**
       * Server connection collection
       */
      private ServerConnectionCollection serverCollection;

      /**
       * Drag row
       */
      private Integer dragRow;

      /**
       * Drop row
       */
      private Integer dropRow;

      /**
       * Constructor
       * 
       * @param pTable
       *           table
       * @param pModel
       *           table model
       * @param pSorter
       *           table sorter
       * @param pCellRenderer
       *           cell renderer
       * @param pServerCollection
       *           server collection
       */
      public ServerCollectionTransferHandler( final javax.swing.JTable pTable, final ServerTableModel pModel, final TableSorter pSorter, final ServerTabCellRenderer pCellRenderer,
            final ServerConnectionCollection pServerCollection )
      {
         // Registers itself as the table's transfer handler, which is why buildUI keeps no
         // reference to it.
         super( pTable );
         pTable.setTransferHandler( this );
         table = pTable;
         tableModel = pModel;
         sorter = pSorter;
         cellRenderer = pCellRenderer;
         serverCollection = pServerCollection;
      }

      /**
       * @see com.lanvebex.licensing.adminui.impl.AdminUITransferHandler#getSourceActions(javax.swing.JComponent)
       */
      @Override
      public int getSourceActions( final JComponent pComponent )
      {
         int ret = super.getSourceActions( pComponent );
         // Row moves are offered only while the table is unsorted, so view rows match model rows
         // when exportDone moves entries by index.
         if( pComponent == table && !sorter.isSorting() )
            ret |= DnDConstants.ACTION_MOVE;
         return ret;
      }

      /**
       * @see com.lanvebex.licensing.adminui.impl.AdminUITransferHandler#exportToClipboard(javax.swing.JComponent,
       *      java.awt.datatransfer.Clipboard, int)
       */
      @Override
      public void exportToClipboard( final JComponent pComponent, final java.awt.datatransfer.Clipboard pClipboard, final int pAction ) throws IllegalStateException
      {
         // Plain text mode makes copied cells come out without markup; the finally block restores
         // HTML mode even when the export throws.
         tableModel.setPlainText( true );
         try
         {
            super.exportToClipboard( pComponent, pClipboard, pAction );
         }
         finally
         {
            tableModel.setPlainText( false );
         }
      }

      /**
       * @see com.lanvebex.licensing.adminui.impl.AdminUITransferHandler#exportAsDrag(javax.swing.JComponent,
       *      java.awt.event.InputEvent, int)
       */
      @Override
      public void exportAsDrag( final JComponent pComponent, final java.awt.event.InputEvent pEvent, final int pAction )
      {
         // A move drag that starts on a row records that row and builds its image before calling
         // the superclass exportAsDrag0; every other drag takes the inherited path.
         if( pAction == DnDConstants.ACTION_MOVE && pEvent instanceof MouseEvent && pComponent == table )
         {
            MouseEvent mevt = (MouseEvent) pEvent;
            int rowIndex = table.rowAtPoint( mevt.getPoint() );
            if( rowIndex != -1 )
            {
               dragRow = rowIndex;
               initDragImage();
               super.exportAsDrag0( pComponent, pEvent, pAction );
               return;
            }
         }
         super.exportAsDrag( pComponent, pEvent, pAction );
      }

      /**
       * Init drag image
       */
      private void initDragImage()
      {
         // The image is one row tall and as wide as the table; translating by the row's top paints
         // just that row at the image origin.
         java.awt.Rectangle r = table.getCellRect( dragRow, STATUSPOSITION, false );
         int x = table.getX();
         int y = r.y;
         int w = table.getWidth();
         int h = r.height;
         BufferedImage buff = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
         java.awt.Graphics2D g = buff.createGraphics();
         g.translate( -x, -y );
         // Turned on only while painting, so the image shows normal colours instead of the
         // selection highlight.
         cellRenderer.setDrawForImage( true );
         table.paint( g );
         cellRenderer.setDrawForImage( false );
         g.dispose();
         try
         {
            // Set the drag image reflectively; failures are ignored
            TransferHandler.class.getDeclaredMethod( "setDragImage", Image.class ).invoke( this, buff );
         }
         catch( Exception ignore )
         {
         }
      }

      /**
       * @see com.lanvebex.licensing.adminui.impl.AdminUITransferHandler#importData(javax.swing.TransferHandler.TransferSupport)
       */
      @Override
      public boolean importData( final TransferHandler.TransferSupport pSupport )
      {
         boolean ret = false;
         // Only drops of a row dragged from this table are handled; the target is merely recorded
         // in dropRow, and the move itself happens in exportDone.
         if( dragRow != null && pSupport.isDrop() )
            if( pSupport.getComponent() == table && pSupport.getDropLocation() != null )
            {
               java.awt.Point p = pSupport.getDropLocation().getDropPoint();
               int rowIndex = table.rowAtPoint( p );
               if( rowIndex != dragRow && rowIndex != -1 )
               {
                  java.awt.Rectangle rect = table.getCellRect( rowIndex, 0, true );
                  // We are computing the proximity percentage of the mouse point in the current drop cell
                  int delta = ( p.y - rect.y ) * 100 / rect.height;
                  // Dropping below the dragged row into the top half of a row lands before that
                  // row; dragging row 2 onto row 5 at 25 percent of its height gives 4. Dropping
                  // above it into the bottom half lands after the row; going past the last row
                  // gives -1, meaning the end.
                  if( rowIndex > dragRow.intValue() )
                  {
                     if( delta < 50 )
                     {
                        --rowIndex;
                        if( rowIndex < 0 )
                           rowIndex = 0;
                     }
                  }
                  else
                     if( rowIndex < dragRow.intValue() )
                        if( delta >= 50 )
                        {
                           ++rowIndex;
                           if( rowIndex >= table.getRowCount() )
                              rowIndex = -1;
                        }
               }
               // When the pointer is over the dragged row itself or outside the rows, the
               // unchanged index, dragRow or -1, is stored.
               dropRow = rowIndex;
               ret = true;
            }
         return ret;
      }

      /**
       * @see com.lanvebex.licensing.adminui.impl.AdminUITransferHandler#canImport(javax.swing.TransferHandler.TransferSupport)
       */
      @Override
      public boolean canImport( final TransferHandler.TransferSupport pSupport )
      {
         // Accepts only the single selected row while it is being dragged within this table.
         return table.getSelectedRowCount() == 1 && dragRow != null && pSupport.isDrop() && pSupport.getComponent() == table && pSupport.getDropLocation() != null;
      }

      /**
       * @see com.lanvebex.licensing.adminui.impl.AdminUITransferHandler#createTransferable(javax.swing.JComponent)
       */
      @Override
      protected java.awt.datatransfer.Transferable createTransferable( final JComponent pComponent )
      {
         // The transferable is built from plain text cells; HTML mode is restored in finally.
         tableModel.setPlainText( true );
         try
         {
            return super.createTransferable( pComponent );
         }
         finally
         {
            tableModel.setPlainText( false );
         }
      }

      /**
       * @see com.lanvebex.licensing.adminui.impl.AdminUITransferHandler#exportDone(javax.swing.JComponent,
       *      java.awt.datatransfer.Transferable, int)
       */
      @Override
      protected void exportDone( final JComponent pComponent, final java.awt.datatransfer.Transferable pData, final int pAction )
      {
         // The move runs only when both ends were recorded; both are cleared afterwards.
         if( dragRow != null && dropRow != null )
         {
            // Removes the dragged entry by shifting later entries left, then inserts it at dp by
            // shifting right. For A B C D E with dr 1 and dp 3, the array becomes A C D E E, and
            // then A C D B E. A dp of -1 or the last index puts the entry at the end.
            int dr = dragRow, dp = dropRow;
            ServerConnection[] connections = serverCollection.getConnections();
            if( dr >= 0 && dr < connections.length && dp < connections.length )
            {
               ServerConnection row = connections[dr];
               int count = connections.length - dr - 1;
               if( count > 0 )
                  System.arraycopy( connections, dr + 1, connections, dr, count );
               if( dp == -1 || dp == connections.length - 1 )
                  connections[connections.length - 1] = row;
               else
               {
                  System.arraycopy( connections, dp, connections, dp + 1, connections.length - dp - 1 );
                  connections[dp] = row;
               }
               // The reordered array is handed back to the collection, and the table is redone.
               serverCollection.updateConnections( connections );
               sorter.fireTableDataChanged();
            }
            dragRow = null;
            dropRow = null;
         }
      }
   }

   /**
    * The table cell editor for editing comments
    */
   public class CommentCellEditor extends javax.swing.DefaultCellEditor
   {
      /**
       * Enclosed JTextField
       */
      private final javax.swing.JTextField textField;

      /**
       * Failover mode
       */
      private boolean failover;

      /**
       * Container for text fields
       */
      private final JComponent container;

      /**
       * Construct {@link CommentCellEditor} with a {@link javax.swing.JTextField} element at init
       * 
       * @param theTextField
       *           your text field
       */
      public CommentCellEditor( final javax.swing.JTextField theTextField )
      {
         super( theTextField );
         textField = theTextField;
         // One container is reused for every edit; setValue empties and refills it.
         container = new CommentContainer();
      }

      /**
       * Set the value
       * 
       * @param pHolder
       *           the value holder
       */
      public void setValue( final ServerConnection pHolder )
      {
         // Needs a connection with a selected host; editCellAt sets that host from the click
         // before editing starts.
         HostConnection host = pHolder.getSelectedHostConnection();
         textField.setText( host.getComment() );
         failover = pHolder.isFailoverMode();
         container.removeAll();
         // Failover rows stack one component per host in host order: the text field for the
         // selected host and left-padded opaque labels for the others. Connected hosts use the
         // bold table font.
         if( failover )
         {
            java.util.List<HostConnection> hosts = pHolder.getHostConnections();
            for( HostConnection hc : hosts )
            {
               javax.swing.JComponent comp = null;
               if( hc == host )
                  comp = textField;
               else
               {
                  comp = new javax.swing.JLabel( hc.getComment() );
                  ( (javax.swing.JLabel) comp ).setBorder( new javax.swing.border.EmptyBorder( 0, 5, 0, 0 ) );
                  comp.setOpaque( true );
               }
               comp.setFont( hc.isConnected() ? LookAndFeelProperties.tableFont.deriveFont( Font.BOLD ) : LookAndFeelProperties.tableFont );
               container.add( comp );
            }
         }
         else
         {
            textField.setFont( host.isConnected() ? LookAndFeelProperties.tableFont.deriveFont( Font.BOLD ) : LookAndFeelProperties.tableFont );
            container.add( textField );
         }
      }

      /**
       * @see javax.swing.DefaultCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean,
       *      int, int)
       */
      @Override
      public Component getTableCellEditorComponent( final JTable pTable, final Object pValue, final boolean pIsSelected, final int pRow, final int pColumn )
      {
         // The row is a view row that getServerConnection maps; the value argument is not used.
         setValue( getServerConnection( pRow ) );
         if( pIsSelected )
         {
            // Colours follow the renderer's rules, so the editor matches its row.
            container.setForeground( pTable.getSelectionForeground() );
            container.setBackground( pTable.getSelectionBackground() );
         }
         else
         {
            container.setForeground( pTable.getForeground() );
            container.setBackground( pRow % 2 == 0 ? LookAndFeelProperties.tableRowEvenColor : LookAndFeelProperties.tableRowOddColor );
         }
         return container;
      }
   }

   public class CommentContainer extends JComponent
   {
      /**
       * @see javax.swing.JComponent#setBounds(java.awt.Rectangle)
       */
      @Override
      public void setBounds( final java.awt.Rectangle pR )
      {
         super.setBounds( pR );
         int s = getComponentCount();
         // A lone text field fills the whole cell and takes the table colours.
         if( s == 1 )
         {
            Component comp = getComponents()[0];
            comp.setBackground( table.getBackground() );
            comp.setForeground( table.getForeground() );
            comp.setBounds( 0, 0, pR.width, pR.height );
            return;
         }
         // The padding that the row height added is taken off before splitting and given back to
         // the text field alone. A 100-pixel cell with padding 3 and three hosts gives ch = (100 -
         // 6 - 4) / 3 = 30, so the labels get 30 pixels each and the text field 40, filling 100.
         int ch = ( pR.height - 2 * LookAndFeelProperties.tableCellHeightPadding - 4 ) / s;
         int y = 0;
         for( int c = 0; c < s; ++c )
         {
            Component comp = getComponents()[c];
            if( comp instanceof javax.swing.JTextField )
            {
               comp.setBackground( table.getBackground() );
               comp.setForeground( table.getForeground() );
               comp.setBounds( 0, y, pR.width, ch + 2 * LookAndFeelProperties.tableCellHeightPadding + 4 );
               y += ch + 2 * LookAndFeelProperties.tableCellHeightPadding + 4;
            }
            else
            {
               // Labels take the container colours set by the editor, while the text field takes
               // the plain table colours.
               comp.setBackground( getBackground() );
               comp.setForeground( getForeground() );
               comp.setBounds( 0, y, pR.width, ch );
               y += ch;
            }
         }
      }
   }

   /**
    * The table mouse adapter
    */
   private class TableMouseAdapter extends java.awt.event.MouseAdapter
   {
      /**
       * @see java.awt.event.MouseAdapter#mousePressed(java.awt.event.MouseEvent)
       */
      @Override
      public void mousePressed( final java.awt.event.MouseEvent pEvent )
      {
         // Every press clears the selected host of every server before any popup logic runs;
         // maybePopup may then set one again from the band under the pointer.
         ServerConnection[] servers = getServerCollection().getConnections();
         for( ServerConnection element : servers )
            element.clearSelectedHost();
         // Popup triggers are checked on both press and release because platforms differ on which
         // one triggers the menu.
         maybePopup( pEvent );
      }

      /**
       * @see java.awt.event.MouseAdapter#mouseReleased(java.awt.event.MouseEvent)
       */
      @Override
      public void mouseReleased( final java.awt.event.MouseEvent pEvent )
      {
         maybePopup( pEvent );
      }

      /**
       * Show popup menu
       * 
       * @param pEvent
       *           event
       */
      public void maybePopup( final java.awt.event.MouseEvent pEvent )
      {
         if( pEvent.isPopupTrigger() )
         {
            final int rowAtPoint = table.rowAtPoint( pEvent.getPoint() );
            boolean connected = false;
            // Popup on an unselected row selects just that row and the host band under the
            // pointer, and sets the items from that host's state. Below the rows, the selection is
            // cleared and only New stays enabled. An already selected row keeps the selection and
            // uses the multi-selection rules.
            if( !table.getSelectionModel().isSelectedIndex( rowAtPoint ) )
            {
               ServerConnection server = getServerConnection( rowAtPoint );
               if( server == null )
                  table.clearSelection();
               else
               {
                  server.setSelectedHost(
                        getHostConnection( server, table.getCellRect( rowAtPoint, STATUSPOSITION, false ), pEvent.getPoint() ) );
                  // The host was set on the line above, and its connected state drives the enabled
                  // items.
                  connected = ( server.getSelectedHostConnection().isConnected() );
                  table.setRowSelectionInterval( rowAtPoint, rowAtPoint );
               }
               newMenuItem.setEnabled( true );
               removeMenuItem.setEnabled( rowAtPoint != -1 );
               connectMenuItem.setEnabled( rowAtPoint != -1 && !connected );
               connectRestrictedMenuItem.setEnabled( rowAtPoint != -1 && !connected );
               disconnectMenuItem.setEnabled( rowAtPoint != -1 && connected );
               propertyMenuItem.setEnabled( rowAtPoint != -1 && connected );
            }
            else
               updateMultiSelMenuItems();
            // Reapplies the current look and feel to the menu tree before each show.
            SwingUtilities.updateComponentTreeUI( popupMenu );
            popupMenu.show( table, pEvent.getX(), pEvent.getY() );
         }
         else
            if( pEvent.getButton() == MouseEvent.BUTTON1 && pEvent.getClickCount() == 2 )
               if( table.columnAtPoint( pEvent.getPoint() ) != COMMENTPOSITION )
               {
                  // A double-click outside the comment column opens properties. For a disconnected
                  // server it first connects the host in the band under the pointer and then shows
                  // that host's properties; a connected server shows its own.
                  int rowIndex = table.rowAtPoint( pEvent.getPoint() );
                  ServerConnection connection = getServerConnection( rowIndex );
                  if( connection == null )
                     table.clearSelection();
                  else
                     if( !connection.isConnected() )
                     {
                        HostConnection host = getHostConnection( connection, table.getCellRect( rowIndex, STATUSPOSITION, false ),
                              pEvent.getPoint() );
                        adminMain.connectServer( host, true, true, false );
                        adminMain.propertyServer( host );
                     }
                     else
                        adminMain.propertyServer( connection );
               }
      }
   }

   /**
    * Update menu items according to the selection
    */
   private void updateMultiSelMenuItems()
   {
      // Servers expand to hosts, which are split by state: Connect needs a disconnected host,
      // Disconnect a connected one, Properties exactly one server, and New is always enabled.
      java.util.List<ServerConnection> servers = getSelectedServerConnections();
      java.util.List<HostConnection> hosts = getSelectedHostConnections( servers );
      java.util.List<HostConnection> disconnected = getSelectedDisconnectedHostConnections( hosts );
      java.util.List<HostConnection> connected = getSelectedConnectedHostConnections( hosts );
      newMenuItem.setEnabled( true );
      removeMenuItem.setEnabled( !servers.isEmpty() );
      connectMenuItem.setEnabled( !disconnected.isEmpty() );
      connectRestrictedMenuItem.setEnabled( !disconnected.isEmpty() );
      disconnectMenuItem.setEnabled( !connected.isEmpty() );
      propertyMenuItem.setEnabled( servers.size() == 1 );
   }

   /**
    * Get the disconnected host connections from a list
    * 
    * @param pHosts
    *           list of host connections
    * @return disconnected host connections
    */
   private List<HostConnection> getSelectedDisconnectedHostConnections( final java.util.List<HostConnection> pHosts )
   {
      // Keeps the input order, like its connected counterpart below.
      List<HostConnection> ret = new ArrayList<HostConnection>();
      for( HostConnection holder : pHosts )
         if( !holder.isConnected() )
            ret.add( holder );
      return ret;
   }

   /**
    * Get the connected host connections from a list
    * 
    * @param pHosts
    *           list of host connections
    * @return connected host connections
    */
   private java.util.List<HostConnection> getSelectedConnectedHostConnections( final java.util.List<HostConnection> pHosts )
   {
      java.util.List<HostConnection> ret = new ArrayList<HostConnection>();
      for( HostConnection holder : pHosts )
         if( holder.isConnected() )
            ret.add( holder );
      return ret;
   }

   /**
    * Get the selected host connections
    * 
    * @return host connections list
    */
   private java.util.List<HostConnection> getSelectedHostConnections()
   {
      return getSelectedHostConnections( getSelectedServerConnections() );
   }

   /**
    * Get the selected host connections from a list of servers
    * 
    * @param pServers
    *           list of servers
    * @return host connections
    */
   private java.util.List<HostConnection> getSelectedHostConnections( final java.util.List<ServerConnection> pServers )
   {
      java.util.List<HostConnection> ret = new ArrayList<HostConnection>();
      for( ServerConnection holder : pServers )
      {
         // A server with a selected host contributes only that host, otherwise all of its hosts; a
         // failover server with three hosts and no selection gives three.
         HostConnection sel = holder.getSelectedHostConnection();
         if( sel != null )
            ret.add( sel );
         else
            ret.addAll( holder.getHostConnections() );
      }
      return ret;
   }

   /**
    * Get the selected servers
    * 
    * @return server connections
    */
   private java.util.List<ServerConnection> getSelectedServerConnections()
   {
      java.util.List<ServerConnection> ret = new ArrayList<ServerConnection>();
      // Walks view rows in order, so the list follows the table's display order.
      for( int i = 0; i < table.getRowCount(); i++ )
         if( table.getSelectionModel().isSelectedIndex( i ) )
         {
            ServerConnection h = getServerConnection( i );
            if( h != null )
               ret.add( h );
         }
      return ret;
   }
}
