/*
 * JAXB root element CUSTOM, tied to the CUSTOM_OBJECT object class from the Factory. The
 * constructor and buildId both delegate to BaseObject with that class.
 */
package com.pelrafen.itvclient.model;

import com.pelrafen.itvclient.model.base.Factory;
import com.pelrafen.itvclient.model.base.ObjectClass;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="CUSTOM")
public class ObjectCustom extends BaseObject {
	public ObjectCustom() { }

	public ObjectCustom(String id, String name) {
		super(Factory.getInstance().getObjectClass(ObjectClass.CUSTOM_OBJECT), id, name);
	}

	public static String buildId(String objectId) {
		return BaseObject.buildId(
			Factory.getInstance().getObjectClass(ObjectClass.CUSTOM_OBJECT),
			objectId);
	}
}
