/*
 * A Thread subclass that holds an InputStream through setIs and getIs. Its put method and private
 * get method are synchronized on the Player instance.
 */
package com.pelrafen.itvclient.audio;

import com.pelrafen.itvclient.common.AudioFrame;

import java.io.InputStream;

public class Player extends Thread {
	private InputStream is = null;

	public synchronized void put(AudioFrame frame) {
		
	}

	private synchronized AudioFrame get(AudioFrame frame) {
		return null;
	}

	@Override
	public void run() {
	}

	public void setIs(InputStream is) {
		this.is = is;
	}

	public InputStream getIs() {
		return is;
	}
}
