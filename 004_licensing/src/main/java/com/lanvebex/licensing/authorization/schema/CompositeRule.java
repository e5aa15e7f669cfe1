package com.lanvebex.licensing.authorization.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CompositeRule.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="CompositeRule">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}NMTOKEN">
 *     &lt;enumeration value="Composite"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "CompositeRule", namespace = "http://www.3DS.com/DSLS")
@XmlEnum
public enum CompositeRule {

    /**
     * There is a single literal, "Composite", and value() returns it rather than the constant
     * name.
     */
    @XmlEnumValue("Composite")
    COMPOSITE("Composite");
    private final String value;

    CompositeRule(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Only the exact string "Composite" matches. Null, "composite" or anything else throws
     * IllegalArgumentException.
     */
    public static CompositeRule fromValue(String v) {
        for (CompositeRule c: CompositeRule.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
