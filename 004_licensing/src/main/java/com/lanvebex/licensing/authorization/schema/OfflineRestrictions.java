package com.lanvebex.licensing.authorization.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This complexType lists all offline restrictions
 * 
 * <p>Java class for OfflineRestrictions complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="OfflineRestrictions">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element ref="{http://www.3DS.com/DSLS}basicauthorizationlist"/>
 *         &lt;element name="keyword" type="{http://www.w3.org/2001/XMLSchema}string" default=""/>
 *         &lt;element name="maxduration" type="{http://www.w3.org/2001/XMLSchema}int" default="-1"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OfflineRestrictions", namespace = "http://www.3DS.com/DSLS", propOrder = {
    "name",
    "basicauthorizationlist",
    "keyword",
    "maxduration"
})
public class OfflineRestrictions {

    // Elements are written in propOrder sequence: name, basicauthorizationlist, keyword, then
    // maxduration. Renaming a field needs the same change there. The schema requires name, but it
    // may still be null here.
    @XmlElement(namespace = "http://www.3DS.com/DSLS", required = true)
    protected String name;
    // A single list, unlike the lists in Feature. It is null when the element is absent.
    @XmlElement(namespace = "http://www.3DS.com/DSLS")
    protected BasicAuthorizationList basicauthorizationlist;
    // JAXB applies the empty default only when the keyword element is present but empty. When the
    // element is absent the field stays null, so readers may see either.
    @XmlElement(namespace = "http://www.3DS.com/DSLS", defaultValue = "")
    protected String keyword;
    // Boxed, so a missing element shows as null. The -1 default likewise applies only to an
    // element that is present but empty, so code must not assume -1 when it is missing.
    @XmlElement(namespace = "http://www.3DS.com/DSLS", defaultValue = "-1")
    protected Integer maxduration;

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the basicauthorizationlist property.
     * 
     * @return
     *     possible object is
     *     {@link BasicAuthorizationList }
     *     
     */
    public BasicAuthorizationList getBasicauthorizationlist() {
        return basicauthorizationlist;
    }

    /**
     * Sets the value of the basicauthorizationlist property.
     * 
     * @param value
     *     allowed object is
     *     {@link BasicAuthorizationList }
     *     
     */
    public void setBasicauthorizationlist(BasicAuthorizationList value) {
        this.basicauthorizationlist = value;
    }

    /**
     * Gets the value of the keyword property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getKeyword() {
        return keyword;
    }

    /**
     * Sets the value of the keyword property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setKeyword(String value) {
        this.keyword = value;
    }

    /**
     * Gets the value of the maxduration property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getMaxduration() {
        return maxduration;
    }

    /**
     * Sets the value of the maxduration property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setMaxduration(Integer value) {
        this.maxduration = value;
    }

}
