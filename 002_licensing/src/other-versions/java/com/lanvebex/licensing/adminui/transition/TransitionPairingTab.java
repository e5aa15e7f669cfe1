/*
 * Shows an admin tab that lists the transition pairs of a chosen host connection in a sortable
 * three-column table and lets the user edit each pair's v5User before sending the list back.
 * refreshUI rebuilds the top bar around the shared server combo. When the host is connected and
 * has the TransitionPairing ability, it fetches the pairs and registered V6 ids into
 * TransitionPairingModel. Edits pass through TransitionPairingCellEditor into the model's
 * setValueAt, which flags case-insensitive duplicate user names and enables Save; saveAction then
 * sends the rows that have a user name. The table, editor and popup map view rows to model rows
 * through the TableSorter.
 */
package com.lanvebex.licensing.adminui.transition;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel;
import com.lanvebex.licensing.admin.interfaces.IGetTransitionPairs;
import com.lanvebex.licensing.admin.interfaces.ISetTransitionPairs;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUITab;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.adminui.LookAndFeelProperties;
import com.lanvebex.licensing.adminui.PopupTrigger;
import com.lanvebex.licensing.adminui.swing.TextField;
import com.lanvebex.licensing.adminui.table.TableSorter;
import com.lanvebex.licensing.data.V5V6Pair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public final class TransitionPairingTab extends AdminUITab implements ActionListener
{
    /**
     * The three icons are created in buildUI, so every field here is null until buildUI has run.
     */
    ImageIcon disconnectedIcon;
    ImageIcon notYetConnectedIcon;
    ImageIcon connectedIcon;
    /**
     * Indexed directly by V5V6Pair.status: 0 not yet paired, 1 unpaired, 3 paired, and slot 2 is
     * null, so rows with status 2 show no icon.
     */
    ImageIcon[] statusIcons;
    
    /**
     * Parallel to statusIcons and indexed by the same status value; slot 2 is null, so status-2
     * rows get no tooltip.
     */
    static final String[] tooltips =
    {
        AdminMain.getNls("TransitionPairing.Status.NotYetPaired.ShortHelp"),
        AdminMain.getNls("TransitionPairing.Status.Unpaired.ShortHelp"),
        null, 
        AdminMain.getNls("TransitionPairing.Status.Paired.ShortHelp")
    };
    
    static final String[] ColumnIdentifiers =
    {
        "Status",
        "V6InternalId",
        "V5UserName"
    };
    
    /**
     * Header titles, one per entry of ColumnIdentifiers and in the same order, filled once when
     * the class loads.
     */
    static final String[] NLSNames;
    
    static 
    {
        NLSNames = new String[ColumnIdentifiers.length];
                
        for ( int i = 0; i < NLSNames.length; i++ )
        {
            // The resource key is built from the identifier, for example
            // "TransitionPairing.Column.Status.Title" for the first column.
            NLSNames[i] = AdminMain.getNls("TransitionPairing.Column." + ColumnIdentifiers[i] + ".Title");
        }
    }
    
    HostConnection currentHostConnection;
    Box topPanel;
    JComboBox<HostConnection> serverCombo;
    JButton save;
    JButton refresh;
    TableSorter sorter;
    TransitionPairingTable v5v6PairTable;
    TransitionPairingModel transitionPairingModel;
    JPopupMenu popupMenu;
    JMenuItem editMenuItem;
    /**
     * editRow and editCol are set by popup from the mouse point and read when the Edit menu item
     * fires, so they hold view coordinates of the last right-clicked cell.
     */
    int editRow;
    int editCol;
    
    /**
     * Fixes the combo's preferred and maximum size to its minimum width plus 5 pixels, so the
     * horizontal Box does not stretch it across the top bar.
     */
    private static void adjustComboSize( JComboBox<HostConnection> combo )
    {
        Dimension newSize = new Dimension( combo.getMinimumSize().width + 5, combo.getPreferredSize().height );

        combo.setPreferredSize( newSize );
        combo.setMaximumSize( newSize );
    }

    public TransitionPairingTab( AdminMain mainFrame ) 
    {
        super( mainFrame, "TransitionPairing" );
    }
    
    @Override
    public boolean isVisibleByDefault()
    {
       return false;    
    }
    
    @Override
    public void updateUI()
    {
        super.updateUI();
        
        // updateUI can run before buildUI has created the widgets; the null check skips refreshUI
        // until serverCombo exists.
        if (serverCombo != null)
        {
            refreshUI();
        }
    }

    @Override
    public void buildUI()
    {
        disconnectedIcon = AdminMain.createImageIcon("unpaired.png");
        notYetConnectedIcon = AdminMain.createImageIcon("notYetPaired.png");
        connectedIcon = AdminMain.createImageIcon("paired.png");
        statusIcons = new ImageIcon[] 
        {
            notYetConnectedIcon,
            disconnectedIcon,
            null, 
            connectedIcon 
        };
        // The combo comes from the shared server collection. The current connection is selected in
        // it before the table is built, so the listener added first may see that selection.
        serverCombo = getServerCollection().getServerCombo();
        serverCombo.addActionListener( this );
        serverCombo.setSelectedItem( currentHostConnection );
        save = new JButton( getNls("Save.Title") );
        save.setName("Save");
        save.addActionListener( this );
        refresh = new JButton( getNls("Refresh.Title") );
        refresh.setName("Refresh");
        refresh.addActionListener( this );
        transitionPairingModel = new TransitionPairingModel();
        sorter = new TableSorter( transitionPairingModel);
        v5v6PairTable = new TransitionPairingTable( sorter );
        sorter.setTable(v5v6PairTable);
        v5v6PairTable.setName("TransitionPairingTable");
        v5v6PairTable.setShowVerticalLines( false );
        v5v6PairTable.setShowHorizontalLines( false );
        v5v6PairTable.setFillsViewportHeight( true );
        JTableHeader header = v5v6PairTable.getTableHeader();
        header.setName("TransitionPairingTableHeader");
        // Column reordering is turned off because the renderer, the editor check and popup compare
        // view column indices with 0 and 2 directly.
        header.setReorderingAllowed( false );
        
        TableColumnModel tableColumnModel = header.getColumnModel();
        int nb = transitionPairingModel.getColumnCount();

        for ( int i = 0; i < nb; i++ )
        {
            TableColumn tableColumn = tableColumnModel.getColumn(i);
            // Each column gets its identifier ("Status", "V6InternalId", "V5UserName") so it can
            // be looked up by name rather than by position.
            tableColumn.setIdentifier(transitionPairingModel.getColumnIdentifier(i));
        }
        
        // The status column is bounded by the header text width plus 10 and the icon width plus 2.
        // For example, a 36-pixel header and a 16-pixel icon give 46 and 18, so the column may
        // range from 18 to 46 pixels.
        int width = v5v6PairTable.getFontMetrics( v5v6PairTable.getFont() ).stringWidth(tableColumnModel.getColumn(0).getHeaderValue().toString()) + 10;
        int icon = connectedIcon.getIconWidth() + 2;
        
        v5v6PairTable.getColumnModel().getColumn(0).setMinWidth(Math.min(width, icon));
        v5v6PairTable.getColumnModel().getColumn(0).setMaxWidth(Math.max(width, icon));

        topPanel = Box.createHorizontalBox();
        topPanel.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
        topPanel.add( serverCombo );
        setLayout ( new BorderLayout () );
        setBorder( new EtchedBorder() );
        add( topPanel, BorderLayout.NORTH );
        add( new JScrollPane( v5v6PairTable ) );
        popupMenu = new JPopupMenu();
        popupMenu.setName("Context");
        editMenuItem = createPopupMenuItem( popupMenu, "Edit", "PopupMenu.Edit.Title", null, this );
        // A right-click trigger on the table calls popup with the mouse point, which opens the
        // Edit menu for cells in column 2.
        v5v6PairTable.addMouseListener( new PopupTrigger( v5v6PairTable, this::popup ) );
    }

    @Override
    public void setNotActive()
    {
        // The editor is the instance that TransitionPairingTable registers for String cells, so
        // the cast holds for this table.
        TransitionPairingCellEditor cellEditor = (TransitionPairingCellEditor) v5v6PairTable.getDefaultEditor(String.class);
        
        // An edit still in progress is committed first, so the typed value reaches the model
        // before the unsaved-changes check below.
        if (cellEditor.editorComponent.isValid())
        {
            cellEditor.stopCellEditing();
        }
        
        // Save is enabled only after a changed value, so the prompt appears only then; 0 is the
        // YES answer of the yes/no dialog.
        if (save.isEnabled() && 0 == JOptionPane.showConfirmDialog( AdminMain.getFrame(), getNls("OptionPane.Text"), getNls("OptionPane.Title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE))
        {
            saveAction();
        }
        
        // Sorting state and rows are dropped when the tab is left, so the next refreshUI starts
        // from an empty model.
        sorter.clearSortingState();
        transitionPairingModel.clear();
    }
    
    @Override
    public void refreshUI()
    {
        // Save stays disabled until an edit changes a user name, and Refresh until the fetch task
        // below has filled the model.
        save.setEnabled(false);
        refresh.setEnabled(false);
        // The listener is removed from the old combo before it is replaced, so the shared combo
        // never carries this tab as a listener twice.
        serverCombo.removeActionListener( this );
        serverCombo = getServerCollection().getServerCombo();
        adjustComboSize( serverCombo );
        // refreshConnection picks the connection to use from the previous one and the combo; the
        // result may be null, which the check below handles.
        currentHostConnection = AdminMain.refreshConnection( currentHostConnection, serverCombo );
        serverCombo.addActionListener( this );
        // The bar is rebuilt from scratch each time, so the state label from an earlier fetch does
        // not pile up.
        topPanel.removeAll();
        topPanel.add( serverCombo );
        topPanel.add( Box.createHorizontalStrut( 20 ) );

        if ( null != currentHostConnection && currentHostConnection.isConnected() && currentHostConnection.hasAbility(IAdminChannel.Abilities.TransitionPairing) )
        {
            // In read-only mode the model refuses every edit, so isCellEditable and the popup's
            // Edit item both stay off.
            transitionPairingModel.setReadOnly(currentHostConnection.isReadOnlyMode());
            currentHostConnection.executeTask( () ->
            {
                sorter.clearSortingState();
                transitionPairingModel.clear();

                IGetTransitionPairs request = getMessageFactory().createMessage( IGetTransitionPairs.class );
                IGetTransitionPairs reply = currentHostConnection.executeMessage( request );
                // fill replaces all rows with the fetched pairs and adds an empty row for each
                // registered id that no pair uses.
                transitionPairingModel.fill(reply.getPairs(), reply.getRegisteredV6Ids());
                // The label shows the number of fetched pairs, not the number of table rows, so
                // the empty rows added for unpaired ids are not counted.
                topPanel.add( new JLabel( getNls("CurrentState.Text", reply.getPairs().size()) ) );
                refresh.setEnabled(true);
            } );
        } 
        
        topPanel.add( Box.createHorizontalGlue() );
        topPanel.add( save );
        topPanel.add( refresh );   
        invalidate();
        validate();
        repaint();
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        if ( e.getSource() == serverCombo )
        {
            HostConnection hostConn = (HostConnection) serverCombo.getSelectedItem();
            
            // Reselecting the current connection, or a null selection, is ignored, so the table is
            // not reloaded needlessly.
            if ( null != hostConn && hostConn != currentHostConnection )
            {
                currentHostConnection = hostConn;
                // setNotActive commits the open edit, asks whether to save pending changes and
                // clears the table before refreshUI loads the newly selected host.
                setNotActive();
                refreshUI();
            }
        }
        else if ( e.getSource() == save )
        {
            saveAction();
            refreshUI();
        }
        else if ( e.getSource() == refresh )
        {
            refreshUI();
        }
        else if ( e.getSource() == editMenuItem )
        {
            // editCellAt fails for cells the model marks as not editable; focus moves to the
            // editor only when editing really started.
            if ( v5v6PairTable.editCellAt(editRow, editCol) ) 
                v5v6PairTable.getEditorComponent().requestFocus();
        }
    }
    
    private final void saveAction()
    {
        // The pairs are extracted before the task is queued, so the request sends the rows as they
        // stood when Save was pressed.
        List<V5V6Pair> pairs = transitionPairingModel.extract();
        
        currentHostConnection.executeTask( () ->
        {
            ISetTransitionPairs request = getMessageFactory().createMessage( ISetTransitionPairs.class );
            request.setPairs(pairs);
            currentHostConnection.executeMessage( request );
        } );
    }
    
    /**
     * Holds one TransitionPairingRow per table row in model order; view order comes from the
     * TableSorter that wraps this model.
     */
    class TransitionPairingModel extends AbstractTableModel
    {
        final List<TransitionPairingRow> rows;
        /**
         * Set from the host connection on each refresh; when true, no cell is editable.
         */
        boolean readOnlyMode;
        
        public TransitionPairingModel()
        {
            super();
            this.rows = new ArrayList<>();
        }
        
        public void clear()
        {
            rows.clear();
        }
        
        public void setReadOnly( boolean readOnly )
        {
            this.readOnlyMode = readOnly;
        }
        
        @Override
        public String getColumnName( int col)
        {
            return NLSNames[col];
        }
        
        public String getColumnIdentifier( int col )
        {
            return ColumnIdentifiers[col];
        }
        
        /**
         * Keeps only rows whose v5User is non-null and non-empty, so the empty rows added for
         * unpaired ids are left out unless a name was typed into them.
         */
        public List<V5V6Pair> extract()
        {
            List<V5V6Pair> extractedData = new ArrayList<>();
            
            for (TransitionPairingRow tableRow : rows )
            {
                if (tableRow.pair.v5User != null && ! tableRow.pair.v5User.isEmpty())
                {
                    extractedData.add(tableRow.pair);
                }
            }
            
            return extractedData;
        }
        
        /**
         * Expects non-null lists; the pairs come first in server order, followed by the unpaired
         * registered ids in the order of registeredV6Ids.
         */
        public void fill(final List<V5V6Pair> v5v6Pairs, final List<String> registeredV6Ids )
        {
            rows.clear();
            String[] registeredIds = registeredV6Ids.toArray( new String[registeredV6Ids.size()] );
            // The copy serves as a checklist: each slot whose id appears in a pair is nulled, and
            // the entries left non-null are the unmatched ids.
            String[] unmatchedIds = registeredIds.clone();
            
            for (V5V6Pair fileRow : v5v6Pairs)
            {
                rows.add(new TransitionPairingRow(fileRow));
                // Arrays.binarySearch expects registeredIds in ascending order. A negative result
                // means the id was not found and nothing is marked; a second pair with the same id
                // nulls the same slot again.
                int v6IdRow = Arrays.binarySearch(registeredIds, fileRow.v6Id);
                
                if (v6IdRow >= 0)
                {
                    unmatchedIds[v6IdRow] = null;
                }
            }
            
            // Registered V6 ids without a pair get an empty, unpaired row
            for (String unmatchedId : unmatchedIds)
            {
                if (unmatchedId != null)
                {
                    V5V6Pair v5v6Pair = new V5V6Pair();
                    
                    v5v6Pair.v5User = "";
                    v5v6Pair.v6Id = unmatchedId;
                    // Status 2 maps to the null icon and tooltip slots, so these filler rows show
                    // a blank status cell.
                    v5v6Pair.status = 2;
                    rows.add(new TransitionPairingRow(v5v6Pair));
                }
            }
        }
        
        @Override
        public Class<?> getColumnClass(int columnIndex) 
        {
            // Icon.class lets JTable's default renderer draw column 0 as an image, and
            // String.class routes column 2 to the String editor registered by
            // TransitionPairingTable.
            return columnIndex == 0 ? Icon.class : String.class;
        }

        @Override
        public boolean isCellEditable( int rowIndex, int columnIndex )
        {
            if (readOnlyMode || rowIndex >= rows.size())
            {
                return false;
            }
            
            // Only the v5User column can be edited, and never on rows whose status is 3; for
            // example, a status-2 filler row can be edited but a paired row cannot.
            return columnIndex == 2 && rows.get(rowIndex).pair.status != 3;
        }

        @Override
        public int getRowCount()
        {
            return rows.size();
        }

        @Override
        public int getColumnCount()
        {
            return 3;
        }

        @Override
        public Object getValueAt( int rowIndex, int columnIndex )
        {
            Object value = null;
            
            if (rowIndex < rows.size())
            {
                TransitionPairingRow tableRow = rows.get(rowIndex);
                
                if (columnIndex == 0)
                {
                    // Status is used as an array index, so it must lie between 0 and 3.
                    value = statusIcons[tableRow.pair.status];
                }
                else if (columnIndex == 1)
                {
                     value = tableRow.pair.v6Id;
                }
                else
                {
                    if (tableRow.error)
                    {
                        // Rows in error show their name in red HTML followed by the error text.
                        // The editor therefore reads the raw name from the row instead of this
                        // display value.
                        value = "<html><font color=\"red\">" + tableRow.pair.v5User + "&nbsp;&nbsp;&nbsp;" + "<B>" + tableRow.errorString + "</B>" + "</font></html>";
                    }
                    else
                    {
                        value = tableRow.pair.v5User;
                    }
                }
            }
            
            return value;
        }
        
        @Override
        public void setValueAt( Object value, int rowIndex, int columnIndex )
        {
            if (rowIndex < rows.size())
            {
                if (columnIndex == 2)
                {
                    TransitionPairingRow tableRow = rows.get(rowIndex);
                    // The value is trimmed before any comparison, so " Bob " is stored and checked
                    // as "Bob".
                    String newV5User = String.valueOf(value).trim();
                    
                    tableRow.error = false;
                    
                    if (!newV5User.isEmpty())
                    {
                        // Duplicate check: the new name conflicts with the first other row that is
                        // not itself in error and has the same name, ignoring case. For example,
                        // rows X with "bob" and Y with "" and typing "Bob" into Y marks Y "already
                        // paired with" X's v6Id.
                        for (TransitionPairingRow who : rows)
                        {
                            if (who != tableRow && !who.error && newV5User.equalsIgnoreCase(who.pair.v5User))
                            {
                                tableRow.error = true;
                                tableRow.errorString = "already paired with " + who.pair.v6Id;
                                break;
                            }
                        }
                    }
                    
                    // Once enabled, Save stays enabled; otherwise it turns on only when the name
                    // really changed, ignoring case, so retyping "bob" as "BOB" does not enable
                    // it.
                    boolean makeSaveButtonActive = save.isEnabled() || ! newV5User.equalsIgnoreCase(tableRow.pair.v5User);
                    
                    tableRow.pair.v5User = newV5User;
                    // Any edit resets the row to status 0, the not-yet-paired icon and tooltip.
                    tableRow.pair.status = 0;
                    
                    // Re-check rows in error: clear those whose conflict is gone
                    for (TransitionPairingRow other : rows)
                    {
                        if (other.error)
                        {
                            boolean stillError = false;
                            
                            for (TransitionPairingRow stillOther : rows)
                            {
                                if (stillOther != other && !stillOther.error && stillOther.pair.v5User.equalsIgnoreCase(other.pair.v5User))
                                {
                                    stillError = true;
                                    other.errorString = "already paired with " + stillOther.pair.v6Id;
                                    break;
                                }
                            }
                            
                            if (! stillError)
                            {
                                other.error = false;
                            }
                        }
                    }
                    
                    save.setEnabled(makeSaveButtonActive);
                    repaint();
                }
            }
        }
    }
    
    /**
     * Pairs a V5V6Pair with the duplicate-name state that setValueAt keeps; errorString is
     * meaningful only while error is true.
     */
    private static class TransitionPairingRow
    {
        public V5V6Pair pair;
        public String errorString;
        public boolean error;
        
        public TransitionPairingRow(V5V6Pair pair)
        {
            this.pair = pair;
        }
    }
    
    private static class TransitionPairingTable extends JTable
    {
        /**
         * One editor per table, registered for String cells, which in this model means column 2
         * and column 1.
         */
        TransitionPairingCellEditor editor = new TransitionPairingCellEditor();
        
        public TransitionPairingTable(TableModel tableModel)
        {
            super(tableModel);
            setDefaultEditor( String.class, editor );
        }
        
        @Override
        public Component prepareRenderer( TableCellRenderer renderer, int rowIndex, int columnIndex )
        {
            Component comp = super.prepareRenderer( renderer, rowIndex, columnIndex );

            // Selection colours apply to selected rows only when the cell is in neither the
            // editing row nor the editing column; other cells get alternating stripes by view row.
            if ( getSelectionModel().isSelectedIndex( rowIndex ) && rowIndex != getEditingRow() && columnIndex != getEditingColumn() )
            {
                comp.setForeground( getSelectionForeground() );
                comp.setBackground( getSelectionBackground() );
            }
            else
            {
                comp.setForeground( getForeground() );
                comp.setBackground( rowIndex % 2 == 0 ? LookAndFeelProperties.tableRowEvenColor : LookAndFeelProperties.tableRowOddColor );
            }

            try
            {
                ((JComponent) comp).setToolTipText( tooltips[getTransitionPairingRow(rowIndex).pair.status] );
            }
            catch ( Exception e )
            {
            }

            return comp;
        }
        
        /**
         * Converts a view row to a model row through the sorter and returns null when the model
         * row is out of range, for example right after the model has been cleared.
         */
        public TransitionPairingRow getTransitionPairingRow(int rowIndex)
        {
            TransitionPairingRow rowValue = null;
            int modelRowIndex = rowIndex;
            TableSorter sorter = (TableSorter) getModel();
            modelRowIndex = sorter.viewToModel( rowIndex );
            TransitionPairingModel tableModel = (TransitionPairingModel) sorter.getTableModel();
            rowValue = null;
            
            if (modelRowIndex < tableModel.rows.size())
            {
                rowValue = tableModel.rows.get(modelRowIndex);
            }
            
            return rowValue;
        }
    }
    
    static class TransitionPairingCellEditor extends AbstractCellEditor implements TableCellEditor
    {        
    	final JTextField editorComponent;
        boolean editStarted;
        boolean editStopped;
                         
        public TransitionPairingCellEditor()
        {
            editorComponent = new TextField("Editor", "", 0,
            		this::focusConsumer, null, null);
        }

        @Override
        public Object getCellEditorValue()
        {
            return editorComponent.getText();
        }
        
        @Override
        public Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int rowIndex, int columnIndex )
        {
            String v5User = String.valueOf(value);
            TransitionPairingRow tableRow = null;
            
            if (table instanceof TransitionPairingTable)
            {
                TransitionPairingTable pairingTable = (TransitionPairingTable) table;
                
                tableRow = pairingTable.getTransitionPairingRow(rowIndex);
            }
            
            if (tableRow != null)
            {
                // An empty name is prefilled with the row's v6Id, so the user starts from that id
                // instead of a blank field.
                v5User = tableRow.pair.v5User.isEmpty() ? tableRow.pair.v6Id : tableRow.pair.v5User;
            }
            
            editorComponent.setBorder(new LineBorder( Color.black ));
            editorComponent.setText( v5User );
            return editorComponent;
        }
        
        @Override
        public boolean isCellEditable( EventObject e )
        {
            if ( e instanceof MouseEvent )
            {
                // Mouse edits need a double click, while key presses and the Edit menu's
                // editCellAt start editing at once.
                return ((MouseEvent) e).getClickCount() >= 2;
            }

            return true;
        }

        @Override
        public boolean stopCellEditing()
        {
            // Marks editing as stopped before committing, so the focus loss that follows does not
            // call stopCellEditing a second time.
            editStopped = true;
            return super.stopCellEditing();
        }

        /**
         * Commits the edit when the text field loses focus, but only if focus was gained first and
         * the edit has not already been stopped or cancelled.
         */
        private void focusConsumer( JTextField source, boolean gain)
        {
            if ( gain )
            {
                editStarted = true;
                editStopped = false;
            }
            else if ( editStarted && ! editStopped )
            {
                stopCellEditing();
            }
        }
    }
    
    public void popup( Point p )
    {
        editRow = v5v6PairTable.rowAtPoint(p);
        editCol = v5v6PairTable.columnAtPoint(p);

        // The menu opens only over a real row in the v5User column; other clicks do nothing.
        if ( editRow != -1 && editCol == 2)
        {
            ListSelectionModel model = v5v6PairTable.getSelectionModel();

            // A right-click on an unselected row replaces the selection with that row, while a
            // click inside an existing selection keeps it.
            if ( !model.isSelectedIndex( editRow ) )
            {
                model.clearSelection();
                model.addSelectionInterval( editRow, editRow );
            }

            TransitionPairingRow tableRow = v5v6PairTable.getTransitionPairingRow(editRow);
            
            // Edit is offered on the same terms as isCellEditable: not in read-only mode and not
            // for a status-3 row.
            editMenuItem.setEnabled(! transitionPairingModel.readOnlyMode && tableRow.pair.status != 3);
            // The popup is not part of the tab's component tree, so it is refreshed on its own to
            // pick up look-and-feel changes before it is shown.
            SwingUtilities.updateComponentTreeUI( popupMenu );
            popupMenu.show( v5v6PairTable, p.x, p.y );
        }
    }
}
