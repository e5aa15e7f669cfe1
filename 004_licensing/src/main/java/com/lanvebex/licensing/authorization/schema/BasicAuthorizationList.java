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
 * Simple authorization definition.
 * 
 * Holds a required name, any number of plain user, host and iprange references
 * (single or grouped), and a required basic rule type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BasicAuthorizationList", namespace = "http://www.3DS.com/DSLS", propOrder = {
    "name",
    "userOrHostOrIprange"
})
public class BasicAuthorizationList {

    // The name element is written first per propOrder. required is a schema hint only, so null is
    // accepted and omitted.
    @XmlElement(namespace = "http://www.3DS.com/DSLS", required = true)
    protected String name;
    // Entries are plain RefIdent values under six element names. Only the JAXBElement name tells a
    // host from a hostgroup, so copy entries with their name, not just their value.
    @XmlElementRefs({
        // Every name listed needs a corresponding element declaration in this namespace, otherwise
        // JAXB context creation fails.
        @XmlElementRef(name = "usergroup", namespace = "http://www.3DS.com/DSLS", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "hostgroup", namespace = "http://www.3DS.com/DSLS", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "user", namespace = "http://www.3DS.com/DSLS", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "iprange", namespace = "http://www.3DS.com/DSLS", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "host", namespace = "http://www.3DS.com/DSLS", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "iprangegroup", namespace = "http://www.3DS.com/DSLS", type = JAXBElement.class, required = false)
    })
    protected List<JAXBElement<RefIdent>> userOrHostOrIprange;
    // Typed as BasicRule, and required only for schema purposes. Setting null removes the
    // attribute from marshalled output.
    @XmlAttribute(name = "ruletype", required = true)
    protected BasicRule ruletype;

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
     * {@link JAXBElement }{@code <}{@link RefIdent }{@code >}
     * {@link JAXBElement }{@code <}{@link RefIdent }{@code >}
     * {@link JAXBElement }{@code <}{@link RefIdent }{@code >}
     * {@link JAXBElement }{@code <}{@link RefIdent }{@code >}
     * {@link JAXBElement }{@code <}{@link RefIdent }{@code >}
     * {@link JAXBElement }{@code <}{@link RefIdent }{@code >}
     * 
     * 
     * @return
     *     The value of the userOrHostOrIprange property.
     */
    public List<JAXBElement<RefIdent>> getUserOrHostOrIprange()
    {
      // JAXB fills the field directly, so it is null when the document had no entries. This getter
      // never returns null, and an empty list writes nothing.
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
     *     {@link BasicRule }
     *     
     */
    public BasicRule getRuletype()
    {
      return this.ruletype;
    }

    /**
     * Sets the value of the ruletype property.
     * 
     * @param value
     *     allowed object is
     *     {@link BasicRule }
     *     
     */
    public void setRuletype(BasicRule value)
    {
      this.ruletype = value;
    }

}
