/*
 * JAXB root element ORION_PRO_ZONE_S2000_KDL, tied to the same-named object class from the
 * Factory. The constructor forwards region_id to BaseObject.
 */
package com.pelrafen.itvclient.model;

import com.pelrafen.itvclient.model.base.Factory;
import com.pelrafen.itvclient.model.base.ObjectClass;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ORION_PRO_ZONE_S2000_KDL")
public class OrionProS2kKDLZone extends BaseObject {
	public OrionProS2kKDLZone() { }

	public OrionProS2kKDLZone(String id, String name, String region_id) {
		super(Factory.getInstance().getObjectClass(ObjectClass.ORION_PRO_ZONE_S2000_KDL), id, name, region_id);
	}

	public static String buildId(String objectId) {
		return BaseObject.buildId(
				Factory.getInstance().getObjectClass(ObjectClass.ORION_PRO_ZONE_S2000_KDL),
				objectId);
	}

    /**
     * Shows only id and name, e.g. "OrionProS2kKDLZone {id : 2, name : B}".
     */
    @Override
	public
	String toString() {
		return "OrionProS2kKDLZone {" +
				"id : " + getId() + ", " +
				"name : " + getName() + '}';
	}
}
