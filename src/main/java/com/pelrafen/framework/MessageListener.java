/*
 * Receives dispatched messages by push through add, or by pull through a queue swap.
 */
package com.pelrafen.framework;

import java.util.Queue;

public interface MessageListener {

	void add(Message msg);

	Queue<Message> swapQueuesAndGetOutQueue();
}
