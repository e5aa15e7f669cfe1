package com.lanvebex.licensing.authorization.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for RefIdent complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this
 * class.
 * 
 * <pre>
 * &lt;complexType name="RefIdent">
 *   &lt;simpleContent>
 *     &lt;extension>
 *       &lt;attribute name="id" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RefIdent", namespace = "http://www.3DS.com/DSLS")
@XmlSeeAlso({ Authorizations.Usergroups.Usergroup.class, Authorizations.Hostgroups.Hostgroup.class, Authorizations.Iprangegroups.Iprangegroup.class, RefIdentWithQuantity.class, RefIdentWithQuantityOpt.class, })
public class RefIdent {

    // Being a primitive, an id that was never set reads as 0. The required flag alone does not
    // reject a missing attribute on unmarshal, so readXML relies on the schema for that.
    @XmlAttribute(name = "id", required = true)
    protected int id;

    /**
     * Gets the value of the id property.
     * 
     */
    public int getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     */
    public void setId(int value) {
        this.id = value;
    }

}
