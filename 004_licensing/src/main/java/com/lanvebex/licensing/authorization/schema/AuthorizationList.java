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
 * Authorization type.
 * 
 * Holds a required name, any number of user, host and iprange references
 * (single or grouped) with optional quantities, and a required rule type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AuthorizationList", namespace = "http://www.3DS.com/DSLS", propOrder = {
    "name",
    "userOrHostOrIprange"
})
public class AuthorizationList {

    // Field access means JAXB bypasses setName. The required flag is not checked at runtime, so a
    // null name produces no name element.
    @XmlElement(namespace = "http://www.3DS.com/DSLS", required = true)
    protected String name;
    // The six names map to one list of RefIdentWithQuantityOpt, so the element kind lives only in
    // each JAXBElement's QName. Mixed user, host and iprange entries keep their relative order on
    // a round trip.
    @XmlElementRefs({
        // Each name needs a matching element declaration in this namespace for the JAXB context to
        // build. The annotation order itself is irrelevant.
        @XmlElementRef(name = "usergroup", namespace = "http://www.3DS.com/DSLS", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "hostgroup", namespace = "http://www.3DS.com/DSLS", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "iprangegroup", namespace = "http://www.3DS.com/DSLS", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "host", namespace = "http://www.3DS.com/DSLS", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "iprange", namespace = "http://www.3DS.com/DSLS", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "user", namespace = "http://www.3DS.com/DSLS", type = JAXBElement.class, required = false)
    })
    protected List<JAXBElement<RefIdentWithQuantityOpt>> userOrHostOrIprange;
    // The rule type is Rule here, not AdvancedRule or BasicRule. A null value drops the attribute
    // instead of failing.
    @XmlAttribute(name = "ruletype", required = true)
    protected Rule ruletype;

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
     * {@link JAXBElement }{@code <}{@link RefIdentWithQuantityOpt }{@code >}
     * {@link JAXBElement }{@code <}{@link RefIdentWithQuantityOpt }{@code >}
     * {@link JAXBElement }{@code <}{@link RefIdentWithQuantityOpt }{@code >}
     * {@link JAXBElement }{@code <}{@link RefIdentWithQuantityOpt }{@code >}
     * {@link JAXBElement }{@code <}{@link RefIdentWithQuantityOpt }{@code >}
     * {@link JAXBElement }{@code <}{@link RefIdentWithQuantityOpt }{@code >}
     * 
     * 
     * @return
     *     The value of the userOrHostOrIprange property.
     */
    public List<JAXBElement<RefIdentWithQuantityOpt>> getUserOrHostOrIprange()
    {
      // The field stays null after unmarshalling a list without entries. Creating it here
      // guarantees a non-null live list, and leaving it empty changes nothing in the output.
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
     *     {@link Rule }
     *     
     */
    public Rule getRuletype()
    {
      return this.ruletype;
    }

    /**
     * Sets the value of the ruletype property.
     * 
     * @param value
     *     allowed object is
     *     {@link Rule }
     *     
     */
    public void setRuletype(Rule value)
    {
      this.ruletype = value;
    }

}
