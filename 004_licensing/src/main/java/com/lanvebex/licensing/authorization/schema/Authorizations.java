package com.lanvebex.licensing.authorization.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.3DS.com/DSLS}users" minOccurs="0"/>
 *         &lt;element ref="{http://www.3DS.com/DSLS}usergroups" minOccurs="0"/>
 *         &lt;element ref="{http://www.3DS.com/DSLS}hosts" minOccurs="0"/>
 *         &lt;element ref="{http://www.3DS.com/DSLS}hostgroups" minOccurs="0"/>
 *         &lt;element ref="{http://www.3DS.com/DSLS}ipranges" minOccurs="0"/>
 *         &lt;element ref="{http://www.3DS.com/DSLS}iprangegroups" minOccurs="0"/>
 *         &lt;element ref="{http://www.3DS.com/DSLS}editor" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "users",
    "usergroups",
    "hosts",
    "hostgroups",
    "ipranges",
    "iprangegroups",
    "editor"
})
@XmlRootElement(name = "authorizations", namespace = "http://www.3DS.com/DSLS")
public class Authorizations {

    // This is the root element authorizations. Every child container is optional and maps to one
    // field. propOrder fixes the marshalled order as users, usergroups, hosts, hostgroups,
    // ipranges, iprangegroups and then the editor entries. A null container is left out of the
    // output, and its getter returns null rather than creating one, unlike the list getters.
    @XmlElement(namespace = "http://www.3DS.com/DSLS")
    protected Users users;
    // Null when the document has no usergroups element, so callers must check before reading its
    // members.
    @XmlElement(namespace = "http://www.3DS.com/DSLS")
    protected Usergroups usergroups;
    // Holds host definitions as NamedIdent entries, whereas host groups point at hosts through
    // RefIdent entries.
    @XmlElement(namespace = "http://www.3DS.com/DSLS")
    protected Hosts hosts;
    // Optional. Even when present it may hold zero host groups, because its list has minOccurs 0.
    @XmlElement(namespace = "http://www.3DS.com/DSLS")
    protected Hostgroups hostgroups;
    // IP range definitions use IPRangeIdent here, while IP range groups list RefIdent entries
    // instead.
    @XmlElement(namespace = "http://www.3DS.com/DSLS")
    protected Ipranges ipranges;
    // Stays null until it is set or unmarshalled from a document that contains iprangegroups.
    @XmlElement(namespace = "http://www.3DS.com/DSLS")
    protected Iprangegroups iprangegroups;
    // Holds any number of editor elements, all written after the six containers. List order is
    // document order.
    @XmlElement(namespace = "http://www.3DS.com/DSLS")
    protected List<Editor> editor;

    /**
     * Gets the value of the users property.
     * 
     * @return
     *     possible object is
     *     {@link Users }
     *     
     */
    public Users getUsers() {
        return users;
    }

    /**
     * Sets the value of the users property.
     * 
     * @param value
     *     allowed object is
     *     {@link Users }
     *     
     */
    public void setUsers(Users value) {
        // Passing null removes the users element from the next marshal.
        this.users = value;
    }

    /**
     * Gets the value of the usergroups property.
     * 
     * @return
     *     possible object is
     *     {@link Usergroups }
     *     
     */
    public Usergroups getUsergroups() {
        return usergroups;
    }

    /**
     * Sets the value of the usergroups property.
     * 
     * @param value
     *     allowed object is
     *     {@link Usergroups }
     *     
     */
    public void setUsergroups(Usergroups value) {
        this.usergroups = value;
    }

    /**
     * Gets the value of the hosts property.
     * 
     * @return
     *     possible object is
     *     {@link Hosts }
     *     
     */
    public Hosts getHosts() {
        return hosts;
    }

    /**
     * Sets the value of the hosts property.
     * 
     * @param value
     *     allowed object is
     *     {@link Hosts }
     *     
     */
    public void setHosts(Hosts value) {
        this.hosts = value;
    }

    /**
     * Gets the value of the hostgroups property.
     * 
     * @return
     *     possible object is
     *     {@link Hostgroups }
     *     
     */
    public Hostgroups getHostgroups() {
        return hostgroups;
    }

    /**
     * Sets the value of the hostgroups property.
     * 
     * @param value
     *     allowed object is
     *     {@link Hostgroups }
     *     
     */
    public void setHostgroups(Hostgroups value) {
        this.hostgroups = value;
    }

    /**
     * Gets the value of the ipranges property.
     * 
     * @return
     *     possible object is
     *     {@link Ipranges }
     *     
     */
    public Ipranges getIpranges() {
        return ipranges;
    }

    /**
     * Sets the value of the ipranges property.
     * 
     * @param value
     *     allowed object is
     *     {@link Ipranges }
     *     
     */
    public void setIpranges(Ipranges value) {
        this.ipranges = value;
    }

    /**
     * Gets the value of the iprangegroups property.
     * 
     * @return
     *     possible object is
     *     {@link Iprangegroups }
     *     
     */
    public Iprangegroups getIprangegroups() {
        return iprangegroups;
    }

    /**
     * Sets the value of the iprangegroups property.
     * 
     * @param value
     *     allowed object is
     *     {@link Iprangegroups }
     *     
     */
    public void setIprangegroups(Iprangegroups value) {
        this.iprangegroups = value;
    }

    /**
     * Gets the value of the editor property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the editor property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getEditor().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Editor }
     * 
     * 
     */
    public List<Editor> getEditor() {
        // Never returns null. A field left null marshals with no editor elements, the same as an
        // empty list.
        if (editor == null) {
            editor = new ArrayList<Editor>();
        }
        return this.editor;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{http://www.3DS.com/DSLS}hostgroup" maxOccurs="unbounded" minOccurs="0"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "hostgroup"
    })
    public static class Hostgroups {

        // Wrapper for the hostgroups element, and its list may be empty. Each entry is a
        // Hostgroup, which extends RefIdent and so carries the RefIdent fields plus a name and
        // host entries.
        @XmlElement(namespace = "http://www.3DS.com/DSLS")
        protected List<Hostgroup> hostgroup;

        /**
         * Gets the value of the hostgroup property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the hostgroup property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getHostgroup().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link Hostgroup }
         * 
         * 
         */
        public List<Hostgroup> getHostgroup() {
            // Created on demand, so callers never see null.
            if (hostgroup == null) {
                hostgroup = new ArrayList<Hostgroup>();
            }
            return this.hostgroup;
        }


        /**
         * <p>Java class for anonymous complex type.
         * 
         * <p>The following schema fragment specifies the expected content contained within this class.
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;extension base="{http://www.3DS.com/DSLS}RefIdent">
         *       &lt;sequence>
         *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *         &lt;element ref="{http://www.3DS.com/DSLS}host" maxOccurs="unbounded"/>
         *       &lt;/sequence>
         *     &lt;/extension>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "name",
            "host"
        })
        public static class Hostgroup
            extends RefIdent
        {

            // The schema requires a name for every group, but it is null on a new instance until
            // set.
            @XmlElement(namespace = "http://www.3DS.com/DSLS", required = true)
            protected String name;
            // The schema asks for at least one host here: maxOccurs is unbounded and no minOccurs
            // is given, so the minimum defaults to 1. A new instance still has none, so callers
            // must add one to get a group that meets the schema. Entries are RefIdent, not the
            // NamedIdent used in Hosts.
            @XmlElement(namespace = "http://www.3DS.com/DSLS", required = true)
            protected List<RefIdent> host;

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
             * Gets the value of the host property.
             * 
             * <p>
             * This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the host property.
             * 
             * <p>
             * For example, to add a new item, do as follows:
             * <pre>
             *    getHost().add(newItem);
             * </pre>
             * 
             * 
             * <p>
             * Objects of the following type(s) are allowed in the list
             * {@link RefIdent }
             * 
             * 
             */
            public List<RefIdent> getHost() {
                // Created lazily. Leaving the list empty yields a group with no host elements,
                // which is below the schema's minimum of one.
                if (host == null) {
                    host = new ArrayList<RefIdent>();
                }
                return this.host;
            }

        }

    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{http://www.3DS.com/DSLS}host" maxOccurs="unbounded" minOccurs="0"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "host"
    })
    public static class Hosts {

        // Wrapper for the hosts element. Entries are NamedIdent definitions, and the list may be
        // empty because of minOccurs 0.
        @XmlElement(namespace = "http://www.3DS.com/DSLS")
        protected List<NamedIdent> host;

        /**
         * Gets the value of the host property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the host property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getHost().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link NamedIdent }
         * 
         * 
         */
        public List<NamedIdent> getHost() {
            // Never null to callers. An untouched field marshals like an empty list.
            if (host == null) {
                host = new ArrayList<NamedIdent>();
            }
            return this.host;
        }

    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{http://www.3DS.com/DSLS}iprangegroup" maxOccurs="unbounded" minOccurs="0"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "iprangegroup"
    })
    public static class Iprangegroups {

        // Wrapper for iprangegroups. It holds zero or more Iprangegroup entries, each a RefIdent
        // subclass that adds a name and iprange entries.
        @XmlElement(namespace = "http://www.3DS.com/DSLS")
        protected List<Iprangegroup> iprangegroup;

        /**
         * Gets the value of the iprangegroup property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the iprangegroup property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getIprangegroup().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link Iprangegroup }
         * 
         * 
         */
        public List<Iprangegroup> getIprangegroup() {
            // Created on demand, so callers can add to it directly.
            if (iprangegroup == null) {
                iprangegroup = new ArrayList<Iprangegroup>();
            }
            return this.iprangegroup;
        }


        /**
         * <p>Java class for anonymous complex type.
         * 
         * <p>The following schema fragment specifies the expected content contained within this class.
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;extension base="{http://www.3DS.com/DSLS}RefIdent">
         *       &lt;sequence>
         *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *         &lt;element ref="{http://www.3DS.com/DSLS}iprange" maxOccurs="unbounded"/>
         *       &lt;/sequence>
         *     &lt;/extension>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "name",
            "iprange"
        })
        public static class Iprangegroup
            extends RefIdent
        {

            // The schema requires this name, but it is null until set on a new instance.
            @XmlElement(namespace = "http://www.3DS.com/DSLS", required = true)
            protected String name;
            // The schema requires at least one iprange (the default minOccurs of 1), yet a new
            // group starts with none. Entries are RefIdent, not the IPRangeIdent used in Ipranges.
            @XmlElement(namespace = "http://www.3DS.com/DSLS", required = true)
            protected List<RefIdent> iprange;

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
             * Gets the value of the iprange property.
             * 
             * <p>
             * This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the iprange property.
             * 
             * <p>
             * For example, to add a new item, do as follows:
             * <pre>
             *    getIprange().add(newItem);
             * </pre>
             * 
             * 
             * <p>
             * Objects of the following type(s) are allowed in the list
             * {@link RefIdent }
             * 
             * 
             */
            public List<RefIdent> getIprange() {
                // Created lazily. Leaving the list empty yields a group with no iprange elements,
                // under the schema minimum of one.
                if (iprange == null) {
                    iprange = new ArrayList<RefIdent>();
                }
                return this.iprange;
            }

        }

    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{http://www.3DS.com/DSLS}iprange" maxOccurs="unbounded" minOccurs="0"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "iprange"
    })
    public static class Ipranges {

        // Wrapper for ipranges. It holds zero or more IPRangeIdent entries in document order.
        @XmlElement(namespace = "http://www.3DS.com/DSLS")
        protected List<IPRangeIdent> iprange;

        /**
         * Gets the value of the iprange property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the iprange property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getIprange().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link IPRangeIdent }
         * 
         * 
         */
        public List<IPRangeIdent> getIprange() {
            // Never null to callers, because it is allocated on first call.
            if (iprange == null) {
                iprange = new ArrayList<IPRangeIdent>();
            }
            return this.iprange;
        }

    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{http://www.3DS.com/DSLS}usergroup" maxOccurs="unbounded" minOccurs="0"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "usergroup"
    })
    public static class Usergroups {

        // Wrapper for usergroups. It holds zero or more Usergroup entries, each a RefIdent
        // subclass that adds a name and user entries.
        @XmlElement(namespace = "http://www.3DS.com/DSLS")
        protected List<Usergroup> usergroup;

        /**
         * Gets the value of the usergroup property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the usergroup property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getUsergroup().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link Usergroup }
         * 
         * 
         */
        public List<Usergroup> getUsergroup() {
            // Created on demand, so callers never see null.
            if (usergroup == null) {
                usergroup = new ArrayList<Usergroup>();
            }
            return this.usergroup;
        }


        /**
         * <p>Java class for anonymous complex type.
         * 
         * <p>The following schema fragment specifies the expected content contained within this class.
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;extension base="{http://www.3DS.com/DSLS}RefIdent">
         *       &lt;sequence>
         *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *         &lt;element ref="{http://www.3DS.com/DSLS}user" maxOccurs="unbounded"/>
         *       &lt;/sequence>
         *     &lt;/extension>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "name",
            "user"
        })
        public static class Usergroup
            extends RefIdent
        {

            // The schema requires this name, but it is null until set on a new instance.
            @XmlElement(namespace = "http://www.3DS.com/DSLS", required = true)
            protected String name;
            // The schema minimum is one user (no minOccurs is given, so it defaults to 1), but a
            // new group starts empty. Entries are RefIdent, unlike the NamedIdent entries held by
            // Users.
            @XmlElement(namespace = "http://www.3DS.com/DSLS", required = true)
            protected List<RefIdent> user;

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
             * Gets the value of the user property.
             * 
             * <p>
             * This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the user property.
             * 
             * <p>
             * For example, to add a new item, do as follows:
             * <pre>
             *    getUser().add(newItem);
             * </pre>
             * 
             * 
             * <p>
             * Objects of the following type(s) are allowed in the list
             * {@link RefIdent }
             * 
             * 
             */
            public List<RefIdent> getUser() {
                // Created lazily. An empty list yields a group with no user elements, under the
                // schema minimum of one.
                if (user == null) {
                    user = new ArrayList<RefIdent>();
                }
                return this.user;
            }

        }

    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{http://www.3DS.com/DSLS}user" maxOccurs="unbounded" minOccurs="0"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "user"
    })
    public static class Users {

        // Wrapper for users. It holds zero or more NamedIdent definitions in document order.
        @XmlElement(namespace = "http://www.3DS.com/DSLS")
        protected List<NamedIdent> user;

        /**
         * Gets the value of the user property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the user property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getUser().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link NamedIdent }
         * 
         * 
         */
        public List<NamedIdent> getUser() {
            // Never null to callers. An untouched field marshals like an empty list.
            if (user == null) {
                user = new ArrayList<NamedIdent>();
            }
            return this.user;
        }

    }

}
