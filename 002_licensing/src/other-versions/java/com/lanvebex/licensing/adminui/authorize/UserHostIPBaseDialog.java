/*
 * Abstract base for dialogs that create or edit a user, host or IP-range filter item, either
 * single or as a group. The nested enum ties each kind to its radio-button name, localized titles,
 * view classes and constructors. The dialog's constructor picks the starting kind from the edited
 * token's itemType, or the first kind for a new token. initializeNameAndType must run before
 * checkTokenName because it creates the name field. Each edit of that field queues the subclass's
 * check on the Swing event queue, and checkTokenName turns the name's validity and the
 * connection's access into the OK button's enabled state.
 */
package com.lanvebex.licensing.adminui.authorize;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.adminui.dialog.AdminUIDialog;
import com.lanvebex.licensing.adminui.swing.TextField;
import com.lanvebex.licensing.authorization.FilterItemAdminView;
import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.authorization.IPRangeGroupAdminView;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.TokenGroupAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

abstract public class UserHostIPBaseDialog extends AdminUIDialog implements ActionListener {
	/**
	 * The constant order matters: the dialog indexes tokenTypes by itemType, and
	 * initializeNameAndType builds one radio button per constant in this order.
	 */
	enum TokenType {
		USER("User", "TypeUser", "ListUser", "GroupUser",
				UserNameAdminView.class, UserNameGroupAdminView.class,
				UserNameAdminView::new, UserNameGroupAdminView::new),
		HOST("Host", "TypeMachine", "ListMachine", "GroupMachine",
				HostNameAdminView.class, HostNameGroupAdminView.class,
				HostNameAdminView::new, HostNameGroupAdminView::new),
		IP("IPRange", "TypeIP", "ListIP", "GroupIP",
				IPRangeAdminView.class, IPRangeGroupAdminView.class,
				IPRangeAdminView::new, IPRangeGroupAdminView::new),
		;
		private final String buttonName;
		private final String buttonItemTitle;
		private final String buttonGroupTitle;
		private final String sourceTitle;
		private final String destTitle;
		private final Class<? extends FilterItemAdminView> itemClass;
		private final Class<? extends TokenGroupAdminView<? extends FilterItemAdminView>> groupClass;
		private final Supplier<? extends FilterItemAdminView> itemConstructor;
		private final Supplier<? extends TokenGroupAdminView<? extends FilterItemAdminView>> groupConstructor;

		/**
		 * Localized titles are looked up once, when the enum is initialized, from keys built on
		 * fixed prefixes. For HOST, the item title key becomes "CreateNewId.Dialog.TypeMachine".
		 * The same title suffix serves both the item title and the group title.
		 */
		private TokenType(String buttonName, String title, String source, String dest,
				Class<? extends FilterItemAdminView> itemClass, Class<? extends TokenGroupAdminView<? extends FilterItemAdminView>> groupClass,
				Supplier<? extends FilterItemAdminView> itemConstructor, Supplier<? extends TokenGroupAdminView<? extends FilterItemAdminView>> groupConstructor) {
			this.buttonName = buttonName;
			this.itemClass = itemClass;
			this.groupClass = groupClass;
			this.itemConstructor = itemConstructor;
			this.groupConstructor = groupConstructor;
			buttonItemTitle  = AdminMain.getNls("CreateNewId.Dialog." + title); // NLS_MENU
			buttonGroupTitle = AdminMain.getNls("CreateNewGroup.Dialog." + title); // NLS_MENU
			sourceTitle = AdminMain.getNls("CreateNewGroup.Dialog." + source); // NLS_MENU
			destTitle = AdminMain.getNls("CreateNewGroup.Dialog." + dest); // NLS_MENU
		}

		public final Class<? extends FilterItemAdminView> itemClass() {
			return itemClass;
		}

		public final Supplier<? extends FilterItemAdminView> itemConstructor() {
			return itemConstructor;
		}

		public final Class<? extends TokenGroupAdminView<? extends FilterItemAdminView>> groupClass() {
			return groupClass;
		}

		public final Supplier<? extends TokenGroupAdminView<? extends FilterItemAdminView>> groupConstructor() {
			return groupConstructor;
		}

		public final String buttonName() {
			return buttonName;
		}

		public final String buttonItemTitle() {
			return buttonItemTitle;
		}

		public final String buttonGroupTitle() {
			return buttonGroupTitle;
		}

		public final String sourceTitle() {
			return sourceTitle;
		}

		public final String destTitle() {
			return destTitle;
		}

	}

	/**
	 * Caches values() so that array positions equal the enum ordinals used as item types.
	 */
	public static TokenType[] tokenTypes = TokenType.values();
	protected final HostConnection hostConnection;
	protected JTextField tokenNameTextField;
	protected JRadioButton[] tokenTypeButtons;
	protected TokenType currentTokenType;
	protected boolean tokenCreatedOrModified;
	protected final FilterItemAdminView editingToken;
	protected final boolean group;
	protected final TokenAdminViewContainer tokenAdminViewContainer;
	protected final AuthorizeAdminTab authorizeAdminTab;
	/**
	 * A bound method reference created for each dialog and handed to the name field, so each text
	 * change reaches textChanged.
	 */
	protected final Consumer<JTextField> textChanged = this::textChanged;

	protected UserHostIPBaseDialog(AuthorizeAdminTab authorizeAdminTab, String title,
			HostConnection hostConnection, FilterItemAdminView editingToken, boolean group) {
		super(authorizeAdminTab.adminMain, title);
		this.authorizeAdminTab = authorizeAdminTab;
		tokenAdminViewContainer = authorizeAdminTab.getTokenAdminViewContainer();
		this.hostConnection = hostConnection;
		this.editingToken = editingToken;
		// A new token starts with the first kind. An edited token keeps its own kind, so its
		// itemType must fall within 0 to 2 for this lookup.
		int typeIndex = editingToken == null ? 0 : editingToken.itemType();
		currentTokenType = tokenTypes[typeIndex];
		this.group = group;
	}

	public final void textChanged(JTextField changedField) {
		// Use invokeLater to make changes after the event is effectively dispatched
		SwingUtilities.invokeLater(() -> check(changedField));
	}

	abstract protected void check(JTextField changedField);

	/**
	 * The group flag chooses between the group class and the item class, so names only have to be
	 * unique within the kind being edited.
	 */
	protected final Class<? extends TokenAdminView> currentTokenClass() {
		return group ? currentTokenType.groupClass() : currentTokenType.itemClass();
	}

	/**
	 * The name is trimmed first. It fails when empty, or when it differs from the edited token's
	 * name and the container already holds it for the current class. For example, editing "alpha"
	 * and typing " alpha " passes without a container lookup. A valid name enables OK only when
	 * the connection has full access.
	 */
	protected boolean checkTokenName() {
		String newName = tokenNameTextField.getText().trim();
		// Check non empty, unique, or currentName and tokenClass
		String currentName = "";
		if (editingToken != null) {
			currentName = editingToken.getName();
		}
		boolean ret;
		if (newName.isEmpty() || (!newName.equals(currentName) && tokenAdminViewContainer.containsName(newName, currentTokenClass()))) {
			okButton.setEnabled(false);
			tokenNameTextField.setForeground(Color.red);
			ret = false;
		} else {
			okButton.setEnabled(hostConnection.isFullAccess());
			tokenNameTextField.setForeground(Color.black);
			ret = true;
		}
		return ret;
	}

	protected void initializeNameAndType() {
		// Wiring the textChanged consumer into the field makes every edit queue a check.
		tokenNameTextField = new TextField("Name", "", 15, null, null, textChanged);// NLS_MENU
		tokenTypeButtons = new JRadioButton[tokenTypes.length];
		// Radio buttons are created only for new tokens. When editing, the array entries stay null
		// and only the existing name is filled in, so an edited token's kind cannot be switched
		// here.
		if (editingToken == null) {
			for (int i=0; i<tokenTypeButtons.length; i++) {
				TokenType tokenType = tokenTypes[i];
				JRadioButton b = new JRadioButton();
				tokenTypeButtons[i] = b;
				b.setName(tokenType.buttonName());
				b.setSelected(tokenType == currentTokenType);
				// Every button needs full access, and the IP button also needs the connection's
				// IPRangeAuthorizations ability.
				b.setEnabled(hostConnection.isFullAccess() && (tokenType != TokenType.IP || hostConnection.hasAbility(IAdminChannel.Abilities.IPRangeAuthorizations)));
				// Registers the dialog itself as listener, so its actionPerformed receives the
				// type switches.
				b.addActionListener(this);
			}
		} else {
			tokenNameTextField.setText(editingToken.getName());
		}
	}

	// Return a Component
	protected JComponent buildReferrerPane(String emptyText) {
		// Lists the tokens that refer to the edited token, at most 70 pixels high; the border is
		// dropped when the list fits.
		return TokenAdminViewUtils.buildTokenListScrollPane(tokenAdminViewContainer.referrers(Arrays.asList(editingToken)), emptyText, new Dimension(200, 70));
	}
}
