/*
 * JAXB root element ORION_PRO_RELAY_UO_4S, bound to the same-named object class from the Factory.
 * The constructor forwards region_id to BaseObject, and buildId uses that class too.
 */
package com.pelrafen.itvclient.model;

import com.pelrafen.itvclient.model.base.Factory;
import com.pelrafen.itvclient.model.base.ObjectClass;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ORION_PRO_RELAY_UO_4S")
public class OrionProUo4sRelay extends BaseObject {
	public OrionProUo4sRelay() { }

	public OrionProUo4sRelay(String id, String name, String region_id) {
		super(Factory.getInstance().getObjectClass(ObjectClass.ORION_PRO_RELAY_UO_4S), id, name, region_id);
	}

	public static String buildId(String objectId) {
		return BaseObject.buildId(
				Factory.getInstance().getObjectClass(ObjectClass.ORION_PRO_RELAY_UO_4S),
				objectId);
	}
}
