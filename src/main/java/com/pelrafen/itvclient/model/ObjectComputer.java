/*
 * JAXB root element SLAVE. The constructor and buildId both use the SLAVE object class from the
 * Factory singleton, and the empty constructor lets JAXB create instances.
 */
package com.pelrafen.itvclient.model;

import com.pelrafen.itvclient.model.base.Factory;
import com.pelrafen.itvclient.model.base.ObjectClass;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SLAVE")
public class ObjectComputer extends BaseObject {
	public ObjectComputer() { }

	public ObjectComputer(String id, String name) {
		super(Factory.getInstance().getObjectClass(ObjectClass.SLAVE), id, name);
	}

	public static String buildId(String objectId) {
		return BaseObject.buildId(
			Factory.getInstance().getObjectClass(ObjectClass.SLAVE),
			objectId);
	}
}
