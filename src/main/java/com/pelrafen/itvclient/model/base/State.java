package com.pelrafen.itvclient.model.base;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A state of an object class. Its condition decides from an incoming Msg whether the state applies,
 * and the importance picks among several that do. Two states are equal when their id and full
 * state text are.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class State {

	public enum Type {
		NORMAL, ALARM
	}

	private int importance;
	private String id;
	private Type type;
	private String description;
	/**
	 * The state text as the core last sent it (image_state_str).
	 */
	private String fullState;

	@XmlTransient
	private Condition condition;

	// The class points back to its states, so it stays out of XML and JSON.
	@XmlTransient
	private ObjectClass objectClass;

	/**
	 * No-argument constructor needed for XML binding.
	 */
	public State() {
	}

	public State(int importance, String id, Type type, Condition condition) {
		this(importance, id, type, "", condition);
	}

	public State(int importance, String id, Type type, String description, Condition condition) {
		this.importance = importance;
		this.id = id;
		this.type = type;
		this.description = description;
		this.condition = condition;
	}

	public int getImportance() {
		return importance;
	}

	public String getId() {
		return id;
	}

	public Type getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public String getFullState() {
		return fullState;
	}

	public void setFullState(String fullState) {
		this.fullState = fullState;
	}

	@JsonIgnore
	public Condition getCondition() {
		return condition;
	}

	public void setObjectClass(ObjectClass objectClass) {
		this.objectClass = objectClass;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof State)) {
			return false;
		}
		State other = (State) o;
		return Objects.equals(id, other.id) && Objects.equals(fullState, other.fullState);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, fullState);
	}
}
