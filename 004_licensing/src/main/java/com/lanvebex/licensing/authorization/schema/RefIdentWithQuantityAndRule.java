package com.lanvebex.licensing.authorization.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for RefIdentWithQuantityAndRule complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this
 * class.
 * 
 * <pre>
 * &lt;complexType name="RefIdentWithQuantityAndRule">
 *   &lt;simpleContent>
 *     &lt;extension base="{http://www.3DS.com/DSLS}RefIdentWithQuantity">
 *       &lt;attribute name="rule" use="required" type="{}AdvancedRule" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RefIdentWithQuantityAndRule", namespace = "http://www.3DS.com/DSLS")
public class RefIdentWithQuantityAndRule
    extends RefIdentWithQuantity
{

    /**
     * The schema fragment gives this attribute the type AdvancedRule in no namespace. Unlike id
     * and quantity it is a reference, so it stays null until set, and JAXB then writes no rule
     * attribute.
     */
    @XmlAttribute(name = "rule", required = true)
    protected AdvancedRule rule;

    /**
     * Gets the value of the rule property.
     * 
     * @return
     *     possible object is
     *     {@link AdvancedRule }
     *     
     */
    public AdvancedRule getRule() {
        return rule;
    }

    /**
     * Sets the value of the rule property.
     * 
     */
    public void setRule(AdvancedRule value) {
        this.rule = value;
    }

}
