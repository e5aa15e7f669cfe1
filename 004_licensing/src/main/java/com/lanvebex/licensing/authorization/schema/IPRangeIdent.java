package com.lanvebex.licensing.authorization.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * This complexType represents identification of an IP range.
 * It may be expressed by range name, a range definition
 * or a cidr notation
 * 
 * <p>Java class for IPRangeIdent complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="IPRangeIdent">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.3DS.com/DSLS}NamedIdent">
 *       &lt;attribute name="range" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="cidr" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IPRangeIdent", namespace = "http://www.3DS.com/DSLS")
public class IPRangeIdent
    extends NamedIdent
{

    /**
     * The range may be identified by the inherited name, by a range, or in CIDR notation. Nothing
     * here enforces that exactly one form is used, so any combination is accepted, including none.
     */
    @XmlAttribute(name = "range")
    protected String range;
    @XmlAttribute(name = "cidr")
    protected String cidr;

    /**
     * Gets the value of the range property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRange() {
        return range;
    }

    /**
     * Sets the value of the range property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRange(String value) {
        this.range = value;
    }

    /**
     * Gets the value of the cidr property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCidr() {
        return cidr;
    }

    /**
     * Sets the value of the cidr property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCidr(String value) {
        this.cidr = value;
    }

}
