package com.pelrafen.ApiBg.model;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in this package.
 * <p/>
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes
     */
    public ObjectFactory() {
    }

    /**
     * Create a new ApiBgEventsConfiguration object
     */
    public ApiBgEventsConfiguration createApiBgEventsConfiguration() {
        // JAXB finds this @XmlRegistry class when a context is built for the package. Each method
        // returns a new, empty instance.
        return new ApiBgEventsConfiguration();
    }

    /**
     * Create a new ApiBgEventsConfiguration.ApiBgEventMatch object
     */
    public ApiBgEventsConfiguration.ApiBgEventMatch createApiBgEventsConfigurationApiBgEventMatch() {
        // Fields start null. Lists are created on the first call to their getter.
        return new ApiBgEventsConfiguration.ApiBgEventMatch();
    }

    /**
     * Create a new ApiBgEventsConfiguration.ApiBgEventMatch.ProductObjectIds object
     */
    public ApiBgEventsConfiguration.ApiBgEventMatch.ProductObjectIds createApiBgEventsConfigurationApiBgEventMatchProductObjectIds() {
        // The id list is empty until getId is first called and items are added.
        return new ApiBgEventsConfiguration.ApiBgEventMatch.ProductObjectIds();
    }

    /**
     * Create a new ApiBgEventsConfiguration.ApiBgEventMatch.ParamMatch object
     */
    public ApiBgEventsConfiguration.ApiBgEventMatch.ParamMatch createApiBgEventsConfigurationApiBgEventMatchParamMatch() {
        // Both codes start null. Set them before marshalling, as the schema requires them.
        return new ApiBgEventsConfiguration.ApiBgEventMatch.ParamMatch();
    }

}
