/*
 * JAXB root element ORION_PRO_S2000_KDL, bound to the matching object class from the Factory
 * singleton. The constructor passes id, name and region_id to BaseObject, and buildId uses the
 * same class.
 */
package com.pelrafen.itvclient.model;

import com.pelrafen.itvclient.model.base.Factory;
import com.pelrafen.itvclient.model.base.ObjectClass;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ORION_PRO_S2000_KDL")
public class OrionProS2kKDL extends BaseObject {
	public OrionProS2kKDL() { }

	public OrionProS2kKDL(String id, String name, String region_id) {
		super(Factory.getInstance().getObjectClass(ObjectClass.ORION_PRO_S2000_KDL), id, name, region_id);
	}

	public static String buildId(String objectId) {
		return BaseObject.buildId(
				Factory.getInstance().getObjectClass(ObjectClass.ORION_PRO_S2000_KDL),
				objectId);
	}
}
