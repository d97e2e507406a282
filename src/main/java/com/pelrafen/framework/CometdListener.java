/*
 * Pushes dispatcher messages to CometD subscribers of /feed/update and logs what clients send on
 * that channel. Registered as the service "msgBroadcaster"; addService routes incoming channel
 * messages to process. The pull-style queue swap is not supported.
 */
package com.pelrafen.framework;

import java.util.Queue;

import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.server.AbstractService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CometdListener extends AbstractService implements MessageListener {

	protected static Logger log = LoggerFactory.getLogger(CometdListener.class);
	
	
	public final static String CHANNEL = "/feed/update";
	private BayeuxServer bayeux; 
	
	public CometdListener(BayeuxServer bayeux) {
		super(bayeux, "msgBroadcaster");
		this.bayeux = bayeux;
		addService(CHANNEL, "process");
	}
	
	@Override
	public void add(Message msg) {
		// Published from the service's own server session.
		getBayeux().getChannel(CHANNEL).publish(getServerSession(), msg, null);
		if (log.isDebugEnabled()) {
		    log.debug("S -> C Comet: " + msg.toString());
		}
	}
	
	public void process(final ServerSession remote, String channelName, final org.cometd.bayeux.Message message, String messageId) {
		log.debug("S <- C Comet: " + message.toString());
	}

	@Override
	public Queue<Message> swapQueuesAndGetOutQueue() {
		// Push-only listener; callers must not drain it through the queue swap.
		throw new UnsupportedOperationException();
	}
}
