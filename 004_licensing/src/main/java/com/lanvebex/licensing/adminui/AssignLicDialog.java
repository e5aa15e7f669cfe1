/*
 * Runs a modal Swing dialog in which an administrator builds or edits the entries of an
 * authorization rule: user names, host names, IP ranges and their groups, with a license quantity
 * for quota-style rules. A constructor fixes the rule type and, when given an existing list, seeds
 * hashSelToken with that list's items. showDialog then asks the server for the current
 * authorizations and per-entry usage, builds the panes and blocks until the dialog closes. The Add
 * and Remove buttons move entries between the candidate map hashToken, the selected map
 * hashSelToken and the removal map hashDelToken, while RuleTableModel mirrors the selection on
 * screen. After showDialog returns, callers read isOKSelected and getListItems, and validRule
 * writes the selected and removed IDs into the TokenInfo list links.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IGetAuthorizations;
import com.lanvebex.licensing.admin.interfaces.IGetUsagePerAuthorization;
import com.lanvebex.licensing.authorization.AuthorizationListAdminView;
import com.lanvebex.licensing.authorization.AuthorizationListItem;
import com.lanvebex.licensing.authorization.AuthorizationListItemRow;
import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.FilterItemAdminView;
import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.authorization.IPRangeGroupAdminView;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * The same instance listens to the OK, Cancel, Add and Remove buttons, to the filter-kind combo
 * box and to the sorter's table events. buildCenterPane and showDialog register it on each of
 * these, and the OK and Cancel handlers unregister it from the sorter before disposing the window.
 */
public class AssignLicDialog extends AdminUIDialog implements ActionListener, TableModelListener
{
   /**
    * Places the rule model behind a TableSorter. The override only forwards to the superclass, so
    * sorting and index mapping are whatever TableSorter provides.
    */
   private static class RuleTableSorter extends TableSorter
   {
      public RuleTableSorter(RuleTableModel model)
      {
         super(model);
      }

      public void fireTableDataChanged()
      {
         super.fireTableDataChanged();
      }
   }

   /**
    * Set to true by the OK handler and to false by Cancel. Closing the window by its frame goes
    * through DISPOSE_ON_CLOSE rather than actionPerformed, so the field keeps its default of
    * false.
    */
   private boolean                                        okSelected;

   private JDialog                                        dialog;

   /**
    * The list being edited, or null for a new rule. When it is null, setAvailableList fetches no
    * usage, the table starts empty and validRule returns without doing anything.
    */
   private AuthorizationListAdminView                     _data;

   /**
    * Usage counts in the same order as _data.getItems(). The array stays null unless usage was
    * requested, a list exists and the server supports the lookup. buildCenterPane drops the Inuse
    * column whenever it is null.
    */
   private int[]                                          inuseLicenses;

   private JPanel                                         midPane;

   /**
    * Chooses which kind of filter the candidate list shows. The text of its selected element is
    * compared in addItemInUseBox against the localized type strings.
    */
   private JComboBox<ComboBoxListElement>                              _selBox;

   /**
    * Exists only for LIMIT, RESERVE and COMPOSITE rules. It is read through getLicenseNumber and
    * cleared after each accepted entry.
    */
   private JTextField                                     numFeat;

   /**
    * Holds the candidate names for the current filter kind. It always begins with an empty entry,
    * which the Add handler rejects with an alert.
    */
   private JComboBox<String>                                        _useBox;

   /**
    * Scratch list used to sort the candidate names before they go into _useBox. It is cleared and
    * refilled on every refresh.
    */
   private ArrayList<String>                              _useList;

   /**
    * Created only for COMPOSITE rules. It decides whether each added entry reserves or limits
    * licenses; see getCompositeType.
    */
   private JComboBox<ComboBoxListElement>                              _compoBox;

   private JButton                                        _addButton;

   private JButton                                        _remButton;

   private JTable                                         table;

   private RuleTableSorter                                sorter;

   private RuleTableModel                                 ruleModel;

   /**
    * Used only for the dialog title. The multi-feature constructor stores a comma-joined list of
    * feature names here.
    */
   private String                                         _feature;

   private String                                         _editorName;

   /**
    * Drives the intro text, the presence of the quantity field and the composite box, the visible
    * columns and the branch the Add handler takes.
    */
   private RuleType                                       _type;

   /** Consumed in use licenses */
   private boolean                                        _consumed;

   /**
    * Source of all server requests. It is also queried for read-only mode, which disables OK and
    * Add and makes the Add and Remove handlers skip their changes.
    */
   private HostConnection                                 _server;

   private JButton                                        butOk;

   private JButton                                        butCancel;

   /**
    * True when the list holds user names or user-name groups. The Add handler refuses any entry
    * whose user/non-user kind differs from this value, so a single list never mixes users with
    * hosts or IP ranges.
    */
   private boolean                                        isUserType;

   /**
    * True while no entry has fixed isUserType yet. The first entry accepted by Add sets isUserType
    * and clears this flag.
    */
   private boolean                                        empty;

   /**
    * Candidates keyed by display name, rebuilt by every addItemInUseBox call; the Add handler
    * looks up the chosen name here. Because the key is the name, two candidates from different
    * categories that share a name occupy one slot, and the category filled later overwrites the
    * earlier one.
    */
   private final Map<String, AuthorizationListItem> hashToken   = new HashMap<String, AuthorizationListItem>();

   /** Hashtable of token selected for this rule */
   private final Map<UID, AuthorizationListItem>    hashSelToken = new HashMap<UID, AuthorizationListItem>();

   /** Hashtable of token to removed from this rule */
   private final Map<String, AuthorizationListItem> hashDelToken = new HashMap<String, AuthorizationListItem>();

   /** Row number of the item to remove */
   private int                                            _row2del;

   /** Manager of authorization list */
   private TokenInfo                                      _info;

   /**
    * Table that colours a row's usage cell red when the model reports more licenses in use than
    * assigned, and black otherwise.
    */
   private class AssignLicTable extends JTable
   {
      /**
       * Construct a new table using the provided model
       * @param model Table model
       */
      public AssignLicTable(TableModel model)
      {
         super(model);
      }

      @Override
      public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex)
      {
         Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);

         // Highlight overused licences in red
         if (c != null)
         {
            // Both indexes are mapped back to the model. The column goes through the column model
            // because Quantity or Inuse may have been removed from the view, and the row goes
            // through the sorter because sorting reorders rows. The explicit black in the else
            // branch matters because renderer components are reused from cell to cell.
            if (convertColumnIndexToModel(vColIndex) == 3 && ruleModel.isInuseInExcess(sorter.viewToModel(rowIndex)))
               c.setForeground(Color.RED);
            else
               c.setForeground(Color.BLACK);
         }

         return c;
      }

   }

   /*
    * Constructors
    */

   /**
    * Constructs a dialogbox to add a filter into an authorization list.
    * @param main Main window
    * @param editorName Name of the token being edited
    * @param feature Name of the selected feature
    * @param connection HostConnection to the server
    * @param type Type of rule to add
    */
   public AssignLicDialog(
      AdminMain main,
      String editorName,
      String feature,
      TokenInfo info,
      int count,
      HostConnection connection,
      RuleType type)
   {
      // The rule type comes straight from the caller and no list is attached. hashSelToken
      // therefore starts empty, and OK stays disabled until an entry is added.
      super(main, "AssignLic");
      _feature = feature;
      _server = connection;
      _data = null;
      _type = type;
      _info = info;
      empty = true;
      _editorName = editorName;
   }

   /**
    * Constructs a dialogbox to add filters into an authorization list.
    * @param main Main window
    * @param editorName Name of the token being added
    * @param connection HostConnection to the server
    * @param type Type of rule to add
    * @param info Manager of authorization list
    */
   public AssignLicDialog(AdminMain main, String editorName, HostConnection connection, TokenInfo info, RuleType type)
   {
      // Same setup as the feature constructor but with no feature name, so showDialog titles the
      // dialog with editorName.
      super(main, "AssignLic");
      _feature = null;
      _server = connection;
      _info = info;
      _type = type;
      empty = true;
      _editorName = editorName;
   }

   /**
    * Constructs a dialogbox to add a filter into an authorization list.
    * @param main Main window
    * @param editorName Name of the token being edited
    * @param feature Name of the selected feature
    * @param connection HostConnection to the server
    * @param data Signature rules selected for that provision rule
    * @param consumed True if in use licenses are to be shown, otherwise false
    */
   public AssignLicDialog(
      AdminMain main,
      String editorName,
      String feature,
      TokenInfo info,
      int quantity,
      HostConnection connection,
      TokenAdminView data,
      boolean consumed)
   {
      super(main, "AssignLic");
      _feature = feature;
      _server = connection;
      _info = info;
      _consumed = consumed;

      // OfflineRestrictionsAdminView is tested before the general list type because it is stored
      // in _data and must be handled first. Its branch leaves empty set to true and isUserType
      // unset, so the first entry added through the dialog decides the user/non-user kind.
      if (data != null)
      {
         if (data instanceof OfflineRestrictionsAdminView)
         {
            _data = (OfflineRestrictionsAdminView) data;
            _type = _data.getRuleType();

            for (final AuthorizationListItem tokenItem : _data.getItems())
            {
               FilterItemAdminView token = (FilterItemAdminView) tokenItem.getToken();
               hashSelToken.put(token.getId(), tokenItem);
            }
         }
         else if (data instanceof AuthorizationListAdminView)
         {
            _data = (AuthorizationListAdminView) data;
            _type = _data.getRuleType();
            // For an ordinary list the first item fixes isUserType. If the list has no items,
            // empty is still cleared and isUserType keeps its default false, so only host and IP
            // entries can then be added.
            empty = false;

            boolean first = true;

            for (final AuthorizationListItem tokenItem : _data.getItems())
            {
               FilterItemAdminView token = (FilterItemAdminView) tokenItem.getToken();

               if (first)
               {
                  isUserType = token.isUserType();
                  first = false;
               }

               hashSelToken.put(token.getId(), tokenItem);
            }
         }
         else
         {
            // Empty authorization list
            _data = null;
            _type = RuleType.ALLOW;
            empty = true;
         }
      }
      else
         _type = RuleType.ALLOW;

      _editorName = editorName;
   }

   /**
    * Constructs a dialogbox to add a filter into an authorization list.
    * @param main Main window
    * @param editorName Name of the token being edited
    * @param connection HostConnection to the server
    * @param info Manager of authorization list
    * @param data Authorization list being edited
    */
   public AssignLicDialog(AdminMain main, String editorName, HostConnection connection, TokenInfo info, TokenAdminView data)
   {
      // Mirrors the constructor with a feature but has no offline-restrictions branch and forces
      // _consumed to false. Usage is therefore never fetched for lists opened this way.
      super(main, "AssignLic");
      _feature = null;
      _server = connection;
      _info = info;
      _consumed = false;

      if (data != null)
      {
         if (data instanceof AuthorizationListAdminView)
         {
            _data = (AuthorizationListAdminView) data;
            _type = _data.getRuleType();
            empty = false;

            boolean first = true;

            for (final AuthorizationListItem tokenItem : _data.getItems())
            {
               FilterItemAdminView token = (FilterItemAdminView) tokenItem.getToken();

               if (first)
               {
                  isUserType = token.isUserType();
                  first = false;
               }

               hashSelToken.put(token.getId(), tokenItem);
            }
         }
         else
         {
            // Empty authorization list
            _data = null;
            _type = RuleType.ALLOW;
            empty = true;
         }
      }
      else
         _type = RuleType.ALLOW;

      _editorName = editorName;
   }

   public AssignLicDialog(
      AdminMain main,
      List<String> listFeat,
      List<String> listCompo,
      TokenInfo info,
      HostConnection connection,
      RuleType type)
   {
      super(main, "AssignLic");

      _server = connection;
      _type = type;
      _info = info;
      empty = true;

      // Builds a title prefix in which every feature name is followed by ", ". For example,
      // ["A","B"] gives "A, B, ", and showDialog then produces the title "A, B,  - " followed by
      // the localized title.
      _feature = new String();

      for (int i = 0; i < listFeat.size(); i++)
      {
         _feature = _feature.concat(listFeat.get(i));
         _feature = _feature.concat(", ");
      }
   }

   /*
    * Public methods
    */

   public RuleType getRuleType()
   {
      return _type;
   }

   public TokenInfo getTokenInfo()
   {
      return _info;
   }

   /**
    * Set the list being edited
    * @param list
    */
   public void setList(FeatureAuthorizationListAdminView list)
   {
      // Replaces the edited list, and it must be called before showDialog for the table and usage
      // lookup to use it. hashSelToken is not reseeded here; setAvailableList later merges in the
      // server's copy of this list's items.
      _data = list;
   }

   /**
    * Display the dialog
    */
   public void showDialog()
   {
      // Create content 

      JPanel topPane = null, bottomPane = null;

      // The title prefix prefers the feature name, then the editor name, and otherwise uses an
      // empty string, which gives a title that starts with " - ".
      String tmpName = null;

      if (_feature != null)
         tmpName = new String(_feature);
      else if (_editorName == null)
         tmpName = new String();
      else
         tmpName = new String(_editorName);

      String title = tmpName.concat(" - ").concat(getString("Title"));

      // The dialog is modal, so setVisible at the end of this method blocks until OK or Cancel
      // disposes it. Callers can then read isOKSelected and getListItems as soon as showDialog
      // returns.
      dialog = new JDialog(adminMain.getFrame(), title, true);
      dialog.setName("AssignLicDialog");
      dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      dialog.setLayout(new BorderLayout());

      Container contentPane = dialog.getContentPane();

      // Initialisation Panel

      topPane = new JPanel();
      topPane.setBorder(new EmptyBorder(20, 10, 20, 10));

      // Rule types not named below, such as NONE, leave the intro text empty.
      String intro = new String();

      // Texte intro depending on ruleType
      if (_type == RuleType.ALLOW)
         intro = intro.concat(AdminMain.getString("AssignLic.IntroAllow"));
      else if (_type == RuleType.DENY)
         intro = intro.concat(AdminMain.getString("AssignLic.IntroDeny"));
      else if (_type == RuleType.LIMIT)
         intro = intro.concat(AdminMain.getString("AssignLic.IntroLimit"));
      else if (_type == RuleType.RESERVE)
         intro = intro.concat(AdminMain.getString("AssignLic.IntroReserve"));
      else if (_type == RuleType.COMPOSITE)
         intro = intro.concat(AdminMain.getString("AssignLic.IntroCompo"));

      JLabel int_feat = new JLabel(intro);

      topPane.add(int_feat);
      contentPane.add(topPane, BorderLayout.NORTH);

      // Middle panel

      setAvailableList();
      buildCenterPane();
      contentPane.add(midPane, BorderLayout.CENTER);

      // Bottom panel

      bottomPane = new JPanel();
      bottomPane.setLayout(new FlowLayout(FlowLayout.CENTER));
      bottomPane.setBorder(new EmptyBorder(20, 10, 20, 10));

      butOk = new JButton("  OK  ");
      butOk.setName("OK");
      butOk.addActionListener(this);

      // OK starts disabled in read-only mode or when no entry is selected. Add re-enables it only
      // outside read-only mode once the table has a row, and Remove disables it again when the
      // selection becomes empty.
      if (_server.isReadOnlyMode())
         butOk.setEnabled(false);

      if (hashSelToken.size() == 0)
         butOk.setEnabled(false);

      bottomPane.add(butOk);
      butCancel = new JButton("Cancel");
      butCancel.setName("Cancel");
      butCancel.addActionListener(this);
      bottomPane.add(butCancel);
      contentPane.add(bottomPane, BorderLayout.PAGE_END);

      // The icon image for all the app
      ImageIcon img = AdminMain.createImageIcon("administrator.gif");

      // The icon is set on the main frame, not on this dialog.
      adminMain.getFrame().setIconImage(img.getImage());

      dialog.getRootPane().setDefaultButton(butOk); // Now activate Okay button

      // Initialise, pack

      dialog.setLocationRelativeTo(adminMain.getFrame());
      // The preferred size is set before pack, so pack lays the dialog out at 400 by 550.
      dialog.setPreferredSize(new Dimension(400, 550));
      dialog.pack();
      dialog.setVisible(true);
   }

   /**
    * Validate the current rule and update the list links of removed and selected tokens
    */
   public void validRule()
   {
      // Without a list there is no list ID to link the entries to, so nothing changes.
      if (_data == null)
         return;

      UID list_id = _data.getId();

      // Removals are applied before selections. If an ID appears in both maps, the final
      // putID_inListLink keeps it linked to the list.
      if (hashDelToken.size() > 0)
      {
         for (AuthorizationListItem tokenItem : hashDelToken.values())
         {
            FilterItemAdminView token = (FilterItemAdminView) tokenItem.getToken();
            _info.removeLicID_fromListLink(token.getId(), list_id);
         }
      }

      if (hashSelToken.size() > 0)
      {
         for (AuthorizationListItem tokenItem : hashSelToken.values())
         {
            FilterItemAdminView token = (FilterItemAdminView) tokenItem.getToken();
            _info.putID_inListLink(token.getId(), list_id);
         }
      }
   }

   /*
    * Methods from TableModelListener
    */

   @Override
   public void tableChanged(TableModelEvent e)
   {
      // This table listener gets all table events, including
      // the column header sort events, so just make sure the
      // users current selection is still displayed
      ListSelectionModel sel = table.getSelectionModel();

      // Walks every model row, converts it to its view index and reasserts the selection on any
      // view row that is still selected, so a sort does not visibly drop the chosen row.
      for (int i = 0; i < ruleModel.getRowCount(); i++)
      {
         int row = sorter.modelToView(i);
         if (sel.isSelectedIndex(row))
            sel.setSelectionInterval(row, row);
      }
   }

   /*
    * Methods from ActionListener
    */

   @Override
   public void actionPerformed(ActionEvent e)
   {
      Object source = e.getSource();
      if (source instanceof JComboBox)
      {
         // Changing the filter kind reloads the candidates. The null check is needed because
         // _selBox gets this listener before buildCenterPane creates _useBox, and adding the first
         // item to a combo box selects it and fires an action event.
         if (source == _selBox)
            if (_useBox != null)
               addItemInUseBox();
      }
      else if (source instanceof JButton)
      {
         if (source == butOk)
         {
            okSelected = true;
            // Detaching the listener before dispose stops tableChanged from reacting to model
            // events after the dialog has closed.
            sorter.removeTableModelListener(this);
            dialog.dispose();
         }
         else if (source == butCancel)
         {
            okSelected = false;
            sorter.removeTableModelListener(this);
            dialog.dispose();
         }
         else
         {
            if (source == _addButton)
            {
               // The blank first entry of _useBox means no candidate was chosen. That case
               // produces an alert naming the chosen filter kind instead of an addition.
               String selName = (String) _useBox.getSelectedItem();

               if (selName.isEmpty())
               {
                  String title = AdminMain.getString("AssignLic.Dialog.ChooseName");
                  String message = AdminMain.getString("AssignLic.Dialog.Name.Alert").concat(_selBox.getSelectedItem().toString());
                  JOptionPane.showMessageDialog(adminMain.getFrame(), message, title, JOptionPane.ERROR_MESSAGE);
               }
               else
               {
                  // In read-only mode nothing is added, but the candidate list is still refreshed
                  // at the end of the branch.
                  if (!_server.isReadOnlyMode())
                  {
                     // Remove token selected from remove list
                     if (hashDelToken.containsKey(selName))
                        hashDelToken.remove(selName);

                     if (_type == RuleType.LIMIT || _type == RuleType.RESERVE || _type == RuleType.COMPOSITE)
                     {
                        try
                        {
                           // The quantity is parsed first, so a bad quantity raises the quantity
                           // alert before any name check is made.
                           int token_number = getLicenseNumber();
                           AuthorizationListItem tokenItem = null;

                           if (hashSelToken.containsKey(selName))
                           {
                              String message = new String();

                              if (_type == RuleType.LIMIT)
                                 message = AdminMain.getString("AssignLic.Dialog.SelectedNameLimit");
                              else if (_type == RuleType.ALLOW)
                                 message = AdminMain.getString("AssignLic.Dialog.SelectedNameAllow");
                              else if (_type == RuleType.DENY)
                                 message = AdminMain.getString("AssignLic.Dialog.SelectedNameDeny");
                              else if (_type == RuleType.RESERVE)
                                 message = AdminMain.getString("AssignLic.Dialog.SelectedNameReserve");
                              else if (_type == RuleType.COMPOSITE)
                                 message = AdminMain.getString("AssignLic.Dialog.SelectedNameCompo");

                              String title = AdminMain.getString("AssignLic.Dialog.SelectedName.Alert");
                              JOptionPane.showMessageDialog(adminMain.getFrame(), title, message, JOptionPane.ERROR_MESSAGE);
                           }
                           else if (hashToken.containsKey(selName))
                           {
                              tokenItem = hashToken.get(selName);
                              boolean validated = true;

                              if (tokenItem instanceof AuthorizationListItemRow)
                              {
                                 Object tmpItem = ((AuthorizationListItemRow) tokenItem).getToken();

                                 // The first accepted entry of an empty list decides whether the
                                 // list holds users or hosts and IP ranges.
                                 if (empty)
                                 {
                                    isUserType = (tmpItem instanceof UserNameAdminView) || (tmpItem instanceof UserNameGroupAdminView);
                                    empty = false;
                                 }

                                 boolean tokenUserType = false;

                                 if ((tmpItem instanceof UserNameAdminView) || (tmpItem instanceof UserNameGroupAdminView))
                                    tokenUserType = true;

                                 if (tokenUserType != isUserType)
                                 {
                                    String title = AdminMain.getString("AssignLic.Dialog.SelectType");
                                    String message = AdminMain.getString("AssignLic.Dialog.Type.Alert");
                                    JOptionPane.showMessageDialog(adminMain.getFrame(), message, title, JOptionPane.ERROR_MESSAGE);
                                    validated = false;
                                 }

                                 if (validated)
                                 {
                                    // Composite entries take their own sub-type from _compoBox,
                                    // while LIMIT and RESERVE entries carry only the quantity.
                                    if (_type == RuleType.COMPOSITE)
                                    {
                                       RuleType type = getCompositeType();
                                       tokenItem = new AuthorizationListItem((FilterItemAdminView) tokenItem.getToken(), token_number, type);
                                    }
                                    else
                                       tokenItem = new AuthorizationListItem((FilterItemAdminView) tokenItem.getToken(), token_number);

                                    // Remove token from ready-to-use filter list
                                    hashToken.remove(selName);
                                    hashSelToken.put(((FilterItemAdminView) tokenItem.getToken()).getId(), tokenItem);
                                    ruleModel.addRow(tokenItem);

                                    // Empty text box
                                    numFeat.setText("");
                                    numFeat.repaint();

                                    if (ruleModel.getRowCount() > 0)
                                       butOk.setEnabled(true);
                                 }
                              }
                           }
                        }
                        catch (NumberFormatException nfe)
                        {
                           // getLicenseNumber throws for non-integers and for negative values. For
                           // example, "abc" or "-1" shows this alert and clears the field, while
                           // "0" is accepted.
                           String title = AdminMain.getString("AssignLic.Dialog.QuantityLic");
                           String message = AdminMain.getString("AssignLic.Dialog.QuantityLic.Alert");
                           JOptionPane.showMessageDialog(adminMain.getFrame(), message, title, JOptionPane.ERROR_MESSAGE);
                           numFeat.setText("");
                        }
                     }
                     else if (_type == RuleType.ALLOW || _type == RuleType.DENY)
                        if (hashToken.containsKey(selName))
                        {
                           // ALLOW and DENY rules need no quantity and no type check, so the
                           // candidate item is selected exactly as it came from the server.
                           AuthorizationListItem tokenItem = hashToken.get(selName);
                           hashSelToken.put(((FilterItemAdminView) tokenItem.getToken()).getId(), tokenItem);
                           ruleModel.addRow(tokenItem);

                           // If filter ready-to-use selected is valid, activate OK button
                           if (ruleModel.getRowCount() > 0)
                              butOk.setEnabled(true);
                        }
                  }

                  // Actualise filter ready-to-use combobox
                  addItemInUseBox();
               }
            }
            else if (source == _remButton)
               if (_row2del != -1)
                  if (!_server.isReadOnlyMode())
                  {
                     // _row2del comes from the table's mouse listener and is -1 after each removal
                     // until the next click. The value in column 5 is expected to be the row's
                     // AuthorizationListItem; if it is anything else, the maps are left unchanged
                     // but the row is still removed.
                     Object tmpToken = ruleModel.getValueAt(_row2del, 5);

                     UID id = UID.nullUID;
                     String name = new String();

                     if (tmpToken instanceof AuthorizationListItem)
                     {
                        AuthorizationListItem tokenItem = (AuthorizationListItem) tmpToken;
                        id = ((FilterItemAdminView) tokenItem.getToken()).getId();
                        name = ((FilterItemAdminView) tokenItem.getToken()).getName();
                        // The removed entry is recorded by name so that validRule can unlink it
                        // and a later Add of the same name can cancel the removal.
                        hashDelToken.put(name, tokenItem);
                        hashSelToken.remove(id);
                     }

                     // Remove the row from the rule table
                     ruleModel.removeRow(_row2del);

                     // Resetting the index means a second press of Remove does nothing until
                     // another row is clicked.
                     _row2del = -1;
                     _remButton.setEnabled(false);
                     _remButton.repaint();

                     if (hashSelToken.size() == 0)
                        butOk.setEnabled(false);

                     addItemInUseBox();
                  }
         }
      }
   }

   /**
    * Determine whether the OK button was the one that closed the dialog
    * 
    * @return true if the dialog was closed by use of the OK button
    */

   public boolean isOKSelected()
   {
      return okSelected;
   }

   /**
    * Get the filter items from the list
    * @return An array of filter items
    */
   public AuthorizationListItem[] getListItems()
   {
      // ruleModel exists only after showDialog has run buildCenterPane, so this must be called
      // after the dialog was shown.
      return ruleModel.getTokens();
   }

   /**
    * Set available list
    */
   private void setAvailableList()
   {
      // Without a connection nothing is fetched, and both hashSelToken and inuseLicenses keep
      // their current values.
      if (_server == null)
         return;

      try
      {
         // Fetches every authorization, finds the allow/deny list whose ID matches the list being
         // edited and merges its items into hashSelToken. Server items replace local entries that
         // have the same UID.
         IGetAuthorizations msg = adminMain.getMessageFactory().createGetAuthorizationsMessage();

         IGetAuthorizations newMsg = _server.executeMessage(msg);

         if (newMsg != null)
         {

            // Get all FeatureAuthorizationList
            FeatureAuthorizationListAdminView[] newListTable = newMsg.getAllowDenyLists();

            for (int i = 0; i < newListTable.length; i++)
            {
               if (_data != null)
               {
                  if (newListTable[i].getId().equals(_data.getId()))
                  {
                     for (final AuthorizationListItem authIterator : newListTable[i].getItems())
                     {
                        hashSelToken.put(((FilterItemAdminView) authIterator.getToken()).getId(), authIterator);
                     }

                     // On the first call the table does not exist yet, because buildCenterPane
                     // runs afterwards.
                     if (table != null)
                        table.repaint();

                     break;
                  }
               }
            }
         }
      }
      catch (OperationNotPermitted operationNotPermitted)
      {
         adminMain.operationNotPermitted(_server);
      }
      catch (IOException e1)
      {
         e1.printStackTrace();
         adminMain.lostConnection(_server);
      }

      // Get usage
      inuseLicenses = null;
      if (_data != null && _server.hasAbility(IAdminTransport.Abilities.GetUsagePerAuthorization) && _consumed)
      {
         try
         {
            final IGetUsagePerAuthorization message = adminMain.getMessageFactory().createGetUsagePerAuthorizationMessage();
            message.setListUID(_data.getId());

            IGetUsagePerAuthorization reply = _server.executeMessage(message);
            if (reply != null)
            {
               Map<?, ?> tokenInUse = reply.getUsage();

               AuthorizationListItem[] items = _data.getItems();

               if (items != null)
               {
                  // Counts follow the order of _data.getItems(), and entries missing from the
                  // usage map stay at 0. For example, items [u1, u2] with usage {u1: 3} give [3,
                  // 0].
                  inuseLicenses = new int[items.length];

                  for (int i = 0; i < items.length; i++)
                  {
                     FilterItemAdminView token = (FilterItemAdminView) items[i].getToken();

                     Integer inuse = (Integer) tokenInUse.get(token.getId());

                     if (inuse != null)
                        inuseLicenses[i] = inuse.intValue();
                  }
               }
            }
         }
         catch (OperationNotPermitted operationNotPermitted)
         {
            adminMain.operationNotPermitted(_server);
         }
         catch (IOException e1)
         {
            e1.printStackTrace();
            adminMain.lostConnection(_server);
         }
      }
   }

   private RuleType getCompositeType()
   {
      // With nothing selected the composite type is NONE. Otherwise the text of the selected
      // element is compared with "Reserve" and "Limit", and any other text also yields RESERVE.
      if (_compoBox.getSelectedItem() == null)
         return RuleType.NONE;

      Object compoType = _compoBox.getSelectedItem();

      String typeStr = compoType.toString();

      if (typeStr.compareTo("Reserve") == 0)
         return RuleType.RESERVE;
      else if (typeStr.compareTo("Limit") == 0)
         return RuleType.LIMIT;

      return RuleType.RESERVE;
   }

   /**
    * Get the number of licenses
    * @return int Number of Licenses
    * @throws NumberFormatException number of licenses is not a number
    */
   private int getLicenseNumber() throws NumberFormatException
   {
      // Accepts only whole numbers of zero or more. For example, "5" gives 5 and "0" gives 0,
      // while "-3", "" and " 5" all throw, because parseInt does not trim spaces; the catch
      // rethrows the same exception to the caller.
      int token_number = -1;

      try
      {
         token_number = Integer.parseInt(numFeat.getText());

         if (token_number > -1)
            return token_number;
         else
            throw new NumberFormatException();
      }
      catch (NumberFormatException nfe)
      {
         throw nfe;
      }
   }

   /**
    * Build the middle panel of the dialog
    */
   private void buildCenterPane()
   {
      midPane = new JPanel();
      midPane.setLayout(new BoxLayout(midPane, BoxLayout.PAGE_AXIS));
      midPane.setBorder(new EmptyBorder(20, 10, 20, 10));

      JLabel intLabel = null, tmpLabel = null, quantLabel = null, compoLabel = null;

      // First area

      JPanel firstPane = new JPanel();
      // Zero rows with two columns lets the grid grow one label/control pair per row, so the
      // optional quantity and composite rows simply extend it.
      firstPane.setLayout(new GridLayout(0, 2));

      intLabel = new JLabel(AdminMain.getString("AssignLic.Dialog.SelectType"));

      // Tooltip for EXC_LIC
      if (_type == RuleType.LIMIT || _type == RuleType.RESERVE || _type == RuleType.COMPOSITE)
      {
         intLabel.setToolTipText(AdminMain.getString("AssignLic.Dialog.SelectType.TreeToolTip"));
      }

      // At first line, add label and combobox
      firstPane.add(intLabel);
      _selBox = new JComboBox<ComboBoxListElement>();
      _selBox.setName("SelBox");
      _selBox.addActionListener(this);

      // The two branches offer the same six kinds in different orders. User is first in both, so
      // the initial candidate list shows user names.
      if (_data != null && !_data.getRuleType().isBasic())
      {
         _selBox.addItem(new ComboBoxListElement("AssignLic.Dialog.TypeUser", 2));
         _selBox.addItem(new ComboBoxListElement("AssignLic.Dialog.TypeGrpUser", 2));
         _selBox.addItem(new ComboBoxListElement("AssignLic.Dialog.TypeHost", 2));
         _selBox.addItem(new ComboBoxListElement("AssignLic.Dialog.TypeGrpHost", 2));
         _selBox.addItem(new ComboBoxListElement("AssignLic.Dialog.TypeIP", 2));
         _selBox.addItem(new ComboBoxListElement("AssignLic.Dialog.TypeGrpIP", 2));
      }
      else
      {
         _selBox.addItem(new ComboBoxListElement("AssignLic.Dialog.TypeUser", 2));
         _selBox.addItem(new ComboBoxListElement("AssignLic.Dialog.TypeHost", 2));
         _selBox.addItem(new ComboBoxListElement("AssignLic.Dialog.TypeIP", 2));
         _selBox.addItem(new ComboBoxListElement("AssignLic.Dialog.TypeGrpUser", 2));
         _selBox.addItem(new ComboBoxListElement("AssignLic.Dialog.TypeGrpHost", 2));
         _selBox.addItem(new ComboBoxListElement("AssignLic.Dialog.TypeGrpIP", 2));
      }

      firstPane.add(_selBox);

      // At second line, add label and textbox's name 
      tmpLabel = new JLabel(AdminMain.getString("AssignLic.Dialog.ChooseName"));
      firstPane.add(tmpLabel);

      // At second line, create name's textbox
      _useBox = new JComboBox<String>();
      _useBox.setName("UseBox");
      _useList = new ArrayList<String>();
      // Filled here, after _useList exists. _useBox itself has no listener, so choosing a name
      // triggers nothing until Add is pressed.
      addItemInUseBox();
      firstPane.add(_useBox);

      // If filter such as LIC_LIMIT or LIC_RESERVE, create third line
      String quantText = new String(AdminMain.getString("AssignLic.Dialog.QuantityLic"));
      quantLabel = new JLabel(quantText);

      // Only quota-style rules get the quantity row. For other types numFeat stays null, and the
      // Add handler never reaches the code that reads it.
      if (_type == RuleType.RESERVE || _type == RuleType.LIMIT || _type == RuleType.COMPOSITE)
      {
         // At third line, create textbox to put composite filter's raw
         firstPane.add(quantLabel);
         numFeat = new JTextField();
         numFeat.setName("Number");
         firstPane.add(numFeat);
      }

      if (_type == RuleType.COMPOSITE)
      {
         // At fourth line, create composite filter combobox
         compoLabel = new JLabel(AdminMain.getString("AssignLic.Dialog.CompoArea"));
         firstPane.add(compoLabel);
         _compoBox = new JComboBox<ComboBoxListElement>();
         _compoBox.setName("CompositeBox");
         _compoBox.addItem(new ComboBoxListElement("Reserve", AdminMain.getString("AssignLic.Dialog.CompoReserve")));
         _compoBox.addItem(new ComboBoxListElement("Limit", AdminMain.getString("AssignLic.Dialog.CompoLimit")));
         firstPane.add(_compoBox);
      }

      midPane.add(firstPane);

      // Second area

      // Create label button
      JPanel secondPane = new JPanel();
      secondPane.setLayout(new FlowLayout(FlowLayout.CENTER));
      _addButton = new JButton(AdminMain.getString("AssignLic.Dialog.AddButton"));
      _addButton.setName("Add");
      _addButton.addActionListener(this);
      _addButton.setPreferredSize(new Dimension(80, 25));

      if (_server.isReadOnlyMode())
         _addButton.setEnabled(false);

      secondPane.setBorder(new EmptyBorder(10, 10, 10, 10));
      secondPane.add(_addButton);
      _remButton = new JButton(AdminMain.getString("AssignLic.Dialog.RemButton"));
      _remButton.setName("Rem");
      _remButton.setPreferredSize(new Dimension(80, 25));
      _remButton.addActionListener(this);
      // Remove starts disabled and is enabled by the table's mouse listener once a row is pressed.
      _remButton.setEnabled(false);
      secondPane.add(_remButton);

      midPane.add(secondPane);

      // A new rule gets an empty model. An existing list shows its items together with any usage
      // counts.
      if (_data != null)
         ruleModel = new RuleTableModel(_type, _data.getItems(), inuseLicenses);
      else
         ruleModel = new RuleTableModel(_type, null, null);

      // Trier
      sorter = new RuleTableSorter(ruleModel);

      // Hook up the sorter to the table model
      sorter.addTableModelListener(this);

      // Third part of window: table
      table = new AssignLicTable(sorter);
      table.setName("Rules");
      // Set column identifiers and widths
      TableColumnModel colModel = table.getColumnModel();

      // Identifiers are assigned in model order before any column is removed, so the lookups by
      // name below work whichever columns are later hidden. Removing a column from the column
      // model hides it without changing model indexes, which is why prepareRenderer converts the
      // column index.
      for (int i = 0; i < ruleModel.getColumnCount(); i++)
      {
         colModel.getColumn(i).setIdentifier(RuleTableModel.colIdentifiers[i]);
      }

      colModel.getColumn(colModel.getColumnIndex("Name")).setPreferredWidth(200);
      colModel.getColumn(colModel.getColumnIndex("Type")).setPreferredWidth(100);
      colModel.getColumn(colModel.getColumnIndex("Quantity")).setPreferredWidth(100);
      colModel.getColumn(colModel.getColumnIndex("Inuse")).setPreferredWidth(100);

      // If not from a filter, remove quantity column
      if (!(_type == RuleType.RESERVE || _type == RuleType.LIMIT || _type == RuleType.COMPOSITE))
         colModel.removeColumn(colModel.getColumn(colModel.getColumnIndex("Quantity")));

      // If not consumed license, remove inuse column
      if (inuseLicenses == null)
         colModel.removeColumn(colModel.getColumn(colModel.getColumnIndex("Inuse")));

      // Single row selection
      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      // Adding table
      table.setFillsViewportHeight(true);
      // Any left press enables Remove and records the row under the pointer. Because
      // fillsViewportHeight is set, a press below the last row gives rowAtPoint -1, which leaves
      // Remove enabled but makes it do nothing.
      table.addMouseListener(new MouseAdapter()
      {
         @Override
         public void mousePressed(MouseEvent event)
         {
            // On left mouse press
            if (event.getButton() == MouseEvent.BUTTON1)
            {
               // Set label's remove button active
               _remButton.setEnabled(true);
               _remButton.repaint();

               Object source = event.getSource();

               if (source == table)
                  _row2del = table.rowAtPoint(event.getPoint()); // Save selected row
            }
         }
      });

      JTableHeader header = table.getTableHeader();
      header.setName("RulesHeader");
      // Column reordering is disabled to keep the layout fixed, and the following event makes the
      // sorter and table pick up the initial rows.
      header.setReorderingAllowed(false);
      ruleModel.fireTableChanged(new TableModelEvent(ruleModel));

      JScrollPane scrollPane = new JScrollPane(table);
      midPane.add(scrollPane);
   }

   /**
    * Fill the filter ready-to-use combobox with the filters not yet selected
    */
   private void addItemInUseBox()
   {
      // The box, the sorted list and hashToken are all cleared together before refilling, so a
      // candidate is always available under the same name in both _useBox and hashToken.
      _useBox.removeAllItems();
      _useBox.addItem("");
      _useList.clear();
      hashToken.clear();

      // Get all Authentication
      IGetAuthorizations msg = adminMain.getMessageFactory().createGetAuthorizationsMessage();

      IGetAuthorizations lastMsg = null;

      try
      {
         lastMsg = _server.executeMessage(msg);

         if (lastMsg != null)
         {
            // String.valueOf yields "null" when nothing is selected. matches treats its argument
            // as a regular expression, and matches("") is true only for an empty string, in which
            // case all six categories are listed.
            String typeFil = String.valueOf(_selBox.getSelectedItem());

            if (typeFil.matches(AdminMain.getString("AssignLic.Dialog.TypeGrpHost")) || typeFil.matches(""))
            {
               HostNameGroupAdminView[] newListTabFil = lastMsg.getHostNameGroups();

               for (int i = 0; i < newListTabFil.length; i++)
               {
                  String name = newListTabFil[i].getName();

                  // Entries already chosen are skipped by UID, so a candidate disappears from the
                  // list as soon as it enters hashSelToken.
                  if (!hashSelToken.containsKey(newListTabFil[i].getId()))
                  {
                     _useList.add(name);
                     hashToken.put(name, new AuthorizationListItem(newListTabFil[i]));
                  }
               }
            }

            if (typeFil.matches(AdminMain.getString("AssignLic.Dialog.TypeGrpUser")) || typeFil.matches(""))
            {
               // Get all UserNameGroups
               UserNameGroupAdminView[] newListTabGrp = lastMsg.getUserNameGroups();

               for (int i = 0; i < newListTabGrp.length; i++)
               {
                  String name = newListTabGrp[i].getName();

                  if (!hashSelToken.containsKey(newListTabGrp[i].getId()))
                  {
                     _useList.add(name);
                     hashToken.put(name, new AuthorizationListItem(newListTabGrp[i]));
                  }
               }
            }

            // IPRANGE Group
            if (typeFil.matches(AdminMain.getString("AssignLic.Dialog.TypeGrpIP")) || typeFil.matches(""))
            {
               // Get all IPRangeGroups
               IPRangeGroupAdminView[] newListTabIPR = lastMsg.getIPRangeGroups();

               for (int i = 0; i < newListTabIPR.length; i++)
               {
                  String name = newListTabIPR[i].getName();

                  if (!hashSelToken.containsKey(newListTabIPR[i].getId()))
                  {
                     _useList.add(name);
                     hashToken.put(name, new AuthorizationListItem(newListTabIPR[i]));
                  }
               }
            }

            // UserName
            if (typeFil.matches(AdminMain.getString("AssignLic.Dialog.TypeUser")) || typeFil.matches(""))
            {
               // Get all UserNames
               UserNameAdminView[] newListTabFil = lastMsg.getUserNames();

               for (int i = 0; i < newListTabFil.length; i++)
               {
                  String name = newListTabFil[i].getName();

                  if (!hashSelToken.containsKey(newListTabFil[i].getId()))
                  {
                     _useList.add(name);
                     hashToken.put(name, new AuthorizationListItem(newListTabFil[i]));
                  }
               }
            }

            // HostName
            if (typeFil.matches(AdminMain.getString("AssignLic.Dialog.TypeHost")) || typeFil.matches(""))
            {
               // Get all HostNames
               HostNameAdminView[] newListTabFil = lastMsg.getHostNames();

               for (int i = 0; i < newListTabFil.length; i++)
               {
                  TokenAdminView token = newListTabFil[i];

                  if (!hashSelToken.containsKey(token.getId()))
                  {
                     _useList.add(token.getName());
                     hashToken.put(token.getName(), new AuthorizationListItem(newListTabFil[i]));
                  }
               }
            }

            // IPRANGE
            if (typeFil.matches(AdminMain.getString("AssignLic.Dialog.TypeIP")) || typeFil.matches(""))
            {
               // Get all IPRanges
               IPRangeAdminView[] newListTabIPR = lastMsg.getIPRanges();

               for (int i = 0; i < newListTabIPR.length; i++)
               {
                  FilterItemAdminView token = newListTabIPR[i];

                  if (!hashSelToken.containsKey(token.getId()))
                  {
                     _useList.add(token.getName());
                     hashToken.put(token.getName(), new AuthorizationListItem(token));
                  }
               }
            }

            // Names from all listed categories are sorted together into one alphabetical list,
            // while hashToken keeps each name mapped to its item for the Add handler.
            Collections.sort(_useList);

            // Create combobox
            for (final String name : _useList)
            {
               _useBox.addItem(name);
            }
         }
      }
      catch (OperationNotPermitted operationNotPermitted)
      {
         // A failed request leaves only the blank entry in the box, because the box was cleared
         // before the call.
         adminMain.operationNotPermitted(_server);
      }
      catch (IOException e1)
      {
         e1.printStackTrace();
         adminMain.lostConnection(_server);
      }
   }
}
