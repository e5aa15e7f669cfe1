package com.lanvebex.licensing.authorization.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Describe a feature plus access restrictions.
 * 
 * Holds any number of each supported authorization list kind and of offline
 * restrictions, a required name attribute and an optional licenseId attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Feature", namespace = "http://www.3DS.com/DSLS", propOrder = {
    "authorizationlist",
    "basicauthorizationlist",
    "advancedauthorizationlist",
    "compositeauthorizationlist",
    "offlinerestrictions"
})
public class Feature {

    // No wrapper element is declared, so every list item becomes its own authorizationlist
    // element. On marshal the five lists are grouped in propOrder: all authorizationlist elements,
    // then basic, advanced and composite ones, then offlinerestrictions. A document that
    // interleaves kinds comes back grouped after a round trip; order within one kind is kept.
    @XmlElement(namespace = "http://www.3DS.com/DSLS")
    protected List<AuthorizationList> authorizationlist;
    // Written only after every authorizationlist element.
    @XmlElement(namespace = "http://www.3DS.com/DSLS")
    protected List<BasicAuthorizationList> basicauthorizationlist;
    // Written after the basic lists and before the composite ones.
    @XmlElement(namespace = "http://www.3DS.com/DSLS")
    protected List<AdvancedAuthorizationList> advancedauthorizationlist;
    // Written after the advanced lists. Its items carry no list-level ruletype attribute.
    @XmlElement(namespace = "http://www.3DS.com/DSLS")
    protected List<CompositeAuthorizationList> compositeauthorizationlist;
    // Always written last, after all authorization lists.
    @XmlElement(namespace = "http://www.3DS.com/DSLS")
    protected List<OfflineRestrictions> offlinerestrictions;
    // name is the only required attribute here. The flag shapes a generated schema only, so a null
    // name is dropped on output rather than rejected.
    @XmlAttribute(name = "name", required = true)
    protected String name;
    // Optional attribute. A null value is omitted.
    @XmlAttribute(name = "licenseId")
    protected String licenseId;

    /**
     * Gets the value of the authorizationlist property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the authorizationlist property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAuthorizationlist().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AuthorizationList }
     * 
     * 
     * @return
     *     The value of the authorizationlist property.
     */
    public List<AuthorizationList> getAuthorizationlist()
    {
      // Field access means unmarshalling never calls this getter and leaves the field null when no
      // such element occurs. The lazy creation ensures a non-null live list, and an empty list
      // marshals to nothing.
      if (this.authorizationlist == null)
      {
        this.authorizationlist = new ArrayList<>();
      }
      return this.authorizationlist;
    }

    /**
     * Gets the value of the basicauthorizationlist property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the basicauthorizationlist property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getBasicauthorizationlist().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link BasicAuthorizationList }
     * 
     * 
     * @return
     *     The value of the basicauthorizationlist property.
     */
    public List<BasicAuthorizationList> getBasicauthorizationlist()
    {
      // Same lazy creation as getAuthorizationlist. The list is null until first requested or
      // filled by unmarshalling.
      if (this.basicauthorizationlist == null)
      {
        this.basicauthorizationlist = new ArrayList<>();
      }
      return this.basicauthorizationlist;
    }

    /**
     * Gets the value of the advancedauthorizationlist property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the advancedauthorizationlist property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAdvancedauthorizationlist().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AdvancedAuthorizationList }
     * 
     * 
     * @return
     *     The value of the advancedauthorizationlist property.
     */
    public List<AdvancedAuthorizationList> getAdvancedauthorizationlist()
    {
      // Created on first access, so callers can add without a null check.
      if (this.advancedauthorizationlist == null)
      {
        this.advancedauthorizationlist = new ArrayList<>();
      }
      return this.advancedauthorizationlist;
    }

    /**
     * Gets the value of the compositeauthorizationlist property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the compositeauthorizationlist property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCompositeauthorizationlist().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CompositeAuthorizationList }
     * 
     * 
     * @return
     *     The value of the compositeauthorizationlist property.
     */
    public List<CompositeAuthorizationList> getCompositeauthorizationlist()
    {
      // Lazily created like the other lists. Leaving it empty writes no compositeauthorizationlist
      // element.
      if (this.compositeauthorizationlist == null)
      {
        this.compositeauthorizationlist = new ArrayList<>();
      }
      return this.compositeauthorizationlist;
    }

    /**
     * Gets the value of the offlinerestrictions property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the offlinerestrictions property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOfflinerestrictions().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link OfflineRestrictions }
     * 
     * 
     * @return
     *     The value of the offlinerestrictions property.
     */
    public List<OfflineRestrictions> getOfflinerestrictions()
    {
      // Created on demand. An empty list produces no offlinerestrictions element.
      if (this.offlinerestrictions == null)
      {
        this.offlinerestrictions = new ArrayList<>();
      }
      return this.offlinerestrictions;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName()
    {
      return this.name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value)
    {
      this.name = value;
    }

    /**
     * Gets the value of the licenseId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLicenseId()
    {
      return this.licenseId;
    }

    /**
     * Sets the value of the licenseId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLicenseId(String value)
    {
      this.licenseId = value;
    }

}
