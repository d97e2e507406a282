/*
 * JAXB root element GRAY, bound to the RAY_ID object class from the Factory singleton. The
 * constructor also forwards region_id to BaseObject.
 */
package com.pelrafen.itvclient.model;

import com.pelrafen.itvclient.model.base.Factory;
import com.pelrafen.itvclient.model.base.ObjectClass;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GRAY")
public class Ray extends BaseObject {
	public Ray() { }

	public Ray(String id, String name, String region_id) {
		super(Factory.getInstance().getObjectClass(ObjectClass.RAY_ID), id, name, region_id);
	}

	public static String buildId(String objectId) {
		return BaseObject.buildId(
				Factory.getInstance().getObjectClass(ObjectClass.RAY_ID),
				objectId);
	}

    /**
     * Labels the object Ray and shows only id and name, e.g. "Ray {id : 5, name : A}".
     */
    @Override
	public
	String toString() {
		return "Ray {" +
				"id : " + getId() + ", " +
				"name : " + getName() + '}';
	}
}
