/*
 * A modal Swing dialog for editing the rows of one authorization list, where each row pairs a
 * user, host or IP-range item or group with a quantity and, for composite lists, an inner rule
 * type. The static entry point copies the list's items into Item rows held by Model. When usage
 * reporting is possible, it also asks the server for per-row usage through executeTask. It then
 * shows a type combo, an item combo, add and remove buttons and a sorted table over Model. Edits
 * stay in Model until OK, which writes the rows back only if Model was updated, and the caller
 * learns whether that happened.
 */
package com.lanvebex.licensing.adminui.authorize;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel;
import com.lanvebex.licensing.admin.interfaces.IGetUsagePerAuthorization;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.ComboBoxListElement;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.adminui.LookAndFeelProperties;
import com.lanvebex.licensing.adminui.dialog.AdminUIDialog;
import com.lanvebex.licensing.adminui.table.TableSorter;
import com.lanvebex.licensing.authorization.AuthorizationListAdminView;
import com.lanvebex.licensing.authorization.AuthorizationListItem;
import com.lanvebex.licensing.authorization.AuthorizationListWithFeature;
import com.lanvebex.licensing.authorization.EditorAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.FilterItemAdminView;
import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.authorization.IPRangeGroupAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.TokenGroupAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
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
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class AuthorizationRowsDialog extends AdminUIDialog implements ActionListener, TableModelListener {

	/**
	 * Set only in onOKButton when the model reports changes; showDialogAndTestUpdate reads it
	 * after showDialog returns.
	 */
	private boolean modified;
	private final AuthorizationListAdminView authorizationList;

	private JComboBox<ComboBoxListElement<SelItem>> selBox;
	private JTextField numFeat;
	private JComboBox<TokenComboElement> useBox;
	private JComboBox<ComboBoxListElement<RuleType>> compoBox;
	private JButton addButton;
	private JButton remButton;
	private JTable table;
	private TableSorter sorter;
	/**
	 * True when the token container holds this list; together with showUseColumn and the server
	 * ability, it decides both the usage request and whether the Inuse column stays visible.
	 */
	private final boolean editMode;
	private final HostConnection server;
	private final RuleType rule;
	private final Model ruleModel;
	private final TokenAdminViewContainer tokenAdminViewContainer;
	/**
	 * Selected table row as given by getSelectedRow, or -1 once a removal has consumed it; written
	 * by the selection listener and read by the remove button.
	 */
	private int row2del;
	
	private final boolean showUseColumn;

	/**
	 * Each constant pairs the suffix of an "AssignLic." NLS key with the exact FilterItemAdminView
	 * class of the tokens it selects. Basic lists offer all single kinds before the groups, while
	 * other lists put each group right after its single kind.
	 */
	enum SelItem {
		USER("TypeUser", UserNameAdminView.class),
		HOST("TypeHost", HostNameAdminView.class),
		IPRANGE("TypeIP", IPRangeAdminView.class),
		
		USERGROUP("TypeGrpUser", UserNameGroupAdminView.class),
		HOSTGROUP("TypeGrpHost", HostNameGroupAdminView.class),
		IPRANGEGROUP("TypeGrpIP", IPRangeGroupAdminView.class);
		
		private final String nlsKey;
		private final Class<? extends FilterItemAdminView> clazz;
		static SelItem[] inBasicOrder = new SelItem[] { USER, HOST, IPRANGE, USERGROUP, HOSTGROUP, IPRANGEGROUP };
		static SelItem[] inAdvancedOrder = new SelItem[] { USER, USERGROUP, HOST, HOSTGROUP, IPRANGE, IPRANGEGROUP };
		
		SelItem(String nlsKey, Class<? extends FilterItemAdminView> clazz) {
			this.nlsKey = nlsKey;
			this.clazz = clazz;
		}
		final Class<? extends FilterItemAdminView> getClazz() {
			return clazz;
		}										

		/**
		 * Filled once in the static block with localized labels; lookups use the exact runtime
		 * class, so a class not listed in the enum gets null.
		 */
		private static final Map<Class<? extends FilterItemAdminView>, String> class2Nls;

		static final String getNls(Class<? extends FilterItemAdminView> c) {
			return class2Nls.get(c);
		}

		static {
			Map<Class<? extends FilterItemAdminView>, String> m = new HashMap<>();
			for (SelItem t : values()) {
				m.put(t.clazz, AdminMain.getNls("AssignLic." + t.nlsKey));
			}
			class2Nls = m;
		}
	}

	/**
	 * The key is the enum name, but the combo displays the localized label looked up through the
	 * item's class.
	 */
	private static class TypeComboElement extends ComboBoxListElement<SelItem> {
		TypeComboElement(SelItem item) {
			super(item.name(), item);
		}

		@Override
		public String toString() {
			return SelItem.getNls(getValue().getClazz()); 
		}
	}

	/**
	 * A null value is allowed; fillUseComboBox puts one first as an empty placeholder, and the add
	 * action rejects it.
	 */
	private static class TokenComboElement extends ComboBoxListElement<FilterItemAdminView> {
		TokenComboElement(FilterItemAdminView value) {
			super(value == null ? "" : value.getName(), value);
		}

		@Override
		public String toString() {
			return getValue() == null ? "" : getValue().getName();
		}
	}

	/**
	 * Shows the dialog editing the rows of an authorization list.
	 * 
	 * @return true if the list was modified
	 */
	public static boolean showDialogAndTestUpdate(AuthorizeAdminTab authorizeAdminTab, HostConnection server, AuthorizationListAdminView authorizationList, boolean showUseColumn) {
		// The constructor may already have queued the usage request before the dialog is built.
		AuthorizationRowsDialog dlg = new AuthorizationRowsDialog(authorizeAdminTab, server, authorizationList, showUseColumn);
		dlg.showDialog();
		return dlg.modified;
	}

	private AuthorizationRowsDialog(AuthorizeAdminTab authorizeAdminTab, HostConnection server, AuthorizationListAdminView authorizationList, boolean showUseColumn) {
		super(authorizeAdminTab.adminMain, "AssignLic");
		this.tokenAdminViewContainer = authorizeAdminTab.getTokenAdminViewContainer();

		this.server = server;
		rule = authorizationList.getRuleType();
		// Rows are new Item objects, so the list keeps its own items until OK replaces them; every
		// row starts with inuse -1 (unknown).
		List<Item> rows = Arrays.stream(authorizationList.getItems()).map(Item::new).collect(Collectors.toList());
		ruleModel = new Model(rule, rows);
		this.authorizationList = authorizationList;
		editMode = tokenAdminViewContainer.contains(authorizationList);
		this.showUseColumn = showUseColumn;
		// Uses non-short-circuit &, so all three operands are evaluated; buildCenterPane applies
		// the same condition to keep or hide the Inuse column.
		if (server.hasAbility(IAdminChannel.Abilities.GetUsagePerAuthorization) & editMode & showUseColumn)
			server.executeTask(() -> {
				IGetUsagePerAuthorization request = (IGetUsagePerAuthorization) adminMain.getMessageFactory().createMessage(IGetUsagePerAuthorization.class);
				request.setListUID(authorizationList.getId());
				Map<?, Long> usage = ((IGetUsagePerAuthorization) server
				.executeMessage(request)).getUsage();
				for (Item item : rows) {
					// Usage is keyed by token id; rows without an entry keep inuse -1, which shows
					// a blank cell and is never flagged in red.
					Long inuseValue = usage.get(((FilterItemAdminView) item.getToken()).getId());
					if (inuseValue != null) {
						item.setInuse(inuseValue.longValue());
					}
				}
			
			});
	}

	/**
	 * Indexed by rule.ordinal() in showDialog, so this order has to follow the declaration order
	 * of the RuleType constants a list can have.
	 */
	private final static String[] nlsTitles = {
		"IntroAllow",
		"IntroDeny",
		"IntroReserve",
		"IntroLimit",
		"IntroCompo"
	};
	
	
	/**
	 * Model column positions; colIdentifiers follows the same order. The RULE column exists only
	 * for COMPOSITE lists, which report 5 columns instead of 4.
	 */
	private final static int NAMEPOSITION = 0;
	private final static int TYPEPOSITION = 1;
	private final static int QUANTITYPOSITION = 2;
	private final static int INUSEPOSITION = 3;
	private final static int RULE = 4;
	private final static String nameColIdentifier = "Name";
	private final static String typeColIdentifier = "Type";
	private final static String quantityColIdentifier = "Quantity";
	private final static String inuseColIdentifier = "Inuse";
	private final static String ruleColIdentifier = "Rule";

	/**
	 * Build the dialog box
	 */
	private void showDialog() {
		String title;

		// Editor lists are titled by editor name; any other list is cast to
		// AuthorizationListWithFeature, and that cast throws if the list is not one.
		if (authorizationList instanceof EditorAuthorizationListAdminView) {
			title = TokenAdminViewContainer.editorName(((EditorAuthorizationListAdminView) authorizationList).getEditorId());
		} else {
			title = ((AuthorizationListWithFeature) authorizationList).getFeature();
		}
		JPanel northPane = new JPanel();
		northPane.setBorder(new EmptyBorder(20, 10, 20, 10));
		northPane.add(new JLabel(AdminMain.getNls("AssignLic." + nlsTitles[rule.ordinal()])));

		createAndShowDialog(AdminMain.getFrame(), "AssignLicDialog", title + " - " + getNls("Title"), northPane, buildCenterPane(), true, Button.OK, Button.Cancel);
	}

	@Override
	protected void onDialogShow() {
		// OK needs at least one row and full access; the add and remove handlers keep this state
		// current as rows change.
		okButton.setEnabled(ruleModel.getRowCount() > 0 && server.isFullAccess());
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		// Walks every model row, maps it to its view row through the sorter and reasserts that row
		// as the single selected interval if it is selected.
		ListSelectionModel sel = table.getSelectionModel();
		for (int i = 0; i < ruleModel.getRowCount(); ++i) {
			int r = sorter.modelToView(i);
			if (sel.isSelectedIndex(r)) {
				sel.setSelectionInterval(r, r);
			}
		}
	}

	/**
	 * Stores the rows into the authorization list if they were changed
	 */
	@Override
	protected void onOKButton() {
		// With no addition, removal or quantity edit, the list is left as it was and modified
		// stays false.
		if (ruleModel.isUpdated()) {
			modified = true;
			List<Item> allRows = ruleModel.getRows();
			authorizationList.setItems(allRows.toArray(new AuthorizationListItem[allRows.size()]));
		}

		super.onOKButton();
	}


	@Override
	public void actionPerformed(ActionEvent ev) {
		Object src = ev.getSource();

		// useBox is null while buildCenterPane fills selBox, because adding the first item to an
		// empty combo selects it and fires this event before useBox exists.
		if (src == selBox) {
			if (useBox != null) {
				fillUseComboBox(); // Fill the corresponding user/host/IP list
			}
		} else if (src == compoBox) {
			// The quantity field is enabled only for inner rule types that carry a number.
			numFeat.setEnabled(getCompositeType().isWithNumber());
		} else if (src == addButton) {
			// l'identification du "use" sélectionné peut être vide
			TokenComboElement use = (TokenComboElement) useBox.getSelectedItem();
			// The assignment in the condition keeps the selected token for the checks below.
			final FilterItemAdminView token;
			if ((token = use.getValue()) == null) {
				String title = getNls("ChooseName");
				String msg = getNls("Name.Alert") + selBox.getSelectedItem().toString();
				JOptionPane.showMessageDialog(AdminMain.getFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
			} else if(server.isFullAccess()) {
				// Non-composite lists store a null inner type. A duplicate is the same token
				// object with the same inner type, so one item may appear once per inner type in a
				// composite list.
				RuleType compo = rule.isComposite() ? getCompositeType() : null;
				// Check if rule item is not already in the table item
				for(AuthorizationListItem item : ruleModel.getRows()) {
					if(item.getToken() == token && item.getRuleType() == compo) {
						String title = getNls("SelectedName");
						String msg = getNls("SelectedName.Alert");
						JOptionPane.showMessageDialog(AdminMain.getFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
						return;
					}
				}

				// The quantity is read only for advanced lists or composite types with a number;
				// every other row is stored with 0.
				long number = 0L;
				try {
					if (rule.isAdvanced() || (rule.isComposite() && getCompositeType().isWithNumber())) {
						number = getLicenseNumber();
					}

					// Advanced lists, and the RESERVE rows of a composite list, must all share the
					// new token's itemType. For example, adding a host as RESERVE where a user is
					// already reserved is rejected.
					if (rule.isAdvanced() || (rule.isComposite() && getCompositeType() == RuleType.RESERVE)) {
						int type = token.itemType();
						for (AuthorizationListItem item : ruleModel.getRows()) {
							if ((rule.isAdvanced() || (rule.isComposite() && item.getRuleType() == RuleType.RESERVE)) && ((FilterItemAdminView) item.getToken()).itemType() != type) {
								String title = getNls("SelectType");
								String msg = getNls("Type.Alert");
								JOptionPane.showMessageDialog(AdminMain.getFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
								return;
							}
						}
					}

					// addRow re-sorts the rows, so the new row may appear anywhere in the table.
					ruleModel.addRow(new Item(token, number, compo));

					if (ruleModel.getRowCount() > 0) {
						okButton.setEnabled(true);
					}

				} catch (NumberFormatException nfe) {
					String title = getNls("QuantityLic");
					String msg = getNls("QuantityLic.Alert");
					JOptionPane.showMessageDialog(AdminMain.getFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
					// An empty, non-numeric or negative quantity lands here, and the field is
					// cleared for a new entry.
					numFeat.setText("");
				}
			}
		} else if (src == remButton) {
			// -1 means no selection or a selection already removed; without full access the button
			// does nothing.
			if (row2del != -1 && server.isFullAccess()) {
				ruleModel.removeRow(row2del);
				row2del = -1;
				remButton.setEnabled(false);

				if (ruleModel.getRowCount() == 0) {
					okButton.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Reads compoBox, which buildCenterPane creates only for COMPOSITE lists; with no selection it
	 * yields NONE.
	 */
	private RuleType getCompositeType() {
		RuleType ret = RuleType.NONE;
		int position = compoBox.getSelectedIndex();
		if (position >= 0)
			ret = compoBox.getItemAt(position).getValue();
		return ret;
	}

	/**
	 * A disabled field yields 0. Otherwise the text must parse as a long that is at least 0: "7"
	 * gives 7, while "" or "-3" throws NumberFormatException to the caller.
	 */
	private long getLicenseNumber() throws NumberFormatException {
		long numLic = 0;
		if (numFeat.isEnabled()) {
			try {
				numLic = Long.parseLong(numFeat.getText());
				// Check if quantity is not a negative number
				if (numLic < 0)
					throw new NumberFormatException();
			} catch (NumberFormatException nfe) {
				throw nfe;
			}
		}

		return numLic;
	}

	/**
	 * Same order as the column positions; buildCenterPane assigns these as column identifiers so
	 * columns can still be found after some are removed from view.
	 */
	private final static String[] colIdentifiers = { nameColIdentifier, 
			 typeColIdentifier, 
			 quantityColIdentifier, 
			 inuseColIdentifier, 
			 ruleColIdentifier };

	/**
	 * Build the panel containing the table
	 * 
	 * @return JPanel with the selection boxes, the add/remove buttons and the table
	 */
	private JPanel buildCenterPane() {
		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.PAGE_AXIS));
		centerPanel.setBorder(new EmptyBorder(20, 10, 20, 10));
		// The top panel: type selection, name selection and optional quantity / composite selection
		JPanel pmTopPanel = new JPanel();
		// Zero rows with two columns lets each label and control pair form one row, however many
		// pairs are added.
		pmTopPanel.setLayout(new GridLayout(0, 2));
		JLabel typedUser = new JLabel(getNls("SelectType"));
		if (!rule.isBasic()) {
			typedUser.setToolTipText(getNls("SelectType.TreeToolTip"));
		}
		pmTopPanel.add(typedUser);
		selBox = new JComboBox<ComboBoxListElement<SelItem>>();
		selBox.setName("SelBox");
		selBox.addActionListener(this);

		// The first entry in this order becomes selected, which decides the first contents of
		// useBox.
		SelItem[] selItemOrder = rule.isBasic() ? SelItem.inBasicOrder : SelItem.inAdvancedOrder;
		
		for (SelItem itemType : selItemOrder) {
			selBox.addItem(new TypeComboElement(itemType));
		}

		pmTopPanel.add(selBox);

		// combo with changing list depending on the selection in the first
		// combo box
		pmTopPanel.add(new JLabel(getNls("ChooseName")));
		useBox = new JComboBox<TokenComboElement>();
		useBox.setName("UseBox");
		// Runs after selBox is filled, so useBox starts with the items of the first type.
		fillUseComboBox();

		pmTopPanel.add(useBox);
		String str = getNls("QuantityLic");
		JLabel ll = new JLabel(str);
		// Created for every list so the handlers can read it, but added to the panel only for
		// non-basic lists.
		numFeat = new JTextField();
		numFeat.setName("Number");
		if (!rule.isBasic()) {
			pmTopPanel.add(ll);
			pmTopPanel.add(numFeat);
		}
		// If composite rules, add one combo box
		if (rule == RuleType.COMPOSITE) {
			pmTopPanel.add(new JLabel(getNls("CompoArea")));
			compoBox = new JComboBox<ComboBoxListElement<RuleType>>();
			compoBox.setName("CompositeBox");
			boolean st = true;
			// Two passes over RuleType: the first adds inner composite types with a number, the
			// second those without. Each label is the name with only its first letter kept upper
			// case, so RESERVE shows as "Reserve".
			for (int i = 0; i < 2; ++i) {
				for (RuleType type : RuleType.values()) {
					if (type.isInnerComposite() && type.isWithNumber() == st) {
						String rt = type.name().substring(0, 1) + type.name().substring(1).toLowerCase();
						compoBox.addItem(new ComboBoxListElement<RuleType>(rt, type));
					}
				}
				st = false;
			}
			compoBox.addActionListener(this);
			pmTopPanel.add(compoBox);
			// types with a number are listed first
			numFeat.setEnabled(compoBox.getItemAt(0).getValue().isWithNumber());
		}
		centerPanel.add(pmTopPanel);
		// The JPanel bottom
		JPanel pmBottomPanel = new JPanel();
		pmBottomPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

		addButton = new JButton(getNls("AddButton"));
		addButton.setName("Add");
		addButton.addActionListener(this);
		addButton.setEnabled(server.isFullAccess());
		pmBottomPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		pmBottomPanel.add(addButton);

		remButton = new JButton(getNls("RemButton"));
		remButton.setName("Rem");
		remButton.addActionListener(this);
		remButton.setEnabled(false);
		pmBottomPanel.add(remButton);

		Dimension prefDim1 = addButton.getPreferredSize();
		Dimension prefDim2 = remButton.getPreferredSize();
		// Both buttons get the larger width and height of the two so they look equal.
		Dimension widestPref = new Dimension(Math.max(prefDim1.width, prefDim2.width), Math.max(prefDim1.height, prefDim2.height));
		addButton.setPreferredSize(widestPref);
		remButton.setPreferredSize(widestPref);

		centerPanel.add(pmBottomPanel);
		// build the table
		sorter = new TableSorter(ruleModel);
		// The dialog listens to the sorter rather than the model, so tableChanged sees view order
		// after each change.
		sorter.addTableModelListener(this);
		table = new Table(sorter, ruleModel);
		table.setName("Rules");

		TableColumnModel colMod = table.getColumnModel();
		// Identifiers are set while the view still has every model column, because removing
		// columns shifts the view indexes.
		for(int i=0; i<ruleModel.getColumnCount(); ++i) {
			colMod.getColumn(i).setIdentifier(colIdentifiers[i]);
		}
			
		colMod.getColumn(colMod.getColumnIndex(nameColIdentifier)).setPreferredWidth(200);
		colMod.getColumn(colMod.getColumnIndex(typeColIdentifier)).setPreferredWidth(100);
		colMod.getColumn(colMod.getColumnIndex(quantityColIdentifier)).setPreferredWidth(100);
		colMod.getColumn(colMod.getColumnIndex(inuseColIdentifier)).setPreferredWidth(100);
		
		if(rule.isBasic()) {
			// remove quantity feature rule for simple allowed <-> denied
			colMod.removeColumn(colMod.getColumn(colMod.getColumnIndex(quantityColIdentifier)));
		}

		if(!(showUseColumn & editMode & server.hasAbility(IAdminChannel.Abilities.GetUsagePerAuthorization))) {
			// Hide the "Inuse" column when the usage per authorization isn't available
			colMod.removeColumn(colMod.getColumn(colMod.getColumnIndex(inuseColIdentifier)));
		}
		
		// allow to select only one row at a time and edit the Number.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setFillsViewportHeight(true);
		// Ignoring adjusting events avoids updating row2del repeatedly during one click-drag.
		table.getSelectionModel().addListSelectionListener(event -> {
			if (!event.getValueIsAdjusting()) {
				remButton.setEnabled((row2del = table.getSelectedRow()) != -1);
			}
		});
		JTableHeader header = table.getTableHeader();
		header.setName("RulesHeader");
		header.setReorderingAllowed(false);

		// Notifies the model's listeners of its full contents once the sorter and table are in
		// place.
		ruleModel.fireTableChanged(new TableModelEvent(ruleModel));
		centerPanel.add(new JScrollPane(table));

		return centerPanel;
	}


	@SuppressWarnings("unchecked")
	private void fillUseComboBox() {
		// The empty placeholder comes first, so no real item is chosen until the user picks one.
		useBox.removeAllItems();
		
		useBox.addItem(new TokenComboElement(null));

		SelItem item = ((ComboBoxListElement<SelItem>) selBox.getSelectedItem()).getValue();

		if(item != null) {
			// Only the container's items of the selected type's class are offered.
			for (TokenAdminView auth : tokenAdminViewContainer.extract(item.getClazz())) {
				useBox.addItem(new TokenComboElement((FilterItemAdminView) auth));
			}
		}
	}

	/**
	 * Keeps the sorter and model so the renderer can map a view row to a model row when judging
	 * usage.
	 */
	static class Table extends JTable {
		final Model model;
		final TableSorter tableSorter;

		Table(TableSorter sorter, Model model) {
			super(sorter);
			this.tableSorter = sorter;
			this.model = model;
			rowHeight = LookAndFeelProperties.getRowHeight();
		}

		@Override
		public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
			Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
			// If the selection color hasn't been used, show an excessive usage in red
			if(c.getForeground() != getSelectionForeground()) { 
				c.setForeground(convertColumnIndexToModel(vColIndex) == INUSEPOSITION 
						&& model.isInuseInExcess(tableSorter.viewToModel(rowIndex)) ? Color.RED : getForeground());
			}

			return c;
		}
	}

	/**
	 * inuse -1 means the server gave no usage for this row.
	 */
	static class Item extends AuthorizationListItem {
		long inuse = -1;

		public Item(FilterItemAdminView token, long number, RuleType r) {
			super(token, number, r);
		}

		public Item(AuthorizationListItem oItem) {
			this((FilterItemAdminView) oItem.getToken(), oItem.getNumber(), (RuleType) oItem.getRuleType());
		}

		public final long getInuse() {
			return inuse;
		}

		public final void setInuse(long inuse) {
			this.inuse = inuse;
		}
	}

	/**
	 * Sort rank per RuleType ordinal: RESERVE gets 0 and every other type gets 1, 2 and so on in
	 * declaration order. For example, if RESERVE were the third constant, the others would rank 1,
	 * 2, 3 and so on skipping it.
	 */
	static final int[] compositeTypeOrder;

	static {
		RuleType[] values = RuleType.values();
		int[] order = new int[values.length];
		order[RuleType.RESERVE.ordinal()] = 0;
		int i = 1;
		for (RuleType type : values) {
			if (type != RuleType.RESERVE)
				order[type.ordinal()] = i++;
		}

		compositeTypeOrder = order;
	}

	/**
	 * Owns the row list, keeps it sorted with its own compare and records in updated whether any
	 * row was added, removed or requantified.
	 */
	class Model extends AbstractTableModel implements Comparator<Item> {
		private final List<Item> authorizationItems;
		private final RuleType rule;
		private boolean updated;

		public Model(RuleType rule, List<Item> authorizationItems) {
			this.rule = rule;
			this.authorizationItems = authorizationItems;
			// Sorts the passed list in place, so the list given to the constructor and getRows are
			// the same object.
			this.authorizationItems.sort(this);
		}

		public List<Item> getRows() {
			return authorizationItems;
		}

		public boolean isUpdated() {
			return updated;
		}


		@Override
		public int getColumnCount() {
			return rule == RuleType.COMPOSITE ? 5 : 4;
		}

		@Override
		public int getRowCount() {
			return authorizationItems.size();
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Only the quantity column can be edited; for basic lists that column is hidden from
			// the view.
			return column == 2;
		}

		@Override
		public Object getValueAt(int row, int col) {
			Item rule = authorizationItems.get(row);
			FilterItemAdminView token = (FilterItemAdminView) rule.getToken();

			Object ret = null;

			switch (col) {
			case NAMEPOSITION:
				ret = token.getName();
				break;
			case TYPEPOSITION:
				ret = SelItem.getNls(token.getClass());
				break;
			case QUANTITYPOSITION:
				// The quantity shows only where it means something; other rows leave the cell
				// blank.
				if(this.rule.isAdvanced() || (this.rule.isComposite() && ((RuleType) rule.getRuleType()).isWithNumber())) {
					ret = authorizationItems.get(row).getNumber();
				}
				break;
			case INUSEPOSITION:
				if(rule.getInuse() != -1) {
					ret = rule.getInuse();
				}
				break;
			case RULE:
				ret = rule.getRuleType();
				break;
			}

			return ret;
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			// A valid quantity replaces the row with a new Item that keeps the old usage. Since
			// compare ignores the number, order is unchanged. Input "5" stores 5, while "-1" or
			// "x" is dropped; the cell is refreshed either way to show the stored value.
			if(!rule.isBasic() && (value instanceof String)) { // quantity
				long newQuantity;

				try {
					if ((newQuantity = Long.parseLong((String) value)) >= 0) { // Only record non-negative quantities
						Item old = authorizationItems.get(row);
						Item repl = new Item((FilterItemAdminView) old.getToken(), newQuantity, (RuleType) old.getRuleType());
						repl.setInuse(old.getInuse());						
						authorizationItems.set(row, repl);
						updated = true;
					}
				} catch (NumberFormatException nfe) {
					// nop
				}
			}

			// On force l'affichage
			fireTableCellUpdated(row, col);
		}


		@Override
		public String getColumnName(int column) {
			// Headers are localized through getNls; the quantity column uses the key "Number", not
			// its identifier "Quantity".
			String ret = "";

			switch (column) {
			case NAMEPOSITION:
				ret = nameColIdentifier;
				break;
			case TYPEPOSITION:
				ret = typeColIdentifier;
				break;
			case QUANTITYPOSITION:
				ret = "Number";
				break;
			case INUSEPOSITION:
				ret = inuseColIdentifier;
				break;
			case RULE:
				ret = ruleColIdentifier;
				break;
			}
			return getNls(ret);
		}

		public void addRow(Item item) {
			authorizationItems.add(item);
			authorizationItems.sort(this);
			updated = true;
			// The whole range is reported because sorting can move existing rows.
			fireTableRowsInserted(0, authorizationItems.size());
		}

		public void removeRow(int row) {
			// An index outside the rows is ignored, without marking the model updated.
			if (row >= 0 && row < authorizationItems.size()) {
				authorizationItems.remove(row);
				updated = true;
				fireTableRowsDeleted(0, authorizationItems.size());
			}
		}

		/**
		 * For DENY rows, any usage above 0 is excess; for LIMIT rows, usage above the quantity is.
		 * A LIMIT of 10 with 12 in use is flagged, while other types and unknown usage never are.
		 */
		public boolean isInuseInExcess(int row) {
			boolean ret = false;
			if(row < authorizationItems.size()) {
				Item item = authorizationItems.get(row);
				if(item.getInuse() != -1) {
					RuleType rType = rule.isComposite() ? (RuleType) item.getRuleType() : rule;
					long inuse = item.getInuse();
					long allowed = rType == RuleType.LIMIT ? item.getNumber() : 0L;

					if (rType == RuleType.DENY || rType == RuleType.LIMIT) {
						ret = inuse > allowed;
					}
				}
			}

			return ret;
		}

		@Override
		public int compare(Item a, Item b) { // for composite rules, RESERVE comes first; then single items before groups, then by item type and name
			int d=0;
			// The composite rank only applies to composite lists; if ranks differ, their
			// difference decides. Ties fall through to singles before groups, then itemType, then
			// name.
			if(!rule.isComposite() || (d = compositeTypeOrder[((RuleType) a.getRuleType()).ordinal()] - compositeTypeOrder[((RuleType) b.getRuleType()).ordinal()]) == 0) {
				FilterItemAdminView ata = (FilterItemAdminView) a.getToken();
				FilterItemAdminView atb = (FilterItemAdminView) b.getToken();
				
				d = (ata instanceof TokenGroupAdminView ? 1 : 0) - (atb instanceof TokenGroupAdminView ? 1 : 0);
				
				if(d == 0
						&& (d = ata.itemType() - atb.itemType()) == 0
						) {
					d = ata.getName().compareTo(atb.getName());
				}
			}

			return d;
		}
	}
}
