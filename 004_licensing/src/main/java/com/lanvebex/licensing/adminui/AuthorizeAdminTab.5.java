package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.authorization.AuthorizationListItem;
import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.FilterItemAdminView;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Admin tab that edits allow/deny lists and offline restrictions. Every change is mirrored into
 * the TokenInfo registry: tokens by id, rules and offline entries by string key, and links from
 * each filter id to the ids of the lists that use it.
 */
public class AuthorizeAdminTab extends AdminUITab implements TableModelListener, ActionListener, 
											TreeSelectionListener, ListSelectionListener {
	
	private DefaultTreeModel treeModel;
	private TokenInfo info = new TokenInfo();
	/**
	 * Depth of the feature node within a tree path; both path lookups and child enumeration index
	 * by it.
	 */
	private int featLevel;
	
	/**
	 * Replaces the list registered for newTok's feature and editor with a fresh list built from
	 * the dialog. Returns null when newTok has no id, but the request is sent either way.
	 */
	private FeatureAuthorizationListAdminView setAllowDenyMultiList(
			AssignLicDialog ald, FeatureAuthorizationListAdminView newTok) {
		RuleType type = ald.getRuleType();
		UID licID = newTok.getId();
		String featName = newTok.getFeature();
		String parent = newTok.getName();
		UID editID = newTok.getEditorId();
		ModelType modeType = newTok.getModelType();
		FeatureAuthorizationListAdminView res = null;
		
		// Compares by reference, so only the shared nullUID instance skips the rebuild.
		if(UID.nullUID != licID) {
			//remove registration if necessary
			if(info.containsKey_id(licID))
			{
				TokenAdminView tok = info.get_tokenFromID(licID);
				if(tok instanceof FeatureAuthorizationListAdminView)
				{
					AuthorizationListItem[] items = ((FeatureAuthorizationListAdminView)tok).getItems();
					if(items != null)
					{
						for(int i = 0; i < items.length; i ++)
						{
							FilterItemAdminView it = (FilterItemAdminView)items[i].getToken();
							UID fID = it.getId();
							if(info.containsKey_link(fID))
							{
								List<UID> ids = info.get_link(fID);
								if(ids.contains(licID)){
									ids.remove(licID);
									if(ids.size() == 0)
										info.removeLink(fID);
								}
							}			
						}
					}
				}
			}
			
			// Two-part key, e.g. feature "F" with editor product id "P" gives "F,P". The
			// tree-based overload adds the model type to its key.
			String key = "";
			key = key.concat(featName);
			key = key.concat(",");
			key = key.concat(editID.toProductId());
			
			// Drops the previous rule for this key first, so at most one list is registered per
			// feature and editor.
			if(info.containsKey_rule(key))
			{
				UID id = info.get_rule(key);
				info.removeID(id);
				info.removeRule(key);
			}
			
			//create new list
			FeatureAuthorizationListAdminView ml = new FeatureAuthorizationListAdminView();
			ml.setFeature(featName);
			// A new id is generated on every save, so callers must use the returned list rather
			// than newTok.
			ml.setId(UID.generateUID());
			ml.setLicenseId(null);
			ml.setItems(ald.getListItems());
			ml.setEditorId(editID);
			ml.setName(parent);
			ml.setRuleType(type);
			ml.setModelType(modeType);
			
			info.put_IDToken(ml.getId(), ml);	
			info.put_rule(key, ml.getId());
			
			// The relations are cleared before being rebuilt from the new list alone.
			info.clear_hashRel();
			info.updateHashRel(ml);
			
			res = ml;
		}
		this.executeRequest();
		return res;
	}
	
	/**
	 * Tree-based variant. Null arguments return without sending a request. Null dialog items mean
	 * the feature's list is removed and no new list is created.
	 */
	private void setAllowDenyMultiList(AssignLicDialog ald, TreePath tpath, EditorNodeValue editor_obj)
	{
		if(ald == null || tpath == null || editor_obj == null)
			return;

		Object[] pathObjs = tpath.getPath();
		String key = new String();

		UID editorID = editor_obj.getEditorID();
		ModelType modeType = ModelType.ConcurrentUser;

		Object comp = tpath.getPathComponent(featLevel);
		if(comp instanceof DefaultMutableTreeNode) {
			Object featureNode = ((DefaultMutableTreeNode)comp).getUserObject();
			if(featureNode instanceof FeatureNodeValue) {
				FeatureNodeValue obj = (FeatureNodeValue)featureNode;
				if(ald.getListItems() == null)
					obj.setRuleType(null);
				else
					obj.setRuleType(ald.getRuleType());
				
				String featureName = obj.getFeatureName();
				modeType = obj.getModelType();
				
				// Feature-level key "feature,model,editorProductId", e.g. "F,ConcurrentUser,P".
				key = new String(featureName);
				key = key.concat(",");
				key = key.concat(modeType.name());
				key = key.concat(",");
				key = key.concat(editorID.toProductId());
				
				if(pathObjs != null) {
					// A feature-level list replaces any license-level lists below it. Each child's
					// rule type is cleared, and its rule keyed "feature key,licenseProductId" is
					// removed together with its filter links.
					int count = treeModel.getChildCount(pathObjs[featLevel]);
					
					UID[] lab_ids = null;
					
					if(count > 0)
					{
						lab_ids = new UID[count];
						for(int i = 0; i < count; i ++)
						{
							comp = treeModel.getChild(pathObjs[featLevel], i);
							if(comp instanceof DefaultMutableTreeNode) {
								Object cval = ((DefaultMutableTreeNode)comp).getUserObject();
								if(cval instanceof AllowDenyNodeValue) {
									AllowDenyNodeValue labVal = (AllowDenyNodeValue)cval;
									labVal.setRuleType(null);
									lab_ids[i] = labVal.getLicenseID();
								}
							}
							String key2 = new String(key);
							key2 = key2.concat(",");
							key2 = key2.concat(lab_ids[i].toProductId());
							if(info.containsKey_rule(key2))
							{
								UID id = info.get_rule(key2);
								if(info.containsKey_id(id))
								{
									TokenAdminView tok = info.get_tokenFromID(id);
									if(tok instanceof FeatureAuthorizationListAdminView)
									{
										AuthorizationListItem[] items = ((FeatureAuthorizationListAdminView)tok).getItems();
										if(items != null)
										{
											for(int j = 0; j < items.length; j ++)
											{
												FilterItemAdminView it = (FilterItemAdminView)items[j].getToken();
												UID fID = it.getId();
												if(info.containsKey_link(fID))
												{
													List<UID> ids = info.get_link(fID);
													if(ids.contains(tok.getId())){
														ids.remove(tok.getId());
														if(ids.size() == 0)
															info.removeLink(fID);
													}
												}			
											}
										}
									}
									info.removeID(tok.getId());
									info.removeRule(key2);
								}
							}
						}
					}
					// Removes the existing feature-level list and its filter links before any
					// replacement is registered.
					if(info.containsKey_rule(key))
					{
						UID id = info.get_rule(key);
						TokenAdminView tok = info.get_tokenFromID(id);
						
						if(tok instanceof FeatureAuthorizationListAdminView)
						{
							AuthorizationListItem[] items = ((FeatureAuthorizationListAdminView)tok).getItems();
							if(items != null)
							{
								for(int i = 0; i < items.length; i ++)
								{
									FilterItemAdminView it = (FilterItemAdminView)items[i].getToken();
									UID fID = it.getId();
									if(info.containsKey_link(fID))
									{
										List<UID> ids = info.get_link(fID);
										if(ids.contains(id)){
											ids.remove(id);
											if(ids.size() == 0)
												info.removeLink(fID);
										}
									}			
								}
							}
						}
						info.removeRule(key);
						info.removeID(id);
					}
					if(ald.getListItems() != null)
					{
						FeatureAuthorizationListAdminView ml = new FeatureAuthorizationListAdminView();
						ml.setFeature(featureName);
						ml.setId(UID.generateUID());
						ml.setLicenseId(null);
						ml.setItems(ald.getListItems());
						ml.setEditorId(editorID);
						ml.setRuleType(ald.getRuleType());
						// The list's name is its rule key.
						ml.setName(key);
						ml.setModelType(modeType);
						if(!info.containsKey_rule(key)){
							info.put_rule(key, ml.getId());
							info.put_IDToken(ml.getId(), ml);	
							info.updateHashRel(ml);
						}
					}
				}
			}
			// Sent only when the node at featLevel is a DefaultMutableTreeNode.
			executeRequest();
		}
	}
	
	/**
	 * Updates rest_obj in place from the dialog. The offline map is touched only when its key is
	 * already registered. With none_selected the entry is removed and the selected node's offline
	 * flag is cleared.
	 */
	public void setOfflineConfig(OfflineManagementDialog dlg, TreePath tpath, OfflineRestrictionsAdminView rest_obj, boolean none_selected) {
		if(rest_obj == null || dlg == null)
			return;
		
		Object obj = null;
		if(tpath != null) {
			int path_count = tpath.getPathCount();
			// The last path component is the selected node.
			if(tpath.getPathComponent(path_count - 1) instanceof DefaultMutableTreeNode)
				obj = ((DefaultMutableTreeNode)tpath.getPathComponent(path_count - 1)).getUserObject();
		}
		rest_obj.setKeyword(dlg.getKeyword());
		rest_obj.setMaxDuration(dlg.getMaxDuration());
		
		// NONE stores an empty array rather than null, so readers can iterate items without a null
		// check.
		if(dlg.getRestrictionType() == RuleType.NONE)
			rest_obj.setItems(new AuthorizationListItem[0]);
		else
		{
			//set up filters here
			rest_obj.setItems(dlg.getListItems());
			//map into token reference
			AuthorizationListItem[] items = dlg.getListItems();
			for(int i = 0; i < items.length; i ++)
			{
				UID fId = ((FilterItemAdminView)items[i].getToken()).getId();
				// Adds this restriction's id to each filter's link list at most once.
				if(info.containsKey_link(fId))
				{
					List<UID> ids = info.get_link(fId);
					if(!ids.contains(rest_obj.getId()))
						ids.add(rest_obj.getId());
					info.put_link(fId, ids);
				}
				else
				{
					List<UID> ids = new ArrayList<UID>();
					ids.add(rest_obj.getId());
					info.put_link(fId, ids);
				}
			}
			info.put_IDToken(rest_obj.getId(), rest_obj);	
		}

		rest_obj.setRuleType(dlg.getRestrictionType());

		// Key "offline,feature,licenseOrEditorProductId,model", e.g. "offline,F,P,NamedUser".
		String offlineKey = new String("offline");
		offlineKey = offlineKey.concat(",").concat(rest_obj.getFeature());
		offlineKey = offlineKey.concat(",");
		//license-level key if a license is set, editor-level otherwise
		UID licenseID = rest_obj.getLicenseId();
		if(licenseID != null)	
			offlineKey = offlineKey.concat(licenseID.toProductId());
		else
			offlineKey = offlineKey.concat(rest_obj.getEditorId().toProductId());

		offlineKey = offlineKey.concat(",").concat(rest_obj.getModelType().toString());
		if(info.containsKey_offline(offlineKey))
		{
			if(none_selected) {
				info.removeOffline(offlineKey);

				if(obj != null) {
					if(obj instanceof FeatureNodeValue)
						((FeatureNodeValue)obj).setOfflineConfig(false);
					else if(obj instanceof AllowDenyNodeValue)
						((AllowDenyNodeValue)obj).setOfflineConfig(false);
				}
			}
			else
			{
				info.removeOffline(offlineKey); 
				info.put_offline(offlineKey, rest_obj.getId(), rest_obj);						
			}
		}
	}

	/**
	 * Same as the overload above, but identified by the caller's key. tpath must not be null. An
	 * existing entry is updated in place and keeps its id. A missing one is created only when
	 * something is selected.
	 */
	public void setOfflineConfig(OfflineManagementDialog dlg, TreePath tpath, boolean none_selected, String key, List<String> all_offline_keys) {

		int path_count = tpath.getPathCount();
		String feat_name = new String();
		UID editor_id = UID.nullUID, lic_id = UID.nullUID;
		ModelType modeType = ModelType.NamedUser;
		Object obj = null;
		DefaultMutableTreeNode node = null;

		if(tpath.getPathComponent(path_count - 1) instanceof DefaultMutableTreeNode) {
			node = (DefaultMutableTreeNode)tpath.getPathComponent(path_count - 1);
			obj = node.getUserObject();
		}

		if(obj instanceof FeatureNodeValue) {
			FeatureNodeValue label_val = (FeatureNodeValue)obj;
			//a feature-level rule carries no license
			lic_id = null;
			editor_id = label_val.getEditorID();
			feat_name = label_val.getFeatureName();
			modeType = label_val.getModelType();
		}
		else if(obj instanceof AllowDenyNodeValue) {
			AllowDenyNodeValue label_val = (AllowDenyNodeValue)obj;
			// Set early; the final flag is decided by none_selected below.
			label_val.setOfflineConfig(true);
			feat_name = label_val.getFeature();
			lic_id = label_val.getLicenseID();
			modeType = label_val.getModelType();
			// The parent of a license node is its feature node, which supplies the editor id.
			Object obj_1 = ((DefaultMutableTreeNode)tpath.getPathComponent(path_count - 2)).getUserObject();
			if(obj_1 instanceof FeatureNodeValue) {
				editor_id = ((FeatureNodeValue)obj_1).getEditorID();
			}
		}

		if(info.containsKey_offline(key)) {
			OfflineRestrictionsAdminView old_res = null;
			if(!none_selected) {
				old_res = info.getToken_offline(key);
				old_res.setKeyword(dlg.getKeyword());
				old_res.setMaxDuration(dlg.getMaxDuration());

				if(dlg.getRestrictionType() == RuleType.NONE)
					old_res.setItems(new AuthorizationListItem[0]);
				else
				{
					//set up filters here
					old_res.setItems(dlg.getListItems());
					//map into token reference
					AuthorizationListItem[] items = dlg.getListItems();
					for(int i = 0; i < items.length; i ++)
					{
						UID fId = ((FilterItemAdminView)items[i].getToken()).getId();
						if(info.containsKey_link(fId))
						{
							List<UID> ids = info.get_link(fId);
							if(!ids.contains(old_res.getId()))
								ids.add(old_res.getId());
							info.put_link(fId, ids);
						}
						else
						{
							List<UID> ids = new ArrayList<UID>();
							ids.add(old_res.getId());
							info.put_link(fId, ids);
						}
					}
					info.put_IDToken(old_res.getId(), old_res);	
				}

				old_res.setRuleType(dlg.getRestrictionType());
				UID key_id = old_res.getId();		

				// The entry is removed and re-added under the same key and id.
				info.removeOffline(key);
				info.put_offline(key, key_id, old_res);
			}
			else
				info.removeOffline(key);
		}
		else
		{
			if(!none_selected) {
				//add object
				OfflineRestrictionsAdminView rest_obj = new OfflineRestrictionsAdminView();
				rest_obj.setFeature(feat_name);
				UID rest_id = UID.generateUID();
				rest_obj.setId(rest_id);
				rest_obj.setEditorId(editor_id);
				rest_obj.setLicenseId(lic_id);
				rest_obj.setModelType(modeType);
				
				rest_obj.setName(key);
				rest_obj.setKeyword(dlg.getKeyword());
				rest_obj.setMaxDuration(dlg.getMaxDuration());
				rest_obj.setRuleType(dlg.getRestrictionType());
				if(dlg.getRestrictionType() == RuleType.NONE)
					rest_obj.setItems(new AuthorizationListItem[0]);
				else
				{
					//set up filters here
					rest_obj.setItems(dlg.getListItems());
					//map into token reference
					AuthorizationListItem[] items = dlg.getListItems();
					for(int i = 0; i < items.length; i ++)
					{
						UID fId = ((FilterItemAdminView)items[i].getToken()).getId();
						if(info.containsKey_link(fId))
						{
							List<UID> ids = info.get_link(fId);
							if(!ids.contains(rest_obj.getId()))
								ids.add(rest_obj.getId());
							info.put_link(fId, ids);
						}
						else
						{
							List<UID> ids = new ArrayList<UID>();
							ids.add(rest_obj.getId());
							info.put_link(fId, ids);
						}
					}
					info.put_IDToken(rest_obj.getId(), rest_obj);	
				}
				info.put_offline(key, rest_id, rest_obj);
				// After the new entry is stored, every key in all_offline_keys that is present is
				// dropped.
				for(int i = 0; i < all_offline_keys.size(); i ++) {
					String offKey = all_offline_keys.get(i);
					if(info.containsKey_offline(offKey))
						info.removeOffline(offKey);
				}
			}
		}

		// Only one level shows as configured: a feature-level setting clears its license children,
		// and a license-level setting clears its parent feature.
		if(obj instanceof FeatureNodeValue) {
			FeatureNodeValue label_val = (FeatureNodeValue)obj;
			if(none_selected)
				label_val.setOfflineConfig(false);
			else
				label_val.setOfflineConfig(true);
			if(node != null) {
				for(int i = 0; i < node.getChildCount(); i ++) {
					Object obj_1 = ((DefaultMutableTreeNode)node.getChildAt(i)).getUserObject();
					if(obj_1 instanceof AllowDenyNodeValue)
						((AllowDenyNodeValue)obj_1).setOfflineConfig(false);
				}
			}
		}
		else if(obj instanceof AllowDenyNodeValue) {
			AllowDenyNodeValue label_val = (AllowDenyNodeValue)obj;
			if(none_selected)
				label_val.setOfflineConfig(false);
			else
				label_val.setOfflineConfig(true);
			if(node != null) {
				Object obj_1 = ((DefaultMutableTreeNode)node.getParent()).getUserObject();
				if(obj_1 instanceof FeatureNodeValue)
					((FeatureNodeValue)obj_1).setOfflineConfig(false);
			}
		}
	}
}
