package com.pelrafen.metadata.model;

@SuppressWarnings("serial")
public class State extends Message {

	private String img;

	private boolean flicker;

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public boolean isFlicker() {
		return flicker;
	}

	public void setFlicker(boolean flicker) {
		this.flicker = flicker;
	}
}
