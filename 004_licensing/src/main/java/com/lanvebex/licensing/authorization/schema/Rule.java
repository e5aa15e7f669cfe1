/*
 * Maps the schema's rule keywords to enum constants and back, with value() giving the XML text and
 * fromValue() parsing it.
 */
package com.lanvebex.licensing.authorization.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Rule", namespace = "http://www.3DS.com/DSLS")
@XmlEnum
public enum Rule {

	@XmlEnumValue("Allow")
	ALLOW("Allow"), @XmlEnumValue("Deny")
	DENY("Deny"), @XmlEnumValue("Reserve")
	RESERVE("Reserve"), @XmlEnumValue("Limit")
	LIMIT("Limit");
	private final String value;

	Rule(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Matching is exact and case-sensitive, so "allow" or null matches no constant and throws
	 * IllegalArgumentException.
	 */
	public static Rule fromValue(String v) {
		for (Rule c : Rule.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
