/*
 * Holds an id with connected and state flags, and reports state changes to one listener, which
 * receives the Ray itself and reads the new value through isState.
 */
package com.pelrafen.counter.model;

public class Ray {

	private int id;
	private boolean connected;
	private boolean state;
	private StateListener listener;
	
	public Ray(int id) {
		this.id = id;
		connected = false;
		state = false;
	}

	public int getId() {
		return id;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isState() {
		return state;
	}
	
	public void setListener(StateListener listener) {
		this.listener = listener;
	}

	/**
	 * Notifies only when the value actually changes, so setting the current state again is silent;
	 * a listener must be set before the first real change.
	 */
	public void setState(boolean state) {
		if (this.state != state) {
			this.state = state;
			listener.OnStateChanged(this);
		}
	}	
	
	@Override
	public String toString() {
		return "Ray {" + " id : " + id + ", " + " connected : " + connected + ", " + " state : " + state + ", "
				+ " listener : " + listener + '}';
	}

	public static interface StateListener {
		
		public void OnStateChanged(Ray ray);
		
	}
}
