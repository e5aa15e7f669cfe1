package com.lanvebex.licensing.authorization.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CompositeInnerRule.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="CompositeInnerRule">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}NMTOKEN">
 *     &lt;enumeration value="Allow"/>
 *     &lt;enumeration value="Deny"/>
 *     &lt;enumeration value="Reserve"/>
 *     &lt;enumeration value="Limit"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "CompositeInnerRule", namespace = "http://www.3DS.com/DSLS")
@XmlEnum
public enum CompositeInnerRule {

    /**
     * These constants cover the literals of both BasicRule and AdvancedRule. value() returns the
     * literal, not name(); for example, LIMIT gives "Limit".
     */
    @XmlEnumValue("Allow")
    ALLOW("Allow"),
    @XmlEnumValue("Deny")
    DENY("Deny"),
    @XmlEnumValue("Reserve")
    RESERVE("Reserve"),
    @XmlEnumValue("Limit")
    LIMIT("Limit");
    private final String value;

    CompositeInnerRule(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive against the four literals. Null or any other spelling
     * throws IllegalArgumentException with the input as message.
     */
    public static CompositeInnerRule fromValue(String v) {
        for (CompositeInnerRule c: CompositeInnerRule.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
