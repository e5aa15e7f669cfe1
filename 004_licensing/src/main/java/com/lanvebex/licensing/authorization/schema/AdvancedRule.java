package com.lanvebex.licensing.authorization.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AdvancedRule.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="AdvancedRule">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}NMTOKEN">
 *     &lt;enumeration value="Reserve"/>
 *     &lt;enumeration value="Limit"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "AdvancedRule", namespace = "http://www.3DS.com/DSLS")
@XmlEnum
public enum AdvancedRule {

    /**
     * Each constant carries its XML literal, and value() returns that literal rather than name().
     * For example, RESERVE gives "Reserve".
     */
    @XmlEnumValue("Reserve")
    RESERVE("Reserve"),
    @XmlEnumValue("Limit")
    LIMIT("Limit");
    private final String value;

    AdvancedRule(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching on the literal is exact and case-sensitive. "reserve" or null matches nothing, and
     * the input becomes the IllegalArgumentException message.
     */
    public static AdvancedRule fromValue(String v) {
        for (AdvancedRule c: AdvancedRule.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
