package com.lanvebex.licensing.authorization.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ModelXmlType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="ModelXmlType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="ConcurrentUser"/>
 *     &lt;enumeration value="NamedUser"/>
 *     &lt;enumeration value="Token"/>
 *     &lt;enumeration value="Site"/>
 *     &lt;enumeration value="Credit"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ModelXmlType", namespace = "http://www.3DS.com/DSLS")
@XmlEnum
public enum ModelXmlType {

    /**
     * The constant names differ from the XML text. The XmlEnumValue and the constructor argument
     * must stay identical, because fromValue matches on the latter.
     */
    @XmlEnumValue("ConcurrentUser")
    CONCURRENT_USER("ConcurrentUser"),
    @XmlEnumValue("NamedUser")
    NAMED_USER("NamedUser"),
    @XmlEnumValue("Token")
    TOKEN("Token"),
    @XmlEnumValue("Site")
    SITE("Site"),
    @XmlEnumValue("Credit")
    CREDIT("Credit");
    private final String value;

    ModelXmlType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ModelXmlType fromValue(String v) {
        for (ModelXmlType c: ModelXmlType.values()) {
            // The comparison is exact and case-sensitive, so "token" fails. Null or unknown text
            // throws IllegalArgumentException carrying that text.
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
