/*
 * A thread, started in the constructor, moves messages from a bounded queue to every registered
 * ContinuationListener and to one CometdListener. Producers call put; request handlers get a
 * listener per continuation through getListener and drop it with removeListener. setExit(true)
 * ends the loop within about one poll timeout.
 */
package com.pelrafen.framework;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cometd.bayeux.server.BayeuxServer;
import org.eclipse.jetty.continuation.Continuation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageDispatcher extends Thread {

	private static Logger log = LoggerFactory.getLogger(MessageDispatcher.class);
	
	// description
	final int LENGTH = 200;
	/**
	 * One second, used both for offering and for polling.
	 */
	final long TIMEOUT = 1;
	final TimeUnit UNIT = TimeUnit.SECONDS;
	
	// state
	private ConcurrentMap<Continuation, MessageListener> listeners;
	private CometdListener cometdListener;
	
	/**
	 * Holds up to LENGTH messages; put waits at most TIMEOUT when it is full, then drops the
	 * message with a warning.
	 */
	private BlockingQueue<Message> queue = new LinkedBlockingQueue<Message>(LENGTH);	
	private volatile boolean exit;
	
	public MessageDispatcher(BayeuxServer bayeux) {
		this.listeners = new ConcurrentHashMap<Continuation, MessageListener>();
		this.cometdListener = new CometdListener(bayeux);
		
		this.exit = false;
		
		// The thread starts before the constructor returns.
		this.start();
	}
	
	public MessageListener getListener(Continuation continuation) {
		// Returns the existing listener for this continuation, or creates and registers a new one.
		if (listeners.containsKey(continuation)) {
			return listeners.get(continuation);
		}
		
		ContinuationListener listener = new ContinuationListener(continuation);
		listeners.put(continuation, listener);
		
		return listener;
	}
	
	public void removeListener(Continuation continuation) {
		listeners.remove(continuation);
	}

	public void put(Message msg) {
		try {
			if (!queue.offer(msg, TIMEOUT, UNIT)) {
				log.warn("Timeout while adding message: " + msg);
			}
		} catch (InterruptedException iex) {
			log.warn("", iex);
		}		
	}
	
	public void setExit(boolean exit) {
		this.exit = exit;
	}
	
	@Override
	public void run() {
		Message msg = null;
		while (!exit) {
			try {
				// An interrupt leaves msg null, so nothing is delivered and the loop checks exit
				// again.
				msg = queue.poll(TIMEOUT, UNIT);
			} catch (InterruptedException iex) {
				log.info("Interrupted", iex);
			}
			
			if (msg != null) {
				// add to continuations listeners
				for (Map.Entry<Continuation, MessageListener> e : listeners.entrySet()) {
					e.getValue().add(msg);
				}
				// add to cometd listener
				cometdListener.add(msg);
				
				// Cleared so the next failed poll cannot redeliver this message.
				msg = null;
			}
		}
	}
}
