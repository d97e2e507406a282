/*
 * JAXB root element "configuration" carrying a list of BaseObject items. @XmlSeeAlso adds the
 * listed subclasses to the context, so items of those types bind through the BaseObject-typed
 * list. The no-argument constructor is for JAXB, which creates the object and fills it through
 * setObject.
 */
package com.pelrafen.ws.helpers;

import com.pelrafen.itvclient.model.BaseObject;
import com.pelrafen.itvclient.model.Camera;
import com.pelrafen.itvclient.model.OrionProS2KSP1Relay;
import com.pelrafen.itvclient.model.OrionProS2kKDLZone;
import com.pelrafen.itvclient.model.Ray;
import com.pelrafen.itvclient.model.Rele;
import com.pelrafen.itvclient.model.base.State;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlRootElement(name = "configuration")
@XmlSeeAlso(value = { Camera.class, Ray.class, Rele.class, State.class ,OrionProS2KSP1Relay.class, OrionProS2kKDLZone.class})
public class JAXBConfiguration {

	private List<BaseObject> object;	

	public JAXBConfiguration(List<BaseObject> object) {
		super();
		this.object = object;
	}
	
	public JAXBConfiguration() {
		super();		
	}

	// Each item is written as an sss element inside an ELEMENTS wrapper; a null list omits the
	// wrapper.
	@XmlElementWrapper(name = "ELEMENTS")
	@XmlElement(name = "sss")
	public List<BaseObject> getObject() {
		return object;
	}

	public void setObject(List<BaseObject> object) {
		this.object = object;
	}	

}
