/*
 * Builds a Swing tree that lines up two lists of licensing tokens, one from the server and one
 * from an import, so that each node holds the matching server view and import view side by side.
 * addServer and addImport send each view through addData to one of six fixed root containers, or
 * to editor, model, feature and certificate nodes created on demand. Every container that receives
 * a child gets a pair of NodeTableModel objects showing its children in a server table and an
 * import table. computeDifferences walks the tree bottom-up, flags nodes whose two sides differ,
 * and picks icons from the shared static resources; copyData resolves a node in favour of the
 * import, and applyModifications then gathers the resolved views keyed by id. setTables must come
 * before the selection methods, and computeDifferences before next/previous navigation, because
 * those read the tables and the flat node list.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.authorization.AuthorizationListAdminView;
import com.lanvebex.licensing.authorization.AuthorizationListItem;
import com.lanvebex.licensing.authorization.EditorAuthorizationListAdminView;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeNode;

/**
 * Each instance is one tree node, and the class is also the comparator that computeDifferences0
 * uses to decide whether a server view and an import view match in full.
 */
public class ImportAuthorizationsElement implements TreeNode, Comparator<TokenAdminView> {

	/**
	 * Shared icon and text lookup, keyed by Type, ModelType or RuleType objects or by names such
	 * as errorIcon; it is read without a null check, so it must be set before differences are
	 * computed or nodes are shown.
	 */
	public static Properties resources;

	/**
	 * Constant order matters: getAllowsChildren lets every constant from UserGroup onward have
	 * children, and toString shows "..." for every constant before Root that has no view.
	 */
	public static enum Type {
		User, Host, IPRange, UserGroup, HostGroup, IPRangeGroup, Authorization, OfflineLimitation, Root, UserContainer, HostContainer, IPRangeContainer, UserGroupContainer, HostGroupContainer, IPRangeGroupContainer, Editor, Model, Feature, Certificate
	}

	/**
	 * Created with the node and never replaced; an empty list makes the node a leaf.
	 */
	private final List<ImportAuthorizationsElement> children = new ArrayList<ImportAuthorizationsElement>();
	private final ImportAuthorizationsElement parent;
	private final Type type;
	/**
	 * Identifying keys for container nodes: uid for Editor, modelType for Model, feature for
	 * Feature and licenseId for Certificate; they are set only by the get...Container methods and
	 * read back during export.
	 */
	private String uid;
	private ModelType modelType;
	private String feature;
	private UID licenseId;

	/**
	 * The same logical token as found on the server and in the import; a null server side marks
	 * the node extra, a null import side marks it missing.
	 */
	private TokenAdminView serverData;
	private TokenAdminView importData;

	/**
	 * Created by fillContainer the first time this node receives a child, so only nodes that hold
	 * data children have table models.
	 */
	private NodeTableModel serverModel;
	private NodeTableModel importModel;

	/**
	 * originalIcon comes from resources; modifiedIcon is that icon with a status overlay and takes
	 * precedence in getIcon.
	 */
	private ImageIcon originalIcon;
	private ImageIcon modifiedIcon;
	private boolean isMissing;
	private boolean isNotEqual;
	private boolean isExtra;
	/**
	 * Number and rule copied from the authorization list item that referenced this token, one pair
	 * per side; getValueAt hides a number equal to -1 and a rule equal to NONE.
	 */
	private int serverNumber;
	private int importNumber;
	private RuleType serverRule;
	private RuleType importRule;
	/**
	 * Set once the user resolves the node through copyData or invalidate; from then on
	 * getAdminView reports the import side and the node's own comparison is skipped.
	 */
	private boolean imported;

	/**
	 * Used only on the root: the two tables driven by the selection methods, and the preorder list
	 * of every node that computeDifferences builds for navigation.
	 */
	private JTable sectionServerTable;
	private JTable sectionImportTable;
	private List<ImportAuthorizationsElement> allNodes;

	/**
	 * Creates the root with its six fixed containers in a fixed order; Editor nodes are appended
	 * after them by getEditorContainer as data arrives, and applyModifications relies on this
	 * order.
	 */
	public ImportAuthorizationsElement() {
		parent = null;
		type = Type.Root;
		children.add(new ImportAuthorizationsElement(this, Type.UserContainer));
		children.add(new ImportAuthorizationsElement(this, Type.HostContainer));
		children.add(new ImportAuthorizationsElement(this, Type.IPRangeContainer));
		children.add(new ImportAuthorizationsElement(this, Type.UserGroupContainer));
		children.add(new ImportAuthorizationsElement(this, Type.HostGroupContainer));
		children.add(new ImportAuthorizationsElement(this, Type.IPRangeGroupContainer));
	}

	public void setTables(JTable sectionServerTable, JTable sectionImportTable) {
		this.sectionServerTable = sectionServerTable;
		this.sectionImportTable = sectionImportTable;
	}

	/**
	 * Presents the children of one container as table rows; each container owns two of these,
	 * importView false for the server table and true for the import table.
	 */
	public static class NodeTableModel extends AbstractTableModel {

		protected ImportAuthorizationsElement elt;
		protected boolean importView;

		public NodeTableModel(final ImportAuthorizationsElement elt, final boolean importView) {
			this.elt = elt;
			this.importView = importView;
		}

		/**
		 * Pins column 0, the icon column, to 20 pixels; the table must already have built its
		 * columns from the model set just before.
		 */
		public void setJTable(final JTable table) {
			table.getColumnModel().getColumn(0).setMinWidth(20);
			table.getColumnModel().getColumn(0).setMaxWidth(20);
		}

		/**
		 * One row per child; a null element, as in EmptyModel, gives no rows.
		 */
		@Override
		public int getRowCount() {
			if (elt == null) {
				return 0;
			} else {
				return elt.children == null ? 0 : elt.children.size();
			}
		}

		/**
		 * Chooses columns from the container kind: icon and name always, then number and rule for
		 * authorization lists, keyword or rule, duration and restriction rule for features and
		 * certificates.
		 */
		@Override
		public int getColumnCount() {
			if (elt == null) {
				return 0;
			} else if (elt.type == Type.Authorization) {
				// Uses whichever side exists; for example a composite rule gives 4 columns (icon,
				// name, number, rule), a basic one 2.
				final TokenAdminView adminView = elt.serverData != null ? elt.serverData : elt.importData;
				if (adminView != null && adminView instanceof AuthorizationListAdminView) {
					final AuthorizationListAdminView authorizationList = (AuthorizationListAdminView) adminView;
					final RuleType ruleType = authorizationList.getRuleType();
					if (ruleType.isBasic()) {
						return 2;
					} else if (ruleType.isAdvanced()) {
						return 3;
					} else if (ruleType.isComposite()) {
						return 4;
					}
				}
			} else if (elt.type == Type.OfflineLimitation) {
				// OfflineLimitation containers have a fixed five columns.
				return 5;
			} else if (elt.type == Type.Feature || elt.type == Type.Certificate) {
				return 4;
			}
			// Reached for plain containers and for an authorization node whose rule type is none
			// of basic, advanced or composite.
			return 2;
		}

		@Override
		public Class<?> getColumnClass(final int column) {
			switch (column) {
			case 0:
				return Icon.class;
			case 1:
				return String.class;
			case 2:
				// Column 2 holds the item number for authorization lists; column 3 holds the rule
				// there, and the numeric max duration under features and certificates.
				return elt.type == Type.Authorization ? Number.class : String.class;
			case 3:
				return elt.type == Type.Authorization ? String.class : Number.class;
			case 4:
			default:
				return String.class;
			}
		}

		/**
		 * Builds each cell from the child row, so cells always reflect the current tree state
		 * rather than a copy.
		 */
		@Override
		public Object getValueAt(final int rowIndex, final int columnIndex) {
			if (elt == null) {
				return null;
			} else {
				final ImportAuthorizationsElement selt = elt.children.get(rowIndex);
				// The server table shows the server view unless the row is imported, in which case
				// both tables show the import view; a row with no view on the chosen side renders
				// fully empty.
				final TokenAdminView adminView = !importView && !selt.imported ? selt.serverData : selt.importData;
				if (adminView == null) {
					return null;
				}

				switch (columnIndex) {
				case 0:
					return selt.originalIcon;
				case 1:
					// IP ranges display their string value instead of their name.
					if (adminView instanceof IPRangeAdminView) {
						final IPRangeAdminView ipRangeAdminView = (IPRangeAdminView) adminView;
						return ipRangeAdminView.getStringValue();
					} else {
						return String.valueOf(selt);
					}
				case 2:
					// Imported rows read the import numbers and rules even in the server table, so
					// both tables show the resolved state.
					if (importView || selt.imported) {
						if (elt.type == Type.Authorization) {
							// A number of -1 is left blank; any other value, including 0, is
							// shown.
							if (selt.importNumber != -1) {
								return selt.importNumber;
							}
						} else if (elt.type == Type.Feature || elt.type == Type.Certificate) {
							if (adminView instanceof OfflineRestrictionsAdminView) {
								final OfflineRestrictionsAdminView offlineRestrictions = (OfflineRestrictionsAdminView) adminView;
								return offlineRestrictions.getKeyword();
							} else if (adminView instanceof AuthorizationListAdminView) {
								final AuthorizationListAdminView authorizationList = (AuthorizationListAdminView) adminView;
								return authorizationList.getRuleType();
							}
						}
					} else {
						// Server-side branch, mirroring the import branch with the server number,
						// rule and view.
						if (elt.type == Type.Authorization) {
							if (selt.serverNumber != -1) {
								return selt.serverNumber;
							}
						} else if (elt.type == Type.Feature || elt.type == Type.Certificate) {
							if (adminView instanceof OfflineRestrictionsAdminView) {
								final OfflineRestrictionsAdminView offlineRestrictions = (OfflineRestrictionsAdminView) adminView;
								return offlineRestrictions.getKeyword();
							} else if (adminView instanceof AuthorizationListAdminView) {
								final AuthorizationListAdminView authorizationList = (AuthorizationListAdminView) adminView;
								return authorizationList.getRuleType();
							}
						}
					}
					break;
				case 3:
					if (importView || selt.imported) {
						if (elt.type == Type.Authorization) {
							// A null or NONE rule leaves the cell blank.
							if (selt.importRule != null && selt.importRule != RuleType.NONE) {
								return selt.importRule;
							}
						} else if (elt.type == Type.Feature || elt.type == Type.Certificate) {
							if (adminView instanceof OfflineRestrictionsAdminView) {
								final OfflineRestrictionsAdminView offlineRestrictions = (OfflineRestrictionsAdminView) adminView;
								return Integer.valueOf(offlineRestrictions.getMaxDuration());
							}
						}
					} else {
						if (elt.type == Type.Authorization) {
							if (selt.serverRule != null && selt.serverRule != RuleType.NONE) {
								return selt.serverRule;
							}
						} else if (elt.type == Type.Feature || elt.type == Type.Certificate) {
							if (adminView instanceof OfflineRestrictionsAdminView) {
								final OfflineRestrictionsAdminView offlineRestrictions = (OfflineRestrictionsAdminView) adminView;
								return Integer.valueOf(offlineRestrictions.getMaxDuration());
							}
						}
					}
					break;
				case 4:
					if (importView || selt.imported) {
						if (elt.type == Type.Feature || elt.type == Type.Certificate) {
							if (adminView instanceof OfflineRestrictionsAdminView) {
								final OfflineRestrictionsAdminView offlineRestrictions = (OfflineRestrictionsAdminView) adminView;
								return offlineRestrictions.getRuleType();
							}
						}
					} else {
						if (elt.type == Type.Feature || elt.type == Type.Certificate) {
							if (adminView instanceof OfflineRestrictionsAdminView) {
								final OfflineRestrictionsAdminView offlineRestrictions = (OfflineRestrictionsAdminView) adminView;
								return offlineRestrictions.getRuleType();
							}
						}
					}
					break;
				}
				return null;
			}
		}

		/**
		 * Maps a table row straight to the child element at that index; rows and children share
		 * the same order.
		 */
		public final ImportAuthorizationsElement getElement(final int i) {
			return elt.children.get(i);
		}

		/**
		 * Unlike getValueAt, this ignores the imported flag and only asks whether this table's own
		 * side has no view.
		 */
		public boolean isEmpty(final int row) {
			final ImportAuthorizationsElement selt = elt.children.get(row);
			final TokenAdminView adminView = importView ? selt.importData : selt.serverData;
			return adminView == null;
		}
	}

	/**
	 * A container with models shows its own rows; a leaf shows its parent's rows with its own row
	 * selected; anything else, such as the root or a container without data, blanks both tables
	 * with EmptyModel.
	 */
	public void setSelectedTreeNode(final ImportAuthorizationsElement node) {
		boolean validNode = false;
		// Cleared first so a row from the previous selection does not stay highlighted when the
		// same model stays in place.
		sectionServerTable.getSelectionModel().clearSelection();
		if (node.serverModel != null) {
			// Models are swapped, and column 0 resized, only when the server table is not already
			// showing this container.
			if (node.serverModel != sectionServerTable.getModel()) {
				sectionServerTable.setModel(node.serverModel);
				sectionImportTable.setModel(node.importModel);
				node.serverModel.setJTable(sectionServerTable);
				node.importModel.setJTable(sectionImportTable);
			}
			validNode = true;
		} else if (node.isLeaf()) {
			// A leaf always has a parent here, because the root is created with six children and
			// so is never a leaf.
			final ImportAuthorizationsElement parent = (ImportAuthorizationsElement) node.getParent();
			if (parent.serverModel != null) {
				if (parent.serverModel != sectionServerTable.getModel()) {
					sectionServerTable.setModel(parent.serverModel);
					sectionImportTable.setModel(parent.importModel);
					parent.serverModel.setJTable(sectionServerTable);
					parent.importModel.setJTable(sectionImportTable);
				}
				// Finds the leaf's row by identity and selects that single row in the server table
				// only.
				for (int i = 0; i < parent.children.size(); i++) {
					if (parent.children.get(i) == node) {
						sectionServerTable.getSelectionModel().setSelectionInterval(i, i);
						break;
					}
				}
				validNode = true;
			}
		}
		// Nodes with nothing to show get fresh empty models so stale rows from the last selection
		// disappear.
		if (!validNode) {
			sectionServerTable.setModel(new EmptyModel());
			sectionImportTable.setModel(new EmptyModel());
		}
	}

	/**
	 * Same as the leaf branch of setSelectedTreeNode, but it neither clears the selection first
	 * nor falls back to EmptyModel when the parent has no models; node must have a parent.
	 */
	public void setSelectedTableNode(final ImportAuthorizationsElement node) {
		final ImportAuthorizationsElement root = (ImportAuthorizationsElement) node.getParent();
		if (root.serverModel != null) {
			if (root.serverModel != sectionServerTable.getModel()) {
				sectionServerTable.setModel(root.serverModel);
				sectionImportTable.setModel(root.importModel);
				root.serverModel.setJTable(sectionServerTable);
				root.importModel.setJTable(sectionImportTable);
			}
			for (int i = 0; i < root.children.size(); i++) {
				if (root.children.get(i) == node) {
					sectionServerTable.getSelectionModel().setSelectionInterval(i, i);
					break;
				}
			}
		}
	}

	/**
	 * Returns the first selected row of the server table mapped back to its element, or null when
	 * nothing is selected or the table shows EmptyModel, whose elt is null.
	 */
	public ImportAuthorizationsElement getSelectedNode() {
		final TableModel model = sectionServerTable.getModel();
		final ListSelectionModel selectionModel = sectionServerTable.getSelectionModel();
		if (model instanceof NodeTableModel) {
			final NodeTableModel nodeModel = (NodeTableModel) model;
			if (nodeModel.elt != null && nodeModel.elt.children != null) {
				for (int i = 0; i < nodeModel.elt.children.size(); i++) {
					if (selectionModel.isSelectedIndex(i)) {
						return nodeModel.elt.children.get(i);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Identity search in allNodes, which is null until computeDifferences has run; -1 when the
	 * node was added after that snapshot.
	 */
	private int indexOf(final ImportAuthorizationsElement node) {
		for (int i = 0; i < allNodes.size(); i++) {
			final ImportAuthorizationsElement elem = allNodes.get(i);
			if (elem == node) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A null node starts from the root itself, so the first importable node in preorder is
	 * returned. Example: with allNodes [root, UserContainer, alice, bob], starting from alice
	 * returns bob if bob is importable, otherwise null.
	 */
	public ImportAuthorizationsElement getNextSelectableNode(final ImportAuthorizationsElement node) {
		final int index = indexOf(node != null ? node : this);
		if (index != -1) {
			for (int i = index + 1; i < allNodes.size(); i++) {
				final ImportAuthorizationsElement elem = allNodes.get(i);
				if (elem.isImportable()) {
					return elem;
				}
			}
		}
		return null;
	}

	/**
	 * Walks preorder backwards; a null node gives null rather than starting from the end.
	 */
	public ImportAuthorizationsElement getPreviousSelectableNode(final ImportAuthorizationsElement node) {
		if (node == null) {
			return null;
		}
		final int index = indexOf(node);
		if (index != -1) {
			for (int i = index - 1; i >= 0; i--) {
				final ImportAuthorizationsElement elem = allNodes.get(i);
				if (elem.isImportable()) {
					return elem;
				}
			}
		}
		return null;
	}

	/**
	 * A node can still be acted on when it is unresolved, differs in itself or below, and holds
	 * data on at least one side, so pure containers without views are skipped.
	 */
	public boolean isImportable() {
		return !imported && isNotEqual && (serverData != null || importData != null);
	}

	/**
	 * True when the node was resolved to an import side that has no view, meaning its server token
	 * is left out of the export.
	 */
	public boolean isNullified() {
		return imported && importData == null;
	}

	/**
	 * Resolved nodes no longer count as differing, even if a descendant does.
	 */
	public boolean isNotEqual() {
		return !imported && isNotEqual;
	}

	public ImportAuthorizationsElement getRoot() {
		if (parent == null) {
			return this;
		} else {
			return parent.getRoot();
		}
	}

	/**
	 * Resolves this node in favour of the import, then recomputes flags and icons from the root.
	 */
	public void copyData() {
		// No import view means the server view is being dropped, so nodes holding that server
		// object are marked imported and thus nullified.
		if (importData == null) {
			ImportAuthorizationsElement elem = null;
			if (type == Type.User) {
				// A token directly under its top-level container is invalidated across the whole
				// tree, so its copies inside groups and lists go too; a token nested under a group
				// or list is invalidated only within that parent.
				elem = parent.type == Type.UserContainer ? getRoot() : parent;
			} else if (type == Type.Host) {
				elem = parent.type == Type.HostContainer ? getRoot() : parent;
			} else if (type == Type.IPRange) {
				elem = parent.type == Type.IPRangeContainer ? getRoot() : parent;
			} else if (type == Type.UserGroup) {
				elem = parent.type == Type.UserGroupContainer ? getRoot() : parent;
			} else if (type == Type.HostGroup) {
				elem = parent.type == Type.HostGroupContainer ? getRoot() : parent;
			} else if (type == Type.IPRangeGroup) {
				elem = parent.type == Type.IPRangeGroupContainer ? getRoot() : parent;
			} else {
				elem = parent;
			}
			// invalidate matches by object identity, so only nodes sharing this exact server view
			// are affected.
			elem.invalidate(serverData);
		} else {
			// Marks every node in the tree holding the same import object as imported, then
			// resolves this node's descendants.
			getRoot().copyData(importData);
			propagateImport();
		}
		// Uses computeDifferences0, so the existing allNodes snapshot is kept for navigation.
		getRoot().computeDifferences0();
	}

	/**
	 * Pushes a resolution down the subtree: each child is resolved the same way copyData resolves
	 * a node, and then the step repeats below it.
	 */
	private void propagateImport() {
		if (children != null) {
			for (final ImportAuthorizationsElement elem : children) {
				if (elem.importData == null) {
					// Child with no import view: its server view is invalidated only within that
					// child's own subtree.
					elem.invalidate(elem.serverData);
				} else {
					getRoot().copyData(elem.importData);
				}
			}
			for (final ImportAuthorizationsElement elem : children) {
				elem.propagateImport();
			}
		} else if (importData instanceof TokenGroupAdminView) {
			final ImportAuthorizationsElement root = getRoot();
			Type type = null;
			if (importData instanceof UserNameGroupAdminView) {
				type = Type.UserGroupContainer;
			} else if (importData instanceof HostNameGroupAdminView) {
				type = Type.HostGroupContainer;
			} else if (importData instanceof IPRangeGroupAdminView) {
				type = Type.IPRangeContainer;
			}
			for (final ImportAuthorizationsElement container : root.children) {
				if (container.type == type) {
					for (final ImportAuthorizationsElement elem : container.children) {
						if (elem.importData == importData) {
							elem.copyData();
							break;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Marks as imported every node in this subtree holding this exact server object and gives it
	 * the error overlay; recursion visits the whole subtree.
	 */
	private void invalidate(final TokenAdminView visited) {
		if (serverData == visited) {
			imported = true;
			modifiedIcon = ImportAuthorizationsElement.mergeIcon(originalIcon, (ImageIcon) resources.get("errorIcon"));
		}
		if (children != null) {
			for (final ImportAuthorizationsElement elem : children) {
				elem.invalidate(visited);
			}
		}
	}

	/**
	 * Identity match on the import object: matching nodes are marked imported and no longer
	 * differing, their overlay cleared; recursion covers the whole subtree.
	 */
	private void copyData(final TokenAdminView visited) {
		if (importData == visited) {
			modifiedIcon = null;
			isNotEqual = false;
			imported = true;
		}
		if (children != null) {
			for (final ImportAuthorizationsElement elem : children) {
				elem.copyData(visited);
			}
		}
	}

	/**
	 * Accumulator for applyModifications; group and list export filter against lists filled
	 * earlier, so fill order matters.
	 */
	private static class TokenAdminViewLists {

		List<UserNameAdminView> allUsers = new ArrayList<UserNameAdminView>();
		List<HostNameAdminView> allHosts = new ArrayList<HostNameAdminView>();
		List<IPRangeAdminView> allIPRanges = new ArrayList<IPRangeAdminView>();
		List<UserNameGroupAdminView> allUserGroups = new ArrayList<UserNameGroupAdminView>();
		List<HostNameGroupAdminView> allHostGroups = new ArrayList<HostNameGroupAdminView>();
		List<IPRangeGroupAdminView> allIPRangeGroups = new ArrayList<IPRangeGroupAdminView>();
		List<AuthorizationListAdminView> allLists = new ArrayList<AuthorizationListAdminView>();
		List<OfflineRestrictionsAdminView> allRestrictions = new ArrayList<OfflineRestrictionsAdminView>();
	}

	/**
	 * Must be called on the root. Children are visited in constructor order, token containers
	 * before group containers before editors, so fillG and generateAuthorizationItems see complete
	 * token and group lists when they filter.
	 */
	public Map<UID, TokenAdminView> applyModifications() {
		final TokenAdminViewLists lists = new TokenAdminViewLists();
		for (final ImportAuthorizationsElement elem : children) {
			if (elem.type == Type.UserContainer) {
				elem.fill(lists.allUsers);
			} else if (elem.type == Type.HostContainer) {
				elem.fill(lists.allHosts);
			} else if (elem.type == Type.IPRangeContainer) {
				elem.fill(lists.allIPRanges);
			} else if (elem.type == Type.UserGroupContainer) {
				elem.fillG(lists.allUserGroups, lists.allUsers);
			} else if (elem.type == Type.HostGroupContainer) {
				elem.fillG(lists.allHostGroups, lists.allHosts);
			} else if (elem.type == Type.IPRangeGroupContainer) {
				elem.fillG(lists.allIPRangeGroups, lists.allIPRanges);
			} else if (elem.type == Type.Editor) {
				elem.fillE(lists);
			}
		}

		// LinkedHashMap keeps the order users, hosts, IP ranges, groups, lists, restrictions; a
		// repeated id keeps its first position but holds the last view put.
		final Map<UID, TokenAdminView> result = new LinkedHashMap<UID, TokenAdminView>();
		for (final TokenAdminView adminView : lists.allUsers) {
			result.put(adminView.getId(), adminView);
		}
		for (final TokenAdminView adminView : lists.allHosts) {
			result.put(adminView.getId(), adminView);
		}
		for (final TokenAdminView adminView : lists.allIPRanges) {
			result.put(adminView.getId(), adminView);
		}
		for (final TokenAdminView adminView : lists.allUserGroups) {
			result.put(adminView.getId(), adminView);
		}
		for (final TokenAdminView adminView : lists.allHostGroups) {
			result.put(adminView.getId(), adminView);
		}
		for (final TokenAdminView adminView : lists.allIPRangeGroups) {
			result.put(adminView.getId(), adminView);
		}
		for (final TokenAdminView adminView : lists.allLists) {
			result.put(adminView.getId(), adminView);
		}
		for (final TokenAdminView adminView : lists.allRestrictions) {
			result.put(adminView.getId(), adminView);
		}
		return result;
	}

	/**
	 * The view that counts after resolution; null when a resolved node has no import view.
	 */
	private final TokenAdminView getAdminView() {
		return imported ? importData : serverData;
	}

	/**
	 * Adds the resolved view of each direct child, skipping nullified ones; the unchecked cast
	 * means the caller's list type must match the kind of children.
	 */
	private final <T> void fill(final List<T> export) {
		if (children != null) {
			for (final ImportAuthorizationsElement elem : children) {
				final TokenAdminView adminView = elem.getAdminView();
				if (adminView != null) {
					export.add((T) adminView);
				}
			}
		}
	}

	/**
	 * For each group child, rebuilds the member array from its resolved member views, keeping only
	 * those present by identity in the exported token list. Example: three members of which one is
	 * not in tokens give a group of two. The group view object is changed in place.
	 */
	private final <U extends FilterItemAdminView, T extends TokenGroupAdminView<U>> void fillG(final List<T> groups, final List<U> tokens) {
		if (children != null) {
			for (final ImportAuthorizationsElement elem : children) {
				final TokenAdminView adminView = elem.getAdminView();
				if (adminView != null) {
					final TokenGroupAdminView<U> group = (TokenGroupAdminView<U>) adminView;
					final List<U> filterItems = new ArrayList<U>();
					elem.fill(filterItems);
					// keep only the members that are still part of the resulting token list
					for (final Iterator<U> i = filterItems.iterator(); i.hasNext();) {
						final U item = i.next();
						if (!containsToken(item, tokens)) {
							i.remove();
						}
					}
					// group.newArray supplies a correctly typed array so toArray yields the
					// group's own member array type.
					group.setChildren(filterItems.toArray(group.newArray(filterItems.size())));
					groups.add((T) group);
				}
			}
		}
	}

	private final void fillE(final TokenAdminViewLists lists) {
		// The editor id is parsed from the uid string that getEditorContainer stored.
		final UID editorId = UID.fromString(uid);
		if (children != null) {
			for (final ImportAuthorizationsElement elem : children) {
				if (elem.type == Type.Model) {
					elem.fillEM(editorId, elem.modelType, lists);
				} else if (elem.type == Type.Authorization) {
					// Editor-level lists sit directly under the editor, so they carry no model,
					// feature or license.
					elem.fillEMFA(editorId, null, null, null, lists);
				}
			}
		}
	}

	/**
	 * Passes the model type on to each feature below it; other child kinds are ignored.
	 */
	private final void fillEM(final UID editorId, final ModelType modelType, final TokenAdminViewLists lists) {
		if (children != null) {
			for (final ImportAuthorizationsElement elem : children) {
				if (elem.type == Type.Feature) {
					elem.fillEMF(editorId, modelType, elem.feature, lists);
				}
			}
		}
	}

	/**
	 * A feature holds certificate nodes, for licence-specific data, and lists and restrictions
	 * with no licence, which get a null licence id.
	 */
	private final void fillEMF(final UID editorId, final ModelType modelType, final String feature, final TokenAdminViewLists lists) {
		if (children != null) {
			for (final ImportAuthorizationsElement elem : children) {
				if (elem.type == Type.Certificate) {
					elem.fillEMFC(editorId, modelType, feature, elem.licenseId, lists);
				} else if (elem.type == Type.Authorization) {
					elem.fillEMFA(editorId, modelType, feature, null, lists);
				} else if (elem.type == Type.OfflineLimitation) {
					elem.fillEMFO(editorId, modelType, feature, null, lists);
				}
			}
		}
	}

	/**
	 * Certificate level: the last step of the path, adding the licence id to lists and
	 * restrictions below it.
	 */
	private final void fillEMFC(final UID editorId, final ModelType modelType, final String feature, final UID licenseId, final TokenAdminViewLists lists) {
		if (children != null) {
			for (final ImportAuthorizationsElement elem : children) {
				if (elem.type == Type.Authorization) {
					elem.fillEMFA(editorId, modelType, feature, licenseId, lists);
				} else if (elem.type == Type.OfflineLimitation) {
					elem.fillEMFO(editorId, modelType, feature, licenseId, lists);
				}
			}
		}
	}

	/**
	 * Rewrites the resolved list's location fields from its tree position, rebuilds its items from
	 * this node's children and adds it to the export; a nullified list is skipped, and the view is
	 * changed in place.
	 */
	private final void fillEMFA(final UID editorId, final ModelType modelType, final String feature, final UID licenseId, final TokenAdminViewLists lists) {
		final AuthorizationListAdminView adminView = (AuthorizationListAdminView) getAdminView();
		if (adminView != null) {
			if (adminView instanceof FeatureAuthorizationListAdminView) {
				final FeatureAuthorizationListAdminView flistAdminView = (FeatureAuthorizationListAdminView) adminView;
				flistAdminView.setEditorId(editorId);
				flistAdminView.setModelType(modelType);
				flistAdminView.setFeature(feature);
				flistAdminView.setLicenseId(licenseId);
			} else if (adminView instanceof EditorAuthorizationListAdminView) {
				final EditorAuthorizationListAdminView elistAdminView = (EditorAuthorizationListAdminView) adminView;
				elistAdminView.setEditorId(editorId);
			}
			// Items are rebuilt from the tree, so resolved or removed tokens under this list
			// change the exported items.
			adminView.setItems(generateAuthorizationItems(lists, adminView.getRuleType()));
			lists.allLists.add(adminView);
		}
	}

	/**
	 * Builds one item per child whose resolved view is found by identity in the matching exported
	 * list: basic rules keep only the token, advanced add the number, composite add number and
	 * rule. Example: an advanced list with alice (number 3) and a nullified bob yields at most one
	 * item, (alice, 3), when alice's view is among the exported users.
	 */
	private AuthorizationListItem[] generateAuthorizationItems(final TokenAdminViewLists lists, final RuleType ruleType) {
		final List<AuthorizationListItem> listItems = new ArrayList<AuthorizationListItem>();
		if (children != null) {
			for (final ImportAuthorizationsElement elem : children) {
				// Number and rule are taken from the same resolved side as the view, so they stay
				// consistent with it.
				final TokenAdminView adminView = elem.imported ? elem.importData : elem.serverData;
				if (adminView != null) {
					final int number = elem.imported ? elem.importNumber : elem.serverNumber;
					final RuleType rule = elem.imported ? elem.importRule : elem.serverRule;
					List<?> adminViewList = null;
					if (adminView instanceof UserNameAdminView) {
						adminViewList = lists.allUsers;
					} else if (adminView instanceof HostNameAdminView) {
						adminViewList = lists.allHosts;
					} else if (adminView instanceof IPRangeAdminView) {
						adminViewList = lists.allIPRanges;
					} else if (adminView instanceof UserNameGroupAdminView) {
						adminViewList = lists.allUserGroups;
					} else if (adminView instanceof HostNameGroupAdminView) {
						adminViewList = lists.allHostGroups;
					} else if (adminView instanceof IPRangeGroupAdminView) {
						adminViewList = lists.allIPRangeGroups;
					}
					// A view of another kind leaves adminViewList null and the child is dropped.
					if (adminViewList != null && containsToken(adminView, adminViewList)) {
						if (ruleType.isBasic()) {
							listItems.add(new AuthorizationListItem((FilterItemAdminView) adminView));
						} else if (ruleType.isAdvanced()) {
							listItems.add(new AuthorizationListItem((FilterItemAdminView) adminView, number));
						} else if (ruleType.isComposite()) {
							listItems.add(new AuthorizationListItem((FilterItemAdminView) adminView, number, rule));
						}
					}
				}
			}
		}
		return listItems.toArray(new AuthorizationListItem[listItems.size()]);
	}

	/**
	 * Same as fillEMFA for offline restrictions: sets location fields from the path, rebuilds
	 * items, and skips nullified nodes.
	 */
	private final void fillEMFO(final UID editorId, final ModelType modelType, final String feature, final UID licenseId, final TokenAdminViewLists lists) {
		final OfflineRestrictionsAdminView adminView = (OfflineRestrictionsAdminView) getAdminView();
		if (adminView != null) {
			adminView.setEditorId(editorId);
			adminView.setModelType(modelType);
			adminView.setFeature(feature);
			adminView.setLicenseId(licenseId);
			adminView.setItems(generateAuthorizationItems(lists, adminView.getRuleType()));
			lists.allRestrictions.add(adminView);
		}
	}

	/**
	 * Identity test, not equals, so an equal but distinct view object counts as absent.
	 */
	private static final boolean containsToken(final TokenAdminView token, final List<?> tokens) {
		for (final Object element : tokens) {
			if (element == token) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null if either icon is missing, which makes getIcon fall back to the original.
	 */
	private static final ImageIcon mergeIcon(final ImageIcon orig, final ImageIcon merged) {
		if (orig != null && merged != null) {
			final BufferedImage buffer = new BufferedImage(orig.getIconWidth(), orig.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			final Graphics2D gg = buffer.createGraphics();
			gg.drawImage(orig.getImage(), null, null);
			// overlay drawn in the bottom-right corner
			final int x = orig.getIconWidth() - merged.getIconWidth();
			// Example: a 16x16 icon with an 8x8 overlay draws the overlay at (8,8), its
			// bottom-right quarter.
			final int y = orig.getIconHeight() - merged.getIconHeight();
			gg.drawImage(merged.getImage(), x, y, null, null);
			return new ImageIcon(buffer);
		}
		return null;
	}

	/**
	 * Preorder: a node, then each child subtree in list order; navigation follows this order.
	 */
	private void fillAllNodes(final List<ImportAuthorizationsElement> allNodes) {
		allNodes.add(this);
		if (this.children != null) {
			for (final ImportAuthorizationsElement elem : children) {
				elem.fillAllNodes(allNodes);
			}
		}
	}

	/**
	 * Snapshots every node for navigation; nodes added later are not navigable until this runs
	 * again.
	 */
	public boolean computeDifferences() {
		allNodes = new ArrayList<ImportAuthorizationsElement>();
		fillAllNodes(allNodes);
		return computeDifferences0();
	}

	/**
	 * Resets this node's flags, then recomputes them; returns whether the node or any descendant
	 * differs.
	 */
	private boolean computeDifferences0() {
		isNotEqual = isExtra = isMissing = false;
		// Post-order: children go first, so a container is flagged when any descendant differs.
		if (children != null) {
			for (final ImportAuthorizationsElement elem : children) {
				if (elem.computeDifferences0()) {
					isNotEqual = true;
				}
			}
		}
		// Resolved nodes skip their own comparison but still inherit flags from their children.
		if (!imported) {
			if (serverData != null) {
				if (importData != null) {
					// A full comparator mismatch or a different item number on the two sides marks
					// the node as differing.
					if (compare(serverData, importData) != 0) {
						isNotEqual = true;
					}
					if (serverNumber != importNumber) {
						isNotEqual = true;
					}
				} else {
					isMissing = true;
				}
			} else {
				if (importData != null) {
					isExtra = true;
				}
			}
		}
		// Missing is server only and extra is import only; each alone also counts as differing.
		if (isExtra || isMissing) {
			isNotEqual = true;
		}
		// Icon key is the Type, except models use their ModelType and authorization lists their
		// RuleType.
		Object key = type;
		if (type == Type.Model) {
			key = modelType;
		} else if (type == Type.Authorization) {
			// Uses the server view if present, else the import view, to read the rule type.
			final AuthorizationListAdminView adminView = (AuthorizationListAdminView) (serverData != null ? serverData : importData);
			key = adminView.getRuleType();
		}
		originalIcon = (ImageIcon) resources.get(key);
		modifiedIcon = null;
		// At most one of missing and extra is set; warning covers nodes whose difference lies in
		// content or descendants.
		if (isNotEqual) {
			String icon = "warningIcon";
			if (isMissing) {
				icon = "missingIcon";
			}
			if (isExtra) {
				icon = "extraIcon";
			}
			final ImageIcon merged = (ImageIcon) resources.get(icon);
			modifiedIcon = mergeIcon(originalIcon, merged);
		}
		return isNotEqual;
	}

	/**
	 * Child node with an empty child list; the caller adds it to the parent's children.
	 */
	private ImportAuthorizationsElement(final ImportAuthorizationsElement parent, final Type type) {
		this.parent = parent;
		this.type = type;
	}

	/**
	 * Returns null when no child has that type, for example when addData met a view of no known
	 * kind, which then skips it.
	 */
	private final ImportAuthorizationsElement getContainer(final Type type) {
		for (final ImportAuthorizationsElement elem : children) {
			if (elem.type == type) {
				return elem;
			}
		}
		return null;
	}

	/**
	 * Find-or-create keyed by the editor id string, so repeated views for one editor share a node.
	 */
	private final ImportAuthorizationsElement getEditorContainer(final UID editorId) {
		final String id = editorId.toString();
		for (final ImportAuthorizationsElement elem : children) {
			if (elem.type == Type.Editor && elem.uid.equals(id)) {
				return elem;
			}
		}
		// New editors are appended after the six fixed containers.
		final ImportAuthorizationsElement result = new ImportAuthorizationsElement(this, Type.Editor);
		result.uid = id;
		children.add(result);
		return result;
	}

	/**
	 * Model nodes match by enum identity and are created under this editor on first use.
	 */
	private final ImportAuthorizationsElement getModelContainer(final ModelType modelType) {
		for (final ImportAuthorizationsElement elem : children) {
			if (elem.type == Type.Model && elem.modelType == modelType) {
				return elem;
			}
		}
		final ImportAuthorizationsElement result = new ImportAuthorizationsElement(this, Type.Model);
		result.modelType = modelType;
		children.add(result);
		return result;
	}

	/**
	 * Features match by string equality and are created under this model on first use.
	 */
	private final ImportAuthorizationsElement getFeatureContainer(final String feature) {
		for (final ImportAuthorizationsElement elem : children) {
			if (elem.type == Type.Feature && elem.feature.equals(feature)) {
				return elem;
			}
		}
		final ImportAuthorizationsElement result = new ImportAuthorizationsElement(this, Type.Feature);
		result.feature = feature;
		children.add(result);
		return result;
	}

	/**
	 * Certificates match by UID equality and are created under this feature on first use.
	 */
	private final ImportAuthorizationsElement getCertificateContainer(final UID licenseId) {
		for (final ImportAuthorizationsElement elem : children) {
			if (elem.type == Type.Certificate && elem.licenseId.equals(licenseId)) {
				return elem;
			}
		}
		final ImportAuthorizationsElement result = new ImportAuthorizationsElement(this, Type.Certificate);
		result.licenseId = licenseId;
		children.add(result);
		return result;
	}

	/**
	 * Reuses a same-type child whose server view, or else import view, matches by compareLight,
	 * meaning same kind and same name, so server and import tokens with the same name share one
	 * node. A later view of the same side replaces the earlier one in that node; otherwise a new
	 * child is appended.
	 */
	private final ImportAuthorizationsElement addChild(final TokenAdminView adminView, final Type type) {
		for (final ImportAuthorizationsElement elem : children) {
			if (elem.type == type) {
				final TokenAdminView data = elem.serverData != null ? elem.serverData : elem.importData;
				if (data != null) {
					if (compareLight(adminView, data) == 0) {
						return elem;
					}
				}
			}
		}
		final ImportAuthorizationsElement result = new ImportAuthorizationsElement(this, type);
		children.add(result);
		return result;
	}

	/**
	 * Each server view is placed in the tree and recorded on the server side of its node.
	 */
	public void addServer(final List<TokenAdminView> serverData) {
		for (final TokenAdminView adminView : serverData) {
			addData(adminView, true);
		}
	}

	/**
	 * Same as addServer, but views land on the import side, pairing with server nodes by kind and
	 * name.
	 */
	public void addImport(final List<TokenAdminView> importData) {
		for (final TokenAdminView adminView : importData) {
			addData(adminView, false);
		}
	}

	/**
	 * Places one view in the tree, then adds its contents as children of its node: group members,
	 * or the tokens referenced by list items.
	 */
	private void addData(final TokenAdminView adminView, final boolean server) {
		ImportAuthorizationsElement elem = null;
		Type type = null;
		// Feature lists and offline restrictions go under editor, model and feature, and also
		// under certificate when they carry a licence id; editor lists go directly under the
		// editor.
		if (adminView instanceof FeatureAuthorizationListAdminView) {
			final FeatureAuthorizationListAdminView listAdminView = (FeatureAuthorizationListAdminView) adminView;
			elem = getEditorContainer(listAdminView.getEditorId()).getModelContainer(listAdminView.getModelType()).getFeatureContainer(listAdminView.getFeature());
			if (listAdminView.getLicenseId() != null) {
				elem = elem.getCertificateContainer(listAdminView.getLicenseId());
			}
			type = Type.Authorization;
		} else if (adminView instanceof EditorAuthorizationListAdminView) {
			final EditorAuthorizationListAdminView listAdminView = (EditorAuthorizationListAdminView) adminView;
			elem = getEditorContainer(listAdminView.getEditorId());
			type = Type.Authorization;
		} else if (adminView instanceof OfflineRestrictionsAdminView) {
			final OfflineRestrictionsAdminView restrictionsAdminView = (OfflineRestrictionsAdminView) adminView;
			elem = getEditorContainer(restrictionsAdminView.getEditorId()).getModelContainer(restrictionsAdminView.getModelType()).getFeatureContainer(restrictionsAdminView.getFeature());
			if (restrictionsAdminView.getLicenseId() != null) {
				elem = elem.getCertificateContainer(restrictionsAdminView.getLicenseId());
			}
			type = Type.OfflineLimitation;
		} else {
			// Plain tokens and groups go under the matching fixed container.
			Type containerType = null;
			if (adminView instanceof UserNameAdminView) {
				containerType = Type.UserContainer;
				type = Type.User;
			} else if (adminView instanceof HostNameAdminView) {
				containerType = Type.HostContainer;
				type = Type.Host;
			} else if (adminView instanceof IPRangeAdminView) {
				containerType = Type.IPRangeContainer;
				type = Type.IPRange;
			} else if (adminView instanceof UserNameGroupAdminView) {
				containerType = Type.UserGroupContainer;
				type = Type.UserGroup;
			} else if (adminView instanceof HostNameGroupAdminView) {
				containerType = Type.HostGroupContainer;
				type = Type.HostGroup;
			} else if (adminView instanceof IPRangeGroupAdminView) {
				containerType = Type.IPRangeGroupContainer;
				type = Type.IPRangeGroup;
			}
			elem = getContainer(containerType);
		}
		// elem switches from the container to the node holding this view, so contents are added
		// below that node.
		if (elem != null) {
			elem = elem.fillContainer(adminView, type, server);
			// Group members become children of the group node, on the same side as the group.
			if (type == Type.UserGroup) {
				final UserNameGroupAdminView userNameGroupAdminView = (UserNameGroupAdminView) adminView;
				final UserNameAdminView[] children = userNameGroupAdminView.getUserNames();
				for (final UserNameAdminView child : children) {
					elem.fillContainer(child, Type.User, server);
				}
			} else if (type == Type.HostGroup) {
				final HostNameGroupAdminView hostNameGroupAdminView = (HostNameGroupAdminView) adminView;
				final HostNameAdminView[] children = hostNameGroupAdminView.getHostNames();
				for (final HostNameAdminView child : children) {
					elem.fillContainer(child, Type.Host, server);
				}
			} else if (type == Type.IPRangeGroup) {
				final IPRangeGroupAdminView ipRangeGroupAdminView = (IPRangeGroupAdminView) adminView;
				final IPRangeAdminView[] children = ipRangeGroupAdminView.getIpRanges();
				for (final IPRangeAdminView child : children) {
					elem.fillContainer(child, Type.IPRange, server);
				}
			} else if (adminView instanceof AuthorizationListAdminView) {
				final AuthorizationListAdminView authorizationListAdminView = (AuthorizationListAdminView) adminView;
				final AuthorizationListItem[] items = authorizationListAdminView.getItems();
				for (final AuthorizationListItem item : items) {
					final FilterItemAdminView filterItemAdminView = (FilterItemAdminView) item.getToken();
					Type itemType = null;
					if (filterItemAdminView instanceof TokenGroupAdminView) {
						itemType = filterItemAdminView.isUserType() ? Type.UserGroup : filterItemAdminView.isHostType() ? Type.HostGroup : Type.IPRangeGroup;
					} else {
						itemType = filterItemAdminView.isUserType() ? Type.User : filterItemAdminView.isHostType() ? Type.Host : Type.IPRange;
					}
					final ImportAuthorizationsElement itemElem = elem.fillContainer(filterItemAdminView, itemType, server);
					// The number and rule belong to the item, not the token, so they are stored on
					// the child node for this side.
					if (server) {
						itemElem.serverNumber = item.getNumber();
						itemElem.serverRule = (RuleType) item.getRuleType();
					} else {
						itemElem.importNumber = item.getNumber();
						itemElem.importRule = (RuleType) item.getRuleType();
					}
				}
			}
		}
	}

	/**
	 * Gets or creates the matching child, sets the chosen side, and gives this container its table
	 * models on first use.
	 */
	private ImportAuthorizationsElement fillContainer(final TokenAdminView adminView, final Type type, final boolean server) {
		final ImportAuthorizationsElement elem = addChild(adminView, type);
		if (server) {
			elem.serverData = adminView;
		} else {
			elem.importData = adminView;
		}
		if (serverModel == null) {
			serverModel = new NodeTableModel(this, false);
			importModel = new NodeTableModel(this, true);
		}
		return elem;
	}

	/**
	 * Indexes past the end give null; a negative index reaches List.get and throws.
	 */
	@Override
	public TreeNode getChildAt(final int childIndex) {
		return childIndex < children.size() ? children.get(childIndex) : null;
	}

	@Override
	public int getChildCount() {
		return children == null ? 0 : children.size();
	}

	@Override
	public TreeNode getParent() {
		return parent;
	}

	@Override
	public int getIndex(final TreeNode node) {
		return children.indexOf(node);
	}

	/**
	 * Only User, Host and IPRange, the first three constants, report that they cannot have
	 * children.
	 */
	@Override
	public boolean getAllowsChildren() {
		return type.ordinal() >= Type.UserGroup.ordinal();
	}

	@Override
	public boolean isLeaf() {
		return children == null || children.isEmpty();
	}

	/**
	 * Live enumeration over the child list, not a snapshot, so changes while enumerating are seen.
	 */
	@Override
	public Enumeration<TreeNode> children() {
		return new Enumeration<TreeNode>() {
			private int i;

			@Override
			public boolean hasMoreElements() {
				return children != null && i < children.size();
			}

			@Override
			public TreeNode nextElement() {
				if (children != null && i < children.size()) {
					return children.get(i++);
				} else {
					throw new NoSuchElementException();
				}
			}
		};
	}

	public Type getType() {
		return type;
	}

	/**
	 * Label for tree and table: the view's name, server side first, or a label derived from the
	 * node kind.
	 */
	@Override
	public String toString() {
		final TokenAdminView adminView = serverData != null ? serverData : importData;
		if (adminView != null) {
			return adminView.getName();
		} else if (type.ordinal() < Type.Root.ordinal()) {
			return "...";
		} else if (type == Type.Feature) {
			return feature;
		} else if (type == Type.Certificate) {
			return licenseId.toProductId();
		} else {
			// Root, the fixed containers, editors and models are looked up in resources by uid,
			// model type or type name, falling back to the key itself.
			String key = uid != null ? uid : modelType != null ? modelType.toString() : type.toString();
			return resources.getProperty(key, key);
		}
	}

	public Icon getIcon() {
		return modifiedIcon != null ? modifiedIcon : originalIcon;
	}

	/**
	 * Orders views by kind and then name: filter items before lists; among filter items single
	 * tokens before groups, then user (0), host (2) and IP range (3); among lists editor (0),
	 * feature (1), others (2). Example: user "alice" against host "alice" gives 0 - 2 = -2.
	 */
	private int compareLight(final TokenAdminView data1, final TokenAdminView data2) {
		int ii, jj;
		ii = data1 instanceof FilterItemAdminView ? 0 : 1;
		jj = data2 instanceof FilterItemAdminView ? 0 : 1;
		if (ii != jj) {
			return ii - jj;
		}
		if (ii == 0) {
			ii = data1 instanceof TokenGroupAdminView ? 1 : 0;
			jj = data2 instanceof TokenGroupAdminView ? 1 : 0;
			if (ii != jj) {
				return ii - jj;
			}
			ii = data1.isUserType() ? 0 : data1.isHostType() ? 2 : 3;
			jj = data2.isUserType() ? 0 : data2.isHostType() ? 2 : 3;
			if (ii != jj) {
				return ii - jj;
			}
		} else {
			ii = data1 instanceof EditorAuthorizationListAdminView ? 0 : data1 instanceof FeatureAuthorizationListAdminView ? 1 : 2;
			jj = data2 instanceof EditorAuthorizationListAdminView ? 0 : data2 instanceof FeatureAuthorizationListAdminView ? 1 : 2;
			if (ii != jj) {
				return ii - jj;
			}
		}
		// Name is the final tie-break, so a 0 here means same kind and same name.
		return data1.getName().compareTo(data2.getName());
	}

	/**
	 * Shorter arrays sort first, then bytes compare unsigned. Example: {(byte)0xFF} against {0x01}
	 * gives 255 - 1 = 254; without the 0xFF mask it would be -1 - 1 = -2.
	 */
	private static final int compare(final byte[] data1, final byte[] data2) {
		int n = data1.length - data2.length;
		if (n != 0) {
			return n;
		}
		for (int i = 0; i < data1.length; i++) {
			if ((n = (data1[i] & 0xFF) - (data2[i] & 0xFF)) != 0) {
				return n;
			}
		}
		return 0;
	}

	/**
	 * Full equality used by computeDifferences0; starts from compareLight so differing kinds or
	 * names never reach the detailed checks.
	 */
	@Override
	public int compare(final TokenAdminView data1, final TokenAdminView data2) {
		int ii;
		if ((ii = compareLight(data1, data2)) != 0) {
			return ii;
		}
		// IP ranges compare low address, then high address.
		if (data1 instanceof IPRangeAdminView) {
			final IPRangeAdminView range1ad = (IPRangeAdminView) data1;
			final IPRangeAdminView range2ad = (IPRangeAdminView) data2;
			if ((ii = compare(range1ad.getLowAddress(), range2ad.getLowAddress())) != 0) {
				return ii;
			}
			if ((ii = compare(range1ad.getHighAddress(), range2ad.getHighAddress())) != 0) {
				return ii;
			}
		} else if (data1 instanceof TokenGroupAdminView) {
			final FilterItemAdminView[] children1 = ((TokenGroupAdminView<?>) data1).getChildren();
			final FilterItemAdminView[] children2 = ((TokenGroupAdminView<?>) data2).getChildren();
			if ((ii = children1.length - children2.length) != 0) {
				return ii;
			}
			for (int i = 0; i < children1.length; i++) {
				if ((ii = children1[i].getName().compareTo(children2[i].getName())) != 0) {
					return ii;
				}
			}
		}
		// Filter items that passed every check so far are equal; everything else goes on to
		// compare location fields.
		if (data1 instanceof FilterItemAdminView) {
			return 0;
		} else if (data1 instanceof EditorAuthorizationListAdminView) {
			final EditorAuthorizationListAdminView listData1 = (EditorAuthorizationListAdminView) data1;
			final EditorAuthorizationListAdminView listData2 = (EditorAuthorizationListAdminView) data2;
			if ((ii = String.valueOf(listData1.getEditorId()).compareTo(String.valueOf(listData2.getEditorId()))) != 0) {
				return ii;
			}
		} else if (data1 instanceof FeatureAuthorizationListAdminView) {
			final FeatureAuthorizationListAdminView listData1 = (FeatureAuthorizationListAdminView) data1;
			final FeatureAuthorizationListAdminView listData2 = (FeatureAuthorizationListAdminView) data2;
			if ((ii = String.valueOf(listData1.getEditorId()).compareTo(String.valueOf(listData2.getEditorId()))) != 0) {
				return ii;
			}
			if ((ii = listData1.getModelType().ordinal() - listData2.getModelType().ordinal()) != 0) {
				return ii;
			}
			if ((ii = listData1.getFeature().compareTo(listData2.getFeature())) != 0) {
				return ii;
			}
			if ((ii = String.valueOf(listData1.getLicenseId()).compareTo(String.valueOf(listData2.getLicenseId()))) != 0) {
				return ii;
			}
		} else if (data1 instanceof OfflineRestrictionsAdminView) {
			final OfflineRestrictionsAdminView reslistData1 = (OfflineRestrictionsAdminView) data1;
			final OfflineRestrictionsAdminView reslistData2 = (OfflineRestrictionsAdminView) data2;
			if ((ii = String.valueOf(reslistData1.getEditorId()).compareTo(String.valueOf(reslistData2.getEditorId()))) != 0) {
				return ii;
			}
			if ((ii = reslistData1.getModelType().ordinal() - reslistData2.getModelType().ordinal()) != 0) {
				return ii;
			}
			if ((ii = reslistData1.getFeature().compareTo(reslistData2.getFeature())) != 0) {
				return ii;
			}
			if ((ii = String.valueOf(reslistData1.getLicenseId()).compareTo(String.valueOf(reslistData2.getLicenseId()))) != 0) {
				return ii;
			}
			if ((ii = reslistData1.getKeyword().compareTo(reslistData2.getKeyword())) != 0) {
				return ii;
			}
			if ((ii = reslistData1.getMaxDuration() - reslistData2.getMaxDuration()) != 0) {
				return ii;
			}
		}
		// Every remaining view is compared as an authorization list: rule type ordinal, then item
		// count, then items.
		final AuthorizationListAdminView listAdminView1 = (AuthorizationListAdminView) data1;
		final AuthorizationListAdminView listAdminView2 = (AuthorizationListAdminView) data2;
		if ((ii = listAdminView1.getRuleType().ordinal() - listAdminView2.getRuleType().ordinal()) != 0) {
			return ii;
		}
		final AuthorizationListItem[] listItems1 = listAdminView1.getItems();
		final AuthorizationListItem[] listItems2 = listAdminView2.getItems();
		if ((ii = listItems1.length - listItems2.length) != 0) {
			return ii;
		}
		// Items are compared pairwise in order by group flag, kind, token name, number and rule
		// text; the same items in another order count as different.
		for (int i = 0; i < listItems1.length; i++) {
			if ((ii = (listItems1[i].getToken() instanceof TokenGroupAdminView ? 1 : 0) - (listItems2[i].getToken() instanceof TokenGroupAdminView ? 1 : 0)) != 0) {
				return ii;
			}
			if ((ii = (((FilterItemAdminView) listItems1[i].getToken()).isUserType() ? 0 : ((FilterItemAdminView) listItems1[i].getToken()).isHostType() ? 2 : 3)
					- (((FilterItemAdminView) listItems2[i].getToken()).isUserType() ? 0 : ((FilterItemAdminView) listItems2[i].getToken()).isHostType() ? 2 : 3)) != 0) {
				return ii;
			}
			if ((ii = ((FilterItemAdminView) listItems1[i].getToken()).getName().compareTo(((FilterItemAdminView) listItems2[i].getToken()).getName())) != 0) {
				return ii;
			}
			if ((ii = listItems1[i].getNumber() - listItems2[i].getNumber()) != 0) {
				return ii;
			}
			if ((ii = String.valueOf(listItems1[i].getRuleType()).compareTo(String.valueOf(listItems2[i].getRuleType()))) != 0) {
				return ii;
			}
		}
		return 0;
	}

	/**
	 * Model with a null element, giving no rows and no columns; used to blank both tables.
	 */
	private static class EmptyModel extends NodeTableModel {
		public EmptyModel() {
			super(null, false);
		}
	}
}
