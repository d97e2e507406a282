/*
 * JAXB root element ORION_PRO_PULT, bound to the ORION_PRO_PULT object class from the Factory. The
 * constructor forwards id, name and region_id to BaseObject, and buildId reuses the same class.
 */
package com.pelrafen.itvclient.model;

import com.pelrafen.itvclient.model.base.Factory;
import com.pelrafen.itvclient.model.base.ObjectClass;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ORION_PRO_PULT")
public class OrionProPult extends BaseObject {
	public OrionProPult() { }

	public OrionProPult(String id, String name, String region_id) {
		super(Factory.getInstance().getObjectClass(ObjectClass.ORION_PRO_PULT), id, name, region_id);
	}

	public static String buildId(String objectId) {
		return BaseObject.buildId(
				Factory.getInstance().getObjectClass(ObjectClass.ORION_PRO_PULT),
				objectId);
	}
}
