/*
 * Buffers messages for one Jetty continuation using two queues under one lock: add appends to in
 * and wakes the continuation, and the swap exchanges the queues and returns the filled one for the
 * resumed request to drain. Messages left undrained in the returned queue come back after the next
 * swap, ahead of newer ones.
 */
package com.pelrafen.framework;

import java.util.LinkedList;
import java.util.Queue;

import org.eclipse.jetty.continuation.Continuation;

public class ContinuationListener implements MessageListener {

	private Queue<Message> in;
	private Queue<Message> out;
	Continuation continuation;
	
	public ContinuationListener(Continuation continuation) {
		this.continuation = continuation;
		in = new LinkedList<Message>();
		out = new LinkedList<Message>();
	}
	
	@Override
	public void add(Message msg) {
		synchronized(this) {
			in.add(msg);
		}
		// Resumed outside the lock, after the message is already queued.
		continuation.resume();
	}

	@Override
	public Queue<Message> swapQueuesAndGetOutQueue() {
		synchronized(this) {
			Queue<Message> tmp = in; in = out; out = tmp;
			return out;
		}		
	}
}
