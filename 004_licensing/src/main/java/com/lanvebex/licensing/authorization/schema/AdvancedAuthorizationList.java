package com.lanvebex.licensing.authorization.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlType;

/**
 * Advance authorization type.
 * 
 * Holds a required name, any number of user, host and iprange references
 * (single or grouped) with quantities, and a required rule type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdvancedAuthorizationList", namespace = "http://www.3DS.com/DSLS", propOrder = {
    "name",
    "userOrHostOrIprange"
})
public class AdvancedAuthorizationList {

    // Access is by field, so JAXB reads and writes this field directly. required only shapes a
    // generated schema, so a null name is simply left out on marshal.
    @XmlElement(namespace = "http://www.3DS.com/DSLS", required = true)
    protected String name;
    // All six element names share one value type, so whether an entry is a user, host, iprange or
    // a group is known only from its JAXBElement name. The list keeps entries in document order,
    // whatever the order of names here.
    @XmlElementRefs({
        // With type JAXBElement, each name here must match an element declaration in this
        // namespace, or creating the JAXB context fails.
        @XmlElementRef(name = "iprangegroup", namespace = "http://www.3DS.com/DSLS", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "hostgroup", namespace = "http://www.3DS.com/DSLS", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "user", namespace = "http://www.3DS.com/DSLS", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "iprange", namespace = "http://www.3DS.com/DSLS", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "usergroup", namespace = "http://www.3DS.com/DSLS", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "host", namespace = "http://www.3DS.com/DSLS", type = JAXBElement.class, required = false)
    })
    protected List<JAXBElement<RefIdentWithQuantity>> userOrHostOrIprange;
    // Written as the ruletype attribute, after name and the entries in propOrder. A null value is
    // omitted rather than rejected.
    @XmlAttribute(name = "ruletype", required = true)
    protected AdvancedRule ruletype;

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
     * Gets the value of the userOrHostOrIprange property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the userOrHostOrIprange property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getUserOrHostOrIprange().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link JAXBElement }{@code <}{@link RefIdentWithQuantity }{@code >}
     * {@link JAXBElement }{@code <}{@link RefIdentWithQuantity }{@code >}
     * {@link JAXBElement }{@code <}{@link RefIdentWithQuantity }{@code >}
     * {@link JAXBElement }{@code <}{@link RefIdentWithQuantity }{@code >}
     * {@link JAXBElement }{@code <}{@link RefIdentWithQuantity }{@code >}
     * {@link JAXBElement }{@code <}{@link RefIdentWithQuantity }{@code >}
     * 
     * 
     * @return
     *     The value of the userOrHostOrIprange property.
     */
    public List<JAXBElement<RefIdentWithQuantity>> getUserOrHostOrIprange()
    {
      // Unmarshalling sets the field directly and leaves it null when no entries occur, so this
      // check is what keeps the getter from returning null. An empty list marshals to no elements.
      if (this.userOrHostOrIprange == null)
      {
        this.userOrHostOrIprange = new ArrayList<>();
      }
      return this.userOrHostOrIprange;
    }

    /**
     * Gets the value of the ruletype property.
     * 
     * @return
     *     possible object is
     *     {@link AdvancedRule }
     *     
     */
    public AdvancedRule getRuletype()
    {
      return this.ruletype;
    }

    /**
     * Sets the value of the ruletype property.
     * 
     * @param value
     *     allowed object is
     *     {@link AdvancedRule }
     *     
     */
    public void setRuletype(AdvancedRule value)
    {
      this.ruletype = value;
    }

}
