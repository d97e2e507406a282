package com.pelrafen.ApiBg.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="PingTimeout" type="{http://www.w3.org/2001/XMLSchema}unsignedInt"/>
 *         &lt;element name="MainHost" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Login" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Password" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ApiBgEventMatch" maxOccurs="unbounded">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="ProductObjectName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                   &lt;element name="ProductObjectIds" minOccurs="0">
 *                     &lt;complexType>
 *                       &lt;complexContent>
 *                         &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                           &lt;sequence>
 *                             &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *                           &lt;/sequence>
 *                         &lt;/restriction>
 *                       &lt;/complexContent>
 *                     &lt;/complexType>
 *                   &lt;/element>
 *                   &lt;element name="ProductEventName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                   &lt;element name="ApiBgEventCode" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                   &lt;element name="Shapes" type="{http://www.w3.org/2001/XMLSchema}unsignedByte" minOccurs="0"/>
 *                   &lt;element name="Picture" type="{http://www.w3.org/2001/XMLSchema}unsignedByte" minOccurs="0"/>
 *                   &lt;element name="ParamMatch" maxOccurs="unbounded" minOccurs="0">
 *                     &lt;complexType>
 *                       &lt;complexContent>
 *                         &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                           &lt;sequence>
 *                             &lt;element name="ProductEventParamName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                             &lt;element name="ApiBgEventParamCode" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                           &lt;/sequence>
 *                         &lt;/restriction>
 *                       &lt;/complexContent>
 *                     &lt;/complexType>
 *                   &lt;/element>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "pingTimeout",
        "mainHost",
        "login",
        "password",
        "apiBgEventMatch"
})
@XmlRootElement(name = "ApiBgEventsConfiguration")
public class ApiBgEventsConfiguration {

    // PingTimeout is xs:unsignedInt, so it is kept in a long: values up to 4294967295 do not fit
    // an int. Being primitive, it reads 0 when the element is absent.
    @XmlElement(name = "PingTimeout")
    @XmlSchemaType(name = "unsignedInt")
    protected long pingTimeout;
    // required=true affects schema generation and validation only. Plain unmarshalling still
    // leaves the field null when the element is missing.
    @XmlElement(name = "MainHost", required = true)
    protected String mainHost;
    // Read as-is from the XML, like password. No check for an empty value is made here.
    @XmlElement(name = "Login", required = true)
    protected String login;
    // Password is held as plain text exactly as it appears in the configuration file.
    @XmlElement(name = "Password", required = true)
    protected String password;
    // The schema asks for at least one ApiBgEventMatch. Element order in the XML must follow
    // propOrder.
    @XmlElement(name = "ApiBgEventMatch", required = true)
    protected List<ApiBgEventsConfiguration.ApiBgEventMatch> apiBgEventMatch;

    /**
     * Gets the value of the pingTimeout property.
     */
    public long getPingTimeout() {
        // Zero means either an explicit 0 or a missing element. The two cannot be told apart here.
        return pingTimeout;
    }

    /**
     * Sets the value of the pingTimeout property.
     */
    public void setPingTimeout(long value) {
        this.pingTimeout = value;
    }

    /**
     * Gets the value of the mainHost property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getMainHost() {
        return mainHost;
    }

    /**
     * Sets the value of the mainHost property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setMainHost(String value) {
        this.mainHost = value;
    }

    /**
     * Gets the value of the login property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getLogin() {
        return login;
    }

    /**
     * Sets the value of the login property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLogin(String value) {
        this.login = value;
    }

    /**
     * Gets the value of the password property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the value of the password property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPassword(String value) {
        this.password = value;
    }

    /**
     * Gets the value of the apiBgEventMatch property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the apiBgEventMatch property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <p/>
     * <pre>
     *    getApiBgEventMatch().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link ApiBgEventsConfiguration.ApiBgEventMatch }
     */
    public List<ApiBgEventsConfiguration.ApiBgEventMatch> getApiBgEventMatch() {
        // Created on first access, so a configuration without matches yields an empty list, never
        // null. With field access, JAXB fills the field directly while unmarshalling.
        if (apiBgEventMatch == null) {
            apiBgEventMatch = new ArrayList<ApiBgEventsConfiguration.ApiBgEventMatch>();
        }
        return this.apiBgEventMatch;
    }

    /**
     * <p>Java class for anonymous complex type.
     * <p/>
     * <p>The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="ProductObjectName" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *         &lt;element name="ProductObjectIds" minOccurs="0">
     *           &lt;complexType>
     *             &lt;complexContent>
     *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *                 &lt;sequence>
     *                   &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
     *                 &lt;/sequence>
     *               &lt;/restriction>
     *             &lt;/complexContent>
     *           &lt;/complexType>
     *         &lt;/element>
     *         &lt;element name="ProductEventName" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *         &lt;element name="ApiBgEventCode" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *         &lt;element name="Shapes" type="{http://www.w3.org/2001/XMLSchema}unsignedByte" minOccurs="0"/>
     *         &lt;element name="Picture" type="{http://www.w3.org/2001/XMLSchema}unsignedByte" minOccurs="0"/>
     *         &lt;element name="ParamMatch" maxOccurs="unbounded" minOccurs="0">
     *           &lt;complexType>
     *             &lt;complexContent>
     *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *                 &lt;sequence>
     *                   &lt;element name="ProductEventParamName" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *                   &lt;element name="ApiBgEventParamCode" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *                 &lt;/sequence>
     *               &lt;/restriction>
     *             &lt;/complexContent>
     *           &lt;/complexType>
     *         &lt;/element>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "productObjectName",
            "productObjectIds",
            "productEventName",
            "apiBgEventCode",
            "shapes",
            "picture",
            "paramMatch"
    })
    public static class ApiBgEventMatch {

        // Each ApiBgEventMatch maps one product object and event to an ApiBg event code. Optional
        // ids, shape and picture flags, and parameter mappings refine it.
        @XmlElement(name = "ProductObjectName", required = true)
        protected String productObjectName;
        // Optional element. The field stays null when it is absent, unlike the list getters, which
        // never return null.
        @XmlElement(name = "ProductObjectIds")
        protected ApiBgEventsConfiguration.ApiBgEventMatch.ProductObjectIds productObjectIds;
        // Required by the schema, but null after unmarshalling when the element is missing.
        @XmlElement(name = "ProductEventName", required = true)
        protected String productEventName;
        @XmlElement(name = "ApiBgEventCode", required = true)
        protected String apiBgEventCode;
        // xs:unsignedByte ranges 0..255, which does not fit a signed byte (-128..127), hence
        // Short. Null when the element is absent.
        @XmlElement(name = "Shapes")
        @XmlSchemaType(name = "unsignedByte")
        protected Short shapes;
        // Same range and null rule as shapes.
        @XmlElement(name = "Picture")
        @XmlSchemaType(name = "unsignedByte")
        protected Short picture;
        // Zero or more ParamMatch entries. Read through getParamMatch so an absent element gives
        // an empty list.
        @XmlElement(name = "ParamMatch")
        protected List<ApiBgEventsConfiguration.ApiBgEventMatch.ParamMatch> paramMatch;

        /**
         * Gets the value of the productObjectName property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getProductObjectName() {
            return productObjectName;
        }

        /**
         * Sets the value of the productObjectName property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setProductObjectName(String value) {
            this.productObjectName = value;
        }

        /**
         * Gets the value of the productObjectIds property.
         *
         * @return possible object is
         * {@link ApiBgEventsConfiguration.ApiBgEventMatch.ProductObjectIds }
         */
        public ApiBgEventsConfiguration.ApiBgEventMatch.ProductObjectIds getProductObjectIds() {
            // May return null when ProductObjectIds is not in the XML. Check it before calling
            // getId.
            return productObjectIds;
        }

        /**
         * Sets the value of the productObjectIds property.
         *
         * @param value allowed object is
         *              {@link ApiBgEventsConfiguration.ApiBgEventMatch.ProductObjectIds }
         */
        public void setProductObjectIds(ApiBgEventsConfiguration.ApiBgEventMatch.ProductObjectIds value) {
            this.productObjectIds = value;
        }

        /**
         * Gets the value of the productEventName property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getProductEventName() {
            return productEventName;
        }

        /**
         * Sets the value of the productEventName property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setProductEventName(String value) {
            this.productEventName = value;
        }

        /**
         * Gets the value of the apiBgEventCode property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getApiBgEventCode() {
            return apiBgEventCode;
        }

        /**
         * Sets the value of the apiBgEventCode property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setApiBgEventCode(String value) {
            this.apiBgEventCode = value;
        }

        /**
         * Gets the value of the shapes property.
         *
         * @return possible object is
         * {@link Short }
         */
        public Short getShapes() {
            // Null when Shapes is absent. Unboxing to short then throws NullPointerException.
            return shapes;
        }

        /**
         * Sets the value of the shapes property.
         *
         * @param value allowed object is
         *              {@link Short }
         */
        public void setShapes(Short value) {
            // No range check here. A value outside 0..255 is stored and written, but fails schema
            // validation.
            this.shapes = value;
        }

        /**
         * Gets the value of the picture property.
         *
         * @return possible object is
         * {@link Short }
         */
        public Short getPicture() {
            // Null when Picture is absent. Unboxing to short then throws NullPointerException.
            return picture;
        }

        /**
         * Sets the value of the picture property.
         *
         * @param value allowed object is
         *              {@link Short }
         */
        public void setPicture(Short value) {
            // No range check. Values outside 0..255 fail schema validation, not this setter.
            this.picture = value;
        }

        /**
         * Gets the value of the paramMatch property.
         * <p/>
         * <p/>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the paramMatch property.
         * <p/>
         * <p/>
         * For example, to add a new item, do as follows:
         * <p/>
         * <pre>
         *    getParamMatch().add(newItem);
         * </pre>
         * <p/>
         * <p/>
         * <p/>
         * Objects of the following type(s) are allowed in the list
         * {@link ApiBgEventsConfiguration.ApiBgEventMatch.ParamMatch }
         */
        public List<ApiBgEventsConfiguration.ApiBgEventMatch.ParamMatch> getParamMatch() {
            // Lazily created, so the result is never null and additions go straight into this
            // object.
            if (paramMatch == null) {
                paramMatch = new ArrayList<ApiBgEventsConfiguration.ApiBgEventMatch.ParamMatch>();
            }
            return this.paramMatch;
        }

        /**
         * <p>Java class for anonymous complex type.
         * <p/>
         * <p>The following schema fragment specifies the expected content contained within this class.
         * <p/>
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;sequence>
         *         &lt;element name="ProductEventParamName" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *         &lt;element name="ApiBgEventParamCode" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *       &lt;/sequence>
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
                "productEventParamName",
                "apiBgEventParamCode"
        })
        public static class ParamMatch {

            // Each ParamMatch maps one product event parameter name to the ApiBg parameter code it
            // is sent under.
            @XmlElement(name = "ProductEventParamName", required = true)
            protected String productEventParamName;
            // Required by the schema; null after unmarshalling if missing.
            @XmlElement(name = "ApiBgEventParamCode", required = true)
            protected String apiBgEventParamCode;

            /**
             * Gets the value of the productEventParamName property.
             *
             * @return possible object is
             * {@link String }
             */
            public String getProductEventParamName() {
                return productEventParamName;
            }

            /**
             * Sets the value of the productEventParamName property.
             *
             * @param value allowed object is
             *              {@link String }
             */
            public void setProductEventParamName(String value) {
                this.productEventParamName = value;
            }

            /**
             * Gets the value of the apiBgEventParamCode property.
             *
             * @return possible object is
             * {@link String }
             */
            public String getApiBgEventParamCode() {
                return apiBgEventParamCode;
            }

            /**
             * Sets the value of the apiBgEventParamCode property.
             *
             * @param value allowed object is
             *              {@link String }
             */
            public void setApiBgEventParamCode(String value) {
                this.apiBgEventParamCode = value;
            }
        }

        /**
         * <p>Java class for anonymous complex type.
         * <p/>
         * <p>The following schema fragment specifies the expected content contained within this class.
         * <p/>
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;sequence>
         *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
         *       &lt;/sequence>
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
                "id"
        })
        public static class ProductObjectIds {

            // The schema asks for at least one id when ProductObjectIds is present. Duplicates are
            // not rejected.
            @XmlElement(required = true)
            protected List<String> id;

            /**
             * Gets the value of the id property.
             * <p/>
             * <p/>
             * This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the id property.
             * <p/>
             * <p/>
             * For example, to add a new item, do as follows:
             * <p/>
             * <pre>
             *    getId().add(newItem);
             * </pre>
             * <p/>
             * <p/>
             * <p/>
             * Objects of the following type(s) are allowed in the list
             * {@link String }
             */
            public List<String> getId() {
                // Created on first access. An empty ProductObjectIds element gives an empty list,
                // not null.
                if (id == null) {
                    id = new ArrayList<String>();
                }
                return this.id;
            }
        }

    }

}
