package com.pelrafen.metadata.model;

/**
 * A react that objects of a class accept.
 */
@SuppressWarnings("serial")
public class Action extends Message {

	private boolean arming;

	public boolean isArming() {
		return arming;
	}

	public void setArming(boolean arming) {
		this.arming = arming;
	}
}
