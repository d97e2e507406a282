/*
 * JAXB root element ORION_PRO_ZONE_SIGNAL_20. The constructor and buildId both take the matching
 * object class from the Factory singleton, and the constructor passes region_id on to BaseObject.
 */
package com.pelrafen.itvclient.model;

import com.pelrafen.itvclient.model.base.Factory;
import com.pelrafen.itvclient.model.base.ObjectClass;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ORION_PRO_ZONE_SIGNAL_20")
public class OrionProSignal20Zone extends BaseObject {
	public OrionProSignal20Zone() { }

	public OrionProSignal20Zone(String id, String name, String region_id) {
		super(Factory.getInstance().getObjectClass(ObjectClass.ORION_PRO_ZONE_SIGNAL_20), id, name, region_id);
	}

	public static String buildId(String objectId) {
		return BaseObject.buildId(
				Factory.getInstance().getObjectClass(ObjectClass.ORION_PRO_ZONE_SIGNAL_20),
				objectId);
	}
}
