package com.pelrafen.framework.apns;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread that sends the messages put to it one by one. It runs until setExit(true).
 */
public abstract class ApnsMessangerBase extends Thread {

	protected static Logger log = LoggerFactory.getLogger(ApnsMessangerBase.class);

	private final BlockingQueue<ApnsMessage> queue = new LinkedBlockingQueue<ApnsMessage>(1000);
	private volatile boolean exit;

	protected ApnsMessangerBase() {
		super("ApnsMessanger");
		setDaemon(true);
	}

	/**
	 * A message that finds the queue full is dropped with a warning.
	 */
	public void put(ApnsMessage msg) {
		if (!queue.offer(msg)) {
			log.warn("APNS queue is full. Message dropped: " + msg.getEventId());
		}
	}

	public void setExit(boolean exit) {
		this.exit = exit;
	}

	/**
	 * Reads the device's subscription again after it was changed or deleted.
	 */
	public abstract void renewSubscriptions(String deviceId);

	/**
	 * Runs on this thread before the first message.
	 */
	protected abstract void init();

	protected abstract void send(ApnsMessage msg);

	@Override
	public void run() {
		init();
		while (!exit) {
			try {
				ApnsMessage msg = queue.poll(1, TimeUnit.SECONDS);
				if (msg != null) {
					send(msg);
				}
			} catch (Exception e) {
				log.error("Error while sending push notification", e);
			}
		}
	}
}
