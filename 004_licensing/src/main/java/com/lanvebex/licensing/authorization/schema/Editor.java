package com.lanvebex.licensing.authorization.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Editor description.
 * 
 * Holds an optional authorization list, an optional basic authorization list,
 * a list of license models, and optional name and editorId attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Editor", namespace = "http://www.3DS.com/DSLS", propOrder = {
    "authorizationlist",
    "basicauthorizationlist",
    "model"
})
public class Editor {

    // A single optional element here, whereas Feature holds lists of authorization lists. Null
    // means the element is absent. propOrder writes it before basicauthorizationlist and the
    // models.
    @XmlElement(namespace = "http://www.3DS.com/DSLS")
    protected AuthorizationList authorizationlist;
    // Also a single element. A null value omits it from output.
    @XmlElement(namespace = "http://www.3DS.com/DSLS")
    protected BasicAuthorizationList basicauthorizationlist;
    // No wrapper element is declared, so each LicenseType is written as its own model element in
    // list order. required only affects a schema, so an empty list writes no model element.
    @XmlElement(namespace = "http://www.3DS.com/DSLS", required = true)
    protected List<LicenseType> model;
    // Both name and editorId are optional attributes. A null value is not written.
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "editorId")
    protected String editorId;

    /**
     * Gets the value of the authorizationlist property.
     * 
     * @return
     *     possible object is
     *     {@link AuthorizationList }
     *     
     */
    public AuthorizationList getAuthorizationlist()
    {
      return this.authorizationlist;
    }

    /**
     * Sets the value of the authorizationlist property.
     * 
     * @param value
     *     allowed object is
     *     {@link AuthorizationList }
     *     
     */
    public void setAuthorizationlist(AuthorizationList value)
    {
      this.authorizationlist = value;
    }

    /**
     * Gets the value of the basicauthorizationlist property.
     * 
     * @return
     *     possible object is
     *     {@link BasicAuthorizationList }
     *     
     */
    public BasicAuthorizationList getBasicauthorizationlist()
    {
      return this.basicauthorizationlist;
    }

    /**
     * Sets the value of the basicauthorizationlist property.
     * 
     * @param value
     *     allowed object is
     *     {@link BasicAuthorizationList }
     *     
     */
    public void setBasicauthorizationlist(BasicAuthorizationList value)
    {
      this.basicauthorizationlist = value;
    }

    /**
     * Gets the value of the model property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the model property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getModel().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link LicenseType }
     * 
     * 
     * @return
     *     The value of the model property.
     */
    public List<LicenseType> getModel()
    {
      // JAXB sets the field directly and leaves it null when no model element occurs. This getter
      // never returns null.
      if (this.model == null)
      {
        this.model = new ArrayList<>();
      }
      return this.model;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName()
    {
      return this.name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value)
    {
      this.name = value;
    }

    /**
     * Gets the value of the editorId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEditorId()
    {
      return this.editorId;
    }

    /**
     * Sets the value of the editorId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEditorId(String value)
    {
      this.editorId = value;
    }

}
