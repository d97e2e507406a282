/*
 * JAXB root element MACRO. Both the two-argument constructor and buildId bind the object to the
 * MACRO object class taken from the Factory singleton.
 */
package com.pelrafen.itvclient.model;

import com.pelrafen.itvclient.model.base.Factory;
import com.pelrafen.itvclient.model.base.ObjectClass;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "MACRO")
public class Macro extends BaseObject {
	public Macro() { }

	public Macro(String id, String name) {
		super(Factory.getInstance().getObjectClass(ObjectClass.MACRO), id, name);
	}

	public static String buildId(String objectId) {
		return BaseObject.buildId(
			Factory.getInstance().getObjectClass(ObjectClass.MACRO),
			objectId);
	}
}
