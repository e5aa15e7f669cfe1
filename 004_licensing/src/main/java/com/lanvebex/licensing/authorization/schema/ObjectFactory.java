package com.lanvebex.licensing.authorization.schema;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the package. .
 * 
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	private final static QName _BasicAuthorizationListIprange_QNAME = new QName(
			"http://www.3DS.com/DSLS", "iprange");
	private final static QName _BasicAuthorizationListIprangegroup_QNAME = new QName(
			"http://www.3DS.com/DSLS", "iprangegroup");
	private final static QName _BasicAuthorizationListUser_QNAME = new QName(
			"http://www.3DS.com/DSLS", "user");
	private final static QName _BasicAuthorizationListHost_QNAME = new QName(
			"http://www.3DS.com/DSLS", "host");
	private final static QName _BasicAuthorizationListUsergroup_QNAME = new QName(
			"http://www.3DS.com/DSLS", "usergroup");
	private final static QName _BasicAuthorizationListHostgroup_QNAME = new QName(
			"http://www.3DS.com/DSLS", "hostgroup");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package:
	 * com.lanvebex.licensing.authorization.schema
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link Authorizations }
	 * 
	 */
	public Authorizations createAuthorizations() {
		// Authorizations is the object that XMLUtil passes to marshal and the type it casts
		// unmarshal results to, so it is the top of the tree built here.
		return new Authorizations();
	}

	/**
	 * Create an instance of {@link Authorizations.Iprangegroups }
	 * 
	 */
	public Authorizations.Iprangegroups createAuthorizationsIprangegroups() {
		// The six plural wrappers below are plain containers; they hold no rules of their own
		// beyond what their generated classes declare.
		return new Authorizations.Iprangegroups();
	}

	/**
	 * Create an instance of {@link Authorizations.Hostgroups }
	 * 
	 */
	public Authorizations.Hostgroups createAuthorizationsHostgroups() {
		return new Authorizations.Hostgroups();
	}

	/**
	 * Create an instance of {@link Authorizations.Usergroups }
	 * 
	 */
	public Authorizations.Usergroups createAuthorizationsUsergroups() {
		return new Authorizations.Usergroups();
	}

	/**
	 * Create an instance of {@link Authorizations.Users }
	 * 
	 */
	public Authorizations.Users createAuthorizationsUsers() {
		return new Authorizations.Users();
	}

	/**
	 * Create an instance of {@link Authorizations.Hosts }
	 * 
	 */
	public Authorizations.Hosts createAuthorizationsHosts() {
		return new Authorizations.Hosts();
	}

	/**
	 * Create an instance of {@link Authorizations.Ipranges }
	 * 
	 */
	public Authorizations.Ipranges createAuthorizationsIpranges() {
		return new Authorizations.Ipranges();
	}

	/**
	 * Create an instance of {@link Editor }
	 * 
	 */
	public Editor createEditor() {
		// Editor, OfflineRestrictions, NamedIdent, Feature and LicenseType are created with
		// default field values; callers fill them before marshalling.
		return new Editor();
	}

	/**
	 * Create an instance of {@link CompositeAuthorizationList }
	 * 
	 */
	public CompositeAuthorizationList createCompositeAuthorizationList() {
		return new CompositeAuthorizationList();
	}

	/**
	 * Create an instance of {@link AdvancedAuthorizationList }
	 * 
	 */
	public AdvancedAuthorizationList createAdvancedAuthorizationList() {
		return new AdvancedAuthorizationList();
	}

	/**
	 * Create an instance of {@link OfflineRestrictions }
	 * 
	 */
	public OfflineRestrictions createOfflineRestrictions() {
		return new OfflineRestrictions();
	}

	/**
	 * Create an instance of {@link RefIdent }
	 * 
	 */
	public RefIdent createRefIdent() {
		return new RefIdent();
	}

	/**
	 * Create an instance of {@link NamedIdent }
	 * 
	 */
	public NamedIdent createNamedIdent() {
		return new NamedIdent();
	}

	/**
	 * Create an instance of {@link Feature }
	 * 
	 */
	public Feature createFeature() {
		return new Feature();
	}

	/**
	 * Create an instance of {@link LicenseType }
	 * 
	 */
	public LicenseType createLicenseType() {
		return new LicenseType();
	}

	/**
	 * Create an instance of {@link RefIdentWithQuantityAndRule }
	 * 
	 */
	public RefIdentWithQuantityAndRule createRefIdentWithQuantityAndRule() {
		// RefIdentWithQuantityAndRule extends RefIdentWithQuantity, which extends RefIdent, so one
		// instance carries id, quantity and rule attributes together.
		return new RefIdentWithQuantityAndRule();
	}

	/**
	 * Create an instance of {@link BasicAuthorizationList }
	 * 
	 */
	public BasicAuthorizationList createBasicAuthorizationList() {
		return new BasicAuthorizationList();
	}

	/**
	 * Create an instance of {@link RefIdentWithQuantity }
	 * 
	 */
	public RefIdentWithQuantity createRefIdentWithQuantity() {
		return new RefIdentWithQuantity();
	}

	/**
	 * Create an instance of {@link AuthorizationList }
	 * 
	 */
	public AuthorizationList createAuthorizationList() {
		return new AuthorizationList();
	}

	/**
	 * Create an instance of {@link IPRangeIdent }
	 * 
	 */
	public IPRangeIdent createIPRangeIdent() {
		return new IPRangeIdent();
	}

	/**
	 * Create an instance of {@link RefIdentWithQuantityOpt }
	 * 
	 */
	public RefIdentWithQuantityOpt createRefIdentWithQuantityOpt() {
		return new RefIdentWithQuantityOpt();
	}

	/**
	 * Create an instance of {@link Authorizations.Iprangegroups.Iprangegroup}
	 * 
	 */
	public Authorizations.Iprangegroups.Iprangegroup createAuthorizationsIprangegroupsIprangegroup() {
		// Iprangegroup, Hostgroup and Usergroup are listed in RefIdent's @XmlSeeAlso, so JAXB
		// treats them as RefIdent subtypes when binding.
		return new Authorizations.Iprangegroups.Iprangegroup();
	}

	/**
	 * Create an instance of {@link Authorizations.Hostgroups.Hostgroup }
	 * 
	 */
	public Authorizations.Hostgroups.Hostgroup createAuthorizationsHostgroupsHostgroup() {
		return new Authorizations.Hostgroups.Hostgroup();
	}

	/**
	 * Create an instance of {@link Authorizations.Usergroups.Usergroup }
	 * 
	 */
	public Authorizations.Usergroups.Usergroup createAuthorizationsUsergroupsUsergroup() {
		return new Authorizations.Usergroups.Usergroup();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link RefIdent }
	 * {@code >}
	 * 
	 * @param value
	 *            Java instance representing xml element's value.
	 * @return the new instance of {@link JAXBElement }{@code <}
	 *         {@link RefIdent }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.3DS.com/DSLS", name = "iprange", scope = BasicAuthorizationList.class)
	public JAXBElement<RefIdent> createBasicAuthorizationListIprange(RefIdent value) {
		// The scope argument ties this declaration to BasicAuthorizationList, where an iprange
		// element holds a plain RefIdent with only an id. The same QName is declared four times,
		// once per list class, and only the scope tells JAXB which value type applies.
		return new JAXBElement<RefIdent>(_BasicAuthorizationListIprange_QNAME, RefIdent.class,
				BasicAuthorizationList.class, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link RefIdent }
	 * {@code >}
	 * 
	 * @param value
	 *            Java instance representing xml element's value.
	 * @return the new instance of {@link JAXBElement }{@code <}
	 *         {@link RefIdent }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.3DS.com/DSLS", name = "iprangegroup", scope = BasicAuthorizationList.class)
	public JAXBElement<RefIdent> createBasicAuthorizationListIprangegroup(RefIdent value) {
		// Same pattern as iprange: in BasicAuthorizationList an iprangegroup reference is only an
		// id, with no quantity or rule.
		return new JAXBElement<RefIdent>(_BasicAuthorizationListIprangegroup_QNAME, RefIdent.class,
				BasicAuthorizationList.class, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link RefIdent }
	 * {@code >}
	 * 
	 * @param value
	 *            Java instance representing xml element's value.
	 * @return the new instance of {@link JAXBElement }{@code <}
	 *         {@link RefIdent }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.3DS.com/DSLS", name = "user", scope = BasicAuthorizationList.class)
	public JAXBElement<RefIdent> createBasicAuthorizationListUser(RefIdent value) {
		// A user entry in BasicAuthorizationList is a bare RefIdent; changing the value type here
		// must match the schema for this scope only.
		return new JAXBElement<RefIdent>(_BasicAuthorizationListUser_QNAME, RefIdent.class, BasicAuthorizationList.class,
				value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link RefIdent }
	 * {@code >}
	 * 
	 * @param value
	 *            Java instance representing xml element's value.
	 * @return the new instance of {@link JAXBElement }{@code <}
	 *         {@link RefIdent }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.3DS.com/DSLS", name = "host", scope = BasicAuthorizationList.class)
	public JAXBElement<RefIdent> createBasicAuthorizationListHost(RefIdent value) {
		return new JAXBElement<RefIdent>(_BasicAuthorizationListHost_QNAME, RefIdent.class, BasicAuthorizationList.class,
				value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link RefIdent }
	 * {@code >}
	 * 
	 * @param value
	 *            Java instance representing xml element's value.
	 * @return the new instance of {@link JAXBElement }{@code <}
	 *         {@link RefIdent }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.3DS.com/DSLS", name = "usergroup", scope = BasicAuthorizationList.class)
	public JAXBElement<RefIdent> createBasicAuthorizationListUsergroup(RefIdent value) {
		return new JAXBElement<RefIdent>(_BasicAuthorizationListUsergroup_QNAME, RefIdent.class,
				BasicAuthorizationList.class, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link RefIdent }
	 * {@code >}
	 * 
	 * @param value
	 *            Java instance representing xml element's value.
	 * @return the new instance of {@link JAXBElement }{@code <}
	 *         {@link RefIdent }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.3DS.com/DSLS", name = "hostgroup", scope = BasicAuthorizationList.class)
	public JAXBElement<RefIdent> createBasicAuthorizationListHostgroup(RefIdent value) {
		return new JAXBElement<RefIdent>(_BasicAuthorizationListHostgroup_QNAME, RefIdent.class,
				BasicAuthorizationList.class, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link RefIdentWithQuantityAndRule }{@code >}
	 * 
	 * @param value
	 *            Java instance representing xml element's value.
	 * @return the new instance of {@link JAXBElement }{@code <}
	 *         {@link RefIdentWithQuantityAndRule }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.3DS.com/DSLS", name = "iprange", scope = CompositeAuthorizationList.class)
	public JAXBElement<RefIdentWithQuantityAndRule> createCompositeAuthorizationListIprange(
			RefIdentWithQuantityAndRule value) {
		// In CompositeAuthorizationList the same iprange name carries RefIdentWithQuantityAndRule,
		// so the element has id, quantity and rule attributes. The shared QName constant means
		// renaming it affects all four scopes at once.
		return new JAXBElement<RefIdentWithQuantityAndRule>(_BasicAuthorizationListIprange_QNAME,
				RefIdentWithQuantityAndRule.class, CompositeAuthorizationList.class, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link RefIdentWithQuantityAndRule }{@code >}
	 * 
	 * @param value
	 *            Java instance representing xml element's value.
	 * @return the new instance of {@link JAXBElement }{@code <}
	 *         {@link RefIdentWithQuantityAndRule }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.3DS.com/DSLS", name = "iprangegroup", scope = CompositeAuthorizationList.class)
	public JAXBElement<RefIdentWithQuantityAndRule> createCompositeAuthorizationListIprangegroup(
			RefIdentWithQuantityAndRule value) {
		// Composite scope again: the value class and scope class must both change together, or
		// unmarshalled elements bind to the wrong declaration.
		return new JAXBElement<RefIdentWithQuantityAndRule>(_BasicAuthorizationListIprangegroup_QNAME,
				RefIdentWithQuantityAndRule.class, CompositeAuthorizationList.class, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link RefIdentWithQuantityAndRule }{@code >}
	 * 
	 * @param value
	 *            Java instance representing xml element's value.
	 * @return the new instance of {@link JAXBElement }{@code <}
	 *         {@link RefIdentWithQuantityAndRule }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.3DS.com/DSLS", name = "user", scope = CompositeAuthorizationList.class)
	public JAXBElement<RefIdentWithQuantityAndRule> createCompositeAuthorizationListUser(
			RefIdentWithQuantityAndRule value) {
		return new JAXBElement<RefIdentWithQuantityAndRule>(_BasicAuthorizationListUser_QNAME,
				RefIdentWithQuantityAndRule.class, CompositeAuthorizationList.class, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link RefIdentWithQuantityAndRule }{@code >}
	 * 
	 * @param value
	 *            Java instance representing xml element's value.
	 * @return the new instance of {@link JAXBElement }{@code <}
	 *         {@link RefIdentWithQuantityAndRule }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.3DS.com/DSLS", name = "host", scope = CompositeAuthorizationList.class)
	public JAXBElement<RefIdentWithQuantityAndRule> createCompositeAuthorizationListHost(
			RefIdentWithQuantityAndRule value) {
		return new JAXBElement<RefIdentWithQuantityAndRule>(_BasicAuthorizationListHost_QNAME,
				RefIdentWithQuantityAndRule.class, CompositeAuthorizationList.class, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link RefIdentWithQuantityAndRule }{@code >}
	 * 
	 * @param value
	 *            Java instance representing xml element's value.
	 * @return the new instance of {@link JAXBElement }{@code <}
	 *         {@link RefIdentWithQuantityAndRule }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.3DS.com/DSLS", name = "usergroup", scope = CompositeAuthorizationList.class)
	public JAXBElement<RefIdentWithQuantityAndRule> createCompositeAuthorizationListUsergroup(
			RefIdentWithQuantityAndRule value) {
		return new JAXBElement<RefIdentWithQuantityAndRule>(_BasicAuthorizationListUsergroup_QNAME,
				RefIdentWithQuantityAndRule.class, CompositeAuthorizationList.class, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link RefIdentWithQuantityAndRule }{@code >}
	 * 
	 * @param value
	 *            Java instance representing xml element's value.
	 * @return the new instance of {@link JAXBElement }{@code <}
	 *         {@link RefIdentWithQuantityAndRule }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.3DS.com/DSLS", name = "hostgroup", scope = CompositeAuthorizationList.class)
	public JAXBElement<RefIdentWithQuantityAndRule> createCompositeAuthorizationListHostgroup(
			RefIdentWithQuantityAndRule value) {
		return new JAXBElement<RefIdentWithQuantityAndRule>(_BasicAuthorizationListHostgroup_QNAME,
				RefIdentWithQuantityAndRule.class, CompositeAuthorizationList.class, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link RefIdentWithQuantity }{@code >}
	 * 
	 * @param value
	 *            Java instance representing xml element's value.
	 * @return the new instance of {@link JAXBElement }{@code <}
	 *         {@link RefIdentWithQuantity }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.3DS.com/DSLS", name = "iprange", scope = AdvancedAuthorizationList.class)
	public JAXBElement<RefIdentWithQuantity> createAdvancedAuthorizationListIprange(RefIdentWithQuantity value) {
		// In AdvancedAuthorizationList the value is RefIdentWithQuantity, so an iprange here has
		// id and quantity but no rule attribute.
		return new JAXBElement<RefIdentWithQuantity>(_BasicAuthorizationListIprange_QNAME, RefIdentWithQuantity.class,
				AdvancedAuthorizationList.class, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link RefIdentWithQuantity }{@code >}
	 * 
	 * @param value
	 *            Java instance representing xml element's value.
	 * @return the new instance of {@link JAXBElement }{@code <}
	 *         {@link RefIdentWithQuantity }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.3DS.com/DSLS", name = "iprangegroup", scope = AdvancedAuthorizationList.class)
	public JAXBElement<RefIdentWithQuantity> createAdvancedAuthorizationListIprangegroup(RefIdentWithQuantity value) {
		// Advanced scope: same QName as the other lists, distinguished only by
		// AdvancedAuthorizationList.class as the scope.
		return new JAXBElement<RefIdentWithQuantity>(_BasicAuthorizationListIprangegroup_QNAME, RefIdentWithQuantity.class,
				AdvancedAuthorizationList.class, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link RefIdentWithQuantity }{@code >}
	 * 
	 * @param value
	 *            Java instance representing xml element's value.
	 * @return the new instance of {@link JAXBElement }{@code <}
	 *         {@link RefIdentWithQuantity }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.3DS.com/DSLS", name = "user", scope = AdvancedAuthorizationList.class)
	public JAXBElement<RefIdentWithQuantity> createAdvancedAuthorizationListUser(RefIdentWithQuantity value) {
		return new JAXBElement<RefIdentWithQuantity>(_BasicAuthorizationListUser_QNAME, RefIdentWithQuantity.class,
				AdvancedAuthorizationList.class, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link RefIdentWithQuantity }{@code >}
	 * 
	 * @param value
	 *            Java instance representing xml element's value.
	 * @return the new instance of {@link JAXBElement }{@code <}
	 *         {@link RefIdentWithQuantity }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.3DS.com/DSLS", name = "host", scope = AdvancedAuthorizationList.class)
	public JAXBElement<RefIdentWithQuantity> createAdvancedAuthorizationListHost(RefIdentWithQuantity value) {
		return new JAXBElement<RefIdentWithQuantity>(_BasicAuthorizationListHost_QNAME, RefIdentWithQuantity.class,
				AdvancedAuthorizationList.class, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link RefIdentWithQuantity }{@code >}
	 * 
	 * @param value
	 *            Java instance representing xml element's value.
	 * @return the new instance of {@link JAXBElement }{@code <}
	 *         {@link RefIdentWithQuantity }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.3DS.com/DSLS", name = "usergroup", scope = AdvancedAuthorizationList.class)
	public JAXBElement<RefIdentWithQuantity> createAdvancedAuthorizationListUsergroup(RefIdentWithQuantity value) {
		return new JAXBElement<RefIdentWithQuantity>(_BasicAuthorizationListUsergroup_QNAME, RefIdentWithQuantity.class,
				AdvancedAuthorizationList.class, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link RefIdentWithQuantity }{@code >}
	 * 
	 * @param value
	 *            Java instance representing xml element's value.
	 * @return the new instance of {@link JAXBElement }{@code <}
	 *         {@link RefIdentWithQuantity }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.3DS.com/DSLS", name = "hostgroup", scope = AdvancedAuthorizationList.class)
	public JAXBElement<RefIdentWithQuantity> createAdvancedAuthorizationListHostgroup(RefIdentWithQuantity value) {
		return new JAXBElement<RefIdentWithQuantity>(_BasicAuthorizationListHostgroup_QNAME, RefIdentWithQuantity.class,
				AdvancedAuthorizationList.class, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link RefIdentWithQuantityOpt }{@code >}
	 * 
	 * @param value
	 *            Java instance representing xml element's value.
	 * @return the new instance of {@link JAXBElement }{@code <}
	 *         {@link RefIdentWithQuantityOpt }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.3DS.com/DSLS", name = "iprange", scope = AuthorizationList.class)
	public JAXBElement<RefIdentWithQuantityOpt> createAuthorizationListIprange(RefIdentWithQuantityOpt value) {
		// In AuthorizationList the value type is RefIdentWithQuantityOpt, the fourth variant; the
		// element names stay identical to the other three scopes.
		return new JAXBElement<RefIdentWithQuantityOpt>(_BasicAuthorizationListIprange_QNAME, RefIdentWithQuantityOpt.class,
				AuthorizationList.class, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link RefIdentWithQuantityOpt }{@code >}
	 * 
	 * @param value
	 *            Java instance representing xml element's value.
	 * @return the new instance of {@link JAXBElement }{@code <}
	 *         {@link RefIdentWithQuantityOpt }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.3DS.com/DSLS", name = "iprangegroup", scope = AuthorizationList.class)
	public JAXBElement<RefIdentWithQuantityOpt> createAuthorizationListIprangegroup(RefIdentWithQuantityOpt value) {
		// Each AuthorizationList factory wraps its value as given; the element name comes from the
		// shared constant and the scope from AuthorizationList.class.
		return new JAXBElement<RefIdentWithQuantityOpt>(_BasicAuthorizationListIprangegroup_QNAME, RefIdentWithQuantityOpt.class,
				AuthorizationList.class, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link RefIdentWithQuantityOpt }{@code >}
	 * 
	 * @param value
	 *            Java instance representing xml element's value.
	 * @return the new instance of {@link JAXBElement }{@code <}
	 *         {@link RefIdentWithQuantityOpt }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.3DS.com/DSLS", name = "user", scope = AuthorizationList.class)
	public JAXBElement<RefIdentWithQuantityOpt> createAuthorizationListUser(RefIdentWithQuantityOpt value) {
		return new JAXBElement<RefIdentWithQuantityOpt>(_BasicAuthorizationListUser_QNAME, RefIdentWithQuantityOpt.class,
				AuthorizationList.class, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link RefIdentWithQuantityOpt }{@code >}
	 * 
	 * @param value
	 *            Java instance representing xml element's value.
	 * @return the new instance of {@link JAXBElement }{@code <}
	 *         {@link RefIdentWithQuantityOpt }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.3DS.com/DSLS", name = "host", scope = AuthorizationList.class)
	public JAXBElement<RefIdentWithQuantityOpt> createAuthorizationListHost(RefIdentWithQuantityOpt value) {
		return new JAXBElement<RefIdentWithQuantityOpt>(_BasicAuthorizationListHost_QNAME, RefIdentWithQuantityOpt.class,
				AuthorizationList.class, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link RefIdentWithQuantityOpt }{@code >}
	 * 
	 * @param value
	 *            Java instance representing xml element's value.
	 * @return the new instance of {@link JAXBElement }{@code <}
	 *         {@link RefIdentWithQuantityOpt }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.3DS.com/DSLS", name = "usergroup", scope = AuthorizationList.class)
	public JAXBElement<RefIdentWithQuantityOpt> createAuthorizationListUsergroup(RefIdentWithQuantityOpt value) {
		return new JAXBElement<RefIdentWithQuantityOpt>(_BasicAuthorizationListUsergroup_QNAME, RefIdentWithQuantityOpt.class,
				AuthorizationList.class, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link RefIdentWithQuantityOpt }{@code >}
	 * 
	 * @param value
	 *            Java instance representing xml element's value.
	 * @return the new instance of {@link JAXBElement }{@code <}
	 *         {@link RefIdentWithQuantityOpt }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.3DS.com/DSLS", name = "hostgroup", scope = AuthorizationList.class)
	public JAXBElement<RefIdentWithQuantityOpt> createAuthorizationListHostgroup(RefIdentWithQuantityOpt value) {
		return new JAXBElement<RefIdentWithQuantityOpt>(_BasicAuthorizationListHostgroup_QNAME, RefIdentWithQuantityOpt.class,
				AuthorizationList.class, value);
	}

}
