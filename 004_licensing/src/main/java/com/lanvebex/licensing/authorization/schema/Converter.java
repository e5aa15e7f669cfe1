/*
 * Converts licensing authorizations in both directions between the admin view model (a flat list
 * of TokenAdminView objects) and the JAXB tree rooted at Authorizations, and also builds a lookup
 * from XML reference objects to the names they point to. Each static entry point builds a one-use
 * Converter whose constructor fills only the fields its direction needs and leaves the rest null.
 * toXml numbers filter items and groups per kind, then writes lists whose entries refer to those
 * numbers. toAdminView reads the numbered items back into views with new UIDs, resolves references
 * through per-kind maps keyed by XML element name, then merges duplicates in cleanup.
 * checkValidity is a separate static check on a view list.
 */
package com.lanvebex.licensing.authorization.schema;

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
import com.lanvebex.licensing.util.AuthorizationNameRule;
import com.lanvebex.licensing.util.Misc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;

/**
 * Each instance serves one conversion started by a static entry point; its maps and tree are
 * filled by that single call.
 */
class Converter {
	
	/**
	 * Two fixed editor ids that the XML identifies by editor name instead of by the editorId
	 * attribute; getEditor writes them that way and toAdminView maps the names back.
	 */
	private static final UID V5 = UID.fromString("B42B3C3E-8CA2-422F-8B69-89556C54D4FC");
	private static final UID V6 = UID.fromString("5E756A80-1C80-478D-B83A-1D5913677621");

	/**
	 * Admin views to XML; the order of the input list matters only for views with equal sort keys,
	 * because toXml sorts each kind itself.
	 */
	static Authorizations convert(List<TokenAdminView> list) {
		return new Converter(list).toXml();
	}

	/**
	 * XML to admin views; every returned view gets a newly generated UID, so two calls on the same
	 * tree give views with different ids.
	 */
	static List<TokenAdminView> convert(Authorizations auths) {
		return new Converter(auths, true).toAdminView();
	}

	/**
	 * Maps each reference object found in groups and authorization lists of the tree to the name
	 * of the item or group it refers to; the value is null when the referenced id has no entry in
	 * its kind's table.
	 */
	static final Map<Object, String> getIdentMap(Authorizations auths) {
		return new Converter(auths, false).getIdentMap();
	}

	/**
	 * Lookup tables between the XML rule enums and RuleType, indexed by the ordinal of the source
	 * enum. Slots with no counterpart stay null, e.g. toBasicRule[RuleType.LIMIT.ordinal()] is
	 * null, so a view whose rule type does not fit the list kind gets a null rule.
	 */
	private static final RuleType[] fromRule = new RuleType[Rule.values().length];
	private static final RuleType[] fromBasicRule = new RuleType[BasicRule.values().length];
	private static final RuleType[] fromAdvancedRule = new RuleType[AdvancedRule.values().length];
	private static final RuleType[] fromCompositeRule = new RuleType[CompositeRule.values().length];
	private static final Rule[] toRule = new Rule[RuleType.values().length];
	private static final BasicRule[] toBasicRule = new BasicRule[RuleType.values().length];
	private static final AdvancedRule[] toAdvancedRule = new AdvancedRule[RuleType.values().length];
	private static final CompositeRule[] toCompositeRule = new CompositeRule[RuleType.values().length];
	static {
		// Basic lists carry only ALLOW and DENY, advanced lists only LIMIT and RESERVE, composite
		// lists only COMPOSITE, while the generic Rule covers the first four.
		fromRule[Rule.ALLOW.ordinal()] = RuleType.ALLOW;
		fromRule[Rule.DENY.ordinal()] = RuleType.DENY;
		fromRule[Rule.LIMIT.ordinal()] = RuleType.LIMIT;
		fromRule[Rule.RESERVE.ordinal()] = RuleType.RESERVE;
		fromBasicRule[BasicRule.ALLOW.ordinal()] = RuleType.ALLOW;
		fromBasicRule[BasicRule.DENY.ordinal()] = RuleType.DENY;
		fromAdvancedRule[AdvancedRule.LIMIT.ordinal()] = RuleType.LIMIT;
		fromAdvancedRule[AdvancedRule.RESERVE.ordinal()] = RuleType.RESERVE;
		fromCompositeRule[CompositeRule.COMPOSITE.ordinal()] = RuleType.COMPOSITE;
		toRule[RuleType.ALLOW.ordinal()] = Rule.ALLOW;
		toRule[RuleType.DENY.ordinal()] = Rule.DENY;
		toRule[RuleType.LIMIT.ordinal()] = Rule.LIMIT;
		toRule[RuleType.RESERVE.ordinal()] = Rule.RESERVE;
		toBasicRule[RuleType.ALLOW.ordinal()] = BasicRule.ALLOW;
		toBasicRule[RuleType.DENY.ordinal()] = BasicRule.DENY;
		toAdvancedRule[RuleType.LIMIT.ordinal()] = AdvancedRule.LIMIT;
		toAdvancedRule[RuleType.RESERVE.ordinal()] = AdvancedRule.RESERVE;
		toCompositeRule[RuleType.COMPOSITE.ordinal()] = CompositeRule.COMPOSITE;
	}

	// common fields
	final ObjectFactory of;
	/**
	 * Views keyed by UID in insertion order: the input of toXml and the output of toAdminView,
	 * where cleanup removes merged entries.
	 */
	final Map<UID, TokenAdminView> tokenMap; 
	
	// toXml
	final Authorizations authorizations;
	/**
	 * UID of each written filter item or group to its numeric XML id; numbering restarts at 1 for
	 * each kind, so ids are unique only within one element kind.
	 */
	final Map<UID, Integer> idMap;

	// toAdminView
	final Map<Integer , FilterItemAdminView> refUsers;
	final Map<Integer , FilterItemAdminView> refHosts;
	final Map<Integer , FilterItemAdminView> refIpranges;
	final Map<Integer , FilterItemAdminView> refUserGroups;
	final Map<Integer , FilterItemAdminView> refHostGroups;
	final Map<Integer , FilterItemAdminView> refIprangeGroups;
	/**
	 * XML element local name (user, host, iprange, usergroup, hostgroup, iprangegroup) to the
	 * per-kind map from XML id to the view read for it; list entries are resolved through it by
	 * element name because numeric ids repeat across kinds.
	 */
	final Map<String, Map<Integer, FilterItemAdminView>> refMap;
	
	// getIdentMap 
	final Map<Object, String> identMap;
	/**
	 * Per-kind XML id to display name, filled from the item and group sections before any list is
	 * resolved.
	 */
	final Map<Integer, String> userMap;
	final Map<Integer, String> hostMap;
	final Map<Integer, String> iprangeMap;
	final Map<Integer, String> userGroupMap;
	final Map<Integer, String> hostGroupMap;
	final Map<Integer, String> iprangeGroupMap;
	/**
	 * Same element-name keys as refMap, but pointing at the id-to-name tables; the second
	 * fillIdentMap overload resolves list entries through it.
	 */
	final Map<String, Map<Integer, String>> nameMap;




	/**
	 * Prepares an empty Authorizations tree for toXml; all fields of the reading directions stay
	 * null.
	 */
	private Converter(List<TokenAdminView> adminViewList) {
		this.of = new ObjectFactory();
		this.tokenMap = new LinkedHashMap<>();
		// Views with the same id collapse into one entry; the later view replaces the value but
		// keeps the first position.
		for (TokenAdminView tav: adminViewList) {
			this.tokenMap.put(tav.getId(), tav);
		}
		
		this.authorizations =  this.of.createAuthorizations();
		this.idMap = new HashMap<>();
		
		this.refUsers = null;
		this.refHosts = null;
		this.refIpranges = null;
		this.refUserGroups = null;
		this.refHostGroups = null;
		this.refIprangeGroups = null;
		this.refMap = null;
		this.identMap = null;
		this.userMap = null;
		this.hostMap = null;
		this.iprangeMap = null;
		this.userGroupMap = null;
		this.hostGroupMap = null;
		this.iprangeGroupMap = null;
		this.nameMap = null;
	}

	/**
	 * isAdminView true prepares toAdminView (object factory, tokenMap and ref maps); false
	 * prepares getIdentMap (name tables only). In both cases the given tree is the one read.
	 */
	private Converter(Authorizations auths, boolean isAdminView) {
		this.authorizations = auths;
		this.idMap = null;
		if (isAdminView) {
			this.of = new ObjectFactory();
			this.tokenMap = new LinkedHashMap<>();

			this.refUsers = new HashMap<>();
			this.refHosts = new HashMap<>();
			this.refIpranges = new HashMap<>();
			this.refUserGroups = new HashMap<>();
			this.refHostGroups = new HashMap<>();
			this.refIprangeGroups = new HashMap<>();
			this.refMap = new HashMap<>();
			this.refMap.put("user", this.refUsers);
			this.refMap.put("host", this.refHosts);
			this.refMap.put("iprange", this.refIpranges);
			this.refMap.put("usergroup", this.refUserGroups);
			this.refMap.put("hostgroup", this.refHostGroups);
			this.refMap.put("iprangegroup", this.refIprangeGroups);
			
			this.identMap = null;
			this.userMap = null;
			this.hostMap = null;
			this.iprangeMap = null;
			this.userGroupMap = null;
			this.hostGroupMap = null;
			this.iprangeGroupMap = null;
			this.nameMap = null;

		}else {
			this.of = null;
			this.tokenMap = null;
			
			this.refUsers = null;
			this.refHosts = null;
			this.refIpranges = null;
			this.refUserGroups = null;
			this.refHostGroups = null;
			this.refIprangeGroups = null;
			this.refMap = null;
			

			this.identMap = new HashMap<>();
			this.userMap = new HashMap<>();
			this.hostMap = new HashMap<>();
			this.iprangeMap = new HashMap<>();
			this.userGroupMap = new HashMap<>();
			this.hostGroupMap = new HashMap<>();
			this.iprangeGroupMap  = new HashMap<>();
			this.nameMap = new HashMap<>();
			this.nameMap.put("user", userMap);
			this.nameMap.put("host", this.hostMap);
			this.nameMap.put("iprange", this.iprangeMap);
			this.nameMap.put("usergroup", userGroupMap);
			this.nameMap.put("hostgroup", this.hostGroupMap);
			this.nameMap.put("iprangegroup", this.iprangeGroupMap);
		}

	}

	/**
	 * Creates the section container for a filter-item or group kind the first time that kind is
	 * met, so a kind with no views leaves its section null; toAdminView and getIdentMap treat a
	 * null section as empty. Any other class, including TokenAdminView, does nothing.
	 */
	private void initContainers(Class<?> clazz) {
		if (clazz == UserNameAdminView.class) {
			if (this.authorizations.getUsers() == null) {
				this.authorizations.setUsers(this.of.createAuthorizationsUsers());
			}
		}
		else if (clazz == HostNameAdminView.class) {
			if (this.authorizations.getHosts() == null) {
				this.authorizations.setHosts(this.of.createAuthorizationsHosts());
			}
		}
		else if (clazz == IPRangeAdminView.class) {
			if (this.authorizations.getIpranges() == null) {
				this.authorizations.setIpranges(this.of.createAuthorizationsIpranges());
			}
		}
		else if (clazz == UserNameGroupAdminView.class) {
			if (this.authorizations.getUsergroups() == null) {
				this.authorizations.setUsergroups(this.of.createAuthorizationsUsergroups());
			}
		}
		else if (clazz == HostNameGroupAdminView.class) {
			if (this.authorizations.getHostgroups() == null) {
				this.authorizations.setHostgroups(this.of.createAuthorizationsHostgroups());
			}
		}
		else if (clazz == IPRangeGroupAdminView.class) {
			if (this.authorizations.getIprangegroups() == null) {
				this.authorizations.setIprangegroups(this.of.createAuthorizationsIprangegroups());
			}
		}
	}

	/**
	 * Builds a basic list from a view; each item becomes a reference whose id comes from idMap, so
	 * toXml must number filter items and groups first. The element name picked by the token's
	 * class is what the reader uses to choose the right id table; tokens of any other class are
	 * dropped.
	 */
	private BasicAuthorizationList generateBasic(AuthorizationListAdminView authorizationListAdminView) {
		BasicAuthorizationList xmlAuthorizationList = this.of.createBasicAuthorizationList();
		xmlAuthorizationList.setName(authorizationListAdminView.getName());
		// toBasicRule maps only ALLOW and DENY to a value.
		xmlAuthorizationList.setRuletype(toBasicRule[authorizationListAdminView.getRuleType().ordinal()]);
		for (AuthorizationListItem authorizationListItem: authorizationListAdminView.getItems()) {
			RefIdent refIdent = this.of.createRefIdent();
			refIdent.setId(this.idMap.get(authorizationListItem.getToken().getId()));
			JAXBElement<RefIdent> jaxbElement = null;
			
			if (authorizationListItem.getToken() instanceof UserNameAdminView) {
				jaxbElement = this.of.createBasicAuthorizationListUser(refIdent);
			}
			else if (authorizationListItem.getToken() instanceof HostNameAdminView) {
				jaxbElement = this.of.createBasicAuthorizationListHost(refIdent);
			}
			else if (authorizationListItem.getToken() instanceof IPRangeAdminView) {
				jaxbElement = this.of.createBasicAuthorizationListIprange(refIdent);
			}
			else if (authorizationListItem.getToken() instanceof UserNameGroupAdminView) {
				jaxbElement = this.of.createBasicAuthorizationListUsergroup(refIdent);
			}
			else if (authorizationListItem.getToken() instanceof HostNameGroupAdminView) {
				jaxbElement = this.of.createBasicAuthorizationListHostgroup(refIdent);
			}
			else if (authorizationListItem.getToken() instanceof IPRangeGroupAdminView) {
				jaxbElement = this.of.createBasicAuthorizationListIprangegroup(refIdent);
			}
			if (jaxbElement != null) {
				xmlAuthorizationList.getUserOrHostOrIprange().add(jaxbElement);
			}
		}
		return xmlAuthorizationList;
	}

	/**
	 * Works like generateBasic, but each reference also carries the item's number as quantity, and
	 * the list rule goes through toAdvancedRule, so only LIMIT and RESERVE map to a value.
	 */
	private AdvancedAuthorizationList generateAdvanced(AuthorizationListAdminView authorizationListAdminView) {
		AdvancedAuthorizationList xmlAuthorizationList = this.of.createAdvancedAuthorizationList();
		xmlAuthorizationList.setName(authorizationListAdminView.getName());
		xmlAuthorizationList.setRuletype(toAdvancedRule[authorizationListAdminView.getRuleType().ordinal()]);
		for (AuthorizationListItem authorizationListItem: authorizationListAdminView.getItems()) {
			RefIdentWithQuantity refIdent = this.of.createRefIdentWithQuantity();
			refIdent.setId(this.idMap.get(authorizationListItem.getToken().getId()));
			refIdent.setQuantity(authorizationListItem.getNumber());
			JAXBElement<RefIdentWithQuantity> jaxbElement = null;

			if (authorizationListItem.getToken() instanceof UserNameAdminView) {
				jaxbElement = this.of.createAdvancedAuthorizationListUser(refIdent);
			}
			else if (authorizationListItem.getToken() instanceof HostNameAdminView) {
				jaxbElement = this.of.createAdvancedAuthorizationListHost(refIdent);
			}
			else if (authorizationListItem.getToken() instanceof IPRangeAdminView) {
				jaxbElement = this.of.createAdvancedAuthorizationListIprange(refIdent);
			}
			else if (authorizationListItem.getToken() instanceof UserNameGroupAdminView) {
				jaxbElement = this.of.createAdvancedAuthorizationListUsergroup(refIdent);
			}
			else if (authorizationListItem.getToken() instanceof HostNameGroupAdminView) {
				jaxbElement = this.of.createAdvancedAuthorizationListHostgroup(refIdent);
			}
			else if (authorizationListItem.getToken() instanceof IPRangeGroupAdminView) {
				jaxbElement = this.of.createAdvancedAuthorizationListIprangegroup(refIdent);
			}
			if (jaxbElement != null) {
				xmlAuthorizationList.getUserOrHostOrIprange().add(jaxbElement);
			}
		}
		return xmlAuthorizationList;
	}

	/**
	 * A composite list has no list-level rule; each reference carries its own rule and quantity.
	 */
	private CompositeAuthorizationList generateComposite(AuthorizationListAdminView authorizationListAdminView) {
		CompositeAuthorizationList xmlAuthorizationList = this.of.createCompositeAuthorizationList();
		xmlAuthorizationList.setName(authorizationListAdminView.getName());
		for (AuthorizationListItem authorizationListItem: authorizationListAdminView.getItems()) {
			RefIdentWithQuantityAndRule refIdentWithQuantityAndRule = this.of.createRefIdentWithQuantityAndRule();
			refIdentWithQuantityAndRule.setId(this.idMap.get(authorizationListItem.getToken().getId()));
			refIdentWithQuantityAndRule.setQuantity(authorizationListItem.getNumber());
			// The item's rule is cast to RuleType and mapped through toAdvancedRule, so a per-item
			// rule other than LIMIT or RESERVE gives a null rule.
			refIdentWithQuantityAndRule.setRule(toAdvancedRule[((RuleType) authorizationListItem.getRuleType()).ordinal()]);
			JAXBElement<RefIdentWithQuantityAndRule> jaxbElement = null;

			if (authorizationListItem.getToken() instanceof UserNameAdminView) {
				jaxbElement = this.of.createCompositeAuthorizationListUser(refIdentWithQuantityAndRule);
			}
			else if (authorizationListItem.getToken() instanceof HostNameAdminView) {
				jaxbElement = this.of.createCompositeAuthorizationListHost(refIdentWithQuantityAndRule);
			}
			else if (authorizationListItem.getToken() instanceof IPRangeAdminView) {
				jaxbElement = this.of.createCompositeAuthorizationListIprange(refIdentWithQuantityAndRule);
			}
			else if (authorizationListItem.getToken() instanceof UserNameGroupAdminView) {
				jaxbElement = this.of.createCompositeAuthorizationListUsergroup(refIdentWithQuantityAndRule);
			}
			else if (authorizationListItem.getToken() instanceof HostNameGroupAdminView) {
				jaxbElement = this.of.createCompositeAuthorizationListHostgroup(refIdentWithQuantityAndRule);
			}
			else if (authorizationListItem.getToken() instanceof IPRangeGroupAdminView) {
				jaxbElement = this.of.createCompositeAuthorizationListIprangegroup(refIdentWithQuantityAndRule);
			}
			if (jaxbElement != null) {
				xmlAuthorizationList.getUserOrHostOrIprange().add(jaxbElement);
			}
		}
		return xmlAuthorizationList;
	}


	/**
	 * Finds or creates the editor element for an id. The two fixed ids are matched and written by
	 * name only, and any other id by its string form in editorId; an existing element matching
	 * either way is reused, so all lists of one editor share one element. Example: the first list
	 * for an ordinary id adds an editor with only editorId set, and the next list for that id
	 * finds it through the string comparison.
	 */
	private Editor getEditor(UID editorId) {
		String sEditorId = editorId.toString();
		String name = null;
		if (V6.equals(editorId)) {
			name = "Dassault Systemes";
		}
		else if (V5.equals(editorId)) {
			name = "Dassault Systemes V5";
		}
		for (Editor editor: this.authorizations.getEditor()) {
			if (name != null && name.equals(editor.getName())) {
				return editor;
			}
			if (sEditorId.equals(editor.getEditorId())) {
				return editor;
			}
		}
		Editor xmlEditor = of.createEditor();
		if (name == null) {
			xmlEditor.setEditorId(sEditorId);
		}
		else {
			xmlEditor.setName(name);
		}
		this.authorizations.getEditor().add(xmlEditor);
		return xmlEditor;
	}


	/**
	 * Returns the XML enum constant whose value string equals the model type's constant name, or
	 * null when none does.
	 */
	private static ModelXmlType from(ModelType mt) {
		for (ModelXmlType mxt: ModelXmlType.values()) {
			if (mxt.value().equals(mt.name())) {
				return mxt;
			}
		}
		return null;
	}
	
	/**
	 * Finds or appends the model element of this type under the editor, using the same
	 * name-to-value comparison as from, so each model type appears once per editor.
	 */
	private LicenseType getLicenseType(Editor editor, ModelType tokenViewModelType) {
		for (LicenseType model: editor.getModel()) {
			if (model.getType().value().equals(tokenViewModelType.name())) {
				return model;
			}
		}
		LicenseType model = of.createLicenseType();
		model.setType(from(tokenViewModelType));
		editor.getModel().add(model);
		return model;
	}

	
	/**
	 * Null-aware equality: null matches only null.
	 */
	private static final boolean matchLicenseId(String s1 , String s2) {
		if (s1 == null) {
			return s2 == null;
		}
		return s1.equals(s2);
	}
	/**
	 * Finds or appends the feature with this name and license id under the model. The license id
	 * is compared in its product-id text form, and a null id matches only a feature without one,
	 * so the same feature name with and without a license id yields two elements.
	 */
	private Feature getFeature(LicenseType model , String featureName, UID licenseId) {
		String xmlLicenseId = licenseId == null ? null : licenseId.toProductId(); 
		for (Feature feature: model.getFeature()) {
			if (feature.getName().equals(featureName) && matchLicenseId(xmlLicenseId, feature.getLicenseId())) {
				return feature;
			}
		}
		
		Feature feature = of.createFeature();
		feature.setName(featureName);
		if (licenseId != null) {
			feature.setLicenseId(licenseId.toProductId());
		}
		model.getFeature().add(feature);
		return feature;
	}

	/**
	 * Key for ordering views within one kind in toXml: the editor id for editor lists; editor id,
	 * model, feature and product-form license id joined by spaces for feature lists and offline
	 * restrictions; the name for filter items; empty otherwise. The result is lowercased so the
	 * ordering ignores case, and a null license id is replaced by UID.nullUID so it still yields
	 * text.
	 */
	private static String getSortString(TokenAdminView token) {
		if (token instanceof EditorAuthorizationListAdminView) {
			EditorAuthorizationListAdminView editorAuthorizationListAdminView = (EditorAuthorizationListAdminView) token;
			return editorAuthorizationListAdminView.getEditorId().toString().toLowerCase();
		}
		if (token instanceof FeatureAuthorizationListAdminView) {
			FeatureAuthorizationListAdminView featureAuthorizationListAdminView = (FeatureAuthorizationListAdminView) token;
			StringBuilder sb = new StringBuilder();
			sb.append(featureAuthorizationListAdminView.getEditorId().toString());
			sb.append(' ');
			sb.append(featureAuthorizationListAdminView.getModelType().name());
			sb.append(' ');
			sb.append(featureAuthorizationListAdminView.getFeature());
			sb.append(' ');
			UID licenseId = featureAuthorizationListAdminView.getLicenseId();
			if (licenseId == null) {
				licenseId = UID.nullUID;
			}
			sb.append(licenseId.toProductId());
			return sb.toString().toLowerCase();
		}
		if (token instanceof OfflineRestrictionsAdminView) {
			OfflineRestrictionsAdminView offlineRestrictionsAdminView = (OfflineRestrictionsAdminView) token;
			StringBuilder sb = new StringBuilder();
			sb.append(offlineRestrictionsAdminView.getEditorId().toString());
			sb.append(' ');
			sb.append(offlineRestrictionsAdminView.getModelType().name());
			sb.append(' ');
			sb.append(offlineRestrictionsAdminView.getFeature());
			sb.append(' ');
			UID licenseId = offlineRestrictionsAdminView.getLicenseId();
			if (licenseId == null) {
				licenseId = UID.nullUID;
			}
			sb.append(licenseId.toProductId());
			return sb.toString().toLowerCase();
		}
		if (token instanceof FilterItemAdminView) {
			return ((FilterItemAdminView) token).getName().toLowerCase();
		}
		return "";
	}
	
	
	/**
	 * Builds the tree in three passes over the sorted kinds: plain users, hosts and IP ranges
	 * first, then groups, whose member references need the ids from pass one, then editor, feature
	 * and offline lists, whose items need ids from both. Changing this order would make the idMap
	 * lookups miss.
	 */
	private Authorizations toXml() {
		Class<?>[] classes;
		// group the views by class; all non filter items share one group
		Map<Class<?>, List<TokenAdminView>> classMap = new HashMap<>();
		for (TokenAdminView tav: this.tokenMap.values()) {
			// Filter items are grouped by their concrete class; every other view shares the
			// TokenAdminView.class key, which the third pass selects.
			Class<?> iteratedClass = (tav instanceof FilterItemAdminView) ? tav.getClass() : TokenAdminView.class;
			List<TokenAdminView> list = classMap.get(iteratedClass);
			if (list == null) {
				list = new ArrayList<>();
				classMap.put(iteratedClass, list);
			}
			list.add(tav);
		}
		// The key set is copied into an array so the kinds can be processed in a fixed order
		// rather than in HashMap order.
		classes = classMap.keySet().toArray(new Class<?>[classMap.size()]);
		// Ranks kinds users 1, hosts 2, IP ranges 3, user groups 4, host groups 5, IP range groups
		// 6, anything else 7; with ranks from 1 to 7 the subtraction cannot overflow.
		Arrays.sort(classes , new Comparator<Class<?>>() {
			@Override
			public int compare(Class<?> c1, Class<?> c2) {
				int ic1 =  (c1 == UserNameAdminView.class) ? 1 :
				(c1 == HostNameAdminView.class ? 2 :
					(c1 == IPRangeAdminView.class ? 3 :
						(c1 == UserNameGroupAdminView.class ? 4 :
							(c1 == HostNameGroupAdminView.class ? 5 :
								(c1 == IPRangeGroupAdminView.class ? 6 : 7)))));
				int ic2 =  (c2 == UserNameAdminView.class) ? 1 :
				(c2 == HostNameAdminView.class ? 2 :
					(c2 == IPRangeAdminView.class ? 3 :
						(c2 == UserNameGroupAdminView.class ? 4 :
							(c2 == HostNameGroupAdminView.class ? 5 :
								(c2 == IPRangeGroupAdminView.class ? 6 : 7)))));
								return ic1 - ic2;
			}
			
		});
		
		// Sorting fixes both the XML order and the numbers assigned below; e.g. users Bob and
		// alice become alice with id 1 and Bob with id 2. Collections.sort is stable, so views
		// with equal keys keep tokenMap order.
		for (List<TokenAdminView> list: classMap.values()) {
			Collections.sort(list, new Comparator<TokenAdminView>(){

				@Override
				public int compare(TokenAdminView tav1, TokenAdminView tav2) {
					 return getSortString(tav1).compareTo(getSortString(tav2));
				}
				
			});
		}
		
		int numId;
		for (Class<?> clazz: classes) {
			// Containers are created for every kind present, group kinds included, before either
			// pass writes into them.
			this.initContainers(clazz);
			// First pass: filter items that are not groups.
			if (FilterItemAdminView.class.isAssignableFrom(clazz) && ! TokenGroupAdminView.class.isAssignableFrom(clazz)) {
				List<TokenAdminView> list = classMap.get(clazz);
				// Ids restart at 1 for each kind, so a user and a host may both have id 1; the
				// element name tells them apart.
				numId = 0;
				for (TokenAdminView tav: list) {
					int id = ++numId;
					this.idMap.put(tav.getId(), id);
					if (tav instanceof UserNameAdminView) {
						NamedIdent namedIdent = of.createNamedIdent();
						namedIdent.setValue(tav.getName());
						namedIdent.setId(id);
						this.authorizations.getUsers().getUser().add(namedIdent);
					}
					else if (tav instanceof HostNameAdminView) {
						NamedIdent namedIdent = new NamedIdent();
						namedIdent.setValue(tav.getName());
						namedIdent.setId(id);
						this.authorizations.getHosts().getHost().add(namedIdent);
					}
					else if (tav instanceof IPRangeAdminView) {
						IPRangeIdent iprangeIdent = new IPRangeIdent();
						iprangeIdent.setValue(tav.getName());
						iprangeIdent.setId(id);
						// Misc.toIPFormat renders the low/high address pair; text containing '/'
						// is stored as cidr, otherwise as range, and toAdminView reads whichever
						// of the two is present.
						String range = Misc.toIPFormat(((IPRangeAdminView)tav).getLowAddress(),((IPRangeAdminView)tav).getHighAddress());
						if (range.indexOf('/') != -1) {
							iprangeIdent.setCidr(range);
						}
						else {
							iprangeIdent.setRange(range);
						}
						this.authorizations.getIpranges().getIprange().add(iprangeIdent);
					}
				}
			}
		}
		for (Class<?> clazz: classes) {
			// Second pass: groups, numbered per kind like the items, with each child looked up in
			// the idMap filled by the first pass.
			if (FilterItemAdminView.class.isAssignableFrom(clazz) && TokenGroupAdminView.class.isAssignableFrom(clazz)) {
				List<TokenAdminView> list = classMap.get(clazz);
				numId = 0;
				for (TokenAdminView tav: list) {
					int id = ++numId;
					this.idMap.put(tav.getId(), id);
					List<RefIdent> refIdentList = null;
					if (tav instanceof UserNameGroupAdminView) {
						Authorizations.Usergroups.Usergroup xmlGroup = of.createAuthorizationsUsergroupsUsergroup();
						this.authorizations.getUsergroups().getUsergroup().add(xmlGroup);
						xmlGroup.setName(tav.getName());
						xmlGroup.setId(id);
						refIdentList = xmlGroup.getUser();
					}
					else if (tav instanceof HostNameGroupAdminView) {
						Authorizations.Hostgroups.Hostgroup xmlGroup = of.createAuthorizationsHostgroupsHostgroup();
						this.authorizations.getHostgroups().getHostgroup().add(xmlGroup);
						xmlGroup.setName(tav.getName());
						xmlGroup.setId(id);
						refIdentList = xmlGroup.getHost();
					}
					else if (tav instanceof IPRangeGroupAdminView) {
						Authorizations.Iprangegroups.Iprangegroup xmlGroup = of.createAuthorizationsIprangegroupsIprangegroup();
						this.authorizations.getIprangegroups().getIprangegroup().add(xmlGroup);
						xmlGroup.setName(tav.getName());
						xmlGroup.setId(id);
						refIdentList = xmlGroup.getIprange();
					}
					if (refIdentList != null) {
						for (FilterItemAdminView item: ((TokenGroupAdminView)tav).getChildren()) {
							RefIdent refIdent = new RefIdent();
							refIdent.setId(this.idMap.get(item.getId()));
							refIdentList.add(refIdent);
						}
					}
				}
			}
		}
		// Third pass: all list-like views, in their sorted order.
		for (Class<?> c : classes) {
			
			if (c ==  TokenAdminView.class) {
				List<TokenAdminView> list = classMap.get(c);
				for (TokenAdminView tav: list) {
					if (tav instanceof FeatureAuthorizationListAdminView) {
						FeatureAuthorizationListAdminView tokenViewWithContents = (FeatureAuthorizationListAdminView)tav;
						LicenseType model = this.getLicenseType(this.getEditor(tokenViewWithContents.getEditorId()), tokenViewWithContents.getModelType());
						Feature feature = getFeature(model ,  tokenViewWithContents.getFeature() , tokenViewWithContents.getLicenseId());
						// The rule type decides whether a feature list goes into the basic,
						// advanced or composite collection of its feature; views sharing editor,
						// model, feature and license id end up under one feature element.
						if (tokenViewWithContents.getRuleType().isBasic()) {
							feature.getBasicauthorizationlist().add(this.generateBasic(tokenViewWithContents));
						}
						if (tokenViewWithContents.getRuleType().isAdvanced()) {
							feature.getAdvancedauthorizationlist().add(this.generateAdvanced(tokenViewWithContents));
						}
						if (tokenViewWithContents.getRuleType().isComposite()) {
							feature.getCompositeauthorizationlist().add(this.generateComposite(tokenViewWithContents));
						}
					}
					else if (tav instanceof EditorAuthorizationListAdminView){
						EditorAuthorizationListAdminView tokenView = (EditorAuthorizationListAdminView)tav;
						Editor editor = this.getEditor(tokenView.getEditorId());
						// An editor element holds one basic list, so a later editor list for the
						// same editor replaces an earlier one.
						editor.setBasicauthorizationlist(this.generateBasic(tokenView));
					}
					else if (tav instanceof OfflineRestrictionsAdminView) {
						OfflineRestrictionsAdminView tokenView = (OfflineRestrictionsAdminView) tav;
						LicenseType model = this.getLicenseType(this.getEditor(tokenView.getEditorId()), tokenView.getModelType());
						Feature feature = getFeature(model ,  tokenView.getFeature() , tokenView.getLicenseId());
						OfflineRestrictions xmlOfflineRestrictions = of.createOfflineRestrictions();
						xmlOfflineRestrictions.setName(tokenView.getName());
						// Defaults are left out of the XML: an empty keyword, a maxDuration of -1
						// and rule type NONE write nothing, and toAdminView turns the missing
						// values back into "", -1 and NONE.
						if (!tokenView.getKeyword().isEmpty()) {
							xmlOfflineRestrictions.setKeyword(tokenView.getKeyword());
						}
						if (tokenView.getMaxDuration() != -1) {
							xmlOfflineRestrictions.setMaxduration(tokenView.getMaxDuration());
						}
						if (tokenView.getRuleType() != RuleType.NONE) {
							xmlOfflineRestrictions.setBasicauthorizationlist(this.generateBasic(tokenView));
						}
						feature.getOfflinerestrictions().add(xmlOfflineRestrictions);					
					}
				}
			}
		}
		
		return  this.authorizations;
	}

	
	
	/**
	 * Reads a generic list whose entries may carry a quantity. For ALLOW and DENY the quantity is
	 * ignored and the item is built without a number, while other rules keep it. The filter item
	 * is found in refMap by element local name and then by XML id, so ids repeating across kinds
	 * resolve to the right view.
	 */
	private AuthorizationListItem[] generateItems(AuthorizationList authorizationList) {
		boolean noNumber = (authorizationList.getRuletype() == Rule.ALLOW || authorizationList.getRuletype() == Rule.DENY);
		List<AuthorizationListItem> list = new ArrayList<>();
		for (JAXBElement<?> jaxbElement: authorizationList.getUserOrHostOrIprange()) {
			RefIdentWithQuantityOpt item = (RefIdentWithQuantityOpt) jaxbElement.getValue();
			FilterItemAdminView filterItem = this.refMap.get(jaxbElement.getName().getLocalPart()).get(item.getId());
			AuthorizationListItem authorizationListItem = noNumber ? new AuthorizationListItem(filterItem) : new AuthorizationListItem(filterItem, item.getQuantity());
			list.add(authorizationListItem);
		}
		return list.toArray(new AuthorizationListItem[list.size()]);
	}

	/**
	 * Basic list entries are references without a quantity.
	 */
	private AuthorizationListItem[] generateItems(BasicAuthorizationList authorizationList) {
		List<AuthorizationListItem> list = new ArrayList<>();
		for (JAXBElement<?> jaxbElement: authorizationList.getUserOrHostOrIprange()) {
			RefIdent item = (RefIdent) jaxbElement.getValue();
			FilterItemAdminView filterItem = this.refMap.get(jaxbElement.getName().getLocalPart()).get(item.getId());
			AuthorizationListItem authorizationListItem = new AuthorizationListItem(filterItem);
			list.add(authorizationListItem);
		}
		return list.toArray(new AuthorizationListItem[list.size()]);
	}

	/**
	 * Advanced list entries keep their quantity.
	 */
	private AuthorizationListItem[] generateItems(AdvancedAuthorizationList authorizationList) {
		List<AuthorizationListItem> list = new ArrayList<>();
		for (JAXBElement<?> jaxbElement: authorizationList.getUserOrHostOrIprange()) {
			RefIdentWithQuantity item = (RefIdentWithQuantity) jaxbElement.getValue();
			FilterItemAdminView filterItem = this.refMap.get(jaxbElement.getName().getLocalPart()).get(item.getId());
			AuthorizationListItem authorizationListItem = new AuthorizationListItem(filterItem, item.getQuantity());
			list.add(authorizationListItem);
		}
		return list.toArray(new AuthorizationListItem[list.size()]);
	}

	/**
	 * Composite entries carry a quantity and their own rule, mapped back through fromAdvancedRule.
	 */
	private AuthorizationListItem[] generateItems(CompositeAuthorizationList authorizationList) {
		List<AuthorizationListItem> list = new ArrayList<>();
		for (JAXBElement<?> jaxbElement: authorizationList.getUserOrHostOrIprange()) {
			RefIdentWithQuantityAndRule item = (RefIdentWithQuantityAndRule) jaxbElement.getValue();
			FilterItemAdminView filterItem = this.refMap.get(jaxbElement.getName().getLocalPart()).get(item.getId());
			AuthorizationListItem authorizationListItem = new AuthorizationListItem(filterItem, item.getQuantity(), fromAdvancedRule[item.getRule().ordinal()]);
			list.add(authorizationListItem);
		}
		return list.toArray(new AuthorizationListItem[list.size()]);
	}


	/**
	 * Inverse of the other from: returns the constant whose name equals the XML value, or null.
	 */
	private static ModelType from(ModelXmlType mxt) {
		for (ModelType mt: ModelType.values()) {
			if (mt.name().equals(mxt.value())) {
				return mt;
			}
		}
		return null;
	}
	
	/**
	 * Reads the sections in dependency order: users, hosts and IP ranges, then groups, whose
	 * members are looked up in the ref maps just filled, then editors, whose lists may refer to
	 * both. Each read item gets a new UID, and its XML id survives only as the key in its kind's
	 * ref map.
	 */
	private List<TokenAdminView> toAdminView() {
		
		// commmon items
		if (this.authorizations.getUsers() != null) {
			for (NamedIdent xmlItem: this.authorizations.getUsers().getUser()) {
				UserNameAdminView tokenView = new UserNameAdminView();
				// A new UID for every item; the XML id is kept only in refUsers.
				tokenView.setId(UID.generateUID());
				tokenView.setName(xmlItem.getValue());
				this.tokenMap.put(tokenView.getId(), tokenView);
				this.refUsers.put(xmlItem.getId(), tokenView);
			}
		}
		if (this.authorizations.getHosts() != null) {
			for (NamedIdent xmlItem: this.authorizations.getHosts().getHost()) {
				HostNameAdminView tokenView = new HostNameAdminView();
				tokenView.setId(UID.generateUID());
				tokenView.setName(xmlItem.getValue());
				this.tokenMap.put(tokenView.getId(), tokenView);
				this.refHosts.put(xmlItem.getId(), tokenView);
			}
		}
		if (this.authorizations.getIpranges() != null) {
			for (IPRangeIdent xmlItem: this.authorizations.getIpranges().getIprange()) {
				IPRangeAdminView tokenView = new IPRangeAdminView();
				tokenView.setId(UID.generateUID());
				tokenView.setName(xmlItem.getValue());
				// Plain range text takes precedence over cidr; the parsed pair supplies the low
				// address at index 0 and the high address at index 1.
				String sRangeCIDR = xmlItem.getRange() != null ? xmlItem.getRange() : xmlItem.getCidr();
				byte[][] range = Misc.getIPRangeFromText(sRangeCIDR);
				tokenView.setLowAddress(range[0]);
				tokenView.setHighAddress(range[1]);
				this.tokenMap.put(tokenView.getId(), tokenView);
				this.refIpranges.put(xmlItem.getId(), tokenView);
			}
		}
		if (this.authorizations.getUsergroups() != null) {
			for (Authorizations.Usergroups.Usergroup xmlGroup: this.authorizations.getUsergroups().getUsergroup()) {
				UserNameGroupAdminView tokenView = new UserNameGroupAdminView();
				tokenView.setId(UID.generateUID());
				tokenView.setName(xmlGroup.getName());
				this.tokenMap.put(tokenView.getId(), tokenView);
				this.refUserGroups.put(xmlGroup.getId(), tokenView);
				List<FilterItemAdminView> children = new ArrayList<>();
				for (RefIdent refident: xmlGroup.getUser()) {
					children.add(this.refUsers.get(refident.getId()));
				}
				tokenView.setChildren(children.toArray(new UserNameAdminView[children.size()]));
			}
		}
		if (this.authorizations.getHostgroups() != null) {
			for (Authorizations.Hostgroups.Hostgroup xmlGroup: this.authorizations.getHostgroups().getHostgroup() ) {
				HostNameGroupAdminView tokenView = new HostNameGroupAdminView();
				tokenView.setId(UID.generateUID());
				tokenView.setName(xmlGroup.getName());
				this.tokenMap.put(tokenView.getId(), tokenView);
				this.refHostGroups.put(xmlGroup.getId(), tokenView);
				List<FilterItemAdminView> children = new ArrayList<>();
				for (RefIdent refident: xmlGroup.getHost()) {
					children.add(this.refHosts.get(refident.getId()));
				}
				tokenView.setChildren(children.toArray(new HostNameAdminView[children.size()]));
			}
		}
		if (this.authorizations.getIprangegroups() != null) {
			for (Authorizations.Iprangegroups.Iprangegroup xmlGroup: this.authorizations.getIprangegroups().getIprangegroup() ) {
				IPRangeGroupAdminView tokenView = new IPRangeGroupAdminView();
				tokenView.setId(UID.generateUID());
				tokenView.setName(xmlGroup.getName());
				this.tokenMap.put(tokenView.getId(), tokenView);
				this.refIprangeGroups.put(xmlGroup.getId(), tokenView);
				List<FilterItemAdminView> children = new ArrayList<>();
				for (RefIdent refident: xmlGroup.getIprange()) {
					children.add(this.refIpranges.get(refident.getId()));
				}
				tokenView.setChildren(children.toArray(new IPRangeAdminView[children.size()]));
			}
		}


		for (Editor xmlEditor: this.authorizations.getEditor()) {
			UID editorId;
			// Reverse of getEditor: the two fixed names map back to their ids, and any other
			// editor is read from its editorId attribute.
			if ("Dassault Systemes".equals(xmlEditor.getName())) {
				editorId = V6;
			}
			else if ("Dassault Systemes V5".equals(xmlEditor.getName()))	{
				editorId = V5;
			}
			else {
				editorId = UID.fromString(xmlEditor.getEditorId());
			}

			AuthorizationListItem[] items = null;
			String fullName = null;
			RuleType ruleType = null;

			// A basic editor list is preferred over a generic one. A generic list becomes a view
			// only when its rule type is basic; otherwise items stays null and no editor view is
			// made for this editor.
			if (xmlEditor.getBasicauthorizationlist() != null) {
				fullName = xmlEditor.getBasicauthorizationlist().getName();
				ruleType = fromBasicRule[xmlEditor.getBasicauthorizationlist().getRuletype().ordinal()];
				items = this.generateItems(xmlEditor.getBasicauthorizationlist());
			}
			else if (xmlEditor.getAuthorizationlist() != null) {
				fullName = xmlEditor.getAuthorizationlist().getName();
				ruleType = fromRule[xmlEditor.getAuthorizationlist().getRuletype().ordinal()];
				if (ruleType.isBasic()) {
					items = this.generateItems(xmlEditor.getAuthorizationlist());
				}

			}
			if (items != null) {
				EditorAuthorizationListAdminView tokenView = new EditorAuthorizationListAdminView();
				tokenView.setEditorId(editorId);
				tokenView.setId(UID.generateUID());
				tokenView.setName(fullName);
				tokenView.setRuleType(ruleType);
				tokenView.setItems(items);
				this.tokenMap.put(tokenView.getId(), tokenView);
			}


			// Every feature list becomes its own FeatureAuthorizationListAdminView carrying the
			// editor, model, feature name and license id of its enclosing elements.
			for (LicenseType xmlModel:xmlEditor.getModel()) {
				ModelType modelType = from(xmlModel.getType());
				for (Feature xmlFeature: xmlModel.getFeature()) {
					String featureName = xmlFeature.getName();
					UID licenseId = null;
					if (xmlFeature.getLicenseId() != null) {
						licenseId = UID.fromString(xmlFeature.getLicenseId());
					}
					FeatureAuthorizationListAdminView tokenView = null;

					for (BasicAuthorizationList xmlFeatureList :xmlFeature.getBasicauthorizationlist()) {
						tokenView = new FeatureAuthorizationListAdminView();
						tokenView.setEditorId(editorId);
						tokenView.setFeature(featureName);
						tokenView.setId(UID.generateUID());
						tokenView.setLicenseId(licenseId);
						tokenView.setModelType(modelType);
						tokenView.setName(xmlFeatureList.getName());
						tokenView.setRuleType(fromBasicRule[xmlFeatureList.getRuletype().ordinal()]);
						tokenView.setItems(this.generateItems(xmlFeatureList));
						this.tokenMap.put(tokenView.getId(), tokenView);
					}
					for (AdvancedAuthorizationList xmlFeatureList :xmlFeature.getAdvancedauthorizationlist()) {
						tokenView = new FeatureAuthorizationListAdminView();
						tokenView.setEditorId(editorId);
						tokenView.setFeature(featureName);
						tokenView.setId(UID.generateUID());
						tokenView.setLicenseId(licenseId);
						tokenView.setModelType(modelType);
						tokenView.setName(xmlFeatureList.getName());
						tokenView.setRuleType(fromAdvancedRule[xmlFeatureList.getRuletype().ordinal()]);
						tokenView.setItems(this.generateItems(xmlFeatureList));
						this.tokenMap.put(tokenView.getId(), tokenView);
					}
					for (com.lanvebex.licensing.authorization.schema.CompositeAuthorizationList xmlFeatureList :xmlFeature.getCompositeauthorizationlist()) {
						tokenView = new FeatureAuthorizationListAdminView();
						tokenView.setEditorId(editorId);
						tokenView.setFeature(featureName);
						tokenView.setId(UID.generateUID());
						tokenView.setLicenseId(licenseId);
						tokenView.setModelType(modelType);
						tokenView.setName(xmlFeatureList.getName());
						tokenView.setRuleType(RuleType.COMPOSITE);
						tokenView.setItems(this.generateItems(xmlFeatureList));
						this.tokenMap.put(tokenView.getId(), tokenView);
					}
					// When a feature has typed lists as well as generic ones, the generic lists
					// are ignored; getIdentMap applies the same rule through lastOcc.
					if (tokenView == null) {
						// no basic, advanced or composite list: read the generic authorization lists
						for (AuthorizationList xmlFeatureList :xmlFeature.getAuthorizationlist()) {
							tokenView = new FeatureAuthorizationListAdminView();
							tokenView.setEditorId(editorId);
							tokenView.setFeature(featureName);
							tokenView.setId(UID.generateUID());
							tokenView.setLicenseId(licenseId);
							tokenView.setModelType(modelType);
							tokenView.setName(xmlFeatureList.getName());
							tokenView.setRuleType(fromRule[xmlFeatureList.getRuletype().ordinal()]);
							tokenView.setItems(this.generateItems(xmlFeatureList));
							this.tokenMap.put(tokenView.getId(), tokenView);
						}
					}
					
					// A missing keyword, duration or list comes back as "", -1 and RuleType.NONE,
					// the values that toXml leaves out.
					for (OfflineRestrictions xmlFeatureList :xmlFeature.getOfflinerestrictions()) {
						OfflineRestrictionsAdminView tokenView2 = new OfflineRestrictionsAdminView();
						tokenView2.setEditorId(editorId);
						tokenView2.setFeature(featureName);
						tokenView2.setId(UID.generateUID());
						tokenView2.setLicenseId(licenseId);
						tokenView2.setModelType(modelType);
						tokenView2.setName(xmlFeatureList.getName());
						String keyword = xmlFeatureList.getKeyword();
						tokenView2.setKeyword(keyword == null ? "" : keyword);
						Integer maxDuration = xmlFeatureList.getMaxduration();
						tokenView2.setMaxDuration(maxDuration == null ? -1 : maxDuration.intValue());
						this.tokenMap.put(tokenView2.getId(), tokenView2);
						BasicAuthorizationList xmlAuthorizationList = xmlFeatureList.getBasicauthorizationlist();
						if (xmlAuthorizationList != null) {
							tokenView2.setRuleType(fromBasicRule[xmlAuthorizationList.getRuletype().ordinal()]);
							tokenView2.setItems(this.generateItems(xmlAuthorizationList));
						}
						else {
							tokenView2.setRuleType(RuleType.NONE);
						}

					}
					
				}

			}

		}
		
		// Merges duplicates before returning; the result keeps tokenMap insertion order, minus the
		// removed entries.
		this.cleanup(this.tokenMap);

		List<TokenAdminView> rv = new ArrayList<>();
		for (TokenAdminView tav: this.tokenMap.values()) {
			rv.add(tav);
		}
		return rv;
	}
	
	/**
	 * Post-processes the read views in three steps: drops later feature lists that repeat an
	 * earlier editor, model, feature and license combination; normalizes user and host names and
	 * merges items of one kind with equal names; then rewires groups and feature lists to the
	 * surviving items before deleting the merged ones.
	 */
	private final void cleanup(Map<UID, TokenAdminView> tokenMap) {
		List<FeatureAuthorizationListAdminView> listViews= new ArrayList<>();  
		for (TokenAdminView tav: tokenMap.values()) {
			if (tav instanceof FeatureAuthorizationListAdminView) {
				listViews.add((FeatureAuthorizationListAdminView) tav);
			}
		}
		// For each feature list t1, scans the earlier lists t2 (stopping on reaching t1 itself)
		// and removes t1 when one matches; license ids are compared through String.valueOf, so two
		// null ids match. E.g. for lists A, B, C where A and C share a feature, C is removed and A
		// and B stay.
		for (Iterator<FeatureAuthorizationListAdminView> it1 = listViews.iterator(); it1.hasNext();) {
			FeatureAuthorizationListAdminView t1 = it1.next();
			for (FeatureAuthorizationListAdminView t2: listViews) {
				if (t2 == t1) {
					break;
				}
				if (t2.getEditorId().equals(t1.getEditorId()) && t2.getModelType() == t1.getModelType() && t2.getFeature().equals(t1.getFeature()) && String.valueOf(t2.getLicenseId()).equals(String.valueOf(t1.getLicenseId()))) {
					tokenMap.remove(t1.getId());
					// Removing t1 from listViews too means later lists are compared only with
					// surviving ones.
					it1.remove();
					break;
				}
			}
		}
		
 		// users, hosts and ip ranges with the same name are replaced by a single instance
		Map<String, UID> users = new HashMap<>();
		Map<String, UID> hosts = new HashMap<>();
		Map<String, UID> ipranges = new HashMap<>();
		// Id of each duplicate item to the id of the first item of its kind with that name, in
		// tokenMap order.
		Map<UID, UID> replacements = new HashMap<>();
		
		for (TokenAdminView tav: tokenMap.values()) {
			if (tav instanceof UserNameAdminView) {
				UserNameAdminView tokenView = (UserNameAdminView)tav;
				// The name is normalized before it is compared, so the merge works on the
				// transformed names.
				this.cleanupUser(tokenView);
				UID id = users.get(tokenView.getName());
				if (id == null) {
					users.put(tokenView.getName(), tokenView.getId());
				}
				else {
					replacements.put(tokenView.getId(),id);
				}
			}
			else if (tav instanceof HostNameAdminView) {
				HostNameAdminView tokenView = (HostNameAdminView)tav;
				this.cleanupHost(tokenView);
				UID id = hosts.get(tokenView.getName());
				if (id == null) {
					hosts.put(tokenView.getName(), tokenView.getId());
				}
				else {
					replacements.put(tokenView.getId(),id);
				}
			}
			else if (tav instanceof IPRangeAdminView) {
				IPRangeAdminView tokenView = (IPRangeAdminView)tav;
				this.cleanupIPRange(tokenView);
				UID id = ipranges.get(tokenView.getName());
				if (id == null) {
					ipranges.put(tokenView.getName(),tokenView.getId());
				}
				else {
					replacements.put(tokenView.getId(),id);
				}
			}
		}

		// Group children are swapped for their replacements and repeated children are dropped,
		// using equals on the views.
		for (TokenAdminView tav: tokenMap.values()) {
			if (tav instanceof TokenGroupAdminView) {
				TokenGroupAdminView tokenViewWithChildren = (TokenGroupAdminView)tav;
				FilterItemAdminView[] children = tokenViewWithChildren.getChildren() ;
				List<FilterItemAdminView> newChildren = new ArrayList<>();
				for (FilterItemAdminView child: children) {
					UID newChildId = replacements.get(child.getId());
					FilterItemAdminView newChild = newChildId == null ? child : (FilterItemAdminView) tokenMap.get(newChildId);
					if (!newChildren.contains(newChild)) {
						newChildren.add(newChild);
					}
				}
				tokenViewWithChildren.setChildren(newChildren.toArray(tokenViewWithChildren.newArray(newChildren.size())));
			}
			else if (tav instanceof FeatureAuthorizationListAdminView) {
				FeatureAuthorizationListAdminView featureView = (FeatureAuthorizationListAdminView)tav;
				AuthorizationListItem[] items = featureView.getItems();
				List<AuthorizationListItem> list= new ArrayList<>();
				for (AuthorizationListItem item: items) {
					// An item whose token was merged is rebuilt on the surviving token, keeping
					// number and rule, unless an entry for that token is already in the list;
					// other items are copied as they are. Example: two users named bob with ids u1
					// and u2, u2 replaced by u1: item u1 is kept, then item u2 maps to u1, is
					// found present and is dropped.
					UID newId = replacements.get(item.getToken().getId());
					if (newId != null) {
						boolean isDuplicate = false;
						for (AuthorizationListItem tmp: list) {
							if (tmp.getToken().getId().equals(newId)) {
								isDuplicate = true;
							}
						}
						if (! isDuplicate) {
							list.add(new AuthorizationListItem((FilterItemAdminView)tokenMap.get(newId), item.getNumber(), (RuleType)item.getRuleType()));
						} // else take only the first occurrence with a given name
					}
					else {
						list.add(item);
					}
				}
				featureView.setItems(list.toArray(new AuthorizationListItem[list.size()]));
			}
		}

		
		// Removal happens after the loops over tokenMap, so the map is not changed while it is
		// being iterated.
		for (UID id: replacements.keySet()) {
			tokenMap.remove(id);
		}
	}

	/**
	 * Rewrites the user name through AuthorizationNameRule.transformUserName; the merge in cleanup
	 * compares the result.
	 */
	private static final void cleanupUser(UserNameAdminView userProperties) {
		userProperties.setName(AuthorizationNameRule.transformUserName(userProperties.getName()));
	}
	
	/**
	 * Rewrites the host name through AuthorizationNameRule.transformHostName before the merge
	 * compares it.
	 */
	private static final void cleanupHost(HostNameAdminView hostNameProperties) {
		hostNameProperties.setName(AuthorizationNameRule.transformHostName(hostNameProperties.getName()));
	}
	
	@SuppressWarnings("unused")
	private static final void cleanupIPRange(IPRangeAdminView ipRangeProperties) {

	
	}
	
	/**
	 * Group member references: the caller fixes the kind, so each name comes from the given
	 * id-to-name table.
	 */
	private <T extends RefIdent> void fillIdentMap(List<T> jaxbElements, Map<Integer, String> nameMap) {
		for (RefIdent refIdent: jaxbElements) {
			this.identMap.put(refIdent, nameMap.get(refIdent.getId()));
		}
	}
	
	/**
	 * List entries: the kind comes from the element's local name through nameMap, then the name
	 * from that kind's id table.
	 */
	private <T extends RefIdent> void fillIdentMap(List<JAXBElement<T>> jaxbElements) {
		for (JAXBElement<T> jaxbElement: jaxbElements) {
			this.identMap.put(jaxbElement.getValue(), this.nameMap.get(jaxbElement.getName().getLocalPart()).get(jaxbElement.getValue().getId()));
		}
	}

	/**
	 * Fills the name tables for all six kinds before reading any list, because lists can reference
	 * groups; group members are resolved while each group is read, which works because plain items
	 * are read first. Editor and feature lists follow the same choices as toAdminView: the basic
	 * editor list over the generic one, generic feature lists only when no typed list exists, plus
	 * the offline restriction lists.
	 */
	private final Map<Object, String> getIdentMap() {
		if (this.authorizations.getUsers() != null) {
			for (NamedIdent namedIdent: this.authorizations.getUsers().getUser()) {
				this.userMap.put(namedIdent.getId(), namedIdent.getValue());
			}
		}
		if (this.authorizations.getHosts() != null) {
			for (NamedIdent namedIdent: this.authorizations.getHosts().getHost()) {
				this.hostMap.put(namedIdent.getId(), namedIdent.getValue());
			}
		}
		if (this.authorizations.getIpranges() != null) {
			for (IPRangeIdent iprangeIdent: this.authorizations.getIpranges().getIprange()) {
				this.iprangeMap.put(iprangeIdent.getId(), iprangeIdent.getValue());
			}
		}
		if (this.authorizations.getUsergroups() != null) {
			for (Authorizations.Usergroups.Usergroup xmlGroup: this.authorizations.getUsergroups().getUsergroup()) {
				this.userGroupMap.put(xmlGroup.getId(),xmlGroup.getName());
				this.fillIdentMap(xmlGroup.getUser(), this.userMap);
			}
		}	
		if (this.authorizations.getHostgroups() != null) {
			for (Authorizations.Hostgroups.Hostgroup xmlGroup: this.authorizations.getHostgroups().getHostgroup()) {
				this.hostGroupMap.put(xmlGroup.getId(),xmlGroup.getName());
				this.fillIdentMap(xmlGroup.getHost(), this.hostMap);
			}
		}
		if (this.authorizations.getIprangegroups() != null) {
			for (Authorizations.Iprangegroups.Iprangegroup xmlGroup: this.authorizations.getIprangegroups().getIprangegroup()) {
				this.iprangeGroupMap.put(xmlGroup.getId(),xmlGroup.getName());
				this.fillIdentMap(xmlGroup.getIprange(), this.iprangeMap);
			}
		}

		for (Editor xmlEditor: this.authorizations.getEditor()) {

			BasicAuthorizationList xmlBasicList = xmlEditor.getBasicauthorizationlist();
			if (xmlBasicList != null) {
				this.fillIdentMap(xmlBasicList.getUserOrHostOrIprange());
			}
			else {
				AuthorizationList xmlList = xmlEditor.getAuthorizationlist();
				if (xmlList != null) {
					this.fillIdentMap(xmlList.getUserOrHostOrIprange());
				}
			}

			for (LicenseType xmlModel:xmlEditor.getModel()) {
				for (Feature xmlFeature: xmlModel.getFeature()) {
					// lastOcc turns true once any typed list is seen; if none is, the generic
					// lists are read instead.
					boolean lastOcc = false;
					for (BasicAuthorizationList xmlFeatureList :xmlFeature.getBasicauthorizationlist()) {
						lastOcc = true;
						this.fillIdentMap(xmlFeatureList.getUserOrHostOrIprange());
					}
					for (AdvancedAuthorizationList xmlFeatureList :xmlFeature.getAdvancedauthorizationlist()) {
						lastOcc = true;
						this.fillIdentMap(xmlFeatureList.getUserOrHostOrIprange());
					}
					for (CompositeAuthorizationList xmlFeatureList :xmlFeature.getCompositeauthorizationlist()) {
						lastOcc = true;
						this.fillIdentMap(xmlFeatureList.getUserOrHostOrIprange());
					}
					if (! lastOcc) {
						for (AuthorizationList xmlFeatureList :xmlFeature.getAuthorizationlist()) {
							this.fillIdentMap(xmlFeatureList.getUserOrHostOrIprange());
						}
					}
					for (OfflineRestrictions xmlFeatureList :xmlFeature.getOfflinerestrictions()) {						
						xmlBasicList = xmlFeatureList.getBasicauthorizationlist();
						if (xmlBasicList != null) {
							this.fillIdentMap(xmlBasicList.getUserOrHostOrIprange());
						}						
					}

				}

			}
		}

		return this.identMap;
	}
	
	/**
	 * Thrown by checkValidity with a message that names the conflicting list.
	 */
	static class AuthorizationsCheckException extends Exception {

		public AuthorizationsCheckException(String message) {
			super(message);
		}
		
	}
	
	/**
	 * Compares each feature list with those checked before it and throws on the first conflict.
	 * Two lists conflict when editor, feature and model are equal and their license ids are equal
	 * or either is null, so unlike cleanup, a list without a license id clashes with a licensed
	 * list of the same feature. E.g. lists (E, F, M, null) and (E, F, M, L) throw "More than one
	 * list on editor E, feature F, M".
	 */
	static void checkValidity(List<TokenAdminView> list) throws AuthorizationsCheckException {
		List<FeatureAuthorizationListAdminView> checkedView = new ArrayList<>();
		for (TokenAdminView tv: list) {
			if (tv instanceof FeatureAuthorizationListAdminView) {
				FeatureAuthorizationListAdminView featureViewToCheck = (FeatureAuthorizationListAdminView) tv;
				for (int i=0; i < checkedView.size(); i++) {
					FeatureAuthorizationListAdminView previousChecked = checkedView.get(i);
					if (featureViewToCheck.getEditorId().equals(previousChecked.getEditorId()) &&
							featureViewToCheck.getFeature().equals(previousChecked.getFeature()) &&
							featureViewToCheck.getModelType() == previousChecked.getModelType() &&
							(featureViewToCheck.getLicenseId() == null || previousChecked.getLicenseId() == null || featureViewToCheck.getLicenseId().equals(previousChecked.getLicenseId()))) {
						StringBuilder sb = new StringBuilder("More than one list on ");
						sb.append("editor ").append(featureViewToCheck.getEditorId()).append(", ");
						sb.append("feature ").append(featureViewToCheck.getFeature()).append(", ");
						sb.append(featureViewToCheck.getModelType());
						throw new AuthorizationsCheckException(sb.toString()); 
					}
					// Runs while comparing with an earlier list: a LIMIT or RESERVE list may not
					// mix user or user-group items with host or host-group items, and IP ranges
					// count on neither side.
					if (featureViewToCheck.getRuleType() == RuleType.LIMIT || featureViewToCheck.getRuleType() == RuleType.RESERVE) {
						boolean hasUsers = false;
						boolean hasHosts = false;
						AuthorizationListItem[] items = featureViewToCheck.getItems();
						for (AuthorizationListItem item: items) {
							if (item.getToken() instanceof UserNameAdminView || 
									item.getToken() instanceof UserNameGroupAdminView) {
								hasUsers = true;
							}
							else if (item.getToken() instanceof HostNameAdminView ||
									item.getToken() instanceof HostNameGroupAdminView) {
								hasHosts = true;
								
							}
						}
						if (hasUsers && hasHosts) {
							StringBuilder sb = new StringBuilder();
							sb.append(featureViewToCheck.getName()).append(" of type ").append(featureViewToCheck.getRuleType());
							sb.append(" refers to users and hosts");
							throw new AuthorizationsCheckException(sb.toString()); 
						}
					}
				}
				// A list is added only after it passes, so every later list is compared with it.
				checkedView.add(featureViewToCheck);
			}
		}
	}


}
