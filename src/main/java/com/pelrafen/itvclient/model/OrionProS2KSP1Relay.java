/*
 * JAXB root element ORION_PRO_RELAY_S2000_SP1, tied to the ORION_PRO_RELAY_S2000_SP1_ID object
 * class from the Factory. The constructor also carries region_id into BaseObject.
 */
package com.pelrafen.itvclient.model;

import com.pelrafen.itvclient.model.base.Factory;
import com.pelrafen.itvclient.model.base.ObjectClass;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ORION_PRO_RELAY_S2000_SP1")
public class OrionProS2KSP1Relay extends BaseObject {
	public OrionProS2KSP1Relay() { }

	public OrionProS2KSP1Relay(String id, String name, String region_id) {
		super(Factory.getInstance().getObjectClass(ObjectClass.ORION_PRO_RELAY_S2000_SP1_ID), id, name, region_id);
	}

	public static String buildId(String objectId) {
		return BaseObject.buildId(
				Factory.getInstance().getObjectClass(ObjectClass.ORION_PRO_RELAY_S2000_SP1_ID),
				objectId);
	}

    /**
     * Prints only id and name under the label ReleS2KSP1, e.g. "ReleS2KSP1 {id : 4, name : A}".
     */
    @Override
	public
	String toString() {
		return "ReleS2KSP1 {" +
				"id : " + getId() + ", " +
				"name : " + getName() + '}';
	}
}
