package com.pelrafen.metadata.model;

import java.io.Serializable;

/**
 * The rule that moves an object from one state to another on an event.
 */
@SuppressWarnings("serial")
public class Transition implements Serializable {

	private String eventId;

	private String fromStateId;

	private String toStateId;

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getFromStateId() {
		return fromStateId;
	}

	public void setFromStateId(String fromStateId) {
		this.fromStateId = fromStateId;
	}

	public String getToStateId() {
		return toStateId;
	}

	public void setToStateId(String toStateId) {
		this.toStateId = toStateId;
	}
}
