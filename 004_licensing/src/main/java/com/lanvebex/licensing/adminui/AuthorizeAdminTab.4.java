package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IGetAuthorizations;
import com.lanvebex.licensing.admin.interfaces.ISetAuthorizations;
import com.lanvebex.licensing.authorization.AuthorizationListItem;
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
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import javax.swing.JTable;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class AuthorizeAdminTab extends AdminUITab implements TableModelListener, ActionListener, TreeSelectionListener, ListSelectionListener
{
	private JTable listIdent;
	private AuthorizeIdentModel identModel;
	private JTable listGroup;
	private AuthorizeGroupModel groupModel;
	private ServerConnection currentHost;
	private TokenInfo info = new TokenInfo();
	/**
	 * Depth in the tree path where feature nodes sit. Shorter paths are editor selections, and the
	 * license node is at featLevel+1.
	 */
	private int featLevel;

	private TokenAdminView tokToDel = null; //token to delete
	private List<TokenAdminView> listTokDel;
	/**
	 * Maps an editor id to the license name used as the name of a new editor rule. A missing entry
	 * gives a null name.
	 */
	private Hashtable<UID, String> hashEditor = new Hashtable<UID, String>();

	/**
	 * read the authorizations and fill the lists and the token info
	 */
	public void setIPUserHostNameGroup() throws IOException 
	{
		if (currentHost != null && currentHost.isConnected()) {
			IGetAuthorizations request = getMessageFactory().createGetAuthorizationsMessage();

			// Everything is cleared before the request, so if executeMessage throws, the tables
			// and token info stay empty.
			info.clear_hashNameID();
			identModel.removeAll();
			groupModel.removeAll();
			listIdent.removeAll();
			listGroup.removeAll();

			TokenAdminView[] users = null;
			TokenAdminView[] hosts = null;
			TokenAdminView[] ip = null;
			TokenAdminView[] AuthToken = null;

			IGetAuthorizations adminView = null;
			try {
				adminView = (IGetAuthorizations) currentHost.executeMessage(request);
			} catch (IOException e) {
				throw e;
			}
			if (adminView != null) {
				hosts = adminView.getHostNames();
				users = adminView.getUserNames();
				ip = adminView.getIPRanges();
				// if null don't fill the table
				if (users != null) {
					List listUser = new ArrayList();

					for (int i = 0; i < users.length; i++)
						listUser.add(users[i]);

					// Each kind is sorted on its own, so the table lists users, then hosts, then
					// IP ranges, each group in sorted order.
					Collections.sort(listUser);
					for (int i = 0; i < listUser.size(); i++) {
						identModel.addRow((TokenAdminView) listUser.get(i));

						UserNameAdminView user = (UserNameAdminView) listUser.get(i);
						// When two tokens share an id, the first one loaded is kept.
						if (!info.containsKey_id(user.getId()))
							info.put_IDToken(user.getId(), user);
					}
				}
				if (hosts != null) {
					List listHost = new ArrayList();

					for (int i = 0; i < hosts.length; i++)
						listHost.add(hosts[i]);

					Collections.sort(listHost);
					for (int i = 0; i < listHost.size(); i++) {
						HostNameAdminView host = (HostNameAdminView) listHost.get(i);
						identModel.addRow(host);
						if (!info.containsKey_id(host.getId()))
							info.put_IDToken(host.getId(), host);
					}

				}
				if (ip != null) {
					List listIP = new ArrayList();

					for (int i = 0; i < ip.length; i++)
						listIP.add(ip[i]);
					Collections.sort(listIP);

					for (int i = 0; i < listIP.size(); i++) {
						IPRangeAdminView ipRange = (IPRangeAdminView) listIP.get(i);
						identModel.addRow(ipRange);
						if (!info.containsKey_id(ipRange.getId()))
							info.put_IDToken(ipRange.getId(), ipRange);
					}
				}

				TokenAdminView[] Htemp = null;
				TokenAdminView[] Utemp = null;
				TokenAdminView[] IPtemp = null;

				Htemp = adminView.getHostNameGroups();
				Utemp = adminView.getUserNameGroups();
				IPtemp = adminView.getIPRangeGroups();

				if (Utemp != null) {
					List listHG = new ArrayList();
					for (int i = 0; i < Utemp.length; i++)
						listHG.add(Utemp[i]);
					Collections.sort(listHG);
					for (int i = 0; i < listHG.size(); i++) {
						UserNameGroupAdminView Ug = (UserNameGroupAdminView) listHG.get(i);
						groupModel.addRow(Ug);
						if (!info.containsKey_id(Ug.getId()))
							info.put_IDToken(Ug.getId(), Ug);

						/* link each known user of the group to the group */
						UserNameAdminView lstUFromGrp[] = Ug.getUserNames();

						for (int j = 0; j < lstUFromGrp.length; j++)
							if (info.containsKey_id(lstUFromGrp[j].getId())) {

								UserNameAdminView u = (UserNameAdminView) lstUFromGrp[j];

								List g = info.get_link(u.getId());

								if (g != null && !g.contains(Ug.getId()))
									g.add(Ug.getId());
								else {
									g = new ArrayList();
									g.add(Ug.getId());
									info.put_link(u.getId(), g);
								}
							}
					}
				}
				if (Htemp != null) {
					List listHG = new ArrayList();
					for (int i = 0; i < Htemp.length; i++)
						listHG.add(Htemp[i]);
					Collections.sort(listHG);
					for (int i = 0; i < listHG.size(); i++) {
						HostNameGroupAdminView Hg = (HostNameGroupAdminView) listHG.get(i);
						groupModel.addRow(Hg);
						if (!info.containsKey_id(Hg.getId()))
							info.put_IDToken(Hg.getId(), Hg);

						/* link each known host of the group to the group */
						HostNameAdminView lstHFromGrp[] = Hg.getHostNames();

						for (int j = 0; j < lstHFromGrp.length; j++)
							if (info.containsKey_id(lstHFromGrp[j].getId())) {

								HostNameAdminView h = (HostNameAdminView) lstHFromGrp[j];

								List g = info.get_link(h.getId());

								if (g != null && !g.contains(Hg.getId()))
									g.add(Hg.getId());
								else {
									g = new ArrayList();
									g.add(Hg.getId());
									info.put_link(h.getId(), g);
								}
							}
					}
				}
				if (IPtemp != null) {
					List listIPG = new ArrayList();

					for (int i = 0; i < IPtemp.length; i++)
						listIPG.add(IPtemp[i]);
					Collections.sort(listIPG);
					for (int i = 0; i < listIPG.size(); i++) {

						IPRangeGroupAdminView IPg = (IPRangeGroupAdminView) listIPG.get(i);

						groupModel.addRow(IPg);
						if (!info.containsKey_id(IPg.getId()))
							info.put_IDToken(IPg.getId(), IPg);

						/* link each known ip range of the group to the group */
						IPRangeAdminView lstIPFromGrp[] = IPg.getIpRanges();

						for (int j = 0; j < lstIPFromGrp.length; j++)
							if (info.containsKey_id(lstIPFromGrp[j].getId())) {

								IPRangeAdminView range = lstIPFromGrp[j];

								List g = info.get_link(range.getId());

								if (g != null && !g.contains(IPg.getId()))
									g.add(IPg.getId());
								else {
									g = new ArrayList();
									g.add(IPg.getId());
									info.put_link(range.getId(), g);
								}
							}
					}

				}

				FeatureAuthorizationListAdminView[] advLic = adminView.getAllowDenyLists();

				if (advLic != null) {
					for (int i = 0; i < advLic.length; i++) {
						FeatureAuthorizationListAdminView f = advLic[i];

						// Rule keys: an empty feature gives just the editor product id. Otherwise
						// the key is "feature,modelType,editor[,license]", e.g. feature F,
						// ConcurrentUser, editor E, license L gives "F,ConcurrentUser,E,L".
						// setAllowDenyList must rebuild keys in exactly this form to find the
						// rule.
						String featName_id_editId_licId = new String();

						if (f.getFeature().compareTo("") == 0)
							/* With the feature EMPTY an editor rule is built */
							featName_id_editId_licId = featName_id_editId_licId.concat(f.getEditorId().toProductId());
						else {
							UID id = f.getLicenseId();
							featName_id_editId_licId = featName_id_editId_licId.concat(f.getFeature()).concat(",").concat(f.getModelType().name()).concat(",").concat(f.getEditorId().toProductId());
							if (id != null)
								featName_id_editId_licId = featName_id_editId_licId.concat(",").concat(id.toProductId());
						}

						// Only the first rule with a given id is stored, and its key is registered
						// only then.
						if (!info.containsKey_id(f.getId())) {

							info.put_IDToken(f.getId(), f);
							info.put_rule(featName_id_editId_licId, f.getId());
						}
					}
				}
			}
		} 
		else {
			info.clear_hashNameID();
			identModel.removeAll();
			groupModel.removeAll();
		}
	}

	/**
	 * Add a rule when a user validate the AssignLicDialog
	 * @param dial
	 * @param tpath
	 * @param value
	 * @return false if the path or the value is missing
	 */
	public boolean setAllowDenyList(AssignLicDialog dial, TreePath tpath, EditorNodeValue value) 
	{
		if (tpath == null)
			return false;
		if (tpath.getPathCount() == 0)
			return false;
		if (value == null)
			return false;

		UID editId = value.getEditorID();
		/**
		 * select editor , get one of the UID and build the rule <editorID>
		 */
		if (tpath.getPathCount() < featLevel){

			// With no rule type from the dialog nothing is changed locally, but the current state
			// is still sent below.
			if (dial.getRuleType() != null) {
				/*set rule type*/
				value.setRuleType(dial.getRuleType());

				String FullEntry = editId.toProductId();
				if (info.containsKey_rule(FullEntry)){

					UID idFol = info.get_rule(FullEntry); 
					if (info.containsKey_id(idFol)){
						TokenAdminView tokenFol = info.get_tokenFromID(idFol);
						if (tokenFol instanceof FeatureAuthorizationListAdminView){

							/* Remove the rule from the links of its items */
							FeatureAuthorizationListAdminView aldLEdToDel = (FeatureAuthorizationListAdminView) tokenFol;
							UID toDel = aldLEdToDel.getId();

							// Unlink the rule from every item it covers. An item whose link list
							// becomes empty loses its entry, and the node's rule type is cleared.
							AuthorizationListItem[] tmp = aldLEdToDel.getItems();

							if (tmp != null)
								for (int i=0; i<tmp.length; i++)
								{
									UID id = ((FilterItemAdminView)tmp[i].getToken()).getId();

									if(info.containsKey_link(id))
									{
										List ids = info.get_link(id);
										if (ids.contains(toDel))
										{
											ids.remove(toDel);
											if (ids.size() == 0)
											{
												info.removeLink(id);
												value.setRuleType(null);
											}
										}
									}
								}


							// Without dialog items the editor rule is dropped entirely instead of
							// being updated.
							if (dial.getListItems() != null)
								aldLEdToDel.setItems(dial.getListItems());
							else     
							{
								info.removeLicID_fromLink(toDel);
								info.removeID(editId);
								info.removeRule(FullEntry);
							}
						}
					}
				}
				else
				{
					String licenseName = null;

					if (hashEditor.containsKey(editId))
						licenseName = hashEditor.get(editId);

					FeatureAuthorizationListAdminView aldLEd = new FeatureAuthorizationListAdminView();

					// An empty feature marks an editor rule, matching how rules are parsed in
					// setIPUserHostNameGroup.
					aldLEd.setFeature("");
					aldLEd.setId(UID.generateUID());
					aldLEd.setLicenseId(null);
					aldLEd.setItems(dial.getListItems());
					aldLEd.setEditorId(editId);
					aldLEd.setName(licenseName);
					aldLEd.setRuleType(dial.getRuleType());

					info.put_IDToken(editId, aldLEd);
					info.put_rule(FullEntry, aldLEd.getId());
					info.updateHashRel(aldLEd);
				}
			}
			executeRequest();
		}
		/*LicId selected in editor*/
		else {
			/* To build the rule <feature>,<modelType>,<editorID>,<licenseID>*/

			UID licenseID = UID.generateUID();
			UID RuleId = UID.nullUID;
			String feat = null;
			ModelType mT = ModelType.ConcurrentUser;
			Object objLicUid = null;
			AllowDenyNodeValue aldnv = null;
			// getPathComponent throws IllegalArgumentException unless the path reaches
			// featLevel+1.
			if (tpath.getPathComponent(featLevel+1) instanceof DefaultMutableTreeNode) {
				objLicUid = ((DefaultMutableTreeNode) tpath.getPathComponent(featLevel+1)).getUserObject();

				if (objLicUid instanceof AllowDenyNodeValue) {
					aldnv = (AllowDenyNodeValue) objLicUid;
					licenseID = aldnv.getLicenseID();
					feat = aldnv.getFeature();
					mT = aldnv.getModelType();

					if (dial.getListItems() == null)
						aldnv.setRuleType(null);
					else
						aldnv.setRuleType(dial.getRuleType());
					aldnv.setRuleId(licenseID);

				}
			}

			// feat must have been set from an AllowDenyNodeValue above, or new String(feat) throws
			// NullPointerException. A null editor id is keyed as UID.nullUID's product id. The key
			// is built before feat is replaced from the feature node.
			String FullEntry = new String(feat).concat(",").concat(mT.name()).concat(",").concat((editId==null)?UID.nullUID.toProductId():editId.toProductId());

			if (tpath.getPathComponent(featLevel) instanceof DefaultMutableTreeNode) {
				Object objFeatUid = ((DefaultMutableTreeNode) tpath.getPathComponent(featLevel)).getUserObject();

				FeatureNodeValue fnv = null;
				if (objFeatUid instanceof FeatureNodeValue) {
					fnv = (FeatureNodeValue) objFeatUid;
					fnv.setRuleType(null);
					feat = fnv.getFeatureName();
					RuleId = fnv.getRuleId();

				}
				// The rule currently attached to the feature node is removed first. If the dialog
				// returns no items, it stays removed.
				if (info.containsKey_id(RuleId)){
					TokenAdminView tokenFol = info.get_tokenFromID(RuleId);
					if (tokenFol instanceof FeatureAuthorizationListAdminView){
						FeatureAuthorizationListAdminView aldLEdToDel = (FeatureAuthorizationListAdminView) tokenFol;
						UID toDel = aldLEdToDel.getId();
						info.removeRule(FullEntry);
						info.removeID(toDel);
						info.removeLicID_fromLink(toDel);
					}
				}

				// The full key adds the license id, which is the generated UID unless an
				// AllowDenyNodeValue supplied one.
				String full = FullEntry.concat(",").concat(licenseID.toProductId());

				if (dial.getListItems() != null) {
					FeatureAuthorizationListAdminView aldLEd = new FeatureAuthorizationListAdminView();
					aldLEd.setFeature(feat);
					aldLEd.setId(UID.generateUID());
					aldLEd.setLicenseId(licenseID);
					aldLEd.setItems(dial.getListItems());
					aldLEd.setEditorId(editId);
					aldLEd.setModelType(mT);
					aldLEd.setRuleType(dial.getRuleType());
					aldLEd.setName(full);

					// A rule already stored under the same full key is replaced, not duplicated.
					if (info.containsKey_rule(full)) {
						UID Nid = info.get_rule(full);
						info.removeID(Nid);
						info.removeRule(full);
						info.removeLicID_fromLink(Nid);
					}
					info.put_rule(full, aldLEd.getId());
					info.put_IDToken(aldLEd.getId(), aldLEd);
					info.updateHashRel(aldLEd);
				}
				// The return code is ignored here; a failed send is handled inside executeRequest.
				executeRequest();
			}
		}

		return true;
	}



	/**
	 * this method sort the authorization by model type in a tree
	 * @param featureName
	 * @param modelType
	 * @param ruleType
	 * @param ruleId
	 * @param mtNode
	 * @param perModelStyle
	 * @return the feature node
	 */
	private DefaultMutableTreeNode sortFeatureByModelType(String featureName, ModelType modelType, RuleType ruleType, UID ruleId,  DefaultMutableTreeNode mtNode, boolean perModelStyle){

		boolean bFeature = false;
		DefaultMutableTreeNode featNode = null;

		/** adapt a hidden ModelType Node on the demand */
		DefaultMutableTreeNode mNode = null;

		// With the per-license-model ability, a ModelTypeNodeValue level sits between the editor
		// node and its features. Without it, features hang directly under mtNode.
		if (currentHost.hasAbility(IAdminTransport.Abilities.Authorization_perLicenseModel)){

			Enumeration en = mtNode.children();
			while (en.hasMoreElements())
			{
				featNode = (DefaultMutableTreeNode) en.nextElement();
				Object objUid = featNode.getUserObject();
				if (objUid  instanceof ModelTypeNodeValue)
				{	
					ModelTypeNodeValue lnv = (ModelTypeNodeValue)objUid;
					if (lnv.getModelType().compareTo(modelType) == 0)
					{
						mNode = featNode;
						break;
					}
				}
			}
			if (mNode == null) {
				mNode = new DefaultMutableTreeNode(new ModelTypeNodeValue(modelType));
			}
			// If mNode is already a child of mtNode, DefaultMutableTreeNode.add moves it to the
			// last position instead of duplicating it.
			mtNode.add(mNode);
		}
		else {
			mNode = mtNode;
		}

		featNode = mNode;
		Enumeration en = mNode.children();
		while (en.hasMoreElements())
		{
			featNode = (DefaultMutableTreeNode) en.nextElement();
			Object objUid = featNode.getUserObject();
			if (objUid  instanceof FeatureNodeValue)
			{	
				FeatureNodeValue lnv = (FeatureNodeValue)objUid;
				if (featureName.compareTo(lnv.getFeatureName()) == 0)
				{
					// Re-adding an existing child moves the matched feature node to the end of
					// mNode's children.
					mNode.add(featNode);
					mNode = featNode;
					bFeature = true;
					break;
				}
			}
		}
		// A new feature node is created only when mtNode holds an EditorNodeValue. Otherwise the
		// model-type node, or mtNode itself, is returned instead of a feature node.
		if (!bFeature)
		{
			Object objUid = mtNode.getUserObject();

			if (objUid instanceof EditorNodeValue) {
				EditorNodeValue env = (EditorNodeValue)objUid;

				FeatureNodeValue fnv = new FeatureNodeValue(featureName, ruleType, ruleId, modelType, env, perModelStyle);
				featNode = new DefaultMutableTreeNode(fnv);
				mNode.add(featNode);
				mNode = featNode;
			}
		}
		return mNode;
	}


	private void setEditorRule(DefaultMutableTreeNode defaultMutableTreeNode, UID editorId, RuleType ruleStyle){

		if (defaultMutableTreeNode != null && editorId != UID.nullUID){
			Enumeration en = defaultMutableTreeNode.children();
			while (en.hasMoreElements()){
				DefaultMutableTreeNode dmtnEditor = (DefaultMutableTreeNode) en.nextElement();
				Object objEditor = dmtnEditor.getUserObject();
				if (objEditor instanceof EditorNodeValue){
					EditorNodeValue env = (EditorNodeValue)objEditor;
					if (editorId.equals(env.getEditorID()))
						env.setRuleType(ruleStyle);
				}
			}
		}
	}

	private DefaultMutableTreeNode getEditor(UID editId, String licenseName, DefaultMutableTreeNode dmtnParent){

		boolean bExist = false;
		DefaultMutableTreeNode dmtnChild = null;
		// editId must be non-null. An existing child with the same editor id is reused; otherwise
		// a new node is appended to dmtnParent.
		Enumeration enu = dmtnParent.children();
		while (enu.hasMoreElements())
		{
			dmtnChild = (DefaultMutableTreeNode) enu.nextElement();
			Object eObj = dmtnChild.getUserObject();
			if (eObj instanceof EditorNodeValue){
				EditorNodeValue env = (EditorNodeValue)eObj;
				if (editId.equals(env.getEditorID())){
					bExist = true;
					break;
				}
			}
		}

		if (!bExist){
			dmtnChild = new DefaultMutableTreeNode(new EditorNodeValue(licenseName, editId));
			dmtnParent.add(dmtnChild);
		}
		return dmtnChild;
	}


	/**
	 * Sends the whole authorization state with operation "set": every table row, group, rule and
	 * offline restriction, not just the change. Returns 0 when there is no host or the send fails.
	 */
	private int executeRequest() 
	{
		int returnCode = 0;

		if (currentHost != null) {

			ISetAuthorizations req = getMessageFactory().createSetAuthorizationsMessage();
			req.setOperation("set");
			req.setHostNames(identModel.getHosts());
			req.setUserNames(identModel.getUsers());
			req.setIPRanges(identModel.getIPs());

			req.setHostNameGroups(groupModel.getHostsGroup());
			req.setUserNameGroups(groupModel.getUsersGroup());
			req.setIPRangeGroups(groupModel.getIPsGroup());

			FeatureAuthorizationListAdminView[] adv = null;

			List unionRules = info.get_allrulesFromID();

			// Empty collections are sent as zero-length arrays, never null.
			if (unionRules.size() >0)
				adv = (FeatureAuthorizationListAdminView[])unionRules.toArray(new FeatureAuthorizationListAdminView[unionRules.size()]);
			else
				adv = new FeatureAuthorizationListAdminView[0];

			req.setAllowDenyLists(adv);

			List unionOfflineRestrictions  = info.getOfflineRestrictions();

			if (unionOfflineRestrictions.size() ==0)
				req.setOfflineRestrictions(new OfflineRestrictionsAdminView[0]);
			else{
				int k_idx=0;
				OfflineRestrictionsAdminView offres[] =  new OfflineRestrictionsAdminView[unionOfflineRestrictions.size()];
				// k_idx always equals k, so the array mirrors the list order.
				for (int k=0; k < unionOfflineRestrictions.size(); k++){
					OfflineRestrictionsAdminView tmp = (OfflineRestrictionsAdminView)unionOfflineRestrictions.get(k);
					offres[k_idx] = (OfflineRestrictionsAdminView)unionOfflineRestrictions.get(k);
					offres[k_idx].setItems(tmp.getItems());
					k_idx++;
				}
				req.setOfflineRestrictions(offres);
			}

			// tokToDel is not reset here, so every later request repeats the delete until the
			// field is cleared elsewhere.
			if (tokToDel != null) {
				listTokDel = req.deleteAndPropagate(tokToDel);
			}

			try {
				returnCode = currentHost.executeMessage(req).getReturnCode();

			} catch (IOException e1) {
				e1.printStackTrace();
				adminMain.lostConnection(currentHost);
			}
		}

		return returnCode;
	}
}
