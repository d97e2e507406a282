/*
 * JAXB root element GRELE, bound to the RELE_ID object class from the Factory singleton. The
 * constructor forwards region_id, and buildId delegates to BaseObject with that class.
 */
package com.pelrafen.itvclient.model;

import com.pelrafen.itvclient.model.base.Factory;
import com.pelrafen.itvclient.model.base.ObjectClass;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GRELE")
public class Rele extends BaseObject {
	public Rele() { }

	public Rele(String id, String name, String region_id) {
		super(Factory.getInstance().getObjectClass(ObjectClass.RELE_ID), id, name, region_id);
	}

	public static String buildId(String objectId) {
		return BaseObject.buildId(
				Factory.getInstance().getObjectClass(ObjectClass.RELE_ID),
				objectId);
	}

    /**
     * Labels the object Rele and prints only id and name, e.g. "Rele {id : 3, name : C}".
     */
    @Override
	public
	String toString() {
		return "Rele {" +
				"id : " + getId() + ", " +
				"name : " + getName() + '}';
	}
}
