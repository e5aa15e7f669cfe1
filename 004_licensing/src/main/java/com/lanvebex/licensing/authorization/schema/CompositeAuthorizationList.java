package com.lanvebex.licensing.authorization.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlType;

/**
 * Description of composite users.
 * 
 * Holds a required name and any number of user, host and iprange references
 * (single or grouped), each carrying its own quantity and rule.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompositeAuthorizationList", namespace = "http://www.3DS.com/DSLS", propOrder = {
    "name",
    "userOrHostOrIprange"
})
public class CompositeAuthorizationList {

    // Bound by field. A null name is omitted on marshal because required is not enforced at
    // runtime.
    @XmlElement(namespace = "http://www.3DS.com/DSLS", required = true)
    protected String name;
    // There is no list-level ruletype attribute in this class. The six names share
    // RefIdentWithQuantityAndRule, so each entry's kind is carried only by its JAXBElement name,
    // and document order is kept.
    @XmlElementRefs({
        // Each name must resolve to an element declaration in this namespace, or the JAXB context
        // cannot be created.
        @XmlElementRef(name = "host", namespace = "http://www.3DS.com/DSLS", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "iprangegroup", namespace = "http://www.3DS.com/DSLS", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "usergroup", namespace = "http://www.3DS.com/DSLS", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "iprange", namespace = "http://www.3DS.com/DSLS", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "hostgroup", namespace = "http://www.3DS.com/DSLS", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "user", namespace = "http://www.3DS.com/DSLS", type = JAXBElement.class, required = false)
    })
    protected List<JAXBElement<RefIdentWithQuantityAndRule>> userOrHostOrIprange;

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
     * {@link JAXBElement }{@code <}{@link RefIdentWithQuantityAndRule }{@code >}
     * {@link JAXBElement }{@code <}{@link RefIdentWithQuantityAndRule }{@code >}
     * {@link JAXBElement }{@code <}{@link RefIdentWithQuantityAndRule }{@code >}
     * {@link JAXBElement }{@code <}{@link RefIdentWithQuantityAndRule }{@code >}
     * {@link JAXBElement }{@code <}{@link RefIdentWithQuantityAndRule }{@code >}
     * {@link JAXBElement }{@code <}{@link RefIdentWithQuantityAndRule }{@code >}
     * 
     * 
     * @return
     *     The value of the userOrHostOrIprange property.
     */
    public List<JAXBElement<RefIdentWithQuantityAndRule>> getUserOrHostOrIprange()
    {
      // Unmarshalling leaves the field null when no entries appear. Lazy creation here means
      // callers always get a live, non-null list.
      if (this.userOrHostOrIprange == null)
      {
        this.userOrHostOrIprange = new ArrayList<>();
      }
      return this.userOrHostOrIprange;
    }

}
