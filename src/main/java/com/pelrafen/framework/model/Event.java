/*
 * Event is a plain data holder for one event: an id, the id of the object it concerns, a
 * timestamp, a description and four free string parameters, each reached through a getter and
 * setter. It is a JAXB root element, so it can be written as XML. Jackson writes the timestamp
 * with CustomDateSerializer and leaves it out when it is null. Jackson and JAXB take property
 * names from the getters, so the parameters appear as params0 to params3, not param0 to param3.
 */
package com.pelrafen.framework.model;

import com.pelrafen.archive.CustomDateSerializer;
import com.pelrafen.archive.Utils;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
public class Event {
	private String id;
	private String objectId;
	private Date ts;
	private String description;
	private String param0;
	private String param1;
	private String param2;
	private String param3;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public String getObjectId() {
		return objectId;
	}
	
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	/**
	 * The custom serializer and the NON_NULL rule apply only to this property.
	 */
	@JsonSerialize(using = CustomDateSerializer.class,
			include=JsonSerialize.Inclusion.NON_NULL)
	public Date getTs() {
		return ts;
	}
	public void setTs(Date ts) {
		this.ts = ts;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getParams0() {
		return param0;
	}
	public void setParams0(String param) {
		this.param0 = param;
	}
	public String getParams1() {
		return param1;
	}
	public void setParams1(String param) {
		this.param1 = param;
	}
	public String getParams2() {
		return param2;
	}
	public void setParams2(String param) {
		this.param2 = param;
	}
	public String getParams3() {
		return param3;
	}
	public void setParams3(String param) {
		this.param3 = param;
	}

	/**
	 * The timestamp is written in RFC 3339 form through Utils, and every other field is appended
	 * as it is, so a null field shows as "null".
	 */
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("Event {").append(" id : ").append(id).append(", ")
								.append(" objectId : ").append(objectId).append(", ")
								.append(" ts : ").append(Utils.toRFC3339String(ts)).append(", ")
								.append(" description : ").append(description).append(", ")
								.append(" param0 : ").append(param0).append(", ")
								.append(" param1 : ").append(param1).append(", ")		
								.append(" param2 : ").append(param2).append(", ")
								.append(" param3 : ").append(param3);
		return str.toString();
	}
}
