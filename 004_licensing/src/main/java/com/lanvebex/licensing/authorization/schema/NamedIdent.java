package com.lanvebex.licensing.authorization.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>
 * Java class for NamedIdent complex type: the definition of a user or host, its name as the
 * element text and its number (referenced by groups and lists) as the id attribute, e.g.
 * <code>&lt;user id="1"&gt;alice&lt;/user&gt;</code>.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this
 * class.
 * 
 * <pre>
 * &lt;complexType name="NamedIdent">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *       &lt;attribute name="id" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NamedIdent", namespace = "http://www.3DS.com/DSLS", propOrder = {
    "value"
})
@XmlSeeAlso({ IPRangeIdent.class, })
public class NamedIdent {

    @XmlValue
    protected String value;
    // As in RefIdent, an unset id reads as 0; the schema set in readXML enforces its presence.
    @XmlAttribute(name = "id", required = true)
    protected int id;

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        this.value = value;
    }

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
