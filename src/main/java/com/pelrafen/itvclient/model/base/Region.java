package com.pelrafen.itvclient.model.base;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A region that objects belong to. Named in BaseObject's XmlSeeAlso; objects carry the region's
 * id and name themselves.
 */
@XmlRootElement
public class Region {
}
