/*
 * Shows filter items or groups in a sortable table and offers add, edit, remove and copy actions
 * through a right-click menu and a double-click. The table reads its rows through a TableSorter
 * that wraps the container's model, so getSelected converts view rows back to model rows before
 * fetching items. Create and edit open UserHostIPGroupDialog or UserHostIPDialog depending on
 * forGroup. Deletion asks for confirmation, then removes items from the shared container. Both
 * paths call updateAuthorizations on the tab once something has changed.
 */
package com.lanvebex.licensing.adminui.authorize;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.LookAndFeelProperties;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.adminui.table.TableSorter;
import com.lanvebex.licensing.authorization.FilterItemAdminView;
import com.lanvebex.licensing.authorization.TokenGroupAdminView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

public class UserHostIPTable extends JTable {
	/**
	 * Renders every cell as text. Unselected rows are striped by view row parity, so the stripes
	 * stay alternating after sorting.
	 */
	private class CellRenderer extends JLabel implements TableCellRenderer {
		public CellRenderer() {
			setOpaque(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			setBorder(LookAndFeelProperties.tableCellBorder);
			if (isSelected) {
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			} else {
				setForeground(table.getForeground());
				setBackground(row % 2 == 0 ? LookAndFeelProperties.tableRowEvenColor : LookAndFeelProperties.tableRowOddColor);
			}

			setText(String.valueOf(value));

			return this;
		}
	}

	private final TokenAdminViewContainer.Model model;
	private final TableSorter sorter;

	private final AuthorizeAdminTab authorizeTab;
	private final TokenAdminViewContainer tokenAdminViewContainer;
	private final ServerConnection currentHost;
	private final boolean forGroup;

	public UserHostIPTable(AuthorizeAdminTab authorizeTab, ServerConnection currentHost, boolean forGroup, TokenAdminViewContainer.Model model, String name, String headerName,
			List<RowSorter.SortKey> defaultSort) {
		// The model is wrapped in a sorter, which then becomes the table's model; setTable below
		// links the sorter back to this table.
		super(new TableSorter(model, defaultSort));

		this.authorizeTab = authorizeTab;
		this.tokenAdminViewContainer = authorizeTab.getTokenAdminViewContainer();
		this.currentHost = currentHost;
		this.forGroup = forGroup;
		this.model = model;
		this.sorter = (TableSorter) getModel();

		rowHeight = LookAndFeelProperties.getRowHeight();
		setFillsViewportHeight(true);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setDragEnabled(false);
		setShowVerticalLines(false);
		setShowHorizontalLines(false);
		setIntercellSpacing(new Dimension(0, 0));
		setName(name);
		sorter.setTable(this);

		final JTableHeader tableHeader = getTableHeader();
		tableHeader.setName(headerName);
		tableHeader.setReorderingAllowed(false);
		setDefaultRenderer(Object.class, new CellRenderer());

		// Gives the first two columns a preferred width of 100; getColumn throws if the model has
		// fewer than two columns.
		for (int i = 0; i < 2; i++)
			getColumnModel().getColumn(i).setPreferredWidth(100);

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				final int v = rowAtPoint(e.getPoint());
				// Right click: when nothing is selected, the row under the pointer is selected
				// first so the menu acts on it. An existing selection is kept, even when the click
				// lands on another row.
				if (e.getButton() == MouseEvent.BUTTON3) {
					if (v != -1 && getSelectedRowCount() == 0)
						getSelectionModel().addSelectionInterval(v, v);
					buildContextMenu().show((Component) e.getSource(), e.getX(), e.getY());
				} else if (e.getClickCount() == 2) {
					final List<FilterItemAdminView> lst = getSelected();
					if (lst.size() == 1)
						createOrEditFilterItemAdminView(lst.get(0));
				} else if (v == -1)
					clearSelection();
			}
		});
	}

	/**
	 * Maps each selected view row to a model row through the sorter, since after sorting view row
	 * 0 can show any model row.
	 */
	List<FilterItemAdminView> getSelected() {
		final List<FilterItemAdminView> lst = new ArrayList<>();
		for (int r : getSelectedRows())
			lst.add(model.getValueAt(sorter.viewToModel(r)));
		return lst;
	}

	/**
	 * Add needs full access. Edit needs exactly one selected row and no access check here. Remove
	 * needs full access and a selection. Copy needs a selection. Edit and Remove read the
	 * selection when clicked, not when the menu is built.
	 */
	JPopupMenu buildContextMenu() {
		// A missing host connection counts as no full access.
		final boolean fullAccess = currentHost != null && currentHost.isFullAccess();
		final JPopupMenu popup = new JPopupMenu();
		popup.setName("Context");
		JMenuItem menuItem;
		menuItem = new JMenuItem(authorizeTab.getNls("Menu.Add"));
		menuItem.setName("Add");
		boolean enable = false;
		if (fullAccess) {
			enable = true;
			menuItem.addActionListener(v -> createOrEditFilterItemAdminView(null));
		}
		menuItem.setEnabled(enable);
		popup.add(menuItem);
		menuItem = new JMenuItem(authorizeTab.getNls("Menu.Edit"));
		menuItem.setName("Edit");
		if (getSelectedRowCount() == 1)
			menuItem.addActionListener(v-> createOrEditFilterItemAdminView(getSelected().get(0)));
		else
			menuItem.setEnabled(false);
		popup.add(menuItem);
		menuItem = new JMenuItem(authorizeTab.getNls("Menu.Rem"));
		menuItem.setName("Rem");
		if (fullAccess && getSelectedRowCount() > 0) {
			menuItem.addActionListener(ae -> deleteFilterItemAdminViews(getSelected()));
		} else
			menuItem.setEnabled(false);
		popup.add(menuItem);
		menuItem = new JMenu(authorizeTab.getNls("Menu.Copy"));
		menuItem.setName("CopyRule");
		if (getSelectedRowCount() > 0) {
			authorizeTab.generateCopyMenuItems((JMenu) menuItem, this::getSelected);
		} else
			menuItem.setEnabled(false);

		popup.add(menuItem);
		return popup;
	}

	void createOrEditFilterItemAdminView(FilterItemAdminView tHost) {
		// A null item means create. For groups the item is cast to TokenGroupAdminView, and a null
		// cast stays null. The tab refreshes only when the dialog reports a change.
		if ((forGroup && UserHostIPGroupDialog.showDialogAndTestUpdate(authorizeTab, currentHost.getHostConnection(), (TokenGroupAdminView) tHost))
				|| (!forGroup && UserHostIPDialog.showDialogAndTestUpdate(authorizeTab, currentHost.getHostConnection(), tHost)))
			authorizeTab.updateAuthorizations();
	}

	private void deleteFilterItemAdminViews(final List<FilterItemAdminView> deletedLst) {
		{
			final String nlsLabel = forGroup ? "GroupDef" : "UserDef";
			final String dlgTitle = authorizeTab.getNls(nlsLabel + ".ConfirmRem.Title");
			final String dlgText = "<html><center><b>" + authorizeTab.getNls(nlsLabel + ".ConfirmRem.Text") + "</b></center></html>";
	
			final JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout(10, 10));
			final JLabel label = new JLabel(dlgText);
			panel.add(label, BorderLayout.NORTH);
	
			// Before confirming, the dialog lists the items that refer to those being deleted.
			final JScrollPane pane = TokenAdminViewUtils.buildTokenListScrollPane(tokenAdminViewContainer.referrers(deletedLst), "", new Dimension(label.getWidth(), 150));
			panel.add(pane, BorderLayout.WEST);
	
			if (JOptionPane.showConfirmDialog(AdminMain.getFrame(), panel, dlgTitle, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
				// The items returned by impactOnDelete are removed together with the chosen ones.
				// The information dialog then lists the full removal set.
				final List<FilterItemAdminView> deletedLstx = tokenAdminViewContainer.impactOnDelete(deletedLst);
				final List<FilterItemAdminView> deletedLstToDisplay = new ArrayList<>(deletedLst);
				deletedLstToDisplay.addAll(deletedLstx);
	
				tokenAdminViewContainer.removeAll(deletedLstToDisplay);
				authorizeTab.updateAuthorizations();
	
				final String dlgTitle2 = authorizeTab.getNls(nlsLabel + ".InfoObjDel.Title");
				final String dlgText2 = "<html><center><b>" + authorizeTab.getNls(nlsLabel + ".InfoObjDel.Text") + "</b></center></html>";
	
				final JPanel panel2 = new JPanel();
				panel2.setLayout(new BorderLayout(10, 10));
				final JLabel label2 = new JLabel(dlgText2);
				panel2.add(label2, BorderLayout.NORTH);
	
				final JScrollPane pane2 = TokenAdminViewUtils.buildTokenListScrollPane(deletedLstToDisplay, "", new Dimension(label2.getWidth(), 150));
				panel2.add(pane2, BorderLayout.WEST);
				JOptionPane.showMessageDialog(AdminMain.getFrame(), panel2, dlgTitle2, JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}
}
