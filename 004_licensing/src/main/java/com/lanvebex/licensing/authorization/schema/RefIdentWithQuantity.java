package com.lanvebex.licensing.authorization.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for RefIdentWithQuantity complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this
 * class.
 * 
 * <pre>
 * &lt;complexType name="RefIdentWithQuantity">
 *   &lt;simpleContent>
 *     &lt;extension base="{http://www.3DS.com/DSLS}RefIdent">
 *       &lt;attribute name="quantity" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RefIdentWithQuantity", namespace = "http://www.3DS.com/DSLS")
@XmlSeeAlso({ RefIdentWithQuantityAndRule.class, })
public class RefIdentWithQuantity
    extends RefIdent
{

    // Written on the same element as the inherited id attribute. As a primitive, an unset quantity
    // reads as 0, and the schema set in readXML is what enforces its presence.
    @XmlAttribute(name = "quantity", required = true)
    protected int quantity;

    /**
     * Gets the value of the quantity property.
     * 
     */
    public int getQuantity() {
        return quantity;
    }

    /**
     * Sets the value of the quantity property.
     * 
     */
    public void setQuantity(int value) {
        this.quantity = value;
    }

}
