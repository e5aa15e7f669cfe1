package com.lanvebex.licensing.adminui.authorize;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.authorization.AuthorizationListAdminView;
import com.lanvebex.licensing.authorization.AuthorizationListItem;
import com.lanvebex.licensing.authorization.AuthorizationListWithFeature;
import com.lanvebex.licensing.authorization.EditorAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.FeatureAttribute;
import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.FilterItemAdminView;
import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.authorization.IPRangeGroupAdminView;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.TokenGroupAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeNode;

public class ImportAuthorizationsElement extends ArrayList<ImportAuthorizationsElement> implements TreeNode, Comparator<TokenAdminView> {

	public enum NodeType {

		User(false, true), Host(false, true), IPRange(false, true), UserGroup(false, true), HostGroup(false, true), IPRangeGroup(false, true), Authorization(false, true), OfflineLimitation(false,
		        true), Root(false, false), UserContainer(true, false), HostContainer(true, false), IPRangeContainer(true, false), UserGroupContainer(true, false), HostGroupContainer(true, false), IPRangeGroupContainer(
		        true, false), Editor(false, false), Model(false, false), Feature(false, false), Certificate(false, false);

		private final boolean container;
		private final boolean token;

		private NodeType(boolean container, boolean token) {
			this.container = container;
			this.token = token;
		}

		public boolean isContainer() {
			return this.container;
		}

		public boolean isToken() {
			return this.token;
		}

	};

	private static NodeType[] groupTypes = { NodeType.UserGroup, NodeType.HostGroup, NodeType.IPRangeGroup };

	private static NodeType[] itemTypes = { NodeType.User, NodeType.Host, NodeType.IPRange };

	public static Properties resources;

	String uid;

	ModelType modelType;

	String feature;

	FeatureAttribute certAtt;

	String certAttValue;

	final NodeType type;

	TokenAdminView serverData, importData;

	final ImportAuthorizationsElement parent;

	NodeTableModel serverModel, importModel;

	ImageIcon originalIcon, modifiedIcon;

	boolean isMissing, isNotEqual, isExtra;

	long serverNumber = -1, importNumber = -1;

	RuleType serverRule, importRule;

	boolean imported;

	JTable sectionServerTable, sectionImportTable;

	List<ImportAuthorizationsElement> allNodes;

	public static class NodeTableModel extends AbstractTableModel {

		protected ImportAuthorizationsElement elt;

		protected boolean importView;

		public NodeTableModel(ImportAuthorizationsElement elt, boolean importView) {
			this.elt = elt;
			this.importView = importView;
		}

		public void setJTable(JTable table) {
			table.getColumnModel().getColumn(0).setMinWidth(20);
			table.getColumnModel().getColumn(0).setMaxWidth(20);
		}

		@Override
		public int getRowCount() {
			return this.elt == null ? 0 : this.elt.size();
		}

		@Override
		public int getColumnCount() {
			int res = 0;
			if (this.elt != null) {
				res = 2; // icon, name;
				if (this.elt.type == NodeType.Authorization) {
					TokenAdminView data = this.elt.serverData == null ? this.elt.importData : this.elt.serverData;
					if (data instanceof AuthorizationListAdminView) {
						AuthorizationListAdminView list = (AuthorizationListAdminView) data;
						res = ruleColumnCounts[list.getRuleType().ordinal()];
					}
				} else if (this.elt.type == NodeType.Feature || this.elt.type == NodeType.Certificate) {
					res = 5;
				}
			}
			return res;
		}

		@Override
		public Class<?> getColumnClass(int c) {
			if (c == 0) {
				return Icon.class;
			}
			if (this.elt.type == NodeType.Authorization) {
				return c == 2 ? Number.class : String.class;
			} else {
				return c == 4 ? Number.class : String.class;
			}
		}

		@Override
		public Object getValueAt(int row, int col) {
			Object result = null;
			if (this.elt != null) {
				ImportAuthorizationsElement element = this.elt.get(row);
				TokenAdminView data = this.importView || element.imported ? element.importData : element.serverData;
				if (data == null) {
					return null;
				}
				RuleType rule = this.importView || element.imported ? element.importRule : element.serverRule;
				long number = this.importView || element.imported ? element.importNumber : element.serverNumber;
				boolean hasFeatureOrCertificate = this.elt.type == NodeType.Feature || this.elt.type == NodeType.Certificate;
				switch (col) {
					case 0:
						result = element.originalIcon;
						break;
					case 1:
						result = data instanceof IPRangeAdminView ? ((IPRangeAdminView) data).getStringValue() : String.valueOf(element);
						break;
					case 2:
						if (this.elt.type == NodeType.Authorization) {
							if (number != -1) {
								result = Long.valueOf(number);
							}
						} else if (hasFeatureOrCertificate && data instanceof AuthorizationListAdminView) {
							result = ((AuthorizationListAdminView) data).getRuleType();
						}
						break;
					case 3:
						if (this.elt.type == NodeType.Authorization) {
							if (rule != null && rule != RuleType.NONE) {
								result = rule;
							}
						} else if (hasFeatureOrCertificate && data instanceof OfflineRestrictionsAdminView) {
							result = ((OfflineRestrictionsAdminView) data).getKeyword();
						}
						break;
					case 4:
						if (hasFeatureOrCertificate && data instanceof OfflineRestrictionsAdminView) {
							result = Integer.valueOf(((OfflineRestrictionsAdminView) data).getMaxDuration());
						}
						break;
				}
			}
			return result;
		}

	}

	public void setTables(JTable table1, JTable table2) {
		this.sectionServerTable = table1;
		this.sectionImportTable = table2;
	}
	
	/**
	 * Used when selecting tree node
	 * @param node
	 */
	public void setSelectedTreeNode(ImportAuthorizationsElement node) {
		boolean isSet = false;
		this.sectionServerTable.getSelectionModel().clearSelection();
		if (node.serverModel != null) {
			if (node.serverModel != this.sectionServerTable.getModel()) {
				this.sectionServerTable.setModel(node.serverModel);
				this.sectionImportTable.setModel(node.importModel);
				node.serverModel.setJTable(sectionServerTable);
				node.importModel.setJTable(sectionImportTable);
			}
			isSet = true;
		} else if (node.isLeaf()) {
			ImportAuthorizationsElement parent = (ImportAuthorizationsElement) node.getParent();
			if (parent.serverModel != null) {
				this.updateParentNode(parent, node);
				isSet = true;
			}
		}
		if (!isSet) {
			NodeTableModel emptyModel = new NodeTableModel(null, false);
			this.sectionServerTable.setModel(emptyModel);
			this.sectionImportTable.setModel(emptyModel);
		}
	}

	public boolean isContainer() {
		return this.type != null && this.type.isContainer();
	}
	
	/**
	 * Used when selecting table row
	 * Just update parent node
	 * @param node
	 */
	public void setSelectedTableNode(ImportAuthorizationsElement node) {
		ImportAuthorizationsElement parent = (ImportAuthorizationsElement) node.getParent();
		if (parent.serverModel != null) {
			this.updateParentNode(parent, node);
		}
	}

	private void updateParentNode(ImportAuthorizationsElement parent, ImportAuthorizationsElement node) {
		if (parent.serverModel != this.sectionServerTable.getModel()) {
			this.sectionServerTable.setModel(parent.serverModel);
			this.sectionImportTable.setModel(parent.importModel);
			parent.serverModel.setJTable(this.sectionServerTable);
			parent.importModel.setJTable(this.sectionImportTable);
		}
		int index = parent.indexOf(node);
		if (index != -1) {
			this.sectionServerTable.getSelectionModel().setSelectionInterval(index, index);
		}
	}

	public ImportAuthorizationsElement getSelectedNode() {
		ImportAuthorizationsElement result = null;
		TableModel model = this.sectionServerTable.getModel();
		ListSelectionModel sel = this.sectionServerTable.getSelectionModel();
		if (model instanceof NodeTableModel) {
			NodeTableModel nodeModel = (NodeTableModel) model;
			if (nodeModel.elt != null) {
				for (int i = 0; i < nodeModel.elt.size(); ++i) {
					if (sel.isSelectedIndex(i)) {
						result = nodeModel.elt.get(i);
						break;
					}
				}
			}
		}
		return result;
	}

	private int indexOfElt(ImportAuthorizationsElement elt) {
		int index = -1;
		for (int i = 0; i < this.allNodes.size(); ++i) {
			if (this.allNodes.get(i) == elt) {
				index = i;
				break;
			}
		}
		return index;
	}

	public ImportAuthorizationsElement getNextSelectableNode(ImportAuthorizationsElement row) {
		int fi = this.indexOfElt(row == null ? this : row);
		ImportAuthorizationsElement result = null;
		if (fi != -1) {
			for (int i = fi + 1; i < this.allNodes.size(); ++i) {
				ImportAuthorizationsElement elt = this.allNodes.get(i);
				if (elt.isImportable()) {
					result = elt;
					break;
				}
			}
		}
		return result;
	}

	public ImportAuthorizationsElement getPreviousSelectableNode(ImportAuthorizationsElement row) {
		ImportAuthorizationsElement result = null;
		if (row != null) {
			int fi = this.indexOfElt(row);
			if (fi != -1) {
				for (int i = fi - 1; i >= 0; --i) {
					ImportAuthorizationsElement elt = this.allNodes.get(i);
					if (elt.isImportable()) {
						result = elt;
						break;
					}
				}
			}
		}
		return result;
	}

	public boolean isImportable() {
		return this.isNotEqual() && (this.serverData != null || this.importData != null);
	}

	public boolean isNullified() {
		return this.imported & this.importData == null;
	}

	public boolean isNotEqual() {
		return !this.imported & this.isNotEqual;
	}

	public ImportAuthorizationsElement() {
		this.parent = null;
		this.type = NodeType.Root;
		this.add(new ImportAuthorizationsElement(this, NodeType.UserContainer));
		this.add(new ImportAuthorizationsElement(this, NodeType.HostContainer));
		this.add(new ImportAuthorizationsElement(this, NodeType.IPRangeContainer));
		this.add(new ImportAuthorizationsElement(this, NodeType.UserGroupContainer));
		this.add(new ImportAuthorizationsElement(this, NodeType.HostGroupContainer));
		this.add(new ImportAuthorizationsElement(this, NodeType.IPRangeGroupContainer));
	}

	public ImportAuthorizationsElement getRoot() {
		return this.parent == null ? this : this.parent.getRoot();
	}

	public void copyData() {
		if (this.importData == null) {
			(this.parent.type.isContainer() ? this.getRoot() : this.parent).invalidate(this.serverData, this.serverRule);
		} else {
			this.getRoot().copyData(this.importData);
			this.propagateImport();
		}
		this.getRoot().computeDifferences0();
	}

	private void propagateImport() {
		for (ImportAuthorizationsElement child : this) {
			TokenAdminView importData = child.importData;
			TokenAdminView serverData = child.serverData;
			RuleType serverRule = child.serverRule;
			if (importData == null) {
				child.invalidate(serverData, serverRule);
			} else {
				this.getRoot().copyData(importData);
			}
		}
		for (ImportAuthorizationsElement child : this) {
			child.propagateImport();
		}
		if (this.importData != null && !((ImportAuthorizationsElement) this.getParent()).isContainer()
		        && (this.type == NodeType.UserGroup || this.type == NodeType.HostGroup || this.type == NodeType.IPRangeGroup)) {
			NodeType groupType = this.type == NodeType.UserGroup ? NodeType.UserGroupContainer
			        : this.type == NodeType.HostGroup ? NodeType.HostGroupContainer : NodeType.IPRangeGroupContainer;
			for (ImportAuthorizationsElement container : this.getRoot()) {
				if (container.type == groupType) {
					for (ImportAuthorizationsElement element : container) {
						if (element.importData == this.importData) {
							element.propagateImport();
						}
					}
				}
			}
		}
	}

	private void invalidate(TokenAdminView data, RuleType rule) {
		if (this.serverData == data && this.serverRule == rule) {
			this.imported = true;
			this.modifiedIcon = mergeIcon(this.originalIcon, (ImageIcon) resources.get("errorIcon"));
		}
		for (ImportAuthorizationsElement child : this) {
			child.invalidate(data, rule);
		}
	}

	private void copyData(TokenAdminView data) {
		if (this.importData == data) {
			this.modifiedIcon = null;
			this.isNotEqual = false;
			this.imported = true;
		}
		for (ImportAuthorizationsElement child : this) {
			child.copyData(data);
		}
	}

	static class TokenAdminViewLists {

		List<UserNameAdminView> allUsers = new ArrayList<>();

		List<HostNameAdminView> allHosts = new ArrayList<>();

		List<IPRangeAdminView> allIPRanges = new ArrayList<>();

		List<UserNameGroupAdminView> allUserGroups = new ArrayList<>();

		List<HostNameGroupAdminView> allHostGroups = new ArrayList<>();

		List<IPRangeGroupAdminView> allIPRangeGroups = new ArrayList<>();

		List<AuthorizationListAdminView> allLists = new ArrayList<>();

		List<OfflineRestrictionsAdminView> allRestrictions = new ArrayList<>();

		Map<Class<? extends FilterItemAdminView>, List<? extends FilterItemAdminView>> perFilterItemClass = new HashMap<>();

		{
			this.perFilterItemClass.put(UserNameAdminView.class, this.allUsers);
			this.perFilterItemClass.put(HostNameAdminView.class, this.allHosts);
			this.perFilterItemClass.put(IPRangeAdminView.class, this.allIPRanges);
			this.perFilterItemClass.put(UserNameGroupAdminView.class, this.allUserGroups);
			this.perFilterItemClass.put(HostNameGroupAdminView.class, this.allHostGroups);
			this.perFilterItemClass.put(IPRangeGroupAdminView.class, this.allIPRangeGroups);
		}

	}

	public Map<UID, TokenAdminView> applyModifications() {
		TokenAdminViewLists lists = new TokenAdminViewLists();
		for (ImportAuthorizationsElement child : this) {
			if (child.type == NodeType.UserContainer) {
				child.fill(lists.allUsers);
			} else if (child.type == NodeType.HostContainer) {
				child.fill(lists.allHosts);
			} else if (child.type == NodeType.IPRangeContainer) {
				child.fill(lists.allIPRanges);
			} else if (child.type == NodeType.UserGroupContainer) {
				child.fillG(lists.allUserGroups, lists.allUsers);
			} else if (child.type == NodeType.HostGroupContainer) {
				child.fillG(lists.allHostGroups, lists.allHosts);
			} else if (child.type == NodeType.IPRangeGroupContainer) {
				child.fillG(lists.allIPRangeGroups, lists.allIPRanges);
			} else if (child.type == NodeType.Editor) {
				child.fillE(lists);
			}
		}
		Map<UID, TokenAdminView> results = new LinkedHashMap<>();
		for (TokenAdminView data : lists.allUsers) {
			results.put(data.getId(), data);
		}
		for (TokenAdminView data : lists.allHosts) {
			results.put(data.getId(), data);
		}
		for (TokenAdminView data : lists.allIPRanges) {
			results.put(data.getId(), data);
		}
		for (TokenAdminView data : lists.allUserGroups) {
			results.put(data.getId(), data);
		}
		for (TokenAdminView data : lists.allHostGroups) {
			results.put(data.getId(), data);
		}
		for (TokenAdminView data : lists.allIPRangeGroups) {
			results.put(data.getId(), data);
		}
		for (TokenAdminView data : lists.allLists) {
			results.put(data.getId(), data);
		}
		for (TokenAdminView data : lists.allRestrictions) {
			results.put(data.getId(), data);
		}
		return results;
	}

	private final TokenAdminView getAdminView() {
		return this.imported ? this.importData : this.serverData;
	}

	private final <T> void fill(List<T> allTokens) {
		for (ImportAuthorizationsElement child : this) {
			TokenAdminView data = child.getAdminView();
			if (data != null) {
				allTokens.add((T) data);
			}
		}
	}

	private final <U extends FilterItemAdminView, T extends TokenGroupAdminView<U>> void fillG(List<T> allGroupLists, List<U> allLists) {
		for (ImportAuthorizationsElement child : this) {
			TokenAdminView data = child.getAdminView();
			if (data != null) {
				TokenGroupAdminView<U> group = (TokenGroupAdminView<U>) data;
				List<U> list = new ArrayList<>();
				child.fill(list);
				group.setChildren(list.stream().filter(allLists::contains).collect(Collectors.toList()));
				allGroupLists.add((T) group);
			}
		}
	}

	private final void fillE(TokenAdminViewLists lists) {
		UID editorId = UID.fromString(this.uid);
		for (ImportAuthorizationsElement f : this) {
			if (f.type == NodeType.Model) {
				f.fillEM(editorId, f.modelType, lists);
			} else if (f.type == NodeType.Authorization) {
				f.fillEMFA(editorId, null, null, FeatureAttribute.None, "", lists);
			}
		}
	}

	private final void fillEM(UID editorId, ModelType editorModelType, TokenAdminViewLists lists) {
		for (ImportAuthorizationsElement t : this) {
			if (t.type == NodeType.Feature) {
				t.fillEMF(editorId, editorModelType, t.feature, lists);
			}
		}
	}

	private final void fillEMF(UID editorId, ModelType editorModelType, String feature, TokenAdminViewLists lists) {
		for (ImportAuthorizationsElement a : this) {
			if (a.type == NodeType.Certificate) {
				a.fillEMFC(editorId, editorModelType, feature, a.certAtt, a.certAttValue, lists);
			} else if (a.type == NodeType.Authorization) {
				a.fillEMFA(editorId, editorModelType, feature, FeatureAttribute.None, "", lists);
			} else if (a.type == NodeType.OfflineLimitation) {
				a.fillEMFO(editorId, editorModelType, feature, FeatureAttribute.None, "", lists);
			}
		}
	}

	private final void fillEMFC(UID editorId, ModelType editorModelType, String feature, FeatureAttribute att, String attValue, TokenAdminViewLists lists) {
		for (ImportAuthorizationsElement a : this) {
			if (a.type == NodeType.Authorization) {
				a.fillEMFA(editorId, editorModelType, feature, att, attValue, lists);
			} else if (a.type == NodeType.OfflineLimitation) {
				a.fillEMFO(editorId, editorModelType, feature, att, attValue, lists);
			}
		}
	}

	private final void fillEMFA(UID editorId, ModelType editorModelType, String feature, FeatureAttribute att, String attValue, TokenAdminViewLists lists) {
		AuthorizationListAdminView list = (AuthorizationListAdminView) this.getAdminView();
		if (list != null) {
			if (list instanceof FeatureAuthorizationListAdminView) {
				FeatureAuthorizationListAdminView fList = (FeatureAuthorizationListAdminView) list;
				fList.setEditorId(editorId);
				fList.setModelType(editorModelType);
				fList.setFeature(feature);
				fList.setFeatureAttribute(att);
				fList.setFeatureAttributeValue(attValue);
			} else if (list instanceof EditorAuthorizationListAdminView) {
				((EditorAuthorizationListAdminView) list).setEditorId(editorId);
			}
			list.setItems(this.generateAuthorizationItems(lists, list.getRuleType()));
			lists.allLists.add(list);
		}
	}

	private AuthorizationListItem[] generateAuthorizationItems(TokenAdminViewLists lists, RuleType ruleType) {
		List<AuthorizationListItem> items = new ArrayList<>();
		for (ImportAuthorizationsElement child : this) {
			TokenAdminView item = child.imported ? child.importData : child.serverData;
			if (item != null) {
				long number = child.imported ? child.importNumber : child.serverNumber;
				RuleType rType = child.imported ? child.importRule : child.serverRule;
				Class<? extends FilterItemAdminView> tClass = (Class<? extends FilterItemAdminView>) item.getClass();
				List<? extends FilterItemAdminView> filterItems = lists.perFilterItemClass.get(tClass);
				if (filterItems != null && filterItems.contains(item)) {
					if (ruleType.isBasic()) {
						items.add(new AuthorizationListItem((FilterItemAdminView) item));
					} else if (ruleType.isAdvanced()) {
						items.add(new AuthorizationListItem((FilterItemAdminView) item, number));
					} else if (ruleType.isComposite()) {
						items.add(new AuthorizationListItem((FilterItemAdminView) item, number, rType));
					}
				}
			}
		}
		return items.toArray(new AuthorizationListItem[items.size()]);
	}

	private final void fillEMFO(UID editorId, ModelType editorModelType, String feature, FeatureAttribute att, String attValue, TokenAdminViewLists lists) {
		OfflineRestrictionsAdminView restrictions = (OfflineRestrictionsAdminView) this.getAdminView();
		if (restrictions != null) {
			restrictions.setEditorId(editorId);
			restrictions.setModelType(editorModelType);
			restrictions.setFeature(feature);
			restrictions.setFeatureAttribute(att);
			restrictions.setFeatureAttributeValue(attValue);
			restrictions.setItems(this.generateAuthorizationItems(lists, restrictions.getRuleType()));
			lists.allRestrictions.add(restrictions);
		}
	}

	private static final ImageIcon mergeIcon(ImageIcon icon1, ImageIcon icon2) {
		if (icon1 == null || icon2 == null) {
			return null;
		}
		BufferedImage image = new BufferedImage(icon1.getIconWidth(), icon1.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.drawImage(icon1.getImage(), null, null);
		int dx = icon1.getIconWidth() - icon2.getIconWidth();
		int dy = icon1.getIconHeight() - icon2.getIconHeight();
		g.drawImage(icon2.getImage(), dx, dy, null, null);
		return new ImageIcon(image);
	}

	private void fillAllNodes(List<ImportAuthorizationsElement> allItems) {
		allItems.add(this);
		for (ImportAuthorizationsElement child : this) {
			child.fillAllNodes(allItems);
		}
	}

	public boolean computeDifferences() {
		this.allNodes = new ArrayList<>();
		this.fillAllNodes(this.allNodes);
		return this.computeDifferences0();
	}

	private boolean computeDifferences0() {
		this.isExtra = false;
		this.isMissing = false;
		this.isNotEqual = false;
		for (ImportAuthorizationsElement child : this) {
			if (child.computeDifferences0()) {
				this.isNotEqual = true;
			}
		}
		if (!this.imported) {
			if (this.serverData != null) {
				if (this.importData == null) {
					this.isMissing = true;
				} else if (!this.isNotEqual) {
					this.isNotEqual = this.compare(this.serverData, this.importData) != 0 || this.serverNumber != this.importNumber;
				}
			} else if (this.importData != null) {
				this.isExtra = true;
			}
		}
		if (this.isExtra || this.isMissing) {
			this.isNotEqual = true;
		}
		this.originalIcon = null;
		if (this.type.isContainer()) {
			this.originalIcon = (ImageIcon) resources.get(this.type);
		} else if (this.type.isToken()) {
			this.originalIcon = TokenAdminViewUtils.getIcon(this.serverData == null ? this.importData : this.serverData);
		} else if (this.type == NodeType.Model) {
			this.originalIcon = TokenAdminViewUtils.getIcon(this.modelType);
		} else {
			this.originalIcon = TokenAdminViewUtils.getIcon(this.type.name());
		}
		this.modifiedIcon = null;
		if (this.isNotEqual) {
			String key = "warningIcon";
			if (this.isMissing) {
				key = "missingIcon";
			}
			if (this.isExtra) {
				key = "extraIcon";
			}
			ImageIcon icon = (ImageIcon) resources.get(key);
			this.modifiedIcon = mergeIcon(this.originalIcon, icon);
		}
		return this.isNotEqual;
	}

	private ImportAuthorizationsElement(ImportAuthorizationsElement p, NodeType tt) {
		this.parent = p;
		this.type = tt;
	}

	private final ImportAuthorizationsElement getContainer(NodeType tt) {
		return this.stream().filter(e -> e.type == tt).findFirst().orElse(null);
	}

	private final ImportAuthorizationsElement getEditorContainer(UID editorId) {
		String id = editorId.toString();
		for (ImportAuthorizationsElement child : this) {
			if (child.type == NodeType.Editor && child.uid.equals(id)) {
				return child;
			}
		}
		ImportAuthorizationsElement result = new ImportAuthorizationsElement(this, NodeType.Editor);
		result.uid = id;
		super.add(result);
		return result;
	}

	private final ImportAuthorizationsElement getModelContainer(ModelType mType) {
		for (ImportAuthorizationsElement child : this) {
			if (child.type == NodeType.Model && child.modelType == mType) {
				return child;
			}
		}
		ImportAuthorizationsElement result = new ImportAuthorizationsElement(this, NodeType.Model);
		result.modelType = mType;
		super.add(result);
		return result;
	}

	private final ImportAuthorizationsElement getFeatureContainer(String feature) {
		for (ImportAuthorizationsElement child : this) {
			if (child.type == NodeType.Feature && child.feature.equals(feature)) {
				return child;
			}
		}
		ImportAuthorizationsElement result = new ImportAuthorizationsElement(this, NodeType.Feature);
		result.feature = feature;
		super.add(result);
		return result;
	}

	private final ImportAuthorizationsElement getCertificateContainer(FeatureAttribute att, String attValue) {
		for (ImportAuthorizationsElement child : this) {
			if (child.type == NodeType.Certificate && child.certAtt == att && child.certAttValue.equals(attValue)) {
				return child;
			}
		}
		ImportAuthorizationsElement result = new ImportAuthorizationsElement(this, NodeType.Certificate);
		result.certAtt = att;
		result.certAttValue = attValue;
		super.add(result);
		return result;
	}

	public void addServer(List<TokenAdminView> serverData) {
		for (TokenAdminView a : serverData) {
			this.addData(a, true);
		}
	}

	public void addImport(List<TokenAdminView> importData) {
		for (TokenAdminView a : importData) {
			this.addData(a, false);
		}
	}

	private void addData(TokenAdminView data, boolean fromServer) {
		ImportAuthorizationsElement parent = null;
		NodeType type = null;
		if (data instanceof FeatureAuthorizationListAdminView) {
			FeatureAuthorizationListAdminView fList = (FeatureAuthorizationListAdminView) data;
			parent = this.getEditorContainer(fList.getEditorId()).getModelContainer(fList.getModelType()).getFeatureContainer(fList.getFeature());
			if (fList.getFeatureAttribute() != FeatureAttribute.None) {
				parent = parent.getCertificateContainer(fList.getFeatureAttribute(), fList.getFeatureAttributeValue());
			}
			type = NodeType.Authorization;
		} else if (data instanceof EditorAuthorizationListAdminView) {
			parent = this.getEditorContainer(((EditorAuthorizationListAdminView) data).getEditorId());
			type = NodeType.Authorization;
		}
		else if (data instanceof OfflineRestrictionsAdminView) {
			OfflineRestrictionsAdminView fList = (OfflineRestrictionsAdminView) data;
			parent = this.getEditorContainer(fList.getEditorId()).getModelContainer(fList.getModelType()).getFeatureContainer(fList.getFeature());
			if (fList.getFeatureAttribute() != FeatureAttribute.None) {
				parent = parent.getCertificateContainer(fList.getFeatureAttribute(), fList.getFeatureAttributeValue());
			}
			type = NodeType.OfflineLimitation;
		} else {
			NodeType parentType = null;
			if (data instanceof UserNameAdminView) {
				parentType = NodeType.UserContainer;
				type = NodeType.User;
			} else if (data instanceof HostNameAdminView) {
				parentType = NodeType.HostContainer;
				type = NodeType.Host;
			} else if (data instanceof IPRangeAdminView) {
				parentType = NodeType.IPRangeContainer;
				type = NodeType.IPRange;
			} else if (data instanceof UserNameGroupAdminView) {
				parentType = NodeType.UserGroupContainer;
				type = NodeType.UserGroup;
			} else if (data instanceof HostNameGroupAdminView) {
				parentType = NodeType.HostGroupContainer;
				type = NodeType.HostGroup;
			} else if (data instanceof IPRangeGroupAdminView) {
				parentType = NodeType.IPRangeGroupContainer;
				type = NodeType.IPRangeGroup;
			}
			parent = this.getContainer(parentType);
		}
		if (parent != null) {
			ImportAuthorizationsElement element = parent.fillContainer(data, type, fromServer);
			if (type == NodeType.UserGroup) {
				UserNameGroupAdminView user = (UserNameGroupAdminView) data;
				for (UserNameAdminView u : user.getUserNames()) {
					element.fillContainer(u, NodeType.User, fromServer);
				}
			} else if (type == NodeType.HostGroup) {
				HostNameGroupAdminView user = (HostNameGroupAdminView) data;
				for (HostNameAdminView u : user.getHostNames()) {
					element.fillContainer(u, NodeType.Host, fromServer);
				}
			} else if (type == NodeType.IPRangeGroup) {
				IPRangeGroupAdminView user = (IPRangeGroupAdminView) data;
				for (IPRangeAdminView u : user.getIpRanges()) {
					element.fillContainer(u, NodeType.IPRange, fromServer);
				}
			} else if (data instanceof AuthorizationListAdminView) {
				for (AuthorizationListItem item : ((AuthorizationListAdminView) data).getItems()) {
					FilterItemAdminView token = (FilterItemAdminView) item.getToken();
					NodeType nodeType = token instanceof TokenGroupAdminView ? groupTypes[token.itemType()] : itemTypes[token.itemType()];
					ImportAuthorizationsElement child = element.fillContainer(token, nodeType, (RuleType) item.getRuleType(), fromServer);
					if (fromServer) {
						child.serverNumber = item.getNumber();
						child.serverRule = (RuleType) item.getRuleType();
					} else {
						child.importNumber = item.getNumber();
						child.importRule = (RuleType) item.getRuleType();
					}
				}
			}
		}
	}

	private TokenAdminView getToken() {
		return this.serverData != null ? this.serverData : this.importData;
	}

	private final ImportAuthorizationsElement addChild(TokenAdminView data, NodeType type) {
		for (ImportAuthorizationsElement child : this) {
			if (child.type == type) {
				TokenAdminView data2 = child.getToken();
				if (data2 != null && this.compareLight(data, data2) == 0) {
					return child;
				}
			}
		}
		ImportAuthorizationsElement child = new ImportAuthorizationsElement(this, type);
		super.add(child);
		return child;
	}

	private ImportAuthorizationsElement fillContainer(TokenAdminView data, NodeType type, boolean fromServer) {
		ImportAuthorizationsElement child = this.addChild(data, type);
		if (fromServer) {
			child.serverData = data;
		} else {
			child.importData = data;
		}
		if (this.serverModel == null) {
			this.serverModel = new NodeTableModel(this, false);
			this.importModel = new NodeTableModel(this, true);
		}
		return child;
	}

	private final ImportAuthorizationsElement addChild(TokenAdminView data, NodeType type, RuleType rule, boolean fromServer) {
		for (ImportAuthorizationsElement child : this) {
			if (child.type == type && (rule == child.serverRule || rule == child.importRule)) {
				TokenAdminView data2 = child.getToken();
				if (data2 != null && this.compareLight(data, data2) == 0) {
					return child;
				}
			}
		}
		ImportAuthorizationsElement child = new ImportAuthorizationsElement(this, type);
		super.add(child);
		return child;
	}

	private ImportAuthorizationsElement fillContainer(TokenAdminView data, NodeType type, RuleType rule, boolean fromServer) {
		ImportAuthorizationsElement child = this.addChild(data, type, rule, fromServer);
		if (fromServer) {
			child.serverData = data;
		} else {
			child.importData = data;
		}
		if (this.serverModel == null) {
			this.serverModel = new NodeTableModel(this, false);
			this.importModel = new NodeTableModel(this, true);
		}
		return child;
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}

	@Override
	public int getChildCount() {
		return super.size();
	}

	@Override
	@AdminMain.Generated(message = "")
	public Enumeration<TreeNode> children() {
		return null;
	}

	@Override
	@AdminMain.Generated(message = "")
	public boolean getAllowsChildren() {
		return false;
	}

	@Override
	public TreeNode getChildAt(int childIndex) {
		return childIndex >= super.size() ? null : super.get(childIndex);
	}

	@Override
	public TreeNode getParent() {
		return this.parent;
	}

	@Override
	public boolean isLeaf() {
		return super.isEmpty();
	}

	@Override
	public int getIndex(TreeNode node) {
		return super.indexOf(node);
	}

	@Override
	public String toString() {
		String result = "...";
		TokenAdminView data = this.serverData == null ? this.importData : this.serverData;
		if (data != null) {
			result = TokenAdminViewUtils.getText(data);
		} else if (this.type == NodeType.Feature) {
			result = this.feature;
		} else if (this.type == NodeType.Certificate) {
			result = "[" + this.certAtt.name() + ", " + this.certAttValue + "]";
		} else if (this.type.ordinal() >= NodeType.Root.ordinal()) {
			String key = this.uid != null ? this.uid : this.modelType != null ? this.modelType.toString() : this.type.toString();
			result = resources.getProperty(key, key);
		}
		return result;
	}

	public Icon getIcon() {
		return this.modifiedIcon != null ? this.modifiedIcon : this.originalIcon;
	}

	private int compareLight(TokenAdminView o1, TokenAdminView o2) {
		int kind = o1 instanceof FilterItemAdminView ? 0 : 1;
		int result = kind - (o2 instanceof FilterItemAdminView ? 0 : 1);
		if (result == 0) {
			if (kind == 0) {
				result = (o1 instanceof TokenGroupAdminView ? 1 : 0) - (o2 instanceof TokenGroupAdminView ? 1 : 0);
				if (result == 0) {
					FilterItemAdminView f1 = (FilterItemAdminView) o1;
					FilterItemAdminView f2 = (FilterItemAdminView) o2;
					result = f1.itemType() - f2.itemType();
				}
			} else {
				result = (o1 instanceof EditorAuthorizationListAdminView ? 0 : o1 instanceof FeatureAuthorizationListAdminView ? 1 : 2)
				        - (o2 instanceof EditorAuthorizationListAdminView ? 0 : o2 instanceof FeatureAuthorizationListAdminView ? 1 : 2);
			}
		}
		if (result == 0) {
			result = o1.getName().compareTo(o2.getName());
		}
		return result;
	}

	private static final int compare(byte[] bytes1, byte[] bytes2) {
		int result = bytes1.length - bytes2.length;
		for (int i = 0; i < bytes1.length && result == 0; ++i) {
			result = (bytes1[i] & 255) - (bytes2[i] & 255);
		}
		return result;
	}

	@Override
	public int compare(TokenAdminView o1, TokenAdminView o2) {
		int result = this.compareLight(o1, o2);
		if (result == 0) {
			if (o1 instanceof IPRangeAdminView) {
				IPRangeAdminView r1 = (IPRangeAdminView) o1;
				IPRangeAdminView r2 = (IPRangeAdminView) o2;
				result = compare(r1.getLowAddress(), r2.getLowAddress());
				if (result == 0) {
					result = compare(r1.getHighAddress(), r2.getHighAddress());
				}
			} else if (o1 instanceof TokenGroupAdminView) {
				FilterItemAdminView[] l1 = ((TokenGroupAdminView) o1).getChildren();
				FilterItemAdminView[] l2 = ((TokenGroupAdminView) o2).getChildren();
				result = l1.length - l2.length;
				for (int i = 0; i < l1.length && result == 0; ++i) {
					result = l1[i].getName().compareTo(l2[i].getName());
				}
			} else if (o1 instanceof AuthorizationListAdminView) {
				AuthorizationListAdminView l1 = (AuthorizationListAdminView) o1;
				AuthorizationListAdminView l2 = (AuthorizationListAdminView) o2;
				result = l1.getEditorId().compareTo(l2.getEditorId());
				if (result == 0 && o1 instanceof AuthorizationListWithFeature) {
					AuthorizationListWithFeature f1 = (AuthorizationListWithFeature) o1;
					AuthorizationListWithFeature f2 = (AuthorizationListWithFeature) o2;
					result = f1.getModelType().ordinal() - f2.getModelType().ordinal();
					if (result == 0) {
						result = f1.getFeature().compareTo(f2.getFeature());
					}
					if (result == 0) {
						result = f1.getFeatureAttribute().ordinal() - f2.getFeatureAttribute().ordinal();
					}
					if (result == 0) {
						result = f1.getFeatureAttributeValue().compareTo(f2.getFeatureAttributeValue());
					}
					if (result == 0 && o1 instanceof OfflineRestrictionsAdminView) {
						OfflineRestrictionsAdminView r1 = (OfflineRestrictionsAdminView) o1;
						OfflineRestrictionsAdminView r2 = (OfflineRestrictionsAdminView) o2;
						result = r1.getKeyword().compareTo(r2.getKeyword());
						if (result == 0) {
							result = r1.getMaxDuration() - r2.getMaxDuration();
						}
					}
				}
				if (result == 0) {
					result = l1.getRuleType().ordinal() - l2.getRuleType().ordinal();
				}
				if (result == 0 && l1.getRuleType() != RuleType.NONE) {
					AuthorizationListItem[] i1 = l1.getItems();
					AuthorizationListItem[] i2 = l2.getItems();
					result = i1.length - i2.length;
					for (int i = 0; i < i1.length && result == 0; ++i) {
						result = (i1[i].getToken() instanceof TokenGroupAdminView ? 1 : 0) - (i2[i].getToken() instanceof TokenGroupAdminView ? 1 : 0);
						if (result == 0) {
							result = ((FilterItemAdminView) i1[i].getToken()).itemType() - ((FilterItemAdminView) i2[i].getToken()).itemType();
							if (result == 0) {
								result = ((FilterItemAdminView) i1[i].getToken()).getName().compareTo(((FilterItemAdminView) i2[i].getToken()).getName());
							}
							if (result == 0 && (l1.getRuleType().isAdvanced() || l1.getRuleType().isComposite())) {
								result = Long.compare(i1[i].getNumber(), i2[i].getNumber());
								if (result == 0 && l1.getRuleType().isComposite()) {
									result = ((RuleType) i1[i].getRuleType()).ordinal() - ((RuleType) i2[i].getRuleType()).ordinal();
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	static final int[] ruleColumnCounts = new int[RuleType.values().length];
	static {
		ruleColumnCounts[RuleType.DENY.ordinal()] = 2;
		ruleColumnCounts[RuleType.ALLOW.ordinal()] = 2;
		ruleColumnCounts[RuleType.RESERVE.ordinal()] = 3;
		ruleColumnCounts[RuleType.LIMIT.ordinal()] = 3;
		ruleColumnCounts[RuleType.COMPOSITE.ordinal()] = 4;
	}

}
