package com.lanvebex.licensing.authorization.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RefIdentWithQuantityOpt", namespace = "http://www.3DS.com/DSLS")
public class RefIdentWithQuantityOpt extends RefIdent {

	/**
	 * Boxed so that "not set" differs from any number; a null value leaves the attribute out of
	 * the XML.
	 */
	@XmlAttribute(name = "quantity")
	@XmlSchemaType(name = "unsignedInt")
	protected Long quantity;

	/**
	 * Create a new RefIdentWithQuantityOpt instance.
	 * 
	 */
	public RefIdentWithQuantityOpt() {
	}

	/**
	 * Returns the quantity value, 1 when it is not set.
	 * 
	 */
	public long getQuantity() {
		if (quantity == null) {
			return 1;
		} else {
			return quantity;
		}
	}

	/**
	 * Set a new quantity value.
	 * 
	 */
	public void setQuantity(Long value) {
		// Passing null clears the attribute, so getQuantity reads 1 again.
		quantity = value;
	}

}
