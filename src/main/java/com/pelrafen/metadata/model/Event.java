/*
 * Extends Message with an integer level and five boolean flags, exposed as bean properties for
 * Jackson. toString renders the event as JSON and falls back to the inherited toString if
 * serialization throws.
 */
package com.pelrafen.metadata.model;

import org.codehaus.jackson.map.ObjectMapper;

@SuppressWarnings("serial")
public class Event extends Message {
	
	/**
	 * Defaults to 0, and each flag defaults to false until set.
	 */
	private int level;
	
	private boolean sound;
	
	private boolean network;
	
	private boolean protocol;
	
	private boolean windowsLog;
	
	private boolean apns;

	public boolean isApns() {
		return apns;
	}

	public void setApns(boolean apns) {
		this.apns = apns;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isSound() {
		return sound;
	}

	public void setSound(boolean sound) {
		this.sound = sound;
	}

	public boolean isNetwork() {
		return network;
	}

	public void setNetwork(boolean network) {
		this.network = network;
	}

	public boolean isProtocol() {
		return protocol;
	}

	public void setProtocol(boolean protocol) {
		this.protocol = protocol;
	}

	public boolean isWindowsLog() {
		return windowsLog;
	}

	public void setWindowsLog(boolean windowsLog) {
		this.windowsLog = windowsLog;
	}

	@Override
	public String toString() {
		// A new mapper is created on every call; inherited Message properties are serialized along
		// with these fields.
		ObjectMapper mapper = new ObjectMapper();
        try
        {
            return mapper.writeValueAsString(this);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Reached only when JSON serialization fails, after the stack trace is printed.
        return super.toString();
	}
	
}
