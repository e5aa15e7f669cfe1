/*
 * Holds the data behind one feature node in the admin tree: the feature name, rule type, rule ID,
 * model type, owning editor node and a lock flag, and chooses the node's icon from them. init must
 * run before getIcon can return an icon, since the static icon fields are only set there. getIcon
 * picks an icon by rule type, with a locked variant of each, and toString gives the tree label.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import javax.swing.Icon;

/**
 * 
 * Description : This class proposes the node defined in the tree model for a
 * feature.
 **/
public class FeatureNodeValue extends TreeNodeValue {

	/** feature name. */
	private String featName;
	/**
	 * Left null by the list-based constructor.
	 */
	private ModelType model;
	/**
	 * Set only by the list-based constructor.
	 */
	private FeatureAuthorizationListAdminView listAD;
	private RuleType type;
	private UID ruleId;
	private EditorNodeValue edNode;
	/** is feature config locked */
	private boolean lock;

	/** icons list */
	public static Icon NoIcon;
	public static Icon AllowIcon;
	public static Icon DenyIcon;
	public static Icon ReserveIcon;
	public static Icon LimitIcon;
	public static Icon CompositeIcon;
	public static Icon NoIcon_lock;
	public static Icon AllowIcon_lock;
	public static Icon DenyIcon_lock;
	public static Icon ReserveIcon_lock;
	public static Icon LimitIcon_lock;
	public static Icon CompositeIcon_lock;

	/**
	 * Loads six plain icons and six locked variants; until this runs, every icon field is null.
	 */
	public static void init() {
		NoIcon = AdminMain.createImageIcon("file.gif");
		AllowIcon = AdminMain.createImageIcon("file_green.gif");
		DenyIcon = AdminMain.createImageIcon("file_red.gif");
		LimitIcon = AdminMain.createImageIcon("file_yellow.gif");
		ReserveIcon = AdminMain.createImageIcon("file_blue.gif");
		CompositeIcon = AdminMain.createImageIcon("file_composite.gif");
		NoIcon_lock = AdminMain.createImageIcon("file-lock.png");
		AllowIcon_lock = AdminMain.createImageIcon("file_green-lock.png");
		DenyIcon_lock = AdminMain.createImageIcon("file_red-lock.png");
		LimitIcon_lock = AdminMain.createImageIcon("file_yellow-lock.png");
		ReserveIcon_lock = AdminMain.createImageIcon("file_blue-lock.png");
		CompositeIcon_lock = AdminMain.createImageIcon("file_composite-lock.png");
	}

	@Override
	public Icon getIcon() {
		// A node with no rule type gets the plain file icon; a rule type outside the five handled
		// returns null.
		if (type == null) {
			if (!lock) {
				return NoIcon;
			} else {
				return NoIcon_lock;
			}
		} else if (type == RuleType.ALLOW) {
			if (!lock) {
				return AllowIcon;
			} else {
				return AllowIcon_lock;
			}
		} else if (type == RuleType.DENY) {
			if (!lock) {
				return DenyIcon;
			} else {
				return DenyIcon_lock;
			}
		} else if (type == RuleType.LIMIT) {
			if (!lock) {
				return LimitIcon;
			} else {
				return LimitIcon_lock;
			}
		} else if (type == RuleType.RESERVE) {
			if (!lock) {
				return ReserveIcon;
			} else {
				return ReserveIcon_lock;
			}
		} else if (type == RuleType.COMPOSITE) {
			if (!lock) {
				return CompositeIcon;
			} else {
				return CompositeIcon_lock;
			}
		}
		return null;
	}

	public FeatureNodeValue(String featureName, RuleType rulType, UID rulId,
			ModelType mType, EditorNodeValue ednod, boolean lock) {
		featName = featureName;
		type = rulType;
		ruleId = rulId;
		model = mType;
		edNode = ednod;
		this.lock = lock;
	}

	/**
	 * Leaves the rule type null, so the node shows the plain icon until setRuleType is called.
	 */
	public FeatureNodeValue(String featureName, UID rulId,
			ModelType mType, EditorNodeValue ednod, boolean lock) {
		featName = featureName;
		ruleId = rulId;
		model = mType;
		edNode = ednod;
		this.lock = lock;
	}

	/**
	 * build a feature node value from a feature list.
	 */
	public FeatureNodeValue(FeatureAuthorizationListAdminView list,
			EditorNodeValue ednod) {

		// Feature name and model stay null and lock stays false, so toString returns null for
		// nodes built this way.
		this.listAD = list;
		this.type = this.listAD.getRuleType();
		this.ruleId = list.getId();
		this.edNode = ednod;
	}

	public String getFeatureName() {
		return featName;
	}

	public RuleType getRuleType() {
		return type;
	}
	
	public UID getEditorID() {
		// Requires a non-null editor node.
		return edNode.getEditorID();
	}

	public void setRuleType(RuleType rType) {
		type = rType;
	}
	
	public void setModelType(ModelType mType) {
		model = mType;
	}
	
	public ModelType getModelType() {
		return model;
	}

	public void setRuleId(UID rId) {
		ruleId = rId;
	}

	public UID getRuleId() {
		return ruleId;
	}

	public void setOfflineConfig(boolean offlineconfig) {
		// Setting this switches getIcon to the locked variant of the node's icon.
		lock = offlineconfig;
	}

	public boolean getOfflineConfig(boolean offlineconfig) {
		// The argument is not used; the current lock flag is returned.
		return lock;
	}

	/**
	 * return the name of the featureTreeNode.
	 */
	public String toString() {
		return featName;
	}

}
