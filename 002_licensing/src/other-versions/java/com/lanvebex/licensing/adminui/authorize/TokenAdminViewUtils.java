/*
 * Maps admin-view objects (filter items and groups, authorization lists, license tree nodes, model
 * types and rule types) to icons and one-line display text, and builds a scrollable list of
 * tokens. Each static block loads one icon table once, at class initialization, through
 * AdminMain.createImageIcon. Later lookups just index those arrays by RuleType ordinal, ModelType
 * ordinal or filter item type, so each file-name array's order must match the enum or type
 * numbering it is indexed by. buildTokenListScrollPane sorts the tokens, renders each one with
 * getText and getIcon, and sizes the pane from the rendered list.
 */
package com.lanvebex.licensing.adminui.authorize;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.authorization.AuthorizationListAdminView;
import com.lanvebex.licensing.authorization.AuthorizationListWithFeature;
import com.lanvebex.licensing.authorization.EditorAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.FeatureAttribute;
import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.FilterItemAdminView;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.TokenGroupAdminView;
import com.lanvebex.licensing.data.LicenseTreeEditor;
import com.lanvebex.licensing.data.LicenseTreeFeature;
import com.lanvebex.licensing.data.LicenseTreeFeatureAttributeValue;
import com.lanvebex.licensing.data.LicenseTreeModelType;
import com.lanvebex.licensing.data.LicenseTreeNode;
import com.lanvebex.licensing.data.ModelType;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * Holds only static tables and helpers; the private constructor keeps the class from being
 * instantiated.
 */
public class TokenAdminViewUtils {
	private TokenAdminViewUtils() {
	}

	// For FilterItemAdminView and group
	private static final String UserIconFileName = "nameduser.gif";
	private static final String HostIconFileName = "computer.gif";
	private static final String IPRangeIconFileName = "iprange.png";

	private static final String UserGroupIconFileName = "concurrentuser.gif";
	private static final String HostGroupIconFileName = "computers.gif";
	private static final String IPRangeGroupIconFileName = "iprangegroup.png";

	/**
	 * Positions 0 to 2 hold the single-item icons and positions 3 to 5 hold the group icons of the
	 * same kinds in the same order, because getFilterItemIcon adds 3 to the item type for groups.
	 */
	private static final String[] FilterItemFileNames = {
			UserIconFileName,
			HostIconFileName,
			IPRangeIconFileName,
			UserGroupIconFileName,
			HostGroupIconFileName,
			IPRangeGroupIconFileName,
			};
	/**
	 * Has the same length as the name array and is filled slot by slot in the static block below.
	 */
	private static final ImageIcon[] FilterItemIcons = new ImageIcon[FilterItemFileNames.length];

	static {
		// Runs once when the class is initialized, so every later icon lookup reuses the same
		// ImageIcon instance.
		for (int i=0; i<FilterItemIcons.length; i++) {
			FilterItemIcons[i] = AdminMain.createImageIcon(FilterItemFileNames[i]);
		}
	}

	/**
	 * Single items use their itemType as the index, while groups add 3. For example, a group whose
	 * itemType is 1 reads index 4, the second group icon. An itemType outside 0 to 2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static ImageIcon getFilterItemIcon(FilterItemAdminView filterItemAdminView) {
		int itemType = filterItemAdminView.itemType();
		if (filterItemAdminView instanceof TokenGroupAdminView) {
			itemType += 3;
		}
		return FilterItemIcons[itemType];
	}

	// For ModelType
	private static final String ConcurrentUserIconFileName = "concurrentuser.gif";
	private static final String NamedUserIconFileName = "nameduser.gif";
	private static final String TokenIconFileName = "token.gif";
	private static final String SiteIconFileName = "site.png";
	private static final String CreditIconFileName = "credit.png";
	/**
	 * Indexed by ModelType.ordinal(), so the entries must follow the enum's declaration order.
	 * With only five entries, any constant whose ordinal is 5 or higher would overflow the array.
	 */
	private static final String[] ModelTypeFileNames = {
			ConcurrentUserIconFileName,
			NamedUserIconFileName,
			TokenIconFileName,
			SiteIconFileName,
			CreditIconFileName
	};
	private static final ImageIcon[] ModelTypeIcons = new ImageIcon[ModelTypeFileNames.length];

	static {
		for (int i=0; i<ModelTypeIcons.length; i++) {
			ModelTypeIcons[i] = AdminMain.createImageIcon(ModelTypeFileNames[i]);
		}
	}
	/**
	 * Returns the preloaded icon at the model type's ordinal; no file is read on the call.
	 */
	public static final ImageIcon getIcon(ModelType modelType) {
		return ModelTypeIcons[modelType.ordinal()];
	}

	// For Editor
	private static final String EditorAllowIconFileName = "editor_green.gif";
	private static final String EditorDenyIconFileName = "editor_red.gif";
	private static final String EditorIconFileName = "editor.gif";
	/**
	 * Indexed by RuleType.ordinal(), with six slots. The three null slots load no image, so
	 * getEditorIcon returns null for the rule types at ordinals 2 to 4.
	 */
	private static final String[] EditorFileNames = {
			EditorAllowIconFileName,
			EditorDenyIconFileName,
			null,
			null,
			null,
			EditorIconFileName
			};
	private static final ImageIcon[] EditorIcons = new ImageIcon[EditorFileNames.length];

	static {
		for (int i=0; i<EditorIcons.length; i++) {
			// Skips the null slots so createImageIcon is never called without a file name; those
			// array entries stay null.
			if (EditorFileNames[i] != null) {
				EditorIcons[i] = AdminMain.createImageIcon(EditorFileNames[i]);
			}
		}
	}
	/**
	 * The result can be null for rule types whose slot has no file name.
	 */
	public static final ImageIcon getEditorIcon(RuleType ruleType) {
		return EditorIcons[ruleType.ordinal()];
	}

	// For Feature
	private static final String FeatureAllowIconFileName = "license_green.gif";
	private static final String FeatureDenyIconFileName = "license_red.gif";
	private static final String FeatureReserveIconFileName = "license_blue.gif";
	private static final String FeatureLimitIconFileName = "license_yellow.gif";
	private static final String FeatureCompositeIconFileName = "license_composite.png";
	private static final String FeatureIconFileName = "licensenow.gif";
	/**
	 * Holds one file name for each of the six RuleType ordinals and has no null slots, so every
	 * rule type gets a feature icon.
	 */
	private static final String[] FeatureFileNames = {
			FeatureAllowIconFileName,
			FeatureDenyIconFileName,
			FeatureReserveIconFileName,
			FeatureLimitIconFileName,
			FeatureCompositeIconFileName,
			FeatureIconFileName
			};
	private static final ImageIcon[] FeatureIcons = new ImageIcon[FeatureFileNames.length];

	static {
		for (int i=0; i<FeatureIcons.length; i++) {
			FeatureIcons[i] = AdminMain.createImageIcon(FeatureFileNames[i]);
		}
	}
	public static final ImageIcon getFeatureIcon(RuleType ruleType) {
		return FeatureIcons[ruleType.ordinal()];
	}

	// For License
	private static final String LicenseAllowIconFileName = "file_green.gif";
	private static final String LicenseDenyIconFileName = "file_red.gif";
	private static final String LicenseReserveIconFileName = "file_blue.gif";
	private static final String LicenseLimitIconFileName = "file_yellow.gif";
	private static final String LicenseCompositeIconFileName = "file_composite.png";
	private static final String LicenseIconFileName = "file.gif";
	/**
	 * Parallel to the feature table, giving a file-style icon for each of the six RuleType
	 * ordinals.
	 */
	private static final String[] LicenseFileNames = {
			LicenseAllowIconFileName,
			LicenseDenyIconFileName,
			LicenseReserveIconFileName,
			LicenseLimitIconFileName,
			LicenseCompositeIconFileName,
			LicenseIconFileName
			};
	private static final ImageIcon[] LicenseIcons = new ImageIcon[LicenseFileNames.length];

	static {
		for (int i=0; i<LicenseIcons.length; i++) {
			LicenseIcons[i] = AdminMain.createImageIcon(LicenseFileNames[i]);
		}
	}
	public static final ImageIcon getLicenseIcon(RuleType ruleType) {
		return LicenseIcons[ruleType.ordinal()];
	}

	// For Feature with Offline Restrictions
	private static final String FeatureWithOffAllowIconFileName = "license_green-lock.png";
	private static final String FeatureWithOffDenyIconFileName = "license_red-lock.png";
	private static final String FeatureWithOffReserveIconFileName = "license_blue-lock.png";
	private static final String FeatureWithOffLimitIconFileName = "license_yellow-lock.png";
	private static final String FeatureWithOffCompositeIconFileName = "license_composite-lock.png";
	private static final String FeatureWithOffIconFileName = "licensenow-lock.png";
	/**
	 * These lock variants of the feature icons are chosen when a feature tree node has offline
	 * restrictions.
	 */
	private static final String[] FeatureWithOffFileNames = {
			FeatureWithOffAllowIconFileName,
			FeatureWithOffDenyIconFileName,
			FeatureWithOffReserveIconFileName,
			FeatureWithOffLimitIconFileName,
			FeatureWithOffCompositeIconFileName,
			FeatureWithOffIconFileName
			};
	private static final ImageIcon[] FeatureWithOffIcons = new ImageIcon[FeatureWithOffFileNames.length];

	static {
		for (int i=0; i<FeatureWithOffIcons.length; i++) {
			FeatureWithOffIcons[i] = AdminMain.createImageIcon(FeatureWithOffFileNames[i]);
		}
	}
	public static final ImageIcon getFeatureWithOffIcon(RuleType ruleType) {
		return FeatureWithOffIcons[ruleType.ordinal()];
	}

	// For License with Offline Restrictions
	private static final String LicenseWithOffAllowIconFileName = "file_green-lock.png";
	private static final String LicenseWithOffDenyIconFileName = "file_red-lock.png";
	private static final String LicenseWithOffReserveIconFileName = "file_blue-lock.png";
	private static final String LicenseWithOffLimitIconFileName = "file_yellow-lock.png";
	private static final String LicenseWithOffCompositeIconFileName = "file_composite-lock.png";
	private static final String LicenseWithOffIconFileName = "file-lock.png";
	/**
	 * These lock variants of the license icons are chosen when an attribute-value tree node has
	 * offline restrictions.
	 */
	private static final String[] LicenseWithOffFileNames = {
			LicenseWithOffAllowIconFileName,
			LicenseWithOffDenyIconFileName,
			LicenseWithOffReserveIconFileName,
			LicenseWithOffLimitIconFileName,
			LicenseWithOffCompositeIconFileName,
			LicenseWithOffIconFileName
			};
	private static final ImageIcon[] LicenseWithOffIcons = new ImageIcon[LicenseWithOffFileNames.length];

	static {
		for (int i=0; i<LicenseWithOffIcons.length; i++) {
			LicenseWithOffIcons[i] = AdminMain.createImageIcon(LicenseWithOffFileNames[i]);
		}
	}
	public static final ImageIcon getLicenseWithOffIcon(RuleType ruleType) {
		return LicenseWithOffIcons[ruleType.ordinal()];
	}

	// For Offline Restrictions
	private static final String OffLicenseAllowIconFileName = "padlock_green.png";
	private static final String OffLicenseDenyIconFileName = "padlock_red.png";
	private static final String OffLicenseIconFileName = "padlock.gif";
	/**
	 * Like the editor table, only ordinals 0, 1 and 5 have a padlock file, so getOffLicenseIcon
	 * returns null for ordinals 2 to 4.
	 */
	private static final String[] OffLicenseFileNames = {
			OffLicenseAllowIconFileName,
			OffLicenseDenyIconFileName,
			null,
			null,
			null,
			OffLicenseIconFileName
			};
	private static final ImageIcon[] OffLicenseIcons = new ImageIcon[OffLicenseFileNames.length];

	static {
		for (int i=0; i<OffLicenseIcons.length; i++) {
			if (OffLicenseFileNames[i] != null) {
				OffLicenseIcons[i] = AdminMain.createImageIcon(OffLicenseFileNames[i]);
			}
		}
	}
	public static final ImageIcon getOffLicenseIcon(RuleType ruleType) {
		return OffLicenseIcons[ruleType.ordinal()];
	}

	/**
	 * Editor lists always take the editor icon. For other lists, a feature list without an
	 * attribute gets the feature icon, and a feature list with an attribute gets the license icon.
	 * Every list that is neither an editor list nor a feature list gets the padlock icon, whatever
	 * its attribute.
	 */
	public static final ImageIcon getAuthorizationListIcon(AuthorizationListAdminView authorizationListAdminView) {
		RuleType ruleType = authorizationListAdminView.getRuleType();
		if (authorizationListAdminView instanceof EditorAuthorizationListAdminView) {
			return getEditorIcon(ruleType);
		}
		if (authorizationListAdminView.getFeatureAttribute() == FeatureAttribute.None) {
			return authorizationListAdminView instanceof FeatureAuthorizationListAdminView ?
					getFeatureIcon(ruleType) :
					getOffLicenseIcon(ruleType);
		}
		return authorizationListAdminView instanceof FeatureAuthorizationListAdminView ?
				getLicenseIcon(ruleType) :
					getOffLicenseIcon(ruleType);
	}

	/**
	 * Any token that is not a FilterItemAdminView is cast to AuthorizationListAdminView, so a
	 * token of any other type throws ClassCastException here.
	 */
	public static final ImageIcon getIcon(TokenAdminView token) {
		return token instanceof FilterItemAdminView ?
				getFilterItemIcon((FilterItemAdminView) token) :
					getAuthorizationListIcon((AuthorizationListAdminView) token);
	}

	/**
	 * Filter items show only their name. An authorization list starts with its editor's display
	 * name, resolved through TokenAdminViewContainer.editorName. Lists with a feature then add the
	 * model type name and the feature. When the attribute is not None, they also add the attribute
	 * name and its value, all separated by single spaces.
	 */
	public static final String getText(TokenAdminView tokenAdminView) {
		StringJoiner sj = new StringJoiner(" ");
		if (tokenAdminView instanceof FilterItemAdminView) {
			sj.add(tokenAdminView.getName());
		} else {
			AuthorizationListAdminView authorizationListAdminView = (AuthorizationListAdminView) tokenAdminView;
			sj.add(TokenAdminViewContainer.editorName(authorizationListAdminView.getEditorId()));
			if (authorizationListAdminView instanceof AuthorizationListWithFeature) {
				AuthorizationListWithFeature authorizationListWithFeature = (AuthorizationListWithFeature) authorizationListAdminView;
				sj.add(authorizationListWithFeature.getModelType().name())
				.add(authorizationListWithFeature.getFeature());
				if (authorizationListWithFeature.getFeatureAttribute() != FeatureAttribute.None) {
					sj.add(authorizationListWithFeature.getFeatureAttribute().name())
					.add(authorizationListWithFeature.getFeatureAttributeValue());
				}
			}
		}
		return sj.toString();
	}

	/**
	 * Chooses the icon by node class and returns null for node classes not handled here. The rule
	 * type falls back to NONE when the node has no authorization list.
	 */
	public static final ImageIcon getIcon(LicenseTreeNode<?> licenseTreeNode) {
		RuleType ruleType = RuleType.NONE;
		if (licenseTreeNode instanceof LicenseTreeEditor) {
			LicenseTreeEditor licenseTreeEditor = (LicenseTreeEditor) licenseTreeNode;
			AuthorizationListAdminView editorAuthorizationListAdminView = licenseTreeEditor.getEditorAuthorizationListAdminView();
			if (editorAuthorizationListAdminView != null) {
				ruleType = editorAuthorizationListAdminView.getRuleType();
			}
			// An editor node with no authorization list still gets an icon, the one in the NONE
			// slot, because ruleType keeps its default.
			return getEditorIcon(ruleType);
		}
		if (licenseTreeNode instanceof LicenseTreeModelType) {
			LicenseTreeModelType licenseTreeModelType = (LicenseTreeModelType) licenseTreeNode;
			return getIcon(licenseTreeModelType.getModelType());
		}
		if (licenseTreeNode instanceof LicenseTreeFeature) {
			LicenseTreeFeature licenseTreeFeature = (LicenseTreeFeature) licenseTreeNode;
			AuthorizationListAdminView featureAuthorizationListAdminView = licenseTreeFeature.getFeatureAuthorizationListAdminView();
			if (featureAuthorizationListAdminView != null) {
				ruleType = featureAuthorizationListAdminView.getRuleType();
			}
			// The lock variant is chosen whenever offline restrictions are present, independent of
			// the rule type, which only picks the colour slot.
			return licenseTreeFeature.getOfflineRestrictionsAdminView() == null ? getFeatureIcon(ruleType) : getFeatureWithOffIcon(ruleType);
		}
		if (licenseTreeNode instanceof LicenseTreeFeatureAttributeValue) {
			LicenseTreeFeatureAttributeValue licenseTreeFeatureAttributeValue = (LicenseTreeFeatureAttributeValue) licenseTreeNode;
			AuthorizationListAdminView featureAuthorizationListAdminView = licenseTreeFeatureAttributeValue.getFeatureAuthorizationListAdminView();
			if (featureAuthorizationListAdminView != null) {
				ruleType = featureAuthorizationListAdminView.getRuleType();
			}
			// Uses the same rule as feature nodes, but draws from the license icon tables.
			return licenseTreeFeatureAttributeValue.getOfflineRestrictionsAdminView() == null ? getLicenseIcon(ruleType) : getLicenseWithOffIcon(ruleType);
		}
		return null;
	}

	/**
	 * Matches the menu labels exactly and case-sensitively, returning the NONE-slot icon of the
	 * editor, feature or license table. Any other string, including null, yields null.
	 */
	public static ImageIcon getIcon(String type) {
		ImageIcon icon = null;
		if ("Editor".equals(type)) { // NLS_MENU
			icon = EditorIcons[RuleType.NONE.ordinal()];
		} else if ("Feature".equals(type)) { // NLS_MENU
			icon = FeatureIcons[RuleType.NONE.ordinal()];
		} else if ("Certificate".equals(type)) { // NLS_MENU
			icon = LicenseIcons[RuleType.NONE.ordinal()];
		}
		return icon;
	}

	/**
	 * Lays labels out top to bottom. An empty token list produces one plain label carrying
	 * noTokenText.
	 */
	private static JPanel buildTokenListPanel(List<? extends TokenAdminView> tokens, String noTokenText) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		if (tokens.isEmpty()) {
			JLabel l = new JLabel(noTokenText);
			panel.add(l);
		} else {
			// Sorts a copy so the caller's list keeps its own order.
			List<TokenAdminView> l = new ArrayList<TokenAdminView>(tokens);
			// Sort by kind, then by item type, then by name.
			l.sort((a, b) -> {
				// Ranks tokens as follows: groups 1, editor lists 2, feature lists 3, offline
				// lists 4, and everything else 0. A negative difference places a before b, so
				// rank-0 tokens come first.
				int diff = (a instanceof TokenGroupAdminView ? 1 :
					a instanceof EditorAuthorizationListAdminView ? 2 :
						a instanceof FeatureAuthorizationListAdminView ? 3 :
							a instanceof OfflineRestrictionsAdminView ? 4 : 0) -
					(b instanceof TokenGroupAdminView ? 1 :
						b instanceof EditorAuthorizationListAdminView ? 2 :
							b instanceof FeatureAuthorizationListAdminView ? 3 :
								b instanceof OfflineRestrictionsAdminView ? 4 : 0);
				// Within one rank, filter items are ordered by item type. For example, item types
				// 0 and 2 give a difference of -2, so the type-0 item sorts first.
				if (diff == 0 && a instanceof FilterItemAdminView) {
					diff = ((FilterItemAdminView) a).itemType() - ((FilterItemAdminView) b).itemType();
				}
				if (diff == 0) {
					// String.compareTo is case-sensitive, so uppercase names sort before lowercase
					// ones.
					diff = a.getName().compareTo(b.getName());
				}
				return diff;
			});
			for (TokenAdminView tokenAdminView : l) {
				// Each row pairs the text from getText with the icon from getIcon, placed at the
				// leading edge.
				JLabel labelView = new JLabel(getText(tokenAdminView), getIcon(tokenAdminView), SwingConstants.LEADING);
				panel.add(labelView);
			}
		}
		return panel;
	}

	/**
	 * Width adds the vertical scrollbar width plus 10 pixels, so the bar never covers content.
	 * Height is capped at maxDimension.height, so a 180x400 list with a 15-pixel bar and a maximum
	 * height of 150 becomes a 205x150 pane.
	 */
	public static JScrollPane buildTokenListScrollPane(List<? extends TokenAdminView> tokens, String noTokenText, Dimension maxDimension) {
		// The panel is built first so that its preferred size can drive the size of the scroll
		// pane.
		JComponent label = TokenAdminViewUtils.buildTokenListPanel(tokens, noTokenText);
		JScrollPane scrollPane = new JScrollPane(label);
		Dimension labelSize = label.getPreferredSize();
		Dimension scrollPaneSize = new Dimension(
				labelSize.width + scrollPane.getVerticalScrollBar().getPreferredSize().width + 10,
				// limit height
				Math.min(labelSize.height, maxDimension.height)
				);
		// The border is kept only when the list is taller than the limit and must scroll.
		if (labelSize.height <= maxDimension.height) {
			scrollPane.setBorder(BorderFactory.createEmptyBorder());
		}
		// Setting both the minimum and the preferred size keeps layouts from shrinking the pane
		// below the computed size.
		scrollPane.setMinimumSize(scrollPaneSize);
		scrollPane.setPreferredSize(scrollPaneSize);
		return scrollPane;
	}
}
