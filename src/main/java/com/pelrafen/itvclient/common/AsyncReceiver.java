/*
 * Moves delivery to a wrapped Receiver onto one background thread, which the constructor starts.
 * onReceive, onConnect and onDisconnect only put objects into a bounded queue. Connection changes
 * travel as Events with source type THIS and a slaveId param, and run turns them back into the
 * matching receiver call; any other object goes to onReceive. getReusableObject is not queued and
 * runs on the caller's thread. setExit(true) stops the loop within one two-second poll.
 */
package com.pelrafen.itvclient.common;

import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncReceiver extends Thread implements Receiver {

    private static Logger log = LoggerFactory.getLogger(AsyncReceiver.class);

    private Receiver receiver;
    /**
     * Holds at most 1000 objects; fair ordering lets producers blocked on a full queue get in
     * first-come first-served.
     */
    private ArrayBlockingQueue<CObject> queue = new ArrayBlockingQueue<>(1000, true);
    private volatile boolean exit = false;

    public AsyncReceiver(Receiver receiver) {
        this.receiver = receiver;
        // The wrapped receiver is assigned before the thread starts, so run never sees it unset.
        start();
    }

    public void put(CObject msg) {
        try {
            // Waits up to four seconds for room, then drops the message with only a warning.
            if (!queue.offer(msg, 4, TimeUnit.SECONDS)) {
                log.warn("Timeout while adding message: " + msg.toString());
            }
        }
        catch (InterruptedException e) {
            log.debug("", e);
        }
    }

    public void setExit(boolean exit) {
        this.exit = exit;
    }

    @Override
    public void run() {
        CObject obj = null;
        while (!exit) {
            try {
                obj = queue.poll(2, TimeUnit.SECONDS);
            } catch (InterruptedException e1) {
                log.warn("Polling queue", e1);
            }
            if (obj != null) {
                try {
                    if (obj instanceof Event) {
                        Event evt = (Event) obj;
                        // Source type and action are compared case-insensitively; a THIS event
                        // with any other action is dropped.
                        if ("THIS".equals(evt.getSourceType().toUpperCase(Locale.ENGLISH))) {
                            if ("ON_DISCONNECT".equals(evt.getAction().toUpperCase(Locale.ENGLISH)))
                                receiver.onDisconnect(evt.getParam("slaveId"));
                            else if ("ON_CONNECT".equals(evt.getAction().toUpperCase(Locale.ENGLISH)))
                                receiver.onConnect(evt.getParam("slaveId"));
                        } else {
                            receiver.onReceive(obj);
                        }
                    } else {
                        receiver.onReceive(obj);
                    }
                } catch (Exception e) {
                    log.error("Error while dispatching object in AsyncRecever", e);
                }
            }
        }
    }

    @Override
    public CObject getReusableObject(String name) {
        if (name != null) {
            try {
                // VideoFrame comes from the wrapped receiver; any other name is a simple class
                // name in this package, built with its no-arg constructor, so Msg gives a new Msg.
                return "VideoFrame".equals(name) ? receiver.getReusableObject(name) : (CObject) Class.forName("com.pelrafen.itvclient.common."+name).newInstance();
            }
            catch(Exception e) {
                log.warn("Error instantiating class " + name, e);
            }
        }
        log.warn("Class name is null. EOF?");
        return null;
    }

    @Override
    public void onReceive(CObject obj) {
        put(obj);
    }

    @Override
    public void onDisconnect(String slaveId) {
        Event evt = new Event("THIS", null, "ON_DISCONNECT");
        evt.setParam("slaveId", slaveId);
        put(evt);
    }

    @Override
    public void onConnect(String slaveId) {
        Event evt = new Event("THIS", null, "ON_CONNECT");
        evt.setParam("slaveId", slaveId);
        put(evt);
    }
}
