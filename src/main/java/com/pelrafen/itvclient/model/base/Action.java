/*
 * Describes a named action that JAXB and Jackson can serialize and that can be turned into React
 * commands. A React either reuses the stored react's source type and action against a given
 * object's external id, or runs a macro named by this action's id.
 */
package com.pelrafen.itvclient.model.base;

import com.pelrafen.itvclient.common.React;
import com.pelrafen.itvclient.model.BaseObject;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;

@XmlRootElement
public class Action 
{
	private String id;
	private String description;
	/**
	 * Kept out of both XML and JSON output.
	 */
	@XmlTransient
	@JsonIgnore
	private boolean hidden;
	private React react;
	
	/**
	 * No-argument constructor for the serializers.
	 */
	public Action(){}
	
	public Action(String id, String description, React react)
	{
		this.id = id;
		this.description = description;
		this.hidden = false;
		this.react = react;
	}
	public Action(String id, String description, boolean hidden, React react)
	{
		this.id = id;
		this.description = description;
		this.hidden = hidden;
		this.react = react;
	}
	public boolean isHidden() {
		return hidden;
	}
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		return id;
	}
	public String getDescription() {
		return description;
	}
	/**
	 * Needs a non-null react; only the target id comes from obj.
	 */
	public React getReact(BaseObject obj) 
	{
		return getReact(react.getSourceType(), obj.getExtId(), react.getAction());
	}
	public React getReact() 
	{
		return getReact("MACRO", id, "RUN");
	}
	private React getReact(String type, String id, String action)
	{
		return new React(type, id, action);
	}
}
