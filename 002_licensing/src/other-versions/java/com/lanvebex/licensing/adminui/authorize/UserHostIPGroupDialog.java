/*
 * Lets an administrator create or edit a group of filter items by moving entries between a source
 * list and a destination list, then storing the destination list as the group's children.
 * showDialogAndTestUpdate builds the dialog and calls showDialog. showDialog lays out the name and
 * type rows, creates both list models, fills them through fillLists and hands the panels to the
 * base class. The add, remove and type buttons all arrive at actionPerformed, which moves items,
 * re-sorts the lists and re-evaluates the OK button. onOKButton then either updates the edited
 * group or builds a new one, and sets tokenCreatedOrModified, which the static entry point
 * returns.
 */
package com.lanvebex.licensing.adminui.authorize;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.adminui.dialog.AdminUIDialog;
import com.lanvebex.licensing.authorization.FilterItemAdminView;
import com.lanvebex.licensing.authorization.TokenGroupAdminView;
import com.lanvebex.licensing.data.UID;

import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

public class UserHostIPGroupDialog extends UserHostIPBaseDialog {
	/**
	 * List model backed by a Vector of filter items. The list shows each item's name, while
	 * getItemAt hands back the item itself so that a selection can be mapped back to objects.
	 */
	static class Model extends AbstractListModel<String> {
		private final Vector<FilterItemAdminView> contents = new Vector<FilterItemAdminView>();

		@Override
		public int getSize() {
			return contents.size();
		}

		@Override
		public String getElementAt(int i) {
			return contents.elementAt(i).getName();
		}

		public FilterItemAdminView getItemAt(int i) {
			return contents.elementAt(i);
		}

		public boolean isNotEmpty() {
			return !contents.isEmpty();
		}
		
		/**
		 * Returns the backing vector itself, not a copy, so later add, remove or sort calls on
		 * this model are visible to whoever holds the result.
		 */
		public List<FilterItemAdminView> getContents() { return contents; }

		public void addElement(FilterItemAdminView item) {
			// The change event covers the whole range from 0 to the new size rather than just the
			// added row.
			if (contents.add(item))
				fireContentsChanged(this, 0, getSize());
		}

		public void removeElement(FilterItemAdminView item) {
			// No event fires when the item was not present, because removeElement then returns
			// false.
			if (contents.removeElement(item))
				fireContentsChanged(this, 0, getSize());
		}

		public void sort() {
			// A null comparator sorts by the items' natural ordering, so the items must be
			// Comparable or the sort throws ClassCastException.
			contents.sort(null);
			fireContentsChanged(this, 0, getSize());
		}

		/**
		 * Replaces all contents and sorts them, so both lists start out in natural order.
		 * onOKButton relies on this order when it compares the members with the group's sorted
		 * children.
		 */
		public void setContents(final List<? extends FilterItemAdminView> c) {
			contents.clear();
			contents.addAll(c);
			sort();
		}
	}

	private JButton addButton;
	private JButton removeButton;
	private JList<FilterItemAdminView> sourceList;
	private JList<FilterItemAdminView> destList;
	private Model sourceModel;
	private Model destModel;
	private JLabel sourceLabel;
	private JLabel destLabel;

	/**
	 * Reports whether a group was created or changed, reading the flag once showDialog returns;
	 * callers use it to decide whether to refresh.
	 */
	static public boolean showDialogAndTestUpdate(AuthorizeAdminTab authorizeAdminTab, HostConnection currentHost,
			TokenGroupAdminView editingToken) {
		UserHostIPGroupDialog dlg = new UserHostIPGroupDialog(authorizeAdminTab, currentHost, editingToken);
		dlg.showDialog();
		return dlg.tokenCreatedOrModified;
	}

	private UserHostIPGroupDialog(AuthorizeAdminTab authorizeAdminTab, HostConnection currentHost,
			TokenGroupAdminView editingToken) {
		// A null editingToken means a new group and selects the "CreateNewGroup" resource prefix;
		// otherwise "EditGroup" is used.
		super(authorizeAdminTab, editingToken == null ? "CreateNewGroup" : "EditGroup", currentHost, editingToken, true);
	}

	/**
	 * Only ever turns OK off: an empty name always does. For the name field under full access, the
	 * name is checked and the group must also have at least one member. Turning OK on is left to
	 * the other handlers.
	 */
	@Override
	protected void check(JTextField textField) {
		boolean disable = tokenNameTextField.getText().isEmpty();
		if (!disable) {
			if (textField == tokenNameTextField) {
				if (hostConnection.isFullAccess()) {
					checkTokenName();
					disable = !destModel.isNotEmpty();
				}
			}
		}
		if (disable)
			okButton.setEnabled(false);
	}

	private void showDialog() {
		// Must run before the panels are built, because it prepares the name field, the type
		// buttons and currentTokenType, which are used below.
		initializeNameAndType();

		final JPanel tokenPanel = new JPanel();
		tokenPanel.setBorder(new EmptyBorder(20, 10, 20, 10));
		tokenPanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		final GridBagLayout gb = new GridBagLayout();
		final GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		tokenPanel.setLayout(gb);
		c.insets = new Insets(5, 5, 5, 5);
		c.weightx = 0;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 0;
		// Row 0 holds the name label, then the name field stretched over the rest of the row
		// through REMAINDER and weightx 1.
		tokenPanel.add(new JLabel(AdminMain.getNls("CreateNewGroup.Dialog.Name")), c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.gridx++;
		tokenPanel.add(tokenNameTextField, c);
		c.weightx = 0;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy++;
		tokenPanel.add(new JLabel(AdminMain.getNls("CreateNewGroup.Dialog.Type")), c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.gridx++;
		// An existing group's type cannot change, so it is shown as a plain label. A new group
		// gets one toggle per type inside a ButtonGroup, so only one type can be chosen.
		if (editingToken != null) {
			tokenPanel.add(new JLabel(currentTokenType.buttonGroupTitle()), c);
		} else {
			final ButtonGroup group = new ButtonGroup();
			final JPanel innerPanel = new JPanel(new GridLayout(1, 0));
			for (int i = 0; i < tokenTypeButtons.length; i++) {
				TokenType tokenType = tokenTypes[i];
				tokenTypeButtons[i].setText(tokenType.buttonGroupTitle());
				group.add(tokenTypeButtons[i]);
				innerPanel.add(tokenTypeButtons[i]);
			}
			tokenPanel.add(innerPanel, c);
		}
		// Third row, shown only when editing: lists what refers to this group, or shows the given
		// text when nothing does.
		if (editingToken != null) {
			final JLabel label = new JLabel(getNls("Dialog.Link"));
			c.anchor = GridBagConstraints.NORTHWEST;
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = 1;
			c.weightx = 0;
			tokenPanel.add(label, c);
			c.gridx++;
			c.weightx = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.BOTH;
			tokenPanel.add(buildReferrerPane(AdminMain.getNls("EditGroup.Dialog.EmptyLink")), c);
		}

		final JPanel listPanel = new JPanel();
		listPanel.setBorder(new EmptyBorder(20, 10, 20, 10));

		this.sourceLabel = new JLabel(currentTokenType.sourceTitle());
		// The models are created here rather than in the constructor, so check, onDialogShow and
		// actionPerformed depend on this point having been reached.
		this.sourceList = new JList<FilterItemAdminView>(this.sourceModel = new Model());
		this.sourceList.setName("Source");
		final JScrollPane sourceScrollPane = new JScrollPane(this.sourceList);
		sourceScrollPane.setPreferredSize(new Dimension(200, 130));
		this.destLabel = new JLabel(currentTokenType.destTitle());
		this.destList = new JList<FilterItemAdminView>(this.destModel = new Model());
		this.destList.setName("Dest");
		final JScrollPane destScrollPane = new JScrollPane(this.destList);
		destScrollPane.setPreferredSize(new Dimension(200, 130));

		this.addButton = new JButton(" >> ");
		this.addButton.setName("Add");
		// Moving items needs full access; without it both lists are effectively read-only.
		this.addButton.setEnabled(hostConnection.isFullAccess());
		this.addButton.addActionListener(this);
		this.removeButton = new JButton(" << ");
		this.removeButton.setName("Rem");
		this.removeButton.setEnabled(hostConnection.isFullAccess());
		this.removeButton.addActionListener(this);

		// This empty label gives the middle column a cell on the title row, aligned on the
		// baseline with the two list titles.
		final JLabel separator = new JLabel();

		final GroupLayout layout = new GroupLayout(listPanel);
		listPanel.setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);

		// Horizontally there are three columns side by side: the source list, the stacked >> and
		// << buttons, and the destination list.
		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(sourceLabel).addComponent(sourceScrollPane))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(separator).addGroup(layout.createParallelGroup().addComponent(addButton).addComponent(removeButton)))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(destLabel).addComponent(destScrollPane)));

		layout.setVerticalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(sourceLabel).addComponent(separator).addComponent(destLabel))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(sourceScrollPane)
						.addGroup(layout.createSequentialGroup().addComponent(addButton).addComponent(removeButton)).addComponent(destScrollPane)));

		// Filled after both models exist and before the dialog is shown, so it opens with the
		// current membership.
		fillLists();
		createAndShowDialog(AdminMain.getFrame(), "GroupDialog", getNls("Title"), tokenPanel, listPanel,
				true
				, AdminUIDialog.Button.OK
				, AdminUIDialog.Button.Cancel);
	}

	/**
	 * A new group starts with OK off until it has a name and a member. An existing group opens
	 * with OK on only under full access and with a non-empty member list.
	 */
	@Override
	protected void onDialogShow() {
		okButton.setEnabled(editingToken != null && hostConnection.isFullAccess() && destModel.isNotEmpty());
	}

	/**
	 * The minimum size is the preferred size raised to at least 500 by 420; a preferred 450 by 600
	 * becomes 500 by 600.
	 */
	@Override
	protected void manageDialogSize() {
		final Dimension dim = dialog.getPreferredSize();
		dim.width = Math.max(dim.width, 500);
		dim.height = Math.max(dim.height, 420);
		dialog.setMinimumSize(dim);
	}

	/**
	 * Walks from the lowest to the highest selected index and keeps only the indices that are
	 * selected, so gaps in a multi-interval selection are skipped. With rows 1 and 3 selected, row
	 * 2 is tested and left out. No selection gives a minimum of -1 and an empty list. The cast
	 * requires the list to use this class's Model.
	 */
	private final static List<FilterItemAdminView> getSelectedValuesList(JList<?> list) {
		final ListSelectionModel lsm = list.getSelectionModel();
		final Model model = (Model) list.getModel();
		final int start = lsm.getMinSelectionIndex();
		final int end = lsm.getMaxSelectionIndex();
		if (start >= 0 && end >= 0) {
			final List<FilterItemAdminView> selectedSet = new ArrayList<>();
			for (int i = start; i <= end; i++)
				if (lsm.isSelectedIndex(i))
					selectedSet.add(model.getItemAt(i));
			return selectedSet;
		}
		return Collections.emptyList();
	}

	@Override
	protected void onOKButton() {
		String newName = tokenNameTextField.getText().trim();
		TokenGroupAdminView editingToken = (TokenGroupAdminView) this.editingToken;
		if (editingToken != null) {
			// The existing children are copied and sorted because Vector.equals also compares
			// order. destModel is already sorted, so children [b, a] against members [a, b] count
			// as unchanged.
			Vector<FilterItemAdminView> editingTokenContent = new Vector<>(Arrays.asList(editingToken.getChildren()));
			editingTokenContent.sort(null);
			if (!editingTokenContent.equals(destModel.getContents())) {
				editingToken.setChildren(destModel.getContents());
				tokenCreatedOrModified = true;
			}
			// The new name is trimmed first, so adding spaces around an unchanged name marks
			// nothing as modified.
			if (!editingToken.getName().equals(newName)) {
				editingToken.setName(newName);
				tokenCreatedOrModified = true;
			}
		} else {
			// A new group is built by the current type's constructor, given a fresh UID and the
			// chosen members, and added to the shared container.
			TokenGroupAdminView token = (TokenGroupAdminView) currentTokenType.groupConstructor().get();
			token.setName(newName);
			token.setId(UID.generateUID());
			token.setChildren(destModel.getContents());
			tokenAdminViewContainer.add(token);
			tokenCreatedOrModified = true;
		}
		// The base handler runs only after the group has been updated and the flag set.
		super.onOKButton();
	}

	private void emptyErrorPopup(String title, String msg) {
		JOptionPane.showMessageDialog(AdminMain.getFrame(), AdminMain.getNls(msg), AdminMain.getNls(title), JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Add: an empty selection shows an error popup instead of moving anything.
		if (e.getSource() == addButton) {
			final List<FilterItemAdminView> itemsReadyToMove = getSelectedValuesList(sourceList);
			if (itemsReadyToMove.isEmpty()) {
				emptyErrorPopup("CreateNewGroup.GroupListDef.Error.Title", "CreateNewGroup.GroupListDef.Error1.Text");
			} else {
				// The name is checked before the move. After an add the member list cannot be
				// empty, so OK depends only on the name and on full access.
				final boolean enableOK = checkTokenName();
				for (FilterItemAdminView filter : itemsReadyToMove) {
					destModel.addElement(filter);
					sourceModel.removeElement(filter);
				}
				// Only the destination needs re-sorting; removing from the source keeps the
				// source's order.
				destModel.sort();
				addButton.setEnabled(sourceModel.isNotEmpty());
				okButton.setEnabled(enableOK && hostConnection.isFullAccess());
				removeButton.setEnabled(true);
			}
		} else if (e.getSource() == removeButton) {
			final List<FilterItemAdminView> itemsReadyToMove = getSelectedValuesList(destList);
			if (itemsReadyToMove.isEmpty()) {
				emptyErrorPopup("CreateNewGroup.GroupListDef.Error.Title", "CreateNewGroup.GroupListDef.Error2.Text");
			} else {
				final boolean enableOK = checkTokenName();
				for (FilterItemAdminView filter : itemsReadyToMove) {
					destModel.removeElement(filter);
					sourceModel.addElement(filter);
				}
				sourceModel.sort();
				removeButton.setEnabled(destModel.isNotEmpty());
				// After a remove the group may be empty, so OK also requires a non-empty member
				// list; the non-short-circuit & gives the same result as && for these booleans.
				okButton.setEnabled(enableOK & hostConnection.isFullAccess() & destModel.isNotEmpty());
				addButton.setEnabled(true);
			}
		} else {
			// Any other event source is matched against the type buttons. Switching type retitles
			// both lists and rebuilds them from the new type's items, which discards the moves
			// made so far.
			for (int i = 0; i < tokenTypeButtons.length; i++) {
				if (e.getSource() == tokenTypeButtons[i]) {
					currentTokenType = tokenTypes[i];
					final boolean enableOK = checkTokenName();
					sourceLabel.setText(currentTokenType.sourceTitle());
					destLabel.setText(currentTokenType.destTitle());
					fillLists();
					addButton.setEnabled(sourceModel.isNotEmpty());
					removeButton.setEnabled(destModel.isNotEmpty());
					okButton.setEnabled(enableOK & destModel.isNotEmpty());
					break;
				}
			}
		}
	}

	/** Dispatch the users and groups in the appropriate lists */
	public void fillLists() {
		// The source takes every item of the current type's item class from the container. When
		// editing, the group's children go to the destination and each is removed from the source,
		// so no item appears on both sides. setContents leaves both lists sorted.
		Vector<FilterItemAdminView> sources = new Vector<>(tokenAdminViewContainer.extract(currentTokenType.itemClass()));
		Vector<FilterItemAdminView> dests = new Vector<>();

		if (editingToken != null) {
			dests.addAll(Arrays.asList(((TokenGroupAdminView) editingToken).getChildren()));
			for (FilterItemAdminView t : dests)
				sources.removeElement(t);
		}
		sourceModel.setContents(sources);
		destModel.setContents(dests);
	}

}
