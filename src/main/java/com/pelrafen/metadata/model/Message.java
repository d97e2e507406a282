package com.pelrafen.metadata.model;

import java.io.Serializable;

/**
 * An item of an object class's metadata: its id and its description.
 */
@SuppressWarnings("serial")
public class Message implements Serializable {

	private String id;

	private String description;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
